package unnamed;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import it.dt.scopa.ui.CustomApplication;
import it.dt.scopa.ui.MainActivity;
import it.dt.scopa.ui.R;
import java.util.List;
import java.util.Random;

public class GoogleGameManager {
    public Random random;
    public boolean authReady;

    public GoogleSignInClient signInClient = null;
    public GoogleSignInOptions signInOptions = null;
    public GoogleSignInAccount signInAccount = null;
    public MainActivity activity;
    public Uri imageUri;
    public String lastMessage = null;

    public FirebaseUser firebaseUser;
    public DatabaseReference gamesReference;
    public DatabaseReference gameReference;
    public DatabaseReference gameRef;
    public DatabaseReference appVersionRef;
    public DatabaseReference archiveRef;
    public ValueEventListener infoListener;
    public ValueEventListener messageListener;
    public ValueEventListener invitedPlayersListener;
    public ValueEventListener readyToPlayListener;
    public int variantMode;
    public String gameId = null;
    public byte localPosition = 2;
    public String playerName = "";
    public String displayName = "";
    public String currentTurnId = "";
    /**
     * -1 means no action pending. 1 is set when a leaderboard call is made without sign-in, and 2
     * and 3 are set by checkMultiplayer.
     */
    public int googlePlayAction = -1;
    public String statusText = "";
    public Participant localParticipant;
    public Participant[] participants;
    /**
     * One abort counter per table type, reset when that type's Firebase entry has a value.
     */
    public int classicaTableAbortCounter;
    public int napolaTableAbortCounter;
    public int assoTableAbortCounter;
    public int assoNapolaTableAbortCounter;
    public int sbarazzinoTableAbortCounter;
    public int sbarazzinoNapolaTableAbortCounter;
    public String multiplayerGameId;
    public String currentMatchKey;
    public String lastGameId;
    public List<String> invitedPlayerNames;
    /**
     * Entries read "<type> <name>", where type is the table type digit.
     */
    public List<String> TABLES_ONLINE_AVAILABLE_LIST;

    /**
     * Returns "" for an id outside 1 to 6, when no activity can be found, or on any exception. The
     * activity it finds is also cached in the field.
     */
    public String getModeMultiplayerName(int ctx) {
        try {
            if (((activity != null) || ((activity = getActivityContext()) != null))) {
                switch (ctx) {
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
     * Builds the client on demand. If no activity is available the client stays null and the
     * resulting exception is only printed. Success goes to callSignIn, failure to
     * handleDisconnected.
     */
    public void signInSilently2() {
        try {
            DebugLog.log("GoogleGameManager signInSilently() mGoogleSignInClient == null? " + (signInClient == null));

            if ((signInClient == null)) {
                initialize(getActivityContext());
            }

            DebugLog.log("GoogleGameManager signInSilently()");

            signInClient
                    .silentSignIn()
                    .addOnCompleteListener(getActivityContext(), new OnCompleteListener<GoogleSignInAccount>() {
                        public final void onComplete(Task<GoogleSignInAccount> task) {
                            if (task.isSuccessful()) {
                                DebugLog.log("GoogleGameManager signInSilently(): success");

                                callSignIn(GoogleGameManager.this, task.getResult());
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

    public void checkMultiplayer(boolean ctx) {
        try {
            DebugLog.log("GoogleGameManager checkMultiplayer userFirebase != null? " + (firebaseUser != null));

            if (isFirebaseAuthenticated()) {
                if (getActivityContext() != null) {
                    getActivityContext().checkStartGameMultiPlayer(ctx);
                }
            } else {
                // Remembers which multiplayer check to resume once sign-in completes: 2 for true,
                // 3 for false.
                googlePlayAction = ctx ? 2 : 3;

                startSignInIntent(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Caches the participant at position 1 on first use and increments its turn count. Returns the
     * new count, or -1 when there is no such participant.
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
     * Local and Firebase state is cleared first, so the app reads as signed out even if the Google
     * sign-out fails. handleDisconnected runs whether or not that sign-out succeeds.
     */
    public void signOut2() {
        try {
            DebugLog.log("signOut()");

            clearPlayerState();

            FirebaseAuth.getInstance().signOut();

            firebaseUser = null;

            LeaderboardManager.getInstance().setSignedIn(false);

            GameStatusManager.getInstance().setSignedIn(false);

            ChallengerManager.getInstance().setDirty(false);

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
     * cuts it to 15 characters: "mARIO rossi" gives "Mario". Null or blank input comes back
     * unchanged. On an exception, the value reached so far is returned.
     */
    public final String formatPlayerName(String ctx) {
        String name = ctx;
        try {
            if (((ctx != null) && (!(ctx.trim().equals(""))))) {
                String[] words = ctx.split(" ");
                if (((words != null) && ((words.length) > 0))) {
                    name = words[0];
                }
                name = name.trim();
                if ((name.length()) > 0) {
                    name = ((name.substring(0, 1)).toUpperCase()) + ((name.substring(1)).toLowerCase());
                }
                if ((name.length()) > 15) {
                    if (((name.indexOf(" ")) > 0)) {
                        name = name.substring(0, name.indexOf(" "));
                    }
                    // "Bartholomewsonian" (17 characters) becomes "Bartholomewsoni".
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
     * A null activity leaves everything unchanged. The options add a server auth code for the web
     * client id and the Drive app-folder scope on top of the default games sign-in.
     */
    public void initialize(MainActivity ctx) {
        if ((ctx != null)) {
            try {
                activity = ctx;
                lastGameId = "";
                signInOptions = new GoogleSignInOptions.Builder((GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)).requestServerAuthCode(activity.getString(R.string.scopa_web_client_id)).requestScopes(Drive.SCOPE_APPFOLDER).build();

                signInClient = GoogleSignIn.getClient(ctx, signInOptions);
            } catch (Exception e) {
                Log.e("Scopa", "Exception GoogleGameManager inizialize");

                e.printStackTrace();
            }

        }

    }

    /**
     * ctx true clears any pending action, so finishing this sign-in resumes nothing. The result
     * comes back through the activity with request code 9001, so the activity's result handling
     * must use the same code.
     */
    public void startSignInIntent(boolean ctx) {
        try {
            DebugLog.log("GoogleGameManager startSignInIntent fastSettingsInGameBool: " + ctx);
            if (ctx) {
                googlePlayAction = -1;
            }

            MainActivity mainActivity = getActivityContext();
            Intent signInIntent = signInClient.getSignInIntent();
            mainActivity.startActivityForResult(signInIntent, 9001);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts consecutive turns played automatically for the participant at position 1, and only
     * while that participant is online. A manual play (ctx false) resets the count to 0.
     * Synchronized so concurrent turn callbacks cannot lose an increment.
     */
    public synchronized void checkSkipTurnConsecutive(boolean ctx) {
        try {
            DebugLog.log("GoogleGameManager checkSaltaTurnoConsecutivo cartaSelezionataAutomaticamente: " + ctx);

            Participant participant = getParticipantByPosition((byte) 1);

            if (((participant != null) && (participant.isOnline()))) {
                DebugLog.log("GoogleGameManager checkSaltaTurnoConsecutivo CounterSaltaTurnoConsecutivo prima: " + participant.getSkipTurnCounter());

                participant.setSkipTurnCounter((ctx) ? participant.getSkipTurnCounter() + 1 : 0);
                DebugLog.log("GoogleGameManager checkSaltaTurnoConsecutivo CounterSaltaTurnoConsecutivo dopo: " + participant.getSkipTurnCounter());

                DebugLog.log("GoogleGameManager checkSaltaTurnoConsecutivo MAX_SALTO_TURNO_DI_GIOCO_CONSECUTIVI_IN_MULTIPLAYER: 12");

                // too many consecutive automatic plays: leave the match
                if (participant.getSkipTurnCounter() > 12) {
                    // The check is strictly greater, so the 13th consecutive automatic play leaves
                    // the match and the 12th does not.
                    deleteMe(false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the single top score of leaderboard ctx and reports half of it plus the bonus p
     * through callChangeTurn. Without a Google sign-in it only records pending action 1 and
     * returns.
     */
    public final void applyLeaderboardBonus(int ctx, int p) {
        try {
            if (!isSignedIn2()) {
                googlePlayAction = 1;

                return;
            }

            Games.getLeaderboardsClient(getActivityContext(), GoogleSignIn.getLastSignedInAccount(getActivityContext()))
                    .loadTopScores(getActivityContext().getString(ctx), 2, 0, 1)
                    .addOnSuccessListener(getActivityContext(), new OnSuccessListener<AnnotatedData<LeaderboardsClient.LeaderboardScores>>() {
                        public final void onSuccess(AnnotatedData<LeaderboardsClient.LeaderboardScores> data) {
                            try {
                                long score;

                                if (((data != null) && (data.get() != null))) {
                                    // An empty or missing score list counts as 0, so the result is
                                    // then just p.
                                    score = (((data.get().getScores()) != null) && (data.get().getScores().getCount() > 0) && (data.get().getScores().get(0) != null)) ?
                                            data.get().getScores().get(0).getRawScore() : 0L;

                                    // half of the top score plus the bonus
                                    score /= 2L;
                                    // Integer division: a top score of 1001 with p = 20 gives 500
                                    // + 20 = 520.
                                    score += p;

                                    callChangeTurn(GoogleGameManager.this, ctx, score);
                                }
                            } catch (Exception e) {
                                // Any failure while reading the result falls back to
                                // callPostMessage with the same leaderboard id and bonus.
                                callPostMessage(GoogleGameManager.this, ctx, p);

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
     * Declines only while a multiplayer game is active.
     */
    public void stopGameInMultiplayer() {
        try {
            DebugLog.log("GoogleGameManager stopGameInMultiplayer isMultiplayer? " + GameStateManager.getInstance().isMultiplayer2());
            DebugLog.log("GoogleGameManager stopGameInMultiplayer INIZIO_PARTITA_MULTIPLAYER? " + GameStateManager.getInstance().getStateStore().getValue("inizio_partita_multiplayer"));

            if ((GameStateManager.getInstance().isMultiplayer2())) {
                getInstance().declineInvite(false);
            }

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Keeps the online table list in step with one variant's Firebase entry. tableType runs from 1
     * to 6, in the same order as getModeMultiplayerName. A null Integer fails on unboxing, and
     * that failure is only logged. A String value resets that type's abort counter. "none" drops
     * the type's entry, any other value replaces it, and a missing value hands over to that type's
     * abort listener.
     */
    public final void checkTavoliDisponibili(DataSnapshot dataSnapshot, Integer tableType) {
        synchronized (this) {
            try {
                DebugLog.log("GoogleGameManager checkTavoliDisponibili dataSnapshot: " + dataSnapshot);

                // The type's abort timer is stopped on every callback, whether or not the snapshot
                // holds a value.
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

                if (((dataSnapshot != null) && (dataSnapshot.getValue(String.class) != null))) {
                    switch (tableType) {
                        case 1:
                            classicaTableAbortCounter = 0;
                            break;
                        case 2:
                            napolaTableAbortCounter = 0;
                            break;
                        case 3:
                            assoTableAbortCounter = 0;
                            break;
                        case 4:
                            assoNapolaTableAbortCounter = 0;
                            break;
                        case 5:
                            sbarazzinoTableAbortCounter = 0;
                            break;
                        case 6:
                            sbarazzinoNapolaTableAbortCounter = 0;
                            break;

                    }

                    DebugLog.log("GoogleGameManager checkTavoliDisponibili dataSnapshot.getValue(String.class).equals(NONE): " + dataSnapshot.getValue(String.class).equals("none"));

                    if ((dataSnapshot.getValue(String.class).equals("none"))) {
                        DebugLog.log("GoogleGameManager checkTavoliDisponibili tavoliDisponibiliOnlineList != null: " + (TABLES_ONLINE_AVAILABLE_LIST != null));

                        if ((TABLES_ONLINE_AVAILABLE_LIST != null)) {
                            for (int index = 0; index < TABLES_ONLINE_AVAILABLE_LIST.size(); index++) {
                                String table = TABLES_ONLINE_AVAILABLE_LIST.get(index);
                                // Entries are matched by their leading type digit, which is
                                // unambiguous only while types stay single digits.
                                if ((table != null) && (!(table.equals(""))) && (table.startsWith(String.valueOf(tableType)))) {
                                    // The loop breaks right after removing, so the index shift
                                    // caused by remove never skips an entry. At most one entry per
                                    // type is removed.
                                    TABLES_ONLINE_AVAILABLE_LIST.remove(table);

                                    if (getActivityContext() != null) {
                                        getActivityContext().updatePlayersList(TABLES_ONLINE_AVAILABLE_LIST);
                                    }

                                    break;
                                }
                            }
                        }
                    } else if ((TABLES_ONLINE_AVAILABLE_LIST != null)) {
                        // Only the text before the first "_scopa_" is shown. For type 2,
                        // "Mario_scopa_x7" becomes the entry "2 Mario". A value with no separator
                        // is kept whole.
                        String[] dataSnapshotString = dataSnapshot.getValue(String.class).split("_scopa_");

                        for (int index = 0; index < TABLES_ONLINE_AVAILABLE_LIST.size(); index++) {
                            String table = TABLES_ONLINE_AVAILABLE_LIST.get(index);
                            // Same single removal as above, so the add below leaves one entry for
                            // this type.
                            if ((table != null) && (!(table.equals(""))) && (table.startsWith(String.valueOf(tableType)))) {
                                TABLES_ONLINE_AVAILABLE_LIST.remove(table);
                                break;
                            }
                        }

                        TABLES_ONLINE_AVAILABLE_LIST.add(String.valueOf(tableType) + " " + ((dataSnapshotString != null) && (!(dataSnapshotString[0].equals(""))) ? dataSnapshotString[0] : ""));

                        if (getActivityContext() != null) {
                            getActivityContext().updatePlayersList(TABLES_ONLINE_AVAILABLE_LIST);
                        }
                    }
                } else {
                    // No value for this type: its abort listener takes over.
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
     * ctx is a newline-separated list of invited players, and a null or blank list creates
     * nothing. Each line may read "label - name". Only the part after the first " - " goes to the
     * notification, while the full line is stored.
     */
    public void createMatch(String ctx) {
        try {
            if (((ctx != null) && (!(ctx.trim().equals(""))))) {
                // gamesReference and invitedPlayerNames must be non-null here. Otherwise the
                // exception is only printed.
                gameReference = gamesReference.push();
                gameReference.child("time").setValue(System.currentTimeMillis());
                // Any variant other than 1 to 5 is labelled as Sbarazzino con Napola e Rebello.
                gameReference.child("typeMatch").setValue(getVariantMode() == 1 ? "Scopa" : getVariantMode() == 2 ? "Napola e Rebello" : getVariantMode() == 3 ? "Assopigliatutto" : getVariantMode() == 4 ? "Asso con Napola e Rebello" : getVariantMode() == 5 ? "Sbarazzino" : "Sbarazzino con Napola e Rebello");
                gameReference.child("info").setValue(getMatchInfo());
                gameReference.child("readyToPlay").setValue(0);
                // Both ids hold the same push key of the new match.
                currentMatchKey = multiplayerGameId = gameReference.getKey();
                invitedPlayerNames.clear();

                String[] invitedLines = ctx.trim().split("\n");

                for (String invitedLine : invitedLines) {
                    invitedPlayerNames.add(invitedLine.trim());

                    createNotification(invitedLine.trim().contains(" - ") ? invitedLine.trim().split(" - ")[1] : invitedLine.trim());
                }

                // Counts the invited players plus the creator: three invitation lines store 4.
                gameReference.child("invitedPlayers").setValue(invitedPlayerNames.size() + 1);
                gameRef = gameReference.child("message");
                gameRef.setValue("none");

                resetMatchState();
                setMyInfoPlayerValue();
                setupMatchValues();

                // Listeners are attached only after the initial values and local match state are
                // set, so their first callback sees the finished setup.
                infoListener = getInfoValueListener();
                gameReference.child("info").addValueEventListener(infoListener);

                readyToPlayListener = getReadyToPlayListener();
                gameReference.child("readyToPlay").addValueEventListener(readyToPlayListener);

                invitedPlayersListener = getInvitedPlayersValueListener();
                gameReference.child("invitedPlayers").addValueEventListener(invitedPlayersListener);

                addGameListener();
                GameStateManager.getInstance().setMultiplayer(true);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Submits p to leaderboard ctx, then zeroes the pending point counters and records what was
     * sent and for which player. commit writes synchronously, so the record is stored before this
     * returns.
     */
    public final void submitScore2(int ctx, long p) {
        try {
            if (!isSignedIn2()) {
                googlePlayAction = 1;

                return;
            }

            Games.getLeaderboardsClient(getActivityContext(), GoogleSignIn.getLastSignedInAccount(getActivityContext()))
                    .submitScore(getActivityContext().getString(ctx), p);

            PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext()

            ).edit().putInt("CONT_PUNTI_CLASSIFICA", 0).putInt("last_increment_score_leaderboard", 0).putLong("last_submit_score_leaderboard", p).putInt("last_id_leaderboard", ctx).putString("id_player_last_submit_score_leaderboard", playerName

            ).commit();
        } catch (Exception e) {
            Log.e("Scopa", "Exception GoogleGameManager submitScore");

            e.printStackTrace();
        }

    }

    /**
     * One-shot read, done only when the reference is set and both Google and Firebase sign-in are
     * present. A missing or non-integer value is only logged.
     */
    public void checkAppVersion() {
        try {
            if ((appVersionRef != null && isSignedIn2() && isFirebaseAuthenticated())) {
                appVersionRef.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public final void onCancelled(DatabaseError et) {
                        DebugLog.log("GoogleGameManager checkVersionApp onCancelled");
                    }

                    @Override
                    public final void onDataChange(DataSnapshot dataSnapshot) {
                        try {
                            if (((dataSnapshot != null) && (dataSnapshot.getValue(Integer.class) != null))) {
                                DebugLog.log("GoogleGameManager closeRoomForTimeout dataSnapshot.getValue(String.class): " + dataSnapshot.getValue(Integer.class));

                                if (getActivity(GoogleGameManager.this) != null) {
                                    getActivity(GoogleGameManager.this).checkVersionTooOld(dataSnapshot.getValue(Integer.class), false);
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
     * Only online participants count, and any of them with version -1 makes the result false. A
     * null or empty array, or an exception, gives true.
     */
    public final boolean isAllPlayersOnlineWithVersion() {
        try {
            for (int index = 0; participants != null && index < participants.length; index++) {
                if (((participants[index] != null) && (participants[index].isOnline()))) {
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
     * Same as submitScore2 but with the "leader" keys, so the two records never overwrite each
     * other.
     */
    public final void submitScoreLeader(int ctx, long p) {
        try {
            if (!isSignedIn2()) {
                googlePlayAction = 1;

                return;
            }

            Games.getLeaderboardsClient(getActivityContext(), GoogleSignIn.getLastSignedInAccount(getActivityContext()))
                    .submitScore(getActivityContext().getString(ctx), p);

            PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext()

            ).edit().putInt("CONT_PUNTI_CLASSIFICA_LEADER", 0).putInt("leader_last_increment_score_leaderboard", 0).putLong("leader_last_submit_score_leaderboard", p).putInt("leader_last_id_leaderboard", ctx).putString("leader_id_player_last_submit_score_leaderboard", playerName

            ).commit();
        } catch (Exception e) {
            Log.e("Scopa", "Exception GoogleGameManager submitScoreLeader");

            e.printStackTrace();
        }

    }

    /**
     * Same conditions as checkAppVersion, but the stored value is a String passed to
     * checkVersionPrivacyTerms.
     */
    public void checkPrivacyTermsVersion() {
        try {
            DebugLog.log("GoogleGameManager checkVersionPrivacyTerms");

            if ((archiveRef != null && isSignedIn2() && isFirebaseAuthenticated())) {
                DebugLog.log("GoogleGameManager checkVersionPrivacyTerms ok");

                archiveRef.addListenerForSingleValueEvent(new ValueEventListener() {
                    public final void onCancelled(DatabaseError et) {
                        DebugLog.log("GoogleGameManager checkVersionPrivacyTerms onCancelled");

                    }

                    public final void onDataChange(DataSnapshot dataSnapshot) {
                        try {
                            if (((dataSnapshot != null) && (dataSnapshot.getValue(String.class) != null))) {
                                DebugLog.log("GoogleGameManager checkVersionPrivacyTerms dataSnapshot.getValue(String.class): " + ((String) dataSnapshot.getValue(String.class)));

                                if (getActivity(GoogleGameManager.this) != null) {
                                    getActivity(GoogleGameManager.this).checkVersionPrivacyTerms((String) dataSnapshot.getValue(String.class), false);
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
     * Also refreshes firebaseUser as a side effect, so after this call the field holds the current
     * user or null.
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
     * Action 1 passes only whether value is negative, and action 3 leaves the match via
     * deleteMe(true). Unknown actions are ignored.
     */
    public final void handleMessageAction(int value, int action) {
        switch (action) {
            case 0:
                handleMessageStart();
                break;
            case 1:
                handleMessageFlag(value < 0);
                break;
            case 2:
                handleMessageValue(value);
                break;
            case 3:
                deleteMe(true);
                break;
            case 4:
                handleMessageClose();
                break;
            default:
                break;
        }
    }

}
