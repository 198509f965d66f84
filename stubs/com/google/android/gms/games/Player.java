// Stand-in for Play Games' Player: the signed-in account's player, or one of its friends.
package com.google.android.gms.games;

import android.net.Uri;

public interface Player {
    String getPlayerId();

    String getName();

    String getDisplayName();

    /** The player's picture; players here have none. */
    Uri getIconImageUri();
}
