/*
 * One callback carrying an int action code from a screen to its host.
 */
package unnamed;

/**
 * What the board, the summary and the search screens ask of the activity that hosts them.
 */
public interface BoardActionListener {
    void onAction(int action);
}
