package unnamed;
import android.util.Log;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;

import it.dt.scopa.ui.CustomApplication;
import it.dt.scopa.ui.MainActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the multiplayer session state: the sign-in client, the participant table, the Firebase
 * games reference and the retry counters that limit how often a failed database step is
 * rescheduled.
 */
public class GoogleGameManager {

    public GoogleSignInClient signInClient = null;

    public MainActivity activity;
    public String lastMessage = null;

    public boolean gameStarted2;
    /**
     * Guards handleWaitingRoom so its body runs once until this flag is cleared again.
     */
    public boolean gameStarted3; // managerRcWaitingRoom
    public boolean removeGame;
    public boolean callSendMessage;
    public boolean managerRoomCreateTimeout;

    public String gameId = null;
    /**
     * deleteMeInInfo removes the whole game node without a transaction only when this is below 2.
     */
    public byte localPosition = 2;
    public String errorMessage = "";
    public String playerName = "";
    public String multiplayerGameId; //idGameMultiplayerString

    public Random random;
    public DatabaseReference gamesReference; //mGamesReference

    public Participant localParticipant; //meParticipantMultiplayer
    public Participant []participants; //participantMultiplayerArray
    public List<String> invitedPlayerNames; //displayNamePlayersInvited

    /**
     * Each abort counter counts consecutive failures. Calls 1 to 9 restart a retry timer, and the
     * 10th call resets the counter to 0 and gives up.
     */
    public int counterAbortMultiplayerRoom; //counterAbortMultiplayerRoom
    public int abortCounter;
    public int abortFindMatchCounter; //counterAbortTransaction
    public int abortDeleteMeCounter;
    public int abortDeleteParticipantCounter;

    /**
     * Notifies an invited player through a topic built from their display name, so the receiver
     * must be subscribed to "/topics/scopa" plus that exact name. Nothing is sent for an empty
     * name, an empty game id, or when the name is the local player's own.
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

            String receiverToken = "/topics/scopa" + displayNamePlayer;
            JSONObject message = new JSONObject();
            JSONObject data = new JSONObject();
            JSONObject android = new JSONObject();

            try {
                data.put("idGame", gameId);
                data.put("declineInvitePlayerToPlay", getDisplayNameUserPlayer());
                // The kill-app key is added only when non-empty, so receivers see it absent rather
                // than blank.
                if (killAppConfirmMessage != null && !killAppConfirmMessage.equals("")) {
                    data.put("displayNamePlayerKillApp", killAppConfirmMessage);
                }

                android.put("priority", "high");
                // A time to live of 1800 seconds drops the message if it is not delivered within
                // 30 minutes.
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
     * Starts the match once the waiting room is complete. gameStarted3 is set before any other
     * work, so a repeated or re-entrant call returns at once.
     */
    public void handleWaitingRoom(boolean rivincitaPartita, boolean addUserPlayerInRoom) {
        try {
            DebugLog.log("GoogleGameManager managerRcWaitingRoom managerRcWaitingRoomBool: " + gameStarted3);

            if (gameStarted3) {
                return;
            }

            gameStarted3 = true;
            gameStarted2 = true;

            DebugLog.log("GoogleGameManager managerRcWiatingRoom rivincitaPartita: " + rivincitaPartita);
            // Without a random source no card seed can be shared, so the player leaves the room
            // instead.
            if (random == null) {
                deleteMe(true);
                return;
            }

            // The seed is stored as a decimal string of a random long and is read back under
            // "seed_carte_multiplayer".
            GameStateManager.getInstance().setMultiplayerSeed("" + random.nextLong());
            DebugLog.log("GoogleGameManager managerRcWiatingRoom seed: " + GameStateManager.getInstance().getStateStore().getString("seed_carte_multiplayer"));
            DebugLog.log("GoogleGameManager managerRcWiatingRoom meParticipantMultiplayer != null? " + (localParticipant != null));

            if (localParticipant == null) {
                // Falls back to the participant at table position 1 when no local participant has
                // been assigned yet.
                localParticipant = getParticipantByPosition((byte) 1);
            }

            if (localParticipant != null) {
                localParticipant.setOnline(true);
            }

            DebugLog.log("GoogleGameManager managerRcWiatingRoom POSIZIONE_MASTER: " + GameStateManager.getInstance().getStateStore().getInteger("posizione_master"));
            for (int index = 0; index < participants.length; index++) {
                if (participants[index] == null) {
                    continue;
                }

                DebugLog.log("GoogleGameManager managerRcWiatingRoom index: " + index);
                DebugLog.log("GoogleGameManager managerRcWiatingRoom display name: " + participants[index].getDisplayName());
                DebugLog.log("GoogleGameManager managerRcWiatingRoom position table: " + TableUtils.getTablePosition((byte) participants[index].getPosition()));
                DebugLog.log("GoogleGameManager managerRcWiatingRoom online: " + participants[index].isOnline());
                DebugLog.log("GoogleGameManager managerRcWiatingRoom seed: " + participants[index].getSeed());
                DebugLog.log("GoogleGameManager managerRcWiatingRoom carte distribuite: " + participants[index].getCardsDealt());
            }

            // While the application asks for the wait screen, only the wait view and the room are
            // refreshed. No dealing starts and no decline notifications are sent.
            if (getActivityContext() != null && getActivityContext().getApplication() != null && ((CustomApplication) getActivityContext().getApplication()).shouldShowWait()) {
                if (getActivityContext() != null) {
                    getActivityContext().showWaitFragment();
                }

                updateWaitingRoom();
                return;
            }

            // When joining, the player publishes their own info first. Every invited name with no
            // exact display-name match among the participants then gets a decline notification for
            // this game id.
            if (addUserPlayerInRoom) {
                setMyInfoPlayerValue();
                updateWaitingRoom();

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

            DebugLog.log("GoogleGameManager managerRcWiatingRoom GIOCATORE_MAZZIERE: " + TableUtils.getTablePosition(GameStateManager.getInstance().getStateStore().getInteger("giocatore_mazziere").byteValue()));
            // True when the dealer's seat maps to local position 1.
            boolean mazziere = TableUtils.toLocalPosition(GameStateManager.getInstance().getStateStore().getInteger("giocatore_mazziere").byteValue()) == 1;

            // Exactly one device starts dealing. On join it is the participant whose seat index
            // equals "posizione_master", otherwise it is the dealer. Every other device goes
            // straight to play.
            if ((addUserPlayerInRoom && localParticipant != null && localParticipant.getSeatIndex() == GameStateManager.getInstance().getStateStore().getInteger("posizione_master").intValue()) ||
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

            // Reached only when there is no activity to start or join the game, so the player
            // leaves the room.
            DebugLog.log("GoogleGameManager managerRcWiatingRoom deleteMe");
            deleteMe(addUserPlayerInRoom);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("Scopa", "GoogleGameManager managerRcWaiting errore: " + e.getMessage());
            // Any failure while setting up the room also makes the player leave it.
            deleteMe(true);
        }
    }

    public final void abortFindMatchOnline(String modalitaScopa) {
        try {
            DebugLog.log("GoogleGameManager abortFindMatchOnline counterAbortTransaction: " + abortFindMatchCounter);
            // Once the game is being removed, matchmaking retries stop without touching the
            // counter.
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
     * After the 10th failed attempt to leave the room, the local game id is dropped and a new
     * match is searched for anyway, even though the database entry may still list this player.
     */
    public final void abortDeleteMeInInfo(boolean isDecline) {
        try {
            DebugLog.log("GoogleGameManager abortDeleteMeInInfo " + abortDeleteMeCounter);
            if (++abortDeleteMeCounter == 10) {
                abortDeleteMeCounter = 0;

                gameStarted2 = false;
                multiplayerGameId = "";

                findFriendMatchOnline2("abortDeleteMeInInfo");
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
     * Leaves the current game. The branch order matters: with no game id there is nothing to
     * leave. A game that has started with localPosition below 2, or a room that has not started
     * with fewer than two seated players, is removed outright. Only otherwise is this player
     * removed from "info" through a transaction.
     */
    public void deleteMeInInfo(final boolean isDecline) {
        try {
            DebugLog.log("GoogleGameManager deleteMeInInfo idGameMultiplayerString: " + multiplayerGameId);
            if (multiplayerGameId.equals("")) {
                gameStarted2 = false;
                multiplayerGameId = "";

                findFriendMatchOnline2("deleteMeInInfo");
                return;
            }

            if (removeGame && gameStarted2 && localPosition < 2) {
                if (gamesReference != null && !multiplayerGameId.equals("")) {
                    if (gamesReference.child(multiplayerGameId) != null) {
                        gamesReference.child(multiplayerGameId).removeValue();
                    }
                }

                abortDeleteMeCounter = 0;
                gameStarted2 = false;
                multiplayerGameId = "";
                findFriendMatchOnline2("deleteMeInInfo onComplete 1");
                return;
            }

            // An empty or missing participant array skips this shortcut and falls through to the
            // transaction.
            if (removeGame && !gameStarted2) {
                int numberParticipants = 0;

                if (participants != null && participants.length > 0) {
                    for (int index = 0; index < participants.length; index++) {
                        if (participants[index] != null) {
                            numberParticipants++;
                        }
                    }

                    if (numberParticipants < 2) {
                        if (gamesReference != null && !multiplayerGameId.equals("")) {
                            if (gamesReference.child(multiplayerGameId) != null) {
                                gamesReference.child(multiplayerGameId).removeValue();
                            }
                        }

                        abortDeleteMeCounter = 0;
                        gameStarted2 = false;
                        multiplayerGameId = "";
                        findFriendMatchOnline2("deleteMeInInfo onComplete 1");
                        return;
                    }
                }
            }

            DebugLog.log("GoogleGameManager deleteMeInInfo mGamesReference != null: " + (gamesReference != null));

            // Firebase may run this handler more than once and may first pass a locally cached
            // null. Aborting on null ends with committed false, which leads to the retry path in
            // onComplete.
            gamesReference.child(multiplayerGameId).child("info").runTransaction(new Transaction.Handler() {
                @Override
                public Transaction.Result doTransaction(MutableData mutableData) {
                    try {
                        // Once the handler runs, the pending retry timer is cancelled so a second
                        // removal is not scheduled.
                        if (GoogleGameManager.getActivity(GoogleGameManager.this) != null && GoogleGameManager.getActivity(GoogleGameManager.this).getApplication() != null) {
                            ((CustomApplication) GoogleGameManager.getActivity(GoogleGameManager.this).getApplication()).stopDeleteMeInInfoTimer();
                        }

                        DebugLog.log("GoogleGameManager deleteMeInInfo INFO_MULTIPLAYER_DB doTransaction: " + mutableData);
                        if (mutableData == null || mutableData.getValue(String.class) == null) {
                            return Transaction.abort();
                        }

                        String valoreSalvato = mutableData.getValue(String.class);
                        String valoreDaAggiornare = GoogleGameManager.accessDeleteParticipant(GoogleGameManager.this, valoreSalvato, getDisplayNameUserPlayer(), isDecline);

                        // A null or empty result means nobody is left at the table. The whole game
                        // node is deleted and the info value is left unchanged.
                        if (valoreDaAggiornare == null || valoreDaAggiornare.equals("")) {
                            DebugLog.log("GoogleGameManager deleteMeInInfo INFO_MULTIPLAYER_DB idGameMultiplayerString removeValue: " + GoogleGameManager.getMultiplayerGameId(GoogleGameManager.this));

                            // quindi il tavolo dovrà essere cancellato dal db perchè non c'è nessuno al suo interno
                            GoogleGameManager.getGamesReference(GoogleGameManager.this).child(GoogleGameManager.getMultiplayerGameId(GoogleGameManager.this)).removeValue();
                            GoogleGameManager.setMultiplayerGameId(GoogleGameManager.this, "");
                            GoogleGameManager.setGameStarted2(GoogleGameManager.this, false);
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
                            GoogleGameManager.setAbortDeleteMeCounter(GoogleGameManager.this, 0);
                            GoogleGameManager.setGameStarted2(GoogleGameManager.this, false);
                            GoogleGameManager.setMultiplayerGameId(GoogleGameManager.this, "");
                            findFriendMatchOnline2("deleteMeInInfo onComplete 1");
                        } else {
                            // After more than 3 aborts, a game node that is already gone is
                            // treated as left, which stops further retries.
                            if (GoogleGameManager.isGameStarted3(GoogleGameManager.this) && dataSnapshot != null) {
                                if (dataSnapshot.getValue() == null && GoogleGameManager.getAbortDeleteMeCounter(GoogleGameManager.this) > 3) {
                                    GoogleGameManager.setAbortDeleteMeCounter(GoogleGameManager.this, 0);
                                    GoogleGameManager.setGameStarted2(GoogleGameManager.this, false);
                                    GoogleGameManager.setMultiplayerGameId(GoogleGameManager.this, "");
                                    findFriendMatchOnline2("deleteMeInInfo onComplete 2");
                                    return;
                                }
                            }

                            GoogleGameManager.retryDeleteInInfo(GoogleGameManager.this, GoogleGameManager.getMultiplayerGameId(GoogleGameManager.this), -1, 1);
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
     * Loads the "statistics" snapshot for the signed-in account, creating it if missing. It does
     * nothing when no activity or account is available.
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
                    // getData is null when the open result is a conflict. That case, and a read
                    // error, pass null on, which is imported as an empty string.
                    if (task == null || task.getResult() == null) {
                        return null;
                    }

                    // If the open task failed, getResult throws here. This continuation then fails
                    // and onSuccess is never called, so no import happens.
                    Snapshot snapshot = task.getResult().getData();

                    try {
                        if (snapshot == null) {
                            return null;
                        }

                        return snapshot.getSnapshotContents().readFully();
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
                            // Bytes are decoded with the platform default charset, which is UTF-8
                            // on Android.
                            statisticheString = new String(bytes);
                        }

                        DebugLog.log("GoogleGameManager loadStatisticheSnapshot statisticheString: " + statisticheString);

                        GameStatusManager.getInstance().importStatistics(CustomApplication.getAppContext(), statisticheString);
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

            if (message == null || message.trim().equals("") ||
                    removeGame) {
                return;
            }

            message = message.trim();
            DebugLog.log("GoogleGameManager managerProperty info: " + message);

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
            DebugLog.log("GoogleGameManager managerProperty isPartitaFinita: " + GameStateManager.getInstance().getStateStore().isGameFinished());

            if (result != null) {
                result = result.trim();
            }

            switch (property) {
                case "b":

                    if (result == null || result.trim().equals("")) {
                        return;
                    }

                    // The room-ready flag and gameId change before the card fields are checked, so
                    // a short or malformed value still leaves these two changes in place.
                    setRoomReady(false);
                    gameId = lastMessage;

                    result = result.trim();
                    // The value needs at least three ';'-separated fields, and any extra fields
                    // are ignored. Each field must parse as a byte (-128 to 127), otherwise the
                    // exception is caught and the card is not applied.
                    String[] carta = result.split(Pattern.quote(";"));
                    if (carta == null || carta.length < 3) {
                        return;
                    }

                    // The card is applied only when an activity exists to play it.
                    if (getActivityContext() != null) {
                        // The first two fields are passed in swapped order: "b*3;7;1" calls
                        // onTopCardSelected(7, 3, 1).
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
     * Removes a display name from a participant list whose entries are joined by "_scopa_". Each
     * entry is "playerName_displayName_online", and an online value of "0" means offline. It
     * returns the new list, and an empty string means the table should close. Null or empty
     * inputs, and any exception, return the input unchanged.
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
            DebugLog.log("GoogleGameManager deleteParticipant gameStartBoolean: " + gameStarted2);
            DebugLog.log("GoogleGameManager deleteParticipant displayNameParticipant: " + dipslayName);

            if (valuesString.indexOf(dipslayName) == -1) {
                // If the name is not in the list, a started game keeps the list unchanged and an
                // unstarted room gets an empty result.
                return gameStarted2 ? valuesString : "";
            }

            if (gameStarted2) {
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

                    boolean online2 = !splitSingleParticipant[2].equals("0");
                    if (!online2) {
                        setParticipantOffline2(splitSingleParticipant[1]);
                    }
                }

                // Any local participant missing from the stored list is also treated as offline.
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
                        setParticipantOffline2(participants[index].getDisplayName());
                    }
                }

                // The list is rebuilt only while the participant at position 1 is online.
                // Otherwise the game is cancelled and the result is empty.
                Participant meParticipantMultiplayer = getParticipantByPosition((byte) 1);
                if (meParticipantMultiplayer != null && meParticipantMultiplayer.isOnline()) {
                    int counterOnline = 0;
                    for (int index = 0; index < participants.length; index++) {
                        if (participants[index] == null || participants[index].getDisplayName() == null ||
                                participants[index].getDisplayName().equals("")) {
                            DebugLog.log("GoogleGameManager deleteParticipant participantMultiplayerArray[index] == null index: " + index);
                            continue;
                        }

                        DebugLog.log("GoogleGameManager deleteParticipant participant getDisplayName: " + participants[index].getDisplayName());
                        DebugLog.log("GoogleGameManager deleteParticipant participant isOnline: " + participants[index].isOnline());

                        if (participants[index].getDisplayName().equals(dipslayName)) {
                            //in questo modo la persona che è offline non potra più giocare
                            if (getActivityContext() != null && participants[index].getPosition() != 1 && participants[index].isOnline()) {
                                final Participant participant = participants[index];
                                if (getActivityContext() != null) {
                                    getActivityContext().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            String displayNamePlayer = participant.getPlayerName() != null && !participant.getPlayerName().trim().equals("") ? participant.getPlayerName().trim() : participant.getDisplayName();
                                            GoogleGameManager.getActivity(GoogleGameManager.this).onPlayerDisconnected(displayNamePlayer, participant.getPosition());
                                        }
                                    }); //runOnUiThread
                                }
                            }

                            participants[index].setOnline(false);
                        }

                        if (!value.equals("")) {
                            value += "_scopa_";
                        }

                        // Example: with A, B and C online, removing B gives
                        // "pA_A_1_scopa_pB_B_0_scopa_pC_C_1". The offline entry is kept, and
                        // counterOnline is 2.
                        value += participants[index].getPlayerName() + "_" + participants[index].getDisplayName() + "_" + (participants[index].isOnline() ? "1" : "0");

                        if (participants[index].isOnline()) {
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
                    return counterOnline > 1 ? value : "";
                } else {
                    cancelGame(false);
                    return "";
                }
            } else {
                // Before the game starts, every entry containing the name is dropped entirely
                // rather than marked offline.
                if (valuesString.indexOf("_scopa_") >= 0) {
                    List<String> lista = new ArrayList<>();
                    String[] dataArray = valuesString.split("_scopa_");

                    for (String data : dataArray) {
                        if (data.contains(dipslayName)) {
                            continue;
                        }

                        if (!value.equals("")) {
                            value += "_scopa_";
                        }

                        lista.add(data);
                        value += data;
                    }

                    // When exactly one entry remains, the timeout that would close the room is
                    // stopped.
                    if (!gameStarted2 && lista.size() == 1 && getActivityContext() != null && getActivityContext().getApplication() != null) {
                        ((CustomApplication) getActivityContext().getApplication()).stopCloseRoomForTimeoutTimer("deleteParticipant");
                    }

                    DebugLog.log("GoogleGameManager deleteParticipant lista: " + lista);
                    // The invite list is refreshed only when someone else left. Removing oneself
                    // leaves it unchanged.
                    if (!gameStarted2 && getActivityContext() != null && !dipslayName.equals(getDisplayNameUserPlayer())) {
                        getActivityContext().updateInviteList(lista);
                    }
                } else {
                    ArrayList<String> lista = new ArrayList<>();
                    if (valuesString.contains(dipslayName)) {
                        if (!gameStarted2 && getActivityContext() != null && !dipslayName.equals(getDisplayNameUserPlayer())) {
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

}
