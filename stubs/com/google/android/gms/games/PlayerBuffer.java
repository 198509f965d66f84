// Stand-in for Play Games' PlayerBuffer: a list of players.
package com.google.android.gms.games;

import java.util.List;

/**
 * Unlike the library's buffer, this one has no release().
 */
public class PlayerBuffer {
    private final List<Player> players;

    PlayerBuffer(List<Player> players) {
        this.players = players;
    }

    public int getCount() {
        return players.size();
    }

    public Player get(int index) {
        return players.get(index);
    }
}
