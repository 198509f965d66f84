// Stand-in for Google Sign-In's GoogleSignInApi: reads back what the sign-in screen returned. A result
// with data signs the local player in; none means the player backed out.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInApi {
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        // The intent's contents are never read.
        return new GoogleSignInResult(data == null ? null : GoogleSignIn.signInLocalPlayer());
    }
}
