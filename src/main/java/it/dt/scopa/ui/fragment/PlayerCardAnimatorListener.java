/*
 * Follows a played card's move for the property-animator path, setting the busy state at its
 * start. At its end it calls continuePlay, the step shared with the view-animation listener, which
 * reads the CardSelectionState to choose what the board does next.
 */
package it.dt.scopa.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import it.dt.scopa.ui.MainActivity;

/**
 * The end of a played card's move to its spot: the play goes on with the captured cards to the
 * taker, the card to the table, or the choice among several captures.
 */
public class PlayerCardAnimatorListener extends AnimatorListenerAdapter {
    public final BoardGameFragment fragment;
    public final MainActivity.CardSelectionState partita;
    public final BoardGameFragment.CardView card;
    public final byte cardPlayer;

    public PlayerCardAnimatorListener(BoardGameFragment fragment, MainActivity.CardSelectionState partita, BoardGameFragment.CardView card, byte cardPlayer) {
        this.fragment = fragment;
        this.partita = partita;
        this.card = card;
        this.cardPlayer = cardPlayer;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        fragment.setBusyState(true);
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        continuePlay(fragment, partita);
    }

    /** Shared with PlayerCardAnimationListener. */
    public static void continuePlay(BoardGameFragment fragment, MainActivity.CardSelectionState partita) {
        // With no captured cards the played card goes to the table. Captures with a negative
        // position index mean no option is chosen yet, so the list of captures is shown; otherwise
        // the chosen capture moves to the player.
        if (partita.getPlayedScopeCards().isEmpty()) {
            fragment.animateCardPlayerToTable(partita);
        } else if (partita.getPositionIndex() < 0) {
            fragment.showPreseDialogList(partita);
        } else {
            fragment.animateTableCardsToPlayer(partita);
        }
        // Cleared after the chosen step method returns, whatever that method has started.
        fragment.setBusyState(false);
    }
}
