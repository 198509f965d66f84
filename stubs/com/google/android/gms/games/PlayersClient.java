// Stand-in for Play Games' PlayersClient: the current player is the signed-in account; its friends are
// the names the machine's `playgames.friends` system property lists, comma-separated (none when unset).
package com.google.android.gms.games;

import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class PlayersClient {
    private final GoogleSignInAccount account;

    PlayersClient(GoogleSignInAccount account) {
        this.account = account;
    }

    public Task<Player> getCurrentPlayer() {
        if (account == null) {
            return Tasks.forException(new IllegalStateException("Not signed in"));
        }
        return Tasks.forResult(player(account.getId(), account.getDisplayName()));
    }

    /** The first pageSize friends; each name is the friend's id and display name. */
    public Task<AnnotatedData<PlayerBuffer>> loadFriends(int pageSize, boolean forceReload) {
        // forceReload is ignored here, whereas in Play Games it skips cached data, and this never
        // asks the user for consent to share the friends list.
        List<Player> friends = new ArrayList<>();
        for (String name : System.getProperty("playgames.friends", "").split(",")) {
            if (!name.trim().isEmpty() && friends.size() < pageSize) {
                friends.add(player(name.trim(), name.trim()));
            }
        }
        return Tasks.forResult(new AnnotatedData<>(new PlayerBuffer(friends)));
    }

    private static Player player(String id, String name) {
        return new Player() {
            public String getPlayerId() { return id; }
            public String getName() { return name; }
            public String getDisplayName() { return name; }
            public Uri getIconImageUri() { return null; }
        };
    }
}
