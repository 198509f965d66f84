/*
 * Compares records by their byte sequence in ascending order, so sorting with it puts restored
 * cards back in play order.
 */
package unnamed;

import java.util.Comparator;

/**
 * Orders restored pile records by their play sequence.
 */
public class RandomSource implements Comparator<GameStateManager.CardRecord> {
    @Override
    public int compare(GameStateManager.CardRecord a, GameStateManager.CardRecord b) {
        return Byte.compare(a.getSequence(), b.getSequence());
    }
}
