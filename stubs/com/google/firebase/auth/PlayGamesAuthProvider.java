// Stand-in for Firebase Auth's PlayGamesAuthProvider: wraps the Play Games server auth code.
package com.google.firebase.auth;

public class PlayGamesAuthProvider {
    public static AuthCredential getCredential(String serverAuthCode) {
        return new AuthCredential(serverAuthCode);
    }
}
