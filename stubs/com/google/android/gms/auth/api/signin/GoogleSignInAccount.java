// Stand-in for Google Sign-In's GoogleSignInAccount: the local player's id and name. It holds no
// server auth code, as none is made here.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String id;
    private final String displayName;

    GoogleSignInAccount(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isExpired() {
        // Always false here, while the real account reports expiry.
        return false;
    }

    public String getServerAuthCode() {
        return null;
    }
}
