/*
 * Marks the board busy when a played card's view animation starts. When it ends, the listener pins
 * the card's RelativeLayout margins to the target (x, y) and hands over to
 * PlayerCardAnimatorListener.continuePlay, which picks the next step of the play and clears the
 * busy state.
 */
package it.dt.scopa.ui.fragment;

import android.view.animation.Animation;
import android.widget.RelativeLayout;

import it.dt.scopa.ui.MainActivity;

/**
 * PlayerCardAnimatorListener for the view animation path: the card is first fixed at (x, y).
 */
public class PlayerCardAnimationListener implements Animation.AnimationListener {
    public final BoardGameFragment fragment;
    public final MainActivity.CardSelectionState partita;
    public final BoardGameFragment.CardView card;
    public final int x, y;
    public final byte cardPlayer;

    public PlayerCardAnimationListener(BoardGameFragment fragment, MainActivity.CardSelectionState partita, BoardGameFragment.CardView card, int x, int y, byte cardPlayer) {
        this.fragment = fragment;
        this.partita = partita;
        this.card = card;
        this.x = x;
        this.y = y;
        this.cardPlayer = cardPlayer;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        fragment.setBusyState(true);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // A view animation moves only the drawing, not the layout. So it is cleared and the
        // margins are set, keeping the card where it visually ended; layout is requested only if a
        // margin really changes.
        card.clearAnimation();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) card.getLayoutParams();
        if (params.leftMargin != x || params.topMargin != y) {
            params.leftMargin = x;
            params.topMargin = y;
            card.requestLayout();
        }
        PlayerCardAnimatorListener.continuePlay(fragment, partita);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
