/*
 * Runs the app from one activity. onCreate restores the saved match or starts one, binds the music
 * and sound services and adds the board; later screens replace each other through showFragment
 * while the board stays hidden underneath. Turns run in a loop: nextCard asks GameStateManager for
 * the next play, the board animates it, and the player's tap comes back through applicaMossa.
 * Online, each accepted play also goes out through GoogleGameManager, and both devices must be
 * ready before a hand's first turn. endOfHand scores the hand and shows the summary, and
 * onBackPressedSummary moves on from it; onStop saves the state.
 */
package it.dt.scopa.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.games.PlayerBuffer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import it.dt.scopa.service.BackgroundMusicService;
import it.dt.scopa.service.KillAppListenerService;
import it.dt.scopa.service.SoundPoolService;
import it.dt.scopa.ui.fragment.BoardGameFragment;
import unnamed.BoardActionListener;
import unnamed.CardImageLoader;
import unnamed.ContinueGameDialog;
import unnamed.GameSearchPlayerOnlineFragment;
import unnamed.GameStateManager;
import unnamed.GoogleGameManager;
import unnamed.GooglePlayServicesDialog;
import unnamed.ImageUtils;
import unnamed.LeaveGameDialog;
import unnamed.NoRevengeDialog;
import unnamed.ScoreDetailsFragment;
import unnamed.StatisticsFragment;
import unnamed.SummaryScoreFragment;

/**
 * The app's one activity: it hosts the board and the screens over it, drives the game against
 * the device through GameStateManager, saves the match in progress when it stops, and answers
 * the online manager's and the services' callbacks. The menu key opens the menu.
 */
public class MainActivity extends FragmentActivity implements BoardActionListener {
    /**
     * Name of the private preferences file that saveMatch writes and restoreSavedMatch reads; the
     * presence of its intValues key marks that a match was saved.
     */
    public static final String SAVED_MATCH = "partita_salvata";

    public BoardGameFragment boardFragment;
    public SummaryScoreFragment summaryFragment;
    public ScoreDetailsFragment scoreDetailsFragment;
    public StatisticsFragment statisticsFragment;
    public GameSearchPlayerOnlineFragment searchFragment;
    /**
     * The screen last shown through showFragment. It stays null until the first call, since
     * onCreate adds the board directly, and onBackPressed allows for that.
     */
    public Fragment shownFragment;
    /**
     * Each field holds the last dialog built of its kind; the dismiss helpers and
     * isMenuDialogShowing test them for null before use.
     */
    public AlertDialog menuDialog, popupDialog, waitingDialog, onlineGameDialog, inviteDialog;
    public ContinueGameDialog continueGameDialog;
    public LeaveGameDialog leaveGameDialog;
    /**
     * Set by the service connections once binding completes and cleared on disconnect, so every
     * use checks for null first.
     */
    public BackgroundMusicService musicService;
    public SoundPoolService soundService;
    /**
     * Set by setUserPhotoVisibility and cleared by clearOpponentProfile.
     */
    public Uri photoUri;
    /**
     * True between onResume and onPause; applyAudioSettings and onPlayerDisconnected act only
     * while it holds.
     */
    public boolean resumed;

    /** What a card's turn looks like on the board: who plays, which card, the captures offered. */
    public static class CardSelectionState {
        /**
         * Who plays the turn; for the side-2 turn, getCardSelectionState puts the stored last
         * taker here instead.
         */
        public final byte cardPlayer;
        public final BoardGameFragment.CardView selectedCard;
        /**
         * One inner list per capture on offer, each holding the table cards' views; it is empty,
         * never null, when the turn has no captures.
         */
        public final List<List<BoardGameFragment.CardView>> playedScopeCards;
        /**
         * The turn's selected capture index, as GameStateManager reports it.
         */
        public final int positionIndex;
        public final boolean playingAnimation;

        public CardSelectionState(byte cardPlayer, BoardGameFragment.CardView selectedCard, List<List<BoardGameFragment.CardView>> playedScopeCards, int positionIndex, boolean playingAnimation) {
            this.cardPlayer = cardPlayer;
            this.selectedCard = selectedCard;
            this.playedScopeCards = playedScopeCards;
            this.positionIndex = positionIndex;
            this.playingAnimation = playingAnimation;
        }

        public byte getCardPlayer() {
            return cardPlayer;
        }

        public BoardGameFragment.CardView getSelectedCard() {
            return selectedCard;
        }

        public List<List<BoardGameFragment.CardView>> getPlayedScopeCards() {
            return playedScopeCards;
        }

        public int getPositionIndex() {
            return positionIndex;
        }

        /** True for a scopa, whose animation plays once the table is empty. */
        public boolean isPlayingAnimation() {
            return playingAnimation;
        }
    }

    /**
     * Binding is asynchronous, so the service arrives here after onCreate, and the audio settings
     * are applied again at this point rather than only in onResume.
     */
    public final ServiceConnection musicConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            musicService = ((BackgroundMusicService.LocalBinder) service).getService();
            applyAudioSettings();
        }

        public void onServiceDisconnected(ComponentName name) {
            musicService = null;
        }
    };

    /**
     * Same pattern as musicConnection, for the sound effects that playSound plays.
     */
    public final ServiceConnection soundConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            soundService = ((SoundPoolService.LocalBinder) service).getService();
            applyAudioSettings();
        }

        public void onServiceDisconnected(ComponentName name) {
            soundService = null;
        }
    };

    /** An invite that arrived while the app was in front. */
    public final BroadcastReceiver inviteReceiver = new BroadcastReceiver() {
        // The broadcast carries the same extras as a notification intent, so showInvite applies
        // the same checks to it.
        public void onReceive(Context context, Intent intent) {
            showInvite(intent);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ((CustomApplication) getApplication()).setMainActivity(this);
        // ImageUtils, the card images and the online manager are set up before the board fragment
        // is created below.
        ImageUtils.init(this);
        CardImageLoader.reloadCards();
        GoogleGameManager.getInstance().initialize(this);
        // Both bindings use BIND_AUTO_CREATE, so the services are created if needed; onDestroy
        // unbinds both.
        bindService(new Intent(this, BackgroundMusicService.class), musicConnection, Context.BIND_AUTO_CREATE);
        bindService(new Intent(this, SoundPoolService.class), soundConnection, Context.BIND_AUTO_CREATE);
        startService(new Intent(this, KillAppListenerService.class));
        // From API 33 a receiver registered at runtime can be marked not exported, so only
        // broadcasts from this app reach it; older versions take the plain call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(inviteReceiver, new IntentFilter("notificationBroadcastReceiver"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(inviteReceiver, new IntentFilter("notificationBroadcastReceiver"));
        }

        // The game state is settled before the board fragment exists: a saved unfinished match is
        // restored, and otherwise a new one is started.
        boolean restored = restoreSavedMatch();
        if (!restored) {
            startMatch();
        }
        // The board gets the deck type from the settings as an argument. It is added with
        // commitNow, so it is attached before the dialog or invite below can reach it.
        boardFragment = new BoardGameFragment();
        Bundle arguments = new Bundle();
        arguments.putString("TIPO_MAZZO_DI_CARTE", SettingsActivity.cardType);
        boardFragment.setArguments(arguments);
        getSupportFragmentManager().beginTransaction().add(R.id.mainFragmentContainer, boardFragment).commitNow();
        // A restored match whose multiplayer-start flag is set is put to the player through
        // ContinueGameDialog before play goes on.
        if (restored && GameStateManager.getInstance().getStateStore().getBoolean("inizio_partita_multiplayer")) {
            continueGameDialog = new ContinueGameDialog(this);
            continueGameDialog.show();
        }
        // An invite that launched the activity from a notification is handled once the board is in
        // place.
        showInvite(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps the newest intent, so managerInvitationFromPrefs later reads this invite
        // and not the launching one.
        setIntent(intent);
        showInvite(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // resumed is set before applyAudioSettings, which does nothing while it is false.
        resumed = true;
        ((CustomApplication) getApplication()).setMainActivity(this);
        applyAudioSettings();
    }

    @Override
    public void onPause() {
        // Cleared first, so a service that finishes binding while the activity is paused does not
        // start audio through applyAudioSettings.
        resumed = false;
        if (musicService != null) {
            musicService.pauseMusic();
        }
        if (soundService != null) {
            soundService.pauseSounds();
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        // The state is saved on every stop, whether or not it changed, so the next start can
        // restore it.
        saveMatch();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Undoes the receiver and the two bindings from onCreate.
        unregisterReceiver(inviteReceiver);
        unbindService(musicConnection);
        unbindService(soundConnection);
        // The application's reference is cleared only while it still points here, so a newer
        // instance that registered itself is not lost.
        if (CustomApplication.getMainActivity() == this) {
            ((CustomApplication) getApplication()).setMainActivity(null);
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 10001 only reloads the friends list; every other result goes to the manager
        // first.
        if (requestCode == 10001) {
            GoogleGameManager.getInstance().getAllFriends(false);
        } else {
            GoogleGameManager manager = GoogleGameManager.getInstance();
            manager.handleActivityResult(requestCode, resultCode, data);
            // The online play that asked for the sign-in goes on once signed in.
            int pendingAction = manager.googlePlayAction;
            // The pending action is reset to -1 before checkMultiplayer runs, so it is taken only
            // once; action 2 passes true and action 3 passes false.
            if ((pendingAction == 2 || pendingAction == 3) && manager.isSignedIn()) {
                manager.googlePlayAction = -1;
                manager.checkMultiplayer(pendingAction == 2);
            }
        }
    }

    // region Game against the device

    /** A new match with the settings' rules. */
    public void startMatch() {
        // The settings are read again from the default preferences, so a new match takes any rules
        // changed since the last one.
        SettingsActivity.initSettings(PreferenceManager.getDefaultSharedPreferences(this));
        // Multiplayer is switched off before the match starts, so newMatch after an online match
        // returns to play against the device.
        GameStateManager.getInstance().setMultiplayer(false);
        GameStateManager.getInstance().startNewMatch(SettingsActivity.typeScoreValue, SettingsActivity.aceTakesAll,
                SettingsActivity.rid, SettingsActivity.napola, SettingsActivity.tenBeautiful, "MainActivity");
    }

    /** A new match, laid out on the board. */
    public void newMatch() {
        startMatch();
        showBoard();
    }

    /** Shows the board, laid out anew for the current state. */
    public void showBoard() {
        // The board must be shown before arrangeTableCards lays its cards out for the state
        // GameStateManager now holds.
        showFragment(boardFragment);
        boardFragment.arrangeTableCards();
    }

    /** Every card's view, placed as the game state says. */
    public BoardGameFragment.CardView[] getBoardCardViews() {
        GameStateManager.Card[] cards = GameStateManager.getInstance().getStateStore().getCards();
        // The result is aligned with the store's card array: views[i] is the view for cards[i], or
        // null when the board has no view for that suit and rank.
        BoardGameFragment.CardView[] views = new BoardGameFragment.CardView[cards.length];
        for (int i = 0; i < cards.length; i++) {
            GameStateManager.Card card = cards[i];
            BoardGameFragment.CardView view = boardFragment.getCardView(card.getSuit(), card.getRank());
            if (view != null) {
                // Side, owner, play flag, group and order are copied from the card onto its view.
                view.setPosition(card.getSide());
                view.setPositionInit(card.getOwner());
                view.setGameIn(card.isInPlay());
                view.setTurnoDiGioco(card.getGroup());
                view.setOrdinamentoCarta(card.index);
            }
            views[i] = view;
        }
        return views;
    }

    /** The board's view of the turn the game state holds. */
    public CardSelectionState getCardSelectionState() {
        GameStateManager.StateStore stateStore = GameStateManager.getInstance().getStateStore();
        GameStateManager.CardGameTurn turn = stateStore.getTurn();
        byte player = turn.getTurnSide();
        // Side 2 is the turn whose table cards nextCard animates to a player; that player is read
        // from the stored value ultimo_gioc_presa_carte_banco.
        if (player == 2) {
            player = stateStore.getInt("ultimo_gioc_presa_carte_banco").byteValue();
        }
        List<List<BoardGameFragment.CardView>> captures = new ArrayList<>();
        // A turn without captures yields an empty list, so the board never receives null here.
        if (turn.getCaptures() != null) {
            for (List<GameStateManager.Card> group : turn.getCaptures()) {
                List<BoardGameFragment.CardView> views = new ArrayList<>();
                for (GameStateManager.Card card : group) {
                    views.add(boardFragment.getCardView(card.getSuit(), card.getRank()));
                }
                captures.add(views);
            }
        }
        GameStateManager.Card card = turn.getCard();
        // A turn with no card gives a null selected card; playingAnimation takes the turn's
        // finished flag.
        return new CardSelectionState(player, card == null ? null : boardFragment.getCardView(card.getSuit(), card.getRank()),
                captures, turn.getSelectedIndex(), turn.isFinished());
    }

    /** The player's tap: mode is the capture to take, 0 for the first, -1 to ask when there are several. */
    public void applicaMossa(byte seed, byte symbol, int mode) {
        GameStateManager game = GameStateManager.getInstance();
        // The card counter is read before the selection so an accepted play can be told from a
        // rejected tap; only when the counter grows is anything sent.
        int played = game.getStateStore().getInt("progressivo_carta");
        game.onCardSelected(seed, symbol, mode);
        if (game.isMultiplayer() && game.getStateStore().getInt("progressivo_carta") > played) {
            // Online the play goes to the other device as <seat>*<counter>*<name>*0=b*<rank>;<suit>;<capture>.
            GoogleGameManager manager = GoogleGameManager.getInstance();
            // Example: with symbol 7, seed 2 and capture 1, the message ends in *0=b*7;2;1, with
            // symbol written before seed. nextTurnCounter is called only when a message is
            // actually sent.
            manager.sendMessagePlayer(manager.getParticipantValue(0) + "*" + manager.nextTurnCounter() + "*" + manager.getNameUserPlayer()
                    + "*0=b*" + symbol + ";" + seed + ";" + game.getStateStore().getTurn().getSelectedIndex());
        }
        // The board animates the resulting state whether or not the tap was accepted.
        boardFragment.animateSelectedCardByPlayer(getCardSelectionState());
    }

    /** The deal has laid every card; online, this device is then ready for the hand's first turn. */
    public void checkCardsDealt() {
        boardFragment.setTurnHighlight();
        // This device's ready flag is added only if it is not set yet, so a repeated call sends
        // nothing more.
        if (GameStateManager.getInstance().isMultiplayer() && !GoogleGameManager.getInstance().isParticipantReady((byte) 0)) {
            GoogleGameManager.getInstance().addReadyToPlay();
        }
    }

    /**
     * Both devices are ready: a rematch both asked for is dealt (its first turn waits for both
     * again), or the dealt hand's first turn goes on, with a move that came before the flags.
     */
    public void onPlayersReady() {
        GoogleGameManager manager = GoogleGameManager.getInstance();
        // A finished match here is a rematch: the next-hand timer stops, the ready flags are
        // cleared so the new hand's first turn waits for both devices again, and a hand is dealt.
        if (GameStateManager.getInstance().getStateStore().isMatchFinished()) {
            ((CustomApplication) getApplication()).stopNextSmazzataTimer();
            manager.resetReadyToPlay();
            GameStateManager.getInstance().startMultiplayerRound(false, false);
            showBoard();
        } else {
            // Every participant is marked ready before nextCard, which otherwise returns at once
            // while participant 0 is not ready.
            for (GoogleGameManager.Participant participant : manager.participants) {
                if (participant != null) {
                    participant.setReady(true);
                }
            }
            nextCard(false, "GoogleGameManager readyToPlay", true);
            // The last message received goes to the manager again, so a move that arrived before
            // the ready flags is applied now.
            manager.messageReceiverManager(manager.lastMessage);
        }
    }

    /**
     * The next turn: the device plays after a second, the player is offered the hand, the last
     * cards on the table go to the last taker, and then the hand ends. Online, the hand waits
     * until both devices are ready, and the opponent's turn waits for its move.
     */
    public void nextCard(boolean skipAnimation, String source, boolean saving) {
        GameStateManager gameStateManager = GameStateManager.getInstance();
        GameStateManager.StateStore stateStore = gameStateManager.getStateStore();
        // Once the counter reaches 36 and the turn side is 2, the hand is scored instead of
        // played. This check comes before the ready check, so it runs even while the devices are
        // not ready.
        if (stateStore.getInt("progressivo_carta") == 36 && stateStore.getTurn().getTurnSide() == 2) {
            endOfHand();
            return;
        }
        // Online, nothing is played until this device is marked ready; onPlayersReady calls back
        // once both are.
        if (gameStateManager.isMultiplayer() && !GoogleGameManager.getInstance().isParticipantReady((byte) 0)) {
            return;
        }
        // A true result starts the card-to-play timer instead of an animation; a false one offers
        // this player's hand (side 1) when the turn is theirs.
        boolean played = gameStateManager.playNextCard(skipAnimation, false);
        boardFragment.setTurnHighlight();
        if (stateStore.getTurn().getTurnSide() == 2) {
            boardFragment.animateTableCardsToPlayer(getCardSelectionState());
        } else if (played) {
            ((CustomApplication) getApplication()).startCardToPlayTimer();
        } else if (!gameStateManager.isMultiplayer() || GoogleGameManager.getInstance().isCurrentPlayer()) {
            // Online, the hand is offered only to the current player; otherwise nothing happens
            // here and the turn waits for the opponent's move.
            boardFragment.animatePlayerCards((byte) 1, false, getCardSelectionState());
        }
    }

    /** Shows the card the device, or the online opponent, has just played. */
    public void playCard() {
        // Side 0 is animated, the counterpart of side 1 in nextCard.
        boardFragment.animatePlayerCards((byte) 0, false, getCardSelectionState());
    }

    /** Scores the hand and shows the summary; at the end of the match the statistics count it. */
    public void endOfHand() {
        // The score is computed first, since every value read below comes from it.
        GameStateManager.getInstance().calculateScore();
        if (GameStateManager.getInstance().isMultiplayer()) {
            // Online, the ready flags are cleared so the next hand's first turn waits for both
            // devices again.
            GoogleGameManager.getInstance().resetReadyToPlay();
        }
        GameStateManager.StateStore s = GameStateManager.getInstance().getStateStore();
        boolean end = s.isMatchFinished();
        // A finished match is counted only while its flag
        // update_data_statistics_leaderboard_end_game is still false. The comparison is strict, so
        // a tie counts as a loss.
        if (end && !s.getBoolean("update_data_statistics_leaderboard_end_game")) {
            boolean won = s.getInt("score_score_user") > s.getInt("score_score_android");
            updateStatistics(won);
            // The match's points wait in the leaderboards' pending counters until they are submitted.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // Example: with 5 pending and 11 scored, both counters become 16. commit writes at
            // once, so the values are stored before updateLeaderboards is called.
            preferences.edit().putInt("last_increment_score_leaderboard", preferences.getInt("last_increment_score_leaderboard", 0) + s.getInt("score_score_user"))
                    .putInt("leader_last_increment_score_leaderboard", preferences.getInt("leader_last_increment_score_leaderboard", 0) + s.getInt("score_score_user"))
                    .putBoolean("leader_match_winner_leaderboard", won).commit();
            GoogleGameManager.getInstance().updateLeaderboards();
            s.updateStatisticsLeaderboard();
        }
        // The summary reads each side's score items, the previous and current totals, the end flag
        // and the two rule options from these arguments; a new fragment is made for every hand.
        Bundle a = new Bundle();
        a.putBoolean("CARTE_COPPIA_UTENTE", s.getBoolean("score_cards_user"));
        a.putBoolean("CARTE_COPPIA_ANDROID", s.getBoolean("score_cards_android"));
        a.putBoolean("DENARI_COPPIA_UTENTE", s.getBoolean("score_denier_user"));
        a.putBoolean("DENARI_COPPIA_ANDROID", s.getBoolean("score_denier_android"));
        a.putBoolean("SETTEBELLO_COPPIA_UTENTE", s.getBoolean("score_seven_beautiful_user"));
        a.putBoolean("SETTEBELLO_COPPIA_ANDROID", s.getBoolean("score_seven_beautiful_android"));
        a.putBoolean("PRIMIERA_COPPIA_UTENTE", s.getBoolean("score_primiera_user"));
        a.putBoolean("PRIMIERA_COPPIA_ANDROID", s.getBoolean("score_primiera_android"));
        a.putBoolean("REBELLO_COPPIA_UTENTE", s.getBoolean("score_ten_beautiful_user"));
        a.putBoolean("REBELLO_COPPIA_ANDROID", s.getBoolean("score_ten_beautiful_android"));
        a.putInt("SCOPE_COPPIA_UTENTE", s.getInt("score_brooms_user"));
        a.putInt("SCOPE_COPPIA_ANDROID", s.getInt("score_broms_android"));
        a.putInt("NAPOLA_COPPIA_UTENTE", s.getInt("score_napola_user"));
        a.putInt("NAPOLA_COPPIA_ANDROID", s.getInt("score_napola_android"));
        a.putInt("PUNTEGGIO_PREC_COPPIA_UTENTE", s.getInt("score_subscore_user"));
        a.putInt("PUNTEGGIO_PREC_COPPIA_ANDROID", s.getInt("score_subscore_android"));
        a.putInt("PUNTEGGIO_COPPIA_UTENTE", s.getInt("score_score_user"));
        a.putInt("PUNTEGGIO_COPPIA_ANDROID", s.getInt("score_score_android"));
        a.putBoolean("FINE_PARTITA", end);
        a.putBoolean("OPZIONE_REBELLO", s.getBoolean("op_rebello"));
        a.putBoolean("OPZIONE_NAPOLA", s.getBoolean("op_napola"));
        summaryFragment = new SummaryScoreFragment();
        summaryFragment.setArguments(a);
        showFragment(summaryFragment);
    }

    /**
     * Leaves the summary for the next hand (online, from the shared seed), or for a new match once
     * this one is over; a finished online match is left as the leave dialog leaves it.
     */
    public void onBackPressedSummary(boolean auto) {
        ((CustomApplication) getApplication()).stopNextSmazzataTimer();
        GameStateManager game = GameStateManager.getInstance();
        // A finished match is left for a new one against the device; online, this device first
        // leaves the game through deleteMe.
        if (game.getStateStore().isMatchFinished()) {
            if (game.isMultiplayer()) {
                GoogleGameManager.getInstance().deleteMe(true);
            }
            newMatch();
        } else {
            // Otherwise the next hand is dealt, online through startMultiplayerRound and offline
            // through startNewRound.
            if (game.isMultiplayer()) {
                game.startMultiplayerRound(false, false);
            } else {
                game.startNewRound(false, false);
            }
            showBoard();
        }
    }

    /** Counts a finished match in today's and the overall statistics. */
    public void updateStatistics(boolean won) {
        GameStateManager.StateStore s = GameStateManager.getInstance().getStateStore();
        Calendar now = Calendar.getInstance();
        // Today's counters are reset when the stored day, month or year differs from now.
        // Calendar.MONTH counts from zero on both sides of the comparison, so the check is
        // consistent.
        if (s.getInt("stat_today_day_of_month_reference") != now.get(Calendar.DAY_OF_MONTH)
                || s.getInt("stat_today_month_reference") != now.get(Calendar.MONTH)
                || s.getInt("stat_today_year_reference") != now.get(Calendar.YEAR)) {
            for (String key : new String[]{"match", "match_winner", "match_lose", "match_win_percent", "match_lose_percent", "serie_corrente", "max_serie_positiva", "max_serie_negativa"}) {
                s.putInt("stat_today_" + key, 0);
            }
            // The reference date is stored after the reset, so later matches on the same day add
            // to these counters.
            s.putInt("stat_today_day_of_month_reference", now.get(Calendar.DAY_OF_MONTH));
            s.putInt("stat_today_month_reference", now.get(Calendar.MONTH));
            s.putInt("stat_today_year_reference", now.get(Calendar.YEAR));
        }
        SharedPreferences.Editor statistics = getSharedPreferences("statistics", Context.MODE_PRIVATE).edit();
        // The same update runs for today's counters and the overall ones, and each result is also
        // copied into the statistics preferences.
        for (String p : new String[]{"stat_today_", "stat_general_"}) {
            // match is at least 1 here, so the percentages below never divide by zero.
            int match = s.getInt(p + "match") + 1;
            int winner = s.getInt(p + "match_winner") + (won ? 1 : 0);
            // The streak is positive for wins and negative for losses, and it restarts when the
            // sign changes. Example: at -2 a win gives max(-2,0)+1 = 1; at 3 a loss gives
            // min(3,0)-1 = -1.
            int serie = won ? Math.max(s.getInt(p + "serie_corrente"), 0) + 1 : Math.min(s.getInt(p + "serie_corrente"), 0) - 1;
            s.putInt(p + "match", match);
            s.putInt(p + "match_winner", winner);
            s.putInt(p + "match_lose", match - winner);
            // The percentages are integers: 2 wins in 3 matches give 200/3 = 66, and the loss
            // share is 100 - 66 = 34, so the two always add to 100.
            s.putInt(p + "match_win_percent", winner * 100 / match);
            s.putInt(p + "match_lose_percent", 100 - winner * 100 / match);
            s.putInt(p + "serie_corrente", serie);
            s.putInt(p + "max_serie_positiva", Math.max(s.getInt(p + "max_serie_positiva"), serie));
            // The longest losing streak is kept as a positive number, taken from the negated
            // streak.
            s.putInt(p + "max_serie_negativa", Math.max(s.getInt(p + "max_serie_negativa"), -serie));
            for (String key : new String[]{"match", "match_winner", "match_lose", "match_win_percent", "match_lose_percent", "serie_corrente", "max_serie_positiva", "max_serie_negativa"}) {
                statistics.putInt(p + key, s.getInt(p + key));
            }
        }
        // apply writes the statistics preferences in the background.
        statistics.apply();
    }

    /** Keeps the match in progress, to be restored at the next start. */
    public void saveMatch() {
        GameStateManager.StateStore s = GameStateManager.getInstance().getStateStore();
        // All five parts go in one edit, so the saved match is written as a whole.
        getSharedPreferences(SAVED_MATCH, Context.MODE_PRIVATE).edit()
                .putString("androidPile", s.androidPileToJson())
                .putString("userPile", s.userPileToJson())
                .putString("stringValues", s.stringValuesToJson())
                .putString("boolValues", s.boolValuesToJson())
                .putString("intValues", s.intValuesToJson())
                .apply();
    }

    /** Restores the saved match; false when there is none in progress. */
    public boolean restoreSavedMatch() {
        SharedPreferences saved = getSharedPreferences(SAVED_MATCH, Context.MODE_PRIVATE);
        // The intValues key alone decides whether a save exists; other missing parts are read as
        // empty strings.
        if (!saved.contains("intValues")) {
            return false;
        }
        GameStateManager.getInstance().restoreGameState(saved.getString("androidPile", ""), saved.getString("userPile", ""),
                saved.getString("stringValues", ""), saved.getString("boolValues", ""), saved.getString("intValues", ""));
        // A saved match that had already ended counts as none, so onCreate starts a new one.
        return !GameStateManager.getInstance().getStateStore().isMatchFinished();
    }

    /** A multiplayer match that stopped goes on against the device. */
    public void continueGameVsAndroid() {
        // Clearing the multiplayer-start flag keeps the next restore from asking again through the
        // continue dialog.
        GameStateManager.getInstance().getStateStore().clearMultiplayerStart();
        showBoard();
    }

    /** The stopped multiplayer match is dropped for a new one. */
    public void abandonGameAsSecond() {
        // The flag is cleared before the new match, as in continueGameVsAndroid.
        GameStateManager.getInstance().getStateStore().clearMultiplayerStart();
        newMatch();
    }

    /** The game's info is shown on request (onAction 30), so there is no standing display to refresh. */
    public void showGameInfo(int value) {
    }

    public void stopTempoDiGioco() {
        ((CustomApplication) getApplication()).stopTempoDiGiocoPerGiocatoreTimer("MainActivity");
    }

    /** A new deck type: the board and the score details draw their cards anew. */
    public void updateBoardState(String cardType) {
        boardFragment.changeDeckType(cardType);
        if (scoreDetailsFragment != null) {
            scoreDetailsFragment.setPlayerName(cardType);
        }
    }

    // endregion

    // region Screens and menu

    public void showFragment(Fragment fragment) {
        // Every fragment except the target is hidden if it is the board and removed otherwise, so
        // the board keeps its views and state while other screens are rebuilt when shown again.
        androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (Fragment shown : getSupportFragmentManager().getFragments()) {
            if (shown != fragment) {
                if (shown == boardFragment) {
                    transaction.hide(shown);
                } else {
                    transaction.remove(shown);
                }
            }
        }
        // A target removed earlier, such as a kept summaryFragment, is added again; the board,
        // which is only ever hidden, is shown.
        if (fragment.isAdded()) {
            transaction.show(fragment);
        } else {
            transaction.add(R.id.mainFragmentContainer, fragment);
        }
        // commitNow applies the change before returning, so isAdded and shownFragment are accurate
        // for the next call.
        transaction.commitNow();
        shownFragment = fragment;
    }

    @Override
    public void onBackPressed() {
        // The null check matters before the first showFragment, when both fields are null and
        // would otherwise compare equal.
        if (shownFragment == summaryFragment && summaryFragment != null) {
            onBackPressedSummary(false);
        } else if (shownFragment != null && shownFragment != boardFragment) {
            // Leaving the score details returns to the summary when there is one; any other screen
            // returns to the board.
            showFragment(shownFragment == scoreDetailsFragment && summaryFragment != null ? summaryFragment : boardFragment);
        } else if (GameStateManager.getInstance().isMultiplayer()) {
            leaveGameDialog = new LeaveGameDialog(this);
            leaveGameDialog.show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The hardware menu key opens the menu; returning true consumes the event.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            showMenu();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /** The menu: a new match, the settings, the statistics of today and overall, online play. */
    public void showMenu() {
        menuDialog = new AlertDialog.Builder(this).setItems(new CharSequence[]{getString(R.string.menu_nuova_partita),
                getString(R.string.menu_impostazioni), getString(R.string.menu_statistiche_oggi),
                getString(R.string.menu_statistiche_generali), getString(R.string.menu_gioca_online)}, (dialog, which) -> {
            // Items by index: 0 new match, 1 settings, 2 and 3 statistics pages 1 and 2, 4 online
            // play.
            if (which == 0) {
                newMatch();
            } else if (which == 1) {
                startActivity(new Intent(this, SettingsActivity.class));
            } else if (which == 4) {
                // Online play requires Google Play Services; without them, the services dialog is
                // shown instead of onAction(31).
                if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) != ConnectionResult.SUCCESS) {
                    new GooglePlayServicesDialog(this).show();
                } else {
                    onAction(31);
                }
            } else {
                showStatistics(which == 2 ? 1 : 2);
            }
        }).show();
    }

    public void showStatistics(int page) {
        statisticsFragment = new StatisticsFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("CURRENT_PAGE", page);
        statisticsFragment.setArguments(arguments);
        showFragment(statisticsFragment);
    }

    @Override
    public void onAction(int action) {
        // The state store is read once for the cases that need scores; codes not listed are
        // ignored.
        GameStateManager.StateStore s = GameStateManager.getInstance().getStateStore();
        switch (action) {
            case 4:
                GameStateManager g = GameStateManager.getInstance();
                // The score details are built from the game's card, denari and primiera tallies
                // and the two totals, with the deck type for drawing.
                scoreDetailsFragment = new ScoreDetailsFragment();
                scoreDetailsFragment.setData(g.getUserCards(), g.getAndroidCards(), g.getUserDenari(), g.getAndroidDenari(),
                        g.getUserBestBySuit(), g.getAndroidBestBySuit(), g.getUserPrimiera(), g.getAndroidPrimiera(),
                        SettingsActivity.cardType, s.getInt("score_score_user"), s.getInt("score_score_android"));
                showFragment(scoreDetailsFragment);
                break;
            case 8:
                playSound(R.raw.bonus_scopa_sound_effect);
                break;
            case 9:
                playSound(R.raw.flipcard);
                break;
            case 12:
                playSound(R.raw.countdown);
                break;
            case 13:
                playSound(R.raw.countdown_fine);
                break;
            case 16:
                // Example: at 11 to 7, the shared text is the app name followed by 11 - 7; the
                // chooser has no title.
                startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,
                        getString(R.string.app_name) + " " + s.getInt("score_score_user") + " - " + s.getInt("score_score_android")), null));
                break;
            case 23:
                // At the end of an online match with a rematch, this device only marks itself
                // ready; otherwise the summary is left as it is by the back key.
                if (s.getBoolean("inizio_partita_multiplayer") && s.isMatchFinished() && GameStateManager.getInstance().isRivincitaMultiplayer()) {
                    // The rematch asked for starts once the other device asks too (onPlayersReady).
                    GoogleGameManager.getInstance().addReadyToPlay();
                    break;
                }
                onBackPressedSummary(false);
                break;
            case 29:
                onBackPressedSummary(false);
                break;
            case 30:
                List<GameStateManager.Card> made = new ArrayList<>();
                List<GameStateManager.Card> suffered = new ArrayList<>();
                // getCardsInPlay fills the two lists and returns the count shown first in the
                // message.
                int inDeck = GameStateManager.getInstance().getCardsInPlay(made, suffered);
                showPopupText(getString(R.string.game_info_message, inDeck, made.size(), suffered.size()));
                break;
            case 31:
                GoogleGameManager.getInstance().checkMultiplayer(true);
                break;
            default:
                break;
        }
    }

    public void playSound(int sound) {
        // Sounds need both the setting and a bound service, so sounds asked for before binding
        // completes are dropped.
        if (SettingsActivity.sound && soundService != null) {
            soundService.playSound(sound);
        }
    }

    /** Music and sounds follow the settings. */
    public void applyAudioSettings() {
        // Called from onResume and from both service connections; nothing happens while paused, so
        // a late binding does not start audio in the background.
        if (!resumed) {
            return;
        }
        if (musicService != null) {
            if (SettingsActivity.music) {
                musicService.resumeMusic();
            } else {
                musicService.pauseMusic();
            }
        }
        if (soundService != null) {
            // The sound service is resumed whatever the setting, since playSound checks the
            // setting for each sound.
            soundService.resumeSounds();
        }
    }

    public void showPopupText(String text) {
        popupDialog = new AlertDialog.Builder(this).setMessage(text).setPositiveButton(R.string.ok_button_dialog, null).show();
    }

    // endregion

    // region State queries

    public boolean isActivityResumed() {
        return resumed;
    }

    public boolean isRevengeFragmentOpen() {
        return false;
    }

    public boolean isMenuDialogShowing() {
        // The online-game dialog counts as a menu dialog here.
        return (menuDialog != null && menuDialog.isShowing()) || (onlineGameDialog != null && onlineGameDialog.isShowing());
    }

    public boolean isWaitingDialogShowing() {
        return waitingDialog != null && waitingDialog.isShowing();
    }

    public Uri getPhotoUri() {
        return photoUri;
    }

    public Uri getInvitationUri() {
        return photoUri;
    }

    public void notificationsEnabled() {
        // The online status is updated only when notifications are enabled in the settings.
        if (SettingsActivity.notification) {
            GoogleGameManager.getInstance().updateUserOnline("MainActivity");
        }
    }

    public void closeApp() {
        finish();
    }

    // endregion

    // region Online play

    /** After the sign-in: the search for challengers, or a random match. */
    public void checkStartGameMultiPlayer(boolean search) {
        if (search) {
            // The search screen is made once and kept, so later searches show the same fragment,
            // which showFragment adds again.
            if (searchFragment == null) {
                searchFragment = new GameSearchPlayerOnlineFragment();
            }
            showFragment(searchFragment);
            GoogleGameManager.getInstance().getAllFriends(false);
        } else {
            viewGameOnlineDialog(true, false, "");
        }
    }

    /** The online-game dialog: a random match, or a match with the invited players. */
    public void viewGameOnlineDialog(boolean randomMatch, boolean invite, String players) {
        // Any earlier online dialog is dismissed first, so at most one is showing; its cancel
        // button leaves the game through deleteMe.
        dismissOnlineGameDialog();
        onlineGameDialog = new AlertDialog.Builder(this).setTitle(R.string.menu_gioca_online).setMessage(R.string.attendere)
                .setNegativeButton(R.string.annulla_button_dialog, (dialog, which) -> GoogleGameManager.getInstance().deleteMe(true)).show();
        // With neither flag set, the dialog only waits and no match is started.
        if (randomMatch) {
            GoogleGameManager.getInstance().startMatch(true, "");
        } else if (invite) {
            GoogleGameManager.getInstance().startMatch(false, players);
        }
    }

    public void dismissOnlineGameDialog() {
        if (onlineGameDialog != null) {
            onlineGameDialog.dismiss();
        }
    }

    /** The online match starts on the board. */
    public void giocaMultiplayer() {
        dismissOnlineGameDialog();
        GameStateManager.getInstance().startMultiplayerMatch("MainActivity");
        showBoard();
    }

    public void showWaitFragment() {
        waitingDialog = new AlertDialog.Builder(this).setMessage(R.string.attendere).show();
    }

    public void dismissWaitingDialog() {
        if (waitingDialog != null) {
            waitingDialog.dismiss();
        }
    }

    public void dismissAllDialogs() {
        // Each dialog field is dismissed if one was ever built.
        for (android.app.Dialog dialog : new android.app.Dialog[]{menuDialog, popupDialog, waitingDialog, onlineGameDialog, inviteDialog}) {
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    public void showPopup(int code) {
        showPopupText(getString(R.string.popup_room_not_available));
    }

    public void updateParticipantsList(List<String> participants) {
        if (onlineGameDialog != null) {
            // The dialog's message is replaced by the names, one per line; with no dialog, the
            // list is dropped.
            onlineGameDialog.setMessage(String.join("\n", participants));
        }
    }

    public void updateInviteList(List<String> invited) {
        updateParticipantsList(invited);
    }

    public void updatePlayersList(List<String> tables) {
        updateParticipantsList(tables);
    }

    public void showAllFriendsPlayer(PlayerBuffer players, boolean loaded, boolean consentRequired) {
        if (searchFragment != null) {
            searchFragment.showPlayers(players, loaded, consentRequired);
        }
    }

    public void refreshChallengeList() {
        if (searchFragment != null) {
            searchFragment.refresh(false);
        }
    }

    /** Invitations to the online users found for the selected names. */
    public void generateInviteNotifications(List<String> users) {
        // A null list sends nothing; one notification is created per user.
        if (users != null) {
            for (String user : users) {
                GoogleGameManager.getInstance().createNotification(user);
            }
        }
    }

    /** Shows an invite from a notification's or the in-app broadcast's extras. */
    public void showInvite(Intent intent) {
        // Only intents with a game id and the notificationOpenActivity flag set count as invites;
        // anything else, including the ordinary launch intent, is ignored.
        if (intent == null || intent.getStringExtra("idGame") == null || !intent.getBooleanExtra("notificationOpenActivity", false)) {
            return;
        }
        final String idGame = intent.getStringExtra("idGame");
        // A missing variant reads as -1, and a missing minimum version as 26.
        final int variant = intent.getIntExtra("variantGame", -1);
        // An invite already accepted in the notification is joined without asking.
        if (intent.getBooleanExtra("invitoAccettato", false)) {
            acceptInvite(idGame, variant, intent.getIntExtra("minVersioneAppConsentitaPerGiocareInMultiplayer", 26));
            return;
        }
        // The Yes button reads the minimum version from the intent when pressed; No declines the
        // game by its id.
        inviteDialog = new AlertDialog.Builder(this).setMessage(getString(R.string.invite_message, intent.getStringExtra("displayNamePlayer")))
                .setPositiveButton(R.string.yes_button_dialog, (dialog, which) -> acceptInvite(idGame, variant, intent.getIntExtra("minVersioneAppConsentitaPerGiocareInMultiplayer", 26)))
                .setNegativeButton(R.string.no_button_dialog, (dialog, which) -> GoogleGameManager.getInstance().declineFriendMatchOnline(idGame))
                .show();
    }

    /** Joins the invite's game, if this version of the app may play it. */
    public void acceptInvite(String idGame, int variant, int minVersion) {
        // appVersion returns 0 when the package info cannot be read, and then any positive minimum
        // is refused.
        if (appVersion() < minVersion) {
            checkVersionTooOld(minVersion, false);
            return;
        }
        GoogleGameManager.getInstance().requestFriendMatch(idGame, variant);
    }

    public void acceptInvitationFromId(String idGame) {
        // The manager's current variant mode is used, since no variant comes with the id.
        GoogleGameManager.getInstance().requestFriendMatch(idGame, GoogleGameManager.getInstance().getVariantMode());
    }

    public void hideInviteDialog() {
        if (inviteDialog != null) {
            inviteDialog.dismiss();
        }
    }

    public void hidePopupProfile() {
        // Both the invite dialog and the board's profile dialog are closed.
        hideInviteDialog();
        dismissProfileDialog();
    }

    public void managerInvitationFromPrefs() {
        showInvite(getIntent());
    }

    /**
     * A turn ends: the player's own is played by the auto-play; the opponent's turn timer stops,
     * and when his time ran out he is taken out of the game.
     */
    public void endTurnTimerCode(int player, boolean timeout, String source) {
        // Any player other than 1 has their turn timer stopped and, on a timeout, is removed from
        // the game's info. For player 1, the board's auto-play timer is finished at once if one
        // exists.
        if (player != 1) {
            stopTempoDiGioco();
            if (timeout) {
                GoogleGameManager.getInstance().deleteParticipantInInfo(player);
            }
        } else if (boardFragment.autoPlayTimer != null) {
            boardFragment.autoPlayTimer.onFinish();
        }
    }

    public void onPlayerDisconnected(String name, int position) {
        // The notice is shown only while the activity is in front.
        if (resumed) {
            Toast.makeText(this, getString(R.string.player_left_message, name), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The other side ended the online match: mid-match the play stops and the staying player
     * chooses to go on against the device or to start anew; at its end there is no rematch.
     */
    public void onOpponentLeft() {
        if (GameStateManager.getInstance().getStateStore().isMatchFinished()) {
            new NoRevengeDialog(this).show();
        } else {
            ((CustomApplication) getApplication()).stopAllCountDownTimers(true);
            // The app's and the board's timers stop before the dialog, so no turn runs out while
            // the player chooses.
            boardFragment.cancelTimers();
            continueGameDialog = new ContinueGameDialog(this);
            continueGameDialog.show();
        }
    }

    public void abandonMultiplayerGame(boolean confirmed) {
        // Nothing happens unless confirmed; then this device leaves the online game and a match
        // against the device starts.
        if (confirmed) {
            GoogleGameManager.getInstance().deleteMe(true);
            newMatch();
        }
    }

    /** The opponent's profile is reached through its dialog; the countdown shows on the summary. */
    public void setOpponentProfileVisibility(int seconds) {
    }

    public void updateScoreMultiplayer(int seconds) {
        // The countdown is shown only while the summary is the visible screen.
        if (summaryFragment != null && shownFragment == summaryFragment) {
            summaryFragment.changeLabelContinueGameMultiplayerButton(seconds);
        }
    }

    /** The next hand's countdown shows on the summary's continue button (updateScoreMultiplayer). */
    public void updateWaitSyncMultiplayer(int seconds) {
    }

    public void setUserNameVisibility(String name) {
        boardFragment.setUserNameView(name);
    }

    public void setUserPhotoVisibility(Uri uri) {
        // The photo is kept here as well as passed to the board.
        photoUri = uri;
        boardFragment.setUserPhotoUri(uri);
    }

    public void setOpponentNameVisibility(String name) {
        boardFragment.setOpponentNameView(name);
    }

    public void setOpponentLevelVisibility(int level) {
        boardFragment.setOpponentLevelView(level);
    }

    public void dismissProfileDialog() {
        if (boardFragment.dialogProfile != null) {
            boardFragment.dialogProfile.dismiss();
        }
    }

    /** Signs out of Google and forgets the player's and the opponent's profile. */
    public void clearOpponentProfile() {
        // After the sign-out, both names are read again from the manager and set on the board.
        GoogleGameManager.getInstance().signOut();
        photoUri = null;
        boardFragment.setUserPhotoUri(null);
        boardFragment.setUserNameView(GoogleGameManager.getInstance().getNameUserPlayer());
        boardFragment.setOpponentNameView(GoogleGameManager.getInstance().getOpponentDisplayName());
    }

    public void handleGoogleError(boolean signIn, String source) {
        // Only a sign-in error triggers a silent sign-in; other errors are ignored.
        if (signIn) {
            GoogleGameManager.getInstance().signInSilently();
        }
    }

    public void checkVersionTooOld(Integer minVersion, boolean quiet) {
        // A null minimum passes; otherwise a version below it shows the too-old message.
        if (minVersion != null && appVersion() < minVersion) {
            showPopupText(getString(R.string.version_too_old_message));
        }
    }

    public void checkVersionPrivacyTerms(String version, boolean quiet) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The terms message is shown once per version, since the new version is stored before the
        // popup; any version that differs from the stored one shows it, and a null version is
        // ignored.
        if (version != null && !version.equals(preferences.getString("version_privacy_terms", ""))) {
            preferences.edit().putString("version_privacy_terms", version).apply();
            showPopupText(getString(R.string.privacy_terms_message));
        }
    }

    public int appVersion() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            return info.versionCode;
        } catch (Exception e) {
            // Any failure to read the package info yields 0.
            return 0;
        }
    }

    // endregion
}
