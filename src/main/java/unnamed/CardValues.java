/*
 * A lookup table indexed by rank. Ranks below 0 or above 10 return 0 instead of throwing, so rank
 * 7 gives 21 and rank 11 gives 0.
 */
package unnamed;

/**
 * The value of each rank: its primiera value, which is also a card's base value.
 * From highest to lowest: 7, 6, 1 (ace), 5, 4, 3, 2, then 8, 9 and 10 alike; rank 0 is worth 0.
 */
public class CardValues {
    private static final byte[] PRIMIERA = {0, 16, 12, 13, 14, 15, 18, 21, 10, 10, 10};

    public static byte getValue(byte rank) {
        return getPrimieraValue(rank);
    }

    public static byte getPrimieraValue(byte rank) {
        return rank >= 0 && rank < PRIMIERA.length ? PRIMIERA[rank] : 0;
    }
}
