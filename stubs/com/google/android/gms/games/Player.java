// Stand-in for Play Games' Player: the signed-in account's player.
package com.google.android.gms.games;

import android.net.Uri;

public interface Player {
    String getPlayerId();

    String getName();

    String getDisplayName();

    /** The player's picture; the local player has none. */
    Uri getIconImageUri();
}
