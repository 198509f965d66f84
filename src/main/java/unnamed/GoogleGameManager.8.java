package unnamed;

import android.app.PendingIntent;
import android.content.IntentSender;
import android.util.Log;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.FriendsResolutionRequiredException;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.PlayerBuffer;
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

import it.dt.scopa.ui.CustomApplication;
import it.dt.scopa.ui.MainActivity;
import it.dt.scopa.ui.SettingsActivity;
import java.util.List;
import java.util.Random;

/**
 * Online multiplayer state: matchmaking through a Firebase transaction, listeners on the current
 * game node, presence under the online users node and Play Games friends.
 */
public class GoogleGameManager {
    public static GoogleGameManager instance;
    public Random random;
    public DatabaseReference gameRef;
    public DatabaseReference lobbyReference;
    public ValueEventListener gameListener;
    public ValueEventListener invitedPlayersListener;
    public ValueEventListener readyToPlayListener;
    public ValueEventListener classicaTavoloListener;
    public ValueEventListener p6NrListener;
    public ValueEventListener assoTavoloListener;
    public ValueEventListener assoNrTavoloListener;
    public ValueEventListener getAssoNrListener;
    public ValueEventListener p6MatchMakerListener;
    public ValueEventListener getP6NrListener;
    public ValueEventListener p6Listener;
    public ValueEventListener getMatchMakerListener;
    public ValueEventListener player2BisListener;
    public MainActivity activity;
    public String lastMessage = null;
    public String displayName2 = "";
    public int counterAbortMultiplayerRoom;
    public Participant[] participants;
    public Participant localParticipant;
    public FirebaseUser firebaseUser;
    public FirebaseDatabase database;
    public DatabaseReference matchmakerReference;
    public DatabaseReference gamesReference;
    public DatabaseReference onlineUsersReference;
    public DatabaseReference callP1Listener;
    public DatabaseReference getGameCode;
    public DatabaseReference getTurnIndex;
    public DatabaseReference p4AssoNrMatchMakerReference;
    public DatabaseReference getPlayerName;
    public DatabaseReference p6MatchMakerReference;
    public boolean gameStartFlag;
    public boolean removeGame;
    public int abortDeleteMeCounter;
    public int abortDeleteParticipantCounter;
    public int abortCounter;
    public int addGameRefreshCounter;
    public int counterAbortSbarazzinoNRTavoloDisponibileListener;
    public int abortFindMatchCounter;
    public int counterAbortSendMessagePlayer;
    public int startCounter;
    public int counterAbortScopaNRTavoloDisponibileListener;
    public int matchCounter;
    public String idPlayerLocalString;
    public boolean gameEndFlag;
    public String multiplayerGameId;
    public String lastGameId;
    public List<String> availableTables;

    /**
     * Joins the waiting game in the matchmaker slot, or creates one when the slot holds "none", in
     * a single transaction.
     */
    public void findMatchOnline() {
        try {
            matchmakerReference = getTableReference();
            // Firebase can call doTransaction more than once when the matchmaker node changes
            // under it, and the first call may see a locally cached null. Every step in
            // doTransaction, including listener removal and writes to the game node, runs again on
            // each attempt.
            matchmakerReference.runTransaction(new Transaction.Handler() {
                @Override
                public Transaction.Result doTransaction(MutableData mutableData) {
                    try {
                        final String NONE = "none";

                        if (getActivity(GoogleGameManager.this) != null && getActivity(GoogleGameManager.this).getApplication() != null) {
                            ((CustomApplication) getActivity(GoogleGameManager.this).getApplication()).prepareFindMatch();
                        }

                        if (getInvitedPlayersListener(GoogleGameManager.this) != null && getGameReference(GoogleGameManager.this) != null) {
                            getGameReference(GoogleGameManager.this).removeEventListener(getInvitedPlayersListener(GoogleGameManager.this));
                        }

                        if (getAssoTavoloListener(GoogleGameManager.this) != null && getGameReference(GoogleGameManager.this) != null && getGameReference(GoogleGameManager.this).child("info") != null) {
                            getGameReference(GoogleGameManager.this).child("info").removeEventListener(getAssoTavoloListener(GoogleGameManager.this));
                        }

                        if (getAssoNrListener(GoogleGameManager.this) != null && getGameReference(GoogleGameManager.this) != null && getGameReference(GoogleGameManager.this).child("readyToPlay") != null) {
                            getGameReference(GoogleGameManager.this).child("readyToPlay").removeEventListener(getAssoNrListener(GoogleGameManager.this));
                        }

                        if (getP6NrListener(GoogleGameManager.this) != null && getGameReference(GoogleGameManager.this) != null && getGameReference(GoogleGameManager.this).child("invitedPlayers") != null) {
                            getGameReference(GoogleGameManager.this).child("invitedPlayers").removeEventListener(getP6NrListener(GoogleGameManager.this));
                        }

                        if (getMatchMakerListener(GoogleGameManager.this) != null && getGameReference(GoogleGameManager.this) != null && getGameReference(GoogleGameManager.this).child("message") != null) {
                            getGameReference(GoogleGameManager.this).child("message").removeEventListener(getMatchMakerListener(GoogleGameManager.this));
                        }

                        // A counter still at 1 means this client created the previous game itself,
                        // since joiners always store 2 or more. That game node is deleted before
                        // searching again.
                        if (getAbortFindMatchCounter(GoogleGameManager.this) == 1 && getGameReference(GoogleGameManager.this) != null) {
                            getGameReference(GoogleGameManager.this).removeValue();
                        }

                        // State is cleared before the matchmaker value is read. An aborted attempt
                        // therefore leaves an empty game id, no game reference and a counter of 0.
                        setMultiplayerGameId(GoogleGameManager.this, "");
                        setAbortFindMatchCounter(GoogleGameManager.this, 0);
                        setGameReference(GoogleGameManager.this, null);

                        setAssoNrTavoloListener(GoogleGameManager.this, null);
                        setReadyToPlayListener(GoogleGameManager.this, null);
                        setP6MatchMakerListener(GoogleGameManager.this, null);
                        setP6Listener(GoogleGameManager.this, null);
                        setPlayer2BisListener(GoogleGameManager.this, null);

                        DebugLog.log("GoogleGameManager findMatchOnline mMatchmaker.runTransaction *********************************************************************");
                        DebugLog.log("GoogleGameManager findMatchOnline mMatchmaker.runTransaction mutableData: " + mutableData);
                        DebugLog.log("GoogleGameManager findMatchOnline mMatchmaker.runTransaction idGameMultiplayerString: " + getMultiplayerGameId(GoogleGameManager.this));

                        // A null matchmaker value skips both branches and falls through to
                        // Transaction.abort(), so onComplete gets commit false and takes the error
                        // path.
                        if ((mutableData != null) && (mutableData.getValue(String.class) != null)) {
                            DebugLog.log("GoogleGameManager findMatchOnline mMatchmaker.runTransaction mutableData.getValue(String.class): " + mutableData.getValue(String.class));

                            // Matchmaker value: counter, game id and creator name joined by "_scopa_"
                            if (mutableData.getValue(String.class).equals(NONE)) {
                                setAbortFindMatchCounter(GoogleGameManager.this, 1);
                                // push() creates a new unique key under the games node, and that
                                // key is the game id published to other players.
                                setGameReference(GoogleGameManager.this, getGamesReference(GoogleGameManager.this).push());
                                // This creation time is later read back as the Random seed in
                                // initRandomFromGameTime.
                                getGameReference(GoogleGameManager.this).child("time").setValue(System.currentTimeMillis());
                                // Variant modes 1 to 5 map to named variants. Any other value is
                                // stored as "Sbarazzino con Napola e Rebello".
                                getGameReference(GoogleGameManager.this).child("typeMatch").setValue((getVariantMode() == 1) ? "Scopa" : (getVariantMode() == 2) ? "Napola e Rebello" : (getVariantMode() == 3) ? "Assopigliatutto" : (getVariantMode() == 4) ? "Asso con Napola e Rebello" : (getVariantMode() == 5) ? "Sbarazzino" : "Sbarazzino con Napola e Rebello");
                                getGameReference(GoogleGameManager.this).child("info").setValue(NONE);
                                getGameReference(GoogleGameManager.this).child("readyToPlay").setValue(0);
                                getGameReference(GoogleGameManager.this).child("message").setValue(NONE);
                                setMultiplayerGameId(GoogleGameManager.this, getGameReference(GoogleGameManager.this).getKey());
                                // The matchmaker format is
                                // "<counter>_scopa_<gameId>_scopa_<playerName>". The creator
                                // always writes counter 1, e.g. "1_scopa_<pushKey>_scopa_Ann".
                                mutableData.setValue(getAbortFindMatchCounter(GoogleGameManager.this) + "_scopa_" + getMultiplayerGameId(GoogleGameManager.this) + "_scopa_" + getPlayerNameString());
                                DebugLog.log("GoogleGameManager findMatchOnline mMatchmaker.runTransaction idGameMultiplayerString: " + getMultiplayerGameId(GoogleGameManager.this));
                            } else {
                                String matchMakerSpli[] = mutableData.getValue(String.class).split("_scopa_");

                                DebugLog.log("GoogleGameManager findMatchOnline mMatchmaker.runTransaction matchMakerSpli.length: " + matchMakerSpli.length);

                                // Fewer than three parts means the value is not in the matchmaker
                                // format, so the transaction aborts. Only parts 0 and 1 are read,
                                // so extra parts from a name containing "_scopa_" are ignored.
                                if (matchMakerSpli.length < 3) {
                                    return Transaction.abort();
                                } else {
                                    setMultiplayerGameId(GoogleGameManager.this, matchMakerSpli[1]);
                                    DebugLog.log("GoogleGameManager findMatchOnline mMatchmaker.runTransaction idGameMultiplayerString: " + getMultiplayerGameId(GoogleGameManager.this));

                                    try {
                                        // A non-numeric counter makes parseInt throw, which aborts
                                        // the transaction. The game id set just above stays in
                                        // multiplayerGameId.
                                        setAbortFindMatchCounter(GoogleGameManager.this, Integer.parseInt(matchMakerSpli[0]));
                                        DebugLog.log("GoogleGameManager findMatchOnline mMatchmaker.runTransaction counter: " + getAbortFindMatchCounter(GoogleGameManager.this));
                                        incrementAbortFindMatchCounter(GoogleGameManager.this);
                                        // The joiner increments the counter. When it equals
                                        // getMaxCounter() exactly, the slot is reset to "none" so
                                        // the next searcher creates a fresh game. With a maximum
                                        // of 2, "1_scopa_<id>_scopa_Ann" becomes "none" once the
                                        // second player joins.
                                        mutableData.setValue((getAbortFindMatchCounter(GoogleGameManager.this) != getMaxCounter()) ? getAbortFindMatchCounter(GoogleGameManager.this) + "_scopa_" + getMultiplayerGameId(GoogleGameManager.this) + "_scopa_" + getPlayerNameString() : NONE);
                                    } catch (Exception exc) {
                                        exc.printStackTrace();
                                        return Transaction.abort();
                                    }
                                }
                            }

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

                        // On commit the abort counter is reset before the game starts. Any
                        // non-commit, including aborts from null or malformed values, goes to
                        // setErrorMessage.
                        if (commit) {
                            setAbortCounter(GoogleGameManager.this, 0);
                            startGameAfterCommit(true);
                        } else {
                            setErrorMessage(GoogleGameManager.this, "findMatchOnline");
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
     * Seeds the shared Random from the game's creation time, then opens the waiting room.
     */
    public void initRandomFromGameTime() {
        try {
            if ((getActivityContext() != null) && (getActivityContext().getApplication() != null)) {
                ((CustomApplication) getActivityContext().getApplication()).prepareGameStart();
            }

            // gameRef must be set. If it is null, the exception is caught below and no listener is
            // registered.
            gameRef.child("time").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    try {
                        // A missing time means the game node is gone or incomplete, so the game
                        // state is reset instead of seeding.
                        if (dataSnapshot == null || dataSnapshot.getValue(Long.class) == null) {
                            resetGameState(GoogleGameManager.this);
                        } else {
                            setStartCounter(GoogleGameManager.this, 0);
                            // Every client seeds Random with the same "time" value written by the
                            // game creator, so all players of one game draw the same random
                            // sequence.
                            setRandom(GoogleGameManager.this, new Random(dataSnapshot.getValue(Long.class)));
                            if (getRandom(GoogleGameManager.this) != null) {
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
                    resetGameState(GoogleGameManager.this);
                }
            });
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    public final void abortScopaNRTavoloDisponibileListener() {
        try {
            DebugLog.log("GoogleGameManager abortScopaNRTavoloDisponibileListener counterAbortScopaNRTavoloDisponibileListener: " + counterAbortScopaNRTavoloDisponibileListener);
            DebugLog.log("GoogleGameManager abortScopaNRTavoloDisponibileListener removeGameBoolean: " + removeGame);

            // Nothing is retried while removeGame is set. Otherwise a failure is retried up to
            // nine times. The tenth failure resets the counter to 0 without retrying, so a later
            // failure starts a new cycle.
            if (!removeGame) {
                counterAbortScopaNRTavoloDisponibileListener++;
                if (counterAbortScopaNRTavoloDisponibileListener != 10) {
                    if (getActivityContext() != null && getActivityContext().getApplication() != null) {
                        ((CustomApplication) getActivityContext().getApplication()).retryScopaNRTavoloDisponibile();
                    }
                } else {
                    counterAbortScopaNRTavoloDisponibileListener = 0;
                }
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    public final void firebaseAuthWithPlayGames(GoogleSignInAccount googleSignInAccount) {
        try {
            final FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();

            AuthCredential firebaseCredential = PlayGamesAuthProvider.getCredential(googleSignInAccount.getServerAuthCode());
            // This listener is tied to the activity and is removed when that activity stops. A
            // result arriving after the user leaves is not delivered here.
            firebaseAuth.signInWithCredential(firebaseCredential).addOnCompleteListener(getActivityContext(), new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(Task<AuthResult> task) {
                    try {
                        if (task != null && task.isSuccessful()) {
                            setFirebaseUser(GoogleGameManager.this, firebaseAuth.getCurrentUser());

                            DebugLog.log("GoogleGameManager firebaseAuthWithPlayGames userFirebase getDisplayName: " + getFirebaseUser(GoogleGameManager.this).getDisplayName());
                            DebugLog.log("GoogleGameManager firebaseAuthWithPlayGames userFirebase getPhotoUrl: " + getFirebaseUser(GoogleGameManager.this).getPhotoUrl());

                            if (getFirebaseUser(GoogleGameManager.this) != null) {
                                // A display name that is already set is kept. The Firebase name is
                                // used only when none is set.
                                if (getDisplayName2(GoogleGameManager.this) == null || getDisplayName2(GoogleGameManager.this).equals("")) {
                                    setDisplayName(GoogleGameManager.this, getFirebaseUser(GoogleGameManager.this).getDisplayName());
                                    updateUserProfile(GoogleGameManager.this);
                                }
                                callAddGameRefresh(GoogleGameManager.this);

                                // A pending refresh is consumed once: the flag is cleared before
                                // invitations are reloaded from preferences.
                                if (isRefreshPending(GoogleGameManager.this)) {
                                    setRefreshPending(GoogleGameManager.this, false);

                                    if (getActivity(GoogleGameManager.this) != null) {
                                        getActivity(GoogleGameManager.this).managerInvitationFromPrefs();
                                    }
                                }
                            }

                            // Online presence is published only when notifications are enabled in
                            // settings.
                            if (SettingsActivity.isNotificationEnabled()) {
                                updateUserOnline("managerCredentialFirebase userFirebase");
                            }

                            DebugLog.log("GoogleGameManager firebaseAuthWithPlayGames userFirebase uid: " + getFirebaseUser(GoogleGameManager.this).getUid());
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
     * This is a single read of the lobby, skipped while removeGame is set or before the lobby
     * reference exists.
     */
    public void loadLobby() {
        try {
            if (lobbyReference != null && !removeGame) {
                lobbyReference.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        handleGameSnapshot(GoogleGameManager.this, dataSnapshot);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        handleGameCancelled(GoogleGameManager.this);
                    }
                });
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    public final void abortSendMessagePlayer(String message) {
        try {
            DebugLog.log("GoogleGameManager abortSendMessagePlayer counterAbortSendMessagePlayer: " + counterAbortSendMessagePlayer);
            DebugLog.log("GoogleGameManager abortSendMessagePlayer removeGameBoolean: " + removeGame);
            DebugLog.log("GoogleGameManager abortSendMessagePlayer message: " + message);

            // This follows the same retry rule as the table listener: up to nine retries of the
            // same message, then the counter resets without a retry.
            if (!removeGame) {
                counterAbortSendMessagePlayer++;
                if (counterAbortSendMessagePlayer != 10) {
                    if (getActivityContext() != null && getActivityContext().getApplication() != null) {
                        ((CustomApplication) getActivityContext().getApplication()).retrySendMessagePlayer(message);
                    }
                } else {
                    counterAbortSendMessagePlayer = 0;
                }
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    public final void firebaseMessagingSubscribeToTopic() {
        try {
            // gameEndFlag holds the subscription result here. After a successful subscribe it is
            // true and further calls do nothing. A failed attempt sets it false, so a later call
            // tries again.
            if (!gameEndFlag && displayName2 != null && !displayName2.trim().equals("")) {
                // The topic is "scopa" plus the trimmed display name, e.g. "  Ann " gives
                // "scopaAnn".
                String topic = "scopa" + displayName2.trim();
                FirebaseMessaging.getInstance().subscribeToTopic(topic).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        setGameEndFlag(GoogleGameManager.this, task.isSuccessful());
                        DebugLog.log("GoogleGameManager FirebaseMessaging subscribeToTopic isSuccessful? " + isGameEndFlag(GoogleGameManager.this));
                    }
                });
            }
        } catch (Exception exc) {
            Log.e("Scopa", "Exception GoogleGameManager firebaseMessaggingSubscribeToTopic message: " + exc.getStackTrace());
            exc.printStackTrace();
        }
    }

    public void loadTable(int id) {
        try {
            if (!removeGame) {
                Query table = null;
                switch (id) {
                    // Ids 1 to 6 each select one table reference. Any other id leaves table null
                    // and nothing is loaded. The same id picks the matching cancel handler below.
                    case 1:
                        table = callP1Listener;
                        break;
                    case 2:
                        table = getGameCode;
                        break;
                    case 3:
                        table = getTurnIndex;
                        break;
                    case 4:
                        table = p4AssoNrMatchMakerReference;
                        break;
                    case 5:
                        table = getPlayerName;
                        break;
                    case 6:
                        table = p6MatchMakerReference;
                        break;
                }

                if (table != null) {
                    table.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            handleTableSnapshot(GoogleGameManager.this, dataSnapshot, id);
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            switch (id) {
                                case 1:
                                    callResetListener(GoogleGameManager.this);
                                    break;
                                case 2:
                                    callNotifyEnd(GoogleGameManager.this);
                                    break;
                                case 3:
                                    callNotifyStart(GoogleGameManager.this);
                                    break;
                                case 4:
                                    callStartListener(GoogleGameManager.this);
                                    break;
                                case 5:
                                    callStopListener(GoogleGameManager.this);
                                    break;
                                case 6:
                                    callCloseListener(GoogleGameManager.this);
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

    public final void addGameListener() {
        try {
            if (gameRef != null) {
                // Each call creates and registers a new listener and overwrites gameListener. Only
                // the latest listener can be removed through this field.
                gameListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        try {
                            // Once removeGame is set, changes to the game node are ignored here.
                            if (isRemoveGame(GoogleGameManager.this)) {
                                return;
                            }

                            // A null value means the game node was deleted, for example by a
                            // creator searching again. cancelGame is told whether the game had not
                            // started yet.
                            if (dataSnapshot != null && dataSnapshot.getValue() == null) {
                                DebugLog.log("GoogleGameManager addGameListener dataSnapshot.getValue() == null");
                                cancelGame(!isGameStartFlag(GoogleGameManager.this));
                                setMultiplayerGameId(GoogleGameManager.this, "");
                                setGameStartFlag(GoogleGameManager.this, false);
                            }
                        } catch (Exception exc) {
                            exc.printStackTrace();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                };

                gameRef.addValueEventListener(gameListener);
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * The order of preference is the stored activity unless its revenge fragment is open, then the
     * application's main activity if its revenge fragment is open, then whichever one is non-null.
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

    public void removeListeners() {
        try {
            if (availableTables != null) {
                availableTables.clear();
            }

            // Each listener is detached from the reference it was registered on. The listener
            // field is cleared even when that reference is null.
            if (classicaTavoloListener != null) {
                if (callP1Listener != null) {
                    callP1Listener.removeEventListener(classicaTavoloListener);
                }
                classicaTavoloListener = null;
            }
            if (p6NrListener != null) {
                if (getGameCode != null) {
                    getGameCode.removeEventListener(p6NrListener);
                }
                p6NrListener = null;
            }
            if (assoTavoloListener != null) {
                if (getTurnIndex != null) {
                    getTurnIndex.removeEventListener(assoTavoloListener);
                }
                assoTavoloListener = null;
            }
            if (assoNrTavoloListener != null) {
                if (p4AssoNrMatchMakerReference != null) {
                    p4AssoNrMatchMakerReference.removeEventListener(assoNrTavoloListener);
                }
                assoNrTavoloListener = null;
            }
            if (getAssoNrListener != null) {
                if (getPlayerName != null) {
                    getPlayerName.removeEventListener(getAssoNrListener);
                }
                getAssoNrListener = null;
            }
            if (p6MatchMakerListener != null) {
                if (p6MatchMakerReference != null) {
                    p6MatchMakerReference.removeEventListener(p6MatchMakerListener);
                }
                p6MatchMakerListener = null;
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    public final void addInfoBisParticipantMultiplayer(String message, int roomPosition) {
        // Only room positions 0 to 3 are accepted. Empty or "none" messages are ignored.
        if (message == null || message.equals("") || message.equals("none") || roomPosition < 0 || roomPosition > 3) {
            return;
        }

        try {
            String messageSpli[] = message.split("_scopa_");
            if (messageSpli != null && messageSpli.length >= 1) {
                Participant participantMultiplayer = getParticipantByRoomPosition(roomPosition);
                DebugLog.log("GoogleGameManager addInfoBisParticipantMultiplayer participantMultiplayer != null? " + (participantMultiplayer != null));
                if (participantMultiplayer != null) {
                    DebugLog.log("GoogleGameManager addInfoBisParticipantMultiplayer participantMultiplayer displayName: " + participantMultiplayer.getDisplayName());

                    try {
                        // The first "_scopa_" part is taken as the participant id. A message
                        // without the separator uses the whole text.
                        participantMultiplayer.setIdParticipant(messageSpli[0]);
                        DebugLog.log("GoogleGameManager addInfoBisParticipantMultiplayer participantMultiplayer getIdParticipant: " + participantMultiplayer.getIdParticipant());
                    } catch (Exception exc) {
                        Log.e("Scopa", "Exception GoogleGameManager addInfoBisParticipantMultiplayer error setIdParticipant");
                        exc.printStackTrace();
                    }

                    // The local player is recognised by display name and is never added as a
                    // challenger.
                    if (!participantMultiplayer.getDisplayName().equals(getPlayerNameString())) {
                        ChallengerManager.getInstance().addChallenger(participantMultiplayer.getIdParticipant(), participantMultiplayer.getImageUrl(), participantMultiplayer.getDisplayName());
                    }
                }
            }
        } catch (Exception exc) {
            Log.e("Scopa", "Exception GoogleGameManager addInfoBisParticipantMultiplayer");
            exc.printStackTrace();
        }
    }

    public void getAllFriends(boolean forceFlag) {
        GoogleSignInAccount googleSignInAccount = GoogleSignIn.getLastSignedInAccount(getActivityContext());
        DebugLog.log("GoogleGameManager getAllFriends googleSignInAccount != null: " + (googleSignInAccount != null));

        if (googleSignInAccount != null) {
            // This loads at most 20 friends per page without forcing a reload.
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

                    // Missing friends-list consent is shown in the UI. The consent screen is
                    // launched only when forceFlag is set, and its result returns to the main
                    // activity under request code 10001.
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

    public void removeUserOnline(String source) {
        try {
            DebugLog.log("GoogleGameManager removeUserOnline sorgente: " + source);
            DebugLog.log("GoogleGameManager updateUserOnline idUserOnlineString: " + lastGameId);
            DebugLog.log("GoogleGameManager removeUserOnline isAuthFirebase(): " + isFirebaseAuthenticated());

            // With no stored id there is nothing to remove.
            if (lastGameId == null || lastGameId.equals("")) {
                return;
            }

            if (onlineUsersReference != null && lastGameId != null && !lastGameId.equals("")) {
                onlineUsersReference.child(lastGameId).removeValue();
                DebugLog.log("GoogleGameManager removeUserOnline idPlayerString: " + lastGameId);
            }

            // The id is cleared afterwards so a repeated call does nothing. It is cleared even
            // when onlineUsersReference is null and nothing was removed.
            lastGameId = "";
        } catch (Exception e) {
            Log.e("Scopa", "Exception GoogleGameManager removeUserOnline");
            e.printStackTrace();
        }
    }
}
