/*
 * A lazily created singleton that scores a card as its base value plus denari bonuses. It reads
 * the rule options from GameStateManager's state store and what has been taken from
 * DataMemoryForAllPlayers.
 */
package unnamed;

/**
 * The device's working value of a card still in play: its primiera value, more for a denaro, more
 * again for the settebello, and, when the rules count them and they are still to be won, for the
 * ace, two and three of denari of a napola (while no two of them went to different sides) and the
 * ten of denari (rebello).
 */
public class CardValueCalculator {
    private static CardValueCalculator instance;

    public static synchronized CardValueCalculator getInstance() {
        if (instance == null) {
            instance = new CardValueCalculator();
        }
        return instance;
    }

    public int computeValue(GameStateManager.Card card) {
        int value = card.getBaseValue();
        if (card.getSuit() != 'd') {
            return value;
        }
        GameStateManager.StateStore stateStore = GameStateManager.getInstance().getStateStore();
        DataMemoryForAllPlayers memory = DataMemoryForAllPlayers.getInstance();
        // A seven of denari with base value 21 scores 21 + 5 + 10 = 36, plus 10 more never applies
        // since rebello needs rank 10.
        value += 5;
        if (card.getRank() == 7) {
            value += 10;
        }
        // Boolean.TRUE.equals treats a missing option (null) as off.
        if (Boolean.TRUE.equals(stateStore.getBoolean("op_napola")) && card.getRank() <= 3 && memory.areFirstDenariNotSplit()) {
            value += 5;
        }
        if (Boolean.TRUE.equals(stateStore.getBoolean("op_rebello")) && card.getRank() == 10 && !memory.isTenOfDenariTaken()) {
            value += 10;
        }
        return value;
    }
}
