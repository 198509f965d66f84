package unnamed;

import android.util.Log;

import it.dt.scopa.ui.CustomApplication;
import it.dt.scopa.ui.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the boards, the pile and the end-of-round result lists of one match, and drives dealing,
 * playing, scoring and restoring; getInstance creates it once, and the constructor resets the
 * StateStore game values.
 */
public class GameStateManager {
    /**
     * Singleton instance
     */
    public static GameStateManager instance;
    /**
     * States of the game.
     */
    public StateStore stateStore = StateStore.getInstance();
    /**
     * The cards of the user.
     */
    public CardBoard userTable = null;
    /**
     * The cards of the android.
     */
    public CardBoard androidTable = null;
    /**
     * The card pile.
     */
    public CardPile cardPile = null;
    /**
     * Chooses the card to play from a table.
     */
    public CardPlayer cardPlayer = null;

    /**
     * Shared memory of played cards; each round start resets it and feeds it the new pile, and
     * each play and the final sweep are passed to it.
     */
    public DataMemoryForAllPlayers dataMemory = null;

    /**
     * calculateScore sorts the denari lists with it right before countSequence reads them, and
     * countSequence expects them in rank order.
     */
    public DenierComparator denierComparator = new DenierComparator();

    /**
     * Orders the card, primiera and scopa lists built by calculateScore and getCardsInPlay.
     */
    public CardComparator cardComparator = new CardComparator();

    /**
     * The user cards assigned to user when the match ends.
     */
    public List<Card> userCards = new ArrayList<Card>(40);
    /**
     * The android cards assigned to the android when the match ends.
     */
    public List<Card> androidCards = new ArrayList<Card>(40);
    /**
     * The user denier assigned to user when the match ends.
     */
    public List<Card> userDenari = new ArrayList<Card>(10);
    /**
     * The android denier assigned to the android when the match ends.
     */
    public List<Card> androidDenari = new ArrayList<Card>(10);
    /**
     * The best cards by suit of the user when the match ends.
     */
    public List<Card> userBestBySuit = new ArrayList<Card>(4);
    /**
     * The best cards by suit of the android when the match ends.
     */
    public List<Card> androidBestBySuit = new ArrayList<Card>(4);
    /**
     * The user cards that made a scopa.
     */
    public List<Card> userPrimiera = new ArrayList<Card>(20);
    /**
     * The android cards that made a scopa.
     */
    public List<Card> androidPrimiera = new ArrayList<Card>(20);
    /**
     * True if the players are playing online.
     */
    public boolean multiplayer = false;
    /**
     * True if the client is in interactive mode.
     */
    public boolean interactive = true;

    /**
     * Constructor.
     */
    public GameStateManager() {
        // Board 0 receives cards whose owner is 0 and board 1 those whose owner is 1, as
        // assignCardsToPlayers and getPlayerTable map them.
        userTable = new CardBoard((byte) 0);
        androidTable = new CardBoard((byte) 1);
        cardPile = CardPile.getInstance();

        // The reset marks the match finished with zero scores, so nothing counts as playable until
        // a match or round is started.
        stateStore.resetGame("StateGameManager costruttore");

        cardPlayer = CardPlayer.getInstance();

        dataMemory = DataMemoryForAllPlayers.getInstance();
    }

    /**
     * Get the singleton instance of the class
     */
    public static synchronized GameStateManager getInstance() {
        // Created on first use; the constructor pulls in the StateStore, CardPile, CardPlayer and
        // data memory singletons, so they exist once this returns.
        if (instance == null) instance = new GameStateManager();
        return instance;
    }

    /**
     * Counts the run of ranks 1, 2, 3… from the head of the list and scores it only at length 3 or
     * more; e.g. ranks 1,2,3,5 give 3, while 1,2,4 give 0 and a list starting with rank 2 gives 0.
     * The list must already be in rank order.
     */
    public static byte countSequence(List<Card> list) {
        try {
            final byte size = (byte)list.size();
            int counter = 0;
            for( int i = 0; i < size; i=(byte)(i+1)){
                if( list.get(i).getRank() == (byte)(i+1) ) counter++;
                else break;
            }
            // Runs of one or two count for nothing.
            return counter > 2 ? (byte)counter : 0;
        }catch(Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Creates a new match.
     *
     * @param punteggioFinePartita Score needed to end the game.
     * @param assoPigliaTutto ASSO PIGLIA TUTTO variant
     * @param sbarazzino SBARAZZINO variant
     * @param napola NAPOLA variant
     * @param rebello REBELLO variant
     */
    public void startNewMatch(int punteggioFinePartita, boolean assoPigliaTutto, boolean sbarazzino, boolean napola, boolean rebello, String logTAG) {
        try {
            // Clears scores, progress and play records before the new options are stored;
            // resetGame leaves the option keys alone, so each one is written again here.
            stateStore.resetGame("StateGameManager nuovaPartita");


            stateStore.putBoolean("op_asso_piglia_tutto", assoPigliaTutto);
            stateStore.putBoolean("op_sbarazzino", sbarazzino);
            stateStore.putBoolean("op_napola", napola);
            stateStore.putBoolean("op_rebello", rebello);
            stateStore.putInt("op_punteggio_fine_partita", punteggioFinePartita);

            // resetGame set score_end_game to true; clearing it here marks the match as running
            // again.
            stateStore.putBoolean("score_end_game", false);
            stateStore.putBoolean("inizio_partita_multiplayer", false);

            stateStore.resetSmazzataCounter();
            stateStore.putBoolean("update_data_statistics_leaderboard_end_game", false);

            // The turn id falls back to a fixed name when no main activity is open to read the
            // string resource from.
            GoogleGameManager.getInstance().setCurrentTurnId(
                    CustomApplication.getCurrentMainActivity() != null ?
                    CustomApplication.getCurrentMainActivity().getResources().getString(R.string.android_team_name)
                    : "Android");

            // First round with no saved state, so startNewRound draws the dealer at random.
            startNewRound(true,false);
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Starts an online match whose variants come from the mode reported by GoogleGameManager, with
     * a fixed target of 11 points, then deals the first round through startMultiplayerRound.
     */
    public void startMultiplayerMatch(String logTAG) {
        try {
            stateStore.resetGame("StateGameManager nuovaPartitaMultiplayer");

            // Mode values map to options as follows: 3 and 4 enable the ace rule, 5 and 6
            // sbarazzino, and 2, 4 and 6 both napola and rebello; any other value leaves all four
            // off. For example mode 4 turns on the ace rule, napola and rebello.
            int variants = GoogleGameManager.getInstance().getVariantMode();

            stateStore.putBoolean("op_asso_piglia_tutto",
                    variants == 3 ||
                            variants == 4);

            stateStore.putBoolean("op_sbarazzino",
                    variants == 5 ||
                            variants == 6);

            stateStore.putBoolean("op_napola",
                    variants == 2 ||
                            variants == 4 ||
                            variants == 6);

            stateStore.putBoolean("op_rebello",
                    variants == 2 ||
                            variants == 4 ||
                            variants == 6);

            stateStore.putInt("op_punteggio_fine_partita", 11);

            stateStore.putBoolean("inizio_partita_multiplayer", true);
            stateStore.resetSmazzataCounter();
            stateStore.putBoolean("score_end_game", false);
            stateStore.putInt("tent_invio_sms_avv_multiplayer", 100);
            stateStore.putInt("num_rivincite_in_multi_fatte_stesso_avversario", 0);
            stateStore.putBoolean("update_data_statistics_leaderboard_end_game", false);

            setRivincitaMultiplayer(false);


            // The dealer is the player index that PlayerUtils gives for the master position
            // reported by GoogleGameManager.
            stateStore.putInt("giocatore_mazziere", (int) PlayerUtils.positionToPlayerIndex(
                    (byte)GoogleGameManager.getInstance().getPositionMasterInMultiplayer()));

            setRivincitaMultiplayer(false);
            // nuovaPartita true makes the round take the dealer from the master position once
            // more.
            startMultiplayerRound(true,false);
        } catch (Exception exc) {
            Log.e("Scopa", "StateGameManager nuovaPartitaMultiplayer: " + exc.getMessage());
            exc.printStackTrace();
        }
    }

    /**
     * Creates a new smazzata.
     *
     * @param primaSmazzata True for the first smazzata of the match.
     * @param partitaSalvata True if there is a match saved.
     */
    public void startNewRound(boolean primaSmazzata, boolean partitaSalvata) {
        try {
            DebugLog.log("StateGameManager nuovaSmazzata inizio");

            // Single-player round, so the flag that would send a later restore through
            // startMultiplayerRound is cleared.
            stateStore.putBoolean("inizio_partita_multiplayer", false);
            stateStore.getTurn().reset();

            DebugLog.log("StateGameManager nuovaSmazzata 1");
            // Starts at -1 because playCard increments before use, so the first capture of the
            // round gets capture order 0.
            stateStore.putInt("progressivo_prese", -1);
            // Counts the plays of this round; after 36 plays the hands are empty and playNextCard
            // ends the round.
            stateStore.putInt("progressivo_carta", 0);
            // A restored round keeps its saved score_calcolato flag, so calculateScore won't add
            // the points of that round again.
            if (!partitaSalvata) stateStore.putBoolean("score_calcolato", false);

            DebugLog.log("StateGameManager nuovaSmazzata 2");
            int newDealer;
            // Saved game: reuse the dealer stored with it; first round: 0 or 1 at random; later
            // rounds: the player after the previous dealer as PlayerUtils.nextPlayer gives it.
            if (partitaSalvata)
                newDealer = stateStore.getInt("giocatore_mazziere");
            else {
                //determino chi sarà il nuovo mazziere
                if (primaSmazzata)
                    newDealer = new Random().nextInt(2);
                else //chiamo la funzione che scambia i mazzieri due a turno
                    newDealer = PlayerUtils.nextPlayer(stateStore.getInt("giocatore_mazziere").byteValue());
            }
            // Stored before dealing, because dealPredefinedCards reads giocatore_mazziere to
            // decide who receives the first hand card.
            stateStore.putInt("giocatore_mazziere", newDealer);

            //il turno va al giocatore che si trova alla destra di colui che mescola le carte
            final byte turn = PlayerUtils.nextPlayer((byte) newDealer);
            stateStore.putInt("giocatore_di_turno", Integer.valueOf(turn));

            //L'ultimo giocatore ad aver raccolto le carte dal tavolo è inizializzato col mazziere
            stateStore.putInt("ultimo_gioc_presa_carte_banco", newDealer);

            // Scope counts restart each round; calculateScore adds them to the totals.
            stateStore.putInt("scope_avversario", 0);
            stateStore.putInt("scope_utente", 0);

            DebugLog.log("StateGameManager nuovaSmazzata 3");
            // The play records are wiped here, which is why restoreMatch copies them out before
            // calling this method.
            stateStore.getUserPile().clear();
            stateStore.getAndroidPile().clear();

            DebugLog.log("StateGameManager nuovaSmazzata 4");
            // Both boards and the pile are emptied so no card from the previous round stays
            // placed; the deal then rewrites all 40 cards.
            userTable.clear();
            androidTable.clear();
            cardPile.clear();

            DebugLog.log("StateGameManager nuovaSmazzata 5 seed carte: " + stateStore.getString("seed_carte"));
            // getString gives an empty string for a missing key, and new Long rejects it with
            // NumberFormatException. The catch below then skips the dealing and every step after
            // it.
            if (partitaSalvata) dealPredefinedCards(new Long(stateStore.getString("seed_carte")));
            else dealRandomCards();
            DebugLog.log("StateGameManager nuovaSmazzata 6");

            // Cards are placed after dealing, because place and add read the side, group and
            // index set during the deal.
            assignCardsToPlayers();
            DebugLog.log("StateGameManager nuovaSmazzata 7");

            // The data memory is rebuilt after placement so it starts from the table pile just
            // dealt.
            DataMemoryForAllPlayers.getInstance().reset();
            DataMemoryForAllPlayers.getInstance().updateHistoricalCardsList( cardPile.getCards() );
            DataMemoryForAllPlayers.getInstance().updateSensitiveCards();
            // Card values are computed last, once each card knows where it lies.
            refreshCardValues(stateStore.getCards());

            DebugLog.log("StateGameManager nuovaSmazzata 8");

        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Starts an online round: on a rematch it resets the scores first, then resets the round
     * counters, keeps or recomputes the dealer, deals from the multiplayer seed, the restore seed
     * or the clock, and places the cards. Unlike startNewRound it doesn't move the dealer on;
     * calculateScore advances giocatore_mazziere for online rounds.
     */
    public void startMultiplayerRound(boolean nuovaPartita, boolean ripristinoPartita) {
        try {
            DebugLog.log("StateGameManager nuovaSmazzataMultiplayer nuovaPartita: " + nuovaPartita);
            DebugLog.log("StateGameManager nuovaSmazzataMultiplayer ripristinoPartita: " + ripristinoPartita);
            DebugLog.log("StateGameManager nuovaSmazzataMultiplayer isRivincitaMultiplayer(): " + isRivincitaMultiplayer());
            DebugLog.log("StateGameManager nuovaSmazzataMultiplayer NUMERO_RIVINCITE_IN_MULTIPLAYER_CONSECUTIVE_FATTE_CON_SETESSO_AVVERSARIO: " + stateStore.getInt("num_rivincite_in_multi_fatte_stesso_avversario"));
            DebugLog.log("StateGameManager nuovaSmazzataMultiplayer SCORE_SCORE_USER: " + stateStore.getInt("score_score_user"));
            DebugLog.log("StateGameManager nuovaSmazzataMultiplayer SCORE_SCORE_ANDROID: " + stateStore.getInt("score_score_android"));

            //**FA LA RIVINCITA!!!***
            if (!ripristinoPartita && !nuovaPartita && isRivincitaMultiplayer()) {
                // The dealer is read before resetGame and written back after it, so the rematch
                // carries on from the same dealer.
                int giocatoreMazziere = stateStore.getInt("giocatore_mazziere");

                stateStore.resetGame("StateGameManager nuovaSmazzataMultiplayer");
                stateStore.putInt("giocatore_mazziere", giocatoreMazziere);
                // Counts rematches against the same opponent; startMultiplayerMatch sets it back
                // to 0.
                stateStore.putInt("num_rivincite_in_multi_fatte_stesso_avversario",
                        stateStore.getInt("num_rivincite_in_multi_fatte_stesso_avversario") + 1);

                setRivincitaMultiplayer(false);
                stateStore.putBoolean("update_data_statistics_leaderboard_end_game", false);
                stateStore.putBoolean("score_end_game", false);
            }

            // Marks the state as an online round, so restoreMatch routes through this method and
            // dealPredefinedCards writes the online seed keys.
            stateStore.putBoolean("inizio_partita_multiplayer", true);
            // On a restore score_calcolato keeps its saved value.
            if (!ripristinoPartita) stateStore.putBoolean("score_calcolato", false);

            stateStore.getTurn().reset();

            stateStore.putInt("progressivo_prese", -1);
            stateStore.putInt("progressivo_carta", 0);

            // Only a new match takes the dealer from the master position; otherwise the stored
            // dealer is used.
            if (nuovaPartita)
                stateStore.putInt("giocatore_mazziere", (int) PlayerUtils.positionToPlayerIndex(
                    (byte)GoogleGameManager.getInstance().getPositionMasterInMultiplayer()));

            int newDealer = stateStore.getInt("giocatore_mazziere");

            // The player after the dealer opens, and the dealer stands as last capturer until
            // someone takes cards.
            final byte turno = PlayerUtils.nextPlayer((byte) newDealer);
            stateStore.putInt("giocatore_di_turno", Integer.valueOf(turno));

            stateStore.putInt("ultimo_gioc_presa_carte_banco", newDealer);
            stateStore.putInt("scope_avversario", 0);
            stateStore.putInt("scope_utente", 0);

            stateStore.getUserPile().clear();
            stateStore.getAndroidPile().clear();

            userTable.clear();
            androidTable.clear();
            cardPile.clear();

            // With the multiplayer flag set the shared seed is used; without it a restore uses the
            // seed saved by the last online deal, and otherwise the clock gives the seed.
            // restoreGameState clears the flag, so restores take the second branch.
            if (isMultiplayer())
                dealPredefinedCards(new Long(stateStore.getString("seed_carte_multiplayer")));
            else
            if (ripristinoPartita)
                dealPredefinedCards(new Long(stateStore.getString("seed_carte_multiplayer_ripristino")));
            else
                dealRandomCards();

            // Placement, memory reset and value refresh run in the same order as in startNewRound.
            assignCardsToPlayers();

            DataMemoryForAllPlayers.getInstance().reset();
            DataMemoryForAllPlayers.getInstance().updateHistoricalCardsList( cardPile.getCards() );
            DataMemoryForAllPlayers.getInstance().updateSensitiveCards();

            refreshCardValues(stateStore.getCards());
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Sets the master position back to 0; calculateScore later writes the next active participant
     * there.
     */
    public void resetMasterPosition() {
        try {
            stateStore.putInt("posizione_master", 0);
        } catch (Exception exc) {
            Log.e("Scopa", "Exception StateGameManager resetPosizioneMaster");
            exc.printStackTrace();
        }
    }

    /**
     * Restores session data.
     */
    public void restoreMatch() {
        try {
            DebugLog.log("StateGameManager ripristinoPartita stateGame.isPartitaFinita(): " + stateStore.isMatchFinished());

            // Read before the re-deal, which sets progressivo_carta back to 0, so it holds the
            // number of plays to replay.
            int progressivoCarte = stateStore.getInt("progressivo_carta");
            DebugLog.log("StateGameManager ripristinoPartita progressivoCarte: " + progressivoCarte);

            // Nothing to replay when the match is over and no card was played, e.g. right after
            // resetGame, which sets score_end_game to true.
            if (stateStore.isMatchFinished() && progressivoCarte <= 0)
                return;

            // The records are copied out because the round start below clears both piles; each
            // copy is made by going through its JSON text.
            final List<CardRecord> cardGameBottomPlayerList = new ArrayList();
            for (byte i = 0; i < stateStore.getUserPile().size(); i++) {
                CardRecord tmp = CardRecord.fromJson( stateStore.getUserPile().get(i).toString() );
                cardGameBottomPlayerList.add(tmp);
            }
            DebugLog.log("StateGameManager ripristinoPartita cardGameBottomPlayerList size: " + cardGameBottomPlayerList.size());

            final List<CardRecord> cardGameTopPlayerList = new ArrayList();
            for (byte i = 0; i < stateStore.getAndroidPile().size(); i++) {
                CardRecord tmp = CardRecord.fromJson( stateStore.getAndroidPile().get(i).toString());
                cardGameTopPlayerList.add(tmp);
            }
            DebugLog.log("StateGameManager ripristinoPartita cardGameTopPlayerList size: " + cardGameTopPlayerList.size());


            // The room readiness is read before the round restarts and applied again after the
            // replay.
            boolean isRoomReady = true;
            // inizio_partita_multiplayer decides which round starter rebuilds the deal from the
            // saved seed.
            if (stateStore.getBoolean("inizio_partita_multiplayer")) {
                isRoomReady = GoogleGameManager.getInstance().isRoomReady();
                startMultiplayerRound(false, true);
            } else {
                startNewRound(false, true);
            }
            DebugLog.log("StateGameManager ripristinoPartita giocatore di turno: " + PlayerUtils.getGiocatoreName(stateStore.getInt("giocatore_di_turno").byteValue()));
            DebugLog.log("StateGameManager ripristinoPartita seed multiplayer: " + stateStore.getString("seed_carte_multiplayer"));

            boolean error = false;
            // Replays the plays in order; with skipAnimation true, playNextCard doesn't play a
            // card itself but resets the turn and, at 36 plays, ends the round, after which the
            // side on turn plays its next recorded card.
            for (int i = 0; i < progressivoCarte; i++) {
                DebugLog.log("StateGameManager ripristinoPartita index: " + i);
                DebugLog.log("StateGameManager ripristinoPartita progressivo carta: " + stateStore.getInt("progressivo_carta") );

                boolean gameEnd = playNextCard(true, false);

                if (gameEnd == false) {
                    // Record i/2 of the side on turn is replayed, e.g. i=5 takes the record at
                    // index 2. Turn 0 replays from the top list through onTopCardSelected, turn 1
                    // from the bottom list through onCardSelected.
                    if (stateStore.getInt("giocatore_di_turno") == 0) {
                        if (cardGameTopPlayerList.size() > (i / 2)) {
                            // A record keeps the suit in value and the rank in suit (see
                            // playCard), so getValue is passed as the suit argument.
                            final CardRecord cardGameTopPlayer = cardGameTopPlayerList.get((i / 2));
                            DebugLog.log("StateGameManager ripristinoPartita cardGameTopPlayer seed: " + PlayerUtils.getRankSymbol(cardGameTopPlayer.getValue()) + " symbol: " + cardGameTopPlayer.getSuit());
                            onTopCardSelected( cardGameTopPlayer.getValue(), cardGameTopPlayer.getSuit(), cardGameTopPlayer.getCaptureGroup() );
                        } else
                            error = true;
                    } else if (stateStore.getInt("giocatore_di_turno") == 1) {
                        if (cardGameBottomPlayerList.size() > (i / 2)) {
                            final CardRecord cardGameBottomPlayer = cardGameBottomPlayerList.get((i / 2));
                            DebugLog.log("StateGameManager ripristinoPartita cardGameBottomPlayer seed: " + PlayerUtils.getRankSymbol(cardGameBottomPlayer.getValue()) + " symbol: " + cardGameBottomPlayer.getSuit() + " presaMultipla: " + cardGameBottomPlayer.getCaptureGroup() );
                            onCardSelected( cardGameBottomPlayer.getValue(), cardGameBottomPlayer.getSuit(), cardGameBottomPlayer.getCaptureGroup() );
                        } else
                            error = true;
                    } else
                        error = true;
                }

                // A missing record or a turn value other than 0 or 1 abandons the restore and
                // resets the game.
                if (error) {
                    DebugLog.log("StateGameManager ripristinoPartita resetGame");
                    stateStore.resetGame("StateGameManager ripristinoPartita");
                    return;
                }

            }



            // If the replay reached the 36th play, one more call runs finishRound to hand out the
            // leftover pile.
            if (stateStore.getInt("progressivo_carta") == 36)
                playNextCard(true, false);
            else if ( stateStore.getBoolean("inizio_partita_multiplayer") && !stateStore.isMatchFinished()) {
                if (stateStore.getInt("giocatore_di_turno") == 0)
                    GoogleGameManager.getInstance().resetReadyToPlay();
                GoogleGameManager.getInstance().setRoomReady(isRoomReady);
            }

        } catch (Exception exc) {
            Log.d("Scopa", "Exception StateGameManager ripristinoPartita");
            // Any failure resets the game instead of leaving a half-replayed round.
            stateStore.resetGame("StateGameManager ripristinoPartita catch exception");

            exc.printStackTrace();
        }
    }

    /**
     * Restore the game state (when is loaded from SharedPreferences file).
     *
     * @param androidPilePlayed List of the cards already played by the android.
     * @param userPilePlayed List of the cards already played by the user.
     * @param statoStringValues String values of the states saved.
     * @param statoBoolValues Boolean values of the states saved.
     * @param statoIntValues Integer values of the states saved.
     */
    public void restoreGameState(final String androidPilePlayed, final String userPilePlayed, final String statoStringValues, final String statoBoolValues, final String statoIntValues) {
        if( stateStore == null ) return;
        try {
            // Null arguments become empty strings, which the restore methods ignore, so that part
            // of the store keeps its current content.
            stateStore.restoreAndroidPile( ( androidPilePlayed == null ? "" : androidPilePlayed ) );
            stateStore.restoreUserPile( ( userPilePlayed == null ? "" : userPilePlayed ) );
            stateStore.restoreStringValues( ( statoStringValues == null ? "" : statoStringValues ) );
            stateStore.restoreBoolValues( ( statoBoolValues == null ? "" : statoBoolValues ) );
            stateStore.restoreIntValues( ( statoIntValues == null ? "" : statoIntValues ) );
        } catch (Exception e) {
            Log.d("Scopa", "Errore StateGameManager ripristinoStatoDiGioco: " + e.getMessage());
            e.printStackTrace();
        }

        // Runs after the catch, so it also runs when a load step fails; with false it only clears
        // the flag and leaves the loaded state as it is, which sends an online restore to the
        // saved restore seed.
        setMultiplayer(false);

        // Rebuilds the round from the loaded values by replaying the recorded plays.
        restoreMatch();
    }

    /**
     * Recomputes currentValue through CardValueCalculator for cards still in play; cards out of
     * play keep the value they had when they left, and null slots are skipped.
     */
    public void refreshCardValues(final Card[] cards) {
        try {
            CardValueCalculator cardScore = CardValueCalculator.getInstance();
            for (byte i = 0; i < cards.length; i++) {
                final Card cardGame = cards[i];
                if (cardGame != null && cardGame.isInPlay()) {
                    cardGame.setCurrentValue( cardScore.computeValue(cardGame) );
                }
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Set interactive mode to avoid play cards during operations.
     * @param interactive True if interactive, False if not interactive.
     */
    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    /**
     * Set multiplayer mode.
     * @param multiplayer True if multiplayer, False if not multiplayer.
     */
    public void setMultiplayer(final boolean multiplayer) {
        try {
            this.multiplayer = multiplayer;
            // Turning multiplayer on wipes scores, progress and records through resetGame and
            // marks an online start; turning it off only clears the flag.
            if( multiplayer ) {
                stateStore.resetGame("StateGameManager setMultiplayer");
                stateStore.putBoolean("inizio_partita_multiplayer", true);
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Read by startMultiplayerRound to decide whether the next round begins a rematch.
     */
    public void setRivincitaMultiplayer(final boolean rivincitaMultiplayer) {
        stateStore.putBoolean("rivincita_partita_multiplayer", rivincitaMultiplayer);
    }

    /**
     * Stored as text; startMultiplayerRound converts it with new Long, so it must hold a decimal
     * number.
     */
    public void setMultiplayerSeed(String seed) {
        try {
            stateStore.putString("seed_carte_multiplayer", seed);
        }catch(Exception e) {
            e.printStackTrace();
        }
    }


    public void setGameState(int state) {
        try {
            getStateStore().putInt("stato_del_gioco", state);
        }catch(Exception e) {
            Log.e("Scopa", "Exception StateGameManager setStateGame");
            e.printStackTrace();
        }
    }

    public void setGameStatePerPlayer(int state) {
        try {
            stateStore.putInt("stato_del_gioco_per_giocatore", state);
        }catch(Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Deals all 40 cards with a java.util.Random seeded by seed, so the same seed, dealer and
     * options always give the same deal; the first four cards drawn go to the table (side 2) and
     * the rest alternate between the players in hands of three. A deal with more than two tens on
     * the table, or, with the ace or sbarazzino option, more than one ace there, is thrown away
     * and retried with seed+1.
     */
    public final void dealPredefinedCards(final long seed) {
        try {
            DebugLog.log("StateGameManager assegnazioneCartePredefinita inizio");

            // Working copy of the seed, raised by one for each rejected deal.
            Long seedCopia = seed;
            byte index;
            byte dealer = 0;
            byte currentPlayer = 2;
            byte numero_10p = 0;
            final byte totalCards = 40;
            int counterCardsRemainingDealer = 0;
            byte counterCardsRemainingPlayer = 0;
            byte counter_asso_piglia_tutto = 0;
            final byte SCOPA_ASSO_INDEX = 1;
            final byte SCOPA_DIECI_INDEX = 10;
            // These are the StateStore cards, so each field set below is seen by the rest of the
            // game.
            final Card[] cards = stateStore.getCards();
            byte counterGruppo = 1;

            // Reshuffle with the next seed while the table gets too many tens or aces
            do {
                // Positions 0 to 39 still to draw; each draw removes one, so each card is dealt
                // exactly once per attempt.
                List<Byte> cardIndexes = new ArrayList(40);

                for (index = 0; index < 40 ; index++) {
                    cardIndexes.add(index);
                }

                // A new generator per attempt restarts the sequence for the current seed.
                Random random = new Random(seedCopia);
                // Each attempt saves its seed before dealing and the last attempt is the accepted
                // one, so the stored seed reproduces this deal. Online rounds write both online
                // keys, others seed_carte.
                if (stateStore.getBoolean("inizio_partita_multiplayer"))
                {
                    stateStore.putString("seed_carte_multiplayer_ripristino", seedCopia.toString());
                    stateStore.putString("seed_carte_multiplayer", seedCopia.toString());
                } else
                    stateStore.putString("seed_carte", seedCopia.toString());

                DebugLog.log("StateGameManager assegnazioneCartePredefinita seedCopia: " + seedCopia);

                // Every counter is reset per attempt, because a rejected attempt stops partway
                // through.
                dealer = stateStore.getInt("giocatore_mazziere").byteValue();
                currentPlayer = 2;
                numero_10p = 0;
                counter_asso_piglia_tutto = 0;
                counterGruppo = 1;

                counterCardsRemainingDealer = 0;
                counterCardsRemainingPlayer = 0;

                for (index = 0; index < totalCards; index++) {

                    // Draws a random remaining position, e.g. with 37 left a value from 0 to 36.
                    int drawn = random.nextInt(cardIndexes.size());
                    final Card cardGame = cards[cardIndexes.get(drawn)];

                    // Draws 0 to 3 are the table cards.
                    boolean PRIME_4_CARTE_DEL_MAZZO =
                            (index == 0) ||
                                    (index == 1) ||
                                    (index == 2) ||
                                    (index == 3);

                    // The first four cards go to the table (2), the others alternate between the players
                    if (!PRIME_4_CARTE_DEL_MAZZO) {
                        // At draw 4 the side switches from the table to the dealer and at once to
                        // the next player, so the player after the dealer gets the first hand
                        // card; later draws keep stepping through PlayerUtils.nextPlayer.
                        if (currentPlayer == 2)
                            currentPlayer = dealer;

                        currentPlayer = PlayerUtils.nextPlayer(currentPlayer);
                    } else {
                        currentPlayer = 2;
                    }

                    // A third ten on the table rejects this attempt: the seed moves on by one, the
                    // for loop stops and the while condition starts a new attempt.
                    if (currentPlayer == 2 &&
                            cardGame.getRank() == SCOPA_DIECI_INDEX) {
                        numero_10p++;

                        if (numero_10p > 2) {
                            seedCopia += 1;
                            break;
                        }
                    }

                    // With either ace variant a second ace on the table also rejects the attempt.
                    if (currentPlayer == 2 &&
                            cardGame.getRank() == SCOPA_ASSO_INDEX &&
                            (stateStore.getBoolean("op_asso_piglia_tutto") ||
                                    stateStore.getBoolean("op_sbarazzino"))) {
                        counter_asso_piglia_tutto++;

                        if (counter_asso_piglia_tutto > 1) {
                            seedCopia += 1;
                            break;
                        }
                    }

                    // Side and owner start equal; captures and the pile later change side, while
                    // owner keeps the player the card was dealt to.
                    cardGame.setSide( currentPlayer );
                    cardGame.setOwner( currentPlayer );
                    cardGame.setCaptureOrder((byte) 0);


                    cardGame.setInPlay(true);
                    cardGame.setCollected(false);

                    // All cards of one hand round share a group from 1 to 6, and the table cards
                    // are in group 1. Table cards get index 1 to 4 from the draw number, and hand
                    // cards count 1 to 3 per player within their group, the column CardBoard.place
                    // uses.
                    cardGame.setGroup(counterGruppo);

                    //ASSEGNAZIONE INDICE ALLA CARTA
                    if (currentPlayer == 2)
                        cardGame.setIndex( (byte)(1 + index) );
                    else if (currentPlayer == dealer) {
                        counterCardsRemainingDealer++;
                        cardGame.setIndex((byte)counterCardsRemainingDealer);
                    } else {
                        counterCardsRemainingPlayer++;
                        cardGame.setIndex((byte)counterCardsRemainingPlayer);
                    }

                    // Removes by position, so the drawn card can't come again.
                    cardIndexes.remove((int) drawn);

                    // Six hand cards close a group: e.g. draws 4 to 9 form group 1, draws 10 to 15
                    // group 2, and the 36 hand cards fill groups 1 to 6.
                    if (counterCardsRemainingDealer + counterCardsRemainingPlayer == 6) {
                        counterGruppo++;
                        counterCardsRemainingDealer = 0;
                        counterCardsRemainingPlayer = 0;
                    }

                }

            } while (numero_10p > 2 ||
                    ((stateStore.getBoolean("op_asso_piglia_tutto") ||
                            stateStore.getBoolean("op_sbarazzino")) && counter_asso_piglia_tutto > 1));

            DebugLog.log("StateGameManager assegnazioneCartePredefinita fine");
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the current time in milliseconds as seed; dealPredefinedCards stores it, so a restore
     * can repeat this deal.
     */
    public final void dealRandomCards() {
        dealPredefinedCards(System.currentTimeMillis());
    }

    /**
     * Builds the end-of-round lists (all cards, denari, best card per suit, scopa cards) for both
     * sides on every call, then, once per round as guarded by score_calcolato, adds the round
     * points to the totals and decides whether the match is over. For an online round not yet
     * scored it also moves the dealer on, picks the next master and counts the round.
     */
    public void calculateScore() {
        try {
            DebugLog.log("StateGameManager nextCard calculateScore");

            // Guarded by score_calcolato, which is set true at the end of this method, so repeated
            // calls in one round move the dealer only once.
            if (stateStore.getBoolean("inizio_partita_multiplayer") && !stateStore.getBoolean("score_calcolato")) {
                stateStore.putInt("giocatore_mazziere", new Integer( PlayerUtils.nextPlayer(stateStore.getInt("giocatore_mazziere").byteValue()) ));

                // Searches positions after the new dealer for the first active participant; the
                // loop stops there or when it comes back to the dealer's position, and the
                // participant from the last step is stored if it isn't null.
                final byte GIOCATORE_INIZIALE = stateStore.getInt("giocatore_mazziere").byteValue();
                byte index = GIOCATORE_INIZIALE;
                GoogleGameManager.Participant participant;
                do {
                    index = PlayerUtils.nextPlayer(index);
                    participant = GoogleGameManager.getInstance().getParticipantByPosition(index);
                }
                while((participant == null || !participant.isActive()) && index != stateStore.getInt("giocatore_mazziere").byteValue());

                if (participant != null) {
                    stateStore.putInt("posizione_master", participant.getIndex());
                }

                stateStore.incrementSmazzataCount();

                // The next-round timer starts only when a main activity is available.
                if (CustomApplication.getCurrentMainActivity() != null &&
                        ((CustomApplication)CustomApplication.getCurrentMainActivity().getApplication()) != null)
                    ((CustomApplication)CustomApplication.getCurrentMainActivity()
                            .getApplication()).startNextSmazzataTimer();
            }

            // The result lists are emptied on each call so repeated calls don't duplicate cards.
            userDenari.clear();
            userCards.clear();

            androidDenari.clear();
            androidCards.clear();

            userPrimiera.clear();
            androidPrimiera.clear();

            androidBestBySuit.clear();
            userBestBySuit.clear();
            // Four null slots, one per suit in the order d, s, c, b, filled with the best card of
            // that suit; a side missing a suit keeps null there.
            for( byte i = 0; i < 4; i++ ) {
                userBestBySuit.add(null);
                androidBestBySuit.add(null);
            }

            final Card[] cards = stateStore.getCards();
            final byte length_TOTALE_CARTE = (byte)cards.length;
            int counterUserDenari = 0;
            int counterAndroidDenari = 0;
            int sevenbeautUserDenari = 0;
            int rebelloAndroidDenari = 0;
            int rebelloUserDenari = 0;
            int sevenbeautAndroidDenari = 0;
            int counterUserCards = 0;
            int counterAndroidCards = 0;
            int best_coppe_utente = 0;
            int best_denari_utente = 0;
            int best_bastoni_utente = 0;
            int best_spade_utente = 0;
            int best_coppe_android = 0;
            int best_denari_android = 0;
            int best_bastoni_android = 0;
            int best_spade_android = 0;

            // Side 1 cards count for the user lists and totals; every other side counts for the
            // android.
            for (byte i = 0; i < length_TOTALE_CARTE; i++) {
                final Card cardGame = cards[i];

                if (cardGame.getSide() == 1) {
                    counterUserCards++;
                    userCards.add(cardGame);

                    if (cardGame.getSuit() == 'd' ) {
                        counterUserDenari++;
                        userDenari.add(cardGame);

                        // The 7 of 'd' gives the settebello point; the 10 of 'd' gives the rebello
                        // point only with op_rebello on.
                        if (cardGame.getRank() == 7 )
                            sevenbeautUserDenari = 1;
                        else if (cardGame.getRank() == 10 &&
                                stateStore.getBoolean("op_rebello"))
                            rebelloUserDenari = 1;
                    }

                    // Keeps the card with the highest base value per suit; on equal values the
                    // first card found stays.
                    switch( cardGame.getSuit() ) {
                        case 'd':if( best_denari_utente < cardGame.getBaseValue() ) {
                                    best_denari_utente = cardGame.getBaseValue();
                                    userBestBySuit.set(0,cardGame);
                                }
                                 break;
                        case 's': if( best_spade_utente < cardGame.getBaseValue() ) {
                                    best_spade_utente = cardGame.getBaseValue();
                                    userBestBySuit.set(1,cardGame);
                                 }
                                 break;
                        case 'c': if( best_coppe_utente < cardGame.getBaseValue() ) {
                                    best_coppe_utente = cardGame.getBaseValue();
                                    userBestBySuit.set(2,cardGame);
                                }
                                 break;
                        case 'b': if( best_bastoni_utente  < cardGame.getBaseValue() ) {
                                    best_bastoni_utente  = cardGame.getBaseValue();
                                    userBestBySuit.set(3,cardGame);
                                }
                                 break;
                    }

                    if ( cardGame.isCollected()) userPrimiera.add(cardGame);

                } else {
                    counterAndroidCards++;
                    androidCards.add(cardGame);

                    if (cardGame.getSuit() == 'd') {
                        counterAndroidDenari++;
                        androidDenari.add(cardGame);

                        if (cardGame.getRank() == 7)
                            sevenbeautAndroidDenari = 1;
                        else if (cardGame.getRank() == 10 &&
                                stateStore.getBoolean("op_rebello")) {
                            rebelloAndroidDenari = 1;
                        }
                    }

                    switch( cardGame.getSuit() ) {
                        case 'd':if( best_denari_android < cardGame.getBaseValue() ) {
                                    best_denari_android = cardGame.getBaseValue();
                                    androidBestBySuit.set(0,cardGame);
                                }
                                 break;
                        case 's': if( best_spade_android < cardGame.getBaseValue() ) {
                                    best_spade_android = cardGame.getBaseValue();
                                    androidBestBySuit.set(1,cardGame);
                                }
                                 break;
                        case 'c': if( best_coppe_android < cardGame.getBaseValue() ) {
                                    best_coppe_android = cardGame.getBaseValue();
                                    androidBestBySuit.set(2,cardGame);
                                }
                                 break;
                        case 'b': if( best_bastoni_android  < cardGame.getBaseValue() ) {
                                    best_bastoni_android  = cardGame.getBaseValue();
                                    androidBestBySuit.set(3,cardGame);
                                }
                                 break;
                    }

                    if (cardGame.isCollected()) androidPrimiera.add(cardGame);
                }
            }

            // Sorted before napola is counted, because countSequence reads the denari in order.
            Collections.sort(userCards, cardComparator);
            Collections.sort(androidCards, cardComparator);
            Collections.sort(userDenari,denierComparator);
            Collections.sort(androidDenari, denierComparator);
            Collections.sort(userPrimiera, cardComparator);
            Collections.sort(androidPrimiera, cardComparator);

            DebugLog.log("StateGameManager calculateScore SCORE_CALCOLATO? "+stateStore.getBoolean("score_calcolato"));
            //Controllo che ancora non abbia calcolato lo score della partita
            if (stateStore.getBoolean("score_calcolato")) return;


            // A primiera total exists only when the side holds all four suits; otherwise it stays
            // 0, so e.g. totals 0 and 70 give the point to the side with 70.
            byte bestTotalUser = 0;
            byte bestTotalAndroid = 0;
            if( best_denari_utente > 0 && best_spade_utente > 0 && best_coppe_utente > 0 && best_bastoni_utente > 0 )
                bestTotalUser = (byte)(best_denari_utente + best_spade_utente + best_coppe_utente + best_bastoni_utente);

            if( best_denari_android > 0 && best_spade_android > 0 && best_coppe_android > 0 && best_bastoni_android > 0 )
                bestTotalAndroid = (byte)(best_denari_android + best_spade_android + best_coppe_android + best_bastoni_android);

            // These local booleans shadow the list fields of the same names from here on; equal
            // totals, both 0 included, give the point to nobody.
            boolean userPrimiera = false;
            boolean androidPrimiera = false;
            if( bestTotalUser == bestTotalAndroid ) { }
            else if( bestTotalUser <= bestTotalAndroid ) androidPrimiera = true;
            else userPrimiera = true;

            // Napola scores the length of the denari run from the ace, e.g. 4 for ranks 1 to 4,
            // and only with op_napola on.
            byte napoleUser =0, napoleAndroid =0;
            if (stateStore.getBoolean("op_napola")) {
                napoleUser = countSequence(userDenari);
                napoleAndroid = countSequence(androidDenari);
            }

            boolean rebello = stateStore.getBoolean("op_rebello");
            // Round points: one each for more than 20 cards, more than 5 denari, the settebello,
            // primiera and rebello, plus the scope and the napola length. E.g. 22 cards, 6 denari,
            // the settebello and 2 scope give 1+1+1+2 = 5.
            byte punteggioPartitoAndroid = (byte) ((byte)(counterAndroidCards > 20 ? 1 : 0) +
                    (byte)(counterAndroidDenari > 5 ? 1 : 0) +
                    (byte)sevenbeautAndroidDenari +
                    (byte)(androidPrimiera ? 1 : 0) +
                    stateStore.getInt("scope_avversario") +
                    (byte)napoleAndroid +
                    (byte)(rebello && rebelloAndroidDenari > 0 ? 1 : 0));


            byte punteggioPartitoUtente = (byte) ((byte)(counterUserCards > 20 ? 1 : 0) +
                    (byte)(counterUserDenari > 5 ? 1 : 0) +
                    (byte)sevenbeautUserDenari +
                    (byte)(userPrimiera ? 1 : 0) +
                    stateStore.getInt("scope_utente")+
                    (byte)napoleUser+
                    (byte)(rebello && rebelloUserDenari > 0 ? 1 : 0));


            // The flags below feed the score screen and hold only the parts of this round.
            stateStore.putBoolean("score_cards_user", counterUserCards > 20);
            stateStore.putBoolean("score_cards_android", counterAndroidCards > 20);

            stateStore.putBoolean("score_denier_user", counterUserDenari > 5);
            stateStore.putBoolean("score_denier_android", counterAndroidDenari > 5);

            stateStore.putBoolean("score_seven_beautiful_user", sevenbeautUserDenari != 0);
            stateStore.putBoolean("score_seven_beautiful_android", sevenbeautAndroidDenari != 0);

            stateStore.putBoolean("score_primiera_user", userPrimiera);
            stateStore.putBoolean("score_primiera_android", androidPrimiera);

            stateStore.putInt("score_brooms_user",  stateStore.getInt("scope_utente"));
            stateStore.putInt("score_broms_android", stateStore.getInt("scope_avversario"));

            stateStore.putInt("score_napola_user", (int)napoleUser);
            stateStore.putInt("score_napola_android", (int)napoleAndroid);

            stateStore.putBoolean("score_ten_beautiful_user", rebelloUserDenari > 0);
            stateStore.putBoolean("score_ten_beautiful_android", rebelloAndroidDenari > 0);

            // Totals from before this round are kept as subscores, then the round points are
            // added.
            stateStore.putInt("score_subscore_user", stateStore.getInt("score_score_user"));
            stateStore.putInt("score_subscore_android", stateStore.getInt("score_score_android"));



            int scoreUser = stateStore.getInt("score_score_user") + punteggioPartitoUtente;
            int scoreAndroid = stateStore.getInt("score_score_android") + punteggioPartitoAndroid;

            stateStore.putInt("score_score_user", scoreUser);
            stateStore.putInt("score_score_android", scoreAndroid);


            // The match ends only when someone reaches op_punteggio_fine_partita and the totals
            // differ; e.g. with a target of 11, 12 to 9 ends it while 11 to 11 plays on.
            if( scoreUser >= stateStore.getInt("op_punteggio_fine_partita") ||
                    scoreAndroid >= stateStore.getInt("op_punteggio_fine_partita") ) {
                if( scoreUser > scoreAndroid ) stateStore.putBoolean("score_end_game", true);
                else if( scoreUser < scoreAndroid ) stateStore.putBoolean("score_end_game", true);
                else stateStore.putBoolean("score_end_game", false);
            }
            else stateStore.putBoolean("score_end_game", false);

            // Marks the round scored, so a repeated call only rebuilds the lists.
            stateStore.putBoolean("score_calcolato", true);
        } catch (Exception exc) {
            Log.e("Scopa","Exception StateGameManager calculateScore");
            exc.printStackTrace();
        }
    }

    //assegna ogni carta al segno relativo che indica il tipo del tavolo su cui si trova
    public final void assignCardsToPlayers() {
        // Cards out of play are skipped; owner 0 goes to userTable, owner 1 to androidTable and
        // any other owner to the pile, whose add also sets side 2.
        try {
            final Card[] cards = stateStore.getCards();
            for (byte i = 0; i < cards.length; i++) {
                CardBoard table = null;
                final Card cardGame = cards[i];

                if (!cardGame.isInPlay())
                    continue;

                final byte player = cardGame.getOwner();

                switch (player) {
                    case 0: table = userTable; break;
                    case 1: table = androidTable; break;
                    default: cardPile.add(cardGame); break;
                }

                // place silently drops table-side or out-of-range cards, so side, group and index
                // must already be set.
                if (table != null) table.place(cardGame);
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    public CardPile getCardPile() {
        return cardPile;
    }

    public List<Card> getAndroidCards() {
        return androidCards;
    }

    public List<Card> getAndroidDenari() {
        return androidDenari;
    }

    public List<Card> getUserDenari() {
        return userDenari;
    }

    public List<Card> getUserCards() {
        return userCards;
    }

    /**
     * Any player value other than 0 gives androidTable.
     */
    public CardBoard getPlayerTable(byte player) {
        return (player == 0 ? userTable : androidTable);
    }

    public List<Card> getAndroidBestBySuit() {
        return androidBestBySuit;
    }

    public List<Card> getUserBestBySuit() {
        return userBestBySuit;
    }

    public List<Card> getAndroidPrimiera() {
        return androidPrimiera;
    }

    public List<Card> getUserPrimiera() {
        return userPrimiera;
    }

    public StateStore getStateStore() {
        return stateStore;
    }

    public boolean isInteractive() {
        return interactive;
    }

    public boolean isMultiplayer() {
        return multiplayer;
    }

    /**
     * A missing flag reads as false.
     */
    public boolean isRivincitaMultiplayer() {
        return stateStore.getBoolean("rivincita_partita_multiplayer");
    }

    /**
     * Plays one card: works out its capture options, stops and waits if there are several and none
     * was chosen, otherwise moves the card and its capture off the table or lays it on the pile,
     * counts a scopa, records the play for restore and passes the turn on. capturePos picks among
     * several options and is stored in the record as given.
     */
    public synchronized void playCard(final GameStateManager.Card cardGame, int capturePos, final CardBoard playerTable) {
        try {
            // Input is switched off for the play; of the methods here only playNextCard turns it
            // on again.
            setInteractive(false);

            final CardGameTurn cardGameInProgress = stateStore.getTurn();

            // The shared turn object carries this play to dataMemory at the end.
            cardGameInProgress.setCard(cardGame);
            final boolean assoPigliaTutto = stateStore.getBoolean("op_asso_piglia_tutto");
            final boolean sbarazzino = stateStore.getBoolean("op_sbarazzino");

            // With the ace variants an ace takes the whole pile when no other ace is on the table
            if ( (assoPigliaTutto || sbarazzino) &&
                    cardGame.getRank() == (byte)1 &&
                    !cardPile.containsValue((byte)1)) {
                // E.g. a pile of 3, 5 and 7 played with an ace yields one option holding 3, 5 and
                // 7.
                List<List<Card>> captures = new ArrayList(1);
                List<Card> presa = new ArrayList(cardPile.size());
                for (byte cntCarte = 0; cntCarte < cardPile.size(); cntCarte++ )
                    presa.add( cardPile.get(cntCarte) );
                captures.add(presa);
                cardGameInProgress.setCaptures( captures );
            } else
                cardGameInProgress.setCaptures( cardPile.findGroups(cardGame) );

            // No option: -1 and the card is laid down. One option: index 0. Several: capturePos if
            // it is in range, else index 0 on the last play (progressivo_carta 35), else -1 to
            // wait for a choice.
            if( cardGameInProgress.getCaptures() == null || cardGameInProgress.getCaptures().size() == 0 )
                cardGameInProgress.setSelectedIndex(-1);
            else if( cardGameInProgress.getCaptures() == null || cardGameInProgress.getCaptures().size() > 1) {
                if (capturePos < cardGameInProgress.getCaptures().size() &&
                        capturePos >= 0)
                    cardGameInProgress.setSelectedIndex(capturePos);
                else {
                    if (stateStore.getInt("progressivo_carta") == 35)
                        cardGameInProgress.setSelectedIndex(0);
                    else
                        cardGameInProgress.setSelectedIndex(-1);
                }
            }
            else if( cardGameInProgress.getCaptures() == null || cardGameInProgress.getCaptures().size() == 1 )
                cardGameInProgress.setSelectedIndex(0);

            cardGameInProgress.setTurnSide(cardGame.getOwner());

            // Waiting for a choice returns before progressivo_carta moves, so the same card can be
            // played again with a valid capturePos.
            if( cardGameInProgress.getCaptures() != null &&
                    cardGameInProgress.getCaptures().size() > 1 &&
                    cardGameInProgress.getSelectedIndex() < 0 ) {
                DebugLog.log("StateGameManager managerCardGameToPlay return");
                return;
            }

            // Counted only when the play goes through; after the increment it runs from 1 to 36
            // across the round.
            stateStore.putInt("progressivo_carta", stateStore.getInt("progressivo_carta") + 1);

            //se ho almeno una presa
            if( cardGameInProgress.getCaptures() != null &&
                    cardGameInProgress.getCaptures().size() > 0 )
            {
                //l'ultimo ad aver preso le carte dal tavolo sono io.
                stateStore.putInt("ultimo_gioc_presa_carte_banco", (int) cardGame.getOwner());

                // All cards of one capture share this capture order, which starts at 0 each round.
                stateStore.putInt("progressivo_prese",
                        stateStore.getInt("progressivo_prese") + 1);

                cardGame.setSide( cardGame.getOwner() );
                cardGame.setInPlay(false);
                cardGame.setCaptureOrder( (byte)(int)stateStore.getInt("progressivo_prese") );

                // Pile total before the capture, used below for the ace scopa rule.
                int total_primaPerAsso = 0;
                if( cardPile != null ) total_primaPerAsso = cardPile.getTotal();
                // Each card of the chosen option leaves the pile and goes to the side of the
                // player.
                for( byte i = 0; i < cardGameInProgress.getCaptures().get(cardGameInProgress.getSelectedIndex()).size(); i++ ) {
                    GameStateManager.Card cardGame2 = cardGameInProgress.getCaptures().get(cardGameInProgress.getSelectedIndex()).get(i);

                    cardPile.remove(cardGame2);

                    cardGame2.setSide( cardGame.getOwner() );
                    cardGame2.setInPlay(false);
                    cardGame2.setCaptureOrder( (byte)(int)stateStore.getInt("progressivo_prese") );
                }

                //se ho fatto scopa
                if ( cardPile.size() == 0 &&
                        stateStore.getInt("progressivo_carta") != 36 &&
                        ( cardGame.getRank() != 1 || total_primaPerAsso == 1 || !assoPigliaTutto ) ) {
                    // A scopa needs the pile emptied before the final play, so play 36 never
                    // counts. With op_asso_piglia_tutto an ace counts only if the pile total was
                    // 1, e.g. taking a lone ace; an ace sweeping 3 and 5 does not. Owner 0 adds to
                    // scope_avversario, any other owner to scope_utente.
                    if (cardGame.getOwner() == 0)
                        stateStore.putInt("scope_avversario", stateStore.getInt("scope_avversario") + 1);
                    else
                        stateStore.putInt("scope_utente", stateStore.getInt("scope_utente") + 1);

                    // collected marks the card that made the scopa, which calculateScore and
                    // getCardsInPlay list.
                    cardGame.setCollected(true);
                    cardGameInProgress.setFinished(true);

                }
            } else {
                // No capture: the card joins the pile and stays in play.
                cardGame.setSide((byte) 2);
                cardGame.setInPlay(true);
                cardPile.add(cardGame);
            }

            // The record stores the rank in suit and the suit in value; restoreMatch reads it back
            // in the same crossed order, so both places must change together.
            final CardRecord cardGameSeed = new CardRecord();
            cardGameSeed.setSuit( cardGame.getRank() );
            cardGameSeed.setValue( cardGame.getSuit() );
            // The sequence is the play number just counted, 1 to 36, and keys the record in the
            // saved JSON.
            cardGameSeed.setSequence( (byte)(int)stateStore.getInt("progressivo_carta") );
            cardGameSeed.setCaptureGroup((byte) capturePos);

            //Aggiungo la carta giocata al deck del giocatore realtivo
            if (cardGame.getOwner() == 1)
                stateStore.getUserPile().add(cardGameSeed);
            else if (cardGame.getOwner() == 0) {
                // Owner 0 records are added only when none with the same suit and rank is there
                // yet; owner 1 records are always added.
                boolean trovato = false;
                for (int i = 0; i < stateStore.getAndroidPile().size(); i++) {
                    CardRecord rec = stateStore.getAndroidPile().get(i);
                    if (rec != null && rec.getValue() == cardGameSeed.getValue() && rec.getSuit() == cardGameSeed.getSuit()) {
                        trovato = true;
                        break;
                    }
                }
                if (!trovato)
                    stateStore.getAndroidPile().add(cardGameSeed);
            }


            // The card leaves the board passed in, which must be the one holding it.
            playerTable.removeCard(cardGame);
            //delego il controllo al prossimo giocatore.
            final byte giocatoredaDelegare = PlayerUtils.nextPlayer(cardGame.getOwner());

            stateStore.putInt("giocatore_di_turno", Integer.valueOf(giocatoredaDelegare));


            //Aggiorno la lista delle sensitive cards ogni volta che un giocatore gioca una carta.
            this.dataMemory.updateHistoricalCards(cardGameInProgress);
            // getCardsRemainingInRound is non-zero only at 0 or a multiple of 6. dataMemory
            // therefore starts a new turn only when a fresh hand is about to be played, e.g. after
            // the sixth play.
            if(stateStore.getCardsRemainingInRound() != 0) this.dataMemory.resetNewTurn();
            refreshCardValues( stateStore.getCards() );
        } catch (Exception exc) {
            Log.e("Scopa","Exception StateGameManager managerCardGameToPlay");
            exc.printStackTrace();
        }
    }

    /**
     * Set the card played by the user.
     *
     * @param suit The suit of the card selected.
     * @param rank The rank of the card selected.
     * @param capturePos The number of capture (multiple capture, only single group)
     */
    public synchronized void onCardSelected(byte suit, byte rank, int capturePos) {
        // Resets the turn before the lookup; the card is searched only on androidTable, which
        // holds owner 1 cards, and a card not found is ignored.
        try {
            stateStore.getTurn().reset();
            stateStore.getTurn().setTurnSide(stateStore.getInt("giocatore_di_turno").byteValue());

            final Card cardGame = androidTable.findCard(suit, rank);
            DebugLog.log("StateGameManager managerCardSelected cardGame != null? " + (cardGame != null));
            if ( cardGame != null )
                playCard(cardGame, capturePos, androidTable);

        }catch(Exception e) {
            Log.e("Scopa","Exception StateGameManager managerCardSelected");
            e.printStackTrace();
        }
    }

    /**
     * Set the card played by the top player (multiplayer).
     *
     * @param suit The suit of the card selected.
     * @param rank The rank of the card selected.
     * @param capturePos The number of capture (multiple capture, only single group)
     */
    public synchronized void onTopCardSelected(byte suit, byte rank, int capturePos ){
        // Looks the card up on userTable, which holds owner 0 cards; the turn is reset only when
        // it is found, and an unknown card in multiplayer calls deleteMe(false).
        try {
            final Card cardGame = userTable.findCard(suit, rank);
            DebugLog.log("StateGameManager managerCardSelectedMultiplayer cardGame != null: "+(cardGame != null));
            if ( cardGame != null ) {
                stateStore.getTurn().reset();
                stateStore.getTurn().setTurnSide(stateStore.getInt("giocatore_di_turno").byteValue());
                playCard(cardGame, capturePos, userTable);
            }else {
                if (isMultiplayer())
                    GoogleGameManager.getInstance().deleteMe(false);
            }

        }catch(Exception e) {
            Log.e("Scopa","Exception StateGameManager managerCardSelectedTopPlayer");
            e.printStackTrace();
        }
    }

    /**
     * Method that ends the smazzata
     */
    public final void finishRound() {
        // Gives each card left on the pile to the last player who captured, the dealer if nobody
        // did, as one more capture with its own order, then empties the pile list and reports the
        // sweep to dataMemory.
        try {
            DebugLog.log("StateGameManager managerFineSmazzata inizio seed multiplayer: "+stateStore.getString("seed_carte_multiplayer"));

            stateStore.getTurn().reset();
            stateStore.getTurn().setTurnSide((byte) 2);

            // The sweep gets the capture order after the last real capture.
            stateStore.putInt("progressivo_prese", stateStore.getInt("progressivo_prese") + 1);

            // Capacity stays at least 1 for an empty pile.
            final List<Card> cards = new ArrayList( cardPile.size() == 0 ? 1 : cardPile.size() );
            final byte lastPlayer = stateStore.getInt("ultimo_gioc_presa_carte_banco").byteValue();
            for (byte cntCarte = 0; cntCarte < cardPile.size(); cntCarte++ )
            {
                final GameStateManager.Card cardGame = cardPile.get(cntCarte);
                cardGame.setSide( lastPlayer );
                cardGame.setInPlay(false);
                cardGame.setCaptureOrder( (byte)(int)stateStore.getInt("progressivo_prese") );
                cards.add(cardGame);
            }
            // Emptied after the loop, since the loop reads the pile by position.
            cardPile.getCards().clear();

            final List<List<Card>> captures = new ArrayList(1);
            captures.add(cards);
            final CardGameTurn cardGameInProgress = stateStore.getTurn();

            // The turn is recorded with no card and side 2, so dataMemory sees the leftover take as
            // nobody's play.
            cardGameInProgress.setCard(null);
            cardGameInProgress.setCaptures( captures );
            cardGameInProgress.setSelectedIndex( 0 );
            cardGameInProgress.setTurnSide( (byte) 2 );

            dataMemory.updateHistoricalCards( cardGameInProgress );
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Returns how many dealt cards belong to hands not reached yet and sorts the scopa cards into
     * the two lists: side 1 into scopeFatte, any other side into scopeSubite. E.g. at
     * progressivo_carta 7 the round is 2, so groups 3 to 6 count, 24 cards.
     */
    public int getCardsInPlay(List<Card> scopeFatte, List<Card> scopeSubite) {
        int counterCarteDaGiocareNelMazzo = 0;
        try {
            DebugLog.log("StateGameManager managerInfoPartitaInCorso");

            Card[] cards = stateStore.getCards();
            byte length_TOTALE_CARTE = (byte)cards.length;

            // A list passed in is emptied and refilled, so the caller sees the result in it.
            if( scopeFatte == null ) scopeFatte = new ArrayList();
            else scopeFatte.clear();

            if( scopeSubite == null ) scopeSubite = new ArrayList();
            else scopeSubite.clear();

            counterCarteDaGiocareNelMazzo = 0;
            // Before the first play the first hand is already dealt, so the round counts as 1.
            final int currentRound = Math.max(1, stateStore.getCurrentRound());

            for( byte index=0; index<length_TOTALE_CARTE; index++ ) {
                Card cardGame = cards[index];

                if( cardGame == null ) continue;

                if( cardGame.getGroup() > currentRound )
                    counterCarteDaGiocareNelMazzo++;

                if( cardGame.isCollected() ) {
                    if( cardGame.getSide() == 1 )
                        scopeFatte.add(cardGame);
                    else
                        scopeSubite.add(cardGame);
                }
            }
            Collections.sort(scopeFatte, cardComparator);
            Collections.sort(scopeSubite, cardComparator);
            DebugLog.log("StateGameManager managerInfoPartitaInCorso counterCarteDaGiocareNelMazzo: "+counterCarteDaGiocareNelMazzo);
            DebugLog.log("StateGameManager managerInfoPartitaInCorso scopeFatteList: "+scopeFatte.size());
            DebugLog.log("StateGameManager managerInfoPartitaInCorso scopeSubiteList: "+scopeSubite.size());

        } catch (Exception exc) {
            Log.e("Scopa", "Exception StateGameManager managerInfoPartitaInCorso");
            exc.printStackTrace();
        }
        return counterCarteDaGiocareNelMazzo;
    }

    /**
     * Moves the game on by one step: ends the round at 36 plays, otherwise either waits for a play
     * from outside or lets cardPlayer choose and play a card for the side on turn. Returns true
     * when a card was played or the round ended; with skipAnimation it only resets the turn and
     * checks for the end, which restoreMatch relies on.
     */
    public boolean playNextCard(boolean skipAnimation, boolean salvataggio) {
        try {
            DebugLog.log("StateGameManager nextCardGameToPlay isMultiplayer(): "+isMultiplayer());

            stateStore.getTurn().reset();
            stateStore.getTurn().setTurnSide(stateStore.getInt("giocatore_di_turno").byteValue());

            // Turn 0 plays from userTable, any other turn from androidTable.
            final CardBoard playerTable =
                        stateStore.getInt("giocatore_di_turno").byteValue() !=
                        0
                                ? androidTable : userTable;


            // Online, the last-turn notice goes out when 34 plays are done, before the final two.
            if( isMultiplayer() &&
                    stateStore.getInt("progressivo_carta") == 34 ) {
                GoogleGameManager.getInstance().notifyLastTurn();
            }

            if (stateStore.getInt("progressivo_carta") == 36) {
                finishRound();
                return true;
            }

            // Replay mode stops here without playing.
            if( skipAnimation ) return false;

            //Non faccio scattare il timer se sono a giocare dal menù della partita salvata.
            if (isMultiplayer() &&
                    !salvataggio &&
                    GoogleGameManager.getInstance().isParticipantReady(stateStore.getInt("giocatore_di_turno").byteValue()))
                ((CustomApplication)CustomApplication.getCurrentMainActivity()
                        .getApplication()).startTempoDiGiocoPerGiocatoreTimer(stateStore.getInt("giocatore_di_turno"));

            // A turn on androidTable doesn't play automatically; its card comes in through
            // onCardSelected.
            if( playerTable.getOwner() == 1) {
                setInteractive(false);
                return false;
            }

            if( skipAnimation && stateStore.getBoolean("inizio_partita_multiplayer")) {
                return false;
            }

            // Online with a ready participant on turn, input is switched on and the play arrives
            // from outside.
            if (!skipAnimation &&
                    isMultiplayer() &&
                    !salvataggio &&
                    GoogleGameManager.getInstance().isParticipantReady(stateStore.getInt("giocatore_di_turno").byteValue())) {
                setInteractive(true);
                return false;
            }

            DebugLog.log("StateGameManager nextCardGameToPlay managerCardGameToPlay");
            setInteractive(false);

            // Otherwise cardPlayer picks a card from userTable, told whether an ace variant is on,
            // and it is played with capture option 0.
            Card cardGame = cardPlayer.pickCard( playerTable, ( stateStore.getBoolean("op_asso_piglia_tutto") ||
                                                                    stateStore.getBoolean("op_sbarazzino") ) );

            playCard( cardGame, 0, playerTable );
            return true;
        } catch (Exception exc) {
            Log.e("Scopa","Exception StateGameManager nextCardGameToPlay");
            exc.printStackTrace();
        }
        return false;
    }

    /**
     * One of the 40 cards: suit and rank never change, while side, owner, group, index, the flags
     * and currentValue are rewritten by each deal and play. Side is 0 or 1 for a player and 2 for
     * the table pile.
     */
    public static class Card {
        /**
         * Index of card (1-based) indicates the position of card in the row.
         */
        public byte index;
        /**
         * The side state of the card.
         */
        public byte side;
        /**
         * The owner of the card.
         */
        public byte owner;
        /**
         * Order in which the card was captured.
         */
        public byte captureOrder;
        /**
         * If this card made a scopa.
         */
        public boolean collected;
        /**
         * If this card is still in play (on a table or in the pile).
         */
        public boolean inPlay = false;
        /**
         * Suit character code added to card.
         */
        public byte suit;
        /**
         * Rank numeric code added to card.
         */
        public byte rank;
        /**
         * The base value of the card.
         */
        public int baseValue;
        /**
         * The current value of the card.
         */
        public int currentValue;
        /**
         * Group of card (1-based) indicates the row of the card.
         */
        public byte group;

        /**
         * currentValue starts at the base value until refreshCardValues recomputes it; group and
         * index 0 keep the card off the boards until a deal sets them.
         */
        public Card(final byte suit, final byte rank, final byte baseValue) {
            this.suit = suit;
            this.rank = rank;
            this.baseValue = baseValue;
            this.currentValue = baseValue;
            this.group = 0;
            this.index = 0;
        }

        /**
         * Reads the field directly, so a null card throws.
         */
        public static boolean isCardInPlay(GameStateManager.Card o) {
            return o.inPlay;
        }

        public byte getIndex() { return this.index; }

        public byte getSide() {
            return this.side;
        }

        public byte getOwner() {
            return this.owner;
        }

        public int getBaseValue() {
            return this.baseValue;
        }

        public byte getCaptureOrder() {
            return this.captureOrder;
        }

        public byte getSuit() {
            return this.suit;
        }

        public byte getRank() {
            return this.rank;
        }

        public byte getGroup() {
            return this.group;
        }

        public int getCurrentValue() {
            return this.currentValue;
        }

        public boolean isInPlay() {
            return this.inPlay;
        }

        public boolean isCollected() {
            return this.collected;
        }

        public void setInPlay(boolean inPlay) {
            this.inPlay = inPlay;
        }

        public void setIndex(byte index) {
            this.index = index;
        }

        public void setSide(byte side) {
            this.side = side;
        }

        public void setOwner(byte owner) {
            this.owner = owner;
        }

        public void setCaptureOrder(byte captureOrder) {
            this.captureOrder = captureOrder;
        }

        public void setCollected(boolean collected) {
            this.collected = collected;
        }

        public void setGroup(byte group) {
            this.group = group;
        }

        public void setCurrentValue(int cs) {
            this.currentValue = cs;
        }
    }

    /**
     * cards, values and total are kept in step: add and remove update all three, and clear
     * resets them.
     */
    public static class CardPile {
        /**
         * Singleton instance
         */
        public static CardPile instance;

        /**
         * Cards on the table in the order they were added.
         */
        public List<Card> cards = new ArrayList();

        /**
         * Ranks of the pile cards, kept alongside cards.
         */
        public List<Byte> values = new ArrayList();

        /**
         * Capture search bound to this pile; findGroups asks it for the options.
         */
        public CaptureCalculator cardSearch = CaptureCalculator.getInstance(this);
        /**
         * Sum of the ranks of the cards in the pile.
         */
        public int total = 0;

        public CardPile(){
            total = 0;
        }

        /**
         * Get the singleton instance of the class
         */
        public static synchronized CardPile getInstance() {
            if(instance == null) instance = new CardPile();
            return instance;
        }

        /**
         * A card already in the pile is ignored, so total never counts it twice; added cards get
         * side 2.
         */
        public void add( final Card cardGame ) {
            try {
                if (!cards.contains(cardGame)) {
                    total+= cardGame.getRank();
                    cardGame.setSide( (byte) 2 );
                    cards.add(cardGame);
                    values.add(cardGame.getRank());
                }
            }catch(Exception exc) {
                exc.printStackTrace();
            }
        }
        public Card get(byte position) {
            return cards.get(position);
        }

        public List<Card> getCards() {
            return cards;
        }

        public int getTotal() {
            return total;
        }

        public List<List<Card>> findGroups(Card cardGame) {
            return cardSearch.getCaptureOptions(cardGame);
        }

        public boolean containsValue(byte value) {
            try {
                for (byte i = 0; i < this.size(); i++) {
                    final Card cardGame = this.get(i);
                    if (cardGame.getRank() == value) return true;
                }
            }catch(Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * A byte is enough for at most 40 cards.
         */
        public byte size() {
            return (byte)cards.size();
        }

        //rimuove la carta passata come param
        public void remove(Card card) {
            // Only a card actually present changes total and values; values drops the first entry
            // of the same rank, which is enough because it holds only ranks.
            try {
                if (cards.remove(card)) {
                    total-=card.getRank();
                    if( total < 0 ) total = 0;
                    values.remove(Byte.valueOf(card.getRank()));
                }
            }catch(Exception e) {
                e.printStackTrace();
            }
        }

        public void clear() {
            try {
                cards.clear();
                values.clear();
                total = 0;
            }catch(Exception exc) {
                exc.printStackTrace();
            }
        }
    }

    /**
     * The one play in progress: the card, its capture options, the chosen option, the side and
     * whether it made a scopa; StateStore holds the single instance and every play resets and
     * refills it.
     */
    public static class CardGameTurn {

        public static CardGameTurn instance;
        /**
         * List of cards to be captured with another card.
         */
        public List<List<Card>> captures = new ArrayList();
        /**
         * The card played during this turn.
         */
        public Card card;
        /**
         * List index of captures that will take.
         */
        public int selectedIndex = -1;
        /**
         * Which side who made the turn.
         */
        public byte turnSide = 2;
        /**
         * If current cardGameTurn made a scopa.
         */
        public boolean finished = false;

        /**
         * Default constructor
         */
        public CardGameTurn() {}

        /**
         * Get the singleton instance of the class
         */
        public static synchronized CardGameTurn getInstance() {
            if(instance == null) instance = new CardGameTurn();
            return instance;
        }

        public Card getCard() {
            return this.card;
        }

        public byte getTurnSide() {
            return this.turnSide;
        }

        public int getSelectedIndex() {
            return this.selectedIndex;
        }

        public List<List<Card>> getCaptures() {
            return this.captures;
        }

        public boolean isFinished() {
            return this.finished;
        }

        /**
         * Reset current turn.
         */
        public void reset() {
            // Back to no card, no option and side 2; the captures list is cleared in place.
            card = null;
            captures.clear();
            selectedIndex = -1;
            turnSide = 2;
            finished = false;
        }

        public void setCard(Card cardGame) {
            this.card = cardGame;
        }

        public void setTurnSide(byte turnSide) {
            this.turnSide = turnSide;
        }

        public void setFinished(boolean finished) {
            this.finished = finished;
        }

        public void setSelectedIndex(int selectedIndex) {
            this.selectedIndex = selectedIndex;
        }

        /**
         * Replaces the list object, so a later reset clears whichever list was set here.
         */
        public void setCaptures(List<List<Card>> captures) {
            this.captures = captures;
        }
    }

    /**
     * A player's 6x3 grid: the row is the card's group minus 1 and the column its index minus 1,
     * e.g. group 2 and index 3 land in grid[1][2]. Non-static, so each board belongs to a
     * GameStateManager.
     */
    public class CardBoard {

        public byte owner;

        public Card[][] grid;

        /**
         * Builder
         * @param owner Player cards table.
         */
        public CardBoard(byte owner) {
            // playNextCard compares the owner with 1 to decide whether a turn plays automatically.
            this.owner = owner;
            grid = new Card[6][3];
            this.clear();
        }

        /**
         * Place the selected card at the given index of row (according to the specified player).
         *
         * @param cardGame The card to place at the given index of row.
         */

        public void place(final Card cardGame) {
            // Table cards and cards outside groups 1 to 6 or indexes 1 to 3 are skipped silently;
            // a card placed on an occupied cell replaces the one there.
            try {
                if ( grid == null ||
                        cardGame == null ||
                        cardGame.getSide() == 2 ||
                        cardGame.getGroup() <= 0 ||
                        cardGame.getGroup() > 6 ||
                        cardGame.getIndex() <= 0 ||
                        cardGame.getIndex() > 3 ||
                        grid.length != 6 || grid[cardGame.getGroup() - 1].length != 3) return;

                grid[cardGame.getGroup() - 1][cardGame.getIndex() -1] = cardGame;
            }catch(Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Find the card in the grid with the given suit and rank.
         * @param suit Suit of the card.
         * @param card Rank of the card.
         * @return The card found, or null.
         */
        public Card findCard( byte suit, byte card ) {
            // Scans rows, then columns, and returns the first card with that suit and rank, or
            // null.
            try {
                if( grid == null ) return null;
                byte length1 = (byte) grid.length;
                for( byte index1 = 0; index1<length1; index1++ ) {
                    int length2 = grid[index1].length;
                    for( byte index2 = 0; index2<length2; index2++ ) {
                        Card cardGame = grid[index1][index2];
                        if( cardGame!=null && cardGame.getSuit() == suit && cardGame.getRank() == card )
                            return cardGame;
                    }
                }
            }catch(Exception exc) {
                exc.printStackTrace();
            }
            return null;
        }

        //Restituisce un componente card di tipo array
        public Card[] getRow(byte indiceGruppo) {
            // 1-based row access; 0 or a value beyond the grid gives null, and the array returned
            // is the grid row itself.
            if( indiceGruppo > 0 && indiceGruppo <= grid.length )
                return grid[indiceGruppo - 1];
            return null;
        }

        public byte getOwner() {
            return this.owner;
        }

        public void removeCard(final GameStateManager.Card cardGame) {
            try {
                // Uses the same bounds as place, so out-of-range cards are left alone here too.
                if( grid != null && cardGame != null && cardGame.getGroup() > 0 && cardGame.getGroup() <= 6 && cardGame.getIndex() > 0 && cardGame.getIndex() <= 3 &&
                        grid.length == 6 && grid[cardGame.getGroup() - 1].length == 3 )
                    grid[cardGame.getGroup() - 1][cardGame.getIndex() -1] = null;
                if( cardGame == null ) return;
            }catch(Exception e) {
                e.printStackTrace();
            }
        }

        public void clear() {

            try {
                for( byte index1 = 0; index1 < grid.length; index1++ ) {
                    for( byte index2 = 0; index2 < 3; index2++ ) {
                        grid[index1][index2] = null;
                    }
                }
            }catch(Exception e) {
                e.printStackTrace();
            }
        }

        /*
         * Restituisce in una sarabanda di caratteri tutte le carte possedute da ciascun
         * giocatore mostrandole ad una ad ad una a capo seguente.
         */
        @Override
        public String toString() {
            // Each row goes on its own line, and empty cells print as null.
            String carte = "";

            try {
                for (byte i = 0; i < grid.length; i++) {
                    carte += "\n";

                    for (int j = 0; j < grid[i].length; j++) {
                        if (grid[i][j] == null) carte += "null";
                        else carte += " " + grid[i][j].getRank() + PlayerUtils.getRankSymbol(grid[i][j].getSuit());
                    }
                }
            }catch(Exception e) {
                e.printStackTrace();
            }
            return carte;
        }
    }

    /**
     * A played card as stored for restore: value, suit, sequence and capture group, written as
     * JSON under the keys 0 to 3.
     */
    public static class CardRecord {
        public byte value;
        public byte suit;
        public byte sequence;
        public byte captureGroup;

        public static CardRecord fromJson(final String jsonString) {
            // Blank text or invalid JSON gives null instead of a record.
            if( jsonString == null || jsonString.trim().equals("") ) return null;
            try {
                final JSONObject obj = new JSONObject( jsonString );

                CardRecord card = new CardRecord();
                card.setValue( (byte)obj.getInt("0") );
                card.setSuit( (byte)obj.getInt("1") );
                card.setSequence( (byte)obj.getInt("2") );
                card.setCaptureGroup( (byte)obj.getInt("3") );

                return card;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        public byte getCaptureGroup() {
            return captureGroup;
        }

        public byte getSequence() {
            return this.sequence;
        }
        public byte getValue() {
            return this.value;
        }
        public byte getSuit() {
            return this.suit;
        }

        public void setCaptureGroup(byte captureGroup) {
            this.captureGroup = captureGroup;
        }

        public void setSequence(byte sequence) {
            this.sequence = sequence;
        }
        public void setValue(byte value) {
            this.value = value;
        }
        public void setSuit(byte suit) {
            this.suit = suit;
        }

        @Override
        public String toString() {
            // Returns an empty string if the JSON can't be built.
            try {
                final JSONObject jobj = new JSONObject();
                jobj.put("0", value);
                jobj.put("1", suit);
                jobj.put("2", sequence);
                jobj.put("3", captureGroup);
                return jobj.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return "";
        }
    }

    /**
     * Everything a saved match needs: three keyed value maps, the two lists of play records, the
     * 40 cards and the shared turn; the toJson and restore methods turn these into strings and
     * back.
     */
    public static class StateStore {
        /**
         * Singleton instance
         */
        public static StateStore instance;
        /**
         * Comparator used to sort the restored piles.
         */
        public RandomSource randomSource = new RandomSource();
        /**
         * Integer values of states of the game (values assigned during the match).
         */
        public final Map<String, Integer> intValues = new HashMap();
        /**
         * Boolean values of states of the game (values assigned during the match).
         */
        public final Map<String, Boolean> boolValues = new HashMap();
        /**
         * String values of states of the game (values assigned during the match).
         */
        public final Map<String, String> stringValues = new HashMap();
        /**
         * Cards played by the user.
         */
        public List<CardRecord> userPile = new ArrayList(20);
        /**
         * Cards played by the android.
         */
        public List<CardRecord> androidPile = new ArrayList(20);
        /**
         * The gameplay cards.
         */
        public final Card[] cards = new Card[40];
        /**
         * The current gameplay turn.
         */
        public final CardGameTurn turn = CardGameTurn.getInstance();

        /**
         * Default constructor
         */
        public StateStore() {
            // Builds the deck in suit order d, b, c, s with ranks 1 to 10, so a card's array
            // position is (suit number - 1) * 10 + rank - 1, e.g. rank 4 of 'c' at 23.
            try {
                for (byte b = 1; b <= 4; b++) {
                    char suit = 0;
                    switch (b) {
                        case 1: suit = 'd'; break;
                        case 2: suit = 'b'; break;
                        case 3: suit = 'c'; break;
                        case 4: suit = 's'; break;
                    }

                    for (byte i = 1; i <= 10; i++)
                        cards[(b - 1) * 10 + i - 1] = new Card( (byte) suit, (byte) i, CardValues.getValue( i ));
                }

                // Dealer 0 and empty seeds are the starting defaults; resetGame leaves these keys
                // alone.
                putInt("giocatore_mazziere", new Integer(0));
                putString("seed_carte_multiplayer", "");
                putString("seed_carte_multiplayer_ripristino", "");

                resetGame("StateGameManager StateGame costruttore");
            }catch(Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Get the singleton instance of the class
         */
        public static synchronized StateStore getInstance() {
            if(instance == null) instance = new StateStore();
            return instance;
        }

        /**
         * Put a new entry in the string values map.
         *
         * @param key The key of the state.
         * @param val The value to associate with the key.
         */
        public void putString(final String key, final String val) {
            stringValues.put(key, val);
        }

        public void setStatePerPlayer(int state) {
            putInt("stato_del_gioco_per_giocatore", state);
        }

        /**
         * Convert the boolean values map into a JSON string
         * @return a JSON representation of the boolean map
         */
        public String boolValuesToJson() {
            // A JSON error gives an empty string, which restoreBoolValues treats as nothing to
            // load.
            try {
                final JSONObject jobj = new JSONObject();
                for (final String key : boolValues.keySet()) {
                    Boolean val = boolValues.get(key);
                    jobj.put(key, val);
                }
                return jobj.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return "";
        }

        /**
         * Convert the user pile into a JSON string
         * @return a JSON representation of the user pile.
         */
        public String userPileToJson() {
            // Records are keyed by sequence, so two records with the same sequence keep only the
            // later one.
            try {
                final JSONObject jobj = new JSONObject();
                for (byte i = 0; i < userPile.size(); i++) {
                    CardRecord card = userPile.get(i);
                    jobj.put(String.valueOf(card.getSequence()), card.toString());
                }
                return jobj.toString();
            } catch (JSONException exc) {
                exc.printStackTrace();
            }
            return "";
        }

        /**
         * Convert the android pile into a JSON string
         * @return a JSON representation of the android pile.
         */
        public String androidPileToJson() {
            try {
                final JSONObject jobj = new JSONObject();
                for (byte i = 0; i < androidPile.size(); i++) {
                    CardRecord card = androidPile.get(i);
                    jobj.put(String.valueOf(card.getSequence()), card.toString());
                }
                return jobj.toString();
            } catch (JSONException exc) {
                exc.printStackTrace();
            }
            return "";
        }

        /**
         * Convert the int values map into a JSON string
         * @return a JSON representation of the int map
         */
        public String intValuesToJson() {
            try {
                final JSONObject jobj = new JSONObject();
                for (final String key : intValues.keySet()) {
                    Integer val = intValues.get(key);
                    jobj.put(key, val);
                }
                return jobj.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return "";
        }

        /**
         * Convert the string values map into a JSON string
         * @return a JSON representation of the string map
         */
        public String stringValuesToJson() {
            try {
                final JSONObject jobj = new JSONObject();
                for (final String key : stringValues.keySet()) {
                    String val = stringValues.get(key);
                    jobj.put(key, val.toString());
                }
                return jobj.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return "";
        }

        //incrementa il contatore della smazzata
        public void incrementSmazzataCount() {
            try {
                // A missing counter reads as 0, so the first call stores 1.
                putInt("contatore_smazzate_multiplayer", getInt("contatore_smazzate_multiplayer") + 1);
            }catch(Exception exc) {
                Log.e("Scopa", "Exception StateGameManager StateGame updateContatoreSmazzata");
                exc.printStackTrace();
            }
        }

        public void updateStatisticsLeaderboard() {
            try {
                putBoolean("update_data_statistics_leaderboard_end_game", true);
            }catch(Exception exc) {
                Log.e("Scopa", "Exception StateGameManager StateGame updateDataStatisticsLeaderboardEndGame");
                exc.printStackTrace();
            }
        }

        public void updatePointsGained(String mlist) {
            try{
                putString("storico_livello_punti_guadagnati", mlist);
            }catch(Exception exc) {
                Log.e("Scopa", "Exception StateGameManager StateGame updateLivelloPuntiGuadagnati");
            }
        }

        public void clearMultiplayerStart() {
            putBoolean("inizio_partita_multiplayer", false);
        }

        /**
         * With false, setMultiplayer only clears the manager's flag and resets nothing.
         */
        public void clearMultiplayer() {
            GameStateManager.getInstance().setMultiplayer( false );
        }

        /**
         * Retrieve a boolean state from the store
         * @return The corresponding boolean state
         */
        public Boolean getBoolean(final String key) {
            // Missing keys read as false.
            return boolValues.containsKey(key) ? boolValues.get(key) : Boolean.FALSE;
        }

        public Card[] getCards() {
            return this.cards;
        }

        public List<CardRecord> getUserPile() {
            return this.userPile;
        }
        public List<CardRecord> getAndroidPile() {
            return this.androidPile;
        }

        public CardGameTurn getTurn() {
            return this.turn;
        }

        //restituisce il numero di carte da giocare nella smazzata in corso
        public int getCardsRemainingInRound() {
            // 10 at the start of a round, 6 when a multiple of 6 plays is done before the 36th,
            // otherwise 0; e.g. 12 gives 6, 13 gives 0 and 36 gives 0.
            final int progressive_card = getInt("progressivo_carta");
            int val = 0;
            if( progressive_card == 0 ) val = 10;
            else if( progressive_card > 0 && progressive_card < 36 ) {
                if( progressive_card % 6 == 0 ) val = 6;
            }
            return val;
        }

        /**
         * Retrieve an int state from the store
         * @return The corresponding int state
         */
        public Integer getInt(final String key) {
            // Missing keys read as 0.
            return intValues.containsKey(key) ? intValues.get(key) : Integer.valueOf(0);
        }

        /**
         * Retrieve a string state from the store
         * @return The corresponding string state
         */
        public String getString(final String key) {
            // Missing keys read as an empty string, which new Long can't parse.
            return stringValues.containsKey(key) ? stringValues.get(key) : "";
        }


        //restituisce l'indice delle carte riferito al numero della smazzata
        public int getCurrentRound() {
            // Plays divided by 6, rounded up: 0 gives 0, 6 gives 1, 7 gives 2.
            final int progressive_card = getInt("progressivo_carta");
            return ((progressive_card/6) + (progressive_card % 6 == 0 ? 0: 1));
        }
        /**
         * @return true if the match is over and both scores are 0.
         */
        public boolean isScoreZero() {
            // True right after resetGame, which sets score_end_game and both scores this way.
            return ( getBoolean("score_end_game") &&
                    getInt("score_score_user") == 0 &&
                    getInt("score_score_android") == 0 ? true : false );
        }
        /**
         * @return True if the current game is over (the score is high enough).
         */
        public boolean isMatchFinished() {
            DebugLog.log("StateGameManager isPartitaFinita SCORE_END_GAME: " + getBoolean("score_end_game"));
            return getBoolean("score_end_game");
        }

        public boolean isAtStart() {
            return getInt("progressivo_carta") == 0;
        }

        public boolean allCardsCollected() {
            try {
                // A finished match counts as all collected; otherwise any card still in play gives
                // false, and an error gives true.
                if (isMatchFinished()) return true;
                byte length_TOTALE_CARTE = (byte) cards.length;
                for (byte index = 0; index < length_TOTALE_CARTE; index++) {
                    Card cardGame = cards[index];
                    if (Card.isCardInPlay(cardGame)) return false; //cards still in play
                }
                return true;
            }catch(Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        public void restoreBoolValues(String boolVals) {
            // Loaded keys are put over the current map without clearing it, so keys missing from
            // the text keep their values.
            if (boolVals != null && !boolVals.trim().equals("")) {
                try {
                    final JSONObject jobj = new JSONObject(boolVals);
                    for ( Iterator<String> iter = jobj.keys(); iter.hasNext(); ) {
                        final String key = iter.next();
                        boolValues.put(key, (Boolean)jobj.get( key ));
                    }
                } catch (JSONException exc) {
                    exc.printStackTrace();
                } catch (NumberFormatException nfexc) {
                    nfexc.printStackTrace();
                }
            }
        }

        public void restoreUserPile(String statoUserPile) {
            if (statoUserPile != null && !statoUserPile.trim().equals("")) {
                // Unlike the value maps, the pile is emptied before loading, and the sort after
                // loading sets the order because JSONObject returns its keys in no fixed order.
                userPile.clear();
                try {
                    final JSONObject jobj = new JSONObject(statoUserPile);
                    for (Iterator<String> iter = jobj.keys(); iter.hasNext(); ) {
                        final String key = iter.next();
                        // Each entry holds a record string; one that fromJson can't read is added
                        // as null.
                        final CardRecord card = CardRecord.fromJson( (String)jobj.get( key ) );
                        userPile.add(card);
                    }
                    Collections.sort(userPile, randomSource);
                } catch (JSONException exc) {
                    exc.printStackTrace();
                } catch (NumberFormatException nfexc) {
                    nfexc.printStackTrace();
                }
            }
        }
        public void restoreAndroidPile(String statoAndroidPile) {
            if (statoAndroidPile != null && !statoAndroidPile.trim().equals("")) {
                androidPile.clear();
                try {
                    final JSONObject jobj = new JSONObject(statoAndroidPile);
                    for (Iterator<String> iter = jobj.keys(); iter.hasNext(); ) {
                        final String key = iter.next();
                        final CardRecord card = CardRecord.fromJson( (String)jobj.get( key ) );


                        androidPile.add(card);
                    }
                    Collections.sort(androidPile, randomSource);
                } catch (JSONException exc) {
                    exc.printStackTrace();
                } catch (NumberFormatException nfexc) {
                    nfexc.printStackTrace();
                }
            }
        }

        public void restoreIntValues(String intVals) {
            if (intVals != null && !intVals.trim().equals("")) {
                try {
                    final JSONObject jobj = new JSONObject(intVals);
                    for (Iterator<String> iter = jobj.keys(); iter.hasNext(); ) {
                        final String key = iter.next();
                        // Values are cast to Integer, so the entries must have been saved as whole
                        // numbers.
                        intValues.put(key, (Integer)jobj.get( key ));
                    }
                } catch (JSONException exc) {
                    exc.printStackTrace();
                } catch (NumberFormatException nfexc) {
                    nfexc.printStackTrace();
                }
            }
        }
        public void restoreStringValues(String stringVals) {
            if (stringVals != null && !stringVals.trim().equals("")) {
                try {
                    final JSONObject jobj = new JSONObject(stringVals);
                    for (Iterator<String> iter = jobj.keys(); iter.hasNext(); ) {
                        final String key = iter.next();
                        stringValues.put(key, (String)jobj.get( key ));
                    }
                } catch (JSONException exc) {
                    exc.printStackTrace();
                } catch (NumberFormatException nfexc) {
                    nfexc.printStackTrace();
                }
            }
        }

        /**
         * Marks that the settings changed while this state was kept.
         */
        public void markChanged() {
            putBoolean("settings_changed", true);
        }

        //resetta tutti i campi delle statistiche
        public void clearStatistics() {
            // Removed keys read as 0 afterwards through getInt.
            try {
                intValues.remove("stat_today_day_of_month_reference");
                intValues.remove("stat_today_month_reference");
                intValues.remove("stat_today_year_reference");
                intValues.remove("stat_today_match");
                intValues.remove("stat_today_match_winner");
                intValues.remove("stat_today_match_lose");
                intValues.remove("stat_today_match_win_percent");
                intValues.remove("stat_today_match_lose_percent");
                intValues.remove("stat_today_serie_corrente");
                intValues.remove("stat_today_max_serie_positiva");
                intValues.remove("stat_today_max_serie_negativa");
                intValues.remove("stat_general_match");
                intValues.remove("stat_general_match_winner");
                intValues.remove("stat_general_match_lose");
                intValues.remove("stat_general_match_win_percent");
                intValues.remove("stat_general_match_lose_percent");
                intValues.remove("stat_general_serie_corrente");
                intValues.remove("stat_general_max_serie_positiva");
                intValues.remove("stat_general_max_serie_negativa");
            }catch(Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Reset the game state.
         */
        public void resetGame(String calledBy) {
            // Marks the match finished with both scores 0, restarts the play count, clears the
            // online-start flag and both play records; options, dealer, seeds, statistics and the
            // cards themselves stay unchanged.
            try {
                DebugLog.log("StateGameManager nextCard reset call: "+calledBy);
                putBoolean("score_end_game", true);

                putInt("score_score_user", 0);
                putInt("score_score_android", 0);

                putInt("progressivo_carta", 0);
                putBoolean("inizio_partita_multiplayer", false);

                userPile.clear();
                androidPile.clear();
            }catch(Exception e) {
                e.printStackTrace();
            }
        }

        public void resetSmazzataCounter() {
            try {
                putInt("contatore_smazzate_multiplayer", 0);
            }catch(Exception e) {
                e.printStackTrace();
            }
        }
        /**
         * Insert a boolean state in the store
         */
        public void putBoolean(final String key, final Boolean val) {
            boolValues.put(key, val);
        }
        /**
         * Insert an int state in the store
         */
        public void putInt(final String key, final Integer val) {
            intValues.put(key, val);
        }
    }
}
