/*
 * Four tests, each starting a fresh app through AppLauncher and driving MainActivity directly.
 * They cover the static SettingsActivity audio flags around a pause and resume, the board's
 * profile, info, share and sign-in dialogs, the question asked before leaving an online match, and
 * the menu items. Robolectric shadows report what happened: the SoundPool shadow records played
 * resources, the activity shadow records started intents, and ShadowDialog returns the latest
 * dialog.
 */
package it.dt.scopa.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import unnamed.GameStateManager;
import unnamed.GooglePlayServicesDialog;

/**
 * Music and sounds as the settings say, the dialogs the board opens, and the menu.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioAndDialogsTest {

    @Test
    public void musicAndSoundsFollowTheSettings() {
        MainActivity activity = AppLauncher.start().get();
        // With default settings the music is already playing right after start.
        assertTrue(activity.musicService.mediaPlayer.isPlaying());
        activity.onAction(9);
        assertTrue(shadowOf(activity.soundService.soundPool).wasResourcePlayed(R.raw.flipcard));

        // Both flags are static and change before the pause and resume, which is when the test
        // expects the activity to apply them.
        SettingsActivity.music = false;
        SettingsActivity.sound = false;
        activity.onPause();
        activity.onResume();
        activity.onAction(8);
        assertFalse(activity.musicService.mediaPlayer.isPlaying());
        // With sound off, bonus_scopa_sound_effect must not have been played after onAction(8).
        assertFalse(shadowOf(activity.soundService.soundPool).wasResourcePlayed(R.raw.bonus_scopa_sound_effect));

        // After a playback error the music is gone, and the app still pauses and resumes.
        activity.musicService.onError(activity.musicService.mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        SettingsActivity.music = true;
        activity.onPause();
        // No assertion follows: the test passes if pausing and resuming with music back on throws
        // nothing.
        activity.onResume();
    }

    @Test
    public void theBoardOpensProfilesGameInfoShareAndOnlinePlay() {
        MainActivity activity = AppLauncher.start().get();

        activity.boardFragment.infoOpponentBoardGameLinearLayout.performClick();
        assertTrue(activity.boardFragment.dialogProfile.isShowing());
        // The opponent's title carries the leading space that ProfileDialog adds.
        assertEquals(" Android", activity.boardFragment.dialogProfile.titleView.getText().toString());
        activity.boardFragment.dialogProfile.dismiss();

        activity.boardFragment.infoPartitaIncorsoCustomButton.performClick();
        // getCardsInPlay(null, null) gives the count that the info dialog must print.
        int inDeck = GameStateManager.getInstance().getCardsInPlay(null, null);
        String info = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        // The message goes to assertTrue so a failure shows the whole text. The count must follow
        // ": " and end its line.
        assertTrue(info, info.contains(": " + inDeck + "\n"));

        activity.onAction(16);
        Intent share = shadowOf(activity).getNextStartedActivity();
        // Sharing goes through a chooser, so the next started intent is ACTION_CHOOSER rather than
        // the share intent itself.
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());

        // The first button of a new GooglePlayServicesDialog must start the Google sign-in for a
        // result.
        new GooglePlayServicesDialog(activity).findViewById(R.id.firstButtonCustomDialog).performClick();
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", signIn.getAction());
    }

    @Test
    public void leavingAnOnlineMatchAsksFirst() {
        MainActivity activity = AppLauncher.start().get();
        // Only a multiplayer game makes back open the leave dialog here.
        GameStateManager.getInstance().setMultiplayer(true);
        activity.onBackPressed();
        assertTrue(activity.leaveGameDialog.isShowing());
        activity.leaveGameDialog.findViewById(R.id.firstButtonCustomDialog).performClick();
        // Confirming leaves the online game but keeps the activity open.
        assertFalse(GameStateManager.getInstance().isMultiplayer());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theMenuOpensTheSettingsTheStatisticsAndANewMatch() {
        MainActivity activity = AppLauncher.start().get();
        // The menu key opens menuDialog, whose items are then chosen by position.
        activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        shadowOf(activity.menuDialog).clickOnItem(1);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.showMenu();
        shadowOf(activity.menuDialog).clickOnItem(3);
        // The statistics fragment must be showing, at page index 2.
        assertEquals(2, activity.statisticsFragment.pageIndex);
        assertTrue(activity.statisticsFragment.isVisible());

        // A score is stored first, so the new match started from item 0 can be seen resetting it
        // to 0.
        GameStateManager.getInstance().getStateStore().putInt("score_score_user", 5);
        activity.showMenu();
        shadowOf(activity.menuDialog).clickOnItem(0);
        assertEquals(0, (int) GameStateManager.getInstance().getStateStore().getInt("score_score_user"));
        assertTrue(activity.boardFragment.isVisible());
    }
}
