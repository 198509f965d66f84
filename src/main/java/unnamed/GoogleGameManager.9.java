package unnamed;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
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
import java.util.List;
import java.util.Random;

public class GoogleGameManager {

    public Random random;
    public DatabaseReference gameReference;
    public DatabaseReference messagesReference;
    public ValueEventListener messageListener;
    public ValueEventListener infoListener;
    public ValueEventListener gameListener;
    public ValueEventListener invitedPlayersListener;
    public ValueEventListener readyToPlayListener;
    public ValueEventListener matchListener;
    public ValueEventListener player1Listener;
    public ValueEventListener player2Listener;
    public ValueEventListener player1BisListener;
    public ValueEventListener player2BisListener;
    public MainActivity activity;
    public Uri photoUri;
    public String lastMessage = null;
    public String gameId = null;
    public String playerName = "";
    public String displayName = "";
    public String displayName2 = "";
    public String currentTurnId = "";
    public int googlePlayAction = -1;
    public String displayName3 = "";
    public boolean enabled;
    public int variantMode;
    public Participant[] participants;
    public Participant localParticipant;
    public FirebaseUser firebaseUser;
    public FirebaseDatabase database;
    public DatabaseReference matchmakerReference;
    public DatabaseReference gamesReference;
    public DatabaseReference onlineUsersReference;
    public DatabaseReference callReference;
    public DatabaseReference gameCodeReference;
    public DatabaseReference matchMakerNumberReference;
    public DatabaseReference roomReference;
    public DatabaseReference turnIndexReference;
    public boolean onlineMode;
    public boolean removeGame;
    public int abortReadyToPlayCounter;
    public int abortDeleteMeCounter;
    public int abortDeleteParticipantCounter;
    public int declineCounter;
    public int invitedPlayersCount;
    public String multiplayerGameId;
    public boolean gameStarted;
    public int messageCount;
    public boolean gameStarted2;
    public boolean gameEndFlag;
    public boolean abortDeclineCounterFlag;
    public String errorMessage;
    public List<String> invitedPlayerNames;

    /**
     * Expects at least five underscore fields: nickname, display name, an unused third field,
     * versionApp and level. buildRoomCode yields this shape, so "Ann_ann7_1_59_4" sets nickname
     * Ann, versionApp 59 and level 4 on the participant whose display name is ann7. Null, empty
     * and "none" are ignored, as is a name that matches no participant.
     */
    public final void addInfoParticipantMultiplayer(String info) {
        try {
            if (info != null && !info.equals("") && !info.equals("none")) {
                String[] infoParticipantSplit = info.split("_");
                if (infoParticipantSplit != null && infoParticipantSplit.length >= 5) {

                    Participant participantMultiplayer = null;
                    participantMultiplayer = getParticipantForDisplayName(infoParticipantSplit[1]);

                    DebugLog.log("GoogleGameManager addInfoParticipantMultiplayer participantMultiplayer != null? " + (participantMultiplayer != null));
                    if (participantMultiplayer != null) {
                        // aggiorno le informazioni del participante che gioca con me
                        DebugLog.log("GoogleGameManager addInfoParticipantMultiplayer participantMultiplayer displayName: " + participantMultiplayer.getDisplayName());
                        participantMultiplayer.setNickname(infoParticipantSplit[0]); // nome di gioco
                        participantMultiplayer.setDisplayName(infoParticipantSplit[1]);

                        // Version and level are parsed in separate try blocks, so a bad version
                        // field still lets the level be applied.
                        try {
                            participantMultiplayer.setVersionApp(Integer.parseInt(infoParticipantSplit[3]));
                        } catch (Exception e) {
                            Log.e("Scopa", "Exception GoogleGameManager addInfoParticipantMultiplayer error setVersionApp");
                            e.printStackTrace();
                        }

                        try {
                            participantMultiplayer.setLevel(Integer.parseInt(infoParticipantSplit[4]));

                            // The level is shown only for participants other than the local one,
                            // which holds index 1.
                            if (getActivityContext() != null && participantMultiplayer.getIndex() != 1) {
                                getActivityContext().setOpponentLevelVisibility(participantMultiplayer.getLevel());
                            }

                            DebugLog.log("GoogleGameManager addInfoParticipantMultiplayer participantMultiplayer.getLivello(): " + participantMultiplayer.getLevel());

                        } catch (Exception e) {
                            Log.e("Scopa", "Exception GoogleGameManager addInfoParticipantMultiplayer error setLivello");
                            e.printStackTrace();
                        }

                        // The local player is never added as their own challenger.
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
     * The name is cached in displayName2 and filled from the Firebase user only while blank.
     * setInfoUser runs on every blank read, even when Firebase has no name. Returns "" if an
     * exception occurs.
     */
    public String getDisplayNameUserPlayer() {
        try {
            if (displayName2==null || displayName2.trim().equals("")) {
                if (firebaseUser!=null && firebaseUser.getDisplayName() != null && !firebaseUser.getDisplayName().equals("")) {
                    displayName2 = firebaseUser.getDisplayName();
                }

                setInfoUser("getDisplayNameUserPlayer");
            }
        } catch (Exception e) {
            Log.e("Scopa", "Exception GoogleGameManager getDispalyNameUserPlayer");
            e.printStackTrace();
            return "";
        }

        return displayName2;
    }

    /**
     * Only actions 0, 2 and 5 are cleared back to -1. Any other pending action is kept.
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
     * gameReference is rebuilt from multiplayerGameId on every call, replacing whatever it pointed
     * to. The info node is changed through a transaction so concurrent clients do not overwrite
     * each other.
     */
    public void updateInfoTransaction(boolean incrementCounter) {
        try {
            gameReference = gamesReference.child(multiplayerGameId);
            gameReference.child("info").runTransaction(new InfoTransactionHandler(this, incrementCounter));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public String getPlayerNameValue() {
        return playerName;
    }

    /**
     * Type 3 and any value outside 0, 1, 2 and 4 change no counter.
     */
    public final void resetCounter(int counterType) {
        if (counterType == 0) {
            abortReadyToPlayCounter = 0;
        } else if (counterType == 1) {
            abortDeleteMeCounter = 0;
        } else if (counterType == 2) {
            abortDeleteParticipantCounter = 0;
        } else if (counterType == 4) {
            declineCounter = 0;
        }
    }

    /**
     * Nothing is attached once the game is being removed. The listener is kept in messageListener
     * so it can be detached later.
     */
    public final void addMessageListener() {
        try {
            if (messagesReference != null && !removeGame) {
                DebugLog.log("GoogleGameManager addMessageListener != null");

                ValueEventListener listener = messageListener = new ValueEventListener() {
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        GoogleGameManager.handleMessageCancelled(GoogleGameManager.this);
                    }

                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        GoogleGameManager.handleMessageSnapshot(GoogleGameManager.this, dataSnapshot);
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
     * The token has the form nickname_displayName_flag, as built by buildParticipantToken. Only
     * slots 0 to 3 and tokens with at least three fields are taken; anything else leaves the slot
     * untouched. The slot becomes the participant's seat, its index starts at 2, and a field 2 of
     * "1" makes it active.
     */
    public final void addParticipantMultiplayer(int index, String infoMultiplayer) {
        try {
            DebugLog.log("GoogleGameManager addParticipantMultiplayer participantMultiplayerArray != null: " + (participants != null));
            DebugLog.log("GoogleGameManager addParticipantMultiplayer participantMultiplayerArray.length: " + participants.length);
            DebugLog.log("GoogleGameManager addParticipantMultiplayer index: " + index);

            DebugLog.log("GoogleGameManager addParticipantMultiplayer token: " + infoMultiplayer);

            if (index >= 0 && index <= 3 && infoMultiplayer != null && !infoMultiplayer.equals("")) {

                String[] participantSplit = infoMultiplayer.split("_");

                DebugLog.log("GoogleGameManager addParticipantMultiplayer participantSplit.length: " + participantSplit.length);

                if (participantSplit.length >= 3) {

                    participants[index] = new Participant(index, 2, (participantSplit[2].equals("1") ? true : false),
                            participantSplit[0],
                            participantSplit[1]);

                    if (participantSplit[1].equals(getDisplayNameUserPlayer())) {
                        localParticipant = participants[index];

                        // Index 1 marks the local player. Other code relies on this:
                        // addInfoParticipantMultiplayer skips the opponent level display for index
                        // 1.
                        localParticipant.setIndex(1);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Type 0 returns the seat and type 1 the points. Other types, or no local participant, give
     * -1. Points also start at -1, so -1 alone does not show which case occurred.
     */
    public int getParticipantValue(int type) {

        try {
            // The local participant is resolved lazily from position 1 when
            // addParticipantMultiplayer has not set it.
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
     * player1Bis feeds updatePlayerBis with 0 and player2Bis with 1. The listeners are kept in
     * fields so they can be detached later.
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
                        if (GoogleGameManager.isSessionEnded(GoogleGameManager.this) || !GameManager.getInstance().isOnlineGame()) {
                            DebugLog.log("GoogleGameManager addPlayersBisListener player1: " + GameManager.getInstance().isOnlineGame());
                            DebugLog.log("GoogleGameManager addPlayersBisListener player1 RETURN");
                            return;
                        }

                        if (dataSnapshot != null && dataSnapshot.getValue(String.class) != null) {

                            DebugLog.log("GoogleGameManager addPlayersBisListener player1 value: " + dataSnapshot.getValue(String.class));

                            GoogleGameManager.updatePlayerBis(GoogleGameManager.this, dataSnapshot.getValue(String.class), 0);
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
                        if (GoogleGameManager.isSessionEnded(GoogleGameManager.this) || !GameManager.getInstance().isOnlineGame()) {
                            DebugLog.log("GoogleGameManager addPlayersBisListener player2: " + GameManager.getInstance().isOnlineGame());
                            DebugLog.log("GoogleGameManager addPlayersBisListener player2 RETURN");
                            return;
                        }
                        if (dataSnapshot != null && dataSnapshot.getValue(String.class) != null) {

                            DebugLog.log("GoogleGameManager addPlayersBisListener player2 value: " + dataSnapshot.getValue(String.class));

                            GoogleGameManager.updatePlayerBis(GoogleGameManager.this, dataSnapshot.getValue(String.class), 1);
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

    public final String buildRoomCode() {
        return buildParticipantToken() + "_59_" + LeaderboardManager.getInstance().getLevel();
    }


    /**
     * This only drops references: any listener still attached to a Firebase reference keeps firing
     * after this runs, so detach listeners before calling it. All steps share one try block, so an
     * exception, for instance from a null participants or invitedPlayerNames, leaves every later
     * field unreset.
     */
    public void resetAllState() {

        try {

            removeGame = false;
            gameStarted2 = false;
            multiplayerGameId = "";
            messageCount = 0;
            invitedPlayersCount = 0;
            gameStarted = false;

            random = null;


            participants[0] = null;
            participants[1] = null;
            localParticipant = null;


            invitedPlayerNames.clear();


            abortDeclineCounterFlag = false;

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

            GameManager.getInstance().getGameState().resetCards();

        } catch (Exception e) {
            e.printStackTrace();
        }


    }


    /**
     * Both listeners react only while the session is live and the game is online. A slot value of
     * "none" means that player left. The departing participant is then marked reserved and either
     * removed from info or, if it is their turn, has its turn timer ended first.
     */
    public final void addPlayersListener() {

        try {

            DebugLog.log("GoogleGameManager addPlayersListener removeGameBoolean: " + removeGame);
            DebugLog.log("GoogleGameManager addPlayersListener matchGameReference == null: " + (gameReference == null));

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
                        if (GoogleGameManager.isSessionEnded(GoogleGameManager.this) || !GameManager.getInstance().isOnlineGame()) {
                            DebugLog.log("GoogleGameManager addPlayersListener player1: " + GameManager.getInstance().isOnlineGame());
                            DebugLog.log("GoogleGameManager addPlayersListener player1 RETURN");
                            return;
                        }

                        if (dataSnapshot != null && dataSnapshot.getValue(String.class) != null) {

                            DebugLog.log("GoogleGameManager addPlayersListener player1 value: " + dataSnapshot.getValue(String.class));
                            GoogleGameManager.updatePlayer(GoogleGameManager.this, dataSnapshot.getValue(String.class));

                            if (dataSnapshot.getValue(String.class).equals("none")) {
                                if (GoogleGameManager.getParticipants(GoogleGameManager.this) != null) {
                                    // Both the player1 and player2 listeners act on
                                    // participants[1], whichever node changed.
                                    Participant recipient = GoogleGameManager.getParticipants(GoogleGameManager.this)[1];
                                    if (recipient != null && recipient.isActive()) {
                                        recipient.setReserved(true);
                                        // When the room is closing and this client is the current
                                        // player, the participant is removed at once, without the
                                        // turn check.
                                        if (isRoomClosing() && GoogleGameManager.isCurrentPlayer(GoogleGameManager.this)) {
                                            deleteParticipantInInfo(recipient.getIndex());
                                        } else {
                                            // The value stored under "giocatore_di_turno" is
                                            // compared with the participant index. A player who
                                            // leaves on their own turn gets the turn timer ended,
                                            // not an immediate removal from info.
                                            if (GameManager.getInstance().getGameState().getValue("giocatore_di_turno").intValue() == recipient.getIndex()) {
                                                if (GoogleGameManager.getActivity(GoogleGameManager.this) != null) {
                                                    GoogleGameManager.getActivity(GoogleGameManager.this).endTurnTimerCode(recipient.getIndex(), true, "GoogleGameManager addPlayersListener player2");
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
                        if (GoogleGameManager.isSessionEnded(GoogleGameManager.this) || !GameManager.getInstance().isOnlineGame()) {
                            DebugLog.log("GoogleGameManager addPlayersListener player2: " + GameManager.getInstance().isOnlineGame());
                            DebugLog.log("GoogleGameManager addPlayersListener player2 RETURN");
                            return;
                        }

                        if (dataSnapshot != null && dataSnapshot.getValue(String.class) != null) {

                            DebugLog.log("GoogleGameManager addPlayersListener player2 value: " + dataSnapshot.getValue(String.class));
                            GoogleGameManager.updatePlayer(GoogleGameManager.this, dataSnapshot.getValue(String.class));

                            if (dataSnapshot.getValue(String.class).equals("none")) {
                                if (GoogleGameManager.getParticipants(GoogleGameManager.this) != null) {
                                    Participant recipient = GoogleGameManager.getParticipants(GoogleGameManager.this)[1];
                                    if (recipient != null && recipient.isActive()) {
                                        recipient.setReserved(true);
                                        if (isRoomClosing() && GoogleGameManager.isCurrentPlayer(GoogleGameManager.this)) {
                                            deleteParticipantInInfo(recipient.getIndex());
                                        } else {

                                            if (GameManager.getInstance().getGameState().getValue("giocatore_di_turno").intValue() == recipient.getIndex()) {
                                                if (GoogleGameManager.getActivity(GoogleGameManager.this) != null) {
                                                    GoogleGameManager.getActivity(GoogleGameManager.this).endTurnTimerCode(recipient.getIndex(), true, "GoogleGameManager addPlayersListener player2");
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


            // The Bis listeners are attached only after both main listeners, and only when the
            // same removeGame and gameReference checks passed.
            addPlayersBisListener();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final String buildParticipantToken() {
        return getNameUserPlayer() + "_" + getDisplayNameUserPlayer() + "_1";
    }

    /**
     * commit() writes the leaderboard preferences synchronously on the calling thread, unlike
     * apply().
     */
    public final void clearSavedScores() {
        try {
            playerName = "";
            displayName = "";

            displayName2 = "";
            photoUri = null;

            currentTurnId = "";

            gameEndFlag = false;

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
     * Increments readyToPlay in a transaction. The handler aborts when the node is missing or not
     * an integer, so this never creates the node. Firebase may rerun doTransaction when the stored
     * value changes at the same time, so the timer stop can run more than once.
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

                        if (GoogleGameManager.getActivity(GoogleGameManager.this) != null && GoogleGameManager.getActivity(GoogleGameManager.this).getApplication() != null) {
                            ((CustomApplication) GoogleGameManager.getActivity(GoogleGameManager.this).getApplication()).stopAbortReadyToPlayTimer();
                        }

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

                        // Commit resets the abort counter. A failure with no integer left at the
                        // node goes to onReadyToPlayFailed. Any other failure is ignored here.
                        if (b) {

                            GoogleGameManager.setAbortReadyToPlayCounter(GoogleGameManager.this, 0);

                        } else if (dataSnapshot == null || dataSnapshot.getValue(Integer.class) == null) {
                            GoogleGameManager.onReadyToPlayFailed(GoogleGameManager.this);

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
     * The listener is returned without being attached. A missing info node reaches updateInfo as a
     * null string.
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

                    if (GoogleGameManager.isSessionEnded(GoogleGameManager.this)) {
                        return;
                    }
                    if (dataSnapshot != null) {
                        GoogleGameManager.updateInfo(GoogleGameManager.this, dataSnapshot.getValue(String.class));

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }


    /**
     * State is reset before onlineMode is set and the match starts, so nothing from a previous
     * game survives into the new one.
     */
    public void startMatch(boolean onLine, String roomNickname) {
        try {

            resetAllState();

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

    public int getMaxPlayers() {
        return 2;
    }

    /**
     * Valid variants are 1 to 6 inclusive.
     */
    public boolean isValidVariant(int variantValue) {
        return variantValue == 1 || variantValue == 2 || variantValue == 3 || variantValue == 4 || variantValue == 5 || variantValue == 6;
    }

    /**
     * Class to handle participants.
     */
    public class Participant {
        public String id;
        public Uri photoUri;
        public int seat;
        public int index;
        public boolean active;
        public String nickname;
        public String displayName;
        public int state;
        public int versionApp = -1;
        public int level = -1;
        public String message;
        public int points;
        public String sessionId;
        public boolean ready;


        /**
         * The first argument is the seat and the second the index. Points, versionApp and level
         * stay -1 until set from match data.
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

        public void setNickname(String nickname) {
            // The stored nickname is the result of resolveName, so getNickname may differ from the
            // value passed in.
            this.nickname = GoogleGameManager.resolveName(GoogleGameManager.this, nickname);
        }

        public void setActive(boolean active) {
            this.active = active;
        }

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
    }


}
