/*
 * Static text helpers. The three position methods return one and the same label, built from the
 * seat number and PlayerUtils's name for it.
 */
package unnamed;

/**
 * Seat labels for the online table and the game-speed summary of the settings.
 */
public class TableUtils {

    /** The speed seek bar's value, 0 to 100, as its summary. */
    public static String getSpeedSummary(int progress) {
        return progress + "%";
    }

    public static String getPositionLabel(byte position) {
        // Seat 1 gives "1 (giocatore)" and seat 0 gives "0 (android)".
        return position + " (" + PlayerUtils.getGiocatoreName(position) + ")";
    }

    public static String getPositionName(byte position) {
        return getPositionLabel(position);
    }

    public static String getTablePosition(byte position) {
        return getPositionLabel(position);
    }

    /** The local position of a player index: the same numbering, 1 being the local player. */
    public static int toLocalPosition(byte playerIndex) {
        // The byte comes back unchanged, widened to int.
        return PlayerUtils.positionToPlayerIndex(playerIndex);
    }
}
