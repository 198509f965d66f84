// Stand-in for Play Games' PlayersClient: the current player is the signed-in account; it has no friends.
package com.google.android.gms.games;

import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;

public class PlayersClient {
    private final GoogleSignInAccount account;

    PlayersClient(GoogleSignInAccount account) {
        this.account = account;
    }

    public Task<Player> getCurrentPlayer() {
        if (account == null) {
            return Tasks.forException(new IllegalStateException("Not signed in"));
        }
        return Tasks.forResult(new Player() {
            public String getPlayerId() { return account.getId(); }
            public String getName() { return account.getDisplayName(); }
            public String getDisplayName() { return account.getDisplayName(); }
            public Uri getIconImageUri() { return null; }
        });
    }

    public Task<AnnotatedData<PlayerBuffer>> loadFriends(int pageSize, boolean forceReload) {
        return Tasks.forResult(new AnnotatedData<>(new PlayerBuffer(new ArrayList<>())));
    }
}
