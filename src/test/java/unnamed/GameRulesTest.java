/*
 * Unit tests that drive the GameStateManager singleton directly. Before each test, a fresh match
 * is started and the card pile and both seats are emptied. The helpers card, onTable, inHand and
 * captured then lay out exactly the cards a case needs. Each test calls findGroups,
 * onCardSelected, the CardPlayer's choices, calculateScore or the JSON save and restore. It then
 * reads the outcome from named keys of the shared StateStore. Because the singleton outlives each
 * test, this reset is what keeps the tests apart.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The rules the game against the device rests on: captures, scoring, the device's choice of card
 * and the saved state's round trip.
 */
@RunWith(RobolectricTestRunner.class)
public class GameRulesTest {
    private GameStateManager game;
    private GameStateManager.StateStore state;

    @Before
    public void newMatch() {
        game = GameStateManager.getInstance();
        state = game.getStateStore();
        // Starting a match deals cards. Clearing the pile and both seats right after means only
        // the cards a test places are in play.
        game.startNewMatch(11, false, false, false, false, "test");
        game.getCardPile().clear();
        game.userTable.clear();
        game.androidTable.clear();
    }

    /** The card of that suit and rank; the deck is laid out 'd', 'b', 'c', 's'. */
    private GameStateManager.Card card(char suit, int rank) {
        // The 40 cards sit ten per suit, ranks 1 to 10. For example, 'c', 5 gives 2 * 10 + 5 - 1 =
        // 24, and 's', 10 gives 39.
        return state.getCards()["dbcs".indexOf(suit) * 10 + rank - 1];
    }

    private void onTable(GameStateManager.Card... cards) {
        for (GameStateManager.Card c : cards) {
            // Side and owner 2 mark a table card. Elsewhere in these tests, side 1 is the local
            // player's pile and side 0 is the device's.
            c.setSide((byte) 2);
            c.setOwner((byte) 2);
            c.setInPlay(true);
            game.getCardPile().add(c);
        }
    }

    /** Gives the cards to a seat's hand for the first hand (group 1), in order. */
    private void inHand(byte owner, GameStateManager.Card... cards) {
        for (int i = 0; i < cards.length; i++) {
            GameStateManager.Card c = cards[i];
            c.setOwner(owner);
            c.setSide(owner);
            c.setInPlay(true);
            c.setGroup((byte) 1);
            c.setIndex((byte) (i + 1));
            game.getPlayerTable(owner).place(c);
        }
    }

    @Test
    public void aCardTakesItsRankBeforeASumAndOffersEveryEqualChoice() {
        // With 5 on a table of 5, 2 and 3, the single 5 wins over the sum 2 + 3, so only one
        // option is offered.
        onTable(card('c', 5), card('b', 2), card('s', 3));
        List<List<GameStateManager.Card>> options = game.getCardPile().findGroups(card('d', 5));
        assertEquals(1, options.size());
        assertEquals(List.of(card('c', 5)), options.get(0));

        game.getCardPile().clear();
        // No single 5 is on the table, so both pairs that sum to 5 (1 + 4 and 2 + 3) come back as
        // separate options.
        onTable(card('b', 1), card('c', 4), card('s', 2), card('b', 3));
        options = game.getCardPile().findGroups(card('d', 5));
        assertEquals(2, options.size());
        assertTrue(options.get(0).size() == 2 && options.get(1).size() == 2);

        game.getCardPile().clear();
        // With only 2 and 3 on the table, the sum is the sole option.
        onTable(card('b', 2), card('c', 3));
        options = game.getCardPile().findGroups(card('d', 5));
        assertEquals(1, options.size());
        assertEquals(2, options.get(0).size());
    }

    @Test
    public void aPlayWithSeveralCapturesWaitsForTheChoiceThenTakesIt() {
        onTable(card('c', 5), card('b', 5));
        inHand((byte) 1, card('d', 5), card('s', 9), card('s', 8));
        // Turn key 1 puts the local player to move.
        state.putInt("giocatore_di_turno", 1);

        // A choice of -1 means no capture picked. With two fives on the table the play is held: no
        // card is counted, the table is unchanged and no index is selected.
        game.onCardSelected((byte) 'd', (byte) 5, -1);
        assertEquals(-1, state.getTurn().getSelectedIndex());
        assertEquals(0, (int) state.getInt("progressivo_carta"));
        assertEquals(2, game.getCardPile().size());

        // Choosing option 1 completes the play. One card is counted, one five leaves the table for
        // the local player's side and the turn passes to seat 0.
        game.onCardSelected((byte) 'd', (byte) 5, 1);
        assertEquals(1, (int) state.getInt("progressivo_carta"));
        assertEquals(1, game.getCardPile().size());
        // Equal options come in table order reversed: option 1 is the first card laid.
        assertSame(card('b', 5), game.getCardPile().get((byte) 0));
        assertEquals(1, card('c', 5).getSide());
        assertEquals(0, (int) state.getInt("giocatore_di_turno"));
    }

    @Test
    public void takingTheLastCardsOfTheTableIsAScopa() {
        onTable(card('c', 4));
        inHand((byte) 1, card('d', 4), card('s', 9), card('s', 8));
        state.putInt("giocatore_di_turno", 1);
        // The 4 takes the only table card, which empties the table, so the local player's scope
        // count goes to 1.
        game.onCardSelected((byte) 'd', (byte) 4, -1);
        assertEquals(1, (int) state.getInt("scope_utente"));
        assertTrue(card('d', 4).isCollected());
    }

    @Test
    public void theAceTakesTheWholeTableWithAssoPigliaTutto() {
        // With the option on, the ace sweeps 4 and 7, which don't sum to 1. The sweep empties the
        // table yet adds no scopa.
        state.putBoolean("op_asso_piglia_tutto", true);
        onTable(card('c', 4), card('b', 7));
        inHand((byte) 1, card('d', 1), card('s', 9), card('s', 8));
        state.putInt("giocatore_di_turno", 1);
        game.onCardSelected((byte) 'd', (byte) 1, -1);
        assertEquals(0, game.getCardPile().size());
        assertEquals(1, card('b', 7).getSide());
        assertEquals(0, (int) state.getInt("scope_utente"));
    }

    @Test
    public void theDeviceTakesTheWholeTableWhenItCan() {
        onTable(card('b', 3));
        inHand((byte) 0, card('s', 8), card('c', 3), card('b', 10));
        // The 3 of 'c' takes the lone 3 on the table, clearing it, so it is chosen over the 8 and
        // the 10.
        assertSame(card('c', 3), game.cardPlayer.pickCard(game.getPlayerTable((byte) 0), false));
    }

    @Test
    public void theDevicePlaysTheCardThatLeavesTheFewestWaysToSweepOverACapture() {
        // Taking the 2 leaves the 3 for any of four unseen threes; laying the 10 leaves 15, which no card sweeps.
        onTable(card('b', 2), card('s', 3));
        // chooseSafeCard is called directly, so the table and memory it reads are assigned by
        // hand, and the sensitive cards are refreshed before choosing.
        CardPlayer player = game.cardPlayer;
        player.table = game.getCardPile();
        player.dataMemory = DataMemoryForAllPlayers.getInstance();
        player.dataMemory.updateSensitiveCards();
        // The null marks an empty third slot in the hand. The table total passed in is 2 + 3 = 5.
        GameStateManager.Card[] hand = {card('c', 2), card('d', 10), null};
        assertSame(card('d', 10), player.chooseSafeCard(false, hand, game.getCardPile().getTotal(), false));
    }

    /** Every card captured: the local player takes the listed ones, the device the rest. */
    private void captured(String userCards) {
        // Resets every card to out of play, not collected and on the device's side 0. The listed
        // cards are then moved to side 1.
        for (GameStateManager.Card c : state.getCards()) {
            c.setInPlay(false);
            c.setCollected(false);
            c.setSide((byte) 0);
        }
        for (String c : userCards.split(" ")) {
            // Each entry is a suit letter and a rank. For example, "d10" is card('d', 10).
            card(c.charAt(0), Integer.parseInt(c.substring(1))).setSide((byte) 1);
        }
    }

    @Test
    public void theHandScoresCardsDenariSettebelloPrimieraScopeNapolaAndRebello() {
        state.putBoolean("op_napola", true);
        state.putBoolean("op_rebello", true);
        state.putInt("scope_utente", 2);
        state.putInt("scope_avversario", 1);
        // 21 cards: denari 1 to 7 and 10 (napola of 7, settebello, rebello), a 7 of every suit.
        captured("d1 d2 d3 d4 d5 d6 d7 d10 b7 c7 s7 b1 b2 b3 b4 c1 c2 c3 s1 s2 s3");
        // Points for the local player: cards 1 (21 of 40), denari 1 (8 of 10), settebello 1,
        // primiera 1, two scope 2, napola 7 (ace up to 7 of denari) and rebello 1, which makes 14.
        // The device scores only its one scopa.
        game.calculateScore();

        assertTrue(state.getBoolean("score_cards_user"));
        assertTrue(state.getBoolean("score_denier_user"));
        assertTrue(state.getBoolean("score_seven_beautiful_user"));
        assertTrue(state.getBoolean("score_primiera_user"));
        assertTrue(state.getBoolean("score_ten_beautiful_user"));
        assertEquals(7, (int) state.getInt("score_napola_user"));
        assertEquals(1 + 1 + 1 + 1 + 2 + 7 + 1, (int) state.getInt("score_score_user"));
        assertEquals(1, (int) state.getInt("score_score_android"));
        // 14 passes the target of 11 set in the setup, so the match is over.
        assertTrue(state.isMatchFinished());
    }

    @Test
    public void primieraNeedsEverySuitAndTiesGiveNoPoint() {
        // The device holds every suit; the local player has no spade, so its sevens do not count.
        captured("d7 b7 c7 d6 b6 c6 d1 b1 c1");
        game.calculateScore();
        assertFalse(state.getBoolean("score_primiera_user"));
        assertTrue(state.getBoolean("score_primiera_android"));

        // 7, 7, 6, 6 against the device's 6, 6, 7, 7: equal totals.
        state.putBoolean("score_calcolato", false);
        captured("d7 b7 c6 s6");
        game.calculateScore();
        assertFalse(state.getBoolean("score_primiera_user"));
        assertFalse(state.getBoolean("score_primiera_android"));
    }

    @Test
    public void aNapolaNeedsTheAceTwoAndThreeAndEqualScoresPlayOn() {
        state.putBoolean("op_napola", true);
        // The target is 1, so both sides pass it. Here the user holds 2 to 5 of denari without the
        // ace, so there is no napola.
        state.putInt("op_punteggio_fine_partita", 1);
        // The device scores cards, denari, settebello and primiera; four scope even it out.
        state.putInt("scope_utente", 4);
        // The device holds 36 cards and 6 denari, so it takes cards, denari, settebello and
        // primiera for 4. The user's 4 scope tie that at 4, and a tie above the target does not
        // end the match.
        captured("d2 d3 d4 d5");
        game.calculateScore();
        assertEquals(0, (int) state.getInt("score_napola_user"));
        assertEquals(0, (int) state.getInt("score_napola_android"));
        assertEquals(4, (int) state.getInt("score_score_user"));
        assertEquals(4, (int) state.getInt("score_score_android"));
        assertFalse(state.isMatchFinished());
    }

    @Test
    public void theSavedStateRestoresTheHandInPlay() {
        // Plays five turns. Whenever playNextCard returns false, a card from the local player's
        // first row is played, taken from slot i % 3 or, if that slot is empty, from the first
        // filled one.
        game.startNewMatch(11, false, false, false, false, "test");
        for (int i = 0; i < 5; i++) {
            if (!game.playNextCard(false, false)) {
                GameStateManager.Card card = game.getPlayerTable((byte) 1).getRow((byte) 1)[i % 3];
                if (card == null) card = firstInHand();
                game.onCardSelected(card.getSuit(), card.getRank(), 0);
            }
        }
        int played = state.getInt("progressivo_carta");
        // Each part of the state is serialized separately. The table's toString is kept as the
        // reference to compare after restoring.
        String ints = state.intValuesToJson(), bools = state.boolValuesToJson(), strings = state.stringValuesToJson();
        String userPile = state.userPileToJson(), androidPile = state.androidPileToJson();
        String table = game.getCardPile().getCards().toString();

        game.startNewMatch(11, false, false, false, false, "test");
        // A new match wipes the state first. restoreGameState takes the device pile, the user
        // pile, then strings, booleans and ints, an order unlike the serialization above.
        game.restoreGameState(androidPile, userPile, strings, bools, ints);

        assertEquals(played, (int) state.getInt("progressivo_carta"));
        assertEquals(table, game.getCardPile().getCards().toString());
    }

    /**
     * Returns the first filled slot of the local player's first row, or null when every slot is
     * empty.
     */
    private GameStateManager.Card firstInHand() {
        for (GameStateManager.Card c : game.getPlayerTable((byte) 1).getRow((byte) 1)) {
            if (c != null) return c;
        }
        return null;
    }
}
