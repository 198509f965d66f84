package unnamed;
import android.net.Uri;
import android.util.Log;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;

import it.dt.scopa.ui.CustomApplication;
import it.dt.scopa.ui.MainActivity;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

/**
 * Process-wide holder of the Firebase references, listeners and per-match state for online play.
 * Every field is public and is changed from database callbacks as well as from callers.
 */
public class GoogleGameManager {
    public static GoogleGameManager instance;

    public Random random;
    public DatabaseReference gameReference;
    public DatabaseReference gameRef;
    public ValueEventListener infoListener;
    public ValueEventListener gameListener;
    public ValueEventListener invitedPlayersListener;
    public ValueEventListener readyToPlayListener;
    public ValueEventListener matchMakerListener;
    public ValueEventListener classicaTavoloListener;
    public ValueEventListener nrTavoloListener;
    public ValueEventListener assoTavoloListener;
    public ValueEventListener assoNrTavoloListener;
    public ValueEventListener sbarazzinoTavoloListener;
    public ValueEventListener sbarazzinoNrTavoloListener;
    public ValueEventListener messageListener;
    public ValueEventListener turnListener;
    public ValueEventListener opponentListener;
    public ValueEventListener gameMultiplayerListener;
    public MainActivity activity;
    public Uri photoUri;
    public GoogleSignInClient signInClient = null;
    public GoogleSignInOptions signInOptions = null;
    public GoogleSignInAccount signInAccount = null;
    public String lastMessage = null;
    public String gameId = null;
    public byte localPosition = 2;
    public String playerName = "";
    public String displayName = "";
    public String displayName2 = "";
    public String currentTurnId = "";
    public int googlePlayAction = -1;
    public String displayName3 = "";
    public boolean authReady;
    public int variantMode;
    public Participant[] participants;
    public Participant localParticipant;
    public FirebaseUser firebaseUser;

    public FirebaseDatabase database;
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

    public boolean friendMatchPending;
    public boolean removeGame;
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
    public int invitedPlayersCount;
    public String multiplayerGameId;
    public boolean gameStarted;
    public int messageCount;
    public boolean gameStarted2;
    public boolean gameEndFlag;
    public boolean gameStarted3;
    public boolean gameStarted4;
    public boolean sendMessageFlag;
    public String currentMatchKey;
    public int lastTurnIndex;
    public String errorMessage;
    public boolean isGetMessageFailure;
    public String lastGameId;
    public List<String> invitedPlayerNames;
    public List<String> availableTables;

    public GoogleGameManager() {
        new HashSet<>();
        authReady = false;
        variantMode = 1;
        // Two seats. Position 0 is read as the opponent and position 1 as the local player, so a
        // null slot means that seat is still empty.
        participants = new Participant[2];
        localParticipant = null;
        firebaseUser = null;
        database = FirebaseDatabase.getInstance();
        // These are fixed database paths. Renaming one points the app at a different node, and it
        // would see no existing data there.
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
        gameStarted = false;
        messageCount = 0;
        gameStarted2 = false;
        gameEndFlag = false;
        gameStarted3 = false;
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
     * Created lazily under the class lock, so concurrent first calls share one instance. The
     * constructor calls FirebaseDatabase.getInstance, so the first call has to come after Firebase
     * is initialised.
     */
    public static synchronized GoogleGameManager getInstance() {
        if (instance == null) {
            instance = new GoogleGameManager();
        }
        return instance;
    }

    /**
     * Watches the variant-4 matchmaker node and passes every snapshot to checkAvailableTables with
     * code 4.
     */
    public final void addScopaAssoNrTavoloListener() {
        try {
            DebugLog.log("GoogleGameManager addScopaAssoNRTavoloDisponibileListener removeGameBoolean: " + removeGame);

            if (p4AssoNrMatchMakerReference != null) {
                DebugLog.log("GoogleGameManager addScopaAssoNRTavoloDisponibileListener != null");
                // Kept in a field because detaching needs the same listener object that was
                // registered.
                assoNrTavoloListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        DebugLog.log("GoogleGameManager addScopaAssoNRTavoloDisponibileListener onDataChange dataSnapshot: "
                                + dataSnapshot);
                        checkAvailableTables(dataSnapshot, 4);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        DebugLog.log("GoogleGameManager addScopaAssoNRTavoloDisponibileListener onCancelled databaseError: "
                                + databaseError);
                        abortScopaAssoNRTavoloDisponibileListener();
                    }
                };
                // A value listener fires once right away with the current data, then again on
                // every change, until it is removed.
                p4AssoNrMatchMakerReference.addValueEventListener(assoNrTavoloListener);
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * Retry path for a message that was not written. If removeGame is set, it does nothing.
     */
    public final void sendMessageFailure(String message2) {
        try {
            if (!removeGame) {
                if (isSignedIn2()) {
                    abortSendMessagePlayer(message2);
                } else {
                    DebugLog.log("BoardGameFragment sendMessageFailure isSignedIn false");
                    // The pending message and action code 4 are stored before the silent sign-in
                    // starts. displayName3 is cleared again only after a send commits.
                    displayName3 = message2;
                    googlePlayAction = 4;
                    signInSilently2();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as the variant-4 listener, using the variant-3 node and code 3.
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
                        checkAvailableTables(dataSnapshot, 3);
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
     * Builds a fresh listener on each call. The caller has to keep the returned instance to detach
     * it later.
     */
    public final ValueEventListener getInvitedPlayersValueListener() {
        return new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    DebugLog.log("GoogleGameManager getInvitedPlayersValueEventListener onDataChange dataSnapshot: " + dataSnapshot);
                    if (removeGame) {
                        return;
                    }
                    if (dataSnapshot != null) {
                        // A missing node is ignored once both seats are filled. This stops a
                        // transient null from tearing down a match that is already seated.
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
                        // An absent node counts as zero invited players. Zero therefore takes the
                        // teardown branch below.
                        invitedPlayersCount = dataSnapshot.getValue(Integer.class) == null ? 0 :
                                dataSnapshot.getValue(Integer.class);
                        DebugLog.log("GoogleGameManager getInvitedPlayersValueEventListener invitedPlayersDatabaseValue: "
                                + invitedPlayersCount);
                        // With one or no invited players, the room is treated as gone. The popup
                        // is shown only if the game had not started and a menu dialog is open.
                        if (invitedPlayersCount <= 1) {
                            if (!gameStarted2) {
                                if (activity.isMenuDialogShowing()) {
                                    activity.dismissAllDialogs();
                                    activity.showPopup(7);
                                }
                            }
                            // Clearing these means a later send or seed will not act on this room.
                            multiplayerGameId = "";
                            gameStarted2 = false;
                            return;
                        }

                        int counterOnline = 0;
                        for (int j = 0; j < participants.length; j++) {
                            if (participants[j] != null) {
                                counterOnline++;
                            }
                        }
                        DebugLog.log("GoogleGameManager getInvitedPlayersValueEventListener counterOnline: " + counterOnline);
                        // Seeds only when every invited player is present locally. For example, a
                        // count of 2 seeds with two filled seats, but not with one.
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
     * is started, multiplayer is on and gameRef is set; otherwise the message is dropped with no
     * retry.
     */
    public void sendMessagePlayer(final String message) {
        // Activity is registered before the guard below, so empty messages and sends after
        // teardown still count as user activity.
        if (getActivityContext() != null) {
            if (getActivityContext().getApplication() != null) {
                ((CustomApplication) getActivityContext().getApplication()).registerUserActivity();
            }
        }
        if (message == null || message.equals("") || removeGame) {
            return;
        }
        DebugLog.log("GoogleGameManager sendMessagePlayer message: " + message);
        DebugLog.log("GoogleGameManager sendMessagePlayer ultimo messaggio ricevuto: " + lastMessage);
        DebugLog.log("GoogleGameManager sendMessagePlayer messageGameReference != null: " + (gameRef != null));
        DebugLog.log("GoogleGameManager sendMessagePlayer gameStartBoolean: " + gameStarted2);
        DebugLog.log("GoogleGameManager sendMessagePlayer isMultiplayer: " + GameStateManager.getInstance().isMultiplayer2());

        try {
            if (gameRef != null) {
                // These flags are checked again inside the transaction. It runs later and the game
                // may be torn down in between.
                if (!removeGame && gameStarted2 && GameStateManager.getInstance().isMultiplayer2()) {
                    gameRef.runTransaction(new Transaction.Handler() {
                        @Override
                        public Transaction.Result doTransaction(MutableData mutableData) {
                            try {
                                DebugLog.log("GoogleGameManager sendMessagePlayer mutableData: " + mutableData);
                                // Firebase may call doTransaction several times, and it can run
                                // after removeGame was set.
                                if (removeGame) {
                                    return Transaction.abort();
                                }
                                // Only an existing string value is replaced. Returning success on
                                // a null value would create the node instead of updating it.
                                if (mutableData != null && mutableData.getValue(String.class) != null) {
                                    mutableData.setValue(message);
                                    return Transaction.success(mutableData);
                                }
                                // No message node to overwrite: retry through the failure path while online
                                if (NetworkChecker.isConnected()) {
                                    sendMessageFailure(message);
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
                                // On a commit, the retry state and the pending message are reset.
                                // Any non-committed result, aborts included, goes back through
                                // sendMessageFailure.
                                if (commit) {
                                    displayName3 = "";
                                    counterAbortSendMessagePlayer = 0;
                                    if (localParticipant == null) {
                                        // The local participant is looked up at position 1 on
                                        // first use and cached. If that seat is empty, the message
                                        // is written but not echoed locally.
                                        localParticipant = getParticipantByPosition((byte) 1);
                                    }
                                    if (localParticipant != null) {
                                        localParticipant.sendMessage(message);
                                    }
                                } else {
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
     * Same pattern as the other table listeners, using the classic node and code 1.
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
                        checkAvailableTables(dataSnapshot, 1);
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
     * Returns the opponent's level from seat 0. It returns -1 both when that seat is empty and
     * when the lookup throws, so callers cannot tell the two cases apart.
     */
    public int getOpponentLivello() {
        try {
            Participant participant = getParticipantByPosition((byte) 0);
            DebugLog.log("GoogleGameManager getLivelloOpponentPlayer participantMultiplayer.getLivello() participantMultiplayer != null: "
                    + (participant != null));
            if (participant != null) {
                DebugLog.log("GoogleGameManager getLivelloOpponentPlayer participantMultiplayer.getLivello(): " + participant.getLivello());
                return participant.getLivello();
            }
            DebugLog.log("GoogleGameManager getLivelloOpponentPlayer -1");
            return -1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

}
