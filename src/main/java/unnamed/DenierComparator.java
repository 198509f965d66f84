/*
 * Compares rank only, so cards of equal rank count as equal and suit is ignored.
 */
package unnamed;

import java.util.Comparator;

/**
 * Orders denari by ascending rank, so that a napola run reads 1, 2, 3 ... from the start.
 */
public class DenierComparator implements Comparator<GameStateManager.Card> {
    @Override
    public int compare(GameStateManager.Card a, GameStateManager.Card b) {
        return Byte.compare(a.getRank(), b.getRank());
    }
}
