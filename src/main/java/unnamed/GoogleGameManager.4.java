package unnamed;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Query;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;

import it.dt.scopa.ui.CustomApplication;
import it.dt.scopa.ui.MainActivity;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleGameManager {

    public Random random;
    public DatabaseReference gameReference;
    public ValueEventListener invitedPlayersListener;
    public ValueEventListener roomListener;
    public ValueEventListener gameListener;
    public MainActivity activity;
    public GoogleSignInClient googleSignInClient = null;
    public GoogleSignInAccount signInAccount = null;
    public String sessionId = null;
    public String gameId = null;
    public String playerName = "";
    public String currentTurnId = "";
    public int localPosition = -1; // posizione locale, di default è -1
    public boolean authReady;
    public Participant[] participants;
    public DatabaseReference matchmakerReference;
    public DatabaseReference gamesReference;
    public boolean friendMatchOnlinePendingBoolean;
    public boolean infoPlayerAdded;
    public int counterAbortMultiplayerRoom;
    public int roomCounter;
    public int messageCounter;
    /**
     * Counts abortAddInfoPlayer calls and wraps to 0 at 10.
     */
    public int abortCounter;
    public int closeRoomCounter;
    public int declineCounter;
    public int invitedPlayersCount;
    public String multiplayerGameId;
    public boolean randomMatchMultiplayer;
    public int turnCounter;
    public boolean gameStarted2;
    public boolean gameStarted3;
    public boolean roomReady;
    public boolean invitationSent;
    /**
     * Key of the game being declined; cleared to empty once a decline completes.
     */
    public String currentMatchKey;
    public int retryCounter;
    /**
     * Holds the id of the last declined game, which makes repeat declines for it return early.
     */
    public String errorMessage;
    public boolean removeGameBoolean;
    public String pendingMessage;
    public List<String> playerIds;

    /**
     * Stops both close-room timers, then overwrites the matchmaker entry with "none" in a
     * transaction so that no one wins, but only while that entry still names this player. A
     * missing entry or a cancelled read calls abortCloseRoom instead.
     */
    public void closeRoomForTimeout() {
        try {
            if ((getActivityContext() != null) && (getActivityContext().getApplication() != null)) {
                ((CustomApplication)getActivityContext().getApplication()).stopCloseRoomForTimeoutTimer("closeRoomForTimeout");
            }

            if ((getActivityContext() != null) && (getActivityContext().getApplication() != null)) {
                ((CustomApplication)getActivityContext().getApplication()).stopAbortCloseRoomForTimeoutTimer();
            }

            seedRoom();

            // A null reference ends here quietly, after both timers are already stopped.
            Query matchmakerQuery = matchmakerReference;
            if (matchmakerQuery == null)
                return;

            matchmakerQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(final DataSnapshot dataSnapshot) {
                    try {
                        if (dataSnapshot == null) {
                            DebugLog.log("GoogleGameManager closeRoomForTimeout abortCloseRoomForTimeout 1");
                            GoogleGameManager.abortCloseRoom(GoogleGameManager.this);
                            return;
                        }
                        if (dataSnapshot.getValue(String.class) != null) {
                            DebugLog.log("GoogleGameManager closeRoomForTimeout dataSnapshot.getValue(String.class): " + dataSnapshot.getValue(String.class));

                            // The transaction fetches matchmakerReference again through the
                            // accessor, so it uses whatever the field holds when the read
                            // completes.
                            GoogleGameManager.getMatchmakerReference(GoogleGameManager.this).runTransaction(new Transaction.Handler() {
                                @Override
                                public Transaction.Result doTransaction(final MutableData mutableData) {
                                    try {
                                        // doTransaction can run again when the server value
                                        // changes, so abortCloseRoom may be called on a retry as
                                        // well.
                                        if ((mutableData == null) || (mutableData.getValue(String.class) == null)) {
                                            DebugLog.log("GoogleGameManager closeRoomForTimeout abortCloseRoomForTimeout 1");
                                            GoogleGameManager.abortCloseRoom(GoogleGameManager.this);
                                            return Transaction.abort();
                                        }

                                        DebugLog.log("GoogleGameManager closeRoomForTimeout mutableData.getValue(String.class): " + mutableData.getValue(String.class));

                                        // contains is a substring test, so any stored value that
                                        // includes the player name matches. Any other value aborts
                                        // without writing.
                                        if (mutableData.getValue(String.class).contains(GoogleGameManager.getPlayerName(GoogleGameManager.this))) {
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
                                    // Only a committed write resets the close-room counter; an
                                    // abort or an error leaves it unchanged.
                                    if (commit) {
                                        GoogleGameManager.setCloseRoomCounter(GoogleGameManager.this, 0);
                                    }
                                }
                            });
                        } else {
                            DebugLog.log("GoogleGameManager closeRoomForTimeout abortCloseRoomForTimeout 1");
                            GoogleGameManager.abortCloseRoom(GoogleGameManager.this);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    DebugLog.log("GoogleGameManager closeRoomForTimeout abortCloseRoomForTimeout 3");
                    GoogleGameManager.abortCloseRoom(GoogleGameManager.this);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isRoomClosing() {
        return gameStarted3;
    }

    /**
     * Calls messageReceiverManager with the current gameId, even when it is null or empty, before
     * testing it.
     */
    public synchronized boolean hasGameId() {
        messageReceiverManager(gameId);
        return (gameId != null && gameId.length() != 0);
    }

    /**
     * The returned listener ignores both the string and the exception.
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
        // Expects a header before the first "=" that splits on "*" into at least four fields: room
        // position, message counter, player id and more. A header that is missing, shorter or
        // fails to parse yields -1. The loop stops at the first field that sets esito to false.
        int positionRoom = -1;
        boolean esito = false;
        try {
            int indexDelimitatoreInfo = data.indexOf("=");
            DebugLog.log("GoogleGameManager 12 isNewMessage indexDelimitatoreInfo: " + indexDelimitatoreInfo);

            String[] stringsInfo = null;
            if (indexDelimitatoreInfo >= 0) {
                String stringInfo = data.substring(0, indexDelimitatoreInfo);
                DebugLog.log("GoogleGameManager 12 isNewMessage info: " + stringInfo);

                if (stringInfo != null && !stringInfo.equals("")) {
                    stringsInfo = stringInfo.split(Pattern.quote("*"));
                }
            }

            esito = true;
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
                                // An empty position field leaves roomPosition at -1 and the
                                // participant null, so field 1 then rejects the message.
                                roomPosition = Integer.parseInt(multiplayerInfo);
                                participantMultiplayerParam = getParticipantByRoomPosition(
                                        roomPosition);

                                // Messages for position 1, or for a participant that is not ready,
                                // are rejected before the counter is looked at.
                                if ((participantMultiplayerParam == null) || ((participantMultiplayerParam != null) && (participantMultiplayerParam.getPosition() == 1))
                                        || ((participantMultiplayerParam != null) && (participantMultiplayerParam.isReady() == false))) {
                                    esito = false;
                                }
                                DebugLog.log("GoogleGameManager 12 isNewMessage participantMultiplayerParam != null: " + (participantMultiplayerParam != null));
                            }
                        } else if (j == 1) {
                            if ((participantMultiplayerParam != null) && (participantMultiplayerParam.isReady())) {
                                if (multiplayerInfo != null && !multiplayerInfo.equals("")) {
                                    counterMessage = Integer.parseInt(multiplayerInfo);

                                    // Counters must arrive in strict sequence. With a last id of
                                    // 5, counter 6 is accepted and stored together with the full
                                    // message. A counter of 5 or lower is dropped as already seen.
                                    // Counter 8 leaves a gap of 2 and makes this player leave the
                                    // game.
                                    if (participantMultiplayerParam.getIdUltimoMessaggioInviato() < counterMessage) {
                                        int difference = (counterMessage - participantMultiplayerParam.getIdUltimoMessaggioInviato());

                                        if (difference == 1) {
                                            // The id and message are stored before field 2 is
                                            // read, so an exception there still leaves this
                                            // counter consumed while the call returns -1.
                                            participantMultiplayerParam.setIdUltimoMessaggioInviato(counterMessage);
                                            participantMultiplayerParam.setUltimoMessaggioInviato(data);
                                            esito = true;
                                        } else {
                                            DebugLog.log("GoogleGameManager isNewMessage error participantMultiplayerParam posizione: " + TableUtils.getPositionName((byte) participantMultiplayerParam.getPosition()));
                                            DebugLog.log("GoogleGameManager isNewMessage error participantMultiplayerParam.getIdUltimoMessaggioInviato(): "
                                                    + participantMultiplayerParam.getIdUltimoMessaggioInviato());
                                            DebugLog.log("GoogleGameManager isNewMessage error counterMessage: " + counterMessage);
                                            DebugLog.log("GoogleGameManager isNewMessage error ultimo messaggio inviato: "
                                                    + participantMultiplayerParam.getUltimoMessaggioInviato());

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
                                // "0" and empty mean no player id and leave currentTurnId
                                // untouched.
                                if ((multiplayerInfo != null) && (!multiplayerInfo.equals(""))
                                        && (!multiplayerInfo.equals("0"))) {

                                    // Both comparisons use the raw field, while currentTurnId
                                    // receives the formatted name.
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
                        // A parse failure in any field returns -1 at once and skips the closing
                        // log lines.
                        Log.e ("Scopa", "Exception GoogleGameManager isNewMessage interno");
                        return -1;
                    }
                }

                // Also reached when the loop stopped early; only esito decides whether this
                // position is returned.
                positionRoom = roomPosition;
            }
        } catch (Exception e) {
            Log.e ("Scopa", "Exception GoogleGameManager isNewMessage esterno");
            e.printStackTrace();
        }
        DebugLog.log("GoogleGameManager 12 isNewMessage fine positionRoom: " + positionRoom);
        DebugLog.log("GoogleGameManager 12 isNewMessage fine esito: " + esito);

        return (esito ? positionRoom : -1);
    }

    /**
     * Updates the normal board and the leader board. The stored last submitted score serves as a
     * floor only if it was saved for the current playerName and the stored board id equals the
     * current one. Otherwise the floor is 0.
     */
    public void updateLeaderboards() {
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());
            String idPlayerLastSubmitLeaderboard = preferences.getString("id_player_last_submit_score_leaderboard", "");
            long lastSubmitLeaderboard = 0l;
            // An empty stored id never matches, even when playerName is also empty.
            if (!idPlayerLastSubmitLeaderboard.equals("") && idPlayerLastSubmitLeaderboard.equals(playerName)) {
                lastSubmitLeaderboard = preferences.getLong("last_submit_score_leaderboard", 0l);
            }
            if (PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext()).getInt("last_id_leaderboard", -1) != LeaderboardScoreCalculator.getInstance().getLeaderboardId()) {
                lastSubmitLeaderboard = 0l;
            }
            updateLeaderboard2(
                    LeaderboardScoreCalculator.getInstance().getLeaderboardId(),
                    preferences.getInt("last_increment_score_leaderboard", 0),
                    lastSubmitLeaderboard);

            idPlayerLastSubmitLeaderboard = preferences.getString("leader_id_player_last_submit_score_leaderboard", "");
            // Reset so that the floor from the first board cannot carry over to the leader board.
            lastSubmitLeaderboard = 0l;
            if (!idPlayerLastSubmitLeaderboard.equals("") && idPlayerLastSubmitLeaderboard.equals(playerName)) {
                lastSubmitLeaderboard = preferences.getLong("leader_last_submit_score_leaderboard", 0l);
            }
            if (PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext()).getInt("leader_last_id_leaderboard", -1) != LeaderboardScoreCalculator.getInstance().getLeaderLeaderboardId()) {
                lastSubmitLeaderboard = 0l;
            }
            updateLeaderboardLeader(
                    LeaderboardScoreCalculator.getInstance().getLeaderLeaderboardId(),
                    preferences.getInt("leader_last_increment_score_leaderboard", 0),
                    lastSubmitLeaderboard,
                    preferences.getBoolean("leader_match_winner_leaderboard", false));
        } catch (Exception e) {
            Log.e ("Scopa", "Exception GoogleGameManager updateLeaderboard()");
            e.printStackTrace();
        }
    }

    /**
     * Sends a data message to the topic "/topics/scopa" followed by the matchmaker. The ttl of
     * 1800s lets it expire after 30 minutes.
     */
    public final void createNotification(String matchmaker) {
        try {
            String stringToSend = "/topics/scopa" + matchmaker;

            JSONObject notification = new JSONObject();
            JSONObject notifcationBody = new JSONObject();
            JSONObject android = new JSONObject();
            try {
                DebugLog.log("GoogleGameManager createNotification NOTIFICATION_VARIANT_GAME: " + getVariantMode());
                // A null gameReference throws here, and the outer catch then skips sending.
                notifcationBody.put("idGame", gameReference.getKey());
                notifcationBody.put("namePlayer", getNameUserPlayer());
                notifcationBody.put("displayNamePlayer", getDisplayNamePlayer());
                notifcationBody.put("variantGame", getVariantMode());
                notifcationBody.put("minVersioneAppConsentitaPerGiocareInMultiplayer", 26);

                android.put("priority", "high");
                android.put("ttl", "1800s"); //expired time of the notification
                notification.put("to", stringToSend);
                notification.put("data", notifcationBody);
                notification.put("android", android);

            } catch (JSONException e) {
                // A JSON error is only logged, and the partly filled object is still sent below.
                Log.e("NOTIFICATION TAG", "onCreate: " + e.getMessage());
            }

            sendNotification(notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean hasOpenRoom() {
        return (authReady);
    }

    /**
     * Does nothing for an increment of 0 or below. When signed out, it sets localPosition to 1 and
     * submits nothing; otherwise it resets localPosition to -1.
     */
    public final void updateLeaderboard2(final int leaderboardId, final int increment, final long lastSubmitLeaderboard) {
        if (increment <= 0) {
            return;
        }

        try {
            if (!isSignedIn2()) {
                localPosition = 1;
                return;
            }

            localPosition = -1;

            // The listeners are registered with the activity, and such Task listeners are removed
            // when the activity stops, so a result that arrives after that submits nothing.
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
                                        // No score, or a score of 0, submits the increment alone.
                                        if ((leaderboardScoreAnnotatedData.get() == null) || (leaderboardScoreAnnotatedData.get().getRawScore() == 0l)) {
                                            GoogleGameManager.submitLeaderboardIncrement(GoogleGameManager.this, leaderboardId, increment);
                                        } else {
                                            long lastScore = leaderboardScoreAnnotatedData.get().getRawScore();

                                            // The higher of the remote score and the remembered
                                            // one is the base. With a remote score of 120, a local
                                            // one of 150 and an increment of 10, it submits 160.
                                            if (lastScore < lastSubmitLeaderboard) {
                                                lastScore = lastSubmitLeaderboard;
                                            }

                                            GoogleGameManager.submitLeaderboardScore(GoogleGameManager.this, leaderboardId, (lastScore + increment));
                                        }
                                    } else {
                                        // Without remote data the remembered score is the base, so
                                        // 150 plus 10 submits 160.
                                        GoogleGameManager.submitLeaderboardScore(GoogleGameManager.this, leaderboardId, (lastSubmitLeaderboard + increment));
                                    }
                                }
                            }).addOnFailureListener(getActivityContext(), new OnFailureListener() {

                        public void onFailure(Exception e) {
                            GoogleGameManager.submitLeaderboardScore(GoogleGameManager.this, leaderboardId, (lastSubmitLeaderboard + increment));
                        }
                    });
        } catch (Exception e) {
            Log.e ("Scopa", "Exception GoogleGameManager updateLeaderboard");
            e.printStackTrace();
        }
    }

    /**
     * Ignores null or empty keys and a repeat of the game stored in errorMessage. The key is
     * stored before the decline runs, so a second call for the same game does nothing even if the
     * first one failed.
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

            errorMessage = matchmaker;
            if ((invitedPlayersListener != null) && (gamesReference != null) && (gamesReference.child(matchmaker) != null)) {
                // invitedPlayersCount goes to -1 whenever this listener is removed.
                invitedPlayersCount = -1;
                gamesReference.child(matchmaker).child("invitedPlayers").removeEventListener(invitedPlayersListener);
                invitedPlayersListener = null;
            }

            friendMatchOnlinePendingBoolean = false;
            // Set before declineInvitePlayer, which reads currentMatchKey when this player's own
            // game is not an unstarted one.
            currentMatchKey = matchmaker;

            DebugLog.log("GoogleGameManager declineFriendMatchOnline idGameMultiplayerString: " + multiplayerGameId);
            if ((multiplayerGameId != null) && (multiplayerGameId.equals(matchmaker))) {
                // For this player's own game, a started game is left alone; otherwise the player
                // leaves and popup 7 is shown.
                if (!gameStarted2) {
                    deleteMe(true);
                    if (getActivityContext() != null) {
                        getActivityContext().showPopup(7);
                    }
                }
            } else {
                declineInvitePlayer();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the ready flag of the first participant at the given position. No match, or a null
     * participants array through the catch, gives false.
     */
    public boolean isParticipantReady(byte type) {
        try {
            int i = 0;
            for (i = 0; i < participants.length; i++) {
                if ((participants[i] != null) && (participants[i].getPosition() == type)) {
                    break;
                }
            }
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
     * Same flow as updateLeaderboard2, except that a positive remote score passes increment, base
     * and matchWinner separately to submitLeaderboardLeader. Every other path submits
     * lastSubmitLeaderboard plus increment through the fallback and drops matchWinner.
     */
    public final void updateLeaderboardLeader(final int leaderboardId, final int increment, final long lastSubmitLeaderboard, final boolean matchWinner) {
        if (increment <= 0) {
            return;
        }

        try {
            if (!isSignedIn2()) {
                localPosition = 1;
                return;
            }

            localPosition = -1;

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
                                                if (lastScore < lastSubmitLeaderboard) {
                                                    lastScore = lastSubmitLeaderboard;
                                                }

                                                GoogleGameManager.submitLeaderboardLeader(GoogleGameManager.this, leaderboardId, increment, lastScore, matchWinner);
                                            } else {
                                                GoogleGameManager.submitLeaderboardFallback(GoogleGameManager.this, leaderboardId, (lastSubmitLeaderboard + increment));
                                            }
                                        } else {
                                            GoogleGameManager.submitLeaderboardFallback(GoogleGameManager.this, leaderboardId, (lastSubmitLeaderboard + increment));
                                        }
                                    } else {
                                        GoogleGameManager.submitLeaderboardFallback(GoogleGameManager.this, leaderboardId, (lastSubmitLeaderboard + increment));
                                    }
                                }
                            }).addOnFailureListener(getActivityContext(), new OnFailureListener() {

                        public void onFailure(Exception e) {
                            GoogleGameManager.submitLeaderboardFallback(GoogleGameManager.this, leaderboardId, (lastSubmitLeaderboard + increment));
                        }
                    });
        } catch (Exception e) {
            Log.e ("Scopa", "Exception GoogleGameManager updateLeaderboardLeader");
            e.printStackTrace();
        }
    }

    /**
     * Does nothing once the player info has been added. Calls 1 to 9 restart the add-info timer.
     * The 10th call resets the counter to 0 and closes any open menu dialog instead of retrying.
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
     * Picks the game to decline: this player's own multiplayer game if it has not started, else
     * currentMatchKey, else the id held by InvitationManager. A null or empty result, or a null
     * gamesReference, does nothing.
     */
    public void declineInvitePlayer() {
        try {
            String gameIdToDeclineInvite = null;
            DebugLog.log("GoogleGameManager declineInvitePlayer nextMatchmaker: " + currentMatchKey);
            DebugLog.log("GoogleGameManager declineInvitePlayer gameStartBoolean: " + gameStarted2);
            DebugLog.log("GoogleGameManager declineInvitePlayer idGameMultiplayerString: " + multiplayerGameId);
            if (!gameStarted2 && !multiplayerGameId.equals("")) {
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
            // For game type 2 the whole game node is removed directly, with no invitedPlayers
            // transaction.
            if (getGameType() == 2) {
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

            // Decrements the invitedPlayers count atomically so that concurrent declines do not
            // overwrite each other. A missing count aborts without writing.
            gamesReference.child(gameIdToDeclineInvite).child("invitedPlayers").runTransaction(new Transaction.Handler() {
                @Override
                public Transaction.Result doTransaction(final MutableData mutableData) {
                    try {
                        DebugLog.log(" transaction mutableData: " + mutableData);

                        // This runs inside doTransaction, which can run more than once, so the
                        // stop may repeat on each retry.
                        CustomApplication.stopAbortDeclineInvitePlayersTimer();
                        if ((mutableData == null) || (mutableData.getValue(Integer.class) == null)) {
                            return Transaction.abort();
                        }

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
                            if (InvitationManager.getInstance().getIdGame() != null) {
                                if (InvitationManager.getInstance().getIdGame().equalsIgnoreCase(gameIdToRemove)) {
                                    InvitationManager.getInstance().reset();
                                }
                            }

                            // After a commit the snapshot holds the new count, and when it drops
                            // to 1 the whole game node is removed. For example, a count of 2 goes
                            // to 1 on one decline and the node is deleted.
                            if ((dataSnapshot != null) && (dataSnapshot.getValue(Integer.class) != null) && (dataSnapshot.getValue(Integer.class) == 1)) {
                                DebugLog.log("GoogleGameManager declineInvitePlayer onComplete removeValue");
                                DebugLog.log("GoogleGameManager declineInvitePlayer onComplete removeValue getIdGame() == null? " + (InvitationManager.getInstance().getIdGame() == null));
                                if (InvitationManager.getInstance().getIdGame() != null) {
                                    DebugLog.log("GoogleGameManager declineInvitePlayer onComplete removeValue getIdGame(): " + InvitationManager.getInstance().getIdGame());
                                }
                                // The invite dialog is hidden only when InvitationManager holds no
                                // other game id.
                                if ((GoogleGameManager.getActivity(GoogleGameManager.this) != null) && ((InvitationManager.getInstance().getIdGame() == null) || InvitationManager.getInstance().getIdGame().equals(""))) {
                                    GoogleGameManager.getActivity(GoogleGameManager.this).hideInviteDialog();
                                }
                                GoogleGameManager.getGamesReference(GoogleGameManager.this).child(gameIdToRemove).removeValue();
                            }
                            GoogleGameManager.removeGameId(GoogleGameManager.this, gameIdToRemove);
                            GoogleGameManager.setAbortDeclineCounter(GoogleGameManager.this, 0);
                            GoogleGameManager.setCurrentMatchKey(GoogleGameManager.this, "");
                        } else {
                            DebugLog.log("GoogleGameManager declineInvitePlayer onComplete false removeGameBoolean: " + (GoogleGameManager.isRemoveGame(GoogleGameManager.this)));
                            DebugLog.log("GoogleGameManager declineInvitePlayer onComplete false randomMatchMultiplayerBoolean: " + (GoogleGameManager.isRandomMatchMultiplayer(GoogleGameManager.this)));
                            DebugLog.log("GoogleGameManager declineInvitePlayer onComplete false counterAbortDeclineInvitePlayer: " + (GoogleGameManager.getAbortDeclineCounter(GoogleGameManager.this)));

                            // The game type is read again at completion time, not carried over
                            // from the start of the call.
                            if (getGameType() == 2) {
                                DebugLog.log("GoogleGameManager declineInvitePlayer onComplete false mGamesReference != null: " + (GoogleGameManager.getGamesReference(GoogleGameManager.this) != null));
                                if ((GoogleGameManager.getGamesReference(GoogleGameManager.this) != null) && (GoogleGameManager.getGamesReference(GoogleGameManager.this).child(gameIdToRemove) != null)) {
                                    DebugLog.log("GoogleGameManager declineInvitePlayer onComplete false removeValue");
                                    GoogleGameManager.getGamesReference(GoogleGameManager.this).child(gameIdToRemove).removeValue();
                                }
                                GoogleGameManager.removeGameId(GoogleGameManager.this, gameIdToRemove);
                                GoogleGameManager.setAbortDeclineCounter(GoogleGameManager.this, 0);
                                GoogleGameManager.setCurrentMatchKey(GoogleGameManager.this, "");
                            } else if (((GoogleGameManager.isRemoveGame(GoogleGameManager.this)) || (!GoogleGameManager.isRandomMatchMultiplayer(GoogleGameManager.this))) && (dataSnapshot != null) && (dataSnapshot.getValue() == null)
                                    && (GoogleGameManager.getAbortDeclineCounter(GoogleGameManager.this) == 10)) {
                                GoogleGameManager.removeGameId(GoogleGameManager.this, gameIdToRemove);
                                GoogleGameManager.setAbortDeclineCounter(GoogleGameManager.this, 0);
                                GoogleGameManager.setCurrentMatchKey(GoogleGameManager.this, "");
                            } else {
                                GoogleGameManager.retryDeclineInvite(GoogleGameManager.this, gameIdToRemove, 2, 4);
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
}
