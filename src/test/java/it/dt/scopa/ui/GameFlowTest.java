package it.dt.scopa.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.dt.scopa.ui.fragment.BoardGameFragment;
import unnamed.GameStateManager;

/**
 * A hand played through the board as the player plays it, with the device answering, up to the
 * summary and on to the next hand.
 */
@RunWith(RobolectricTestRunner.class)
public class GameFlowTest {

    /** Taps the player's cards, choosing the first capture when asked, until the hand ends. */
    static void playHand(MainActivity activity) {
        GameStateManager.StateStore state = GameStateManager.getInstance().getStateStore();
        for (int step = 0; step < 200 && (activity.summaryFragment == null || activity.shownFragment != activity.summaryFragment); step++) {
            BoardGameFragment board = activity.boardFragment;
            if (board.dialogList != null && board.dialogList.isShowing()) {
                board.dialogList.optionsLayout.getChildAt(0).performClick();
            } else if (state.getInt("giocatore_di_turno") == 1) {
                for (BoardGameFragment.CardView[] row : board.opponentCards) {
                    for (BoardGameFragment.CardView card : row) {
                        if (card != null && card.isClickable()) {
                            card.performClick();
                            AppLauncher.run(5);
                        }
                    }
                }
            }
            AppLauncher.run(5);
        }
    }

    @Test
    public void aHandIsPlayedToItsSummaryAndTheNextHandIsDealt() {
        MainActivity activity = AppLauncher.start().get();
        GameStateManager.StateStore state = GameStateManager.getInstance().getStateStore();

        playHand(activity);

        assertSame(activity.summaryFragment, activity.shownFragment);
        assertEquals(36, (int) state.getInt("progressivo_carta"));
        int captured = 0;
        for (GameStateManager.Card card : state.getCards()) {
            assertFalse(card.isInPlay());
            captured += card.getSide() == 1 ? 1 : 0;
        }
        assertEquals(captured, GameStateManager.getInstance().getUserCards().size());
        assertTrue(state.getBoolean("score_calcolato"));

        activity.onAction(29);
        AppLauncher.run(30);
        assertSame(activity.boardFragment, activity.shownFragment);
        assertEquals(1, (int) state.getInt("giocatore_di_turno"));
        assertTrue(state.getInt("progressivo_carta") <= 1);
    }
}
