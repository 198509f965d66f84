package it.dt.scopa.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import it.dt.scopa.service.KillAppListenerService;
import it.dt.scopa.service.MultiplayerFirebaseCloudMessagingService;
import unnamed.ChallengerManager;
import unnamed.GameStateManager;
import unnamed.GoogleGameManager;

/**
 * Online play: the sign-in it asks for, the search for challengers, a random match's table, an
 * invitation received and accepted, the table left when the app is swiped away, and the challengers
 * kept in the saved game.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlinePlayTest {

    @Test
    public void onlinePlaySignsThePlayerInAndOpensTheSearch() {
        System.setProperty("user.name", "mario");
        MainActivity activity = AppLauncher.start().get();

        signIn(activity);

        GoogleGameManager manager = GoogleGameManager.getInstance();
        assertTrue(manager.isSignedIn2());
        assertEquals("mario", manager.getDisplayNameUserPlayer());
        assertEquals("Mario", activity.boardFragment.nameUserTextView.getText().toString().trim());
        assertSame(activity.searchFragment, activity.shownFragment);
    }

    @Test
    public void aRandomMatchOpensATableThatAnotherPlayerJoinsAndTheMatchStarts() {
        MainActivity activity = openRandomTable();
        DatabaseReference slot = classicTable();


        GoogleGameManager manager = GoogleGameManager.getInstance();
        String gameId = manager.multiplayerGameId;
        DatabaseReference game = FirebaseDatabase.getInstance().getReference("scopaGames").child(gameId);
        String[] table = new String[1];
        String[] info = new String[1];
        slot.addListenerForSingleValueEvent(listener(table));
        game.child("info").addListenerForSingleValueEvent(listener(info));
        AppLauncher.run(1);
        assertEquals("1_scopa_" + gameId + "_scopa_mario", table[0]);
        assertEquals(manager.buildParticipantToken(), info[0]);

        game.child("info").setValue(info[0] + "_scopa_Luigi_luigi_1");
        AppLauncher.run(5);
        assertEquals(2, java.util.Arrays.stream(manager.participants).filter(p -> p != null).count());
        // With both seats taken the online match starts.
        AppLauncher.run(30);
        assertTrue(GameStateManager.getInstance().getStateStore().getBoolean("inizio_partita_multiplayer"));
    }

    private static DatabaseReference classicTable() {
        return FirebaseDatabase.getInstance().getReference("scopaP1ClassicaMMatchMaker");
    }

    /** Mario signs in and asks for a random match while the classic table is free. */
    private static MainActivity openRandomTable() {
        System.setProperty("user.name", "mario");
        MainActivity activity = AppLauncher.start().get();
        classicTable().setValue("none");
        signIn(activity);
        activity.viewGameOnlineDialog(true, false, "");
        AppLauncher.run(5);
        return activity;
    }

    /** Online play from the board: the sign-in screen it opens answers for the local player. */
    private static void signIn(MainActivity activity) {
        activity.onAction(31);
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9001, signIn.requestCode);
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent());
        AppLauncher.run(5);
    }

    private static ValueEventListener listener(String[] value) {
        return new ValueEventListener() {
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue(String.class);
            }

            public void onCancelled(DatabaseError error) {
            }
        };
    }

    @Test
    public void anInvitationReceivedInTheAppIsAcceptedAndItsGameJoined() {
        System.setProperty("user.name", "mario");
        MainActivity activity = AppLauncher.start().get();
        signIn(activity);
        // The inviter's device has opened the game.
        DatabaseReference game = FirebaseDatabase.getInstance().getReference("scopaGames").child("g1");
        game.child("info").setValue("Luigi_luigi_1");
        game.child("readyToPlay").setValue(0);
        game.child("message").setValue("none");
        game.child("invitedPlayers").setValue(2);

        Robolectric.setupService(MultiplayerFirebaseCloudMessagingService.class).onMessageReceived(new RemoteMessage.Builder("scopa")
                .addData("idGame", "g1").addData("displayNamePlayer", "luigi").addData("namePlayer", "Luigi").addData("variantGame", "1").build());
        AppLauncher.run(1);
        activity.inviteDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppLauncher.run(5);

        String[] info = new String[1];
        game.child("info").addListenerForSingleValueEvent(listener(info));
        AppLauncher.run(1);
        assertEquals("g1", GoogleGameManager.getInstance().multiplayerGameId);
        assertEquals("Luigi_luigi_1_scopa_" + GoogleGameManager.getInstance().buildParticipantToken(), info[0]);
    }

    @Test
    public void theChallengersAreSavedInTheGameSaveAndComeBackOnAnotherDevice() {
        System.setProperty("user.name", "mario");
        MainActivity activity = AppLauncher.start().get();
        signIn(activity);
        ChallengerManager.getInstance().addChallenger("id-luigi", "Luigi", "luigi");
        AppLauncher.run(1);

        // The same player on another device: nothing kept locally.
        ChallengerManager.getInstance().challengers.clear();
        ChallengerManager.getInstance().setDirty(false);
        activity.getSharedPreferences("sfidanti", Context.MODE_PRIVATE).edit().clear().commit();
        GoogleGameManager.getInstance().handleConnected(GoogleSignIn.getLastSignedInAccount(activity));
        AppLauncher.run(5);

        assertEquals(java.util.List.of("Luigi luigi id-luigi"), ChallengerManager.getInstance().getChallengers());
    }

    @Test
    public void swipingTheAppAwayLeavesTheTableForTheNextPlayer() {
        MainActivity activity = openRandomTable();
        DatabaseReference slot = classicTable();

        Robolectric.setupService(KillAppListenerService.class).onTaskRemoved(new Intent());
        AppLauncher.run(5);

        String[] table = new String[1];
        slot.addListenerForSingleValueEvent(listener(table));
        AppLauncher.run(1);
        assertEquals("none", table[0]);
        assertTrue(GoogleGameManager.getInstance().removeGame);
    }
}
