/*
 * A lazily created singleton read by callers such as ProfileDialog, which shows getLevel with 0 as
 * a dash. isLoggedIn turns true either through setSignedIn or as soon as setLevel stores a level.
 * setSignedIn(false) clears the flag without touching the stored level.
 */
package unnamed;

import it.dt.scopa.ui.R;

/**
 * The player's level, read from the saved game, whether it has been loaded since the sign-in, and
 * the leaderboards the scores go to.
 */
public class LeaderboardManager {
    private static LeaderboardManager instance;

    private long level;
    private boolean signedIn;

    public static synchronized LeaderboardManager getInstance() {
        if (instance == null) {
            instance = new LeaderboardManager();
        }
        return instance;
    }

    public long getLevel() {
        return level;
    }

    /** Storing the level read from the saved game marks it loaded. */
    public void setLevel(long level) {
        this.level = level;
        signedIn = true;
    }

    public boolean isLoggedIn() {
        return signedIn;
    }

    public void setSignedIn(boolean signedIn) {
        this.signedIn = signedIn;
    }

    /** The string resource holding the id of the points leaderboard. */
    public int getLeaderboardId() {
        // Both getters return resource ids, not the leaderboard ids; callers turn them into text
        // with getString, as GameFlowTest does.
        return R.string.leaderboard_points_id;
    }

    /** The string resource holding the id of the leaders' leaderboard. */
    public int getLeaderLeaderboardId() {
        return R.string.leaderboard_leader_id;
    }
}
