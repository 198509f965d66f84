/*
 * Checks that a match survives the activity being torn down. Each test starts MainActivity through
 * AppLauncher, changes the shared GameStateManager state, then runs pause, stop and destroy on the
 * controller, starts a new activity and reads the state again. The first test compares a text
 * snapshot of the cards plus progressivo_carta taken before and after, with the in-memory state
 * overwritten in between so that only saved data can bring it back. The second sets
 * inizio_partita_multiplayer before stopping and checks both buttons of the dialog shown at the
 * next start.
 */
package it.dt.scopa.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import it.dt.scopa.ui.fragment.BoardGameFragment;
import unnamed.GameStateManager;

/**
 * The match in progress is kept when the app stops and is restored at the next start.
 */
@RunWith(RobolectricTestRunner.class)
public class MatchStorageTest {

    /**
     * Builds the snapshot used for comparison: for each card its side followed by '+' when it is
     * in play and '-' when it is not, then the pile's cards as text. Any card that is moved,
     * turned or taken out changes the string.
     */
    private static String deal() {
        StringBuilder deal = new StringBuilder();
        for (GameStateManager.Card card : GameStateManager.getInstance().getStateStore().getCards()) {
            deal.append(card.getSide()).append(card.isInPlay() ? '+' : '-');
        }
        return deal.toString() + GameStateManager.getInstance().getCardPile().getCards();
    }

    /** Plays one card from the hand, stops the app and scrambles the state it held in memory. */
    private static String playOneCardAndStop() {
        ActivityController<MainActivity> controller = AppLauncher.start();
        for (BoardGameFragment.CardView card : controller.get().boardFragment.opponentCards[0]) {
            if (card != null && card.isClickable()) {
                card.performClick();
                break;
            }
        }
        AppLauncher.run(10);
        // Taken only after the click has been processed by the run, so the snapshot already holds
        // the played card.
        String saved = deal() + GameStateManager.getInstance().getStateStore().getInt("progressivo_carta");
        controller.pause().stop().destroy();
        // Overwrites what the singleton holds in memory. Without this step the restart could pass
        // by reusing live state instead of what was saved on stop.
        GameStateManager.getInstance().startNewMatch(11, false, false, false, false, "another process");
        return saved;
    }

    @Test
    public void aMatchInProgressIsRestoredAtTheNextStart() {
        String saved = playOneCardAndStop();

        AppLauncher.start();

        assertEquals(saved, deal() + GameStateManager.getInstance().getStateStore().getInt("progressivo_carta"));
    }

    @Test
    public void aStoppedOnlineMatchGoesOnAgainstTheDeviceOrIsDropped() {
        ActivityController<MainActivity> first = AppLauncher.start();
        GameStateManager.StateStore state = GameStateManager.getInstance().getStateStore();
        state.putBoolean("inizio_partita_multiplayer", true);
        first.pause().stop().destroy();
        MainActivity activity = AppLauncher.start().get();
        activity.continueGameDialog.findViewById(R.id.secondButtonCustomDialog).performClick();
        AppLauncher.run(10);
        assertFalse(state.getBoolean("inizio_partita_multiplayer"));
        assertTrue(state.getInt("progressivo_carta") <= 1);

        ActivityController<MainActivity> second = AppLauncher.start();
        state.putBoolean("inizio_partita_multiplayer", true);
        second.pause().stop().destroy();
        activity = AppLauncher.start().get();
        assertTrue(activity.continueGameDialog.isShowing());
        activity.continueGameDialog.findViewById(R.id.firstButtonCustomDialog).performClick();
        assertFalse(state.getBoolean("inizio_partita_multiplayer"));
        assertFalse(activity.continueGameDialog.isShowing());
        assertTrue(Arrays.asList(activity.getSupportFragmentManager().getFragments()).toString(), activity.boardFragment.isVisible());
    }
}
