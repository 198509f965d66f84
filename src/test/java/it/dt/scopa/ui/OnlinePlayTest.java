package it.dt.scopa.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import unnamed.GoogleGameManager;

/**
 * Online play: the sign-in it asks for, and the search for challengers that follows.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlinePlayTest {

    @Test
    public void onlinePlaySignsThePlayerInAndOpensTheSearch() {
        System.setProperty("user.name", "mario");
        MainActivity activity = AppLauncher.start().get();

        activity.onAction(31);
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9001, signIn.requestCode);
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent());
        AppLauncher.run(5);

        GoogleGameManager manager = GoogleGameManager.getInstance();
        assertTrue(manager.isSignedIn2());
        assertEquals("mario", manager.getDisplayNameUserPlayer());
        assertEquals("Mario", activity.boardFragment.nameUserTextView.getText().toString().trim());
        assertSame(activity.searchFragment, activity.shownFragment);
    }
}
