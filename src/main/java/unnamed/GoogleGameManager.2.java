package unnamed;

import android.net.Uri;
import android.util.Log;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import it.dt.scopa.ui.CustomApplication;
import it.dt.scopa.ui.MainActivity;
import it.dt.scopa.ui.SettingsActivity;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import org.json.JSONObject;

// Manages the Google Play Games and Firebase state of a multiplayer match:
// participant roles, player identity and the table listeners.
public class GoogleGameManager {
    public Random random;
    public DatabaseReference gameReference;
    public DatabaseReference gamesReference;
    public ValueEventListener scopaTavoloDisponibileListener;
    public ValueEventListener scopaAssoTavoloDisponibileListener;
    public ValueEventListener scopaAssoNRTavoloDisponibileListener;
    public ValueEventListener scopaNRTavoloDisponibileListener;
    public ValueEventListener scopaSbarazzinoTavoloDisponibileListener;
    public ValueEventListener scopaSbarazzinoNRTavoloDisponibileListener;
    public ValueEventListener p6Listener;
    public MainActivity activity;
    public Uri photoUri;
    public GoogleSignInClient signInClient = null;
    public String lastMessage = null;
    public byte localPosition = 2;
    public String playerName = "";
    public String displayName = "";
    public String displayName2 = "";
    public String currentTurnId = "";
    public int googlePlayAction = -1;
    public String displayName3 = "";
    public boolean authReady;
    public Participant[] participants;
    public FirebaseDatabase database;
    public DatabaseReference databaseRoot;
    public DatabaseReference p1MatchMakerReference;
    public DatabaseReference p2NrMatchMakerReference;
    public DatabaseReference p3AssoMatchMakerReference;
    public DatabaseReference p4AssoNrMatchMakerReference;
    public DatabaseReference p5SbarazzinoMatchMakerReference;
    public DatabaseReference p6MatchMakerReference;
    public DatabaseReference archiveRef;
    public DatabaseReference appVersionRef;
    public boolean removeGame;
    public int abortFindMatchCounter;
    public int counterAbortMultiplayerRoom;
    public int abortDeleteMeCounter;
    public int abortDeleteParticipantCounter;
    public int abortCounter;
    public int callAddGameRefresh;
    public int counterAbortSendMessagePlayer;
    public int closeRoomCounter;
    public int declineCounter;
    public int addReadyToPlayCounter;
    public int counterAbortReadTimeRoom;
    public int callDisconnect;
    public int counterAbortScopaNRTavoloDisponibileListener;
    public int counterAbortScopaAssoTavoloDisponibileListener;
    public int counterAbortScopaAssoNRTavoloDisponibileListener;
    public int callRemoveListeners;
    public int counterAbortSbarazzinoNRTavoloDisponibileListener;
    public boolean gameStarted3;
    public boolean abortDeclineCounterFlag;
    public boolean emptyListWarning;
    /**
     * availableTables stays null until addTavoliDisponibiliListeners first runs.
     */
    public List<String> availableTables;

    /**
     * Posts the given JSON to the FCM send endpoint through Volley. The request is queued only
     * when an activity context and a request queue both exist; otherwise it is dropped silently.
     * Responses and errors are only logged, and nothing is retried or reported back to the caller.
     */
    public final void sendNotification(JSONObject notification) {
        try {
            JsonObjectRequest request = new JsonObjectRequest("https://fcm.googleapis.com/fcm/send", notification,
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
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", "key=YOUR_FCM_SERVER_KEY");
                    headers.put("Content-Type", "application/json");
                    return headers;
                }
            };
            DebugLog.log("GoogleGameManager sendNotification getActivity() != null? " + (getActivityContext() != null));
            if (getActivityContext() != null && VolleyRequestQueue.getInstance(getActivityContext()) != null) {
                VolleyRequestQueue.getInstance(getActivityContext()).addToRequestQueue(request);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void addScopaNRTavoloDisponibileListener() {
        try {
            DebugLog.log("GoogleGameManager addScopaNRTavoloDisponibileListener removeGameBoolean: " + removeGame);
            // With a null reference nothing is registered and the field keeps its previous
            // listener.
            if (p2NrMatchMakerReference != null) {
                DebugLog.log("GoogleGameManager addScopaNRTavoloDisponibileListener != null");
                // The field holds the most recently registered instance. Each call adds one more
                // listener to the reference, so a second call without removing the first makes
                // every change arrive twice and leaves only the newer instance in the field.
                ValueEventListener listener = scopaNRTavoloDisponibileListener = new ValueEventListener() {
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        DebugLog.log("GoogleGameManager addScopaNRTavoloDisponibileListener onCancelled databaseError: " + databaseError);
                        GoogleGameManager.handleCancelledNrTable(GoogleGameManager.this);
                    }

                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        DebugLog.log("GoogleGameManager addScopaNRTavoloDisponibileListener onDataChange dataSnapshot: "
                                + snapshot);
                        // Code 2 identifies this table to handleDataSnapshot; getTableReference
                        // maps the same code to p2NrMatchMakerReference.
                        GoogleGameManager.handleDataSnapshot(GoogleGameManager.this, snapshot, 2);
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
        // Codes 1 to 5 select their own table. Every other value, including 6, 0 or -1, returns
        // p6MatchMakerReference. The codes are the ones the table listeners pass to
        // handleDataSnapshot: 2 for NR, 5 for Sbarazzino, 6 for Sbarazzino NR.
        int variantMode = getVariantMode();
        switch (variantMode) {
            case 1:
                return p1MatchMakerReference;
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
     * Each of the four blocks fetches the current player only if its own field is still empty
     * (null or whitespace), so a filled field is never overwritten here. The fetches are
     * asynchronous. The fields are set in the callbacks after this method has returned and
     * released the lock, and each block issues its own getCurrentPlayer request.
     */
    public synchronized void setInfoUser(String origine) {
        try {
            // Without an activity context nothing is fetched, and callers such as
            // getNameUserPlayer get the unchanged field.
            if (getActivityContext() == null) {
                return;
            }
            DebugLog.log("GoogleGameManager setInfoUser sorgente: " + origine);
            final String idWhoMasterSlave = playerName;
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
                                            setMasterId(GoogleGameManager.this, player.getPlayerId());
                                            // The master id is stored either way;
                                            // resolveMasterSlave runs only when the leaderboard
                                            // manager is not logged in.
                                            if (!LeaderboardManager.getInstance().isLoggedIn()) {
                                                resolveMasterSlave(GoogleGameManager.this);
                                            }
                                            DebugLog.log("GoogleGameManager setInfoUser idWhoMasterSlave: " + getMasterId(GoogleGameManager.this));
                                        }
                                    }
                                });
                    }
                }
            }
            // These logs run before any callback has fired, so they show the value from before
            // this call.
            DebugLog.log("GoogleGameManager setInfoUser 1 idWhoMasterSlave: " + playerName);
            DebugLog.log("GoogleGameManager setInfoUser 2 idWhoMasterSlave: " + playerName);
            final String nameUserPlayer = displayName;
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
                                            setNameUserPlayer(GoogleGameManager.this, formatUserName(GoogleGameManager.this, player.getName().trim()));
                                            if (getActivityOf(GoogleGameManager.this) != null) {
                                                getActivityOf(GoogleGameManager.this).setUserNameVisibility(getUserNameValue(GoogleGameManager.this));
                                                getActivityOf(GoogleGameManager.this).dismissProfileDialog();
                                            }
                                        }
                                    }
                                });
                    }
                }
            }
            final String displayNameUserPlayer = displayName2;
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

                                            setDisplayName2(GoogleGameManager.this, player.getDisplayName().trim());
                                            // The online status update is sent only when
                                            // notifications are enabled, and only after
                                            // displayName2 has been filled.
                                            if (SettingsActivity.isNotificationEnabled()) {
                                                GoogleGameManager.this.updateUserOnline("setInfoUser");
                                            }
                                            DebugLog.log("GoogleGameManager setInfoUser displayNameUserPlayer? " + getDisplayNameValue(GoogleGameManager.this));
                                            updateDisplayState(GoogleGameManager.this);
                                            if (getActivityOf(GoogleGameManager.this) != null) {
                                                getActivityOf(GoogleGameManager.this).dismissProfileDialog();
                                            }
                                        }
                                    }
                                });
                    }
                }
            }

            // Only a null photoUri triggers a fetch; an existing URI is kept.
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
                                            setUserPhotoUri(GoogleGameManager.this, player.getIconImageUri());
                                            if (getActivityOf(GoogleGameManager.this) != null) {
                                                getActivityOf(GoogleGameManager.this).setUserPhotoVisibility(getUserPhotoUri(GoogleGameManager.this));
                                            }
                                            DebugLog.log("GoogleGameManager setInfoUser uriPhotoUserPlayer: " + getUserPhotoUri(GoogleGameManager.this));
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

    public final void addScopaSbarazzinoNRTavoloDisponibileListener() {
        try {
            DebugLog.log("GoogleGameManager addScopaSbarazzinoNRTavoloDisponibileListener removeGameBoolean: " + removeGame);
            if (p6MatchMakerReference != null) {
                DebugLog.log("GoogleGameManager addScopaSbarazzinoNRTavoloDisponibileListener != null");
                // As with the NR table, each call registers an additional listener and overwrites
                // the field.
                ValueEventListener listener = scopaSbarazzinoNRTavoloDisponibileListener = new ValueEventListener() {
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        DebugLog.log("GoogleGameManager addScopaSbarazzinoNRTavoloDisponibileListener onCancelled databaseError: "
                                + databaseError);
                        GoogleGameManager.handleCancelledSbarazzinoNr(GoogleGameManager.this);
                    }

                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        DebugLog.log("GoogleGameManager addScopaSbarazzinoNRTavoloDisponibileListener onDataChange dataSnapshot: "
                                + snapshot);
                        // Code 6 identifies this table. In getTableReference,
                        // p6MatchMakerReference is the default branch, so 6 and every unlisted
                        // code land here.
                        GoogleGameManager.handleDataSnapshot(GoogleGameManager.this, snapshot, 6);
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
        // When no application instance exists, the pre-game name falls back to "Android". Both
        // branches go through formatPlayerName.
        return formatPlayerName(!GameStateManager.getInstance().getStateStore().getBoolean("inizio_partita_multiplayer").booleanValue()
                ? CustomApplication.getInstance() != null
                ? CustomApplication.getInstance().getResources().getString(it.dt.scopa.ui.R.string.android_team_name) : "Android"
                : currentTurnId);
    }

    public void setMyInfoPlayerValue() {
        try {
            // Nothing is written once removeGame is set or before a game reference exists.
            if (removeGame || gameReference == null) {
                return;
            }
            DebugLog.log("GoogleGameManager setMyInfoPlayerValue != null");
            // If no participant is seated at position 1, no key is written.
            Participant participant = getParticipantByPosition((byte) 1);
            if (participant != null) {
                // The room of the participant at position 1 picks the keys. Room 1 writes player2
                // and player2Bis; any other room, such as 0, writes player1 and player1Bis.
                int room = participant.getRoom();
                String playerKey = room == 1 ? "player2" : "player1";
                gameReference.child(playerKey).setValue(getPlayerIdValue());
                int roomBis = participant.getRoom();
                String playerBisKey = roomBis == 1 ? "player2Bis" : "player1Bis";
                gameReference.child(playerBisKey).setValue(getPlayerBisIdValue());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void addScopaSbarazzinoTavoloDisponibileListener() {
        try {
            DebugLog.log("GoogleGameManager addScopaSbarazzinoTavoloDisponibileListener removeGameBoolean: " + removeGame);
            if (p5SbarazzinoMatchMakerReference != null) {
                DebugLog.log("GoogleGameManager addScopaSbarazzinoTavoloDisponibileListener != null");
                // Each call registers an additional listener and overwrites the field.
                ValueEventListener listener = scopaSbarazzinoTavoloDisponibileListener = new ValueEventListener() {
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        DebugLog.log("GoogleGameManager addScopaSbarazzinoTavoloDisponibileListener onCancelled databaseError: "
                                + databaseError);
                        GoogleGameManager.handleCancelledSbarazzinoTable(GoogleGameManager.this);
                    }

                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        DebugLog.log("GoogleGameManager addScopaSbarazzinoTavoloDisponibileListener onDataChange dataSnapshot: "
                                + snapshot);
                        // Code 5 identifies this table, matching case 5 in getTableReference.
                        GoogleGameManager.handleDataSnapshot(GoogleGameManager.this, snapshot, 5);
                    }
                };
                p5SbarazzinoMatchMakerReference.addValueEventListener(listener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty name triggers setInfoUser, but that fetch is asynchronous, so this call still
     * returns the old, possibly empty, value and a later call sees the fetched name. An exception
     * yields "".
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
        // The existing list is cleared rather than replaced, so any holder of it sees it emptied.
        // A new list is created only on first use.
        List<String> tables = availableTables;
        if (tables != null) {
            tables.clear();
        } else {
            availableTables = new ArrayList<>();
        }
        // Six table listeners are registered in a row. Each add method shown here skips its table
        // when the matching reference is null.
        addScopaClassicaTavoloListener();
        addScopaNRTavoloDisponibileListener();
        addScopaAssoTavoloListener();
        addScopaAssoNrTavoloListener();
        addScopaSbarazzinoTavoloDisponibileListener();
        addScopaSbarazzinoNRTavoloDisponibileListener();
    }

    public void setAuthReady(boolean authReady) {
        this.authReady = authReady;
    }

    /**
     * Clears the abort and call counters, gameStarted3, the empty-list warning and the last
     * message, and resets the shared game state with multiplayer turned off. Participants,
     * references, listeners and abortDeclineCounterFlag are left as they are. Of the identity
     * fields only displayName3 is cleared, so setInfoUser does not refetch the others.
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
            gameStarted3 = false;
            emptyListWarning = false;
            GameStateManager.getInstance().reset();
            GameStateManager.getInstance().setMultiplayerActive(false);
            lastMessage = null;
            resetSessionState();
            displayName3 = "";
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first slot with the given position wins, and null slots are skipped. A null array throws
     * inside the try and also returns null.
     */
    public Participant getParticipantByPosition(byte position) {
        try {
            for (int si = 0; si < participants.length; si++) {
                if (participants[si] != null && participants[si].getPosition() == position) {
                    return participants[si];
                }
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public final void setParticipantOffline2(String participantId) {
        try {
            if (participantId != null && !participantId.equals("")) {
                Participant partecipanteMultiPlayer = null;
                // A null array gives a bound of -1, so the loop body never runs and the method
                // returns after the null check below.
                for (int si = 0; si < (participants == null ? -1 : participants.length); si++) {
                    if (participants[si] != null) {
                        DebugLog.log("GoogleGameManager setParticipantOffline positionRoom: " + participants[si].getRoom() + " isOnline? " + participants[si].isOnline() + " seed: " + participants[si].getSeed());
                        // Only the first slot with this id is handled. The break also fires when
                        // that participant is already offline, which leaves
                        // partecipanteMultiPlayer null, so a repeated call for the same id does
                        // nothing further.
                        if (participants[si].getId().equals(participantId)) {
                            DebugLog.log("GoogleGameManager setParticipantOffline positionPlayer: " + TableUtils.getPositionLabel((byte) participants[si].getPosition()));
                            if (participants[si].isOnline()) {
                                participants[si].setOnline(false);
                                participants[si].setReadyValue("0");
                                partecipanteMultiPlayer = participants[si];
                                DebugLog.log("GoogleGameManager setParticipantOffline positionRoom: " + participants[si].getRoom());
                                final int iIndex = si;
                                if (getActivityContext() != null && participants[si].getPosition() != 1) {
                                    // The runnable re-reads the array slot when it runs on the UI
                                    // thread, so it reports whichever participant sits at that
                                    // index at that time. Position 1 gets no UI event here,
                                    // because losing it cancels the game below.
                                    getActivityContext().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Falls back to the id when the nickname is null or
                                            // blank.
                                            String nickname = getParticipantsArray(GoogleGameManager.this)[iIndex].getNickname() != null && !getParticipantsArray(GoogleGameManager.this)[iIndex].getNickname().trim().equals("") ? getParticipantsArray(GoogleGameManager.this)[iIndex].getNickname().trim() : getParticipantsArray(GoogleGameManager.this)[iIndex].getId();
                                            getActivityOf(GoogleGameManager.this).onEventStub(nickname, getParticipantsArray(GoogleGameManager.this)[iIndex].getPosition());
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
                DebugLog.log("GoogleGameManager setParticipantOffline participantMultiplayer getPositionGameTable: " + TableUtils.getPositionLabel((byte) partecipanteMultiPlayer.getPosition()));
                // Losing the participant at position 1 cancels the whole game. For any other
                // position the game goes on.
                if (partecipanteMultiPlayer.getPosition() == 1) {
                    cancelGame(false);
                } else {
                    DebugLog.log("GoogleGameManager setParticipantOffline stato del gioco: " + GameStateManager.getInstance().getStateStore().getInteger("stato_del_gioco_per_giocatore"));
                    // Game states 1 and 2 skip the turn handling. Otherwise the turn timer is
                    // ended only when the offline participant is the one whose turn it is and the
                    // per-player timer is running.
                    if (GameStateManager.getInstance().getStateStore().getInteger("stato_del_gioco_per_giocatore").intValue() != 1 &&
                            GameStateManager.getInstance().getStateStore().getInteger("stato_del_gioco_per_giocatore").intValue() != 2) {
                        DebugLog.log("GoogleGameManager setParticipantOffline participantMultiplayer != null: " + (partecipanteMultiPlayer == null ? false : true));
                        if (partecipanteMultiPlayer != null) {
                            DebugLog.log("GoogleGameManager setParticipantOffline participantMultiplayer.getPositionGameTable(): " + partecipanteMultiPlayer.getPosition());
                        }
                        DebugLog.log("GoogleGameManager setParticipantOffline GIOCATORE_DI_TURNO: " + GameStateManager.getInstance().getStateStore().getInteger("giocatore_di_turno"));
                        DebugLog.log("GoogleGameManager setParticipantOffline isTempoDiGiocoPerGiocatoreMultiplayerCountDownTimerRun: " + ((CustomApplication) (getActivityContext()).getApplication()).isTempoGiocoPerGiocatoreActive());
                        if (partecipanteMultiPlayer != null &&
                                partecipanteMultiPlayer.getPosition() == GameStateManager.getInstance().getStateStore().getInteger("giocatore_di_turno").intValue() &&
                                ((CustomApplication) (getActivityContext()).getApplication()).isTempoGiocoPerGiocatoreActive()) {
                            if (getActivityContext() != null) {
                                getActivityContext().endTurnTimerCode(partecipanteMultiPlayer.getPosition(), false, "GoogleGameManager setParticipantOffline");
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

    public final void assignRoleParticipant() {
        try {
            DebugLog.log("GoogleGameManager assignRoleParticipant participantMultiplayerArray.length: " + participants.length);
            int idUserEsqueleto = -1;
            int players = 0;
            for (int i = 0; i < participants.length; i++) {
                if (participants[i] != null) {
                    DebugLog.log("GoogleGameManager assignRoleParticipant participantMultiplayerArray index: " + i);
                    if (participants[i].getId().equals(getCurrentParticipantId())) idUserEsqueleto = i;
                    players++;
                }
            }
            DebugLog.log("GoogleGameManager assignRoleParticipant idUserParticipant: " + idUserEsqueleto);
            DebugLog.log("GoogleGameManager assignRoleParticipant players: " + players);
            // Roles are only assigned when this device's id is found among the participants and at
            // least two slots are filled. Otherwise the decline flag is cleared and this device
            // leaves through deleteMe(true).
            if (idUserEsqueleto >= 0 && idUserEsqueleto < participants.length && players > 1) {
                abortDeclineCounterFlag = true;
                Participant participantMultiplayer = participants[idUserEsqueleto];
                int players2 = getPlayerCount();
                DebugLog.log("GoogleGameManager assignRoleParticipant players: " + players2);
                // roles are rotated starting from the participant of this device
                int giocatore2 = 2;
                // With two players the first pass gives this device role 1, and the wrap-around
                // gives the other slot role 0. For example, with self at index 1 of 2, index 1
                // gets role 1, then the index wraps to 0 and that slot gets role 0. Any other
                // player count leaves role 2 on every visited slot.
                for (int si = 0; si < players2; si++) {
                    if (participants[idUserEsqueleto] != null) {
                        if (players2 == 2) {
                            if (si == 0) giocatore2 = 1;
                            else if (si == 1) giocatore2 = 0;
                        }
                        participants[idUserEsqueleto].setRole(giocatore2);
                        // A visited slot seated at position 0 with a non-empty nickname becomes
                        // currentTurnId, which getOpponentDisplayName shows once the multiplayer
                        // game has started.
                        if (participants[idUserEsqueleto].getPosition() == 0 &&
                                participants[idUserEsqueleto].getNickname() != null && !participants[idUserEsqueleto].getNickname().equals("")) {
                            setCurrentTurnId(participants[idUserEsqueleto].getNickname());
                        }
                        DebugLog.log("GoogleGameManager assignRoleParticipant participantMultiplayerArray index: " + idUserEsqueleto);
                        DebugLog.log("GoogleGameManager assignRoleParticipant participantMultiplayerArray idParticipant: " + participants[idUserEsqueleto].getParticipantId());
                        DebugLog.log("GoogleGameManager assignRoleParticipant participantMultiplayerArray positionGameTable: " + TableUtils.getPositionLabel((byte) participants[idUserEsqueleto].getPosition()));
                        DebugLog.log("GoogleGameManager assignRoleParticipant participantMultiplayerArray image: " + participants[idUserEsqueleto].getImage());
                        DebugLog.log("GoogleGameManager assignRoleParticipant participantMultiplayerArray isOnline: " + participants[idUserEsqueleto].isOnline());
                    }
                    idUserEsqueleto++;
                    // The wrap uses getPlayerCount(), not the array length, so only the first
                    // players2 slots take part in the rotation.
                    if (idUserEsqueleto == players2) idUserEsqueleto = 0;
                }
            } else {
                abortDeclineCounterFlag = false;
                deleteMe(true);
            }
            for (int si = 0; si < participants.length; si++) {
                if (participants[si] != null) {
                    DebugLog.log("GoogleGameManager checkRoleParticipant participantMultiplayerArray index: " + si + " id: " + participants[si].getParticipantId() + " room: " + participants[si].getRoom() + " role: " + TableUtils.getPositionLabel((byte) participants[si].getPosition()));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches on getId rather than on a display name. Null or empty input, a null array or no
     * match gives null. The byte index limits the scan to arrays of at most 127 slots.
     */
    public Participant getParticipantForDisplayName(String displayName) {
        Participant participant = null;
        try {
            if (displayName != null && !displayName.equals("") && participants != null) {
                for (byte si = 0; si < participants.length; si++) {
                    if (participants[si] != null && participants[si].getId().equals(displayName)) {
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

    public void resetReadyToPlay() {
        try {
            // Online participants start unready. An offline one is preset as ready with value "0",
            // the same value setParticipantOffline2 writes when a player drops.
            for (int si = 0; si < participants.length; si++) {
                if (participants[si] != null) {
                    if (participants[si].isOnline()) {
                        participants[si].setReadyValue(null);
                        participants[si].setReadyFlag(false);
                    } else {
                        participants[si].setReadyValue("0");
                        participants[si].setReadyFlag(true);
                    }
                }
            }
            // After the local flags, the shared readyToPlay node is set to 0.
            if (gameReference != null && gameReference.child("readyToPlay") != null) {
                gameReference.child("readyToPlay").setValue(0);
            }
            getInstance().resetPendingFlag();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
