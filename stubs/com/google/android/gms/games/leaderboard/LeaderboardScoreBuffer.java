// Stand-in for Play Games' LeaderboardScoreBuffer: a list of scores.
package com.google.android.gms.games.leaderboard;

import java.util.List;

/**
 * Unlike the library's buffer, this one has no release().
 */
public class LeaderboardScoreBuffer {
    private final List<LeaderboardScore> scores;

    public LeaderboardScoreBuffer(List<LeaderboardScore> scores) {
        this.scores = scores;
    }

    public int getCount() {
        return scores.size();
    }

    public LeaderboardScore get(int index) {
        return scores.get(index);
    }
}
