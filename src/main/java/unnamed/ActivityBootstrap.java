/*
 * A lazily created singleton that caches one move's duration, computed from
 * SettingsActivity.speedGame; the scale and vanish durations derive from it. init or refresh must
 * run before the getters are read, since the duration starts at 0.
 */
package unnamed;

import it.dt.scopa.ui.SettingsActivity;

/**
 * The board's animation settings, derived from the game speed (0 to 100): the faster the game,
 * the shorter each move. Refreshed before every layout of the board.
 */
public class ActivityBootstrap {
    private static final int DEFAULT_SPEED = 50;
    private static ActivityBootstrap instance;

    private long animationDuration;

    /**
     * synchronized, so concurrent first calls still create a single instance.
     */
    public static synchronized ActivityBootstrap getInstance() {
        if (instance == null) {
            instance = new ActivityBootstrap();
        }
        return instance;
    }

    public void init() {
        refresh();
    }

    /** Re-reads the game speed: 800 ms a move at speed 0, 500 at 50, 200 at 100. */
    public void refresh() {
        // Clamped to 0..100, so 150 counts as 100 and gives 200 ms. Speed 70 gives 200 + 30 * 6 =
        // 380 ms.
        int speed = Math.max(0, Math.min(100, SettingsActivity.speedGame));
        animationDuration = 200 + (100 - speed) * 6L;
    }

    public int getDefaultSpeed() {
        return DEFAULT_SPEED;
    }

    /** Property animations, which every supported Android level has. */
    public boolean isAnimationEnabled() {
        return true;
    }

    public long getAnimationDuration() {
        return animationDuration;
    }

    /** A tap's pulse takes half a move. */
    public long getScaleDuration() {
        return animationDuration / 2;
    }

    /** A pile image slides away in as long as a move. */
    public long getVanishDuration() {
        return animationDuration;
    }
}
