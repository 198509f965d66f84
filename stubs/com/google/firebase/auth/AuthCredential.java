// Stand-in for Firebase Auth's AuthCredential: what PlayGamesAuthProvider hands to signInWithCredential.
package com.google.firebase.auth;

public class AuthCredential {
    final String serverAuthCode;

    AuthCredential(String serverAuthCode) {
        this.serverAuthCode = serverAuthCode;
    }
}
