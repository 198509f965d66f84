/*
 * A lazily created singleton with no state of its own; getInstance only makes every caller share
 * one object.
 */
package unnamed;

/**
 * The game's rules; the options themselves are kept in the StateStore's op_ keys.
 */
public class Rules {
    private static Rules instance;

    public static synchronized Rules getInstance() {
        if (instance == null) {
            instance = new Rules();
        }
        return instance;
    }
}
