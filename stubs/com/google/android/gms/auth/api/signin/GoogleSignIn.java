// Stand-in for Google Sign-In (play-services-auth, not served here), a sign-in service: signing in signs
// in a local player named after the user this process runs as. It makes no key and checks nothing.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;

public class GoogleSignIn {
    private static GoogleSignInAccount account;

    /**
     * The context is ignored. The real library reads the app's saved sign-in.
     */
    public static synchronized GoogleSignInAccount getLastSignedInAccount(Context context) {
        return account;
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    /** Signs the local player in: the machine's user name is its id and its name. */
    static synchronized GoogleSignInAccount signInLocalPlayer() {
        if (account == null) {
            String user = System.getProperty("user.name", "player");
            account = new GoogleSignInAccount(user, user);
        }
        return account;
    }

    static synchronized void signOut() {
        account = null;
    }
}
