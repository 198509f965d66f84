/*
 * Plays whole hands through the UI with playHand, then checks the game state, statistics,
 * leaderboard and score details. playHand advances the main looper through AppLauncher.run and
 * taps whatever the board offers until the summary fragment shows. All three tests share it, so a
 * change in how the board offers cards or choices affects them together. The second test sets the
 * end score to 1 and stores 30 scope for the user first, so a single hand ends the match in the
 * player's favour.
 */
package it.dt.scopa.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.games.Games;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.dt.scopa.ui.fragment.BoardGameFragment;
import unnamed.GameStateManager;
import unnamed.ItemDetailsScoreFragment;

/**
 * A hand played through the board as the player plays it, with the device answering, up to the
 * summary and on to the next hand.
 */
@RunWith(RobolectricTestRunner.class)
public class GameFlowTest {

    /** Taps the player's cards, choosing the first capture when asked, until the hand ends. */
    static void playHand(MainActivity activity) {
        GameStateManager.StateStore state = GameStateManager.getInstance().getStateStore();
        // The loop ends when the summary shows or after 200 steps of at least 5 looper seconds
        // each. A stuck game therefore stops the loop instead of hanging, and the assertions fail
        // afterwards.
        for (int step = 0; step < 200 && (activity.summaryFragment == null || activity.shownFragment != activity.summaryFragment); step++) {
            BoardGameFragment board = activity.boardFragment;
            if (board.dialogList != null && board.dialogList.isShowing()) {
                // An open choice of captures comes first, and its first option is always taken.
                board.dialogList.optionsLayout.getChildAt(0).performClick();
            } else if (state.getInt("giocatore_di_turno") == 1) {
                for (BoardGameFragment.CardView[] row : board.opponentCards) {
                    for (BoardGameFragment.CardView card : row) {
                        // Null slots and cards that are not clickable are passed over.
                        if (card != null && card.isClickable()) {
                            card.performClick();
                            // Five seconds after each tap let that play's timers run before the
                            // next card is tried.
                            AppLauncher.run(5);
                        }
                    }
                }
            }
            // Every step advances time even when nothing was tapped, so the device's turns and the
            // deal move on.
            AppLauncher.run(5);
        }
    }

    @Test
    public void aHandIsPlayedToItsSummaryAndTheNextHandIsDealt() {
        MainActivity activity = AppLauncher.start().get();
        GameStateManager.StateStore state = GameStateManager.getInstance().getStateStore();

        playHand(activity);

        assertSame(activity.summaryFragment, activity.shownFragment);
        // The card counter must read 36 once the hand is over.
        assertEquals(36, (int) state.getInt("progressivo_carta"));
        int captured = 0;
        for (GameStateManager.Card card : state.getCards()) {
            assertFalse(card.isInPlay());
            // Side 1 is the local seat, so this counts the cards the player took.
            captured += card.getSide() == 1 ? 1 : 0;
        }
        // getUserCards must hold exactly as many cards as side 1 has.
        assertEquals(captured, GameStateManager.getInstance().getUserCards().size());
        assertTrue(state.getBoolean("score_calcolato"));

        // From the summary, onAction(29) must deal the next hand within the 30 seconds run after
        // it.
        activity.onAction(29);
        AppLauncher.run(30);
        assertSame(activity.boardFragment, activity.shownFragment);
        assertEquals(1, (int) state.getInt("giocatore_di_turno"));
        // After the new deal the counter is back at 0 or 1.
        assertTrue(state.getInt("progressivo_carta") <= 1);
    }

    @Test
    public void theMatchEndsAtTheSetScoreCountsInTheStatisticsAndTheLeaderboardAndANewOneStarts() {
        MainActivity activity = AppLauncher.start().get();
        // Signs the Google account in, so the end of the match can send scores.
        GoogleSignIn.getClient(null, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).silentSignIn();
        GameStateManager.StateStore state = GameStateManager.getInstance().getStateStore();
        // The op_ key sets the end score, and the 30 scope stored for the user make this one hand
        // end the match.
        state.putInt("op_punteggio_fine_partita", 1);
        state.putInt("scope_utente", 30);

        playHand(activity);

        assertTrue(state.isMatchFinished());
        assertTrue(activity.summaryFragment.getArguments().getBoolean("FINE_PARTITA"));
        SharedPreferences statistics = activity.getSharedPreferences("statistics", Context.MODE_PRIVATE);
        // One match played and won, a 100 percent win rate, and a current run of 1 must all be
        // saved.
        assertEquals(1, statistics.getInt("stat_general_match", 0));
        assertEquals(1, statistics.getInt("stat_today_match_winner", 0));
        assertEquals(100, statistics.getInt("stat_today_match_win_percent", 0));
        assertEquals(1, statistics.getInt("stat_general_serie_corrente", 0));

        // Signed in, the match's points reach the leaderboard and nothing is left pending.
        long points = state.getInt("score_score_user");
        // getResult is read at once, so the task must already be complete when it returns.
        assertEquals(points, Games.getLeaderboardsClient(activity, GoogleSignIn.getLastSignedInAccount(activity))
                .loadCurrentPlayerLeaderboardScore(activity.getString(R.string.leaderboard_points_id), 2, 0).getResult().get().getRawScore());
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // A default of -1 makes an absent key fail, so 0 means the key was written and no
        // increment is left to send.
        assertEquals(0, preferences.getInt("last_increment_score_leaderboard", -1));
        assertEquals(0, preferences.getInt("leader_last_increment_score_leaderboard", -1));

        activity.showStatistics(1);
        // The statistics page shows the count with a space on each side.
        assertEquals(" 1 ", activity.statisticsFragment.matchWinnerView.getText().toString());

        activity.onAction(29);
        AppLauncher.run(30);
        // The new match clears the finished state and the user's score.
        assertFalse(state.isMatchFinished());
        assertEquals(0, (int) state.getInt("score_score_user"));
    }

    @Test
    public void theScoreDetailsShowTheHandInFourPages() {
        MainActivity activity = AppLauncher.start().get();
        playHand(activity);

        // onAction(4), with one second of looper time, must bring up the score details.
        activity.onAction(4);
        AppLauncher.run(1);
        assertSame(activity.scoreDetailsFragment, activity.shownFragment);
        assertEquals(4, activity.scoreDetailsFragment.adapter.getCount());
        ItemDetailsScoreFragment cards = activity.scoreDetailsFragment.adapter.carteGroup;
        // The user's layout in carteGroup has one child per captured card.
        assertEquals(GameStateManager.getInstance().getUserCards().size(), cards.userCardsLayout.getChildCount());
    }
}
