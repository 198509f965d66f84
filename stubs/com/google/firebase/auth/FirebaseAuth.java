// Stand-in for Firebase Auth (not served here), a sign-in service: a Play Games credential signs in
// the Google account that is signed in on this machine. It makes no key and checks nothing.
package com.google.firebase.auth;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {
    private static FirebaseAuth instance;
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        // The credential is never read, and the uid is the Google account's id, whereas Firebase
        // checks the code with its server and gives the user its own uid.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(null);
        if (account == null) {
            return Tasks.forException(new IllegalStateException("No Google account is signed in"));
        }
        currentUser = new FirebaseUser(account.getId(), account.getDisplayName());
        FirebaseUser user = currentUser;
        return Tasks.forResult(() -> user);
    }
}
