/*
 * Gives a total order for sorting: equal ranks fall back to the suit code, so ties always sort the
 * same way.
 */
package unnamed;

import java.util.Comparator;

/**
 * Orders cards by ascending rank, then by suit code.
 */
public class CardComparator implements Comparator<GameStateManager.Card> {
    @Override
    public int compare(GameStateManager.Card a, GameStateManager.Card b) {
        return a.getRank() != b.getRank() ? Byte.compare(a.getRank(), b.getRank()) : Byte.compare(a.getSuit(), b.getSuit());
    }
}
