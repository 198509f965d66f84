/*
 * Robolectric checks on SettingsActivity, run against the game that AppLauncher starts first, so
 * the board fragment already exists when the deck changes. The screen and the game read the same
 * default SharedPreferences. Writing to them and letting the app run is how each check drives a
 * change. The game's own GameStateManager singleton is where the rule preferences are expected to
 * land after newMatch.
 */
package it.dt.scopa.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import it.dt.scopa.ui.fragment.BoardGameFragment;
import unnamed.GameStateManager;

/**
 * The settings screen: every preference's summary follows its value, a new deck redraws the
 * board's cards, and the rules set there start the next match.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsScreenTest {

    /**
     * Looks a preference up by key and reads its summary. String.valueOf turns a null summary into
     * "null", so a missing summary fails the equality check instead of throwing.
     */
    private static String summary(SettingsActivity settings, String key) {
        Preference preference = settings.getPreferenceScreen().findPreference(key);
        return String.valueOf(preference.getSummary());
    }

    @Test
    public void summariesFollowTheValuesAndANewDeckRedrawsTheCards() {
        MainActivity game = AppLauncher.start().get();
        // Makes any AsyncTask the app starts run inline on the calling thread, so its work is done
        // before the assertions read the summaries.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // setup() takes the activity through create, start and resume, so the summaries are
        // already filled in when they are first read.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        assertEquals("Napoletane", summary(settings, "TypeCard"));
        assertEquals("50%", summary(settings, "SpeedGame"));
        assertEquals("11", summary(settings, "TypeScore"));
        assertEquals("Attivata", summary(settings, "Vibration"));
        assertEquals("Attivato", summary(settings, "Music"));
        assertEquals("Non connesso a Google Play Giochi", summary(settings, "StateSignGoogle"));
        // The sign-out follows the Play Games category: off while signed out, on once signed in.
        assertFalse(settings.getPreferenceScreen().findPreference("StateSignGoogle").isEnabled());
        // The stub keeps the signed-in account in a static field. The pause and resume that follow
        // give the screen a chance to read the sign-in state again before the check.
        GoogleSignIn.getClient(null, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).silentSignIn();
        controller.pause().resume();
        assertTrue(settings.getPreferenceScreen().findPreference("StateSignGoogle").isEnabled());

        BoardGameFragment.CardView card = game.boardFragment.getCardView((byte) 'd', (byte) 7);
        // One pixel of the seven of 'd' serves as a fingerprint of the current deck's image. Real
        // pixels come from the class's native graphics mode.
        int napoletana = ((BitmapDrawable) card.getDrawable()).getBitmap().getPixel(1, 1);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(settings);
        // commit() writes synchronously, so all three values are stored before the app runs again.
        preferences.edit().putString("TypeCard", "Piacentine").putBoolean("Music", false).putInt("SpeedGame", 80).commit();
        AppLauncher.run(1);

        assertEquals("Piacentine", summary(settings, "TypeCard"));
        assertEquals("Disattivato", summary(settings, "Music"));
        assertEquals("80%", summary(settings, "SpeedGame"));
        // Besides the summary, the speed is mirrored in the static SettingsActivity.speedGame as
        // the plain int that was stored.
        assertEquals(80, SettingsActivity.speedGame);
        assertNotEquals(napoletana, ((BitmapDrawable) card.getDrawable()).getBitmap().getPixel(1, 1));
    }

    @Test
    public void theRulesOfTheSettingsStartTheNextMatch() {
        MainActivity game = AppLauncher.start().get();
        // Each key is written before newMatch reads it. TypeScore "21" becomes the int
        // op_punteggio_fine_partita, Napola becomes op_napola, TenBeautiful becomes op_rebello,
        // AceTakesAll becomes op_asso_piglia_tutto and Rid becomes op_sbarazzino.
        PreferenceManager.getDefaultSharedPreferences(game).edit().putString("TypeScore", "21").putBoolean("Napola", true)
                .putBoolean("TenBeautiful", true).putBoolean("AceTakesAll", false).putBoolean("Rid", true).commit();

        game.newMatch();

        // GameStateManager is a singleton, so this is the same store the new match filled.
        GameStateManager.StateStore state = GameStateManager.getInstance().getStateStore();
        assertEquals(21, (int) state.getInt("op_punteggio_fine_partita"));
        assertTrue(state.getBoolean("op_napola"));
        assertTrue(state.getBoolean("op_rebello"));
        assertFalse(state.getBoolean("op_asso_piglia_tutto"));
        assertTrue(state.getBoolean("op_sbarazzino"));
    }
}
