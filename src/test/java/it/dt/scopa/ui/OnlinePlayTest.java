/*
 * Drives MainActivity through online play under Robolectric, with the test itself acting as the
 * other device: it writes and reads the game's Firebase nodes (info, time, readyToPlay, message,
 * player2) and feeds RemoteMessage objects to the messaging service. signedIn starts the app for a
 * named user and answers its sign-in request, openRandomTable and luigisGame set up a table from
 * either side, and playOnline alternates the local player's taps with luigiPlays answers until the
 * summary shows. read and received wait for data that arrives asynchronously. Every helper works
 * on the shared singletons GoogleGameManager, GameStateManager and ChallengerManager, so their
 * state carries over from one step of a test to the next.
 */
package it.dt.scopa.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import it.dt.scopa.service.KillAppListenerService;
import it.dt.scopa.service.MultiplayerFirebaseCloudMessagingService;
import it.dt.scopa.ui.fragment.BoardGameFragment;
import unnamed.ChallengerManager;
import unnamed.ContinueGameDialog;
import unnamed.GameStateManager;
import unnamed.GoogleGameManager;
import unnamed.NoRevengeDialog;

/**
 * Online play: the sign-in it asks for, the search for challengers, a random match played whole
 * against a second device (written and read through the stand-in database), the rules a move must
 * meet, an invitation sent through the messaging stand-in and declined, an invitation received and
 * accepted, the table left when the app is swiped away, and the challengers kept in the saved game.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlinePlayTest {

    @Test
    public void onlinePlaySignsThePlayerInAndOpensTheSearch() {
        MainActivity activity = signedIn("mario");

        GoogleGameManager manager = GoogleGameManager.getInstance();
        assertTrue(manager.isSignedIn());
        assertEquals("mario", manager.getDisplayNameUserPlayer());
        // The board shows the name capitalized while the manager keeps the display name as signed
        // in; trim drops any padding around the text.
        assertEquals("Mario", activity.boardFragment.nameUserTextView.getText().toString().trim());
        assertSame(activity.searchFragment, activity.shownFragment);
    }

    @Test
    public void anOnlineMatchIsPlayedWithAnotherDeviceThroughTheDatabaseAndARematchStartsAtNil() {
        MainActivity activity = openRandomTable();
        // Emptied first so that the list checked after the match holds only the opponent added
        // during it.
        ChallengerManager.getInstance().challengers.clear();
        GoogleGameManager manager = GoogleGameManager.getInstance();
        DatabaseReference game = game();
        // The classic slot holds "1_scopa_", the game id, "_scopa_" and the opener's display name;
        // the joining test below writes the same shape when it plays the opener.
        assertEquals("1_scopa_" + manager.multiplayerGameId + "_scopa_mario", read(classicTable()));
        // The info node starts with this device's token alone; the joining side appends its own
        // fields to it.
        assertEquals(manager.buildParticipantToken(), read(game.child("info")));

        DatabaseReference message = luigiTakesTheOtherSeat(game);
        // Both devices draw the deal's seed from the game's time; Luigi, on the other seat, leads.
        GameStateManager.StateStore state = GameStateManager.getInstance().getStateStore();
        // java.util.Random seeded with the time written by the other seat gives the same first
        // long on every device, so both sides deal the same cards.
        assertEquals(String.valueOf(new Random(GAME_TIME).nextLong()), state.getString("seed_carte_multiplayer"));
        assertEquals(0, (int) state.getInt("giocatore_di_turno"));
        // 1 here means that only this device has marked itself ready; the test writes 2 later,
        // when the opponent is ready too.
        assertEquals(1L, read(game.child("readyToPlay")));

        // Luigi's first move comes before his readiness: it waits, and the device plays no card for him.
        int[] luigiSent = {0};
        luigiPlays(message, luigiSent);
        AppLauncher.run(30);
        // Still 0 after 30 units of run time: the early move is held and not applied.
        assertEquals(0, (int) state.getInt("progressivo_carta"));
        game.child("readyToPlay").setValue(2);
        int[] marioSent = {0};
        playOnline(activity, message, luigiSent, marioSent);

        assertSame(activity.summaryFragment, activity.shownFragment);
        // 36 cards have been played, 18 of them by the local player, as the count in marioSent
        // confirms.
        assertEquals(36, (int) state.getInt("progressivo_carta"));
        assertEquals(18, marioSent[0]);
        // The end of the hand resets readiness to 0, so the next hand waits until both players are
        // ready again.
        assertEquals(0L, read(game.child("readyToPlay")));
        assertEquals(1, (int) state.getInt("contatore_smazzate_multiplayer"));

        // The next hand is dealt from the same seed, with the deal passed to Luigi, once both are ready again.
        activity.summaryFragment.continueGameMultiplayerButton.performClick();
        AppLauncher.run(30);
        assertSame(activity.boardFragment, activity.shownFragment);
        assertEquals(String.valueOf(new Random(GAME_TIME).nextLong()), state.getString("seed_carte_multiplayer"));
        // This time the turn opens with seat 1, where the first hand opened with 0.
        assertEquals(0, (int) state.getInt("giocatore_mazziere"));
        assertEquals(1, (int) state.getInt("giocatore_di_turno"));
        game.child("readyToPlay").setValue(2);
        // An end score of 1 with 30 on scope_utente makes this hand finish the match, so the
        // rematch path below is reached.
        state.putInt("op_punteggio_fine_partita", 1);
        state.putInt("scope_utente", 30);
        playOnline(activity, message, luigiSent, marioSent);

        // The match is over: Luigi's level is on the board and he is among the recent challengers.
        assertTrue(state.isMatchFinished());
        // The "7" is the last field that luigiTakesTheOtherSeat wrote to player2.
        assertEquals("7", activity.boardFragment.levelOpponentText.getText().toString());
        assertEquals(View.VISIBLE, activity.boardFragment.levelOpponentFrame.getVisibility());
        // Each entry reads as name, display name and player id, with the id taken from player2Bis.
        assertEquals(java.util.List.of("Luigi luigi id-luigi"), ChallengerManager.getInstance().getChallengers());
        // Both ask for the rematch, which starts at 0 to 0.
        activity.summaryFragment.continueGameMultiplayerButton.performClick();
        AppLauncher.run(5);
        // After the tap only this device is ready again; writing 2 next marks the opponent ready
        // as well, which starts the rematch.
        assertEquals(1L, read(game.child("readyToPlay")));
        game.child("readyToPlay").setValue(2);
        AppLauncher.run(30);
        assertFalse(state.isMatchFinished());
        assertEquals(0, (int) state.getInt("score_score_user"));
        assertEquals(0, (int) state.getInt("score_score_android"));
        assertTrue(state.getBoolean("inizio_partita_multiplayer"));
        assertSame(activity.boardFragment, activity.shownFragment);
    }

    @Test
    public void aJoinedTableTakesMovesOnlyFromTheReadyOpponentWithItsNextCounter() {
        MainActivity activity = signedIn("mario");
        // Luigi's device has opened a table in the classic slot.
        DatabaseReference game = luigisGame("g2");
        // The time written here seeds the deal on the joining device, as checked below.
        game.child("time").setValue(GAME_TIME);
        // Slot text as an opener writes it: "1_scopa_", then the game id, "_scopa_", then the
        // opener's display name.
        classicTable().setValue("1_scopa_g2_scopa_luigi");

        activity.viewGameOnlineDialog(true, false, "");
        AppLauncher.run(30);

        // Mario takes the second seat and frees the slot; the deal comes from the game's time and Mario leads.
        GoogleGameManager manager = GoogleGameManager.getInstance();
        GameStateManager.StateStore state = GameStateManager.getInstance().getStateStore();
        // Joining sets the slot back to "none", so the slot is free for a new table.
        assertEquals("none", read(classicTable()));
        // The joiner appends "_scopa_" and its own token to the opener's info.
        assertEquals("Luigi_luigi_1_scopa_" + manager.buildParticipantToken(), read(game.child("info")));
        assertEquals(String.valueOf(new Random(GAME_TIME).nextLong()), state.getString("seed_carte_multiplayer"));
        assertEquals(1, (int) state.getInt("giocatore_di_turno"));

        // Before Luigi is ready his moves are refused; then his own echo is, a counter already
        // taken is, and a gap in the counters makes this device leave the game.
        assertEquals(-1, manager.parseNewMessage("0*1*Luigi*0=b*2;100;0"));
        game.child("readyToPlay").setValue(2);
        AppLauncher.run(1);
        assertEquals(-1, manager.parseNewMessage("1*1*Mario*0=b*2;100;0"));
        assertEquals(0, manager.parseNewMessage("0*1*Luigi*0=b*2;100;0"));
        // Replaying counter 1 is refused without leaving the game, unlike the gap tested next.
        assertEquals(-1, manager.parseNewMessage("0*1*Luigi*0=b*2;100;0"));
        assertFalse(manager.removeGame);
        // Counter 3 after 1 skips 2, and that gap sets removeGame.
        assertEquals(-1, manager.parseNewMessage("0*3*Luigi*0=b*2;100;0"));
        assertTrue(manager.removeGame);
    }

    /** Mario's random table with Luigi seated and both ready: Luigi's turn, the hand's first. */
    private static MainActivity matchWithLuigi() {
        MainActivity activity = openRandomTable();
        luigiTakesTheOtherSeat(game());
        // 2 marks both players ready, so play starts.
        game().child("readyToPlay").setValue(2);
        AppLauncher.run(1);
        return activity;
    }

    /** That match played through one hand to its end, the end score of 1 reached with Mario's scope. */
    private static MainActivity finishedMatchWithLuigi() {
        MainActivity activity = matchWithLuigi();
        GameStateManager.StateStore state = GameStateManager.getInstance().getStateStore();
        // With the end score at 1 and scope_utente at 30, the first hand ends the match.
        state.putInt("op_punteggio_fine_partita", 1);
        state.putInt("scope_utente", 30);
        int[] luigiSent = {0};
        // The opponent leads, so his first card is written before the loop; playOnline answers
        // only after a move by this device.
        luigiPlays(game().child("message"), luigiSent);
        playOnline(activity, game().child("message"), luigiSent, new int[]{0});
        assertTrue(state.isMatchFinished());
        return activity;
    }

    /** Whether the game is seen removed from now on, as the other device's game listener sees it. */
    private static boolean[] watchRemoval(DatabaseReference game) {
        boolean[] removed = {false};
        game.addValueEventListener(new ValueEventListener() {
            public void onDataChange(DataSnapshot snapshot) {
                // The |= keeps the flag true once a null snapshot has been seen, even if the node
                // is written again later.
                removed[0] |= snapshot.getValue() == null;
            }

            public void onCancelled(DatabaseError error) {
            }
        });
        return removed;
    }

    /** The online game this device follows. */
    private static DatabaseReference game() {
        // Follows multiplayerGameId as it is at the moment of the call, so after a join or a new
        // table it points to the new game.
        return FirebaseDatabase.getInstance().getReference("scopaGames").child(GoogleGameManager.getInstance().multiplayerGameId);
    }

    @Test
    public void anOpponentWhoStopsPlayingIsTakenOutAfterHisTurnTimeAndTheDeviceTakesHisSeat() {
        MainActivity activity = matchWithLuigi();
        DatabaseReference game = game();
        boolean[] removed = watchRemoval(game);
        // Luigi leads and sends nothing: after his 22 seconds he is taken out, and the game with him.
        AppLauncher.run(20);
        assertFalse(removed[0]);
        AppLauncher.run(3);
        assertTrue(removed[0]);
        assertNull(read(game));
        assertEquals(activity.getString(R.string.player_left_message, "Luigi"), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.continueGameDialog.isShowing());

        // After yes the hand is played locally by GameFlowTest.playHand and still reaches 36 cards
        // with no database moves.
        activity.continueGameDialog.yesButton.performClick();
        GameFlowTest.playHand(activity);
        assertSame(activity.summaryFragment, activity.shownFragment);
        assertEquals(36, (int) GameStateManager.getInstance().getStateStore().getInt("progressivo_carta"));
    }

    @Test
    public void anOpponentWhoLeavesMidHandStopsThePlayUntilTheStayingPlayerChooses() {
        MainActivity activity = matchWithLuigi();
        GameStateManager.StateStore state = GameStateManager.getInstance().getStateStore();
        luigiPlays(game().child("message"), new int[]{0});
        // After this card progressivo_carta is 1 and the turn passes to the local player.
        AppLauncher.run(3);
        // On Mario's turn Luigi's device leaves: with two players it removes the game.
        game().removeValue();
        AppLauncher.run(30);
        assertTrue(activity.continueGameDialog.isShowing());
        // Still 1 after 30 units: no card is played while the dialog waits for a choice.
        assertEquals(1, (int) state.getInt("progressivo_carta"));

        // After no, the match is no longer online and progressivo_carta does not go above 1.
        activity.continueGameDialog.noButton.performClick();
        AppLauncher.run(10);
        assertFalse(state.getBoolean("inizio_partita_multiplayer"));
        assertFalse(GameStateManager.getInstance().isMultiplayer());
        assertTrue(state.getInt("progressivo_carta") <= 1);
    }

    @Test
    public void anOpponentMarkedOfflineInTheGameIsNamedInANotice() {
        MainActivity activity = matchWithLuigi();
        // Only the opponent's last info field changes, from 1 to 0, the field the player2 comment
        // calls online; that change alone must bring up the notice and the dialog.
        game().child("info").setValue("Mario_mario_1_scopa_Luigi_luigi_0");
        AppLauncher.run(1);
        assertEquals(activity.getString(R.string.player_left_message, "Luigi"), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.continueGameDialog.isShowing());
    }

    @Test
    public void aRematchAskedForIsRefusedWhenTheOpponentLeaves() {
        MainActivity activity = finishedMatchWithLuigi();
        DatabaseReference game = game();
        // The rematch is asked for first, so the removal lands while this device is waiting for
        // the reply.
        activity.summaryFragment.continueGameMultiplayerButton.performClick();
        AppLauncher.run(1);
        game.removeValue();
        AppLauncher.run(1);

        // The cast fails the test if any other kind of dialog was the last one shown.
        NoRevengeDialog noRevenge = (NoRevengeDialog) ShadowDialog.getLatestDialog();
        assertTrue(noRevenge.isShowing());
        noRevenge.firstButton.performClick();
        assertFalse(GameStateManager.getInstance().isRivincitaMultiplayer());
    }

    @Test
    public void closingAFinishedOnlineMatchLeavesItsGameWithNoDialog() {
        MainActivity activity = finishedMatchWithLuigi();
        DatabaseReference game = game();
        boolean[] removed = watchRemoval(game);
        // Closing must remove the game node itself, which watchRemoval sees as another device
        // would.
        activity.summaryFragment.chiudiButton.performClick();
        AppLauncher.run(1);

        assertTrue(removed[0]);
        assertNull(read(game));
        // Every dialog shown so far is checked, not just the latest, so neither of these two kinds
        // may have appeared at any point.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof NoRevengeDialog || dialog instanceof ContinueGameDialog);
        }
        assertFalse(GameStateManager.getInstance().isMultiplayer());
        assertSame(activity.boardFragment, activity.shownFragment);
    }

    /** A game Luigi's device has opened: his seat taken, no one ready, no move yet. */
    private static DatabaseReference luigisGame(String id) {
        DatabaseReference game = FirebaseDatabase.getInstance().getReference("scopaGames").child(id);
        // The info has one seat filled with name, display name and 1, the same fields that the
        // joiner later appends for itself.
        game.child("info").setValue("Luigi_luigi_1");
        game.child("readyToPlay").setValue(0);
        // "none" in message means no move yet; the prefix checks in playOnline never match it.
        game.child("message").setValue("none");
        return game;
    }

    /**
     * Written to each game's time node, so the test can compute the expected seed from the same
     * value.
     */
    private static final long GAME_TIME = 1_765_000_000_000L;

    /** Luigi's device takes the second seat of the game the local device opened, and the deal is laid. */
    private static DatabaseReference luigiTakesTheOtherSeat(DatabaseReference game) {
        game.child("time").setValue(GAME_TIME);
        // Appends to whatever info this device wrote, so an info of A becomes
        // A_scopa_Luigi_luigi_1.
        game.child("info").setValue(read(game.child("info")) + "_scopa_Luigi_luigi_1");
        // His device then writes his info on his seat: name, display name, online, app version and level; his player id.
        game.child("player2").setValue("Luigi_luigi_1_59_7");
        game.child("player2Bis").setValue("id-luigi");
        // Leaves this device enough run time to react to the second seat and start the deal.
        AppLauncher.run(30);
        return game.child("message");
    }

    /**
     * Plays the hand to its summary: the local player taps a card on its turn (the first capture
     * when asked), and Luigi's device answers each move read from the message node with a card of
     * its own hand, as the other device's code would write it.
     */
    private static void playOnline(MainActivity activity, DatabaseReference message, int[] luigiSent, int[] marioSent) {
        GameStateManager.StateStore state = GameStateManager.getInstance().getStateStore();
        // At most 300 passes, so a stuck hand ends the loop and fails the callers' assertions
        // instead of looping forever.
        for (int step = 0; step < 300 && activity.shownFragment != activity.summaryFragment; step++) {
            BoardGameFragment board = activity.boardFragment;
            // A showing list dialog means a capture must be chosen, and its first option is
            // tapped.
            if (board.dialogList != null && board.dialogList.isShowing()) {
                board.dialogList.optionsLayout.getChildAt(0).performClick();
            } else if (state.getInt("giocatore_di_turno") == 1) {
                tapFirstCard(board);
            }
            AppLauncher.run(3);
            // The last message written by either device; its first digit tells which seat wrote
            // it.
            String move = (String) read(message);
            // With 4 moves already counted, only a message starting with "0*5*" counts as a new
            // local move, so the same message read again on later passes is not counted twice.
            if (move.startsWith("0*" + (marioSent[0] + 1) + "*")) {
                // Mario's move, as Luigi's device reads it: his seat, his next counter, his name, the card.
                assertTrue(move, move.matches("0\\*\\d+\\*Mario\\*0=b\\*\\d+;\\d+;-?\\d"));
                marioSent[0]++;
            }
            // The opponent answers only on his turn, while cards remain and when the last message
            // came from this device, so he never writes twice in a row.
            if (state.getInt("giocatore_di_turno") == 0 && state.getInt("progressivo_carta") < 36 && move.startsWith("0*")) {
                luigiPlays(message, luigiSent);
                AppLauncher.run(3);
            }
        }
    }

    private static void tapFirstCard(BoardGameFragment board) {
        // Scans every row of opponentCards and taps the first clickable card, once; nothing
        // happens if no card is clickable.
        for (BoardGameFragment.CardView[] row : board.opponentCards) {
            for (BoardGameFragment.CardView card : row) {
                if (card != null && card.isClickable()) {
                    card.performClick();
                    return;
                }
            }
        }
    }

    /** Luigi plays a card of his hand in this hand's row: his seat 1, his next counter, first capture. */
    private static void luigiPlays(DatabaseReference message, int[] luigiSent) {
        GameStateManager.StateStore state = GameStateManager.getInstance().getStateStore();
        // Integer division maps the counter to the hand's row: 0 to 5 give row 1 and 6 to 11 give
        // row 2, so a progressivo_carta of 7 picks from row 2.
        int row = state.getInt("progressivo_carta") / 6 + 1;
        for (GameStateManager.Card card : state.getCards()) {
            // Owner 0 and side 0 select the opponent's cards still in play; if none of them
            // matches the row, nothing is written.
            if (card.getOwner() == 0 && card.getSide() == 0 && card.isInPlay() && card.getGroup() == row) {
                // The pre-increment makes the first card sent carry counter 1; with luigiSent at 2
                // the message becomes "1*3*Luigi*0=b*rank;suit;0".
                message.setValue("1*" + (++luigiSent[0]) + "*Luigi*0=b*" + card.getRank() + ";" + card.getSuit() + ";0");
                return;
            }
        }
    }

    private static DatabaseReference classicTable() {
        return FirebaseDatabase.getInstance().getReference("scopaP1ClassicaMMatchMaker");
    }

    /** Mario signs in and asks for a random match while the classic table is free. */
    private static MainActivity openRandomTable() {
        // Freeing the slot first makes the search open a new table instead of joining one left
        // behind by an earlier test.
        classicTable().setValue("none");
        MainActivity activity = signedIn("mario");
        activity.viewGameOnlineDialog(true, false, "");
        AppLauncher.run(5);
        return activity;
    }

    /**
     * The app started on the device of the given user, who asks for online play from the board:
     * the sign-in screen it opens answers for that player.
     */
    private static MainActivity signedIn(String user) {
        // Set before the start, so all code that runs afterward reads the new user.
        System.setProperty("user.name", user);
        MainActivity activity = AppLauncher.start().get();
        activity.onAction(31);
        // The sign-in screen is started for a result; answering it directly with RESULT_OK and an
        // empty intent completes the request the activity is waiting for.
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9001, signIn.requestCode);
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent());
        AppLauncher.run(5);
        return activity;
    }

    /** A node's value, as a device reading it once sees it. */
    private static Object read(DatabaseReference node) {
        Object[] value = new Object[1];
        // The listener reports asynchronously; the run that follows lets the callback fire, and
        // null comes back if it has not fired or if the node is empty.
        node.addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            public void onCancelled(DatabaseError error) {
            }
        });
        AppLauncher.run(1);
        return value[0];
    }

    @Test
    public void anInvitationReceivedInTheAppIsAcceptedAndItsGameJoined() {
        MainActivity activity = signedIn("mario");
        // The inviter's device has opened the game.
        DatabaseReference game = luigisGame("g1");
        // Written before the message arrives, so the accepting device finds it already in place.
        game.child("invitedPlayers").setValue(2);

        // The service is built by Robolectric and called directly, as a push delivery would call
        // it.
        Robolectric.setupService(MultiplayerFirebaseCloudMessagingService.class).onMessageReceived(new RemoteMessage.Builder("scopa")
                .addData("idGame", "g1").addData("displayNamePlayer", "luigi").addData("namePlayer", "Luigi").addData("variantGame", "1").build());
        AppLauncher.run(1);
        activity.inviteDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppLauncher.run(5);

        assertEquals("g1", GoogleGameManager.getInstance().multiplayerGameId);
        assertEquals("Luigi_luigi_1_scopa_" + GoogleGameManager.getInstance().buildParticipantToken(), read(game.child("info")));
    }

    @Test
    public void withNotificationsOffADeclineIsNotTakenForAnInvitation() {
        signedIn("mario");
        DatabaseReference game = luigisGame("g3");
        SettingsActivity.notification = false;
        Robolectric.setupService(MultiplayerFirebaseCloudMessagingService.class).onMessageReceived(new RemoteMessage.Builder("scopa")
                .addData("idGame", "g3").addData("declineInvitePlayerToPlay", "luigi").build());
        AppLauncher.run(5);

        // An empty game id and an unchanged info show that the decline message started no join.
        assertEquals("", GoogleGameManager.getInstance().multiplayerGameId);
        assertEquals("Luigi_luigi_1", read(game.child("info")));
    }

    @Test
    public void anInvitationReachesTheChallengersTopicAndItsDeclineTheInviters() throws Exception {
        MainActivity activity = signedIn("mario");
        ChallengerManager.getInstance().addChallenger("id-luigi", "Luigi", "luigi");
        AppLauncher.run(1);
        // The challengers page's view is a ListView whose first row is the challenger just added.
        ListView challengers = (ListView) activity.searchFragment.pagerAdapter.challengeFragment.getView();
        challengers.performItemClick(null, 0, 0);
        activity.searchFragment.inviteButton.performClick();
        AppLauncher.run(1);

        String gameId = GoogleGameManager.getInstance().multiplayerGameId;
        // Topics are "scopa" followed by a display name: the invitation goes to the invitee's
        // topic, and the decline below goes to the inviter's.
        JSONObject invitation = received("/topics/scopaluigi");
        assertEquals(gameId, invitation.getString("idGame"));
        assertEquals("Mario", invitation.getString("namePlayer"));
        assertEquals("mario", invitation.getString("displayNamePlayer"));
        assertEquals("1", invitation.getString("variantGame"));

        // Luigi's device gets the invitation, shows it and declines it.
        MainActivity luigi = signedIn("luigi");
        RemoteMessage.Builder message = new RemoteMessage.Builder("scopaluigi");
        // Every field of the JSON is copied unchanged, so the service sees the invitation as it
        // was sent.
        for (java.util.Iterator<String> keys = invitation.keys(); keys.hasNext(); ) {
            String key = keys.next();
            message.addData(key, invitation.getString(key));
        }
        Robolectric.setupService(MultiplayerFirebaseCloudMessagingService.class).onMessageReceived(message.build());
        AppLauncher.run(1);
        luigi.inviteDialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppLauncher.run(1);

        JSONObject decline = received("/topics/scopamario");
        assertEquals(gameId, decline.getString("idGame"));
        assertEquals("luigi", decline.getString("declineInvitePlayerToPlay"));
    }

    @Test
    public void theFriendsPageListsThePlayersFriendsAndAFriendPickedIsInvited() throws Exception {
        MainActivity activity = signedIn("mario");
        // With the property unset, the friends page starts empty.
        assertEquals(0, friendsPage(activity).getCount());

        // Comma-separated display names, listed in this order; the finally block clears the
        // property so later tests see no friends.
        System.setProperty("playgames.friends", "luigi,peach");
        try {
            activity = signedIn("mario");
            ListView friends = friendsPage(activity);
            assertEquals("luigi", friends.getItemAtPosition(0));
            assertEquals("peach", friends.getItemAtPosition(1));
            // Position 1 picks the second friend, so the invitation must reach that friend's
            // topic.
            friends.performItemClick(null, 1, 1);
            activity.searchFragment.inviteButton.performClick();
            AppLauncher.run(1);
            assertEquals(GoogleGameManager.getInstance().multiplayerGameId, received("/topics/scopapeach").getString("idGame"));
        } finally {
            System.clearProperty("playgames.friends");
        }
    }

    private static ListView friendsPage(MainActivity activity) {
        return (ListView) activity.searchFragment.pagerAdapter.friendsFragment.getView();
    }

    /** The first message the messaging endpoint holds for a topic, as the device subscribed to it receives it. */
    private static JSONObject received(String topic) throws Exception {
        // The topic is URL-encoded because it contains slashes.
        URL url = new URL(RuntimeEnvironment.getApplication().getString(R.string.fcm_send_url) + "?to=" + URLEncoder.encode(topic, "UTF-8"));
        // Fifty tries 100 ms apart wait up to about five seconds for a message to reach the
        // endpoint.
        for (int attempt = 0; attempt < 50; attempt++) {
            try (InputStream in = url.openStream()) {
                JSONArray messages = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                if (messages.length() > 0) {
                    return messages.getJSONObject(0);
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("nothing sent to " + topic);
    }

    @Test
    public void theChallengersAreSavedInTheGameSaveAndComeBackOnAnotherDevice() {
        MainActivity activity = signedIn("mario");
        ChallengerManager.getInstance().addChallenger("id-luigi", "Luigi", "luigi");
        AppLauncher.run(1);
        // A nickname inside another's is another challenger.
        ChallengerManager.getInstance().addChallenger("id-lu", "Lu", "lu");
        AppLauncher.run(1);

        // The same player on another device: nothing kept locally.
        ChallengerManager.getInstance().challengers.clear();
        // setDirty(false) together with the cleared sfidanti preferences leaves no local copy, so
        // only the saved game can fill the list.
        ChallengerManager.getInstance().setDirty(false);
        activity.getSharedPreferences("sfidanti", Context.MODE_PRIVATE).edit().clear().commit();
        // Calling handleConnected again repeats the work done at sign-in, which must reload the
        // challengers.
        GoogleGameManager.getInstance().handleConnected(GoogleSignIn.getLastSignedInAccount(activity));
        AppLauncher.run(5);

        // Both entries come back, and the shorter nickname is kept apart from the longer one that
        // contains it.
        assertEquals(java.util.List.of("Lu lu id-lu", "Luigi luigi id-luigi"), ChallengerManager.getInstance().getChallengers());
    }

    @Test
    public void swipingTheAppAwayLeavesTheTableForTheNextPlayer() {
        openRandomTable();

        // onTaskRemoved is what the system calls when the task is swiped away; here it is called
        // directly.
        Robolectric.setupService(KillAppListenerService.class).onTaskRemoved(new Intent());
        AppLauncher.run(5);

        // The table that openRandomTable opened must be free again for other players.
        assertEquals("none", read(classicTable()));
        assertTrue(GoogleGameManager.getInstance().removeGame);
    }
}
