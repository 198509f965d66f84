/*
 * Static helpers over the byte seat numbers used across the game.
 */
package unnamed;

/**
 * The two seats: 0 is the device (or the online opponent), 1 the local player.
 */
public class PlayerUtils {

    /** The other seat, to which deal and turn pass. */
    public static byte nextPlayer(byte player) {
        // nextPlayer(0) is 1 and nextPlayer(1) is 0; any other value also gives 0.
        return (byte) (player == 0 ? 1 : 0);
    }

    /** Table positions number the seats as player indexes do. */
    public static byte positionToPlayerIndex(byte position) {
        return position;
    }

    /** The printable symbol of a suit code ('d', 'c', 'b', 's'). */
    public static String getRankSymbol(byte suit) {
        switch (suit) {
            case 'd': return "♦";
            case 'c': return "♥";
            case 'b': return "♣";
            case 's': return "♠";
            default: return "?";
        }
    }

    public static String getGiocatoreName(byte player) {
        // Seats 1 and 0 get their own labels, and any other byte gets the third label.
        return player == 1 ? "giocatore" : player == 0 ? "android" : "nessuno";
    }
}
