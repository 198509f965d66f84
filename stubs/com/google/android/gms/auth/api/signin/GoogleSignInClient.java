// Stand-in for Google Sign-In's GoogleSignInClient: silent sign-in and the sign-in screen both sign the
// local player in (see GoogleSignIn).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        // Always succeeds here. The real call fails its task when there is no earlier sign-in.
        return Tasks.forResult(GoogleSignIn.signInLocalPlayer());
    }

    public Task<Void> signOut() {
        GoogleSignIn.signOut();
        return Tasks.forResult(null);
    }

    /** The sign-in screen's intent; its result is read back by Auth.GoogleSignInApi. */
    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN);
    }
}
