package unnamed;
import android.util.Log;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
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

/**
 * Holds sign-in state, participant slots and Firebase references for one multiplayer game id at a
 * time. Fields are public and unsynchronized, and the Task listeners and Transaction handlers read
 * them when they fire, not when they were registered.
 */
public class GoogleGameManager {

    public GoogleSignInClient signInClient = null;
    public GoogleSignInOptions signInOptions = null;
    public GoogleSignInAccount signInAccount = null;
    public String lastMessage = null;
    public Participant[] participants;
    public Random random;
    public boolean gameStarted;
    public boolean gameStarted2;
    public boolean friendMatchPending;
    public boolean removeGame;
    public int deleteMatchMakerCounter;
    public int abortDeleteParticipantCounter;
    public int closeRoomCounter;
    public int declineCounter;
    public int addReadyToPlayCounter;
    public String displayName = "";
    public String displayName2 = "";
    public String multiplayerGameId;
    public MainActivity activity;

    public DatabaseReference matchmakerReference;
    public DatabaseReference gameReference;
    public DatabaseReference onlineUsersReference;
    public String lastGameId;
    public int invitedPlayersCount;
    public List<String> invitedPlayerNames;
    public boolean sendMessageFlag;
    public String currentMatchKey;

    /**
     * Signed in means only that GoogleSignIn holds a cached last account. No activity, or any
     * exception, gives false.
     */
    public boolean isSignedIn2() {
        boolean zBool;

        try {
            DebugLog.log("GoogleGameManager isSignedIn getActivity() == null? " + (getActivityContext() == null));
            if (getActivityContext() == null) {
                return false;
            }
            GoogleSignInAccount zAccount = GoogleSignIn.getLastSignedInAccount(getActivityContext());
            DebugLog.log("GoogleGameManager isSignedIn account == null? " + (zAccount == null));

            zBool = zAccount != null ? true : false;
        } catch (Exception e) {
            e.printStackTrace();
            zBool = false;
        }
        return zBool;
    }

    // Each token of participantsString is one participant; tokens are joined by "_scopa_".
    public final void updateParticipants(String participantsString) {
        String DISCONNECTSTRING = "1";
        String SEPARATOR = "_scopa_";
        String SEPARATOR2 = "_";
        int counterOnline = 0;
        int counterOnlinePreAggiornamento = 0;
        boolean changeStatusBool = false;

        try {
            // Null or empty input leaves the participants untouched.
            if (participantsString == null || participantsString.equals("")) {
                return;
            }

            DebugLog.log("GoogleGameManager updateParticipants gameStartBoolean: " + gameStarted2);
            // After the start the slots are kept and only online flags change. Before it, the
            // slots are rebuilt from scratch in the else branch.
            if (gameStarted2) {
                // Online count taken before any update, to compare with counterOnline afterwards.
                for (int i = 0; i < participants.length; i++) {
                    if (participants[i] != null) {
                        if (participants[i].isOnline()) {
                            counterOnlinePreAggiornamento++;
                        }
                    }
                }

                // Each token splits on "_", with index 1 as the display name and index 2 as the
                // status. Tokens with fewer than three fields are ignored here and in the presence
                // check below, so their participants end up offline.
                String splitString[] = participantsString.split(SEPARATOR);
                DebugLog.log("GoogleGameManager updateParticipants splitString.length: " + splitString.length);
                for (String token: splitString) {
                    DebugLog.log("GoogleGameManager updateParticipants token: " + token);
                    String[] splitSingleParticipantString = token.split(Pattern.quote(SEPARATOR2));
                    if (splitSingleParticipantString.length >= 3) {
                        DebugLog.log("GoogleGameManager updateParticipants splitSingleParticipantString[0]: " + splitSingleParticipantString[0]);
                        DebugLog.log("GoogleGameManager updateParticipants splitSingleParticipantString[1]: " + splitSingleParticipantString[1]);
                        DebugLog.log("GoogleGameManager updateParticipants splitSingleParticipantString[2]: " + splitSingleParticipantString[2]);

                        // A status equal to "1" counts as online. Any other value sets the
                        // matching online participant offline.
                        if (!splitSingleParticipantString[2].equals(DISCONNECTSTRING)) {
                            for (int i = 0; i < participants.length; i++) {
                                if (participants[i] != null) {
                                    if (participants[i].getDisplayName().equals(splitSingleParticipantString[1])) {
                                        if (participants[i].isOnline()) {
                                            setParticipantOffline2(splitSingleParticipantString[1]);
                                            changeStatusBool = true;
                                        }
                                        // Display names are treated as unique: only the first
                                        // matching slot is updated.
                                        break;
                                    }
                                }
                            }
                        } else {
                            counterOnline++;
                        }
                    }
                }

                // Second pass: a named participant absent from every well-formed token is set
                // offline.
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
                                    setParticipantOffline2(participants[i].getDisplayName());
                                    changeStatusBool = true;
                                }
                            }
                        }
                    }
                }
                DebugLog.log("GoogleGameManager updateParticipants counterOnlinePreAggiornamento: " + counterOnlinePreAggiornamento);
                DebugLog.log("GoogleGameManager updateParticipants counterOnline: " + counterOnline);
                DebugLog.log("GoogleGameManager updateParticipants changeStatusBool: " + changeStatusBool);
                // More players online than before means someone joined or reconnected, so nothing
                // is cancelled even if another status changed. This is skipped when nobody was
                // online before the update.
                if (counterOnlinePreAggiornamento > 0) {
                    if (counterOnline > counterOnlinePreAggiornamento) {
                        return;
                    }
                }

                // No status changed, so there is nothing to cancel.
                if (!changeStatusBool) {
                    return;
                }

                // gameStarted2 is always true in this branch, so the test reduces to fewer than
                // two online players. For example, three tokens with status "1" keep the game
                // going, but only one cancels it and removes the shared game node.
                if ((gameStarted2 || friendMatchPending) && counterOnline < 2) {
                    try {
                        cancelGame(false);
                        multiplayerGameId = "";
                        gameStarted2 = false;
                        // The reference is dropped after removal so later null checks skip it.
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
                else if (!gameStarted2 && !friendMatchPending && invitedPlayersCount <= counterOnline) {
                    try {
                        cancelGame(false);
                        multiplayerGameId = "";
                        gameStarted2 = false;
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
                // Not started: every slot is cleared and refilled in token order below.
                for (int i = 0; i < participants.length; i++) {
                    participants[i] = null;
                }
            }
            List<String> lista = new ArrayList<>();
            DebugLog.log("GoogleGameManager updateParticipants participants: " + participantsString);
            DebugLog.log("GoogleGameManager updateParticipants SEPARATOR: " + SEPARATOR);
            // Several tokens form a room. A string without the separator is a single participant
            // and goes to slot 0.
            if (participantsString.indexOf(SEPARATOR) >= 0) {
                String splitString[] = participantsString.split(SEPARATOR);
                DebugLog.log("GoogleGameManager updateParticipants splitString.length: " + splitString.length);
                DebugLog.log("GoogleGameManager updateParticipants displayNamePlayersInvited.size(): " + invitedPlayerNames.size());
                DebugLog.log("GoogleGameManager updateParticipants invitedPlayersDatabaseValue: " + invitedPlayersCount);

                // The game starts when the list fills every slot, or, when invitations were
                // counted, when the token count equals invitedPlayersCount.
                if (splitString.length == getParticipantsCount()) {
                    gameStarted2 = true;
                } else {
                    if (invitedPlayersCount > 0) {
                        if (invitedPlayersCount == splitString.length) {
                            gameStarted2 = true;
                        }
                    }
                }

                DebugLog.log("GoogleGameManager updateParticipants gameStartBoolean: " + gameStarted2);

                // The waiting timer applies only to rooms of more than two. It stops once started
                // and starts only once, after at least two have joined.
                if (getParticipantsCount() > 2) {
                    if (gameStarted2) {
                        if ((getActivityContext() != null) && (getActivityContext().getApplication() != null)) {
                            ((CustomApplication) getActivityContext().getApplication()).cancelWaitingTimer("updateParticipants");
                        }
                    } else {
                        if (splitString.length > 1) {
                            if (!((CustomApplication) getActivityContext().getApplication()).isWaitingTimerStarted()) {
                                if ((getActivityContext() != null) && (getActivityContext().getApplication() != null)) {
                                    ((CustomApplication) getActivityContext().getApplication()).startWaitingTimer("updateParticipants");
                                }
                            }
                        }
                    }
                }

                int counter = 0;
                for (String token : splitString) {
                    DebugLog.log("GoogleGameManager updateParticipants token: " + token);
                    DebugLog.log("GoogleGameManager updateParticipants counter: " + counter);
                    // Slot index follows token order, so reordering the string reorders the slots.
                    setParticipantAt(counter, token);
                    counter++;
                    DebugLog.log("GoogleGameManager updateParticipants getDisplayNameUserPlayer: " + getDisplayNameUserPlayer());
                    // The entry gets "_1" when the token contains this user's display name and
                    // "_0" otherwise. This is a substring match, so own name "Ann" also marks a
                    // token naming "Anna". For example "x_Bob" becomes "x_Bob_1" for user Bob.
                    String value = (token.indexOf(getDisplayNameUserPlayer()) != -1) ? "1" : "0";
                    String tokenNuovo = token + SEPARATOR2 + value;
                    DebugLog.log("GoogleGameManager updateParticipants token modificato: " + tokenNuovo);
                    lista.add(tokenNuovo);
                }

                // Seeding waits until every slot has been filled above.
                if (gameStarted2) {
                    seedRoom();
                }
            } else {
                // With a single participant no room is forming, so any waiting timer is cancelled.
                if ((getActivityContext() != null) && (getActivityContext().getApplication() != null)) {
                    ((CustomApplication) getActivityContext().getApplication()).cancelWaitingTimer("updateParticipants");
                }
                setParticipantAt(0, participantsString);

                String value = (participantsString.indexOf(getDisplayNameUserPlayer()) == -1) ? "0" : "1";
                String nextOpponentNameTemp = participantsString + SEPARATOR2 + value;
                lista.add(nextOpponentNameTemp);
            }
            DebugLog.log("GoogleGameManager updateParticipants lista: " + lista);
            if (getActivityContext() != null) {
                getActivityContext().updateParticipantsList(lista);
            }
            // lista is empty only when the string holds nothing but separators, such as "_scopa_":
            // split drops trailing empty strings and returns no tokens. That case cancels the
            // game.
            if (lista.size() == 0) {
                cancelGame(true);
                multiplayerGameId = "";
                gameStarted2 = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Retries until the counter reaches 10, then resets it.
    public final void abortReadyToPlay() {
        // Calls 1 to 9 restart. The 10th resets the counter without restarting, so the next call
        // begins a new cycle. removeGame is only logged here, not checked.
        try {
            DebugLog.log("GoogleGameManager abortReadyToPlay removeGameBoolean: " + removeGame);
            DebugLog.log("GoogleGameManager abortReadyToPlay counterAbortAddReadyToPlay: " + addReadyToPlayCounter);
            if (++addReadyToPlayCounter == 10) {
                addReadyToPlayCounter = 0;
            } else {
                CustomApplication.restartAddReadyToPlay();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a decline notification to each invited player. It does nothing once the game has
     * started or when no one was invited.
     */
    public void declineInvitePlayerToPlay() {
        String SEPARATOR = "_";
        String SEPARATOR2 = " - ";

        try {
            DebugLog.log("GoogleGameManager declineInvitePlayerToPlay displayNamePlayersInvited: " + invitedPlayerNames);
            if (gameStarted2) {
                return;
            }

            if ((invitedPlayerNames == null) || (invitedPlayerNames.size() == 0)) {
                return;
            }

            String declineOtherSinglePlayerString;
            String declineOtherPlayerString = "";
            // gameStarted is set from declineInvite's killApp. Only then is the combined list
            // built; otherwise every notification carries an empty list.
            if (gameStarted) {
                for (String displayNameSinglePlayerInvited : invitedPlayerNames) {
                    if (!declineOtherPlayerString.equals("")) {
                        declineOtherPlayerString += SEPARATOR;
                    }
                    // A name of the form "prefix - name" keeps the part after the first " - ", so
                    // "2 - Ann" gives "Ann". Plain names are used trimmed. For example ["2 - Ann",
                    // "Bob"] gives "Ann_Bob".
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
                // Each recipient also receives the full list, including their own name.
                sendDeclineNotification(declineOtherSinglePlayerString, multiplayerGameId, declineOtherPlayerString);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the presence entry at most once per lastGameId, because a non-empty lastGameId skips
     * everything. Firebase auth is required.
     */
    public void updateUserOnline(String methodName) {
        try {
            DebugLog.log("GoogleGameManager updateUserOnline sorgente: " + methodName);
            DebugLog.log("GoogleGameManager updateUserOnline idUserOnlineString: " + lastGameId);
            DebugLog.log("GoogleGameManager updateUserOnline isAuthFirebase: " + isFirebaseAuthenticated());
            if ((lastGameId == null) || (lastGameId.equals(""))) {
                if (!isFirebaseAuthenticated()) {
                    return;
                }
                // lastGameId is set before the reference check, so with a null
                // onlineUsersReference later calls also skip the write. An empty displayName2
                // leaves it empty and a later call tries again.
                lastGameId = displayName2;
                if (onlineUsersReference != null) {
                    if ((lastGameId != null) && (!lastGameId.equals(""))) {
                        // These are two separate writes, so readers can briefly see the name
                        // without the time.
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

    public final void abortCloseRoomForTimeout() {
        try {
            DebugLog.log("GoogleGameManager abortCloseRoomForTimeout counterAbortCloseRoomForTimeout: " + closeRoomCounter);
            DebugLog.log("GoogleGameManager abortCloseRoomForTimeout removeGameBoolean: " + removeGame);
            // While the game is being removed, retries stop without touching the counter.
            if (removeGame) {
                return;
            }
            // The counter advances even when no activity is available to restart from.
            if (++closeRoomCounter == 10) {
                closeRoomCounter = 0;
            } else {
                if ((getActivityContext() != null) && (getActivityContext().getApplication() != null)) {
                    ((CustomApplication) getActivityContext().getApplication()).restartCloseRoomForTimeout();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
   }

    public void declineInvite(boolean killApp) {
        try {
            if (removeGame) {
                return;
            }
            // Kept for declineInvitePlayerToPlay, which builds the combined list only when this is
            // true.
            gameStarted = killApp;
            getInstance().removeInvite();
            getInstance().declineInvitePlayerToPlay();
            // deleteMe(true) marks an explicit leave. closeApp comes last, after removal and
            // notifications have been started.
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
     * Reads the level stored as decimal text in the "livelloDiGioco" snapshot and passes it to
     * LeaderboardManager. A missing snapshot is created, and conflicts keep the most recently
     * modified copy.
     */
    public final void loadLivelloSnapshot() {
        SnapshotsClient mSnapshotsClient = null;
        final boolean CREATE_IF_MISSING = true;
        final int CONFLICT_POLICY = com.google.android.gms.games.SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED;
        String mUniqueName = "livelloDiGioco";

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
            // Open failures are reported to the activity, and continueWith still runs afterwards.
            mOpenTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    DebugLog.log("GoogleGameManager loadLivelloSnapshot onFailure");
                    Log.e("NOTIFICATION TAG", "Error while opening Snapshot.", e);
                    if (getActivityOf(GoogleGameManager.this) != null) {
                        getActivityOf(GoogleGameManager.this).handleGoogleError(true, "GoogleGameManager loadLivelloSnapshot onFailure");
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
                        // When the open fails, getResult throws and the catch below turns that
                        // into a null result. The continuation still succeeds, so onSuccess runs
                        // with null.
                        if (task.getResult() != null) {
                            snapshot = task.getResult().getData();
                            if (snapshot == null) {
                                // getData is null when the result holds an unresolved conflict.
                                return null;
                            }
                            bytesSnapshot = snapshot.getSnapshotContents().readFully();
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
                                // Bytes decode with the platform default charset, so "42" gives
                                // level 42.
                                valoreString = new String(bytes);
                                DebugLog.log("GoogleGameManager loadLivelloSnapshot valoreString: *" + valoreString + "*");
                            }
                        }
                        // Empty or non-numeric content leaves the level unchanged, and the log
                        // then shows 0.
                        if (!valoreString.equals("")) {
                            try {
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

   public final void abortDeclineInvitePlayer() {
        try {
            DebugLog.log("GoogleGameManager abortDeclineInvitePlayer removeGameBoolean: " + removeGame);
            DebugLog.log("GoogleGameManager abortDeclineInvitePlayer counterAbortDeclineInvitePlayer: " + declineCounter);
            // On the 10th attempt retries stop and any waiting dialog is dismissed.
            if (++declineCounter == 10) {
                declineCounter = 0;
                if (getActivityContext() != null) {
                    if (getActivityContext().isWaitingDialogShowing()) {
                        getActivityContext().dismissWaitingDialog();
                    }
                }
            } else {
                CustomApplication.restartDeclineInvitePlayer();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaves the shared matchmaker slot "count_scopa_gameId_scopa_name". Each leaving player
     * decrements the count and the last one writes "none". Skipped once the game has started.
     */
    public void deleteMMatchMaker() {
        String SEPARATOR = "_scopa_";
        try {
            if (gameStarted2) {
                return;
            }

            if (currentMatchKey == null) {
                return;
            }

            // A null multiplayerGameId throws here and is only logged by the outer catch.
            if (multiplayerGameId.equals("")) {
                return;
            }

            if (matchmakerReference == null) {
                return;
            }
            matchmakerReference.runTransaction(new Transaction.Handler() {
                @Override
                public Transaction.Result doTransaction(MutableData mutableData) {
                    String matchmakingTransactionString;
                    String splitString[];
                    int contatore;
                    try {
                        if (getActivityOf(GoogleGameManager.this) != null) {
                            if (getActivityOf(GoogleGameManager.this).getApplication() != null) {
                                ((CustomApplication) getActivityOf(GoogleGameManager.this).getApplication()).cancelDeleteMMatchMakerTimer();
                            }
                        }
                        DebugLog.log("GoogleGameManager deleteMMatchMaker doTransaction mutableData: " + mutableData);
                        DebugLog.log("GoogleGameManager deleteMMatchMaker doTransaction idGameMultiplayerString: " + getMultiplayerGameId(GoogleGameManager.this));
                        DebugLog.log("GoogleGameManager deleteMMatchMaker doTransaction nextMatchmaker: " + getNextMatchmaker(GoogleGameManager.this));
                        if (mutableData != null) {
                            // A null current value aborts instead of waiting for the server value,
                            // so onComplete then reports not committed.
                            if (mutableData.getValue(String.class) != null) {
                                // Only a slot whose value contains this game id, as a substring,
                                // is changed. Any other value commits unchanged, which onComplete
                                // treats as success.
                                if(mutableData.getValue(String.class).indexOf(getMultiplayerGameId(GoogleGameManager.this)) != -1) {
                                    matchmakingTransactionString = mutableData.getValue(String.class);
                                    splitString = matchmakingTransactionString.split(SEPARATOR);
                                    // A value with fewer than three fields also commits unchanged.
                                    if (splitString.length >= 3) {
                                        try {
                                            contatore = Integer.parseInt(splitString[0]);
                                            // For example "3_scopa_g1_scopa_Ann" becomes
                                            // "2_scopa_g1_scopa_" followed by this user's name,
                                            // and a count of 1 becomes "none". The name field is
                                            // always rewritten to this user.
                                            contatore--;
                                            if (contatore == 0) {
                                                matchmakingTransactionString = "none";
                                            } else {
                                                matchmakingTransactionString = contatore + SEPARATOR + getMultiplayerGameId(GoogleGameManager.this) + SEPARATOR + getDisplayNameUserPlayer();
                                            }
                                            mutableData.setValue(matchmakingTransactionString);
                                            if (contatore == 0) {
                                                // At zero this game's presence entry is removed,
                                                // unless it is also the next matchmaker, compared
                                                // ignoring case.
                                                if (!getMultiplayerGameId(GoogleGameManager.this).equalsIgnoreCase(getNextMatchmaker(GoogleGameManager.this))) {
                                                    if (getOnlineUsersReference(GoogleGameManager.this) != null
                                                            && getOnlineUsersReference(GoogleGameManager.this).child(getMultiplayerGameId(GoogleGameManager.this)) != null) {
                                                        getOnlineUsersReference(GoogleGameManager.this).child(getMultiplayerGameId(GoogleGameManager.this)).removeValue();
                                                    }
                                                }
                                            }
                                        }
                                        catch (Exception e) {
                                            // A non-numeric count aborts the transaction.
                                            return Transaction.abort();
                                        }
                                    }
                                }
                                return Transaction.success(mutableData);
                            }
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

                        // A commit resets the classic counter. An abort or error sends the game id
                        // as a message instead.
                        if (committed) {
                            setClassicaCounter(GoogleGameManager.this, 0);
                        } else {
                            callSendMessage(GoogleGameManager.this, getMultiplayerGameId(GoogleGameManager.this), -1, 0);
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
     * Loads the "sfidanti" snapshot text into ChallengerManager, with the same open policy as
     * loadLivelloSnapshot. Open failures are only logged.
     */
    public final void loadSfidantiSnapshot() {
        SnapshotsClient mSnapshotsClient = null;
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
                    // Here getResult is not caught, so a failed open fails the continuation and
                    // onSuccess does not run.
                    if (task.getResult() != null) {
                        snapshot = task.getResult().getData();
                        if (snapshot == null) {
                            return null;
                        }
                        try {
                            bytesSnapshot = snapshot.getSnapshotContents().readFully();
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
                        // Called with an empty string when the snapshot is empty, unreadable or in
                        // conflict.
                        ChallengerManager.getInstance().loadSfidanti(CustomApplication.getAppContext(), valoreString);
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

    public final void abortDeleteMMatchMaker() {
        try {
            DebugLog.log("GoogleGameManager abortDeleteMMatchMaker " + deleteMatchMakerCounter);
            // Same ten-attempt cycle. Restarts need an activity and application, but the counter
            // advances regardless.
            if (++deleteMatchMakerCounter == 10) {
                deleteMatchMakerCounter = 0;
            } else {
                if ((getActivityContext() != null) && (getActivityContext().getApplication() != null)) {
                    ((CustomApplication) getActivityContext().getApplication()).restartDeleteMMatchMaker();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaves the current game unless a removal is already in progress.
     */
    public void deleteMe(boolean richiestaEsplicitaDiabbandonoPartita) {
        try {
            DebugLog.log("GoogleGameManager deleteMe 1 removeGameBoolean: " + removeGame);
            DebugLog.log("GoogleGameManager deleteMe 1 gameStartBoolean: " + gameStarted2);
            DebugLog.log("GoogleGameManager deleteMe 1 richiestaEsplicitaDiabbandonoPartita" + richiestaEsplicitaDiabbandonoPartita);
            if (removeGame) {
                return;
            }
            cancelGame(richiestaEsplicitaDiabbandonoPartita);
            DebugLog.log("GoogleGameManager deleteMe 2 gameStartBoolean: " + gameStarted2);
            // Read after cancelGame has run, so its effect on gameStarted2 counts. Matchmaker
            // cleanup applies only to games that never started.
            if (!gameStarted2) {
                deleteMMatchMaker();
            }
            // Runs whether or not the matchmaker was touched.
            deleteMeInInfo(richiestaEsplicitaDiabbandonoPartita);
        } catch (Exception e) {
            Log.e("Scopa", "Exception GoogleGameManager deleteMe");
            e.printStackTrace();
        }
    }
}
