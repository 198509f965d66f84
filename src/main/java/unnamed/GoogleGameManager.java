/*
 * Runs the online multiplayer side of the card game as a lazily created singleton, linking Google
 * sign-in, Firebase auth, Realtime Database matchmaking and game nodes, push notifications,
 * leaderboards and saved snapshots. startMatch resets state, then either claims a variant's
 * matchmaker slot (findMatchOnline) or creates an invitation game (createMatch); both attach
 * listeners to the game's child nodes. The info listener rebuilds the two-slot participants array,
 * and a full room goes through seedRoom and the game's stored time to a shared Random and
 * handleWaitingRoom. Moves travel through the message node. deleteMe leaves a game, and failed
 * transactions retry on timers until the tenth failure.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.FriendsResolutionRequiredException;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayerBuffer;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PlayGamesAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Query;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import org.json.JSONException;
import org.json.JSONObject;

import it.dt.scopa.ui.CustomApplication;
import it.dt.scopa.ui.MainActivity;
import it.dt.scopa.ui.R;
import it.dt.scopa.ui.SettingsActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;

public class GoogleGameManager {
    /**
     * The single shared instance, created by the first getInstance call. The field is public, so
     * other code can also read it directly.
     */
    public static GoogleGameManager instance;

    /**
     * Seeded in initRandomFromGameTime from the game node's time value, so every device in the
     * room draws the same sequence. handleWaitingRoom leaves the game through deleteMe while this
     * is still null.
     */
    public Random random;
    /**
     * The current game's node under scopaGames. createMatch, findMatchOnline,
     * findFriendMatchOnline and updateInfoTransaction set it; it is cleared when a game is dropped
     * or reset.
     */
    public DatabaseReference gameReference;
    /**
     * The game's message child. sendMessagePlayer overwrites it, and addMessageListener and
     * loadLobby read it.
     */
    public DatabaseReference messagesReference;
    /**
     * Listener handles kept so they can be detached later. The info, game, invitedPlayers and
     * readyToPlay listeners watch children of gameReference, and each TavoloListener field watches
     * one variant's matchmaker node; removeListeners detaches those six.
     */
    public ValueEventListener infoListener;
    public ValueEventListener gameListener;
    public ValueEventListener invitedPlayersListener;
    public ValueEventListener readyToPlayListener;
    public ValueEventListener classicaTavoloListener;
    public ValueEventListener nrTavoloListener;
    public ValueEventListener assoTavoloListener;
    public ValueEventListener assoNrTavoloListener;
    public ValueEventListener sbarazzinoTavoloListener;
    public ValueEventListener sbarazzinoNrTavoloListener;
    public ValueEventListener messageListener;
    /**
     * The activity passed to initialize. getActivityContext prefers it unless its revenge fragment
     * is open while the application's main activity has one open.
     */
    public MainActivity activity;
    /**
     * Player icon URI cached by setInfoUser, which fetches it again only while this is null.
     */
    public Uri photoUri;
    /**
     * Built by initialize. signInSilently calls initialize while this is still null;
     * startSignInIntent and signOut use it as it is.
     */
    public GoogleSignInClient signInClient = null;
    public GoogleSignInOptions signInOptions = null;
    public GoogleSignInAccount signInAccount = null;
    /**
     * Last message-node value passed on by handleMessageSnapshot. The same value arriving again is
     * ignored, and "none" is never stored here.
     */
    public String lastMessage = null;
    /**
     * Set from lastMessage when a played card arrives in applyManagerProperty; hasGameId replays
     * it through messageReceiverManager, and clearGameId nulls it.
     */
    public String gameId = null;
    /**
     * Starts at 2. deleteMeInInfo deletes the whole started game node directly only while this is
     * below 2.
     */
    public byte localPosition = 2;
    /**
     * Play Games player id, filled by setInfoUser. It is stored with each submitted score and
     * compared in updateLeaderboards to decide whether the saved score floor belongs to this
     * player.
     */
    public String playerName = "";
    /**
     * First name of the player after formatPlayerName. It is sent as namePlayer in notifications,
     * is the first field of the info token and is written under the online-user entry.
     */
    public String displayName = "";
    /**
     * Play Games display name, or the Firebase user's name as a fallback. It identifies this
     * device in info tokens, matchmaker values, decline notices and the notification topic name.
     */
    public String userDisplayName = "";
    /**
     * Opponent name shown during a multiplayer game. assignRoleParticipant sets it from the
     * opponent's nickname, and parseNewMessage sets it from the sender field of message headers.
     */
    public String currentTurnId = "";
    /**
     * Pending action code recorded when a call needs sign-in first: 1 from the leaderboard calls,
     * 2 or 3 from checkMultiplayer, 4 from sendMessageFailure; -1 means none.
     */
    public int googlePlayAction = -1;
    public String pendingMessage = "";
    /**
     * Returned by hasOpenRoom and set through setAuthReady; false at construction.
     */
    public boolean authReady;
    /**
     * Game variant from 1 to 6, as named in getModeMultiplayerName. It picks the matchmaker node
     * in getTableReference and the typeMatch label of new games. Defaults to 1.
     */
    public int variantMode;
    /**
     * Two slots, one per player, matching getMaxPlayers. updateParticipants fills them in the
     * token order of the info string, and the slot number becomes each participant's seat.
     */
    public Participant[] participants;
    /**
     * This device's participant. addParticipantMultiplayer sets it when a token carries this
     * user's display name, and several methods fall back to the participant at position 1.
     */
    public Participant localParticipant;
    /**
     * Refreshed by isFirebaseAuthenticated and set after a successful Play Games credential
     * sign-in; null while signed out of Firebase.
     */
    public FirebaseUser firebaseUser;

    /**
     * Database root and its fixed top-level nodes: the general matchmaker, scopaGames with one
     * child per game, the online users list, one matchmaker node per variant (p1 to p6), and two
     * version values read once after sign-in.
     */
    public FirebaseDatabase database;
    /**
     * Replaced by findMatchOnline with the chosen variant's node; closeRoomForTimeout and
     * deleteMMatchMaker then act on that node. resetAllState sets it to null.
     */
    public DatabaseReference matchmakerReference;
    public DatabaseReference gamesReference;
    public DatabaseReference onlineUsersReference;
    public DatabaseReference p1ClassicaMatchMakerReference;
    public DatabaseReference p2NrMatchMakerReference;
    public DatabaseReference p3AssoMatchMakerReference;
    public DatabaseReference p4AssoNrMatchMakerReference;
    public DatabaseReference p5SbarazzinoMatchMakerReference;
    public DatabaseReference p6MatchMakerReference;
    public DatabaseReference appVersionRef;
    public DatabaseReference privacyTermsVersionRef;

    /**
     * True until a friend's match is entered (findFriendMatchOnline) or an invitation is declined.
     * updateParticipants also tears a game down while it is true and fewer than two players are
     * online.
     */
    public boolean friendMatchPending;
    /**
     * Set once this device leaves or cancels a game. Most listeners, sends and retry steps return
     * early while it is true. resetSessionState, setupMatchValues and resetAllState clear it.
     */
    public boolean removeGame;
    /**
     * Retry counters of the abort methods. Each counts failed attempts of one database step and is
     * reset to 0 when that step commits or on its tenth failure.
     */
    public int abortCounter;
    public int abortFindMatchCounter;
    public int counterAbortMultiplayerRoom;
    public int counterAbortScopaNRTavoloDisponibileListener;
    public int counterAbortScopaAssoTavoloDisponibileListener;
    public int counterAbortScopaAssoNRTavoloDisponibileListener;
    public int counterAbortSendMessagePlayer;
    public int counterAbortSbarazzinoTavoloDisponibileListener;
    public int counterAbortSbarazzinoNRTavoloDisponibileListener;
    public int counterAbortReadTimeRoom;
    public int p8NotificationCount;
    public int counterAbortFindGame;
    public int counterAbortGetInitialMessage;
    public int counterAbortFindNextTurn;
    public int callAddGameRefresh;
    public int callDisconnect;
    public int callRemoveListeners;
    /**
     * Value of the invitation game's invitedPlayers node, or -1 once its listener has been
     * detached.
     */
    public int invitedPlayersCount;
    /**
     * Key of the game this device is in, or "" when none. deleteMe, deleteMeInInfo and
     * declineInvitePlayer depend on it.
     */
    public String multiplayerGameId;
    public boolean declineKillApp;
    public int messageCount;
    /**
     * True once the room is full (updateParticipants, seedRoom, handleWaitingRoom). It is cleared
     * when the game is left, removed or abandoned.
     */
    public boolean gameStarted;
    /**
     * Set from the outcome of the topic subscription in firebaseMessagingSubscribeToTopic, which
     * skips further subscriptions while it is true; clearSavedScores and resetSessionState clear
     * it.
     */
    public boolean gameEndFlag;
    /**
     * Read through isRoomClosing; resetMultiplayerState and resetGameState clear it.
     */
    public boolean waitingRoomHandled;
    public boolean gameStarted4;
    public boolean sendMessageFlag;
    /**
     * Key of the last game created, joined by friend request or being declined.
     * declineInvitePlayer falls back to it, and deleteMMatchMaker compares it with the game being
     * left.
     */
    public String currentMatchKey;
    /**
     * Turn count saved by notifyLastTurn; -1 when no local participant exists.
     */
    public int lastTurnIndex;
    /**
     * Key of the last game declined. declineFriendMatchOnline ignores a repeated decline of the
     * same key.
     */
    public String errorMessage;
    public boolean isGetMessageFailure;
    /**
     * Key of this player's entry in the online users list, the display name at the time
     * updateUserOnline wrote it; "" while not registered.
     */
    public String lastGameId;
    /**
     * Lines of the invite list from createMatch, each either a name or "label - name".
     */
    public List<String> invitedPlayerNames;
    /**
     * Lobby entries of the form "<variant> <first field of the matchmaker value>", at most one per
     * variant; checkTavoliDisponibili keeps them and the activity displays them.
     */
    public List<String> availableTables;
    public ValueEventListener p6Listener;
    public int abortDeleteMeCounter;
    public int abortDeleteParticipantCounter;
    public int closeRoomCounter;
    public int declineCounter;
    public int addReadyToPlayCounter;
    /**
     * Set to true when assignRoleParticipant finds this device seated with another player, and to
     * false when it does not; resetAllState clears it.
     */
    public boolean abortDeclineCounterFlag;
    public boolean emptyListWarning;
    public int counterAbortScopaClassicaTavoloDisponibileListener;
    /**
     * Once true, abortAddInfoPlayer stops retrying. attachGameListener clears it before adding
     * this player's info.
     */
    public boolean infoPlayerAdded;
    /**
     * True for a random match and false for an invitation; attachGameListener sets it, and
     * declineInvitePlayer's failure path reads it.
     */
    public boolean randomMatchMultiplayer;
    /**
     * True once readyToPlay reaches getMaxPlayers; a played card sets it back to false.
     */
    public boolean roomReady;
    /** Set while invitations are to be reloaded from preferences after the Firebase sign-in. */
    public boolean refreshPending;
    public int deleteMatchMakerCounter;
	public int assoNrCounter;
	public int counterAbortMessageListener;
	/**
	 * While true, seedRoom neither assigns roles nor reads the shared seed.
	 */
	public boolean userRemoved;
	public boolean seedRoomStarted;
	/**
	 * Game key of a friend's invite stored by requestFriendMatch for findFriendMatchOnline; set to
	 * "" once used.
	 */
	public String friendMatchmaker;
	/**
	 * Variant of that invite; set to -1 once used.
	 */
	public int friendVariantGame;
    public ValueEventListener player2BisListener;
    /**
     * Player count this device last wrote into the matchmaker value. 1 means this device opened
     * the game as its first player, so the next findMatchOnline deletes that game before searching
     * again.
     */
    public int matchCounter;
    public ValueEventListener player1Listener;
    public ValueEventListener player2Listener;
    public ValueEventListener player1BisListener;
    public boolean onlineMode;

    /**
     * Sets the defaults and binds every fixed database reference. getInstance builds the shared
     * manager through this constructor.
     */
    public GoogleGameManager() {
        authReady = false;
        variantMode = 1;
        participants = new Participant[2];
        localParticipant = null;
        firebaseUser = null;
        // FirebaseDatabase.getInstance returns the default app's database, so Firebase must be
        // initialised before the singleton is first built.
        database = FirebaseDatabase.getInstance();
        matchmakerReference = database.getReference("scopaMatchMaker");
        gamesReference = database.getReference("scopaGames");
        onlineUsersReference = database.getReference("aUtentiOnline");
        p1ClassicaMatchMakerReference = database.getReference("scopaP1ClassicaMMatchMaker");
        p2NrMatchMakerReference = database.getReference("scopaP2NRMMatchMaker");
        p3AssoMatchMakerReference = database.getReference("scopaP3AssoMMatchmaker");
        p4AssoNrMatchMakerReference = database.getReference("scopaP4AssoNRMMatchmaker");
        p5SbarazzinoMatchMakerReference = database.getReference("scopaP5SbarazzinoMMatchmaker");
        p6MatchMakerReference = database.getReference("scopaP6SbarazzinoNRMMatchmaker");
        appVersionRef = database.getReference("versionApp");
        privacyTermsVersionRef = database.getReference("versionPrivacyTerms");
        friendMatchPending = true;
        removeGame = false;
        abortCounter = 0;
        abortFindMatchCounter = 0;
        counterAbortMultiplayerRoom = 0;
        counterAbortScopaNRTavoloDisponibileListener = 0;
        counterAbortScopaAssoTavoloDisponibileListener = 0;
        counterAbortScopaAssoNRTavoloDisponibileListener = 0;
        counterAbortSendMessagePlayer = 0;
        counterAbortSbarazzinoTavoloDisponibileListener = 0;
        counterAbortSbarazzinoNRTavoloDisponibileListener = 0;
        counterAbortReadTimeRoom = 0;
        p8NotificationCount = 0;
        counterAbortFindGame = 0;
        counterAbortGetInitialMessage = 0;
        counterAbortFindNextTurn = 0;
        callAddGameRefresh = 0;
        callDisconnect = 0;
        callRemoveListeners = 0;
        invitedPlayersCount = 0;
        multiplayerGameId = "";
        declineKillApp = false;
        messageCount = 0;
        gameStarted = false;
        gameEndFlag = false;
        waitingRoomHandled = false;
        gameStarted4 = false;
        sendMessageFlag = false;
        currentMatchKey = "";
        lastTurnIndex = -1;
        errorMessage = null;
        isGetMessageFailure = false;
        lastGameId = "";
        invitedPlayerNames = new ArrayList<>();
        availableTables = new ArrayList<>();
    }

    /**
     * Synchronized so that two threads cannot both see null and build two managers.
     */
    public static synchronized GoogleGameManager getInstance() {
        if (instance == null) {
            instance = new GoogleGameManager();
        }
        return instance;
    }

    /**
     * Watches the variant-4 matchmaker node. Each change goes to checkTavoliDisponibili with type
     * 4, and a cancellation goes to that type's retry method. The field holds only the latest
     * listener, so call this once per removeListeners cycle.
     */
    public final void addScopaAssoNrTavoloListener() {
        try {
            DebugLog.log("GoogleGameManager addScopaAssoNRTavoloDisponibileListener removeGameBoolean: " + removeGame);

            if (p4AssoNrMatchMakerReference != null) {
                DebugLog.log("GoogleGameManager addScopaAssoNRTavoloDisponibileListener != null");
                // Firebase calls onDataChange once right after registration with the current
                // value, and again on every change.
                assoNrTavoloListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        DebugLog.log("GoogleGameManager addScopaAssoNRTavoloDisponibileListener onDataChange dataSnapshot: "
                                + dataSnapshot);
                        checkTavoliDisponibili(dataSnapshot, 4);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        DebugLog.log("GoogleGameManager addScopaAssoNRTavoloDisponibileListener onCancelled databaseError: "
                                + databaseError);
                        abortScopaAssoNRTavoloDisponibileListener();
                    }
                };
                p4AssoNrMatchMakerReference.addValueEventListener(assoNrTavoloListener);
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * Retry path for a send that did not commit. While signed in it schedules a timed retry
     * through abortSendMessagePlayer; otherwise it keeps the message and starts a silent sign-in.
     * Nothing happens once the game has been removed.
     */
    public final void sendMessageFailure(String message) {
        try {
            if (!removeGame) {
                if (isSignedIn()) {
                    abortSendMessagePlayer(message);
                } else {
                    DebugLog.log("BoardGameFragment sendMessageFailure isSignedIn false");
                    // The pending message and action code 4 are stored before the silent sign-in
                    // starts. pendingMessage is cleared again only after a send commits.
                    pendingMessage = message;
                    googlePlayAction = 4;
                    signInSilently();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as the variant-4 listener, for the variant-3 matchmaker node (type 3).
     */
    public final void addScopaAssoTavoloListener() {
        try {
            DebugLog.log("GoogleGameManager addScopaAssoTavoloDisponibileListener removeGameBoolean: " + removeGame);

            if (p3AssoMatchMakerReference != null) {
                DebugLog.log("GoogleGameManager addScopaAssoTavoloDisponibileListener != null");
                assoTavoloListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        DebugLog.log("GoogleGameManager addScopaAssoTavoloDisponibileListener onDataChange dataSnapshot: "
                                + dataSnapshot);
                        checkTavoliDisponibili(dataSnapshot, 3);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        DebugLog.log("GoogleGameManager addScopaAssoTavoloDisponibileListener onCancelled databaseError: " + databaseError);
                        abortScopaAssoTavoloDisponibileListener();
                    }
                };
                p3AssoMatchMakerReference.addValueEventListener(assoTavoloListener);
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * Builds the listener on an invitation game's invitedPlayers count, which createMatch sets to
     * invitees plus one and which drops as invitees decline. At 1 or below nobody else can come,
     * so the room is abandoned. When the seated participants reach the count, seedRoom starts the
     * match.
     */
    public final ValueEventListener getInvitedPlayersValueListener() {
        return new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    DebugLog.log("GoogleGameManager getInvitedPlayersValueEventListener onDataChange dataSnapshot: " + dataSnapshot);
                    // Ignored after this device has left or cancelled the game.
                    if (removeGame) {
                        return;
                    }
                    if (dataSnapshot != null) {
                        // A missing count is ignored once two or more participants are seated;
                        // with fewer it counts as 0 and takes the abandon branch below.
                        if (dataSnapshot.getValue(Integer.class) == null) {
                            int counterOnline = 0;
                            for (int j = 0; j < participants.length; j++) {
                                if (participants[j] != null) {
                                    counterOnline++;
                                }
                            }
                            if (counterOnline > 1) {
                                return;
                            }
                        }
                        invitedPlayersCount = dataSnapshot.getValue(Integer.class) == null ? 0 :
                                dataSnapshot.getValue(Integer.class);
                        DebugLog.log("GoogleGameManager getInvitedPlayersValueEventListener invitedPlayersDatabaseValue: "
                                + invitedPlayersCount);
                        // Example: a creator who invited one friend wrote 2; that friend declining
                        // brings it to 1 and lands here. The popup is shown only before the start
                        // and while the menu dialog is up.
                        if (invitedPlayersCount <= 1) {
                            if (!gameStarted) {
                                if (activity.isMenuDialogShowing()) {
                                    activity.dismissAllDialogs();
                                    activity.showPopup(7);
                                }
                            }
                            // The game id and start flag are cleared whether or not a popup was
                            // shown.
                            multiplayerGameId = "";
                            gameStarted = false;
                            return;
                        }

                        int counterOnline = 0;
                        for (int j = 0; j < participants.length; j++) {
                            if (participants[j] != null) {
                                counterOnline++;
                            }
                        }
                        DebugLog.log("GoogleGameManager getInvitedPlayersValueEventListener counterOnline: " + counterOnline);
                        // Example: a count of 2 with both slots filled starts the room. seedRoom's
                        // own flag keeps repeated events from starting it twice.
                        if (invitedPlayersCount <= counterOnline) {
                            seedRoom();
                        }
                    }
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
    }

    /**
     * Overwrites the shared message node through a transaction. A send only happens while the game
     * is started, multiplayer is on and messagesReference is set; otherwise the message is dropped with no
     * retry.
     */
    public void sendMessagePlayer(final String message) {
        // Every call, even with an empty message, restarts the inactivity timer before any other
        // check.
        if (getActivityContext() != null) {
            if (getActivityContext().getApplication() != null) {
                ((CustomApplication) getActivityContext().getApplication()).startInactivityGameTimer();
            }
        }
        if (message == null || message.equals("") || removeGame) {
            return;
        }
        DebugLog.log("GoogleGameManager sendMessagePlayer message: " + message);
        DebugLog.log("GoogleGameManager sendMessagePlayer ultimo messaggio ricevuto: " + lastMessage);
        DebugLog.log("GoogleGameManager sendMessagePlayer messageGameReference != null: " + (messagesReference != null));
        DebugLog.log("GoogleGameManager sendMessagePlayer gameStartBoolean: " + gameStarted);
        DebugLog.log("GoogleGameManager sendMessagePlayer isMultiplayer: " + GameStateManager.getInstance().isMultiplayer());

        try {
            if (messagesReference != null) {
                if (!removeGame && gameStarted && GameStateManager.getInstance().isMultiplayer()) {
                    // A transaction rather than setValue, so the check on the existing value and
                    // the write happen atomically against the server's copy.
                    messagesReference.runTransaction(new Transaction.Handler() {
                        @Override
                        public Transaction.Result doTransaction(MutableData mutableData) {
                            try {
                                DebugLog.log("GoogleGameManager sendMessagePlayer mutableData: " + mutableData);
                                if (removeGame) {
                                    return Transaction.abort();
                                }
                                // Only an existing string value is replaced. Returning success on
                                // a null value would create the node instead of updating it.
                                // With no message node to overwrite, the abort's onComplete
                                // retries through the failure path.
                                if (mutableData != null && mutableData.getValue(String.class) != null) {
                                    mutableData.setValue(message);
                                    return Transaction.success(mutableData);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return Transaction.abort();
                        }

                        @Override
                        public void onComplete(DatabaseError databaseError, boolean commit, DataSnapshot dataSnapshot) {
                            try {
                                DebugLog.log("GoogleGameManager sendMessagePlayer onComplete commit: " + commit);
                                DebugLog.log("GoogleGameManager sendMessagePlayer onComplete message: " + message);
                                // On commit the message is also stored on the local participant,
                                // looked up at position 1 when not yet cached, and the retry
                                // counter restarts.
                                if (commit) {
                                    pendingMessage = "";
                                    counterAbortSendMessagePlayer = 0;
                                    if (localParticipant == null) {
                                        localParticipant = getParticipantByPosition((byte) 1);
                                    }
                                    if (localParticipant != null) {
                                        localParticipant.setMessage(message);
                                    }
                                } else {
                                    // A failed or aborted send goes back through
                                    // sendMessageFailure, which schedules another attempt.
                                    sendMessageFailure(message);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        } catch (Exception exception) {
            Log.e("Scopa", "Exception GoogleGameManager sendMessagePlayer message: " + exception.getMessage());
            exception.printStackTrace();
        }
    }

    /**
     * Same as the variant-4 listener, for the variant-1 matchmaker node (type 1).
     */
    public final void addScopaClassicaTavoloListener() {
        try {
            DebugLog.log("GoogleGameManager addScopaClassicaTavoloDisponibileListener removeGameBoolean: " + removeGame);
            if (p1ClassicaMatchMakerReference != null) {
                DebugLog.log("GoogleGameManager addScopaClassicaTavoloDisponibileListener != null");
                classicaTavoloListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        DebugLog.log("GoogleGameManager addScopaClassicaTavoloDisponibileListener onDataChange dataSnapshot: "
                                + dataSnapshot);
                        checkTavoliDisponibili(dataSnapshot, 1);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        DebugLog.log("GoogleGameManager addScopaClassicaTavoloDisponibileListener onCancelled databaseError: " + databaseError);
                        abortScopaClassicaTavoloDisponibileListener();
                    }
                };
                p1ClassicaMatchMakerReference.addValueEventListener(classicaTavoloListener);
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * Level of the participant at position 0, the opponent in a two-player room. Returns -1 when
     * there is no such participant, and the participant's level is itself -1 until
     * addInfoParticipantMultiplayer has read it.
     */
    public int getOpponentLivello() {
        try {
            Participant participant = getParticipantByPosition((byte) 0);
            DebugLog.log("GoogleGameManager getLivelloOpponentPlayer participantMultiplayer.getLevel() participantMultiplayer != null: "
                    + (participant != null));
            if (participant != null) {
                DebugLog.log("GoogleGameManager getLivelloOpponentPlayer participantMultiplayer.getLevel(): " + participant.getLevel());
                return participant.getLevel();
            }
            DebugLog.log("GoogleGameManager getLivelloOpponentPlayer -1");
            return -1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Posts the given JSON to the FCM send endpoint through Volley. The request is queued only
     * when an activity context and a request queue both exist; otherwise it is dropped silently.
     * Responses and errors are only logged, and nothing is retried or reported back to the caller.
     * The client holds no messaging key: the endpoint that fcm_send_url names authorises the send.
     */
    public final void sendNotification(JSONObject notification) {
        try {
            // JsonObjectRequest posts the JSON body to the URL read from the string resource
            // fcm_send_url.
            JsonObjectRequest request = new JsonObjectRequest(CustomApplication.getAppContext().getString(R.string.fcm_send_url), notification,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            DebugLog.log("GoogleGameManager sendNotification onResponse: " + response.toString());
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            DebugLog.log("GoogleGameManager sendNotification onErrorResponse: : Didn't work");
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() {
                    // Content-Type is the only header this request adds.
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/json");
                    return headers;
                }
            };
            DebugLog.log("GoogleGameManager sendNotification getActivity() != null? " + (getActivityContext() != null));
            // The activity is only used to reach the request queue; without one the request is
            // built and then dropped.
            if (getActivityContext() != null && VolleyRequestQueue.getInstance(getActivityContext()) != null) {
                VolleyRequestQueue.getInstance(getActivityContext()).addToRequestQueue(request);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as the variant-4 listener, for the variant-2 matchmaker node (type 2).
     */
    public final void addScopaNRTavoloDisponibileListener() {
        try {
            DebugLog.log("GoogleGameManager addScopaNRTavoloDisponibileListener removeGameBoolean: " + removeGame);
            if (p2NrMatchMakerReference != null) {
                DebugLog.log("GoogleGameManager addScopaNRTavoloDisponibileListener != null");
                // The listener is stored in nrTavoloListener and registered through the local
                // alias; both refer to the same object.
                ValueEventListener listener = nrTavoloListener = new ValueEventListener() {
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        DebugLog.log("GoogleGameManager addScopaNRTavoloDisponibileListener onCancelled databaseError: " + databaseError);
                        abortScopaNRTavoloDisponibileListener();
                    }

                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        DebugLog.log("GoogleGameManager addScopaNRTavoloDisponibileListener onDataChange dataSnapshot: "
                                + snapshot);
                        checkTavoliDisponibili(snapshot, 2);
                    }
                };
                p2NrMatchMakerReference.addValueEventListener(listener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Table reference of the current game variant
    public DatabaseReference getTableReference() {
        // Any value other than 1 to 5, including 6 and invalid values, maps to the variant-6 node.
        int variantMode = getVariantMode();
        switch (variantMode) {
            case 1:
                return p1ClassicaMatchMakerReference;
            case 2:
                return p2NrMatchMakerReference;
            case 3:
                return p3AssoMatchMakerReference;
            case 4:
                return p4AssoNrMatchMakerReference;
            case 5:
                return p5SbarazzinoMatchMakerReference;
            default:
                return p6MatchMakerReference;
        }
    }

    /**
     * Fills each identity field that is still blank: player id, first name, display name and icon,
     * from the last signed-in Play Games account. Each field gets its own getCurrentPlayer call
     * and is set asynchronously, so the values are not there when this returns. Synchronized
     * covers only the starting of the calls, not their callbacks.
     */
    public synchronized void setInfoUser(String origine) {
        try {
            // Without an activity no Play Games client can be built, so nothing is fetched.
            if (getActivityContext() == null) {
                return;
            }
            DebugLog.log("GoogleGameManager setInfoUser sorgente: " + origine);
            final String idWhoMasterSlave = playerName;
            // The player id is missing. Once it is fetched, the level snapshot is also loaded
            // unless LeaderboardManager reports being logged in.
            if (idWhoMasterSlave == null || idWhoMasterSlave.trim().equals("")) {
                final GoogleSignInAccount googleSignInAccount = GoogleSignIn.getLastSignedInAccount(getActivityContext());
                if (googleSignInAccount != null) {
                    PlayersClient client = Games.getPlayersClient(getActivityContext(), googleSignInAccount);
                    if (client != null) {
                        client.getCurrentPlayer()
                                .addOnSuccessListener(new OnSuccessListener<Player>() {
                                    @Override
                                    public void onSuccess(Player player) {
                                        if (player != null && player.getPlayerId() != null) {
                                            playerName = player.getPlayerId();
                                            if (!LeaderboardManager.getInstance().isLoggedIn()) {
                                                loadLivelloSnapshot();
                                            }
                                            DebugLog.log("GoogleGameManager setInfoUser idWhoMasterSlave: " + playerName);
                                        }
                                    }
                                });
                    }
                }
            }
            DebugLog.log("GoogleGameManager setInfoUser 1 idWhoMasterSlave: " + playerName);
            DebugLog.log("GoogleGameManager setInfoUser 2 idWhoMasterSlave: " + playerName);
            final String nameUserPlayer = displayName;
            // First name missing. On success the activity shows it and the profile dialog is
            // closed.
            if (nameUserPlayer == null || nameUserPlayer.trim().equals("")) {
                final GoogleSignInAccount googleSignInAccount = GoogleSignIn.getLastSignedInAccount(getActivityContext());
                if (googleSignInAccount != null) {
                    DebugLog.log("GoogleGameManager setInfoUser nameUserPlayer googleSignInAccount isExpired? " + googleSignInAccount.isExpired());
                    PlayersClient client = Games.getPlayersClient(getActivityContext(), googleSignInAccount);
                    if (client != null) {
                        client.getCurrentPlayer()
                                .addOnSuccessListener(new OnSuccessListener<Player>() {
                                    @Override
                                    public void onSuccess(Player player) {
                                        if (player != null && player.getName() != null && !player.getName().trim().equals("")) {
                                            // Example: "jane doe" is stored as "Jane", because
                                            // formatPlayerName keeps only the first word,
                                            // capitalised and cut to 15 characters.
                                            displayName = formatPlayerName(player.getName().trim());
                                            if (getActivityContext() != null) {
                                                getActivityContext().setUserNameVisibility(displayName);
                                                getActivityContext().dismissProfileDialog();
                                            }
                                        }
                                    }
                                });
                    }
                }
            }
            final String displayNameUserPlayer = userDisplayName;
            // Display name missing. Once it is filled, the online status, the topic subscription
            // and the profile dialog depend on it.
            if (displayNameUserPlayer == null || displayNameUserPlayer.trim().equals("")) {
                final GoogleSignInAccount googleSignInAccount = GoogleSignIn.getLastSignedInAccount(getActivityContext());
                if (googleSignInAccount != null) {
                    DebugLog.log("GoogleGameManager setInfoUser displayNameUserPlayer googleSignInAccount isExpired? " + googleSignInAccount.isExpired());
                    PlayersClient client = Games.getPlayersClient(getActivityContext(), googleSignInAccount);
                    if (client != null) {
                        client.getCurrentPlayer()
                                .addOnSuccessListener(new OnSuccessListener<Player>() {
                                    @Override
                                    public void onSuccess(Player player) {
                                        if (player != null &&
                                                player.getDisplayName() != null && !player.getDisplayName().trim().equals("")) {

                                            userDisplayName = player.getDisplayName().trim();
                                            // The online status update is sent only when
                                            // notifications are enabled, and only after
                                            // userDisplayName has been filled.
                                            if (SettingsActivity.isNotificationEnabled()) {
                                                GoogleGameManager.this.updateUserOnline("setInfoUser");
                                            }
                                            DebugLog.log("GoogleGameManager setInfoUser displayNameUserPlayer? " + userDisplayName);
                                            // The topic is named after userDisplayName, so the
                                            // subscription can only start once that field is
                                            // filled.
                                            firebaseMessagingSubscribeToTopic();
                                            if (getActivityContext() != null) {
                                                getActivityContext().dismissProfileDialog();
                                            }
                                        }
                                    }
                                });
                    }
                }
            }

            // Icon missing. Once fetched it is shown by the activity.
            if (photoUri == null) {
                final GoogleSignInAccount googleSignInAccount = GoogleSignIn.getLastSignedInAccount(getActivityContext());
                if (googleSignInAccount != null) {
                    PlayersClient client = Games.getPlayersClient(getActivityContext(), googleSignInAccount);
                    if (client != null) {
                        client.getCurrentPlayer()
                                .addOnSuccessListener(new OnSuccessListener<Player>() {
                                    @Override
                                    public void onSuccess(Player player) {
                                        if (player != null && player.getIconImageUri() != null) {
                                            photoUri = player.getIconImageUri();
                                            if (getActivityContext() != null) {
                                                getActivityContext().setUserPhotoVisibility(photoUri);
                                            }
                                            DebugLog.log("GoogleGameManager setInfoUser uriPhotoUserPlayer: " + photoUri);
                                        }
                                    }
                                });
                    }
                }
            }
        } catch (Exception e) {
            Log.e("Scopa", "Exception GoogleGameManager setInfoUser");
            e.printStackTrace();
        }
    }

    /**
     * Same as the variant-4 listener, for the variant-6 matchmaker node (type 6).
     */
    public final void addScopaSbarazzinoNRTavoloDisponibileListener() {
        try {
            DebugLog.log("GoogleGameManager addScopaSbarazzinoNRTavoloDisponibileListener removeGameBoolean: " + removeGame);
            if (p6MatchMakerReference != null) {
                DebugLog.log("GoogleGameManager addScopaSbarazzinoNRTavoloDisponibileListener != null");
                ValueEventListener listener = sbarazzinoNrTavoloListener = new ValueEventListener() {
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        DebugLog.log("GoogleGameManager addScopaSbarazzinoNRTavoloDisponibileListener onCancelled databaseError: "
                                + databaseError);
                        abortSbarazzinoNRTavoloDisponibileListener();
                    }

                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        DebugLog.log("GoogleGameManager addScopaSbarazzinoNRTavoloDisponibileListener onDataChange dataSnapshot: "
                                + snapshot);
                        checkTavoliDisponibili(snapshot, 6);
                    }
                };
                p6MatchMakerReference.addValueEventListener(listener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Before a multiplayer game starts the opponent is the Android team
    public String getOpponentDisplayName() {
        // Whichever name is chosen passes through formatPlayerName, so only its first word is
        // shown. The literal fallback is used when no application context exists.
        return formatPlayerName(!GameStateManager.getInstance().getStateStore().getBoolean("inizio_partita_multiplayer").booleanValue()
                ? CustomApplication.getAppContext() != null
                ? CustomApplication.getAppContext().getResources().getString(it.dt.scopa.ui.R.string.android_team_name) : "Android"
                : currentTurnId);
    }

    /**
     * Writes this player's two entries into the game node: seat 1 writes player2 and player2Bis,
     * any other seat player1 and player1Bis. The plain entry holds buildRoomCode and the Bis entry
     * the Play Games player id; the player listeners on the other device read them.
     */
    public void setMyInfoPlayerValue() {
        try {
            if (removeGame || gameReference == null) {
                return;
            }
            DebugLog.log("GoogleGameManager setMyInfoPlayerValue != null");
            Participant participant = getParticipantByPosition((byte) 1);
            if (participant != null) {
                int room = participant.getSeat();
                // Seat is the slot from the info order, so the second player to join (slot 1)
                // writes the player2 entries.
                String playerKey = room == 1 ? "player2" : "player1";
                gameReference.child(playerKey).setValue(buildRoomCode());
                int roomBis = participant.getSeat();
                String playerBisKey = roomBis == 1 ? "player2Bis" : "player1Bis";
                // The Bis value has no "_scopa_" separator, so addInfoBisParticipantMultiplayer
                // takes all of it as the participant id.
                gameReference.child(playerBisKey).setValue(getPlayerNameValue());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as the variant-4 listener, for the variant-5 matchmaker node (type 5).
     */
    public final void addScopaSbarazzinoTavoloDisponibileListener() {
        try {
            DebugLog.log("GoogleGameManager addScopaSbarazzinoTavoloDisponibileListener removeGameBoolean: " + removeGame);
            if (p5SbarazzinoMatchMakerReference != null) {
                DebugLog.log("GoogleGameManager addScopaSbarazzinoTavoloDisponibileListener != null");
                ValueEventListener listener = sbarazzinoTavoloListener = new ValueEventListener() {
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        DebugLog.log("GoogleGameManager addScopaSbarazzinoTavoloDisponibileListener onCancelled databaseError: "
                                + databaseError);
                        abortSbarazzinoTavoloDisponibileListener();
                    }

                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        DebugLog.log("GoogleGameManager addScopaSbarazzinoTavoloDisponibileListener onDataChange dataSnapshot: "
                                + snapshot);
                        checkTavoliDisponibili(snapshot, 5);
                    }
                };
                p5SbarazzinoMatchMakerReference.addValueEventListener(listener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the cached first name. When it is blank this starts setInfoUser and still returns
     * the blank value, because that fetch completes later.
     */
    public String getNameUserPlayer() {
        try {
            String nameUserPlayer = displayName;
            if (nameUserPlayer == null || nameUserPlayer.trim().equals("")) {
                setInfoUser("getNameUserPlayer");
            }
            return displayName;
        } catch (Exception e) {
            Log.e("Scopa", "Exception GoogleGameManager getNameUserPlayer");
            e.printStackTrace();
            return "";
        }
    }

    public void setCurrentTurnId(String currentTurnId) {
        this.currentTurnId = currentTurnId;
    }

    // Registers the listeners of every available table type
    public void addTavoliDisponibiliListeners() {
        // The list is cleared first because every listener reports its node's current value on
        // registration and re-adds one entry per open table. Listeners registered earlier are not
        // detached here.
        List<String> tables = availableTables;
        if (tables != null) {
            tables.clear();
        } else {
            availableTables = new ArrayList<>();
        }
        addScopaClassicaTavoloListener();
        addScopaNRTavoloDisponibileListener();
        addScopaAssoTavoloListener();
        addScopaAssoNrTavoloListener();
        addScopaSbarazzinoTavoloDisponibileListener();
        addScopaSbarazzinoNRTavoloDisponibileListener();
    }

    /**
     * Read back through hasOpenRoom.
     */
    public void setAuthReady(boolean authReady) {
        this.authReady = authReady;
    }

    /**
     * Clears the abort and call counters, waitingRoomHandled, seedRoomStarted, the empty-list
     * warning, the last and the pending message, and resets the shared game state with multiplayer
     * turned off. Participants, references, listeners and abortDeclineCounterFlag are left as they
     * are. The identity fields are kept, so setInfoUser does not refetch them.
     */
    public void resetMultiplayerState() {
        try {
            abortFindMatchCounter = 0;
            counterAbortMultiplayerRoom = 0;
            abortDeleteMeCounter = 0;
            abortDeleteParticipantCounter = 0;
            abortCounter = 0;
            callAddGameRefresh = 0;
            counterAbortSendMessagePlayer = 0;
            closeRoomCounter = 0;
            declineCounter = 0;
            addReadyToPlayCounter = 0;
            counterAbortReadTimeRoom = 0;
            callDisconnect = 0;
            counterAbortScopaNRTavoloDisponibileListener = 0;
            counterAbortScopaAssoTavoloDisponibileListener = 0;
            counterAbortScopaAssoNRTavoloDisponibileListener = 0;
            callRemoveListeners = 0;
            counterAbortSbarazzinoNRTavoloDisponibileListener = 0;
            waitingRoomHandled = false;
            seedRoomStarted = false;
            emptyListWarning = false;
            // resetGame runs before multiplayer is turned off, and resetSessionState then clears
            // removeGame, so the callbacks of the next game are not ignored.
            GameStateManager.getInstance().getStateStore().resetGame("GoogleGameManager resetMultiplayerState");
            GameStateManager.getInstance().setMultiplayer(false);
            lastMessage = null;
            resetSessionState();
            pendingMessage = "";
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Linear search by table position (the index field), not by seat. Position 1 is this device
     * and 0 the opponent in a two-player room. Returns the first match, or null when none exists.
     */
    public Participant getParticipantByPosition(byte position) {
        try {
            for (int si = 0; si < participants.length; si++) {
                if (participants[si] != null && participants[si].getIndex() == position) {
                    return participants[si];
                }
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Marks the participant with this display name offline, tells the activity on the UI thread
     * when it is another player, and then reacts. If this device itself went offline, the game is
     * cancelled. If the opponent went offline while holding the turn with its timer running, the
     * activity ends that turn.
     */
    public final void setParticipantOffline(String participantId) {
        try {
            if (participantId != null && !participantId.equals("")) {
                Participant partecipanteMultiPlayer = null;
                // A null array gives the bound -1, so the loop never runs and nothing is changed.
                for (int si = 0; si < (participants == null ? -1 : participants.length); si++) {
                    if (participants[si] != null) {
                        DebugLog.log("GoogleGameManager setParticipantOffline positionRoom: " + participants[si].getSeat() + " isOnline? " + participants[si].isActive() + " seed: " + participants[si].getSessionId());
                        // Only the first slot with this display name is handled. The break also
                        // fires when that participant is already offline, which leaves
                        // partecipanteMultiPlayer null, so a repeated call for the same name does
                        // nothing further.
                        if (participants[si].getDisplayName().equals(participantId)) {
                            DebugLog.log("GoogleGameManager setParticipantOffline positionPlayer: " + TableUtils.getPositionLabel((byte) participants[si].getIndex()));
                            if (participants[si].isActive()) {
                                participants[si].setActive(false);
                                participants[si].setReadyValue("0");
                                partecipanteMultiPlayer = participants[si];
                                DebugLog.log("GoogleGameManager setParticipantOffline positionRoom: " + participants[si].getSeat());
                                final int iIndex = si;
                                // Position 1 is this device, which needs no disconnection notice.
                                if (getActivityContext() != null && participants[si].getIndex() != 1) {
                                    getActivityContext().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Falls back to the display name when the nickname is
                                            // null or blank.
                                            String nickname = participants[iIndex].getNickname() != null && !participants[iIndex].getNickname().trim().equals("") ? participants[iIndex].getNickname().trim() : participants[iIndex].getDisplayName();
                                            // The runnable reads the slot again when it runs on
                                            // the UI thread, so it reports whoever holds that slot
                                            // at that moment.
                                            getActivityContext().onPlayerDisconnected(nickname, participants[iIndex].getIndex());
                                        }
                                    });
                                }
                            }
                            break;
                        }
                    }
                }
                DebugLog.log("GoogleGameManager setParticipantOffline participantMultiplayer == null: " + (partecipanteMultiPlayer == null));
                if (partecipanteMultiPlayer == null) {
                    return;
                }
                DebugLog.log("GoogleGameManager setParticipantOffline participantMultiplayer getPositionGameTable: " + TableUtils.getPositionLabel((byte) partecipanteMultiPlayer.getIndex()));
                // Losing this device's own participant ends the game locally without treating it
                // as an explicit leave.
                if (partecipanteMultiPlayer.getIndex() == 1) {
                    cancelGame(false);
                } else {
                    DebugLog.log("GoogleGameManager setParticipantOffline stato del gioco: " + GameStateManager.getInstance().getStateStore().getInt("stato_del_gioco_per_giocatore"));
                    // Turn handling is skipped while the per-player game state is 1 or 2.
                    if (GameStateManager.getInstance().getStateStore().getInt("stato_del_gioco_per_giocatore").intValue() != 1 &&
                            GameStateManager.getInstance().getStateStore().getInt("stato_del_gioco_per_giocatore").intValue() != 2) {
                        DebugLog.log("GoogleGameManager setParticipantOffline participantMultiplayer != null: " + (partecipanteMultiPlayer == null ? false : true));
                        if (partecipanteMultiPlayer != null) {
                            DebugLog.log("GoogleGameManager setParticipantOffline participantMultiplayer.getIndex(): " + partecipanteMultiPlayer.getIndex());
                        }
                        DebugLog.log("GoogleGameManager setParticipantOffline GIOCATORE_DI_TURNO: " + GameStateManager.getInstance().getStateStore().getInt("giocatore_di_turno"));
                        DebugLog.log("GoogleGameManager setParticipantOffline isTempoDiGiocoPerGiocatoreMultiplayerCountDownTimerRun: " + ((CustomApplication) (getActivityContext()).getApplication()).isTempoGiocoPerGiocatoreActive());
                        // Only the participant who holds the turn and whose turn timer is running
                        // has its turn closed early.
                        if (partecipanteMultiPlayer != null &&
                                partecipanteMultiPlayer.getIndex() == GameStateManager.getInstance().getStateStore().getInt("giocatore_di_turno").intValue() &&
                                ((CustomApplication) (getActivityContext()).getApplication()).isTempoGiocoPerGiocatoreActive()) {
                            if (getActivityContext() != null) {
                                getActivityContext().endTurnTimerCode(partecipanteMultiPlayer.getIndex(), false, "GoogleGameManager setParticipantOffline");
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("Scopa", "Exception GoogleGameManager setParticipantOffline(String)");
            e.printStackTrace();
        }
    }

    /**
     * After the room fills, gives every participant its table position relative to this device.
     * The rotation starts at this device's slot, which gets position 1, and the next slot gets 0.
     * The opponent's nickname then becomes currentTurnId. If this device is not seated or is
     * alone, it leaves the room.
     */
    public final void assignRoleParticipant() {
        try {
            DebugLog.log("GoogleGameManager assignRoleParticipant participantMultiplayerArray.length: " + participants.length);
            int slotIndex = -1;
            int players = 0;
            for (int i = 0; i < participants.length; i++) {
                if (participants[i] != null) {
                    DebugLog.log("GoogleGameManager assignRoleParticipant participantMultiplayerArray index: " + i);
                    // The slot of this device is the one whose display name equals this user's;
                    // with duplicates the last matching slot wins.
                    if (participants[i].getDisplayName().equals(getDisplayNameUserPlayer())) slotIndex = i;
                    players++;
                }
            }
            DebugLog.log("GoogleGameManager assignRoleParticipant idUserParticipant: " + slotIndex);
            DebugLog.log("GoogleGameManager assignRoleParticipant players: " + players);
            // Roles are only assigned when this device's name is found among the participants and at
            // least two slots are filled. Otherwise the decline flag is cleared and this device
            // leaves through deleteMe(true).
            if (slotIndex >= 0 && slotIndex < participants.length && players > 1) {
                abortDeclineCounterFlag = true;
                Participant participantMultiplayer = participants[slotIndex];
                int maxPlayers = getMaxPlayers();
                DebugLog.log("GoogleGameManager assignRoleParticipant players: " + maxPlayers);
                // roles are rotated starting from the participant of this device
                int role = 2;
                // Trace with this device in slot 1: si 0 gives slot 1 position 1, the index wraps
                // to 0, and si 1 gives slot 0 position 0. For any other room size every slot would
                // keep role 2.
                for (int si = 0; si < maxPlayers; si++) {
                    if (participants[slotIndex] != null) {
                        if (maxPlayers == 2) {
                            if (si == 0) role = 1;
                            else if (si == 1) role = 0;
                        }
                        participants[slotIndex].setIndex(role);
                        // Only the opponent (position 0) with a non-empty nickname sets the
                        // displayed opponent name.
                        if (participants[slotIndex].getIndex() == 0 &&
                                participants[slotIndex].getNickname() != null && !participants[slotIndex].getNickname().equals("")) {
                            setCurrentTurnId(participants[slotIndex].getNickname());
                        }
                        DebugLog.log("GoogleGameManager assignRoleParticipant participantMultiplayerArray index: " + slotIndex);
                        DebugLog.log("GoogleGameManager assignRoleParticipant participantMultiplayerArray idParticipant: " + participants[slotIndex].getId());
                        DebugLog.log("GoogleGameManager assignRoleParticipant participantMultiplayerArray positionGameTable: " + TableUtils.getPositionLabel((byte) participants[slotIndex].getIndex()));
                        DebugLog.log("GoogleGameManager assignRoleParticipant participantMultiplayerArray image: " + participants[slotIndex].getPhotoUri());
                        DebugLog.log("GoogleGameManager assignRoleParticipant participantMultiplayerArray isOnline: " + participants[slotIndex].isActive());
                    }
                    slotIndex++;
                    // The wrap uses getMaxPlayers(), not the array length, so only the first
                    // maxPlayers slots take part in the rotation.
                    if (slotIndex == maxPlayers) slotIndex = 0;
                }
            } else {
                // The flag is cleared before deleteMe so that code reading it later sees this
                // device as not seated.
                abortDeclineCounterFlag = false;
                deleteMe(true);
            }
            for (int si = 0; si < participants.length; si++) {
                if (participants[si] != null) {
                    DebugLog.log("GoogleGameManager checkRoleParticipant participantMultiplayerArray index: " + si + " id: " + participants[si].getId() + " room: " + participants[si].getSeat() + " role: " + TableUtils.getPositionLabel((byte) participants[si].getIndex()));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null or empty input, a null array or no match gives null. The byte index limits the scan to
     * arrays of at most 127 slots.
     */
    public Participant getParticipantForDisplayName(String displayName) {
        Participant participant = null;
        try {
            if (displayName != null && !displayName.equals("") && participants != null) {
                for (byte si = 0; si < participants.length; si++) {
                    if (participants[si] != null && participants[si].getDisplayName().equals(displayName)) {
                        participant = participants[si];
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Log.e("Scopa", "Exception GoogleGameManager getParticipantMultiplayerForDisplayName()");
            e.printStackTrace();
        }
        return participant;
    }

    /**
     * Prepares a new ready round: resets each participant's ready state, zeroes the shared
     * readyToPlay counter that addReadyToPlay increments, and clears the pending invitation
     * refresh.
     */
    public void resetReadyToPlay() {
        try {
            // Online participants start unready. An offline one is preset as ready with value "0",
            // the same value setParticipantOffline writes when a player drops.
            for (int si = 0; si < participants.length; si++) {
                if (participants[si] != null) {
                    if (participants[si].isActive()) {
                        participants[si].setReadyValue(null);
                        participants[si].setReady(false);
                    } else {
                        participants[si].setReadyValue("0");
                        participants[si].setReady(true);
                    }
                }
            }
            // Writing 0 restarts the count that getReadyToPlayListener compares with
            // getMaxPlayers.
            if (gameReference != null && gameReference.child("readyToPlay") != null) {
                gameReference.child("readyToPlay").setValue(0);
            }
            // getInstance() returns this same object, so this clears refreshPending here.
            getInstance().resetPendingFlag();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Localised name of variants 1 to 6; "" for any other value or when no activity can be found.
     */
    public String getModeMultiplayerName(int variant) {
        try {
            // When the activity field is null, the test fills it from getActivityContext as a side
            // effect, so later calls use that activity.
            if (((activity != null) || ((activity = getActivityContext()) != null))) {
                switch (variant) {
                    case 1:
                        return activity.getResources().getString(R.string.scopa_classica_mode_multiplayer);
                    case 2:
                        return activity.getResources().getString(R.string.scopa_napola_rebello_mode_multiplayer);
                    case 3:
                        return activity.getResources().getString(R.string.assopigliatutto_mode_multiplayer);
                    case 4:
                        return activity.getResources().getString(R.string.assopigliatutto_napola_rebello_mode_multiplayer);
                    case 5:
                        return activity.getResources().getString(R.string.sbarazzino_mode_multiplayer);
                    case 6:
                        return activity.getResources().getString(R.string.sbarazzino_napola_rebello_mode_multiplayer);
                }
            }
            return "";
        } catch (Exception e) {
            Log.e("Scopa", "Exception GoogleGameManager getVariantModeMultiplayerGameString");

            e.printStackTrace();

            return "";
        }
    }

    /**
     * Tries to restore the Google sign-in without any UI. Success goes to handleConnected with the
     * account, which starts Firebase auth, snapshot loads and player info; failure only logs
     * through handleDisconnected.
     */
    public void signInSilently() {
        try {
            DebugLog.log("GoogleGameManager signInSilently() mGoogleSignInClient == null? " + (signInClient == null));

            // The client is built lazily here because initialize may not have been called yet.
            if ((signInClient == null)) {
                initialize(getActivityContext());
            }

            DebugLog.log("GoogleGameManager signInSilently()");

            // The listener is bound to the activity, so the Tasks API drops it if that activity
            // stops before the sign-in completes.
            signInClient
                    .silentSignIn()
                    .addOnCompleteListener(getActivityContext(), new OnCompleteListener<GoogleSignInAccount>() {
                        public final void onComplete(Task<GoogleSignInAccount> task) {
                            if (task.isSuccessful()) {
                                DebugLog.log("GoogleGameManager signInSilently(): success");

                                handleConnected(task.getResult());
                            } else {
                                DebugLog.log("GoogleGameManager signInSilently(): failure" + task.getException());

                                handleDisconnected();
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With a Firebase user the activity starts or joins the multiplayer game. Without one, the
     * intended action (2 to search, 3 otherwise) is recorded and the interactive sign-in opens.
     */
    public void checkMultiplayer(boolean search) {
        try {
            DebugLog.log("GoogleGameManager checkMultiplayer userFirebase != null? " + (firebaseUser != null));

            if (isFirebaseAuthenticated()) {
                if (getActivityContext() != null) {
                    getActivityContext().checkStartGameMultiPlayer(search);
                }
            } else {
                googlePlayAction = search ? 2 : 3;

                startSignInIntent(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Increments and returns the local participant's turn count. Returns -1 when no participant at
     * position 1 exists; notifyLastTurn later reads the same count.
     */
    public int nextTurnCounter() {
        try {
            if ((localParticipant == null)) {
                localParticipant = getParticipantByPosition((byte) 1);
            }

            if (localParticipant != null) {
                localParticipant.setTurnCount(localParticipant.getTurnCount() + 1);
            }

            return localParticipant != null ? localParticipant.getTurnCount() : -1;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Clears the cached identity and pending leaderboard data, signs out of Firebase, marks the
     * leaderboard, statistics and challenger helpers as signed out, and then signs out of Google.
     * The Google step is asynchronous, and handleDisconnected runs whether or not it succeeds.
     */
    public void signOut() {
        try {
            DebugLog.log("signOut()");

            // Cleared first, so the pending leaderboard counters and the saved player id do not
            // carry over to the next account.
            clearSavedScores();

            FirebaseAuth.getInstance().signOut();

            firebaseUser = null;

            LeaderboardManager.getInstance().setSignedIn(false);

            StatisticsStore.getInstance().setSignedIn(false);

            ChallengerManager.getInstance().setDirty(false);

            // signInClient must already exist; initialize builds it.
            signInClient
                    .signOut()
                    .addOnCompleteListener(getActivityContext(), new OnCompleteListener<Void>() {
                        public final void onComplete(Task<Void> task) {
                            try {
                                if (((task != null) && task.isSuccessful())) {
                                    DebugLog.log("GoogleGameManager signOut(): success");
                                }

                                handleDisconnected();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the first space-separated word, capitalises its first letter, lowercases the rest and
     * cuts it to 15 characters. Null or blank input is returned unchanged. Input with a leading
     * space gives "", because the first element of split(" ") is then empty.
     */
    public final String formatPlayerName(String fullName) {
        String name = fullName;
        try {
            if (((fullName != null) && (!(fullName.trim().equals(""))))) {
                String[] words = fullName.split(" ");
                if (((words != null) && ((words.length) > 0))) {
                    name = words[0];
                }
                name = name.trim();
                if ((name.length()) > 0) {
                    // Example: "mARIO rossi" becomes "Mario".
                    name = ((name.substring(0, 1)).toUpperCase()) + ((name.substring(1)).toLowerCase());
                }
                if ((name.length()) > 15) {
                    if (((name.indexOf(" ")) > 0)) {
                        name = name.substring(0, name.indexOf(" "));
                    }
                    // Example: a 20-letter single word keeps its first 15 letters.
                    if (name.length() > 15) {
                        name = name.substring(0, 15);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("Scopa", "Exception GoogleGameManager getNameUser");

            e.printStackTrace();
        }
        return name;
    }

    /**
     * Stores the activity and builds the Google client for Games sign-in. It asks for a server
     * auth code for the web client id, which firebaseAuthWithPlayGames exchanges, and for the
     * Drive app-folder scope. lastGameId is cleared, so the next updateUserOnline writes a fresh
     * online entry.
     */
    public void initialize(MainActivity ctx) {
        if ((ctx != null)) {
            try {
                activity = ctx;
                lastGameId = "";
                // DEFAULT_GAMES_SIGN_IN is the Play Games preset; the builder adds the server auth
                // code request and the extra scope to it.
                signInOptions = new GoogleSignInOptions.Builder((GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)).requestServerAuthCode(activity.getString(R.string.scopa_web_client_id)).requestScopes(Drive.SCOPE_APPFOLDER).build();

                signInClient = GoogleSignIn.getClient(ctx, signInOptions);
            } catch (Exception e) {
                Log.e("Scopa", "Exception GoogleGameManager inizialize");

                e.printStackTrace();
            }

        }

    }

    /**
     * fastSettingsInGame true clears any pending action, so finishing this sign-in resumes nothing.
     * The result comes back through the activity with request code 9001, so the activity's result
     * handling must use the same code.
     */
    public void startSignInIntent(boolean fastSettingsInGame) {
        try {
            DebugLog.log("GoogleGameManager startSignInIntent fastSettingsInGameBool: " + fastSettingsInGame);
            if (fastSettingsInGame) {
                googlePlayAction = -1;
            }

            MainActivity mainActivity = getActivityContext();
            // With no signInClient or no activity this throws into the catch below, and no sign-in
            // screen appears.
            Intent signInIntent = signInClient.getSignInIntent();
            mainActivity.startActivityForResult(signInIntent, 9001);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts consecutive turns played automatically for the participant at position 1, and only
     * while that participant is online. A manual play (cardSelectedAutomatically false) resets the
     * count to 0. Synchronized so concurrent turn callbacks cannot lose an increment.
     */
    public synchronized void checkSkipTurnConsecutive(boolean cardSelectedAutomatically) {
        // Called for each turn; the counter belongs to the participant, so it survives between
        // turns but not a rebuild of the participants array.
        try {
            DebugLog.log("GoogleGameManager checkSaltaTurnoConsecutivo cartaSelezionataAutomaticamente: " + cardSelectedAutomatically);

            Participant participant = getParticipantByPosition((byte) 1);

            if (((participant != null) && (participant.isActive()))) {
                DebugLog.log("GoogleGameManager checkSaltaTurnoConsecutivo CounterSaltaTurnoConsecutivo prima: " + participant.getSkipTurnCounter());

                // Example: a count of 12 followed by one more automatic play reaches 13, which is
                // above the limit of 12.
                participant.setSkipTurnCounter((cardSelectedAutomatically) ? participant.getSkipTurnCounter() + 1 : 0);
                DebugLog.log("GoogleGameManager checkSaltaTurnoConsecutivo CounterSaltaTurnoConsecutivo dopo: " + participant.getSkipTurnCounter());

                DebugLog.log("GoogleGameManager checkSaltaTurnoConsecutivo MAX_SALTO_TURNO_DI_GIOCO_CONSECUTIVI_IN_MULTIPLAYER: 12");

                // too many consecutive automatic plays: leave the match
                if (participant.getSkipTurnCounter() > 12) {
                    deleteMe(false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the single top score of leaderboard leaderboardId and reports half of it plus bonus
     * through submitScore. Without a Google sign-in it only records pending action 1 and
     * returns.
     */
    public final void applyLeaderboardBonus(int leaderboardId, int bonus) {
        // The pending action 1 is recorded so that a later sign-in can make the leaderboard call
        // again.
        try {
            if (!isSignedIn()) {
                googlePlayAction = 1;

                return;
            }

            // Asks for a single top score (the last argument, 1) of the leaderboard named by the
            // string resource leaderboardId.
            Games.getLeaderboardsClient(getActivityContext(), GoogleSignIn.getLastSignedInAccount(getActivityContext()))
                    .loadTopScores(getActivityContext().getString(leaderboardId), 2, 0, 1)
                    .addOnSuccessListener(getActivityContext(), new OnSuccessListener<AnnotatedData<LeaderboardsClient.LeaderboardScores>>() {
                        public final void onSuccess(AnnotatedData<LeaderboardsClient.LeaderboardScores> data) {
                            try {
                                long score;

                                if (((data != null) && (data.get() != null))) {
                                    // An empty or missing score list counts as 0, so the result is
                                    // then just bonus.
                                    score = (((data.get().getScores()) != null) && (data.get().getScores().getCount() > 0) && (data.get().getScores().get(0) != null)) ?
                                            data.get().getScores().get(0).getRawScore() : 0L;

                                    // half of the top score plus the bonus
                                    score /= 2L;
                                    // Integer division: a top score of 1001 with bonus 20 gives 500
                                    // + 20 = 520.
                                    score += bonus;

                                    submitScore(leaderboardId, score);
                                }
                            } catch (Exception e) {
                                // Any failure while reading the result falls back to
                                // submitScore with the same leaderboard id and bonus.
                                submitScore(leaderboardId, bonus);

                                Log.e("Scopa", "Exception GameHelperManager checkBonusPlayerLeader onResult");

                                e.printStackTrace();
                            }

                        }

                    });

        } catch (Exception e) {
            Log.e("Scopa", "Exception GoogleGameManager inizializeScoreNewPlayer");

            e.printStackTrace();
        }

    }

    /**
     * Leaves a multiplayer game without closing the app; a single-player game is left alone.
     */
    public void stopGameInMultiplayer() {
        try {
            DebugLog.log("GoogleGameManager stopGameInMultiplayer isMultiplayer? " + GameStateManager.getInstance().isMultiplayer());
            DebugLog.log("GoogleGameManager stopGameInMultiplayer INIZIO_PARTITA_MULTIPLAYER? " + GameStateManager.getInstance().getStateStore().getBoolean("inizio_partita_multiplayer"));

            if ((GameStateManager.getInstance().isMultiplayer())) {
                getInstance().declineInvite(false);
            }

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Handles one matchmaker value for table type 1 to 6. It stops that type's retry timer, then
     * keeps availableTables in step: "none" means no open game, so the type's entry is removed;
     * any other string replaces it. A null or non-string value counts as a failed read and goes to
     * the type's retry method. Synchronized because all six listeners share the list.
     */
    public final void checkTavoliDisponibili(DataSnapshot dataSnapshot, Integer tableType) {
        synchronized (this) {
            try {
                DebugLog.log("GoogleGameManager checkTavoliDisponibili dataSnapshot: " + dataSnapshot);

                // A value arrived, so that type's retry timer is no longer needed.
                if (((getActivityContext() != null) && (getActivityContext().getApplication() != null))) {
                    switch (tableType) {
                        case 1:
                            ((CustomApplication) getActivityContext().getApplication()).stopAbortScopaClassicaTavoloDisponibileTimer();
                            break;
                        case 2:
                            ((CustomApplication) getActivityContext().getApplication()).stopAbortScopaNRTavoloDisponibileTimer();
                            break;
                        case 3:
                            ((CustomApplication) getActivityContext().getApplication()).stopAbortScopaAssoTavoloDisponibileTimer();
                            break;
                        case 4:
                            ((CustomApplication) getActivityContext().getApplication()).stopAbortScopaAssoNRTavoloDisponibileTimer();
                            break;
                        case 5:
                            ((CustomApplication) getActivityContext().getApplication()).stopAbortSbarazzinoTavoloDisponibileTimer();
                            break;
                        case 6:
                            ((CustomApplication) getActivityContext().getApplication()).stopAbortSbarazzinoNRTavoloDisponibileTimer();
                            break;
                    }
                }

                // A readable value means the read worked, so the type's retry counter restarts.
                if (((dataSnapshot != null) && (dataSnapshot.getValue(String.class) != null))) {
                    switch (tableType) {
                        case 1:
                            counterAbortScopaClassicaTavoloDisponibileListener = 0;
                            break;
                        case 2:
                            counterAbortScopaNRTavoloDisponibileListener = 0;
                            break;
                        case 3:
                            counterAbortScopaAssoTavoloDisponibileListener = 0;
                            break;
                        case 4:
                            counterAbortScopaAssoNRTavoloDisponibileListener = 0;
                            break;
                        case 5:
                            counterAbortSbarazzinoTavoloDisponibileListener = 0;
                            break;
                        case 6:
                            counterAbortSbarazzinoNRTavoloDisponibileListener = 0;
                            break;

                    }

                    DebugLog.log("GoogleGameManager checkTavoliDisponibili dataSnapshot.getValue(String.class).equals(NONE): " + dataSnapshot.getValue(String.class).equals("none"));

                    // "none" is written by findMatchOnline, deleteMMatchMaker and
                    // closeRoomForTimeout when a slot is free.
                    if ((dataSnapshot.getValue(String.class).equals("none"))) {
                        DebugLog.log("GoogleGameManager checkTavoliDisponibili tavoliDisponibiliOnlineList != null: " + (availableTables != null));

                        if ((availableTables != null)) {
                            for (int index = 0; index < availableTables.size(); index++) {
                                String table = availableTables.get(index);
                                // Entries start with their type digit, and the types are single
                                // digits, so each type has at most one entry and the prefixes
                                // never overlap.
                                if ((table != null) && (!(table.equals(""))) && (table.startsWith(String.valueOf(tableType)))) {
                                    availableTables.remove(table);

                                    if (getActivityContext() != null) {
                                        getActivityContext().updatePlayersList(availableTables);
                                    }

                                    break;
                                }
                            }
                        }
                    } else if ((availableTables != null)) {
                        // Example: value "1_scopa_abc_scopa_Ann" for type 3 gives entry "3 1",
                        // since the first field of a matchmaker value is its player count.
                        String[] dataSnapshotString = dataSnapshot.getValue(String.class).split("_scopa_");

                        for (int index = 0; index < availableTables.size(); index++) {
                            String table = availableTables.get(index);
                            if ((table != null) && (!(table.equals(""))) && (table.startsWith(String.valueOf(tableType)))) {
                                availableTables.remove(table);
                                break;
                            }
                        }

                        // The activity is told after every change, including a simple replacement
                        // of the same entry.
                        availableTables.add(String.valueOf(tableType) + " " + ((dataSnapshotString != null) && (!(dataSnapshotString[0].equals(""))) ? dataSnapshotString[0] : ""));

                        if (getActivityContext() != null) {
                            getActivityContext().updatePlayersList(availableTables);
                        }
                    }
                } else {
                    // A missing or non-string value is retried on that type's timer.
                    switch (tableType) {
                        case 1:
                            abortScopaClassicaTavoloDisponibileListener();
                            break;
                        case 2:
                            abortScopaNRTavoloDisponibileListener();
                            break;
                        case 3:
                            abortScopaAssoTavoloDisponibileListener();
                            break;
                        case 4:
                            abortScopaAssoNRTavoloDisponibileListener();
                            break;
                        case 5:
                            abortSbarazzinoTavoloDisponibileListener();
                            break;
                        case 6:
                            abortSbarazzinoNRTavoloDisponibileListener();
                            break;
                    }
                }
            } catch (Exception e) {
                Log.e("Scopa", "Exception GoogleGameManager checkTavoliDisponibili");
                e.printStackTrace();
            }
        }
    }

    /**
     * invitedPlayers is a newline-separated list of invited players, and a null or blank list
     * creates nothing. Each line may read "label - name". Only the part after the first " - " goes
     * to the notification, while the full line is stored.
     */
    public void createMatch(String invitedPlayers) {
        try {
            if (((invitedPlayers != null) && (!(invitedPlayers.trim().equals(""))))) {
                // push creates a new unique key under scopaGames. The time written next later
                // seeds every device's Random in initRandomFromGameTime.
                gameReference = gamesReference.push();
                gameReference.child("time").setValue(System.currentTimeMillis());
                gameReference.child("typeMatch").setValue(getVariantMode() == 1 ? "Scopa" : getVariantMode() == 2 ? "Napola e Rebello" : getVariantMode() == 3 ? "Assopigliatutto" : getVariantMode() == 4 ? "Asso con Napola e Rebello" : getVariantMode() == 5 ? "Sbarazzino" : "Sbarazzino con Napola e Rebello");
                // info starts with only the creator's token; joiners add theirs through
                // InfoTransactionHandler.
                gameReference.child("info").setValue(buildParticipantToken());
                gameReference.child("readyToPlay").setValue(0);
                // The new key is both the current game and the key used by later declines.
                currentMatchKey = multiplayerGameId = gameReference.getKey();
                invitedPlayerNames.clear();

                // Example: "a - Bob\nCarl" gives two lines; Bob and Carl are notified, while "a -
                // Bob" and "Carl" are stored.
                String[] invitedLines = invitedPlayers.trim().split("\n");

                for (String invitedLine : invitedLines) {
                    invitedPlayerNames.add(invitedLine.trim());

                    createNotification(invitedLine.trim().contains(" - ") ? invitedLine.trim().split(" - ")[1] : invitedLine.trim());
                }

                // Invitees plus the creator: two lines give 3, which
                // getInvitedPlayersValueListener compares with the seated count.
                gameReference.child("invitedPlayers").setValue(invitedPlayerNames.size() + 1);
                // message starts as "none", so sendMessagePlayer's transaction finds a value to
                // replace while handleMessageSnapshot ignores it.
                messagesReference = gameReference.child("message");
                messagesReference.setValue("none");

                // Runs after the nodes exist and before the listeners attach. It clears
                // removeGame, so the listeners added below are not ignored.
                resetMultiplayerState();
                // setMyInfoPlayerValue needs gameReference, which is already set at this point.
                setMyInfoPlayerValue();
                setupMatchValues();

                // The listener order matches attachGameListener, except that an invitation creator
                // always watches invitedPlayers.
                infoListener = getInfoValueEventListener();
                gameReference.child("info").addValueEventListener(infoListener);

                readyToPlayListener = getReadyToPlayListener();
                gameReference.child("readyToPlay").addValueEventListener(readyToPlayListener);

                invitedPlayersListener = getInvitedPlayersValueListener();
                gameReference.child("invitedPlayers").addValueEventListener(invitedPlayersListener);

                addMessageListener();
                addGameListener();
                addPlayersListener();
                // Multiplayer is switched on last; the player listeners ignore values while it is
                // off.
                GameStateManager.getInstance().setMultiplayer(true);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Submits score to leaderboard leaderboardId, then zeroes the pending point counters and records
     * what was sent and for which player. commit writes synchronously, so the record is stored
     * before this returns.
     */
    public final void submitScore(int leaderboardId, long score) {
        // The pending action 1 is recorded when there is no Google sign-in.
        try {
            if (!isSignedIn()) {
                googlePlayAction = 1;

                return;
            }

            // The submission returns nothing that is checked here, so the preferences are updated
            // whether or not it later succeeds.
            Games.getLeaderboardsClient(getActivityContext(), GoogleSignIn.getLastSignedInAccount(getActivityContext()))
                    .submitScore(getActivityContext().getString(leaderboardId), score);

            PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext()

            ).edit().putInt("CONT_PUNTI_CLASSIFICA", 0).putInt("last_increment_score_leaderboard", 0).putLong("last_submit_score_leaderboard", score).putInt("last_id_leaderboard", leaderboardId).putString("id_player_last_submit_score_leaderboard", playerName

            ).commit();
        } catch (Exception e) {
            Log.e("Scopa", "Exception GoogleGameManager submitScore");

            e.printStackTrace();
        }

    }

    /**
     * Reads versionApp once, but only when both Google and Firebase sign-ins exist, and lets the
     * activity compare it. A missing or non-integer value is only logged.
     */
    public void checkAppVersion() {
        try {
            if ((appVersionRef != null && isSignedIn() && isFirebaseAuthenticated())) {
                appVersionRef.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public final void onCancelled(DatabaseError databaseError) {
                        DebugLog.log("GoogleGameManager checkVersionApp onCancelled");
                    }

                    @Override
                    public final void onDataChange(DataSnapshot dataSnapshot) {
                        try {
                            if (((dataSnapshot != null) && (dataSnapshot.getValue(Integer.class) != null))) {
                                DebugLog.log("GoogleGameManager closeRoomForTimeout dataSnapshot.getValue(String.class): " + dataSnapshot.getValue(Integer.class));

                                if (getActivityContext() != null) {
                                    getActivityContext().checkVersionTooOld(dataSnapshot.getValue(Integer.class), false);
                                }
                            } else {
                                DebugLog.log("GoogleGameManager checkVersionApp onDataChange dataSnapshot null or value null");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * False when any online participant has not reported an app version (it is still -1). Offline
     * participants and empty slots are skipped. A null or empty array gives true, and so does an
     * exception during the scan.
     */
    public final boolean isAllPlayersOnlineWithVersion() {
        try {
            for (int index = 0; participants != null && index < participants.length; index++) {
                if (((participants[index] != null) && (participants[index].isActive()))) {
                    DebugLog.log("GoogleGameManager isAllParticipantOnlineVersionAppSettings displayName: " + participants[index].getDisplayName());
                    DebugLog.log("GoogleGameManager isAllParticipantOnlineVersionAppSettings getVersionApp: " + participants[index].getVersionApp());

                    if ((participants[index].getVersionApp() == -1)) {
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Same as submitScore but with the "leader" keys, so the two records never overwrite each
     * other.
     */
    public final void submitScoreLeader(int leaderboardId, long score) {
        try {
            if (!isSignedIn()) {
                googlePlayAction = 1;

                return;
            }

            Games.getLeaderboardsClient(getActivityContext(), GoogleSignIn.getLastSignedInAccount(getActivityContext()))
                    .submitScore(getActivityContext().getString(leaderboardId), score);

            PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext()

            ).edit().putInt("CONT_PUNTI_CLASSIFICA_LEADER", 0).putInt("leader_last_increment_score_leaderboard", 0).putLong("leader_last_submit_score_leaderboard", score).putInt("leader_last_id_leaderboard", leaderboardId).putString("leader_id_player_last_submit_score_leaderboard", playerName

            ).commit();
        } catch (Exception e) {
            Log.e("Scopa", "Exception GoogleGameManager submitScoreLeader");

            e.printStackTrace();
        }

    }

    /**
     * Reads versionPrivacyTerms once when both sign-ins exist and passes the string to the
     * activity; a missing value is only logged.
     */
    public void checkPrivacyTermsVersion() {
        try {
            DebugLog.log("GoogleGameManager checkVersionPrivacyTerms");

            if ((privacyTermsVersionRef != null && isSignedIn() && isFirebaseAuthenticated())) {
                DebugLog.log("GoogleGameManager checkVersionPrivacyTerms ok");

                privacyTermsVersionRef.addListenerForSingleValueEvent(new ValueEventListener() {
                    public final void onCancelled(DatabaseError databaseError) {
                        DebugLog.log("GoogleGameManager checkVersionPrivacyTerms onCancelled");

                    }

                    public final void onDataChange(DataSnapshot dataSnapshot) {
                        try {
                            if (((dataSnapshot != null) && (dataSnapshot.getValue(String.class) != null))) {
                                DebugLog.log("GoogleGameManager checkVersionPrivacyTerms dataSnapshot.getValue(String.class): " + dataSnapshot.getValue(String.class));

                                if (getActivityContext() != null) {
                                    getActivityContext().checkVersionPrivacyTerms(dataSnapshot.getValue(String.class), false);
                                }
                            } else {
                                DebugLog.log("GoogleGameManager checkVersionPrivacyTerms onDataChange dataSnapshot null or value null");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Refreshes firebaseUser from FirebaseAuth on every call and reports whether a user is signed
     * in. An exception counts as signed out and clears the cached user.
     */
    public boolean isFirebaseAuthenticated() {
        try {
            firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        } catch (Exception e) {
            firebaseUser = null;
            Log.e("Scopa", "GoogleGameManager isAuthFirebase Exception message: " + e.getMessage());
            e.printStackTrace();
        }

        return firebaseUser != null;
    }

    /**
     * Dispatches a numeric action code: 0 runs seedRoom, 1 counts a skipped turn when value is
     * negative, 2 removes the participant at table position value, 3 leaves explicitly, 4 closes
     * the waiting room. Other codes do nothing.
     */
    public final void handleMessageAction(int value, int action) {
        switch (action) {
            case 0:
                seedRoom();
                break;
            case 1:
                checkSkipTurnConsecutive(value < 0);
                break;
            case 2:
                deleteParticipantInInfo(value);
                break;
            case 3:
                deleteMe(true);
                break;
            case 4:
                closeRoomForTimeout();
                break;
            default:
                break;
        }
    }

    /**
     * Ends the wait for a room that did not fill. It stops both close timers, starts the match
     * with whoever has joined through seedRoom, and frees the matchmaker slot if it still names
     * this device. The read is followed by a transaction so the reset to "none" is decided against
     * the current server value.
     */
    public void closeRoomForTimeout() {
        try {
            if ((getActivityContext() != null) && (getActivityContext().getApplication() != null)) {
                ((CustomApplication)getActivityContext().getApplication()).stopCloseRoomForTimeoutTimer("closeRoomForTimeout");
            }

            if ((getActivityContext() != null) && (getActivityContext().getApplication() != null)) {
                ((CustomApplication)getActivityContext().getApplication()).stopAbortCloseRoomForTimeoutTimer();
            }

            // seedRoom runs at most once per match, so a second timeout call does not start it
            // again.
            seedRoom();

            // This may be the variant node that findMatchOnline assigned.
            Query matchmakerQuery = matchmakerReference;
            if (matchmakerQuery == null)
                return;

            matchmakerQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(final DataSnapshot dataSnapshot) {
                    try {
                        if (dataSnapshot == null) {
                            DebugLog.log("GoogleGameManager closeRoomForTimeout abortCloseRoomForTimeout 1");
                            abortCloseRoomForTimeout();
                            return;
                        }
                        // The slot holds some value, so the transaction below decides whether this
                        // device owns it.
                        if (dataSnapshot.getValue(String.class) != null) {
                            DebugLog.log("GoogleGameManager closeRoomForTimeout dataSnapshot.getValue(String.class): " + dataSnapshot.getValue(String.class));

                            matchmakerReference.runTransaction(new Transaction.Handler() {
                                @Override
                                public Transaction.Result doTransaction(final MutableData mutableData) {
                                    try {
                                        if ((mutableData == null) || (mutableData.getValue(String.class) == null)) {
                                            DebugLog.log("GoogleGameManager closeRoomForTimeout abortCloseRoomForTimeout 1");
                                            abortCloseRoomForTimeout();
                                            return Transaction.abort();
                                        }

                                        DebugLog.log("GoogleGameManager closeRoomForTimeout mutableData.getValue(String.class): " + mutableData.getValue(String.class));

                                        // Only the device whose display name is in the matchmaker
                                        // value resets it, so a newer room opened by another
                                        // player is left alone.
                                        if (mutableData.getValue(String.class).contains(getDisplayNameUserPlayer())) {
                                            //nessuno vince
                                            mutableData.setValue("none");
                                        } else {
                                            //non faccio nulla
                                            return Transaction.abort();
                                        }

                                        return Transaction.success(mutableData);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    return Transaction.abort();
                                }

                                @Override
                                public void onComplete(DatabaseError databaseError, boolean commit, DataSnapshot dataSnapshot) {
                                    DebugLog.log("GoogleGameManager closeRoomForTimeout onComplete commit: " + commit);
                                    // Only a committed reset clears the retry count; an abort was
                                    // already handed to abortCloseRoomForTimeout inside the
                                    // transaction.
                                    if (commit) {
                                        closeRoomCounter = 0;
                                    }
                                }
                            });
                        } else {
                            DebugLog.log("GoogleGameManager closeRoomForTimeout abortCloseRoomForTimeout 1");
                            abortCloseRoomForTimeout();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    DebugLog.log("GoogleGameManager closeRoomForTimeout abortCloseRoomForTimeout 3");
                    abortCloseRoomForTimeout();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True once handleWaitingRoom has run for this game. The player listeners use it together with
     * isCurrentPlayer when an entry is reset to "none".
     */
    public boolean isRoomClosing() {
        return waitingRoomHandled;
    }

    /**
     * Replays the card message saved in gameId through messageReceiverManager before answering.
     * The replay passes the same counter check, so a message that was already applied is rejected
     * there. Synchronized with the same lock as messageReceiverManager.
     */
    public synchronized boolean hasGameId() {
        messageReceiverManager(gameId);
        return (gameId != null && gameId.length() != 0);
    }

    /**
     * Returns a failure listener that does nothing, for calls whose failure needs no handling.
     */
    public final OnFailureListener createFailureListener(final String string) {
        return new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // errore ignorato
            }
        };
    }

    // Controllo se il messaggio ricevuto è un nuovo messaggio: restituisce la posizione nella stanza, -1 altrimenti
    public final synchronized int parseNewMessage(String data) {
        // A message reads "seat*counter*sender*...=payload" and needs at least four '*' fields
        // before the first '='. It is accepted only from a ready participant other than this
        // device whose counter is exactly one above the last one seen. Example: last counter 4 and
        // header "0*5*Ann*x" from ready seat 0 gives 0; "0*7*Ann*x" gives -1 and leaves the game.
        int positionRoom = -1;
        boolean esito = false;
        try {
            int indexDelimitatoreInfo = data.indexOf("=");
            DebugLog.log("GoogleGameManager 12 isNewMessage indexDelimitatoreInfo: " + indexDelimitatoreInfo);

            String[] stringsInfo = null;
            // No '=' or an empty header leaves stringsInfo null, and the result is -1 even though
            // esito becomes true below.
            if (indexDelimitatoreInfo >= 0) {
                String stringInfo = data.substring(0, indexDelimitatoreInfo);
                DebugLog.log("GoogleGameManager 12 isNewMessage info: " + stringInfo);

                if (stringInfo != null && !stringInfo.equals("")) {
                    stringsInfo = stringInfo.split(Pattern.quote("*"));
                }
            }

            esito = true;
            // Fields after index 2 are read but not interpreted.
            if (stringsInfo != null && stringsInfo.length >= 4) {
                int counterMessage = -1;

                int roomPosition = -1;
                Participant participantMultiplayerParam = null;

                for (int j = 0; (esito) && (j < stringsInfo.length); j++) {
                    String multiplayerInfo = stringsInfo[j];
                    try {
                        if (j == 0) {
                            //controllo se il messaggio è relativo al player o meno
                            if (multiplayerInfo != null && !multiplayerInfo.equals("")) {
                                roomPosition = Integer.parseInt(multiplayerInfo);
                                participantMultiplayerParam = getParticipantByRoomPosition(
                                        roomPosition);

                                // Field 0 is the sender's seat. This device also receives its own
                                // writes to the shared node, so messages from position 1 are
                                // rejected, as are those from an unknown seat or an unready
                                // participant.
                                if ((participantMultiplayerParam == null) || ((participantMultiplayerParam != null) && (participantMultiplayerParam.getIndex() == 1))
                                        || ((participantMultiplayerParam != null) && (participantMultiplayerParam.isReady() == false))) {
                                    esito = false;
                                }
                                DebugLog.log("GoogleGameManager 12 isNewMessage participantMultiplayerParam != null: " + (participantMultiplayerParam != null));
                            }
                        } else if (j == 1) {
                            if ((participantMultiplayerParam != null) && (participantMultiplayerParam.isReady())) {
                                if (multiplayerInfo != null && !multiplayerInfo.equals("")) {
                                    counterMessage = Integer.parseInt(multiplayerInfo);

                                    // An equal or lower counter is a repeat and is dropped without
                                    // side effects.
                                    if (participantMultiplayerParam.getIdUltimoMessaggioInviato() < counterMessage) {
                                        int difference = (counterMessage - participantMultiplayerParam.getIdUltimoMessaggioInviato());

                                        // Only the next counter is accepted; the message is stored
                                        // on that participant for later reference.
                                        if (difference == 1) {
                                            participantMultiplayerParam.setIdUltimoMessaggioInviato(counterMessage);
                                            participantMultiplayerParam.setMessage(data);
                                            esito = true;
                                        } else {
                                            DebugLog.log("GoogleGameManager isNewMessage error participantMultiplayerParam posizione: " + TableUtils.getPositionName((byte) participantMultiplayerParam.getIndex()));
                                            DebugLog.log("GoogleGameManager isNewMessage error participantMultiplayerParam.getIdUltimoMessaggioInviato(): "
                                                    + participantMultiplayerParam.getIdUltimoMessaggioInviato());
                                            DebugLog.log("GoogleGameManager isNewMessage error counterMessage: " + counterMessage);
                                            DebugLog.log("GoogleGameManager isNewMessage error ultimo messaggio inviato: "
                                                    + participantMultiplayerParam.getMessage());

                                            //esco dal gioco e disconnetto il giocatore
                                            deleteMe(false);
                                            esito = false;
                                        }
                                    } else {
                                        esito = false;
                                    }
                                }
                            } else {
                                esito = false;
                            }

                        } else if (j == 2) {
                            if (participantMultiplayerParam != null) {
                                if ((multiplayerInfo != null) && (!multiplayerInfo.equals(""))
                                        && (!multiplayerInfo.equals("0"))) {

                                    // Field 2 names the sender. A changed name updates the
                                    // displayed opponent name, while an empty field or "0" leaves
                                    // it as it is.
                                    if ((!participantMultiplayerParam.getJoinedPlayer().equalsIgnoreCase(multiplayerInfo)) //se nel messaggio il matchmaker è cambiato
                                            || (!currentTurnId.equalsIgnoreCase(multiplayerInfo))) { //oppure currentTurnId != multiplayerInfo
                                        participantMultiplayerParam.setJoinedPlayer(multiplayerInfo);
                                        currentTurnId = formatPlayerName(multiplayerInfo);
                                        if (getActivityContext() != null) {
                                            getActivityContext().setOpponentNameVisibility(currentTurnId);
                                        }
                                    }
                                }
                            } else {
                                esito = false;
                            }
                        }
                    } catch (Exception e) {
                        Log.e ("Scopa", "Exception GoogleGameManager isNewMessage interno");
                        // A malformed number in any field rejects the whole message.
                        return -1;
                    }
                }

                positionRoom = roomPosition;
            }
        } catch (Exception e) {
            Log.e ("Scopa", "Exception GoogleGameManager isNewMessage esterno");
            e.printStackTrace();
        }
        DebugLog.log("GoogleGameManager 12 isNewMessage fine positionRoom: " + positionRoom);
        DebugLog.log("GoogleGameManager 12 isNewMessage fine esito: " + esito);

        // The caller passes the result to getParticipantByRoomPosition, where -1 matches no seat.
        return (esito ? positionRoom : -1);
    }

    /**
     * Pushes pending points to both leaderboards, using the last submitted score as a floor. The
     * floor counts only when it was saved for this same player and this same leaderboard;
     * otherwise it is 0. Zero or negative increments submit nothing.
     */
    public void updateLeaderboards() {
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());
            String idPlayerLastSubmitLeaderboard = preferences.getString("id_player_last_submit_score_leaderboard", "");
            long lastSubmitLeaderboard = 0l;
            // A score saved for another player id is not used as the floor.
            if (!idPlayerLastSubmitLeaderboard.equals("") && idPlayerLastSubmitLeaderboard.equals(playerName)) {
                lastSubmitLeaderboard = preferences.getLong("last_submit_score_leaderboard", 0l);
            }
            // A score saved for a different leaderboard id is not used either.
            if (PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext()).getInt("last_id_leaderboard", -1) != LeaderboardManager.getInstance().getLeaderboardId()) {
                lastSubmitLeaderboard = 0l;
            }
            updateLeaderboard(
                    LeaderboardManager.getInstance().getLeaderboardId(),
                    preferences.getInt("last_increment_score_leaderboard", 0),
                    lastSubmitLeaderboard);

            idPlayerLastSubmitLeaderboard = preferences.getString("leader_id_player_last_submit_score_leaderboard", "");
            lastSubmitLeaderboard = 0l;
            if (!idPlayerLastSubmitLeaderboard.equals("") && idPlayerLastSubmitLeaderboard.equals(playerName)) {
                lastSubmitLeaderboard = preferences.getLong("leader_last_submit_score_leaderboard", 0l);
            }
            if (PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext()).getInt("leader_last_id_leaderboard", -1) != LeaderboardManager.getInstance().getLeaderLeaderboardId()) {
                lastSubmitLeaderboard = 0l;
            }
            updateLeaderboardLeader(
                    LeaderboardManager.getInstance().getLeaderLeaderboardId(),
                    preferences.getInt("leader_last_increment_score_leaderboard", 0),
                    lastSubmitLeaderboard,
                    preferences.getBoolean("leader_match_winner_leaderboard", false));
        } catch (Exception e) {
            Log.e ("Scopa", "Exception GoogleGameManager updateLeaderboard()");
            e.printStackTrace();
        }
    }

    /**
     * Builds an FCM data message for the invitee's topic ("/topics/scopa" plus the name) with the
     * game key, this player's two names, the variant and a version value, and sends it.
     * gameReference must already point at the new game; createMatch calls this after push.
     */
    public final void createNotification(String matchmaker) {
        try {
            String stringToSend = "/topics/scopa" + matchmaker;

            JSONObject notification = new JSONObject();
            JSONObject notifcationBody = new JSONObject();
            JSONObject android = new JSONObject();
            try {
                DebugLog.log("GoogleGameManager createNotification NOTIFICATION_VARIANT_GAME: " + getVariantMode());
                // gameReference.getKey() is the id the invitee later joins through
                // requestFriendMatch.
                notifcationBody.put("idGame", gameReference.getKey());
                notifcationBody.put("namePlayer", getNameUserPlayer());
                notifcationBody.put("displayNamePlayer", getDisplayNameUserPlayer());
                notifcationBody.put("variantGame", getVariantMode());
                notifcationBody.put("minVersioneAppConsentitaPerGiocareInMultiplayer", 26);

                android.put("priority", "high");
                android.put("ttl", "1800s"); //expired time of the notification
                notification.put("to", stringToSend);
                notification.put("data", notifcationBody);
                notification.put("android", android);

            } catch (JSONException e) {
                Log.e("NOTIFICATION TAG", "onCreate: " + e.getMessage());
            }

            // A JSONException leaves the message partly built, and it is still sent.
            sendNotification(notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns authReady as set by setAuthReady.
     */
    public boolean hasOpenRoom() {
        return (authReady);
    }

    /**
     * Does nothing for an increment of 0 or below. When signed out, it sets googlePlayAction to 1 and
     * submits nothing; otherwise it resets googlePlayAction to -1.
     */
    public final void updateLeaderboard(final int leaderboardId, final int increment, final long lastSubmitLeaderboard) {
        // Checked before sign-in, so a zero increment never records a pending action.
        if (increment <= 0) {
            return;
        }

        try {
            if (!isSignedIn()) {
                googlePlayAction = 1;
                return;
            }

            // Signed in, so any pending action is cleared before the asynchronous load.
            googlePlayAction = -1;

            Games.getLeaderboardsClient(
                            getActivityContext(),
                            GoogleSignIn.getLastSignedInAccount(getActivityContext()))
                    .loadCurrentPlayerLeaderboardScore(
                            CustomApplication.getAppContext().getResources().getString(leaderboardId),
                            2,
                            0).addOnSuccessListener(
                            getActivityContext(),
                            new OnSuccessListener<AnnotatedData<LeaderboardScore>>() {
                                @Override
                                public void onSuccess(AnnotatedData<LeaderboardScore>
                                                              leaderboardScoreAnnotatedData) {
                                    if (leaderboardScoreAnnotatedData != null) {
                                        // No remote score, or a score of 0, submits the increment
                                        // alone, so a fresh leaderboard starts from this game's
                                        // points.
                                        if ((leaderboardScoreAnnotatedData.get() == null) || (leaderboardScoreAnnotatedData.get().getRawScore() == 0l)) {
                                            submitScore(leaderboardId, increment);
                                        } else {
                                            long lastScore = leaderboardScoreAnnotatedData.get().getRawScore();

                                            // Trace: remote 100, last local submit 120, increment
                                            // 5. lastScore becomes 120 and 125 is submitted, so a
                                            // remote value that lags behind a recent submit does
                                            // not lose points.
                                            if (lastScore < lastSubmitLeaderboard) {
                                                lastScore = lastSubmitLeaderboard;
                                            }

                                            submitScore(leaderboardId, (lastScore + increment));
                                        }
                                    } else {
                                        // No result object: the local record plus the increment is
                                        // submitted.
                                        submitScore(leaderboardId, (lastSubmitLeaderboard + increment));
                                    }
                                }
                            }).addOnFailureListener(getActivityContext(), new OnFailureListener() {

                        public void onFailure(Exception e) {
                            // The same fallback applies when loading the current score fails.
                            submitScore(leaderboardId, (lastSubmitLeaderboard + increment));
                        }
                    });
        } catch (Exception e) {
            Log.e ("Scopa", "Exception GoogleGameManager updateLeaderboard");
            e.printStackTrace();
        }
    }

    /**
     * Declines the invitation game whose key is matchmaker. It stops counting that game's
     * invitees, then either leaves the game this device already waits in (popup 7) or notifies the
     * inviter and decrements the invite count. A repeated decline of the same key is ignored
     * through errorMessage.
     */
    public void declineFriendMatchOnline(String matchmaker) {
        try {
            DebugLog.log("GoogleGameManager declineFriendMatchOnline matchmaker: " + matchmaker);
            if (errorMessage != null && errorMessage.equalsIgnoreCase(matchmaker)) {
                return;
            }

            if ((matchmaker == null) || (matchmaker.equals(""))) {
                return;
            }

            // Recorded before any other work, so a second call for the same key returns at once,
            // even one arriving while this call runs.
            errorMessage = matchmaker;
            // The count is set to -1 and its listener detached, so a later value cannot start or
            // abandon the room.
            if ((invitedPlayersListener != null) && (gamesReference != null) && (gamesReference.child(matchmaker) != null)) {
                invitedPlayersCount = -1;
                gamesReference.child(matchmaker).child("invitedPlayers").removeEventListener(invitedPlayersListener);
                invitedPlayersListener = null;
            }

            friendMatchPending = false;
            currentMatchKey = matchmaker;

            DebugLog.log("GoogleGameManager declineFriendMatchOnline idGameMultiplayerString: " + multiplayerGameId);
            // Declining the game this device is already in counts as leaving it, but only before
            // the start.
            if ((multiplayerGameId != null) && (multiplayerGameId.equals(matchmaker))) {
                if (!gameStarted) {
                    deleteMe(true);
                    if (getActivityContext() != null) {
                        getActivityContext().showPopup(7);
                    }
                }
            } else {
                // The inviter hears of the decline on its own topic.
                sendDeclineNotification(InvitationManager.getInstance().getDisplayNamePlayer(), matchmaker, "");
                // currentMatchKey was just set to matchmaker, so declineInvitePlayer acts on this
                // key unless a waiting game id takes priority.
                declineInvitePlayer();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ready flag of the first participant at the given table position; false when no participant
     * holds it.
     */
    public boolean isParticipantReady(byte type) {
        try {
            int i = 0;
            for (i = 0; i < participants.length; i++) {
                if ((participants[i] != null) && (participants[i].getIndex() == type)) {
                    break;
                }
            }
            // The loop reaching the end means no participant matched.
            if (i >= participants.length) {
                return false;
            }

            return participants[i].isReady();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Same flow as updateLeaderboard, except that a positive remote score passes increment, base
     * and matchWinner separately to submitLeaderboardLeader. Every other path submits
     * lastSubmitLeaderboard plus increment through the fallback and drops matchWinner.
     */
    public final void updateLeaderboardLeader(final int leaderboardId, final int increment, final long lastSubmitLeaderboard, final boolean matchWinner) {
        // Checked before sign-in, so a zero increment never records a pending action.
        if (increment <= 0) {
            return;
        }

        try {
            if (!isSignedIn()) {
                googlePlayAction = 1;
                return;
            }

            googlePlayAction = -1;

            Games.getLeaderboardsClient(
                            getActivityContext(),
                            GoogleSignIn.getLastSignedInAccount(getActivityContext()))
                    .loadCurrentPlayerLeaderboardScore(
                            CustomApplication.getAppContext().getResources().getString(leaderboardId),
                            2,
                            0).addOnSuccessListener(
                            getActivityContext(),
                            new OnSuccessListener<AnnotatedData<LeaderboardScore>>() {
                                @Override
                                public void onSuccess(AnnotatedData<LeaderboardScore>
                                                              leaderboardScoreAnnotatedData) {
                                    if (leaderboardScoreAnnotatedData != null) {
                                        if (leaderboardScoreAnnotatedData.get() != null) {
                                            long lastScore = leaderboardScoreAnnotatedData.get().getRawScore();
                                            if (lastScore > 0l) {
                                                // Example: remote 40, local record 30, increment 3
                                                // gives 43. With the remote value below the record,
                                                // the record plus the increment is used instead.
                                                if (lastScore < lastSubmitLeaderboard) {
                                                    lastScore = lastSubmitLeaderboard;
                                                }

                                                submitScoreLeader(leaderboardId, lastScore + increment);
                                            } else {
                                                submitScoreLeader(leaderboardId, (lastSubmitLeaderboard + increment));
                                            }
                                        } else {
                                            submitScoreLeader(leaderboardId, (lastSubmitLeaderboard + increment));
                                        }
                                    } else {
                                        submitScoreLeader(leaderboardId, (lastSubmitLeaderboard + increment));
                                    }
                                }
                            }).addOnFailureListener(getActivityContext(), new OnFailureListener() {

                        public void onFailure(Exception e) {
                            submitScoreLeader(leaderboardId, (lastSubmitLeaderboard + increment));
                        }
                    });
        } catch (Exception e) {
            Log.e ("Scopa", "Exception GoogleGameManager updateLeaderboardLeader");
            e.printStackTrace();
        }
    }

    /**
     * Retry step for adding this player to the game's info. It returns when the info is already
     * added, gives up on the tenth failure and closes the menu dialog if it is showing, and
     * otherwise starts the timer that tries again.
     */
    public final void abortAddInfoPlayer(boolean randomMatch) {
        try {
            DebugLog.log("GoogleGameManager abortAddInfoPlayer randomMatchBool: " + randomMatch);

            if (this.infoPlayerAdded)
                return;

            abortCounter++;
            if (abortCounter == 10) {
                abortCounter = 0;
                if ((getActivityContext() != null) && (getActivityContext().isMenuDialogShowing())) {
                    getActivityContext().dismissAllDialogs();
                }
            } else {
                if ((getActivityContext() != null) && (getActivityContext().getApplication() != null)) {
                    ((CustomApplication)getActivityContext().getApplication()).startAddInfoPlayersTimer(randomMatch);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Withdraws from an invitation game. The key is the waiting game when not started, else
     * currentMatchKey, else the pending invitation's id. In a two-player room the whole game node
     * is deleted. Otherwise invitedPlayers is decremented, the node is deleted when the count
     * reaches 1, and failures retry.
     */
    public void declineInvitePlayer() {
        try {
            String gameIdToDeclineInvite = null;
            DebugLog.log("GoogleGameManager declineInvitePlayer nextMatchmaker: " + currentMatchKey);
            DebugLog.log("GoogleGameManager declineInvitePlayer gameStartBoolean: " + gameStarted);
            DebugLog.log("GoogleGameManager declineInvitePlayer idGameMultiplayerString: " + multiplayerGameId);
            // A game this device is still waiting in takes priority over any other key.
            if (!gameStarted && !multiplayerGameId.equals("")) {
                gameIdToDeclineInvite = multiplayerGameId;
            } else if ((currentMatchKey != null) && (!currentMatchKey.equals(""))) {
                gameIdToDeclineInvite = currentMatchKey;
            } else {
                gameIdToDeclineInvite = InvitationManager.getInstance().getIdGame();
            }

            DebugLog.log("GoogleGameManager declineInvitePlayer matchGameDeclineFriendReference gameIdToDeclineInvite: " + gameIdToDeclineInvite);

            if ((gameIdToDeclineInvite == null) || (gameIdToDeclineInvite.equals(""))) {
                return;
            }

            DebugLog.log("GoogleGameManager declineInvitePlayer matchGameDeclineFriendReference gameIdToDeclineInviteFinal: " + gameIdToDeclineInvite);

            if (gamesReference == null) {
                return;
            }

            final String gameIdToRemove = gameIdToDeclineInvite;
            // With two seats nobody else can still arrive, so the game node is removed outright
            // and the decline is recorded without a transaction.
            if (getMaxPlayers() == 2) {
                DebugLog.log("GoogleGameManager declineInvitePlayer onComplete false mGamesReference != null: " + (gamesReference != null));
                if ((gamesReference != null) && (gamesReference.child(gameIdToDeclineInvite) != null)) {
                    DebugLog.log("GoogleGameManager declineInvitePlayer onComplete false removeValue");
                    gamesReference.child(gameIdToDeclineInvite).removeValue();
                }
                errorMessage = gameIdToDeclineInvite;
                declineCounter = 0;
                currentMatchKey = "";
                return;
            }

            DebugLog.log("GoogleGameManager declineInvitePlayer matchGameDeclineFriendReference mGamesReference == null: " + (gamesReference == null));

            // The decrement runs as a transaction so that simultaneous declines from several
            // invitees are not lost.
            gamesReference.child(gameIdToDeclineInvite).child("invitedPlayers").runTransaction(new Transaction.Handler() {
                @Override
                public Transaction.Result doTransaction(final MutableData mutableData) {
                    try {
                        DebugLog.log(" transaction mutableData: " + mutableData);

                        CustomApplication.stopAbortDeclineInvitePlayersTimer();
                        if ((mutableData == null) || (mutableData.getValue(Integer.class) == null)) {
                            return Transaction.abort();
                        }

                        // Example: 3 becomes 2. Only the decline that leaves exactly 1 removes the
                        // game below.
                        mutableData.setValue(mutableData.getValue(Integer.class) - 1);

                        return Transaction.success(mutableData);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return Transaction.abort();
                }

                @Override
                public void onComplete(DatabaseError databaseError, boolean commit, DataSnapshot dataSnapshot) {
                    try {
                        DebugLog.log("GoogleGameManager declineInvitePlayer onComplete commit: " + commit);
                        DebugLog.log("GoogleGameManager declineInvitePlayer onComplete dataSnapshot: " + dataSnapshot);

                        if (commit) {
                            // A pending invitation for this same game is dropped once the decline
                            // has committed.
                            if (InvitationManager.getInstance().getIdGame() != null) {
                                if (InvitationManager.getInstance().getIdGame().equalsIgnoreCase(gameIdToRemove)) {
                                    InvitationManager.getInstance().reset();
                                }
                            }

                            // The committed value 1 means only the creator is left, so the game
                            // node is deleted.
                            if ((dataSnapshot != null) && (dataSnapshot.getValue(Integer.class) != null) && (dataSnapshot.getValue(Integer.class) == 1)) {
                                DebugLog.log("GoogleGameManager declineInvitePlayer onComplete removeValue");
                                DebugLog.log("GoogleGameManager declineInvitePlayer onComplete removeValue getIdGame() == null? " + (InvitationManager.getInstance().getIdGame() == null));
                                if (InvitationManager.getInstance().getIdGame() != null) {
                                    DebugLog.log("GoogleGameManager declineInvitePlayer onComplete removeValue getIdGame(): " + InvitationManager.getInstance().getIdGame());
                                }
                                if ((getActivityContext() != null) && ((InvitationManager.getInstance().getIdGame() == null) || InvitationManager.getInstance().getIdGame().equals(""))) {
                                    getActivityContext().hideInviteDialog();
                                }
                                gamesReference.child(gameIdToRemove).removeValue();
                            }
                            errorMessage = gameIdToRemove;
                            declineCounter = 0;
                            currentMatchKey = "";
                        } else {
                            DebugLog.log("GoogleGameManager declineInvitePlayer onComplete false removeGameBoolean: " + (removeGame));
                            DebugLog.log("GoogleGameManager declineInvitePlayer onComplete false randomMatchMultiplayerBoolean: " + (randomMatchMultiplayer));
                            DebugLog.log("GoogleGameManager declineInvitePlayer onComplete false counterAbortDeclineInvitePlayer: " + (declineCounter));

                            // With two seats the failure is handled like the direct path above.
                            // Otherwise the tenth failure on a vanished node, after a leave or an
                            // invitation decline, gives up quietly; anything else retries through
                            // checkAbort.
                            if (getMaxPlayers() == 2) {
                                DebugLog.log("GoogleGameManager declineInvitePlayer onComplete false mGamesReference != null: " + (gamesReference != null));
                                if ((gamesReference != null) && (gamesReference.child(gameIdToRemove) != null)) {
                                    DebugLog.log("GoogleGameManager declineInvitePlayer onComplete false removeValue");
                                    gamesReference.child(gameIdToRemove).removeValue();
                                }
                                errorMessage = gameIdToRemove;
                                declineCounter = 0;
                                currentMatchKey = "";
                            } else if (((removeGame) || (!randomMatchMultiplayer)) && (dataSnapshot != null) && (dataSnapshot.getValue() == null)
                                    && (declineCounter == 10)) {
                                errorMessage = gameIdToRemove;
                                declineCounter = 0;
                                currentMatchKey = "";
                            } else {
                                checkAbort(gameIdToRemove, 2, 4);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            Log.e ("Scopa", "Exception GoogleGameManager declineInvitePlayer");
            e.printStackTrace();
        }
    }

    /**
     * Signed in means a last signed-in Google account exists; no token validity is checked.
     * Returns false without an activity or on error.
     */
    public boolean isSignedIn() {
        boolean signedIn;

        try {
            DebugLog.log("GoogleGameManager isSignedIn getActivity() == null? " + (getActivityContext() == null));
            if (getActivityContext() == null) {
                return false;
            }
            // getLastSignedInAccount reads the cached account and does not contact the server.
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(getActivityContext());
            DebugLog.log("GoogleGameManager isSignedIn account == null? " + (account == null));

            signedIn = account != null ? true : false;
        } catch (Exception e) {
            e.printStackTrace();
            signedIn = false;
        }
        return signedIn;
    }

    // Each token of participantsString is one participant; tokens are joined by "_scopa_".
    public final void updateParticipants(String participantsString) {
        // Token fields are split on "_": player id, display name and status. Status "1" is online,
        // and anything else marks the player offline.
        String DISCONNECTSTRING = "1";
        String SEPARATOR = "_scopa_";
        String SEPARATOR2 = "_";
        int counterOnline = 0;
        int counterOnlinePreAggiornamento = 0;
        boolean changeStatusBool = false;

        try {
            // A null or empty value, which is what a deleted info node gives, is ignored here.
            if (participantsString == null || participantsString.equals("")) {
                return;
            }

            DebugLog.log("GoogleGameManager updateParticipants gameStartBoolean: " + gameStarted);
            // After the start only presence changes. Seats are kept, players missing from the
            // string or flagged offline are marked offline, and the game ends when fewer than two
            // remain online.
            if (gameStarted) {
                for (int i = 0; i < participants.length; i++) {
                    if (participants[i] != null) {
                        if (participants[i].isActive()) {
                            counterOnlinePreAggiornamento++;
                        }
                    }
                }

                String splitString[] = participantsString.split(SEPARATOR);
                DebugLog.log("GoogleGameManager updateParticipants splitString.length: " + splitString.length);
                for (String token: splitString) {
                    DebugLog.log("GoogleGameManager updateParticipants token: " + token);
                    // Pattern.quote makes "_" a literal separator; tokens with fewer than three
                    // fields are skipped.
                    String[] splitSingleParticipantString = token.split(Pattern.quote(SEPARATOR2));
                    if (splitSingleParticipantString.length >= 3) {
                        DebugLog.log("GoogleGameManager updateParticipants splitSingleParticipantString[0]: " + splitSingleParticipantString[0]);
                        DebugLog.log("GoogleGameManager updateParticipants splitSingleParticipantString[1]: " + splitSingleParticipantString[1]);
                        DebugLog.log("GoogleGameManager updateParticipants splitSingleParticipantString[2]: " + splitSingleParticipantString[2]);

                        // Only a participant who is still online is switched off, and that counts
                        // as a status change.
                        if (!splitSingleParticipantString[2].equals(DISCONNECTSTRING)) {
                            for (int i = 0; i < participants.length; i++) {
                                if (participants[i] != null) {
                                    if (participants[i].getDisplayName().equals(splitSingleParticipantString[1])) {
                                        if (participants[i].isActive()) {
                                            setParticipantOffline(splitSingleParticipantString[1]);
                                            changeStatusBool = true;
                                        }
                                        break;
                                    }
                                }
                            }
                        } else {
                            // counterOnline counts tokens, so a player listed twice would count
                            // twice.
                            counterOnline++;
                        }
                    }
                }

                // A seated player whose name no longer appears in any token has left the info, so
                // it is marked offline too.
                for (int i = 0; i < participants.length; i++) {
                    if (participants[i] != null) {
                        if (participants[i].getDisplayName() != null) {
                            if (!participants[i].getDisplayName().equals("")) {
                                boolean trovato = false;
                                for (String token : splitString) {
                                    String[] splitSingleParticipantString = token.split(Pattern.quote(SEPARATOR2));
                                    if (splitSingleParticipantString.length >= 3) {
                                        if (participants[i].getDisplayName().equals(splitSingleParticipantString[1])) {
                                            trovato = true;
                                            break;
                                        }
                                    }
                                }
                                if (!trovato) {
                                    setParticipantOffline(participants[i].getDisplayName());
                                    changeStatusBool = true;
                                }
                            }
                        }
                    }
                }
                DebugLog.log("GoogleGameManager updateParticipants counterOnlinePreAggiornamento: " + counterOnlinePreAggiornamento);
                DebugLog.log("GoogleGameManager updateParticipants counterOnline: " + counterOnline);
                DebugLog.log("GoogleGameManager updateParticipants changeStatusBool: " + changeStatusBool);
                // Example: one player online before and two tokens with "1" now means a player
                // came back, so nothing is torn down.
                if (counterOnlinePreAggiornamento > 0) {
                    if (counterOnline > counterOnlinePreAggiornamento) {
                        return;
                    }
                }

                // No one went offline, so the game continues.
                if (!changeStatusBool) {
                    return;
                }

                // gameStarted is always true in this branch, so the test reduces to fewer than
                // two online players. For example, three tokens with status "1" keep the game
                // going, but only one cancels it and removes the shared game node.
                if ((gameStarted || friendMatchPending) && counterOnline < 2) {
                    try {
                        cancelGame(false);
                        multiplayerGameId = "";
                        gameStarted = false;
                        if (gameReference != null) {
                            gameReference.removeValue();
                            gameReference = null;
                        }
                        return;
                    } catch (Exception e) {
                        Log.e("Scopa", "Exception GoogleGameManager updateParticipants gameStartBoolean true");
                        e.printStackTrace();
                        return;
                    }
                }
                else if (!gameStarted && !friendMatchPending && invitedPlayersCount <= counterOnline) {
                    // Before the start, with no friend match pending, the game is dropped once the
                    // invited count is no greater than the number of players online.
                    try {
                        cancelGame(false);
                        multiplayerGameId = "";
                        gameStarted = false;
                        if (gameReference != null) {
                            gameReference.removeValue();
                            gameReference = null;
                        }
                        return;
                    } catch (Exception e) {
                        Log.e("Scopa", "Exception GoogleGameManager updateParticipants gameStartBoolean true");
                        e.printStackTrace();
                        return;
                    }
                }
                return;
            } else {
                // Before the start the slots are rebuilt from scratch in token order, so each seat
                // follows the order of the info string.
                for (int i = 0; i < participants.length; i++) {
                    participants[i] = null;
                }
            }
            List<String> lista = new ArrayList<>();
            DebugLog.log("GoogleGameManager updateParticipants participants: " + participantsString);
            DebugLog.log("GoogleGameManager updateParticipants SEPARATOR: " + SEPARATOR);
            if (participantsString.indexOf(SEPARATOR) >= 0) {
                String splitString[] = participantsString.split(SEPARATOR);
                DebugLog.log("GoogleGameManager updateParticipants splitString.length: " + splitString.length);
                DebugLog.log("GoogleGameManager updateParticipants displayNamePlayersInvited.size(): " + invitedPlayerNames.size());
                DebugLog.log("GoogleGameManager updateParticipants invitedPlayersDatabaseValue: " + invitedPlayersCount);

                // The room is full with as many tokens as getMaxPlayers, or with as many tokens as
                // a positive invited count.
                if (splitString.length == getMaxPlayers()) {
                    gameStarted = true;
                } else {
                    if (invitedPlayersCount > 0) {
                        if (invitedPlayersCount == splitString.length) {
                            gameStarted = true;
                        }
                    }
                }

                DebugLog.log("GoogleGameManager updateParticipants gameStartBoolean: " + gameStarted);

                if (getMaxPlayers() > 2) {
                    if (gameStarted) {
                        if ((getActivityContext() != null) && (getActivityContext().getApplication() != null)) {
                            ((CustomApplication) getActivityContext().getApplication()).stopCloseRoomForTimeoutTimer("updateParticipants");
                        }
                    } else {
                        if (splitString.length > 1 && getActivityContext() != null) {
                            if (!((CustomApplication) getActivityContext().getApplication()).isCloseRoomForTimeoutActive()) {
                                if ((getActivityContext() != null) && (getActivityContext().getApplication() != null)) {
                                    ((CustomApplication) getActivityContext().getApplication()).startCloseRoomForTimeoutTimer("updateParticipants");
                                }
                            }
                        }
                    }
                }

                // counter is both the slot index and the seat, so the first token takes slot 0.
                int counter = 0;
                for (String token : splitString) {
                    DebugLog.log("GoogleGameManager updateParticipants token: " + token);
                    DebugLog.log("GoogleGameManager updateParticipants counter: " + counter);
                    addParticipantMultiplayer(counter, token);
                    counter++;
                    DebugLog.log("GoogleGameManager updateParticipants getDisplayNameUserPlayer: " + getDisplayNameUserPlayer());
                    // The entry gets "_1" when the token's display name is this user's and "_0"
                    // otherwise. For example "x_Bob_1" becomes "x_Bob_1_1" for user Bob.
                    String value = (participants[counter - 1] != null && getDisplayNameUserPlayer().equals(participants[counter - 1].getDisplayName())) ? "1" : "0";
                    String tokenNuovo = token + SEPARATOR2 + value;
                    DebugLog.log("GoogleGameManager updateParticipants token modificato: " + tokenNuovo);
                    lista.add(tokenNuovo);
                }

                // seedRoom runs once per match and starts role assignment and the shared seed.
                if (gameStarted) {
                    seedRoom();
                }
            } else {
                // A single token means only the first player is in, so any close-room timer is
                // stopped.
                if ((getActivityContext() != null) && (getActivityContext().getApplication() != null)) {
                    ((CustomApplication) getActivityContext().getApplication()).stopCloseRoomForTimeoutTimer("updateParticipants");
                }
                // The whole string is the only token and goes to slot 0.
                addParticipantMultiplayer(0, participantsString);

                String value = (participants[0] != null && getDisplayNameUserPlayer().equals(participants[0].getDisplayName())) ? "1" : "0";
                String nextOpponentNameTemp = participantsString + SEPARATOR2 + value;
                lista.add(nextOpponentNameTemp);
            }
            DebugLog.log("GoogleGameManager updateParticipants lista: " + lista);
            if (getActivityContext() != null) {
                getActivityContext().updateParticipantsList(lista);
            }
            // An empty list cancels the game as an explicit leave and clears its id.
            if (lista.size() == 0) {
                cancelGame(true);
                multiplayerGameId = "";
                gameStarted = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Retries until the counter reaches 10, then resets it.
    public final void abortReadyToPlay() {
        try {
            DebugLog.log("GoogleGameManager abortReadyToPlay removeGameBoolean: " + removeGame);
            DebugLog.log("GoogleGameManager abortReadyToPlay counterAbortAddReadyToPlay: " + addReadyToPlayCounter);
            // The retry timer here is a static method of CustomApplication, unlike most other
            // retry timers in this class.
            if (++addReadyToPlayCounter == 10) {
                addReadyToPlayCounter = 0;
            } else {
                CustomApplication.startAbortReadyToPlayTimer();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tells every invitee of a waiting invitation game that this player withdrew; each gets its
     * own notification addressed by name. When the app is being closed, every notification also
     * carries all invitee names joined by "_".
     */
    public void declineInvitePlayerToPlay() {
        String SEPARATOR = "_";
        String SEPARATOR2 = " - ";

        try {
            DebugLog.log("GoogleGameManager declineInvitePlayerToPlay displayNamePlayersInvited: " + invitedPlayerNames);
            // Once the game has started, no invitee is told.
            if (gameStarted) {
                return;
            }

            if ((invitedPlayerNames == null) || (invitedPlayerNames.size() == 0)) {
                return;
            }

            String declineOtherSinglePlayerString;
            String declineOtherPlayerString = "";
            // declineKillApp is set from declineInvite's killApp. Only then is the combined list
            // built; otherwise every notification carries an empty list.
            if (declineKillApp) {
                for (String displayNameSinglePlayerInvited : invitedPlayerNames) {
                    if (!declineOtherPlayerString.equals("")) {
                        declineOtherPlayerString += SEPARATOR;
                    }
                    // Example: "a - Bob" contributes Bob, and a plain "Carl" contributes Carl;
                    // with both the list is "Bob_Carl".
                    if (displayNameSinglePlayerInvited.trim().contains(SEPARATOR2)) {
                        String splitString[] = displayNameSinglePlayerInvited.trim().split(SEPARATOR2);
                        declineOtherPlayerString += splitString[1];
                    } else {
                        declineOtherPlayerString += displayNameSinglePlayerInvited.trim();
                    }
                    DebugLog.log("GoogleGameManager declineInvitePlayerToPlay killAppdeclineOtherPlayerString: " + declineOtherPlayerString);
                }
            }

            for (String displayNamePlayerInvited : invitedPlayerNames) {
                if (displayNamePlayerInvited.trim().contains(SEPARATOR2)) {
                    String splitString[] = displayNamePlayerInvited.trim().split(SEPARATOR2);
                    declineOtherSinglePlayerString = splitString[1];
                } else {
                    declineOtherSinglePlayerString = displayNamePlayerInvited.trim();
                }
                DebugLog.log("GoogleGameManager declineInvitePlayerToPlay displayNameSinglePlayer: " + declineOtherSinglePlayerString);
                // sendDeclineNotification skips this user's own name and an empty game id, so a
                // cleared multiplayerGameId sends nothing.
                sendDeclineNotification(declineOtherSinglePlayerString, multiplayerGameId, declineOtherPlayerString);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers this player once in the online users list under its display name, with its first
     * name and the current time; queryUserOnlineInvited later searches by that time. While
     * lastGameId is set, nothing is written, so later calls do not refresh the time.
     */
    public void updateUserOnline(String methodName) {
        try {
            DebugLog.log("GoogleGameManager updateUserOnline sorgente: " + methodName);
            DebugLog.log("GoogleGameManager updateUserOnline idUserOnlineString: " + lastGameId);
            DebugLog.log("GoogleGameManager updateUserOnline isAuthFirebase: " + isFirebaseAuthenticated());
            // Only an unregistered device writes; removeUserOnline clears lastGameId to allow a
            // new entry.
            if ((lastGameId == null) || (lastGameId.equals(""))) {
                if (!isFirebaseAuthenticated()) {
                    return;
                }
                // lastGameId is set before the reference check, so with a null
                // onlineUsersReference later calls also skip the write. An empty userDisplayName
                // leaves it empty and a later call tries again.
                lastGameId = userDisplayName;
                if (onlineUsersReference != null) {
                    if ((lastGameId != null) && (!lastGameId.equals(""))) {
                        onlineUsersReference.child(lastGameId).child("displayName").setValue(displayName);
                        onlineUsersReference.child(lastGameId).child("time").setValue(System.currentTimeMillis());
                        DebugLog.log("GoogleGameManager updateUserOnline idUserOnlineString: " + lastGameId);
                    }
                }

            }
        } catch (Exception e) {
            Log.e("Scopa", "Exception GoogleGameManager updateUserOnline");
            e.printStackTrace();
        }
    }

    /**
     * Retry step for closeRoomForTimeout; it does nothing once the game is removed and gives up on
     * the tenth failure.
     */
    public final void abortCloseRoomForTimeout() {
        try {
            DebugLog.log("GoogleGameManager abortCloseRoomForTimeout counterAbortCloseRoomForTimeout: " + closeRoomCounter);
            DebugLog.log("GoogleGameManager abortCloseRoomForTimeout removeGameBoolean: " + removeGame);
            if (removeGame) {
                return;
            }
            if (++closeRoomCounter == 10) {
                closeRoomCounter = 0;
            } else {
                if ((getActivityContext() != null) && (getActivityContext().getApplication() != null)) {
                    ((CustomApplication) getActivityContext().getApplication()).startAbortCloseRoomForTimeoutTimer();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
   }

    /**
     * Leaves a waiting invitation: drops the pending invite, notifies the invitees, leaves the
     * game and optionally closes the app. declineInvitePlayerToPlay runs before deleteMe, because
     * the info removal inside deleteMe can clear multiplayerGameId, which the notifications carry.
     */
    public void declineInvite(boolean killApp) {
        try {
            if (removeGame) {
                return;
            }
            // Stored before declineInvitePlayerToPlay, which reads it to decide whether to attach
            // the list of invitees.
            declineKillApp = killApp;
            getInstance().removeInvite();
            getInstance().declineInvitePlayerToPlay();
            // Always an explicit leave, so the activity's dialogs are closed as well.
            getInstance().deleteMe(true);
            if (killApp) {
                if (getActivityContext() != null) {
                    getActivityContext().closeApp();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the "livelloDiGioco" saved game, creating it if missing with the most recently
     * modified copy winning a conflict. It reads the bytes as a decimal string and passes the
     * number to LeaderboardManager.setLevel. An empty or non-numeric snapshot leaves the level as
     * it is; opening failures go to the activity's Google error handler.
     */
    public final void loadLivelloSnapshot() {
        final SnapshotsClient mSnapshotsClient;
        final boolean CREATE_IF_MISSING = true;
        final int CONFLICT_POLICY = com.google.android.gms.games.SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED;
        String mUniqueName = "livelloDiGioco";

        Task<SnapshotsClient.DataOrConflict<Snapshot>> mOpenTask;

        try {
            if (getActivityContext() == null) {
                return;
            }
            // Without a Google account no snapshot client can be built.
            if (GoogleSignIn.getLastSignedInAccount(getActivityContext()) == null) {
                return;
            }
            mSnapshotsClient = Games.getSnapshotsClient(getActivityContext(), GoogleSignIn.getLastSignedInAccount(getActivityContext()));

            if (mSnapshotsClient == null) {
               return;
            }
            mOpenTask = mSnapshotsClient.open(mUniqueName, CREATE_IF_MISSING, CONFLICT_POLICY);
            // The failure listener only reports; continueWith still runs afterwards and getResult
            // then throws inside its try.
            mOpenTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    DebugLog.log("GoogleGameManager loadLivelloSnapshot onFailure");
                    Log.e("NOTIFICATION TAG", "Error while opening Snapshot.", e);
                    if (getActivityContext() != null) {
                        getActivityContext().handleGoogleError(true, "GoogleGameManager loadLivelloSnapshot onFailure");
                    }
                }
            }).continueWith(new Continuation<SnapshotsClient.DataOrConflict<Snapshot>, byte[]>() {
                @Override
                public byte[] then(Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
                    Snapshot snapshot = null;
                    byte [] bytesSnapshot = null;

                    try {
                        if (task == null) {
                            return null;
                        }
                        if (task.getResult() != null) {
                            snapshot = task.getResult().getData();
                            if (snapshot == null) {
                                return null;
                            }
                            bytesSnapshot = snapshot.getSnapshotContents().readFully();
                            // Closed once read, so that the next open of it succeeds.
                            mSnapshotsClient.discardAndClose(snapshot);
                        }
                    } catch (Exception e) {
                        Log.e("Scopa", "Exception GoogleGameManager executeLivelloGameSaving");
                        e.printStackTrace();
                    }

                    return bytesSnapshot;
                }
            }).addOnSuccessListener(new OnSuccessListener<byte[]>() {
                @Override
                public void onSuccess(byte[] bytes) {
                    long valoreLong = 0;
                    String valoreString = "";
                    try {
                        DebugLog.log("GoogleGameManager loadSnapshot bytes: " + bytes);
                        if (bytes != null) {
                            if (bytes.length > 0) {
                                // A newly created snapshot is empty, so valoreString stays "" and
                                // no level is set.
                                valoreString = new String(bytes);
                                DebugLog.log("GoogleGameManager loadLivelloSnapshot valoreString: *" + valoreString + "*");
                            }
                        }
                        if (!valoreString.equals("")) {
                            try {
                                // Example: bytes of "12" set level 12, while "abc" fails to parse
                                // and leaves the level unchanged.
                                valoreLong = Long.parseLong(valoreString);
                                LeaderboardManager.getInstance().setLevel(valoreLong);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        DebugLog.log("GoogleGameManager loadLivelloSnapshot valoreLong: " + valoreLong);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            Log.e("Scopa", "Exception GoogleGameManager loadLivelloSnapshot");
            e.printStackTrace();
        }
   }

   /**
    * Retry step for declineInvitePlayer; on the tenth failure it gives up and closes the waiting
    * dialog if it is showing.
    */
   public final void abortDeclineInvitePlayer() {
        try {
            DebugLog.log("GoogleGameManager abortDeclineInvitePlayer removeGameBoolean: " + removeGame);
            DebugLog.log("GoogleGameManager abortDeclineInvitePlayer counterAbortDeclineInvitePlayer: " + declineCounter);
            if (++declineCounter == 10) {
                declineCounter = 0;
                if (getActivityContext() != null) {
                    if (getActivityContext().isWaitingDialogShowing()) {
                        getActivityContext().dismissWaitingDialog();
                    }
                }
            } else {
                CustomApplication.startAbortDeclineInvitePlayersTimer();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Frees this player's place in the matchmaker value of a game that never started. The leading
     * count is decremented; at 0 the value becomes "none", so the next searcher creates a fresh
     * game, and otherwise it is rewritten with this player's name. A value for another game
     * commits unchanged.
     */
    public void deleteMMatchMaker() {
        String SEPARATOR = "_scopa_";
        try {
            // A started game has already reset its matchmaker slot to "none" when it filled, so
            // nothing is freed.
            if (gameStarted) {
                return;
            }

            if (currentMatchKey == null) {
                return;
            }

            if (multiplayerGameId.equals("")) {
                return;
            }

            if (matchmakerReference == null) {
                return;
            }
            // The game this player leaves: leaving clears multiplayerGameId before the
            // transaction runs.
            final String leftGameId = multiplayerGameId;
            matchmakerReference.runTransaction(new Transaction.Handler() {
                // Whether the run that commits takes the count to zero.
                boolean countEnded;

                @Override
                public Transaction.Result doTransaction(MutableData mutableData) {
                    String matchmakingTransactionString;
                    String splitString[];
                    int contatore;
                    // Reset on each run, since Firebase may call doTransaction more than once and
                    // only the last run commits.
                    countEnded = false;
                    try {
                        if (getActivityContext() != null) {
                            if (getActivityContext().getApplication() != null) {
                                ((CustomApplication) getActivityContext().getApplication()).stopDeleteMMatchMakerTimer();
                            }
                        }
                        DebugLog.log("GoogleGameManager deleteMMatchMaker doTransaction mutableData: " + mutableData);
                        DebugLog.log("GoogleGameManager deleteMMatchMaker doTransaction idGameMultiplayerString: " + multiplayerGameId);
                        DebugLog.log("GoogleGameManager deleteMMatchMaker doTransaction nextMatchmaker: " + currentMatchKey);
                        if (mutableData != null) {
                            // A null current value, which may be the locally cached one of the
                            // first run, commits unchanged; Firebase then runs this again on the
                            // server's value.
                            if (mutableData.getValue(String.class) != null) {
                                // A matchmaker value that no longer names this game belongs to a
                                // newer room and is left as it is.
                                if(mutableData.getValue(String.class).indexOf(leftGameId) != -1) {
                                    matchmakingTransactionString = mutableData.getValue(String.class);
                                    splitString = matchmakingTransactionString.split(SEPARATOR);
                                    if (splitString.length >= 3) {
                                        try {
                                            contatore = Integer.parseInt(splitString[0]);
                                            contatore--;
                                            // Trace: "2_scopa_k_scopa_Ann" for game k gives
                                            // "1_scopa_k_scopa_<me>", and "1_scopa_k_scopa_Ann"
                                            // gives "none".
                                            if (contatore == 0) {
                                                matchmakingTransactionString = "none";
                                            } else {
                                                matchmakingTransactionString = contatore + SEPARATOR + leftGameId + SEPARATOR + getDisplayNameUserPlayer();
                                            }
                                            mutableData.setValue(matchmakingTransactionString);
                                            countEnded = contatore == 0;
                                        }
                                        catch (Exception e) {
                                            return Transaction.abort();
                                        }
                                    }
                                }
                            }
                            return Transaction.success(mutableData);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return Transaction.abort();
                }

                @Override
                public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                    try {
                        DebugLog.log("GoogleGameManager deleteMMatchMaker onComplete committed: " + committed);

                        if (committed) {
                            deleteMatchMakerCounter = 0;
                            // When the count reached 0 and the game left is not currentMatchKey,
                            // the online-users entry keyed by that game id is removed.
                            if (countEnded && !leftGameId.equalsIgnoreCase(currentMatchKey)) {
                                if (onlineUsersReference != null
                                        && onlineUsersReference.child(leftGameId) != null) {
                                    onlineUsersReference.child(leftGameId).removeValue();
                                }
                            }
                        } else {
                            checkAbort(multiplayerGameId, -1, 0);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            Log.e("Scopa", "Exception GoogleGameManager deleteMMatchMaker");
            e.printStackTrace();
        }
   }

    /**
     * Opens and reads "sfidanti" the same way as loadLivelloSnapshot. The text, possibly empty,
     * goes to ChallengerManager.storeChallengersString; failures are only logged.
     */
    public final void loadSfidantiSnapshot() {
        final SnapshotsClient mSnapshotsClient;
        final boolean CREATE_IF_MISSING = true;
        final int CONFLICT_POLICY = com.google.android.gms.games.SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED;
        String mUniqueName = "sfidanti";

        Task<SnapshotsClient.DataOrConflict<Snapshot>> mOpenTask;

        try {
            if (getActivityContext() == null) {
                return;
            }
            if (GoogleSignIn.getLastSignedInAccount(getActivityContext()) == null) {
                return;
            }
            mSnapshotsClient = Games.getSnapshotsClient(getActivityContext(), GoogleSignIn.getLastSignedInAccount(getActivityContext()));

            if (mSnapshotsClient == null) {
                return;
            }
            mOpenTask = mSnapshotsClient.open(mUniqueName, CREATE_IF_MISSING, CONFLICT_POLICY);
            mOpenTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    DebugLog.log("GoogleGameManager loadSfidantiSnapshot onFailure");
                    Log.e("NOTIFICATION TAG", "Error while opening Snapshot.", e);
                }
            }).continueWith(new Continuation<SnapshotsClient.DataOrConflict<Snapshot>, byte[]>() {
                @Override
                public byte[] then(Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
                    Snapshot snapshot = null;
                    byte [] bytesSnapshot = null;

                    if (task == null) {
                        return null;
                    }
                    if (task.getResult() != null) {
                        snapshot = task.getResult().getData();
                        if (snapshot == null) {
                            return null;
                        }
                        try {
                            bytesSnapshot = snapshot.getSnapshotContents().readFully();
                            mSnapshotsClient.discardAndClose(snapshot);
                        } catch (IOException e) {
                            Log.e("NOTIFICATION TAG", "Error while reading Snapshot.", e);
                            DebugLog.log("GoogleGameManager loadSfidantiSnapshot continueWith null");
                            return null;
                        }
                    }
                    return bytesSnapshot;
                }
            }).addOnSuccessListener(new OnSuccessListener<byte[]>() {
                @Override
                public void onSuccess(byte[] bytes) {
                    String valoreString;

                    try {
                        valoreString = "";
                        DebugLog.log("GoogleGameManager loadSfidantiSnapshot bytes: " + bytes);
                        if (bytes != null) {
                            if (bytes.length > 0) {
                                valoreString = new String(bytes);
                            }
                        }
                        DebugLog.log("GoogleGameManager loadSfidantiSnapshot sfidantiString: " + valoreString);
                        ChallengerManager.getInstance().storeChallengersString(CustomApplication.getAppContext(), valoreString);
                    } catch (Exception e) {
                        Log.e("Scopa", "Exception GoogleGameManager loadSfidantiSnapshot addOnSuccessListener");
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            Log.e("Scopa", "Exception GoogleGameManager loadSfidantiSnapshot");
            e.printStackTrace();
        }
    }

    /**
     * Retry step for deleteMMatchMaker; it gives up on the tenth failure.
     */
    public final void abortDeleteMMatchMaker() {
        try {
            DebugLog.log("GoogleGameManager abortDeleteMMatchMaker " + deleteMatchMakerCounter);
            if (++deleteMatchMakerCounter == 10) {
                deleteMatchMakerCounter = 0;
            } else {
                if ((getActivityContext() != null) && (getActivityContext().getApplication() != null)) {
                    ((CustomApplication) getActivityContext().getApplication()).startDeleteMMatchMakerTimer();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaves the current game at most once, because removeGame blocks repeat calls. Order:
     * cancelGame detaches the lobby listeners, the matchmaker place is freed if the game never
     * started, and this player is removed from info, which then moves on to any pending friend
     * match.
     */
    public void deleteMe(boolean richiestaEsplicitaDiabbandonoPartita) {
        try {
            DebugLog.log("GoogleGameManager deleteMe 1 removeGameBoolean: " + removeGame);
            DebugLog.log("GoogleGameManager deleteMe 1 gameStartBoolean: " + gameStarted);
            DebugLog.log("GoogleGameManager deleteMe 1 richiestaEsplicitaDiabbandonoPartita" + richiestaEsplicitaDiabbandonoPartita);
            if (removeGame) {
                return;
            }
            // This device leaves: cancelGame tells it of no match ended by the other side.
            removeGame = true;
            cancelGame(richiestaEsplicitaDiabbandonoPartita);
            DebugLog.log("GoogleGameManager deleteMe 2 gameStartBoolean: " + gameStarted);
            // Read after cancelGame has run, so its effect on gameStarted counts. Matchmaker
            // cleanup applies only to games that never started.
            if (!gameStarted) {
                deleteMMatchMaker();
            }
            // The explicit-leave flag goes on to deleteParticipant as its killApp argument.
            deleteMeInInfo(richiestaEsplicitaDiabbandonoPartita);
        } catch (Exception e) {
            Log.e("Scopa", "Exception GoogleGameManager deleteMe");
            e.printStackTrace();
        }
    }

    /**
     * Sends one decline message to a player's topic. Nothing is sent to this player itself, to a
     * blank name or without a game id. A non-empty list goes in displayNamePlayerKillApp.
     */
    public void sendDeclineNotification(String displayNamePlayer, String gameId, String killAppConfirmMessage) {
        try {
            DebugLog.log("GoogleGameManager deleteNotification displayNamePlayersInvited: " + invitedPlayerNames);
            DebugLog.log("GoogleGameManager deleteNotification displayNamePlayer: " + displayNamePlayer);
            DebugLog.log("GoogleGameManager deleteNotification idGameMultiplayerStringParam: " + gameId);
            DebugLog.log("GoogleGameManager deleteNotification getDisplayNameUserPlayer(): " + getDisplayNameUserPlayer());
            DebugLog.log("GoogleGameManager deleteNotification killAppdeclineOtherPlayerString: " + killAppConfirmMessage);

            if (displayNamePlayer == null || displayNamePlayer.equals("") || displayNamePlayer.equals(getDisplayNameUserPlayer()) ||
                    gameId == null || gameId.equals("")) {
                return;
            }

            // The topic follows the "scopa" plus display name pattern that
            // firebaseMessagingSubscribeToTopic subscribes to.
            String receiverToken = "/topics/scopa" + displayNamePlayer;
            JSONObject message = new JSONObject();
            JSONObject data = new JSONObject();
            JSONObject android = new JSONObject();

            try {
                data.put("idGame", gameId);
                data.put("declineInvitePlayerToPlay", getDisplayNameUserPlayer());
                if (killAppConfirmMessage != null && !killAppConfirmMessage.equals("")) {
                    data.put("displayNamePlayerKillApp", killAppConfirmMessage);
                }

                android.put("priority", "high");
                android.put("ttl", "1800s");

                message.put("to", receiverToken);
                message.put("data", data);
                message.put("android", android);
            } catch (JSONException e) {
                Log.e("NOTIFICATION TAG", "onCreate: " + e.getMessage());
            }

            sendNotification(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the match once the waiting room is complete. waitingRoomHandled is set before any
     * other work, so a repeated or re-entrant call returns at once.
     */
    public void handleWaitingRoom(boolean rivincitaPartita, boolean addUserPlayerInRoom) {
        // Entered from initRandomFromGameTime with addUserPlayerInRoom true.
        try {
            DebugLog.log("GoogleGameManager managerRcWaitingRoom managerRcWaitingRoomBool: " + waitingRoomHandled);

            if (waitingRoomHandled) {
                return;
            }

            waitingRoomHandled = true;
            // The match counts as started from here, even if this method then leaves the game.
            gameStarted = true;

            DebugLog.log("GoogleGameManager managerRcWiatingRoom rivincitaPartita: " + rivincitaPartita);
            // random comes from the game's time in initRandomFromGameTime; without it the deal
            // could not match the other device's.
            if (random == null) {
                deleteMe(true);
                return;
            }

            // Both devices seed Random with the same time, so this first nextLong gives both the
            // same card seed.
            GameStateManager.getInstance().setMultiplayerSeed("" + random.nextLong());
            DebugLog.log("GoogleGameManager managerRcWiatingRoom seed: " + GameStateManager.getInstance().getStateStore().getString("seed_carte_multiplayer"));
            DebugLog.log("GoogleGameManager managerRcWiatingRoom meParticipantMultiplayer != null? " + (localParticipant != null));

            // Marking this device online lets the turn logic treat it as present from the start.
            if (localParticipant == null) {
                localParticipant = getParticipantByPosition((byte) 1);
            }

            if (localParticipant != null) {
                localParticipant.setActive(true);
            }

            DebugLog.log("GoogleGameManager managerRcWiatingRoom POSIZIONE_MASTER: " + GameStateManager.getInstance().getStateStore().getInt("posizione_master"));
            for (int index = 0; index < participants.length; index++) {
                if (participants[index] == null) {
                    continue;
                }

                DebugLog.log("GoogleGameManager managerRcWiatingRoom index: " + index);
                DebugLog.log("GoogleGameManager managerRcWiatingRoom display name: " + participants[index].getDisplayName());
                DebugLog.log("GoogleGameManager managerRcWiatingRoom position table: " + TableUtils.getTablePosition((byte) participants[index].getIndex()));
                DebugLog.log("GoogleGameManager managerRcWiatingRoom online: " + participants[index].isActive());
                DebugLog.log("GoogleGameManager managerRcWiatingRoom seed: " + participants[index].getSessionId());
                DebugLog.log("GoogleGameManager managerRcWiatingRoom carte distribuite: " + GameStateManager.getInstance().getStateStore().getInt("progressivo_carta"));
            }

            // When the application says a wait screen is due, only that screen and the participant
            // list are shown, and the match is not started here.
            if (getActivityContext() != null && getActivityContext().getApplication() != null && ((CustomApplication) getActivityContext().getApplication()).shouldShowWait()) {
                if (getActivityContext() != null) {
                    getActivityContext().showWaitFragment();
                }

                updateWaitingRoom();
                return;
            }

            // With a player added, this device's entries and the list are refreshed before the
            // match starts.
            if (addUserPlayerInRoom) {
                setMyInfoPlayerValue();
                updateWaitingRoom();

                // Invitees who never joined get a decline notification for this game.
                if (invitedPlayerNames != null && invitedPlayerNames.size() > 0) {
                    for (int i = 0; i < invitedPlayerNames.size(); i++) {
                        DebugLog.log("GoogleGameManager managerRcWaitingRoom players: " + invitedPlayerNames.get(i));

                        boolean playerFound = false;

                        for (int j = 0; !playerFound && j < participants.length; j++) {
                            if (participants[j] != null && participants[j].getDisplayName().equals(invitedPlayerNames.get(i))) {
                                playerFound = true;
                            }
                        }

                        if (!playerFound) {
                            sendDeclineNotification(invitedPlayerNames.get(i), multiplayerGameId, "");
                        }
                    }
                }
            }

            DebugLog.log("GoogleGameManager managerRcWiatingRoom GIOCATORE_MAZZIERE: " + TableUtils.getTablePosition(GameStateManager.getInstance().getStateStore().getInt("giocatore_mazziere").byteValue()));
            // true when the dealer's table position maps to this device (local position 1).
            boolean mazziere = TableUtils.toLocalPosition(GameStateManager.getInstance().getStateStore().getInt("giocatore_mazziere").byteValue()) == 1;

            // The dealing device starts the deal timer and every other device goes to
            // giocaMultiplayer. With a player added, the dealer is the one at posizione_master;
            // otherwise giocatore_mazziere decides.
            if ((addUserPlayerInRoom && localParticipant != null && localParticipant.getIndex() == GameStateManager.getInstance().getStateStore().getInt("posizione_master").intValue()) ||
                    (!addUserPlayerInRoom && mazziere)) {

                if (getActivityContext() != null && getActivityContext().getApplication() != null) {
                    DebugLog.log("GoogleGameManager managerRcWiatingRoom play startSmazzataForMasterMultiplayerCountDownTimer");
                    ((CustomApplication) getActivityContext().getApplication()).startSmazzataForMasterTimer();
                    return;
                }
            } else if (getActivityContext() != null) {
                DebugLog.log("GoogleGameManager managerRcWiatingRoom play giocaMultiplayer");
                getActivityContext().giocaMultiplayer();
                return;
            }

            DebugLog.log("GoogleGameManager managerRcWiatingRoom deleteMe");
            // Reached when the dealer branch finds no activity; this device then leaves the game.
            deleteMe(addUserPlayerInRoom);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("Scopa", "GoogleGameManager managerRcWaiting errore: " + e.getMessage());
            // Any exception while starting leaves the game explicitly.
            deleteMe(true);
        }
    }

    /**
     * Retry step for findMatchOnline. It does nothing once the game is removed; on the tenth
     * failure it gives up and closes all dialogs.
     */
    public final void abortFindMatchOnline(String modalitaScopa) {
        try {
            DebugLog.log("GoogleGameManager abortFindMatchOnline counterAbortTransaction: " + abortFindMatchCounter);
            if (removeGame) {
                return;
            }

            if (++abortFindMatchCounter == 10) {
                abortFindMatchCounter = 0;
                if (getActivityContext() != null) {
                    getActivityContext().dismissAllDialogs();
                }
            } else {
                if (getActivityContext() != null && getActivityContext().getApplication() != null) {
                    ((CustomApplication) getActivityContext().getApplication()).startMatchMakerRunTransactionTimer();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Retry step for deleteParticipantInInfo, carrying the same table position; it gives up on the
     * tenth failure.
     */
    public final void abortDeleteParticipantInInfo(final int numberDelParticipant) {
        try {
            DebugLog.log("GoogleGameManager abortDeleteParticipantInInfo " + abortDeleteParticipantCounter);
            if (++abortDeleteParticipantCounter == 10) {
                abortDeleteParticipantCounter = 0;
            } else {
                if (getActivityContext() != null && getActivityContext().getApplication() != null) {
                    ((CustomApplication) getActivityContext().getApplication()).startDeleteParticipantInInfoTimer(numberDelParticipant);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Retry step for deleteMeInInfo. After the tenth failed removal it gives up, treats this
     * device as out of the game and moves on to any pending friend match, as a successful removal
     * would.
     */
    public final void abortDeleteMeInInfo(boolean isDecline) {
        try {
            DebugLog.log("GoogleGameManager abortDeleteMeInInfo " + abortDeleteMeCounter);
            if (++abortDeleteMeCounter == 10) {
                abortDeleteMeCounter = 0;

                gameStarted = false;
                multiplayerGameId = "";

                findFriendMatchOnline("abortDeleteMeInInfo");
            } else {
                DebugLog.log("GoogleGameManager abortDeleteMeInInfo getActivity() != null? " + (getActivityContext() != null));
                if (getActivityContext() != null && getActivityContext().getApplication() != null) {
                    ((CustomApplication) getActivityContext().getApplication()).startDeleteMeInInfoTimer(isDecline);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes this player from the game's info node. With no game id it only moves on to the
     * friend match. A started game with localPosition below 2, or an unstarted one with fewer than
     * two participants, has its whole node deleted. Otherwise a transaction rewrites info through
     * deleteParticipant, and every path ends in findFriendMatchOnline.
     */
    public void deleteMeInInfo(final boolean isDecline) {
        try {
            DebugLog.log("GoogleGameManager deleteMeInInfo idGameMultiplayerString: " + multiplayerGameId);
            // No game: nothing to remove, so only the pending friend match is handled.
            if (multiplayerGameId.equals("")) {
                gameStarted = false;
                multiplayerGameId = "";

                findFriendMatchOnline("deleteMeInInfo");
                return;
            }

            if (removeGame && gameStarted && localPosition < 2) {
                if (gamesReference != null && !multiplayerGameId.equals("")) {
                    if (gamesReference.child(multiplayerGameId) != null) {
                        gamesReference.child(multiplayerGameId).removeValue();
                    }
                }

                abortDeleteMeCounter = 0;
                gameStarted = false;
                multiplayerGameId = "";
                findFriendMatchOnline("deleteMeInInfo onComplete 1");
                return;
            }

            if (removeGame && !gameStarted) {
                int numberParticipants = 0;

                if (participants != null && participants.length > 0) {
                    for (int index = 0; index < participants.length; index++) {
                        if (participants[index] != null) {
                            numberParticipants++;
                        }
                    }

                    // Alone in an unstarted room: the whole game goes, with no info transaction.
                    if (numberParticipants < 2) {
                        if (gamesReference != null && !multiplayerGameId.equals("")) {
                            if (gamesReference.child(multiplayerGameId) != null) {
                                gamesReference.child(multiplayerGameId).removeValue();
                            }
                        }

                        abortDeleteMeCounter = 0;
                        gameStarted = false;
                        multiplayerGameId = "";
                        findFriendMatchOnline("deleteMeInInfo onComplete 1");
                        return;
                    }
                }
            }

            DebugLog.log("GoogleGameManager deleteMeInInfo mGamesReference != null: " + (gamesReference != null));

            // Firebase may run this handler more than once and may first pass a locally cached
            // null. A null commits unchanged, and Firebase then runs the handler again on the
            // server's value when it holds one.
            final String infoGameId = multiplayerGameId;
            // Each run stops the retry timer, since the attempt is in progress.
            gamesReference.child(infoGameId).child("info").runTransaction(new Transaction.Handler() {
                @Override
                public Transaction.Result doTransaction(MutableData mutableData) {
                    try {
                        if (getActivityContext() != null && getActivityContext().getApplication() != null) {
                            ((CustomApplication) getActivityContext().getApplication()).stopDeleteMeInInfoTimer();
                        }

                        DebugLog.log("GoogleGameManager deleteMeInInfo INFO_MULTIPLAYER_DB doTransaction: " + mutableData);
                        if (mutableData == null || mutableData.getValue(String.class) == null) {
                            return Transaction.success(mutableData);
                        }

                        String valoreSalvato = mutableData.getValue(String.class);
                        // deleteParticipant runs inside the transaction, so its local side
                        // effects, such as marking players offline, may happen on each retry.
                        String valoreDaAggiornare = deleteParticipant(valoreSalvato, getDisplayNameUserPlayer(), isDecline);

                        // A null or empty result means nobody is left at the table. The info is
                        // removed, and once that commits onComplete deletes the whole game node.
                        if (valoreDaAggiornare == null || valoreDaAggiornare.equals("")) {
                            DebugLog.log("GoogleGameManager deleteMeInInfo INFO_MULTIPLAYER_DB idGameMultiplayerString removeValue: " + multiplayerGameId);

                            // quindi il tavolo dovrà essere cancellato dal db perchè non c'è nessuno al suo interno
                            mutableData.setValue(null);
                        } else {
                            mutableData.setValue(valoreDaAggiornare);
                        }

                        return Transaction.success(mutableData);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return Transaction.abort();
                }

                @Override
                public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                    try {
                        DebugLog.log("GoogleGameManager deleteMeInInfo INFO_MULTIPLAYER_DB onComplete committed: " + committed);
                        if (committed) {
                            // A committed null means the last player has left, so the whole game
                            // node is deleted.
                            if (dataSnapshot != null && dataSnapshot.getValue() == null) {
                                gamesReference.child(infoGameId).removeValue();
                            }
                            abortDeleteMeCounter = 0;
                            gameStarted = false;
                            multiplayerGameId = "";
                            findFriendMatchOnline("deleteMeInInfo onComplete 1");
                        } else {
                            if (waitingRoomHandled && dataSnapshot != null) {
                                // Once the room has been handled, a missing info value on the
                                // fourth or later failure counts as done.
                                if (dataSnapshot.getValue() == null && abortDeleteMeCounter > 3) {
                                    abortDeleteMeCounter = 0;
                                    gameStarted = false;
                                    multiplayerGameId = "";
                                    findFriendMatchOnline("deleteMeInInfo onComplete 2");
                                    return;
                                }
                            }

                            checkAbort(multiplayerGameId, -1, 1);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            Log.e("Scopa", "Exception GoogleGameManager deleteMeInInfo");
            e.printStackTrace();
        }
    }

    /**
     * Opens the "statistics" saved game, creating it if missing, and passes its text, "" when
     * empty, to StatisticsStore.importStatistics.
     */
    public final void loadStatisticheSnapshot() {
        try {
            if (getActivityContext() == null || GoogleSignIn.getLastSignedInAccount(getActivityContext()) == null) {
                return;
            }

            // Get the SnapshotsClient from the signed in account.
            SnapshotsClient snapshotsClient = Games.getSnapshotsClient(getActivityContext(), GoogleSignIn.getLastSignedInAccount(getActivityContext()));

            // Create the snapshot if it does not exist yet.
            boolean createIfNotFound = true;

            // In the case of a conflict, the most recently modified version of this snapshot will be used.
            Task<SnapshotsClient.DataOrConflict<Snapshot>> openTask = snapshotsClient.open("statistics", createIfNotFound, SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED);

            openTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    DebugLog.log("GoogleGameManager loadStatisticheSnapshot onFailure");
                    Log.e("NOTIFICATION TAG", "Error while opening Snapshot.", e);
                }
            }).continueWith(new Continuation<SnapshotsClient.DataOrConflict<Snapshot>, byte[]>() {
                @Override
                public byte[] then(Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
                    if (task == null || task.getResult() == null) {
                        return null;
                    }

                    Snapshot snapshot = task.getResult().getData();

                    try {
                        if (snapshot == null) {
                            return null;
                        }

                        byte[] bytes = snapshot.getSnapshotContents().readFully();
                        snapshotsClient.discardAndClose(snapshot);
                        return bytes;
                    } catch (IOException e) {
                        Log.e("NOTIFICATION TAG", "Error while reading Snapshot.", e);

                        DebugLog.log("GoogleGameManager loadStatisticheSnapshot continueWith null");

                        return null;
                    }
                }
            }).addOnSuccessListener(new OnSuccessListener<byte[]>() {
                @Override
                public void onSuccess(byte[] bytes) {
                    try {
                        DebugLog.log("GoogleGameManager loadStatisticheSnapshot bytes: " + bytes);
                        String statisticheString = "";
                        if (bytes != null && bytes.length > 0) {
                            statisticheString = new String(bytes);
                        }

                        DebugLog.log("GoogleGameManager loadStatisticheSnapshot statisticheString: " + statisticheString);

                        // importStatistics receives "" for a newly created snapshot.
                        StatisticsStore.getInstance().importStatistics(CustomApplication.getAppContext(), statisticheString);
                    } catch (Exception e) {
                        Log.e("Scopa", "Exception GoogleGameManager loadStatisticheSnapshot addOnSuccessListener");
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            Log.e("Scopa", "Exception GoogleGameManager loadStatisticheSnapshot");
            e.printStackTrace();
        }
    }

    /**
     * Handles a property message of the form "property*value"; the "b" property carries a played card.
     *
     * @param participant Participant
     * @param message     String
     */
    public final synchronized void applyManagerProperty(String message, Participant participant) {
        try {
            DebugLog.log("GoogleGameManager managerProperty message: " + message);
            DebugLog.log("GoogleGameManager managerProperty participantMultiplayer != null: " + (participant != null));

            // Nothing is applied after this device has left the game.
            if (message == null || message.trim().equals("") ||
                    removeGame) {
                return;
            }

            message = message.trim();
            DebugLog.log("GoogleGameManager managerProperty info: " + message);

            // Without '*' there is no property name, so the message is ignored.
            int index = message.indexOf("*");
            if (index < 0) {
                return;
            }

            String property = message.substring(0, index);
            String result = message.substring(index + 1);

            if (property == null || property.trim().equals("")) {
                return;
            }

            property = property.trim();
            DebugLog.log("GoogleGameManager managerProperty property: " + property);
            DebugLog.log("GoogleGameManager managerProperty isPartitaFinita: " + GameStateManager.getInstance().getStateStore().isMatchFinished());

            if (result != null) {
                result = result.trim();
            }

            // Only property "b" is acted on; any other property is ignored.
            switch (property) {
                case "b":

                    if (result == null || result.trim().equals("")) {
                        return;
                    }

                    // A played card means the room is no longer in its ready state. gameId keeps
                    // the raw message so hasGameId can replay it.
                    setRoomReady(false);
                    gameId = lastMessage;

                    result = result.trim();
                    // Card fields are separated by ';', and fields 1, 0 and 2 go to
                    // onTopCardSelected in that order; "3;7;1" passes 7, 3, 1. Fewer than three
                    // fields are ignored, and non-numeric ones throw and are caught below.
                    String[] carta = result.split(Pattern.quote(";"));
                    if (carta == null || carta.length < 3) {
                        return;
                    }

                    if (getActivityContext() != null) {
                        // The card is applied only when an activity exists to play it.
                        GameStateManager.getInstance().onTopCardSelected(Byte.parseByte(carta[1]), Byte.parseByte(carta[0]), Byte.parseByte(carta[2]));
                        getActivityContext().playCard();
                    }

                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Log.e("Scopa", "Exception GameHelperManager managerProperty");
            e.printStackTrace();
        }
    }

    /**
     * Returns the info string with displayName removed, or "" when no game should remain. Before
     * the start it drops that player's token and refreshes the invite list. After the start it
     * syncs online flags, marks that player offline, rebuilds the string from the participants
     * array and cancels the game when this device left or one or fewer are online. It runs inside
     * transactions, so it may run more than once per change.
     */
    public final String deleteParticipant(String valuesString, String dipslayName, boolean killApp) {
        try {
            if (valuesString == null || valuesString.equals("") ||
                    dipslayName == null || dipslayName.equals("")) {
                return valuesString;
            }

            String value = "";
            DebugLog.log("GoogleGameManager deleteParticipant devoEffettuareIlNextCardBool: " + killApp);
            DebugLog.log("GoogleGameManager deleteParticipant participants: " + valuesString);
            DebugLog.log("GoogleGameManager deleteParticipant gameStartBoolean: " + gameStarted);
            DebugLog.log("GoogleGameManager deleteParticipant displayNameParticipant: " + dipslayName);

            // Name not in the string: a started game keeps the value unchanged, while an unstarted
            // one returns "", which makes the callers delete info.
            if (valuesString.indexOf(dipslayName) == -1) {
                return gameStarted ? valuesString : "";
            }

            if (gameStarted) {
                String[] splitString = valuesString.split("_scopa_");
                DebugLog.log("GoogleGameManager deleteParticipant splitString.length: " + splitString.length);

                //ogni token è fatto così: playerName + "_" + displayName + "_" + isOnline()
                for (String splitSingleParticipantString : splitString) {
                    DebugLog.log("GoogleGameManager deleteParticipant token: " + splitSingleParticipantString);
                    String[] splitSingleParticipant = splitSingleParticipantString.split(Pattern.quote("_"));

                    if (splitSingleParticipant.length < 3) {
                        continue;
                    }

                    DebugLog.log("GoogleGameManager deleteParticipant splitSingleParticipantString[0]: " + splitSingleParticipant[0]);
                    DebugLog.log("GoogleGameManager deleteParticipant splitSingleParticipantString[1]: " + splitSingleParticipant[1]);
                    DebugLog.log("GoogleGameManager deleteParticipant splitSingleParticipantString[2]: " + splitSingleParticipant[2]);

                    // Flag "0" marks a player offline, and any other value counts as online.
                    boolean online = !splitSingleParticipant[2].equals("0");
                    if (!online) {
                        setParticipantOffline(splitSingleParticipant[1]);
                    }
                }

                for (int index = 0; index < participants.length; index++) {
                    if (participants[index] == null || participants[index].getDisplayName() == null ||
                            participants[index].getDisplayName().equals("")) {
                        continue;
                    }

                    boolean found = false;
                    for (String splitSingleParticipantString : splitString) {
                        String[] splitSingleParticipant = splitSingleParticipantString.split(Pattern.quote("_"));

                        if (splitSingleParticipant.length < 3) {
                            continue;
                        }

                        if (participants[index].getDisplayName().equals(splitSingleParticipant[1])) {
                            found = true;
                            break;
                        }
                    }

                    //se non è stato trovato, allora deve essere offline
                    if (!found) {
                        setParticipantOffline(participants[index].getDisplayName());
                    }
                }

                // Rebuilding needs this device online; otherwise the game is cancelled and "" is
                // returned.
                Participant meParticipantMultiplayer = getParticipantByPosition((byte) 1);
                if (meParticipantMultiplayer != null && meParticipantMultiplayer.isActive()) {
                    int counterOnline = 0;
                    for (int index = 0; index < participants.length; index++) {
                        if (participants[index] == null || participants[index].getDisplayName() == null ||
                                participants[index].getDisplayName().equals("")) {
                            DebugLog.log("GoogleGameManager deleteParticipant participantMultiplayerArray[index] == null index: " + index);
                            continue;
                        }

                        DebugLog.log("GoogleGameManager deleteParticipant participant getDisplayName: " + participants[index].getDisplayName());
                        DebugLog.log("GoogleGameManager deleteParticipant participant isOnline: " + participants[index].isActive());

                        if (participants[index].getDisplayName().equals(dipslayName)) {
                            //in questo modo la persona che è offline non potra più giocare
                            if (getActivityContext() != null && participants[index].getIndex() != 1 && participants[index].isActive()) {
                                final Participant participant = participants[index];
                                if (getActivityContext() != null) {
                                    getActivityContext().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            String displayNamePlayer = participant.getNickname() != null && !participant.getNickname().trim().equals("") ? participant.getNickname().trim() : participant.getDisplayName();
                                            getActivityContext().onPlayerDisconnected(displayNamePlayer, participant.getIndex());
                                        }
                                    }); //runOnUiThread
                                }
                            }

                            // The leaving player is marked offline even when this device does not
                            // show a notice for it.
                            participants[index].setActive(false);
                        }

                        if (!value.equals("")) {
                            value += "_scopa_";
                        }

                        // Rebuilt tokens are nickname_displayName_flag with "1" or "0", using the
                        // formatted nickname in the first field.
                        value += participants[index].getNickname() + "_" + participants[index].getDisplayName() + "_" + (participants[index].isActive() ? "1" : "0");

                        if (participants[index].isActive()) {
                            counterOnline++;
                        }
                    }

                    DebugLog.log("GoogleGameManager deleteParticipant counterOnline: " + counterOnline);
                    DebugLog.log("GoogleGameManager deleteParticipant displayNameParticipant: " + dipslayName);
                    DebugLog.log("GoogleGameManager deleteParticipant getDisplayNameUserPlayer(): " + getDisplayNameUserPlayer());

                    //quando ho eliminato me stesso oppure siamo rimasti in 1, il gioco si ferma
                    if (dipslayName.equals(getDisplayNameUserPlayer()) || counterOnline <= 1) {
                        cancelGame(killApp);
                    }

                    DebugLog.log("GoogleGameManager deleteParticipant result: " + value);
                    // Example: two players and the other leaves: counterOnline is 1, so "" is
                    // returned and the caller deletes info.
                    return counterOnline > 1 ? value : "";
                } else {
                    cancelGame(false);
                    return "";
                }
            } else {
                // Before the start, tokens are filtered by the display name in their second "_"
                // field.
                if (valuesString.indexOf("_scopa_") >= 0) {
                    List<String> lista = new ArrayList<>();
                    String[] dataArray = valuesString.split("_scopa_");

                    for (String data : dataArray) {
                        String[] dataFields = data.split(Pattern.quote("_"));
                        // Example: removing Bob from "x_Ann_1_scopa_y_Bob_1" leaves "x_Ann_1".
                        if (dataFields.length > 1 && dataFields[1].equals(dipslayName)) {
                            continue;
                        }

                        if (!value.equals("")) {
                            value += "_scopa_";
                        }

                        lista.add(data);
                        value += data;
                    }

                    // One remaining player means the room can no longer fill, so the close-room
                    // timer is stopped.
                    if (!gameStarted && lista.size() == 1 && getActivityContext() != null && getActivityContext().getApplication() != null) {
                        ((CustomApplication) getActivityContext().getApplication()).stopCloseRoomForTimeoutTimer("deleteParticipant");
                    }

                    DebugLog.log("GoogleGameManager deleteParticipant lista: " + lista);
                    // The invite list is refreshed only when another player left, not when this
                    // device removes itself.
                    if (!gameStarted && getActivityContext() != null && !dipslayName.equals(getDisplayNameUserPlayer())) {
                        getActivityContext().updateInviteList(lista);
                    }
                } else {
                    ArrayList<String> lista = new ArrayList<>();
                    // A single token that names the player is dropped, giving "".
                    if (valuesString.contains(dipslayName)) {
                        if (!gameStarted && getActivityContext() != null && !dipslayName.equals(getDisplayNameUserPlayer())) {
                            getActivityContext().updateInviteList(lista);
                        }
                    } else {
                        value = valuesString;
                    }
                }
            }

            return value;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return valuesString;
    }

	/**
	 * The body runs once per match: seedRoomStarted is set before any other work and cleared only
	 * with the match's values, and synchronized keeps two callers from both passing the check.
	 */
	public synchronized void seedRoom(){
		// Called from updateParticipants, getInvitedPlayersValueListener, closeRoomForTimeout and
		// handleMessageAction; the flag makes all but the first call return.
		try{
			if(seedRoomStarted) // eseguito una sola volta
				return;
			DebugLog.log("GoogleGameManager managerSeedRoom");
			seedRoomStarted=true;
			if(getActivityContext()!=null&&getActivityContext().getApplication()!=null)
				((CustomApplication) getActivityContext().getApplication()).stopCloseRoomForTimeoutTimer("managerRcWaitingRoom");
			if(getActivityContext()!=null)
				getActivityContext().dismissOnlineGameDialog();
			gameStarted = true;
			// The invited count no longer matters once the game starts, so its listener is
			// detached and the count set to -1.
			if(invitedPlayersListener!=null){
				invitedPlayersCount=-1;
				gameReference.child("invitedPlayers").removeEventListener(invitedPlayersListener);
				invitedPlayersListener=null;
			}
			// The per-player game state starts at 0 for the new match.
			GameStateManager.getInstance().setGameStatePerPlayer(0);

			if(!userRemoved){
				AdsManager.getInstance().onMatchStart();
				assignRoleParticipant();
			}

			// A removed user stops here; a user still in the room goes on to the shared seed.
			if(userRemoved)
				return;
			// Reads the game's time to seed the shared Random, which leads on to
			// handleWaitingRoom.
			initRandomFromGameTime();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Retry step for the message listener; it does nothing once the game is removed and gives up
	 * on the tenth failure.
	 */
	public final void abortMessageReceiver(){
		try{
			DebugLog.log("GoogleGameManager abortMessageReceiver counterAbortMessageListener: "+counterAbortMessageListener);
			DebugLog.log("GoogleGameManager abortMessageReceiver removeGameBoolean: "+removeGame);
			if(removeGame) return;
			counterAbortMessageListener++;
			if(counterAbortMessageListener==10)
				counterAbortMessageListener=0;
			else if(getActivityContext()!=null&&getActivityContext().getApplication()!=null)
				((CustomApplication) getActivityContext().getApplication()).startAbortMessageReceiverListenerTimer();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Aggiorno su firebaseDatabase il db INFO di multiplayer, eliminando il giocatore che ha lasciato
	 * Se non rimangono altri giocatori, elimino anche il gameId
	 * @param position del player da eliminare
	 */
	public void deleteParticipantInInfo(final int position) {
		try{
			// Each call stops the pending retry timer, since this is the attempt.
			if(getActivityContext()!=null&&getActivityContext().getApplication()!=null)
				((CustomApplication) getActivityContext().getApplication()).stopDeleteParticipantInInfoTimer();
			DebugLog.log("GoogleGameManager deleteParticipantInInfo idGameMultiplayerString: "+multiplayerGameId);
			if(multiplayerGameId.equals(""))
				return;
			// operazione di delete
			final Participant participantMultiplayer=getParticipantByPosition((byte)position);
			// position is a table position (getIndex), as handleMessageAction and the player
			// listeners pass it.
			if(participantMultiplayer==null)
				return;
			if(participantMultiplayer.getDisplayName()==null||participantMultiplayer.getDisplayName().equals(""))
				return;
			// Firebase may run doTransaction several times, once per retry against fresh server
			// data, so the removal of the game node and the reset of the game id and start flag
			// wait for onComplete.
			final String infoGameId = multiplayerGameId;
			gamesReference.child(infoGameId).child("info").runTransaction(new Transaction.Handler(){
				@Override
				public Transaction.Result doTransaction(MutableData mutableData){
					try{
						DebugLog.log("GoogleGameManager deleteParticipantInInfo INFO_MULTIPLAYER_DB doTransaction: "+mutableData);
						// No string value, which may be the locally cached null of the first run,
						// commits unchanged; Firebase then runs this again on the server's value.
						if(mutableData==null||mutableData.getValue(String.class)==null)
							return Transaction.success(mutableData);
						// The third argument true is passed as deleteParticipant's killApp, so a
						// cancel triggered there counts as an explicit leave.
						String infoString=deleteParticipant(mutableData.getValue(String.class), participantMultiplayer.getDisplayName(), true);
						// A null or empty result from callGetPlayerKey is taken to mean no players
						// remain, so the info is removed instead of writing an empty info string,
						// and onComplete removes the whole game node.
						if(infoString==null||infoString.equals(""))
							mutableData.setValue(null);
						else mutableData.setValue(infoString);
						return Transaction.success(mutableData);
					}catch(Exception e){
						e.printStackTrace();
					}
					return Transaction.abort();
				}
				@Override
				public void onComplete(DatabaseError databaseError,boolean b,DataSnapshot dataSnapshot){
					try{
						DebugLog.log("GoogleGameManager deleteParticipantInInfo INFO_MULTIPLAYER_DB onComplete committed: "+b);
						// Only the commit that removed info deletes the game and clears the id.
						if(b){ // transazione confermata
							abortDeleteParticipantCounter = 0;
							if(dataSnapshot!=null&&dataSnapshot.getValue()==null){
								gamesReference.child(infoGameId).removeValue();
								multiplayerGameId = "";
								gameStarted = false;
							}
						}
						else checkAbort(multiplayerGameId, position, 2);
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			});
		}catch(Exception e){
			Log.e("Scopa","Exception GoogleGameManager deleteParticipantInInfo");
			e.printStackTrace();
		}
	}

	/**
	 * Entry point for every new value of the message node. parseNewMessage checks the header and
	 * returns the sender's seat, whose participant receives the payload after the first '='. A
	 * rejected message gives -1, which matches no seat, so nothing is applied.
	 */
	public synchronized void messageReceiverManager(String messageString){
		try{
			DebugLog.log("GoogleGameManager messageReceiverManager messageString: "+messageString);
			// Blank values are ignored before parsing.
			if(messageString==null||messageString.trim().equals(""))
				return;
			messageString=messageString.trim(); // levo i caratteri di spaziatura

			Participant participantMultiplayer=getParticipantByRoomPosition(parseNewMessage(messageString)); // identifico il partecipante dell'albero di partecipanti
			DebugLog.log("GoogleGameManager messageReceiverManager participantMultiplayer != null?: "+(participantMultiplayer!=null));
			if(participantMultiplayer!=null){
				DebugLog.log("GoogleGameManager messageReceiverManager GIOCATORE_DI_TURNO: "+GameStateManager.getInstance().getStateStore().getInt("giocatore_di_turno"));
				DebugLog.log("GoogleGameManager messageReceiverManager participantMultiplayer.getIndex(): "+participantMultiplayer.getIndex());
				// il contenuto del messaggio segue il primo "="
				int prefixPosition=messageString.indexOf("=");
				if(prefixPosition>=0)
					applyManagerProperty(messageString.substring(prefixPosition+1),participantMultiplayer);
			}
		}catch(Exception e){
			Log.e("Scopa","Exception GoogleGameManager messageReceiverManager");
			e.printStackTrace();
		}
	}

	/**
	 * Retry step for reading the game's time. The tenth failure leaves the game, because without
	 * that time there is no shared seed.
	 */
	public final void abortReadTimeRoom(){
		try{
			DebugLog.log("GoogleGameManager abortReadTimeRoom removeGameBoolean: "+removeGame);
			DebugLog.log("GoogleGameManager abortReadTimeRoom counterAbortReadTimeRoom: "+counterAbortReadTimeRoom);
			counterAbortReadTimeRoom++;
			if(counterAbortReadTimeRoom==10){
				counterAbortReadTimeRoom=0;
				deleteMe(true);

			}else CustomApplication.startAbortReadTimeRoomTimer();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * metodo di salvataggio del livello di Gioco
	 * @param byteArray byte array del livello di gioco
	 * @param descriptionString stringa descrittiva
	 */
	public void saveLivelloGame(final byte[] byteArray,final String descriptionString) {
		// Without an activity or a Google account nothing is saved.
		try{
			if(getActivityContext()==null||GoogleSignIn.getLastSignedInAccount(getActivityContext())==null)
				return;
			final SnapshotsClient snapshotsClient=Games.getSnapshotsClient(getActivityContext(),GoogleSignIn.getLastSignedInAccount(getActivityContext()));
			if(snapshotsClient==null)
				return;

			DebugLog.log("GoogleGameManager executeLivelloGameSaving byteArray: "+byteArray);

			// nome dello snapshot
			final String fileNameString="livelloDiGioco";

			// open(name, true) creates the snapshot if missing; the bytes then replace its
			// contents, and commitAndClose saves them with the description.
			snapshotsClient.open(fileNameString,true).addOnCompleteListener(new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>(){
				@Override
				public void onComplete(Task<SnapshotsClient.DataOrConflict<Snapshot>> task){
					try{
						if(task==null||task.getResult()==null)
							return;
						Snapshot snapshot=task.getResult().getData();
						DebugLog.log("GoogleGameManager executeLivelloGameSaving snapshot != null: "+(snapshot!=null));
						if(snapshot!=null){
							snapshot.getSnapshotContents().writeBytes(byteArray);
							DebugLog.log("GoogleGameManager executeLivelloGameSaving snapshot writeBytes");
							//Create the change operation
							SnapshotMetadataChange metadataChange=new SnapshotMetadataChange.Builder().setDescription(descriptionString).build();
							DebugLog.log("GoogleGameManager executeLivelloGameSaving snapshot metadataChange");
							//Commit the operation
							snapshotsClient.commitAndClose(snapshot,metadataChange);
							DebugLog.log("GoogleGameManager executeLivelloGameSaving snapshot commitAndClose");
						}
					}catch(Exception e){
						Log.e("Scopa","Exception GoogleGameManager executeLivelloGameSaving onComplete");
						e.printStackTrace();
					}
				}
			});
		}catch(Exception e){
			Log.e("Scopa","Exception GoogleGameManager executeLivelloGameSaving");
			e.printStackTrace();
		}
	}

	/**
	 * Handles the result of the interactive sign-in started with code 9001. A successful result
	 * goes to handleConnected; failures and the other code are only logged.
	 */
	public void handleActivityResult(int requestCode, int resultCode, Intent data){
		try{
			if(requestCode==9001){ // RC_SIGN_IN: sign-in con google
				GoogleSignInResult result=Auth.GoogleSignInApi.getSignInResultFromIntent(data);
				// A cancelled or failed sign-in leaves every pending action as it was.
				if(result==null||!result.isSuccess()){
					DebugLog.log("GoogleGameManager onActivityResult RC_SIGN_IN not success");
					return;
				}
				handleConnected(result.getSignInAccount());
			}else if(requestCode==23423){ // PROFILE_PLAY_GIOCHI_REQUEST_CODE
				DebugLog.log("GoogleGameManager onActivityResult PROFILE_PLAY_GIOCHI_REQUEST_CODE resultCode: "+resultCode);
			}
		}catch(Exception e){e.printStackTrace();}
	}

	/**
	 * Retry step for the variant-6 table listener; it does nothing once the game is removed and
	 * gives up on the tenth failure.
	 */
	public final void abortSbarazzinoNRTavoloDisponibileListener(){
		try{
			DebugLog.log("GoogleGameManager abortSbarazzinoNRTavoloDisponibileListener counterAbortMessageListener: "+counterAbortSbarazzinoNRTavoloDisponibileListener);
			DebugLog.log("GoogleGameManager abortSbarazzinoNRTavoloDisponibileListener removeGameBoolean: "+removeGame);
			if(removeGame) return;
			counterAbortSbarazzinoNRTavoloDisponibileListener++;
			if(counterAbortSbarazzinoNRTavoloDisponibileListener==10)
				counterAbortSbarazzinoNRTavoloDisponibileListener=0;
			else if(getActivityContext()!=null&&getActivityContext().getApplication()!=null)
				((CustomApplication) getActivityContext().getApplication()).startAbortSbarazzinoNRTavoloDisponibileTimer();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * metodo di salvataggio dei Sfidanti di Gioco
	 * @param byteArray byte array dei Sfidanti di gioco
	 * @param descriptionString stringa descrittiva
	 */
	public void saveSfidantiGame(final byte[] byteArray,final String descriptionString) {
		// Without an activity or a Google account nothing is saved.
		try{
			if(getActivityContext()==null||GoogleSignIn.getLastSignedInAccount(getActivityContext())==null)
				return;
			final SnapshotsClient snapshotsClient=Games.getSnapshotsClient(getActivityContext(),GoogleSignIn.getLastSignedInAccount(getActivityContext()));
			if(snapshotsClient==null)
				return;

			DebugLog.log("GoogleGameManager executeSfidantiGameSaving byteArray: "+byteArray);
			DebugLog.log("GoogleGameManager executeSfidantiGameSaving String: "+new String(byteArray));

			// nome dello snapshot
			final String fileNameString="sfidanti";

			// Same save sequence as saveLivelloGame, for the "sfidanti" snapshot.
			snapshotsClient.open(fileNameString,true).addOnCompleteListener(new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>(){
				@Override
				public void onComplete(Task<SnapshotsClient.DataOrConflict<Snapshot>> task){
					try{
						if(task==null||task.getResult()==null)
							return;
						Snapshot snapshot=task.getResult().getData();
						if(snapshot==null)
							return;
						DebugLog.log("GoogleGameManager executeSfidantiGameSaving snapshot != null: "+(snapshot!=null));
						if(snapshot!=null){
							snapshot.getSnapshotContents().writeBytes(byteArray);
							DebugLog.log("GoogleGameManager executeSfidantiGameSaving snapshot writeBytes");
							//Create the change operation
							SnapshotMetadataChange metadataChange=new SnapshotMetadataChange.Builder().setDescription(descriptionString).build();
							DebugLog.log("GoogleGameManager executeSfidantiGameSaving snapshot metadataChange");
							//Commit the operation
							snapshotsClient.commitAndClose(snapshot,metadataChange);
							DebugLog.log("GoogleGameManager executeSfidantiGameSaving snapshot commitAndClose");
						}
					}catch(Exception e){
						Log.e("Scopa","Exception GoogleGameManager executeSfidantiGameSaving onComplete");
						e.printStackTrace();
					}
				}
			});
		}catch(Exception e){
			Log.e("Scopa","Exception GoogleGameManager executeSfidantiGameSaving");
			e.printStackTrace();
		}
	}

	/**
	 * Runs after any successful Google sign-in. It stores the account, starts the Firebase
	 * sign-in, loads the statistics and challenger snapshots when they are not held locally, and,
	 * once the current player loads, fills the identity fields, loads the level and pushes pending
	 * leaderboard points. These steps run asynchronously and in no guaranteed order.
	 */
	public final void handleConnected(GoogleSignInAccount googleSignInAccount){
		try{
			DebugLog.log("GoogleGameManager onConnected(): connected to Google APIs mSignedInAccount != googleSignInAccount : "+(signInAccount!=googleSignInAccount));

			if(googleSignInAccount==null)
				return;
			signInAccount=googleSignInAccount;

			// Needs the server auth code requested in initialize.
			firebaseAuthWithPlayGames(googleSignInAccount); // firebase
			// Statistics are loaded only while StatisticsStore reports not loaded.
			try{
				if(!StatisticsStore.getInstance().isLoaded())
					loadStatisticheSnapshot();
			}catch(Exception e){
				e.printStackTrace();
			}
			try{
				// The challenger snapshot is loaded only while ChallengerManager.isDirty() is
				// false.
				if(!ChallengerManager.getInstance().isDirty())
					loadSfidantiSnapshot();
			}catch(Exception e){
				e.printStackTrace();
			}

			// A failure here is silently ignored, so the identity fields stay as they were.
			Games.getPlayersClient(getActivityContext(),googleSignInAccount).getCurrentPlayer().addOnSuccessListener(new OnSuccessListener<Player>(){
				@Override
				public void onSuccess(Player currentPlayer){
					GoogleGameManager.this.setInfoUser("onConnected");
					loadLivelloSnapshot();
					updateLeaderboards();
				}
			}).addOnFailureListener(createFailureListener("There was a problem getting the player id!"));
		}catch(Exception e){e.printStackTrace();}
	}

	/**
	 * Retry step for the variant-5 table listener; it does nothing once the game is removed and
	 * gives up on the tenth failure.
	 */
	public final void abortSbarazzinoTavoloDisponibileListener(){
		try{
			DebugLog.log("GoogleGameManager abortSbarazzinoTavoloDisponibileListener counterAbortMessageListener: "+counterAbortSbarazzinoTavoloDisponibileListener);
			DebugLog.log("GoogleGameManager abortSbarazzinoTavoloDisponibileListener removeGameBoolean: "+removeGame);
			if(removeGame) return;
			counterAbortSbarazzinoTavoloDisponibileListener++;
			if(counterAbortSbarazzinoTavoloDisponibileListener==10)
				counterAbortSbarazzinoTavoloDisponibileListener=0;
			else if(getActivityContext()!=null&&getActivityContext().getApplication()!=null)
				((CustomApplication) getActivityContext().getApplication()).startAbortSbarazzinoTavoloDisponibileTimer();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * metodo di salvataggio delle statistiche di Gioco
	 * @param byteArray byte array delle statistiche di gioco
	 * @param descriptionString stringa descrittiva
	 */
	public void saveStatisticheGame(final byte[] byteArray,final String descriptionString) {
		try{
			if(getActivityContext()==null||GoogleSignIn.getLastSignedInAccount(getActivityContext())==null)
				return;
			final SnapshotsClient snapshotsClient=Games.getSnapshotsClient(getActivityContext(),GoogleSignIn.getLastSignedInAccount(getActivityContext()));
			if(snapshotsClient==null)
				return;

			DebugLog.log("GoogleGameManager executeStastisticheGameSaving byteArray: "+byteArray);
			DebugLog.log("GoogleGameManager executeStastisticheGameSaving String: "+new String(byteArray));

			// nome dello snapshot
			final String fileNameString="statistics";

			snapshotsClient.open(fileNameString,true).addOnCompleteListener(new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>(){
				@Override
				public void onComplete(Task<SnapshotsClient.DataOrConflict<Snapshot>> task){
					try{
						if(task==null||task.getResult()==null)
							return;
						Snapshot snapshot=task.getResult().getData();
						DebugLog.log("GoogleGameManager executeStastisticheGameSaving snapshot != null: "+(snapshot!=null));
						if(snapshot!=null){
							snapshot.getSnapshotContents().writeBytes(byteArray);
							DebugLog.log("GoogleGameManager executeStastisticheGameSaving snapshot writeBytes");
							//Create the change operation
							SnapshotMetadataChange metadataChange=new SnapshotMetadataChange.Builder().setDescription(descriptionString).build();
							DebugLog.log("GoogleGameManager executeStastisticheGameSaving snapshot metadataChange");
							//Commit the operation
							snapshotsClient.commitAndClose(snapshot,metadataChange);
							DebugLog.log("GoogleGameManager executeStastisticheGameSaving snapshot commitAndClose onComplete");
						}
					}catch(Exception e){
						Log.e("Scopa","Exception GoogleGameManager executeStastisticheGameSaving onComplete");
						e.printStackTrace();
					}
				}
			});
		}catch(Exception e){
			Log.e("Scopa","Exception GoogleGameManager executeStastisticheGameSaving");
			e.printStackTrace();
		}
	}

	/**
	 * Only logs; state is left as it is after a failed sign-in or a sign-out.
	 */
	public void handleDisconnected() {
		DebugLog.log("GoogleGameManager onDisconnected()");
	}
	/**
	 * Retry step for the variant-4 table listener; it does nothing once the game is removed and
	 * gives up on the tenth failure.
	 */
	public final void abortScopaAssoNRTavoloDisponibileListener(){
		try{
			DebugLog.log("GoogleGameManager abortScopaAssoNRTavoloDisponibileListener counterAbortMessageListener: "+counterAbortScopaAssoNRTavoloDisponibileListener);
			DebugLog.log("GoogleGameManager abortScopaAssoNRTavoloDisponibileListener removeGameBoolean: "+removeGame);
			if(removeGame) return;
			counterAbortScopaAssoNRTavoloDisponibileListener++;
			if(counterAbortScopaAssoNRTavoloDisponibileListener==10)
				counterAbortScopaAssoNRTavoloDisponibileListener=0;
			else if(getActivityContext()!=null&&getActivityContext().getApplication()!=null)
				((CustomApplication) getActivityContext().getApplication()).startAbortScopaAssoNRTavoloDisponibileTimer();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Entro nella partita dell'amico impostata da requestFriendMatch
	 * @param CHIAMATO_DA sorgente della chiamata, usata solo nel log
	 */
	public void findFriendMatchOnline(String CHIAMATO_DA){
		try{
			DebugLog.log("GoogleGameManager findFriendMatchOnline() sorgente: "+CHIAMATO_DA);
			DebugLog.log("GoogleGameManager findFriendMatchOnline() 1");
			// Nothing is pending unless requestFriendMatch stored a key and a variant.
			if(friendVariantGame==-1||friendMatchmaker.equals(""))
				return;
			DebugLog.log("GoogleGameManager findFriendMatchOnline() 2");

			// resetMultiplayerState clears removeGame, which leaving the previous room had set, so
			// the friend's game is followed.
			resetMultiplayerState();
			if(getActivityContext()!=null)
				getActivityContext().viewGameOnlineDialog(false,false,"");
			this.variantMode=friendVariantGame;
			friendMatchPending=false;

			DebugLog.log("GoogleGameManager findFriendMatchOnline matchmaker: "+friendMatchmaker);
			DebugLog.log("GoogleGameManager findFriendMatchOnline nextVariantGame: "+friendVariantGame);
			// The friend's existing game node is joined; no new node is created.
			gameReference=gamesReference.child(friendMatchmaker); // faccio il puntamento con game origine
			this.multiplayerGameId=friendMatchmaker; // imposto col gameId dell'altro
			// reset variabili invito
			friendVariantGame=-1;
			// The pending invite is cleared before attaching, so the next call, for example from a
			// later deleteMeInInfo, does nothing.
			friendMatchmaker="";
			DebugLog.log("GoogleGameManager findFriendMatchOnline matchGameReference != null: "+(gameReference!=null));
			// false: an invitation game, so its invitedPlayers count is also watched.
			attachGameListener(false);
			DebugLog.log("GoogleGameManager findFriendMatchOnline variantMode: "+this.variantMode);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Only logs; pausing does not change any multiplayer state here.
	 */
	public void handlePauseGame() {
		DebugLog.log("GoogleGameManager onPauseGame");
	}
	/**
	 * Retry step for the variant-3 table listener; it does nothing once the game is removed and
	 * gives up on the tenth failure.
	 */
	public final void abortScopaAssoTavoloDisponibileListener(){
		try{
			DebugLog.log("GoogleGameManager abortScopaAssoTavoloDisponibileListener counterAbortScopaAssoTavoloDisponibileListener: "+counterAbortScopaAssoTavoloDisponibileListener);
			DebugLog.log("GoogleGameManager abortScopaAssoTavoloDisponibileListener removeGameBoolean: "+removeGame);
			if(removeGame) return;
			counterAbortScopaAssoTavoloDisponibileListener++;
			if(counterAbortScopaAssoTavoloDisponibileListener==10)
				counterAbortScopaAssoTavoloDisponibileListener=0;
			else if(getActivityContext()!=null&&getActivityContext().getApplication()!=null)
				((CustomApplication) getActivityContext().getApplication()).startAbortScopaAssoTavoloDisponibileTimer();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Imposto la partita dell'amico: se non sono già in stanza entro subito, altrimenti chiudo prima la stanza attuale
	 * @param friendMatchmaker String id amico interessato
	 * @param nextVariantGame variante gioco
	 */
	public void requestFriendMatch(String friendMatchmaker, int nextVariantGame){
		try{
			DebugLog.log("GoogleGameManager findFriendMatchOnline idGameMultiplayerString: "+multiplayerGameId);
			DebugLog.log("GoogleGameManager findFriendMatchOnline gameStartBoolean: "+gameStarted);
			DebugLog.log("GoogleGameManager findFriendMatchOnline matchmaker: "+friendMatchmaker);
			DebugLog.log("GoogleGameManager findFriendMatchOnline variantGame: "+nextVariantGame);

			// Stored first, so both paths below can reach the invite through
			// findFriendMatchOnline.
			this.friendMatchmaker=friendMatchmaker;
			friendVariantGame=nextVariantGame;

			// Already in a room: this device leaves through deleteMeInInfo (checkAbort type 3),
			// which ends in findFriendMatchOnline.
			if(this.multiplayerGameId.equals("") &&!gameStarted) // se non già presente in stanza, accetto l'invito
				findFriendMatchOnline("findFriendMatchOnline a due parametri");
			else checkAbort(this.multiplayerGameId,2,3);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Cerco un utente online, attivo negli ultimi 5 minuti, non già selezionato
	 */
	public void queryUserOnlineInvited(final List<String> utentiSelezionatiList){
		try{
			DebugLog.log("GoogleGameManager queryUserOnlineInvited utentiSelezionatiList: "+utentiSelezionatiList);
			// 300000 ms is five minutes. Ordering by time ascending, the limit takes the oldest
			// entries in that window, enough that one beyond those already selected is among them.
			final Query queryOnlineUsers=onlineUsersReference.orderByChild("time").startAt(System.currentTimeMillis()-300000L).limitToFirst(2+(utentiSelezionatiList!=null?utentiSelezionatiList.size():0));
			// A value listener removed in its first callback works as a one-shot read.
			queryOnlineUsers.addValueEventListener(new ValueEventListener(){
				@Override
				public void onDataChange(DataSnapshot dataSnapshot){
					ArrayList<String> utentiList=new ArrayList<>();
					for(DataSnapshot dataSnapshotCurrent: dataSnapshot.getChildren()){
						DebugLog.log("GoogleGameManager queryUserOnlineInvited key: "+dataSnapshotCurrent.getKey());
						// Keys already selected are skipped, so the invite goes to someone new.
						if(dataSnapshotCurrent==null||(utentiSelezionatiList!=null&&utentiSelezionatiList.contains(dataSnapshotCurrent.getKey())))
							continue;
						utentiList.add(dataSnapshotCurrent.getKey());
						break; // ne basta uno
					}
					// The activity gets a list of at most one key, or null when the read is
					// cancelled.
					CustomApplication.getCurrentMainActivity().generateInviteNotifications(utentiList);
					queryOnlineUsers.removeEventListener(this);
				}
				@Override
				public void onCancelled(DatabaseError databaseError){
					DebugLog.log("GoogleGameManager queryUserOnlineInvited onCancelled: "+databaseError.toException());
					CustomApplication.getCurrentMainActivity().generateInviteNotifications(null);
					queryOnlineUsers.removeEventListener(this);
				}
			});
		}catch(Exception e) {
			Log.e("Scopa","Exception GoogleGameManager queryUserOnlineInvited");
			e.printStackTrace();
		}
	}

	/**
	 * Retry step for the variant-1 table listener; it does nothing once the game is removed and
	 * gives up on the tenth failure.
	 */
	public final void abortScopaClassicaTavoloDisponibileListener(){
		try{
			DebugLog.log("GoogleGameManager abortScopaClassicaTavoloDisponibileListener counterAbortScopaClassicaTavoloDisponibileListener: "+counterAbortScopaClassicaTavoloDisponibileListener);
			DebugLog.log("GoogleGameManager abortScopaClassicaTavoloDisponibileListener removeGameBoolean: "+removeGame);
			if(removeGame) return;
			counterAbortScopaClassicaTavoloDisponibileListener++;
			if(counterAbortScopaClassicaTavoloDisponibileListener==10)
				counterAbortScopaClassicaTavoloDisponibileListener=0;
			else if(getActivityContext()!=null&&getActivityContext().getApplication()!=null)
				((CustomApplication) getActivityContext().getApplication()).startAbortScopaClassicaTavoloDisponibileTimer();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

    /**
     * Claims a place through the variant's matchmaker value in one transaction. "none" creates a
     * new game and writes "1_scopa_<key>_scopa_<me>"; otherwise the named game is joined and the
     * count raised. Listeners of any previous game are detached first. On commit
     * attachGameListener joins; on failure a timed retry follows.
     */
    public void findMatchOnline() {
        try {
            // The variant decides which matchmaker node is used, and the field keeps it for the
            // later clean-up calls.
            matchmakerReference = getTableReference();
            matchmakerReference.runTransaction(new Transaction.Handler() {
                @Override
                public Transaction.Result doTransaction(MutableData mutableData) {
                    try {
                        final String NONE = "none";

                        // Each run stops the retry timer, since the attempt is in progress.
                        if (getActivityContext() != null && getActivityContext().getApplication() != null) {
                            ((CustomApplication) getActivityContext().getApplication()).stopMatchMakerRunTransactionTimer();
                        }

                        // This clean-up runs inside doTransaction, so a retried run repeats it;
                        // after the first run the fields are null and it does nothing.
                        if (gameListener != null && gameReference != null) {
                            gameReference.removeEventListener(gameListener);
                        }

                        if (infoListener != null && gameReference != null && gameReference.child("info") != null) {
                            gameReference.child("info").removeEventListener(infoListener);
                        }

                        if (readyToPlayListener != null && gameReference != null && gameReference.child("readyToPlay") != null) {
                            gameReference.child("readyToPlay").removeEventListener(readyToPlayListener);
                        }

                        if (invitedPlayersListener != null && gameReference != null && gameReference.child("invitedPlayers") != null) {
                            gameReference.child("invitedPlayers").removeEventListener(invitedPlayersListener);
                        }

                        if (messageListener != null && gameReference != null && gameReference.child("message") != null) {
                            gameReference.child("message").removeEventListener(messageListener);
                        }

                        // addPlayersListener sets the four players' listeners together.
                        if (player1Listener != null && gameReference != null) {
                            gameReference.child("player1").removeEventListener(player1Listener);
                            gameReference.child("player2").removeEventListener(player2Listener);
                            gameReference.child("player1Bis").removeEventListener(player1BisListener);
                            gameReference.child("player2Bis").removeEventListener(player2BisListener);
                        }

                        // matchCounter 1 means this device opened the previous game as its first
                        // player, so that game is deleted.
                        if (matchCounter == 1 && gameReference != null) {
                            gameReference.removeValue();
                        }

                        multiplayerGameId = "";
                        matchCounter = 0;
                        gameReference = null;

                        infoListener = null;
                        readyToPlayListener = null;
                        messageListener = null;
                        invitedPlayersListener = null;
                        gameListener = null;
                        player1Listener = player2Listener = player1BisListener = player2BisListener = null;

                        DebugLog.log("GoogleGameManager findMatchOnline mMatchmaker.runTransaction *********************************************************************");
                        DebugLog.log("GoogleGameManager findMatchOnline mMatchmaker.runTransaction mutableData: " + mutableData);
                        DebugLog.log("GoogleGameManager findMatchOnline mMatchmaker.runTransaction idGameMultiplayerString: " + multiplayerGameId);

                        if ((mutableData != null) && (mutableData.getValue(String.class) != null)) {
                            DebugLog.log("GoogleGameManager findMatchOnline mMatchmaker.runTransaction mutableData.getValue(String.class): " + mutableData.getValue(String.class));

                            // Matchmaker value: counter, game id and creator name joined by "_scopa_"
                            if (mutableData.getValue(String.class).equals(NONE)) {
                                // This device is the first player of the new game.
                                matchCounter = 1;
                                gameReference = gamesReference.push();
                                gameReference.child("time").setValue(System.currentTimeMillis());
                                gameReference.child("typeMatch").setValue((getVariantMode() == 1) ? "Scopa" : (getVariantMode() == 2) ? "Napola e Rebello" : (getVariantMode() == 3) ? "Assopigliatutto" : (getVariantMode() == 4) ? "Asso con Napola e Rebello" : (getVariantMode() == 5) ? "Sbarazzino" : "Sbarazzino con Napola e Rebello");
                                // info, readyToPlay and message start with their idle values for
                                // the joiners.
                                gameReference.child("info").setValue(NONE);
                                gameReference.child("readyToPlay").setValue(0);
                                gameReference.child("message").setValue(NONE);
                                multiplayerGameId = gameReference.getKey();
                                // Example: "1_scopa_-Nabc_scopa_Ann" when the new key is -Nabc and
                                // this user is Ann.
                                mutableData.setValue(matchCounter + "_scopa_" + multiplayerGameId + "_scopa_" + getDisplayNameUserPlayer());
                                DebugLog.log("GoogleGameManager findMatchOnline mMatchmaker.runTransaction idGameMultiplayerString: " + multiplayerGameId);
                            } else {
                                String matchMakerSpli[] = mutableData.getValue(String.class).split("_scopa_");

                                DebugLog.log("GoogleGameManager findMatchOnline mMatchmaker.runTransaction matchMakerSpli.length: " + matchMakerSpli.length);

                                // A value with fewer than three fields is not touched, and the
                                // transaction aborts.
                                if (matchMakerSpli.length < 3) {
                                    return Transaction.abort();
                                } else {
                                    // The second field is the game key, so this device follows the
                                    // creator's game.
                                    multiplayerGameId = matchMakerSpli[1];
                                    gameReference = gamesReference.child(multiplayerGameId);
                                    DebugLog.log("GoogleGameManager findMatchOnline mMatchmaker.runTransaction idGameMultiplayerString: " + multiplayerGameId);

                                    try {
                                        matchCounter = Integer.parseInt(matchMakerSpli[0]);
                                        DebugLog.log("GoogleGameManager findMatchOnline mMatchmaker.runTransaction counter: " + matchCounter);
                                        matchCounter++;
                                        // The joiner increments the counter. When it equals
                                        // getMaxPlayers() exactly, the slot is reset to "none" so
                                        // the next searcher creates a fresh game. With a maximum
                                        // of 2, "1_scopa_<id>_scopa_Ann" becomes "none" once the
                                        // second player joins.
                                        mutableData.setValue((matchCounter != getMaxPlayers()) ? matchCounter + "_scopa_" + multiplayerGameId + "_scopa_" + getDisplayNameUserPlayer() : NONE);
                                    } catch (Exception exc) {
                                        exc.printStackTrace();
                                        return Transaction.abort();
                                    }
                                }
                            }

                            // A null value commits unchanged; Firebase then runs the handler again
                            // on the server's copy.
                            return Transaction.success(mutableData);
                        }
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }

                    return Transaction.abort();
                }

                @Override
                public void onComplete(DatabaseError databaseError, boolean commit, DataSnapshot dataSnapshot) {
                    try {
                        DebugLog.log("GoogleGameManager findMatchOnline onComplete commit: " + commit);
                        DebugLog.log("GoogleGameManager findMatchOnline onComplete dataSnapshot: " + dataSnapshot);

                        if (commit) {
                            abortFindMatchCounter = 0;
                            // true: a random match, so no invited count is watched.
                            attachGameListener(true);
                        } else {
                            abortFindMatchOnline("findMatchOnline");
                        }
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }
                }
            });
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Reads the game's time once and seeds random with it, so every device in the room gets the
     * same sequence, then starts the match through handleWaitingRoom. A missing value or a
     * cancellation retries through abortReadTimeRoom.
     */
    public void initRandomFromGameTime() {
        try {
            if ((getActivityContext() != null) && (getActivityContext().getApplication() != null)) {
                ((CustomApplication) getActivityContext().getApplication()).stopAbortReadTimeRoomTimer();
            }

            // gameReference must be set. If it is null, the exception is caught below and no listener is
            // registered.
            gameReference.child("time").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    try {
                        if (dataSnapshot == null || dataSnapshot.getValue(Long.class) == null) {
                            abortReadTimeRoom();
                        } else {
                            counterAbortReadTimeRoom = 0;
                            // A successful read resets the retry count before the match starts.
                            random = new Random(dataSnapshot.getValue(Long.class));
                            if (random != null) {
                                // random was just created, so handleWaitingRoom is the path taken.
                                handleWaitingRoom(false, true);
                            } else {
                                deleteMe(true);
                            }
                        }
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    abortReadTimeRoom();
                }
            });
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Retry step for the variant-2 table listener; it does nothing once the game is removed and
     * gives up on the tenth failure.
     */
    public final void abortScopaNRTavoloDisponibileListener() {
        try {
            DebugLog.log("GoogleGameManager abortScopaNRTavoloDisponibileListener counterAbortScopaNRTavoloDisponibileListener: " + counterAbortScopaNRTavoloDisponibileListener);
            DebugLog.log("GoogleGameManager abortScopaNRTavoloDisponibileListener removeGameBoolean: " + removeGame);

            if (!removeGame) {
                counterAbortScopaNRTavoloDisponibileListener++;
                if (counterAbortScopaNRTavoloDisponibileListener != 10) {
                    if (getActivityContext() != null && getActivityContext().getApplication() != null) {
                        ((CustomApplication) getActivityContext().getApplication()).startAbortScopaNRTavoloDisponibileTimer();
                    }
                } else {
                    counterAbortScopaNRTavoloDisponibileListener = 0;
                }
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Exchanges the Play Games server auth code requested in initialize for a Firebase credential.
     * On success it caches the user, takes the user's name when no display name is known yet and
     * subscribes to the topic, checks the app and terms versions, reloads a pending invitation,
     * and marks the player online when notifications are enabled.
     */
    public final void firebaseAuthWithPlayGames(GoogleSignInAccount googleSignInAccount) {
        try {
            final FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();

            AuthCredential firebaseCredential = PlayGamesAuthProvider.getCredential(googleSignInAccount.getServerAuthCode());
            firebaseAuth.signInWithCredential(firebaseCredential).addOnCompleteListener(getActivityContext(), new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(Task<AuthResult> task) {
                    try {
                        if (task != null && task.isSuccessful()) {
                            firebaseUser = firebaseAuth.getCurrentUser();

                            DebugLog.log("GoogleGameManager firebaseAuthWithPlayGames userFirebase getDisplayName: " + firebaseUser.getDisplayName());
                            DebugLog.log("GoogleGameManager firebaseAuthWithPlayGames userFirebase getPhotoUrl: " + firebaseUser.getPhotoUrl());

                            if (firebaseUser != null) {
                                // The Firebase name is used only when Play Games has not filled
                                // the display name yet.
                                if (userDisplayName == null || userDisplayName.equals("")) {
                                    userDisplayName = firebaseUser.getDisplayName();
                                    firebaseMessagingSubscribeToTopic();
                                }
                                // Both checks need the Firebase user, which is set just above.
                                checkAppVersion();
                                checkPrivacyTermsVersion();

                                // Invitations waiting for this sign-in are reloaded once; the flag
                                // is cleared first.
                                if (refreshPending) {
                                    refreshPending = false;

                                    if (getActivityContext() != null) {
                                        getActivityContext().managerInvitationFromPrefs();
                                    }
                                }
                            }

                            // Registering online needs the display name, which may still be empty
                            // at this point.
                            if (SettingsActivity.isNotificationEnabled()) {
                                updateUserOnline("managerCredentialFirebase userFirebase");
                            }

                            DebugLog.log("GoogleGameManager firebaseAuthWithPlayGames userFirebase uid: " + firebaseUser.getUid());
                        }
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }
                }
            });
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * One-shot read of the message node through the same path as the live listener; a value
     * already seen is ignored by handleMessageSnapshot.
     */
    public void loadLobby() {
        try {
            if (messagesReference != null && !removeGame) {
                messagesReference.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        handleMessageSnapshot(dataSnapshot);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        abortMessageReceiver();
                    }
                });
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Retry step for sendMessagePlayer. The timer carries the message; on the tenth failure the
     * count resets and that message is dropped.
     */
    public final void abortSendMessagePlayer(String message) {
        try {
            DebugLog.log("GoogleGameManager abortSendMessagePlayer counterAbortSendMessagePlayer: " + counterAbortSendMessagePlayer);
            DebugLog.log("GoogleGameManager abortSendMessagePlayer removeGameBoolean: " + removeGame);
            DebugLog.log("GoogleGameManager abortSendMessagePlayer message: " + message);

            if (!removeGame) {
                counterAbortSendMessagePlayer++;
                if (counterAbortSendMessagePlayer != 10) {
                    if (getActivityContext() != null && getActivityContext().getApplication() != null) {
                        ((CustomApplication) getActivityContext().getApplication()).startAbortSendMessagePlayerTimer(message);
                    }
                } else {
                    counterAbortSendMessagePlayer = 0;
                }
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Subscribes to "scopa" plus the display name, the topic that createNotification and
     * sendDeclineNotification send to. gameEndFlag records success, so a later call repeats the
     * subscription only after a failure.
     */
    public final void firebaseMessagingSubscribeToTopic() {
        try {
            if (!gameEndFlag && userDisplayName != null && !userDisplayName.trim().equals("")) {
                String topic = "scopa" + userDisplayName.trim();
                FirebaseMessaging.getInstance().subscribeToTopic(topic).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        // A failed subscription leaves the flag false, so the next call tries
                        // again.
                        gameEndFlag = task.isSuccessful();
                        DebugLog.log("GoogleGameManager FirebaseMessaging subscribeToTopic isSuccessful? " + gameEndFlag);
                    }
                });
            }
        } catch (Exception exc) {
            Log.e("Scopa", "Exception GoogleGameManager firebaseMessaggingSubscribeToTopic message: " + exc.getStackTrace());
            exc.printStackTrace();
        }
    }

    /**
     * One-shot read of the matchmaker node of table type id (1 to 6) through
     * checkTavoliDisponibili, with cancellations going to that type's retry method. Other ids do
     * nothing, and nothing is read once the game is removed.
     */
    public void loadTable(int id) {
        try {
            if (!removeGame) {
                Query table = null;
                switch (id) {
                    case 1:
                        table = p1ClassicaMatchMakerReference;
                        break;
                    case 2:
                        table = p2NrMatchMakerReference;
                        break;
                    case 3:
                        table = p3AssoMatchMakerReference;
                        break;
                    case 4:
                        table = p4AssoNrMatchMakerReference;
                        break;
                    case 5:
                        table = p5SbarazzinoMatchMakerReference;
                        break;
                    case 6:
                        table = p6MatchMakerReference;
                        break;
                }

                if (table != null) {
                    table.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            checkTavoliDisponibili(dataSnapshot, id);
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            switch (id) {
                                case 1:
                                    abortScopaClassicaTavoloDisponibileListener();
                                    break;
                                case 2:
                                    abortScopaNRTavoloDisponibileListener();
                                    break;
                                case 3:
                                    abortScopaAssoTavoloDisponibileListener();
                                    break;
                                case 4:
                                    abortScopaAssoNRTavoloDisponibileListener();
                                    break;
                                case 5:
                                    abortSbarazzinoTavoloDisponibileListener();
                                    break;
                                case 6:
                                    abortSbarazzinoNRTavoloDisponibileListener();
                                    break;
                            }
                        }
                    });
                }
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Watches the whole game node. When it disappears while this device still follows the game,
     * the game is cancelled, counting as an explicit leave only before the start, and the id and
     * start flag are cleared.
     */
    public final void addGameListener() {
        try {
            if (gameReference != null) {
                gameListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        try {
                            // After this device has left, the deletion of the node is expected and
                            // not handled again.
                            if (removeGame) {
                                return;
                            }

                            if (dataSnapshot != null && dataSnapshot.getValue() == null) {
                                DebugLog.log("GoogleGameManager addGameListener dataSnapshot.getValue() == null");
                                // Evaluated before gameStarted is cleared below, so a started game
                                // is not treated as an explicit leave.
                                cancelGame(!gameStarted);
                                multiplayerGameId = "";
                                gameStarted = false;
                            }
                        } catch (Exception exc) {
                            exc.printStackTrace();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                };

                gameReference.addValueEventListener(gameListener);
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Prefers the stored activity unless its revenge fragment is open while the application's main
     * activity has one open; then it falls back to either one, or null. Almost every method here
     * reaches the UI through this.
     */
    public final MainActivity getActivityContext() {
        if ((activity != null) && !activity.isRevengeFragmentOpen()) {
            return activity;
        } else if ((CustomApplication.getMainActivity() != null) && CustomApplication.getMainActivity().isRevengeFragmentOpen()) {
            return CustomApplication.getMainActivity();
        } else if ((activity != null)) {
            return activity;
        } else if ((CustomApplication.getMainActivity() != null)) {
            return CustomApplication.getMainActivity();
        } else {
            return null;
        }
    }

    /**
     * Detaches all six matchmaker listeners and empties the lobby list. Game-node listeners are
     * not touched here; findMatchOnline detaches those.
     */
    public void removeListeners() {
        try {
            if (availableTables != null) {
                availableTables.clear();
            }

            if (classicaTavoloListener != null) {
                if (p1ClassicaMatchMakerReference != null) {
                    p1ClassicaMatchMakerReference.removeEventListener(classicaTavoloListener);
                }
                classicaTavoloListener = null;
            }
            if (nrTavoloListener != null) {
                if (p2NrMatchMakerReference != null) {
                    p2NrMatchMakerReference.removeEventListener(nrTavoloListener);
                }
                nrTavoloListener = null;
            }
            if (assoTavoloListener != null) {
                if (p3AssoMatchMakerReference != null) {
                    p3AssoMatchMakerReference.removeEventListener(assoTavoloListener);
                }
                assoTavoloListener = null;
            }
            if (assoNrTavoloListener != null) {
                if (p4AssoNrMatchMakerReference != null) {
                    p4AssoNrMatchMakerReference.removeEventListener(assoNrTavoloListener);
                }
                assoNrTavoloListener = null;
            }
            if (sbarazzinoTavoloListener != null) {
                if (p5SbarazzinoMatchMakerReference != null) {
                    p5SbarazzinoMatchMakerReference.removeEventListener(sbarazzinoTavoloListener);
                }
                sbarazzinoTavoloListener = null;
            }
            if (sbarazzinoNrTavoloListener != null) {
                if (p6MatchMakerReference != null) {
                    p6MatchMakerReference.removeEventListener(sbarazzinoNrTavoloListener);
                }
                sbarazzinoNrTavoloListener = null;
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Handles a player1Bis or player2Bis value. The first "_scopa_" field becomes the id of the
     * participant at that seat, and another player's entry is recorded as a challenger. Seats
     * outside 0 to 3 and blank or "none" values are ignored.
     */
    public final void addInfoBisParticipantMultiplayer(String message, int roomPosition) {
        if (message == null || message.equals("") || message.equals("none") || roomPosition < 0 || roomPosition > 3) {
            return;
        }

        try {
            String messageSpli[] = message.split("_scopa_");
            if (messageSpli != null && messageSpli.length >= 1) {
                // The seat comes from which Bis node changed: player1Bis is seat 0 and player2Bis
                // is seat 1.
                Participant participantMultiplayer = getParticipantByRoomPosition(roomPosition);
                DebugLog.log("GoogleGameManager addInfoBisParticipantMultiplayer participantMultiplayer != null? " + (participantMultiplayer != null));
                if (participantMultiplayer != null) {
                    DebugLog.log("GoogleGameManager addInfoBisParticipantMultiplayer participantMultiplayer displayName: " + participantMultiplayer.getDisplayName());

                    try {
                        participantMultiplayer.setId(messageSpli[0]);
                        DebugLog.log("GoogleGameManager addInfoBisParticipantMultiplayer participantMultiplayer getIdParticipant: " + participantMultiplayer.getId());
                    } catch (Exception exc) {
                        Log.e("Scopa", "Exception GoogleGameManager addInfoBisParticipantMultiplayer error setIdParticipant");
                        exc.printStackTrace();
                    }

                    // This device's own entry is not recorded as a challenger.
                    if (!participantMultiplayer.getDisplayName().equals(getDisplayNameUserPlayer())) {
                        ChallengerManager.getInstance().addChallenger(participantMultiplayer.getId(), participantMultiplayer.getNickname(), participantMultiplayer.getDisplayName());
                    }
                }
            }
        } catch (Exception exc) {
            Log.e("Scopa", "Exception GoogleGameManager addInfoBisParticipantMultiplayer");
            exc.printStackTrace();
        }
    }

    /**
     * Loads up to 20 Play Games friends and shows them. When the player has not granted access to
     * friends, the activity is told; with forceFlag the consent screen also opens with request
     * code 10001.
     */
    public void getAllFriends(boolean forceFlag) {
        GoogleSignInAccount googleSignInAccount = GoogleSignIn.getLastSignedInAccount(getActivityContext());
        DebugLog.log("GoogleGameManager getAllFriends googleSignInAccount != null: " + (googleSignInAccount != null));

        if (googleSignInAccount != null) {
            // With no Google account nothing is loaded and the activity is not told.
            Games.getPlayersClient(getActivityContext(), googleSignInAccount).loadFriends(20, false).addOnSuccessListener(new OnSuccessListener<AnnotatedData<PlayerBuffer>>() {
                @Override
                public void onSuccess(AnnotatedData<PlayerBuffer> buffer) {
                    DebugLog.log("GoogleGameManager getAllFriends addOnSuccessListener data != null: " + (buffer != null));

                    if (buffer == null) {
                        return;
                    }

                    if (CustomApplication.getMainActivity() != null) {
                        CustomApplication.getMainActivity().showAllFriendsPlayer(buffer.get(), true, false);
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    DebugLog.log("GoogleGameManager getAllFriends addOnFailureListener: " + e.getMessage());

                    // This exception carries a PendingIntent for the consent screen.
                    if (e instanceof FriendsResolutionRequiredException) {
                        if (CustomApplication.getMainActivity() != null) {
                            CustomApplication.getMainActivity().showAllFriendsPlayer(null, false, true);
                        }

                        if (forceFlag) {
                            try {
                                PendingIntent pendingIntent = ((FriendsResolutionRequiredException) e).getResolution();
                                CustomApplication.getMainActivity().startIntentSenderForResult(pendingIntent.getIntentSender(), 10001, null, 0, 0, 0, null);
                            } catch (IntentSender.SendIntentException exc) {
                                exc.printStackTrace();
                            }
                        }
                    } else {
                        if (CustomApplication.getMainActivity() != null) {
                            CustomApplication.getMainActivity().showAllFriendsPlayer(null, false, false);
                        }
                    }
                }
            });
        }
    }

    /**
     * Removes this player's entry from the online users list and clears lastGameId, so
     * updateUserOnline can register again.
     */
    public void removeUserOnline(String source) {
        try {
            DebugLog.log("GoogleGameManager removeUserOnline sorgente: " + source);
            DebugLog.log("GoogleGameManager updateUserOnline idUserOnlineString: " + lastGameId);
            DebugLog.log("GoogleGameManager removeUserOnline isAuthFirebase(): " + isFirebaseAuthenticated());

            // Not registered: nothing to remove.
            if (lastGameId == null || lastGameId.equals("")) {
                return;
            }

            if (onlineUsersReference != null && lastGameId != null && !lastGameId.equals("")) {
                onlineUsersReference.child(lastGameId).removeValue();
                DebugLog.log("GoogleGameManager removeUserOnline idPlayerString: " + lastGameId);
            }

            lastGameId = "";
        } catch (Exception e) {
            Log.e("Scopa", "Exception GoogleGameManager removeUserOnline");
            e.printStackTrace();
        }
    }

    /**
     * Applies a player1 or player2 value written by setMyInfoPlayerValue. Fields split on "_" are
     * nickname, display name, a third field, app version and level. Only a participant already
     * seated under that display name is updated; another player's level is shown and that player
     * is recorded as a challenger.
     */
    public final void addInfoParticipantMultiplayer(String info) {
        try {
            if (info != null && !info.equals("") && !info.equals("none")) {
                String[] infoParticipantSplit = info.split("_");
                if (infoParticipantSplit != null && infoParticipantSplit.length >= 5) {

                    Participant participantMultiplayer = null;
                    // The match is by display name, so an entry for someone not yet seated is
                    // ignored.
                    participantMultiplayer = getParticipantForDisplayName(infoParticipantSplit[1]);

                    DebugLog.log("GoogleGameManager addInfoParticipantMultiplayer participantMultiplayer != null? " + (participantMultiplayer != null));
                    if (participantMultiplayer != null) {
                        // aggiorno le informazioni del participante che gioca con me
                        DebugLog.log("GoogleGameManager addInfoParticipantMultiplayer participantMultiplayer displayName: " + participantMultiplayer.getDisplayName());
                        participantMultiplayer.setNickname(infoParticipantSplit[0]); // nome di gioco
                        participantMultiplayer.setDisplayName(infoParticipantSplit[1]);

                        try {
                            // Field 3 is read as the app version that
                            // isAllPlayersOnlineWithVersion checks.
                            participantMultiplayer.setVersionApp(Integer.parseInt(infoParticipantSplit[3]));
                        } catch (Exception e) {
                            Log.e("Scopa", "Exception GoogleGameManager addInfoParticipantMultiplayer error setVersionApp");
                            e.printStackTrace();
                        }

                        try {
                            // A non-numeric level leaves the previous level in place.
                            participantMultiplayer.setLevel(Integer.parseInt(infoParticipantSplit[4]));

                            // Only another player's level is shown as the opponent level.
                            if (getActivityContext() != null && participantMultiplayer.getIndex() != 1) {
                                getActivityContext().setOpponentLevelVisibility(participantMultiplayer.getLevel());
                            }

                            DebugLog.log("GoogleGameManager addInfoParticipantMultiplayer participantMultiplayer.getLevel(): " + participantMultiplayer.getLevel());

                        } catch (Exception e) {
                            Log.e("Scopa", "Exception GoogleGameManager addInfoParticipantMultiplayer error setLivello");
                            e.printStackTrace();
                        }

                        if (!participantMultiplayer.getDisplayName().equals(getDisplayNameUserPlayer())) {
                            ChallengerManager.getInstance().addChallenger("", participantMultiplayer.getNickname(), participantMultiplayer.getDisplayName());
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("Scopa", "Exception GoogleGameManager addInfoParticipantMultiplayer");
            e.printStackTrace();
        }
    }

    /**
     * The name is cached in userDisplayName and filled from the Firebase user only while blank.
     * setInfoUser runs on every blank read, even when Firebase has no name. Returns "" if an
     * exception occurs.
     */
    public String getDisplayNameUserPlayer() {
        try {
            if (userDisplayName==null || userDisplayName.trim().equals("")) {
                if (firebaseUser!=null && firebaseUser.getDisplayName() != null && !firebaseUser.getDisplayName().equals("")) {
                    userDisplayName = firebaseUser.getDisplayName();
                }

                setInfoUser("getDisplayNameUserPlayer");
            }
        } catch (Exception e) {
            Log.e("Scopa", "Exception GoogleGameManager getDispalyNameUserPlayer");
            e.printStackTrace();
            return "";
        }

        return userDisplayName;
    }

    /**
     * Clears only actions 0, 2 and 5; other codes such as 1 and 4 stay pending.
     */
    public void resetGooglePlayAction() {
        try {
            if (googlePlayAction == 2 || googlePlayAction == 0 || googlePlayAction == 5) {
                googlePlayAction = -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Points gameReference at multiplayerGameId's game and runs InfoTransactionHandler on its info
     * node; incrementCounter is passed straight to the handler.
     */
    public void updateInfoTransaction(boolean incrementCounter) {
        try {
            gameReference = gamesReference.child(multiplayerGameId);
            gameReference.child("info").runTransaction(new InfoTransactionHandler(this, incrementCounter));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The Play Games player id as filled by setInfoUser.
     */
    public String getPlayerNameValue() {
        return playerName;
    }

    /**
     * Resets one retry counter chosen by code: 0 ready-to-play, 1 delete-me, 2 delete-participant,
     * 4 decline. Code 3 and any other value do nothing.
     */
    public final void resetCounter(int counterType) {
        if (counterType == 0) {
            addReadyToPlayCounter = 0;
        } else if (counterType == 1) {
            abortDeleteMeCounter = 0;
        } else if (counterType == 2) {
            abortDeleteParticipantCounter = 0;
        } else if (counterType == 4) {
            declineCounter = 0;
        }
    }

    /**
     * Attaches the live listener on the message node; each new value goes through
     * handleMessageSnapshot. Nothing is attached without a message node or after this device has
     * left.
     */
    public final void addMessageListener() {
        try {
            if (messagesReference != null && !removeGame) {
                DebugLog.log("GoogleGameManager addMessageListener != null");

                ValueEventListener listener = messageListener = new ValueEventListener() {
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        abortMessageReceiver();
                    }

                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        handleMessageSnapshot(dataSnapshot);
                    }
                };

                messagesReference.addValueEventListener(listener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final String getPlayerNameText() {
        return getPlayerNameValue();
    }

    public void clearGameId() {
        gameId = null;
    }


    /**
     * Creates the participant for slot index from an info token (id_name_flag). The seat is the
     * slot, the table position starts at 2 until assignRoleParticipant sets it, and the
     * participant is online when the flag is "1". The token naming this device becomes
     * localParticipant with position 1.
     */
    public final void addParticipantMultiplayer(int index, String infoMultiplayer) {
        try {
            DebugLog.log("GoogleGameManager addParticipantMultiplayer participantMultiplayerArray != null: " + (participants != null));
            DebugLog.log("GoogleGameManager addParticipantMultiplayer participantMultiplayerArray.length: " + participants.length);
            DebugLog.log("GoogleGameManager addParticipantMultiplayer index: " + index);

            DebugLog.log("GoogleGameManager addParticipantMultiplayer token: " + infoMultiplayer);

            // Index 2 or 3 passes this check but is outside the two-slot array; the exception is
            // caught below and the slot is not created.
            if (index >= 0 && index <= 3 && infoMultiplayer != null && !infoMultiplayer.equals("")) {

                String[] participantSplit = infoMultiplayer.split("_");

                DebugLog.log("GoogleGameManager addParticipantMultiplayer participantSplit.length: " + participantSplit.length);

                if (participantSplit.length >= 3) {

                    participants[index] = new Participant(index, 2, (participantSplit[2].equals("1") ? true : false),
                            participantSplit[0],
                            participantSplit[1]);

                    // Position 1 marks this device before roles are assigned, so
                    // getParticipantByPosition(1) finds it right away.
                    if (participantSplit[1].equals(getDisplayNameUserPlayer())) {
                        localParticipant = participants[index];

                        localParticipant.setIndex(1);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Seat (type 0) or points (type 1) of the local participant; -1 for any other type or when no
     * local participant exists.
     */
    public int getParticipantValue(int type) {

        try {
            if (localParticipant == null) {
                localParticipant = getParticipantByPosition((byte) 1);
            }

            if (localParticipant != null) {
                if (type == 0) {
                    return localParticipant.getSeat();
                } else if (type == 1) {
                    return localParticipant.getPoints();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    public void clearLastMessage() {
        lastMessage = null;
    }


    /**
     * Watches player1Bis and player2Bis. Each value is passed with its seat (0 or 1) to
     * addInfoBisParticipantMultiplayer. Nothing is attached after this device has left or without
     * a game.
     */
    public final void addPlayersBisListener() {
        try {
            DebugLog.log("GoogleGameManager addPlayersBisListener *Players* removeGameBoolean: " + removeGame);

            DebugLog.log("GoogleGameManager addPlayersBisListener *Players* matchGameReference == null: " + (gameReference == null));

            if (removeGame || gameReference == null) {
                return;
            }

            DebugLog.log("GoogleGameManager addPlayersBisListener *Players* creazione");

            player1BisListener = new ValueEventListener() {

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    try {
                        // Values are ignored once this device has left or multiplayer is off.
                        if (removeGame || !GameStateManager.getInstance().isMultiplayer()) {
                            DebugLog.log("GoogleGameManager addPlayersBisListener player1: " + GameStateManager.getInstance().isMultiplayer());
                            DebugLog.log("GoogleGameManager addPlayersBisListener player1 RETURN");
                            return;
                        }

                        if (dataSnapshot != null && dataSnapshot.getValue(String.class) != null) {

                            DebugLog.log("GoogleGameManager addPlayersBisListener player1 value: " + dataSnapshot.getValue(String.class));

                            addInfoBisParticipantMultiplayer(dataSnapshot.getValue(String.class), 0);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            gameReference.child("player1Bis").addValueEventListener(player1BisListener);

            player2BisListener = new ValueEventListener() {
                @Override
                public void onCancelled(DatabaseError databaseError) {
                }

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    try {
                        if (removeGame || !GameStateManager.getInstance().isMultiplayer()) {
                            DebugLog.log("GoogleGameManager addPlayersBisListener player2: " + GameStateManager.getInstance().isMultiplayer());
                            DebugLog.log("GoogleGameManager addPlayersBisListener player2 RETURN");
                            return;
                        }
                        if (dataSnapshot != null && dataSnapshot.getValue(String.class) != null) {

                            DebugLog.log("GoogleGameManager addPlayersBisListener player2 value: " + dataSnapshot.getValue(String.class));

                            addInfoBisParticipantMultiplayer(dataSnapshot.getValue(String.class), 1);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            gameReference.child("player2Bis").addValueEventListener(player2BisListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The info token, then a fixed field and the level, in the field order that
     * addInfoParticipantMultiplayer reads.
     */
    public final String buildRoomCode() {
        return buildParticipantToken() + "_59_" + LeaderboardManager.getInstance().getLevel();
    }


    /**
     * Full reset before startMatch: game flags, both participant slots, the invite list, the
     * game's references and listener handles, and the shared game state. The game listener fields
     * are set to null here, while their detaching happens in findMatchOnline and removeListeners.
     * Matchmaker listeners and the identity fields are kept.
     */
    public void resetAllState() {

        try {

            removeGame = false;
            gameStarted = false;
            multiplayerGameId = "";
            messageCount = 0;
            invitedPlayersCount = 0;
            declineKillApp = false;

            random = null;


            // Only the two slots that exist are cleared.
            participants[0] = null;
            participants[1] = null;
            localParticipant = null;


            invitedPlayerNames.clear();


            abortDeclineCounterFlag = false;

            // resetGameState also clears seedRoomStarted and waitingRoomHandled, so the next match
            // can start.
            resetGameState();



            matchmakerReference = null;
            gameReference = null;
            messagesReference = null;
            messageListener = null;
            infoListener = null;
            gameListener = null;
            invitedPlayersListener = null;
            readyToPlayListener = null;


            player1Listener = null;
            player2Listener = null;
            player1BisListener = null;
            player2BisListener = null;

            GameStateManager.getInstance().getStateStore().resetGame("GoogleGameManager");

        } catch (Exception e) {
            e.printStackTrace();
        }


    }


    /**
     * Watches player1 and player2. Each value updates the info of the seated participant with that
     * display name. When either node is reset to "none", the participant in slot 1, if online, is
     * removed from info; when that participant holds the turn and the room is not closing on this
     * device's turn, its turn is ended first instead.
     */
    public final void addPlayersListener() {

        try {

            DebugLog.log("GoogleGameManager addPlayersListener removeGameBoolean: " + removeGame);
            DebugLog.log("GoogleGameManager addPlayersListener matchGameReference == null: " + (gameReference == null));

            // Nothing is attached after this device has left or without a game.
            if (removeGame || gameReference == null) {
                return;
            }


            DebugLog.log("GoogleGameManager addPlayersListener != null");

            player1Listener = new ValueEventListener() {
                @Override
                public void onCancelled(DatabaseError databaseError) {

                }

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    try {
                        if (removeGame || !GameStateManager.getInstance().isMultiplayer()) {
                            DebugLog.log("GoogleGameManager addPlayersListener player1: " + GameStateManager.getInstance().isMultiplayer());
                            DebugLog.log("GoogleGameManager addPlayersListener player1 RETURN");
                            return;
                        }

                        if (dataSnapshot != null && dataSnapshot.getValue(String.class) != null) {

                            DebugLog.log("GoogleGameManager addPlayersListener player1 value: " + dataSnapshot.getValue(String.class));
                            // A "none" value has fewer than five fields, so this call ignores it.
                            addInfoParticipantMultiplayer(dataSnapshot.getValue(String.class));

                            if (dataSnapshot.getValue(String.class).equals("none")) {
                                if (participants != null) {
                                    // Slot 1 is checked whichever of the two nodes changed.
                                    Participant recipient = participants[1];
                                    if (recipient != null && recipient.isActive()) {
                                        recipient.setReserved(true);
                                        // During the room's close on this device's own turn, the
                                        // participant is removed at once.
                                        if (isRoomClosing() && isCurrentPlayer()) {
                                            deleteParticipantInInfo(recipient.getIndex());
                                        } else {
                                            // The participant holding the turn has that turn ended
                                            // by the activity instead of being removed here.
                                            if (GameStateManager.getInstance().getStateStore().getInt("giocatore_di_turno").intValue() == recipient.getIndex()) {
                                                if (getActivityContext() != null) {
                                                    getActivityContext().endTurnTimerCode(recipient.getIndex(), true, "GoogleGameManager addPlayersListener player2");
                                                }
                                            } else {
                                                deleteParticipantInInfo(recipient.getIndex());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            gameReference.child("player1").addValueEventListener(player1Listener);

            player2Listener = new ValueEventListener() {
                @Override
                public void onCancelled(DatabaseError databaseError) {

                }

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    try {
                        if (removeGame || !GameStateManager.getInstance().isMultiplayer()) {
                            DebugLog.log("GoogleGameManager addPlayersListener player2: " + GameStateManager.getInstance().isMultiplayer());
                            DebugLog.log("GoogleGameManager addPlayersListener player2 RETURN");
                            return;
                        }

                        if (dataSnapshot != null && dataSnapshot.getValue(String.class) != null) {

                            DebugLog.log("GoogleGameManager addPlayersListener player2 value: " + dataSnapshot.getValue(String.class));
                            addInfoParticipantMultiplayer(dataSnapshot.getValue(String.class));

                            if (dataSnapshot.getValue(String.class).equals("none")) {
                                if (participants != null) {
                                    Participant recipient = participants[1];
                                    if (recipient != null && recipient.isActive()) {
                                        recipient.setReserved(true);
                                        if (isRoomClosing() && isCurrentPlayer()) {
                                            deleteParticipantInInfo(recipient.getIndex());
                                        } else {

                                            if (GameStateManager.getInstance().getStateStore().getInt("giocatore_di_turno").intValue() == recipient.getIndex()) {
                                                if (getActivityContext() != null) {
                                                    getActivityContext().endTurnTimerCode(recipient.getIndex(), true, "GoogleGameManager addPlayersListener player2");
                                                }
                                            } else {
                                                deleteParticipantInInfo(recipient.getIndex());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            gameReference.child("player2").addValueEventListener(player2Listener);


            // The Bis listeners are attached together with these two, so findMatchOnline can
            // detach all four at once.
            addPlayersBisListener();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The info token: first name, display name and the online flag "1", for example
     * "Ann_annplays_1". Each getter may also start setInfoUser when its field is blank.
     */
    public final String buildParticipantToken() {
        return getNameUserPlayer() + "_" + getDisplayNameUserPlayer() + "_1";
    }

    /**
     * Clears the cached identity and the topic-subscription flag, and zeroes the main
     * leaderboard's pending points and saved submit. The "leader" keys are not touched.
     */
    public final void clearSavedScores() {
        try {
            playerName = "";
            displayName = "";

            userDisplayName = "";
            photoUri = null;

            currentTurnId = "";

            gameEndFlag = false;

            // commit writes synchronously, so the cleared values are stored before sign-out
            // continues.
            PreferenceManager
                    .getDefaultSharedPreferences(CustomApplication.getAppContext())
                    .edit()
                    .putInt("CONT_PUNTI_CLASSIFICA",0)
                    .putInt("last_increment_score_leaderboard",0)
                    .putLong("last_submit_score_leaderboard", 0L)
                    .putString("id_player_last_submit_score_leaderboard","")
                    .commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds this device to the readyToPlay count through a transaction, so simultaneous increments
     * from both devices are not lost. A missing count retries later; a failure with a value
     * present is not retried.
     */
    public void addReadyToPlay() {
        try {
            if (gameReference == null) {
                return;
            }


            gameReference.child("readyToPlay").runTransaction(new Transaction.Handler() {
                @Override
                public Transaction.Result doTransaction(MutableData mutableData) {
                    try {

                        // Each run stops the retry timer, since the attempt is in progress.
                        if (getActivityContext() != null && getActivityContext().getApplication() != null) {
                            ((CustomApplication) getActivityContext().getApplication()).stopAbortReadyToPlayTimer();
                        }

                        // A missing count aborts, and onComplete then sends it to
                        // abortReadyToPlay.
                        if (mutableData != null && mutableData.getValue(Integer.class) != null) {

                            int dato = mutableData.getValue(Integer.class);
                            dato++;

                            mutableData.setValue(dato);

                            return Transaction.success(mutableData);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return Transaction.abort();
                }

                @Override
                public void onComplete(
                        DatabaseError databaseError, boolean b,
                        DataSnapshot dataSnapshot) {
                    // This method will be called once with the results of the transaction.

                    try {

                        DebugLog.log("GoogleGameManager addReadyToPlay onComplete commit: " + b);
                        DebugLog.log("GoogleGameManager addReadyToPlay onComplete dataSnapshot: " + dataSnapshot);

                        if (b) {

                            addReadyToPlayCounter = 0;

                        } else if (dataSnapshot == null || dataSnapshot.getValue(Integer.class) == null) {
                            // Only a failure against a missing count retries.
                            abortReadyToPlay();

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Builds the info listener. Each value, including null when the node is deleted, goes to
     * updateParticipants unless this device has left.
     */
    public final ValueEventListener getInfoValueEventListener() {

        DebugLog.log("GoogleGameManager getInfoValueEventListener creazione");

        return new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    DebugLog.log("GoogleGameManager getInfoValueEventListener onDataChange dataSnapshot: " + dataSnapshot);

                    if (removeGame) {
                        return;
                    }
                    if (dataSnapshot != null) {
                        // A deleted info node gives null, which updateParticipants ignores.
                        updateParticipants(dataSnapshot.getValue(String.class));

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }


    /**
     * Entry point for a new match. It resets everything, then onLine searches the variant's
     * matchmaker; otherwise it creates an invitation game for the newline-separated invitee list
     * in roomNickname.
     */
    public void startMatch(boolean onLine, String roomNickname) {
        try {

            resetAllState();

            // Stored for the rest of the session; the branch below uses the argument directly.
            onlineMode = onLine;

            if (onLine) {
                findMatchOnline();
            } else {
                createMatch(roomNickname);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Room size, fixed at 2; the participants array has two slots to match.
     */
    public int getMaxPlayers() {
        return 2;
    }

    /**
     * True only for the six variants 1 to 6.
     */
    public boolean isValidVariant(int variantValue) {
        return variantValue == 1 || variantValue == 2 || variantValue == 3 || variantValue == 4 || variantValue == 5 || variantValue == 6;
    }

        public int getVariantMode() {
        return variantMode;
    }

    /**
     * Set by the readyToPlay listener and cleared when a card is played.
     */
    public boolean isRoomReady() {
        return roomReady;
    }

    public void setRoomReady(boolean roomReady) {
        this.roomReady = roomReady;
    }

    /**
     * Adds this player's info to the game's info node; abortAddInfoPlayer retries it until
     * InfoTransactionHandler reports it added.
     */
    public void addInfoPlayers(boolean first) {
        updateInfoTransaction(first);
    }

    /**
     * The table position of the room's master, the participant who opened the room and fills the
     * first slot; 1, the local position, while that slot is empty.
     */
    public int getPositionMasterInMultiplayer() {
        // Slot 0 holds the first token of the info string, which is the creator's in an invitation
        // game.
        return participants[0] != null ? participants[0].getIndex() : 1;
    }

    /** Records the local player's turn count when the last two plays of the round begin. */
    public void notifyLastTurn() {
        // -1 when there is no local participant.
        lastTurnIndex = localParticipant != null ? localParticipant.getTurnCount() : -1;
    }

    /**
     * Stops following the current online game: the listeners are detached and the game is marked
     * as removed, so later database changes are ignored; deleteMe then takes this player out of
     * the game's info. An explicit leave also closes the dialogs left open. A started match that
     * ends while this device is still in it (deleteMe marks the game removed first) was ended by
     * the other side: the activity tells the staying player.
     */
    public void cancelGame(boolean explicitLeave) {
        try {
            // Computed before removeGame is set below, so deleteMe's own call, which sets
            // removeGame first, never reports an opponent leaving.
            boolean endedByOpponent = gameStarted && !removeGame;
            // Only the six matchmaker listeners are detached here.
            removeListeners();
            removeGame = true;
            // Turning multiplayer off makes the player listeners ignore further values.
            GameStateManager.getInstance().setMultiplayer(false);
            if (explicitLeave && getActivityContext() != null) {
                getActivityContext().dismissAllDialogs();
            }
            // A transaction's handler may run off the UI thread.
            if (endedByOpponent && getActivityContext() != null) {
                // onOpponentLeft is posted to the UI thread, since this can run from a database
                // callback.
                getActivityContext().runOnUiThread(getActivityContext()::onOpponentLeft);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Retries a database change that did not commit, through the abort method of its kind:
     * 0 the matchmaker clean-up, 1 this player's removal from info, 2 a participant's removal,
     * 3 leaving the current room for a friend's invite, 4 the decline of an invite.
     */
    public void checkAbort(String gameId, int position, int type) {
        // A null key stops every retry, including the friend-match path of type 3.
        if (gameId == null) {
            return;
        }
        if (type == 0) {
            abortDeleteMMatchMaker();
        } else if (type == 1) {
            abortDeleteMeInInfo(false);
        } else if (type == 2) {
            abortDeleteParticipantInInfo(position);
        } else if (type == 3) {
            // Type 3 is not a timed retry: it starts the leave at once.
            deleteMeInInfo(false);
        } else if (type == 4) {
            abortDeclineInvitePlayer();
        }
    }

    /** The participant seated at roomPosition in the room, or null. */
    public Participant getParticipantByRoomPosition(int roomPosition) {
        // -1 and any seat not present give null.
        for (Participant participant : participants) {
            if (participant != null && participant.getSeat() == roomPosition) {
                return participant;
            }
        }
        return null;
    }

    /** True when the turn is the local player's (position 1). */
    public boolean isCurrentPlayer() {
        // The stored value may be null, which counts as not this device's turn.
        Integer turn = GameStateManager.getInstance().getStateStore().getInt("giocatore_di_turno");
        return turn != null && turn == 1;
    }

    /** A new value of the game's message node goes to messageReceiverManager, once. */
    public void handleMessageSnapshot(DataSnapshot dataSnapshot) {
        // A null snapshot and a non-string value are both treated as no message.
        String value = dataSnapshot != null ? dataSnapshot.getValue(String.class) : null;
        // Example: "none" after createMatch and a repeat of the last value are both skipped.
        if (value != null && !value.equals("none") && !value.equals(lastMessage)) {
            lastMessage = value;
            messageReceiverManager(value);
        }
    }

    /**
     * Joins the game that gameReference points at, found at random or by invitation: this
     * player's info goes into the game's info, then the game's listeners are attached as
     * createMatch attaches them.
     */
    public void attachGameListener(boolean randomMatch) {
        try {
            // Stored before the listeners attach, since declineInvitePlayer reads it later.
            randomMatchMultiplayer = randomMatch;
            // Cleared so abortAddInfoPlayer retries until the info transaction reports success.
            infoPlayerAdded = false;
            // gameReference must already be set; createMatch-style games and findFriendMatchOnline
            // set it just before.
            messagesReference = gameReference.child("message");
            setMyInfoPlayerValue();
            // randomMatch becomes InfoTransactionHandler's incrementCounter argument.
            addInfoPlayers(randomMatch);

            infoListener = getInfoValueEventListener();
            gameReference.child("info").addValueEventListener(infoListener);
            readyToPlayListener = getReadyToPlayListener();
            gameReference.child("readyToPlay").addValueEventListener(readyToPlayListener);
            // Only an invitation's game counts its invited players.
            if (!randomMatch) {
                invitedPlayersListener = getInvitedPlayersValueListener();
                gameReference.child("invitedPlayers").addValueEventListener(invitedPlayersListener);
            }
            addMessageListener();
            addGameListener();
            addPlayersListener();
            // Multiplayer is switched on last; the player listeners ignore values while it is off.
            GameStateManager.getInstance().setMultiplayer(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The room is ready once every player has added itself to readyToPlay; while the players are
     * not yet marked ready, the activity then goes on with the online match.
     */
    public ValueEventListener getReadyToPlayListener() {
        return new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A missing count gives null, and the room is then not ready.
                Integer ready = dataSnapshot.getValue(Integer.class);
                // Example: count 2 with two seats means ready; count 1 does not.
                roomReady = ready != null && ready >= getMaxPlayers();
                // The activity is told only while the opponent (position 0) is not yet marked
                // ready.
                if (roomReady && !isParticipantReady((byte) 0) && GameStateManager.getInstance().isMultiplayer() && getActivityContext() != null) {
                    getActivityContext().onPlayersReady();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
    }

    /** Clears what belongs to one game: its removal and end flags and its message count. */
    public void resetSessionState() {
        // removeGame is cleared here so the callbacks of the next game are followed.
        removeGame = false;
        gameEndFlag = false;
        messageCount = 0;
    }

    public void resetPendingFlag() {
        // Cleared after a ready round restarts, so invitations are not reloaded after the next
        // Firebase sign-in.
        refreshPending = false;
    }

    /** Drops the pending invitation. */
    public void removeInvite() {
        // Drops the pending invitation held by InvitationManager.
        InvitationManager.getInstance().reset();
    }

    /** The new match's own values: nothing started, nothing removed, no message seen yet. */
    public void setupMatchValues() {
        // Called by createMatch after the game's nodes are written.
        gameStarted = false;
        removeGame = false;
        lastMessage = null;
        roomReady = false;
    }

    /** Shows the waiting room's participants by display name. */
    public void updateWaitingRoom() {
        // Names are listed in slot order; empty slots are skipped.
        List<String> names = new ArrayList<>();
        for (Participant participant : participants) {
            if (participant != null && participant.getDisplayName() != null) {
                names.add(participant.getDisplayName());
            }
        }
        if (getActivityContext() != null) {
            getActivityContext().updateParticipantsList(names);
        }
    }

    /** Clears the per-game counters, the one-shot start flags and the last message before a new search. */
    public void resetGameState() {
        // Clearing both flags lets seedRoom and handleWaitingRoom run again for the next match.
        seedRoomStarted = false;
        waitingRoomHandled = false;
        matchCounter = 0;
        abortFindMatchCounter = 0;
        lastMessage = null;
        roomReady = false;
    }

    /**
     * Class to handle participants.
     */
    public class Participant {
        /**
         * Participant id from the Bis entry (the other device's Play Games player id).
         */
        public String id;
        public Uri photoUri;
        /**
         * Slot in the info order, 0 or 1; it decides which player node a participant writes.
         */
        public int seat;
        /**
         * Table position relative to this device: 1 is this device, 0 the opponent, 2 until roles
         * are assigned.
         */
        public int index;
        /**
         * Online flag, from the token status and later from offline notices.
         */
        public boolean active;
        public String nickname;
        public String displayName;
        public int state;
        /**
         * -1 until addInfoParticipantMultiplayer reads the player's entry.
         */
        public int versionApp = -1;
        /**
         * -1 until the player's entry has been read.
         */
        public int level = -1;
        /**
         * Last message received from or sent by this participant.
         */
        public String message;
        /**
         * -1 until set.
         */
        public int points;
        public String sessionId;
        /**
         * Checked by parseNewMessage before a message from this participant is accepted.
         */
        public boolean ready;
        /** "0" while the participant has not confirmed it is ready, null once the role is reassigned. */
        public String readyValue;
        /**
         * Turns counted by nextTurnCounter.
         */
        public int turnCount;
        /**
         * Consecutive automatic plays counted by checkSkipTurnConsecutive.
         */
        public int skipTurnCounter;
        /** Counter of the last message received from this participant. */
        public int idUltimoMessaggioInviato;
        /** The matchmaker info that came with its last message. */
        public String joinedPlayer = "";


        /**
         * The argument order is seat first, then table position; addParticipantMultiplayer passes
         * the slot and 2.
         */
        public Participant(int seat, int index, boolean active, String nickname, String displayName) {
            this.setSeat(seat);
            this.setIndex(index);
            this.setActive(active);
            this.setNickname(nickname);
            this.setDisplayName(displayName);
            this.setState(0);
            this.setReserved(false);
            this.message = null;
            this.points = -1;
            this.sessionId = "";
            this.ready = false;
            this.versionApp=-1;
            this.level=-1;
        }

        /**
         * Sets the session ID for this participant.
         *
         * @param sessionId the session ID
         */
        public void setSessionId(String sessionId) {
            this.sessionId = sessionId;
        }

        public void setVersionApp(int ver) {
            this.versionApp = ver;
        }

        public int getState() {
            return state;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getId() {
            return id;
        }

        public int getPoints() {
            return points;
        }

        public Uri getPhotoUri() {
            return photoUri;
        }

        public int getLevel() {
            return level;
        }

        public String getNickname() {
            return nickname;
        }

        public int getIndex() {
            return index;
        }

        public int getSeat() {
            return seat;
        }

        public String getMessage() {
            return message;
        }

        /**
         * Returns the session ID of this participant.
         *
         * @return the session ID of this participant
         */
        public String getSessionId() {
            return sessionId;
        }

        public int getVersionApp() {
            return versionApp;
        }

        /**
         * Returns the ready flag of this participant.
         *
         * @return {@code true} if the participant is ready, {@code false} otherwise
         */
        public boolean isReady() {
            return ready;
        }

        public boolean isActive() {
            return active;
        }

        /**
         * Sets the ready flag of this participant.
         *
         * @param ready the ready flag
         */
        public void setReady(boolean ready) {
            this.ready = ready;
        }

        public void setState(int state) {
            this.state = state;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setPoints(int points) {
            this.points = points;
        }

        public void setLevel(int level) {
            this.level = level;
        }

        /**
         * Stores the first name through the outer formatPlayerName, so nicknames are always
         * compared in formatted form.
         */
        public void setNickname(String nickname) {
            this.nickname = formatPlayerName(nickname);
        }

        public void setActive(boolean active) {
            this.active = active;
        }

        /**
         * Rewritten by assignRoleParticipant and addParticipantMultiplayer after construction.
         */
        public void setIndex(int index) {
            this.index = index;
        }

        public void setSeat(int seat) {
            this.seat = seat;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public void setReserved(boolean reserved) {
        }

        public void setReadyValue(String readyValue) {
            this.readyValue = readyValue;
        }

        public int getTurnCount() {
            return turnCount;
        }

        public void setTurnCount(int turnCount) {
            this.turnCount = turnCount;
        }

        public int getSkipTurnCounter() {
            return skipTurnCounter;
        }

        public void setSkipTurnCounter(int skipTurnCounter) {
            this.skipTurnCounter = skipTurnCounter;
        }

        public int getIdUltimoMessaggioInviato() {
            return idUltimoMessaggioInviato;
        }

        public void setIdUltimoMessaggioInviato(int idUltimoMessaggioInviato) {
            this.idUltimoMessaggioInviato = idUltimoMessaggioInviato;
        }

        public String getJoinedPlayer() {
            return joinedPlayer;
        }

        public void setJoinedPlayer(String joinedPlayer) {
            this.joinedPlayer = joinedPlayer;
        }
    }
}
