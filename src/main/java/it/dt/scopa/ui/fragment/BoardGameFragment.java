/*
 * Runs the card table of a scopa game on screen. It builds one view for each of the 40 cards, plus
 * a deck image and three face-down pile images, and places them from the state store and the
 * activity's board card list. It then moves cards between deck, hands, table and capture piles,
 * using property animators or legacy view animations as ActivityBootstrap decides. Dealing is a
 * chain: distribuisciCarteDalMazzo chooses a card from the cardsRemaining counter, animateDeckCard
 * moves it, and its end callback deals again until the counter reaches zero. A tap goes through
 * onClick and animateCardPostSelection to MainActivity.applicaMossa, and the table, capture and
 * scopa animations end in nextCardToPlay through animatePlayerCards. The clickable flag gates
 * taps, the shared TableCardSlots registry tracks occupied table slots, and pendingAnimations
 * makes the end of a capture run its follow-up once.
 */
package it.dt.scopa.ui.fragment;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.gms.common.images.ImageManager;

import it.dt.scopa.ui.CustomButton;
import it.dt.scopa.ui.CustomTextView;
import it.dt.scopa.ui.MainActivity;
import it.dt.scopa.ui.R;
import it.dt.scopa.ui.SettingsActivity;

import java.util.List;

import unnamed.ActivityBootstrap;
import unnamed.BoardActionListener;
import unnamed.CardImageLoader;
import unnamed.CardPresetDialog;
import unnamed.DebugLog;
import unnamed.GameStateManager;
import unnamed.GoogleGameManager;
import unnamed.ImageUtils;
import unnamed.LeaderboardManager;
import unnamed.ProfileDialog;

/**
 * Fragment that owns the board views. It is the click listener that arrangeTableCards sets on
 * opponentCards entries, and it also declares itself a dialog click and cancel listener. Most
 * public methods are synchronized on the fragment or catch Exception and log it, so a failure
 * inside one step ends that step without a crash.
 */
public class BoardGameFragment extends Fragment implements OnClickListener, DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
    /**
     * Parent of every card, pile and deck view added in onCreateView. bringChildToFront on it
     * keeps a moving card drawn above the others, and onDestroy empties it.
     */
    public RelativeLayout boardLayout;
    /**
     * Host activity cast in onAttach. Numeric action codes such as 8, 9, 11 and 30 are reported to
     * it when animations start or the info button is tapped.
     */
    public BoardActionListener callbacks;
    /**
     * Host as MainActivity, assigned in onCreateView before arrangeTableCards runs, because that
     * method reads the board card views from it. Game calls such as applicaMossa, nextCard,
     * checkCardsDealt and showGameInfo go through this reference.
     */
    public MainActivity activity;

    /**
     * cancelTimers cancels each of these that is non-null. autoPlayTimer is built in onCreateView
     * as a 10-second countdown that ticks every second.
     */
    public CountDownTimer dealTimer, opponentTimer, userTimer, autoPlayTimer;

    /**
     * Turn countdown in milliseconds. arrangeTableCards shows it in whole seconds on both
     * countdown labels, so 20000 becomes " 20".
     */
    public int countdownMillis = 20000;
    /**
     * Dealing counter read by distribuisciCarteDalMazzo and decremented after each card is sent.
     * It must not exceed 10 in hand 1 or 6 in hands 2 to 6, or dealing stops. nextCardToPlay
     * reloads it from the state when a round is resumed.
     */
    public int cardsRemaining = 10;

    /**
     * deckImage is the face-down deck shown at the dealer's slot. scopaImage is the overlay popped
     * by animateScopa. The two photos sit in the info panels and are sized to
     * ImageUtils.profileSize.
     */
    public ImageView deckImage, scopaImage, userPhoto, opponentPhoto;
    /**
     * One face-down image for each hand order 1 to 3, resting at slot group 3. A pile image is
     * shown when a card of that order is dealt with positionInit 0, and hidden again after
     * animatePlayerCards flies it to group 4.
     */
    public ImageView[] pileImages = new ImageView[3];

    /**
     * Created lazily by either info panel's click listener and reused for both panels.
     */
    public ProfileDialog dialogProfile;

    /**
     * Hand grids indexed [round - 1][order - 1], six rounds of three cards, rebuilt by
     * arrangeTableCards from each in-game card's round and order. opponentCards entries also get
     * this fragment as their click listener, and onClick nulls the entry of a played card.
     */
    public CardView[][] userCards, opponentCards;
    /**
     * The 40 card views, one array per seed code and indexed by symbol - 1. getCardView maps 'd'
     * to this array, 'c' to seedTwoCards, 'b' to seedThreeCards and 's' to seedFourCards.
     */
    public CardView[] seedOneCards = new CardView[10];
    public CardView[] seedTwoCards = new CardView[10];
    public CardView[] seedFourCards = new CardView[10];
    public CardView[] seedThreeCards = new CardView[10];

    /**
     * The four table cards dealt first in hand 1, indexed by order - 1. arrangeTableCards fills
     * them from position-2 cards of round 1, and distribuisciCarteDalMazzo sends them for counter
     * values 10 down to 7.
     */
    public CardView[] tableCards;
    /**
     * Bars that mark whose turn it is. setTurnHighlight shows one, hides the other, and switches
     * both to the grey colour once progressivo_carta reaches 30.
     */
    public View topHighlight, bottomHighlight;
    /**
     * XML animations loaded in onCreateView. When property animation is off, animateScopa plays
     * vanishUno and then vanishDue.
     */
    public Animation vanishDueAnimation, vanishUnoAnimation;
    public TextView scoreUserText, scoreAndroidText, levelOpponentText, levelUserText;
    public FrameLayout levelOpponentFrame, levelUserFrame;
    /**
     * autoPlayLayout holds the auto-play countdown. animatePlayerCards and arrangeTableCards hide
     * it, and the timer shows it during its last seconds in multiplayer.
     */
    public LinearLayout scoreUserLayout, scoreAndroidLayout, infoUserBoardGameLinearLayout, infoOpponentBoardGameLinearLayout, autoPlayLayout;
    public TextView nameUserTextView, nameOpponentTextView;
    public CustomTextView countdownGiocatoreBottomTextView, countdownGiocatoreTopTextView, timerGiocoCartaAutomaticaTextView;
    /**
     * modalitaDiGiocoInMultiplayer is the mode label that is rotated onto the right edge.
     * attendereSpot is centred horizontally on the first table slot's row.
     */
    public CustomTextView modalitaDiGiocoInMultiplayer, attendereSpot;
    /**
     * Capture dialog created lazily by showPreseDialogList. changeDeckType forwards a new style to
     * it, and cancelTimers resets and dismisses it.
     */
    public CardPresetDialog dialogList;


    /**
     * Style name passed to CardImageLoader. onCreateView reads it from the TIPO_MAZZO_DI_CARTE
     * argument, and changeDeckType reloads all faces when it changes.
     */
    public String deckType = "";

    /**
     * Used in the board width set by arrangeTableCards: screenWidth + (topPadding + cardsPerHand)
     * * 2.
     */
    public int cardsPerHand = 10;
    /**
     * Capture animations still running for one move. animateTableCardsToPlayer sets it and
     * decrementAnimationCounter counts it down; the decrement that reaches zero starts the
     * follow-up.
     */
    public int pendingAnimations = 0;

    /**
     * Kept so onHiddenChanged can cancel them. savedGameToast is built once and reused on later
     * resumes.
     */
    public Toast lastHandToast = null;
    public Toast savedGameToast = null;
    /**
     * Info button whose tap reports action 30. Its bottom edge is aligned with the bottom
     * highlight's top margin after layout.
     */
    public CustomButton infoPartitaIncorsoCustomButton;

    // shared table layout for the common cards
    public TableCardSlots tblcrtSlots = TableCardSlots.getInstance();

    /**
     * State store taken once when the fragment is constructed. The round, the cards left in the
     * round and string-keyed ints such as giocatore_mazziere and progressivo_carta are read from
     * it.
     */
    public GameStateManager.StateStore gs = GameStateManager.getInstance().getStateStore();
    /**
     * Click gate returned by isInteractionEnabled. onClick discards taps while it is true, so it
     * is set true while a move or deal is running and false where a selection should be accepted.
     */
    public boolean clickable = true;
    /**
     * Set by autoPlayTimer.onFinish just before it plays a card. onClick passes it to
     * checkSkipTurnConsecutive in multiplayer, and animateCardPostSelection sends 0 instead of -1
     * to applicaMossa when it is set, then clears it.
     */
    public boolean autoPlay = false;
    /**
     * Animation settings. isAnimationEnabled chooses ObjectAnimator on the X and Y properties over
     * legacy TranslateAnimation on layout margins, and the object supplies the move, scale and
     * vanish durations.
     */
    public ActivityBootstrap anmimazioniImpostazioni = ActivityBootstrap.getInstance();

    public BoardGameFragment() {
    }

    /**
     * Moves the cards a move captured, and then the card that captured them, to the capturing
     * player's pile slot. Each finished card calls decrementAnimationCounter, so the
     * scopa-or-next-turn step runs when the last one lands.
     */
    public void animateTableCardsToPlayer(final MainActivity.CardSelectionState partita) {
        try {

            // Taps are discarded while the captured cards are moving.
            clickable = true;
            byte aChi = partita.getCardPlayer();
            final CardView cartaSelezionataDalGiocatore = partita.getSelectedCard();
            // Captured cards for this move, looked up by the state's position index in its
            // played-scope collection.
            List<CardView> listaCarteSpostate = partita.getPlayedScopeCards().get(partita.getPositionIndex());
            // One pending animation per captured card, plus one for the capturing card. Example:
            // two captured cards and a selected card give 3, and only the third end callback
            // starts the follow-up.
            pendingAnimations = listaCarteSpostate.size() + (cartaSelezionataDalGiocatore != null ? 1 : 0);

            // With nothing to move, the counter is set to 1 and decremented at once, so
            // decrementAnimationCounter still chooses between scopa and the next turn.
            if (pendingAnimations == 0) {
                // non ci sono carte nella lista
                pendingAnimations = 1;
                decrementAnimationCounter(aChi, partita);
                return;
            }

            int xDestra = 0, yDestra = 0;
            int xFinale = 0, yFinale = 0;
            // Player 0 targets slot group 5 and player 1 slot group 6, both with index -1. Any
            // other player value leaves the target at 0,0.
            switch (aChi) {
                case 0:
                    xDestra = ImageUtils.slotX(5, -1);
                    yDestra = ImageUtils.slotY(5, -1);
                    break;
                case 1:
                    xDestra = ImageUtils.slotX(6, -1);
                    yDestra = ImageUtils.slotY(6, -1);
                    break;
            }

            // Read once, so every card of this move takes the same animation path and the same
            // duration setting.
            boolean useObjectAnimator = anmimazioniImpostazioni.isAnimationEnabled();

            for (byte c = 0; c < listaCarteSpostate.size(); c++) {
                final CardView cartaPiegata = listaCarteSpostate.get(c);
                // Raised so the moving card draws above the table and hand cards it crosses.
                boardLayout.bringChildToFront(cartaPiegata);

                xFinale = xDestra;
                yFinale = yDestra;

                // Property path: animating X and Y moves the drawn position and leaves the layout
                // margins as they are.
                if (useObjectAnimator) {
                    ObjectAnimator xObjectAnimator = ObjectAnimator.ofFloat(cartaPiegata, "X", new float[]{xFinale});
                    ObjectAnimator yObjectAnimator = ObjectAnimator.ofFloat(cartaPiegata, "Y", new float[]{yFinale});
                    AnimatorSet animationSet = new AnimatorSet();
                    animationSet.setDuration(anmimazioniImpostazioni.getAnimationDuration());
                    animationSet.playTogether(xObjectAnimator, yObjectAnimator);
                    final byte chi = aChi;
                    animationSet.addListener(new AnimatorListener() {

                        public void onAnimationCancel(Animator arg0) {
                        }

                        public void onAnimationEnd(Animator arg0) {
                            try {
                                // The table slot is released before the decrement, so when the
                                // last card lands decrementAnimationCounter already sees the
                                // reduced table count in its empty-table test.
                                tblcrtSlots.removeCard(cartaPiegata);
                                decrementAnimationCounter(chi, partita);
                                setBusyState(false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        public void onAnimationRepeat(Animator arg0) {
                        }

                        public void onAnimationStart(Animator arg0) {
                            setBusyState(true);
                        }
                    });
                    animationSet.start();
                }
                else {

                    // Legacy path: TranslateAnimation moves by an offset from the current margins,
                    // so the offset is target minus leftMargin or topMargin. Example: target x 900
                    // with leftMargin 300 gives a shift of 600 pixels.
                    Animation animationTranslate = new TranslateAnimation(
                            TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE,
                            xFinale - ((RelativeLayout.LayoutParams) cartaPiegata.getLayoutParams()).leftMargin,
                            TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE,
                            yFinale - ((RelativeLayout.LayoutParams) cartaPiegata.getLayoutParams()).topMargin);
                    // Keeps the card drawn at the end point until onAnimationEnd moves its margins
                    // there.
                    animationTranslate.setFillAfter(true);
                    animationTranslate.setDuration(anmimazioniImpostazioni.getAnimationDuration());
                    final int x = xFinale;
                    final int y = yFinale;
                    final byte chi = aChi;
                    animationTranslate
                            .setAnimationListener(new Animation.AnimationListener() {

                                public void onAnimationEnd(
                                        Animation animation) {
                                    try {
                                        // The drawn offset is dropped and the margins are set to
                                        // the target, so the card stays where the animation left
                                        // it.
                                        cartaPiegata.clearAnimation();

                                        // Margins are committed, the slot released and the counter
                                        // decremented inside this branch, which runs when the
                                        // margins still differ from the target.
                                        if (((RelativeLayout.LayoutParams) cartaPiegata
                                                .getLayoutParams()).leftMargin != x
                                                || ((RelativeLayout.LayoutParams) cartaPiegata
                                                .getLayoutParams()).topMargin != y) {
                                            ((RelativeLayout.LayoutParams) cartaPiegata
                                                    .getLayoutParams()).leftMargin = x;
                                            ((RelativeLayout.LayoutParams) cartaPiegata
                                                    .getLayoutParams()).topMargin = y;

                                            cartaPiegata.requestLayout();

                                            tblcrtSlots.removeCard(cartaPiegata);

                                            decrementAnimationCounter(chi, partita);
                                            setBusyState(false);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                public void onAnimationRepeat(Animation animation) {
                                }

                                public void onAnimationStart(Animation animation) {
                                    setBusyState(true);
                                }
                            });
                    cartaPiegata.startAnimation(animationTranslate);
                }//else
            }
            // Copied to a final local so the listeners below can capture it.
            final byte chi = aChi;

            // The capturing card moves last. Its end callback decrements the counter but does not
            // touch tblcrtSlots.
            if (cartaSelezionataDalGiocatore != null) {
                boardLayout.bringChildToFront(cartaSelezionataDalGiocatore);

                xFinale = xDestra;
                yFinale = yDestra;

                if (useObjectAnimator) {
                    ObjectAnimator xObjectAnimator = ObjectAnimator.ofFloat(cartaSelezionataDalGiocatore, "X", new float[]{xFinale});
                    ObjectAnimator yObjectAnimator = ObjectAnimator.ofFloat(cartaSelezionataDalGiocatore, "Y", new float[]{yFinale});
                    AnimatorSet animationSet = new AnimatorSet();
                    animationSet.setDuration(anmimazioniImpostazioni.getAnimationDuration());
                    animationSet.playTogether(xObjectAnimator, yObjectAnimator);

                    animationSet.addListener(new AnimatorListener() {

                        public void onAnimationCancel(Animator arg0) {
                        }

                        public void onAnimationEnd(Animator arg0) {
                            try {
                                decrementAnimationCounter(chi, partita);
                                setBusyState(false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        public void onAnimationRepeat(Animator arg0) {
                        }

                        public void onAnimationStart(Animator arg0) {
                            try {
                                setBusyState(true);

                                // When player 1 made the move, action 9 is reported as the
                                // capturing card starts to move.
                                if (partita != null && partita.getCardPlayer() == 1 && callbacks != null) {
                                    callbacks.onAction(9);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    animationSet.start();
                }
                else {
                    Animation animationTranslate = new TranslateAnimation(
                            TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE,
                            xFinale - ((RelativeLayout.LayoutParams) cartaSelezionataDalGiocatore.getLayoutParams()).leftMargin,
                            TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE,
                            yFinale - ((RelativeLayout.LayoutParams) cartaSelezionataDalGiocatore.getLayoutParams()).topMargin);
                    animationTranslate.setFillAfter(true);
                    animationTranslate.setDuration(anmimazioniImpostazioni.getAnimationDuration());
                    final int x = xFinale;
                    final int y = yFinale;
                    animationTranslate
                            .setAnimationListener(new Animation.AnimationListener() {

                                public void onAnimationEnd(
                                        Animation animation) {
                                    try {
                                        cartaSelezionataDalGiocatore.clearAnimation();

                                        if (((RelativeLayout.LayoutParams) cartaSelezionataDalGiocatore
                                                .getLayoutParams()).leftMargin != x
                                                || ((RelativeLayout.LayoutParams) cartaSelezionataDalGiocatore
                                                .getLayoutParams()).topMargin != y) {
                                            ((RelativeLayout.LayoutParams) cartaSelezionataDalGiocatore
                                                    .getLayoutParams()).leftMargin = x;
                                            ((RelativeLayout.LayoutParams) cartaSelezionataDalGiocatore
                                                    .getLayoutParams()).topMargin = y;

                                            cartaSelezionataDalGiocatore
                                                    .requestLayout();

                                            decrementAnimationCounter(chi, partita);
                                            setBusyState(false);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                public void onAnimationRepeat(Animation animation) {
                                }

                                public void onAnimationStart(Animation animation) {
                                    try {
                                        setBusyState(true);

                                        if (partita != null && partita.getCardPlayer() == 1) {
                                            callbacks.onAction(9);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                    cartaSelezionataDalGiocatore
                            .startAnimation(animationTranslate);
                }//else
            }
        } catch (Exception e) {
            Log.e("Scopa", "Exception BoardGameFragment animazioneCartaDalBancoAlGiocatore");
            e.printStackTrace();
        }
    }

    /**
     * Moves the selected card onto the table. The target is the slot already recorded for a card
     * with the same seed and symbol, or else the first free slot. On arrival the card is recorded
     * and the turn continues through animatePlayerCards.
     */
    public final void animateCardPlayerToTable(final MainActivity.CardSelectionState partita) {
        try {
            final byte cardPlayer = partita.getCardPlayer();
            final CardView carta = partita.getSelectedCard();

            boardLayout.bringChildToFront(carta);

            // The lookup runs before the card is added, so a new card gets the first empty slot.
            // Example: with slots 0 and 1 taken and slot 2 free, x is slotX(1, 2).
            int x = tblcrtSlots.getSlotXFor(carta);
            int y = tblcrtSlots.getSlotYFor(carta);

            if (anmimazioniImpostazioni.isAnimationEnabled()) {
                ObjectAnimator xAnimation = ObjectAnimator.ofFloat(carta, "X", new float[]{x});
                ObjectAnimator yAnimation = ObjectAnimator.ofFloat(carta, "Y", new float[]{y});
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.setDuration(anmimazioniImpostazioni.getAnimationDuration());
                animatorSet.playTogether(xAnimation, yAnimation);

                animatorSet.addListener(new AnimatorListener() {

                    public void onAnimationCancel(Animator animation) {
                    }

                    public void onAnimationEnd(Animator animation) {
                        try {
                            // Recording the card marks its slot as taken for later lookups.
                            // animatePlayerCards with true then calls nextCardToPlay.
                            tblcrtSlots.addCard(carta);

                            animatePlayerCards(cardPlayer, true, partita);
                            setBusyState(false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    public void onAnimationRepeat(Animator animation) {
                    }

                    public void onAnimationStart(Animator animation) {
                        try {
                            setBusyState(true);

                            // Action 9 is reported only for cards whose positionInit is 1.
                            if (carta != null && carta.getPositionInit() == 1 && callbacks != null) {
                                callbacks.onAction(9);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                animatorSet.start();
                return;
            }
            else {
                // Legacy offsets are measured from the current margins, as in the capture
                // animation above.
                Animation animationTranslate = new TranslateAnimation(
                        TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE,
                        x - ((RelativeLayout.LayoutParams) carta.getLayoutParams()).leftMargin,
                        TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE,
                        y - ((RelativeLayout.LayoutParams) carta.getLayoutParams()).topMargin);
                animationTranslate.setFillAfter(true);
                animationTranslate.setDuration(anmimazioniImpostazioni.getAnimationDuration());
                final int xx = x;
                final int yy = y;
                animationTranslate.setAnimationListener(new Animation.AnimationListener() {

                    public void onAnimationEnd(Animation animation) {
                        try {
                            carta.clearAnimation();

                            // The card is recorded and the turn continues only when the margins
                            // differ from the target.
                            if (((RelativeLayout.LayoutParams) carta
                                    .getLayoutParams()).leftMargin != xx
                                    || ((RelativeLayout.LayoutParams) carta
                                    .getLayoutParams()).topMargin != yy) {
                                ((RelativeLayout.LayoutParams) carta
                                        .getLayoutParams()).leftMargin = xx;
                                ((RelativeLayout.LayoutParams) carta
                                        .getLayoutParams()).topMargin = yy;

                                carta.requestLayout();

                                tblcrtSlots.addCard(carta);

                                animatePlayerCards(cardPlayer, true, partita);
                                setBusyState(false);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationStart(Animation animation) {
                        try {
                            setBusyState(true);

                            if (carta != null && carta.getPositionInit() == 1) {
                                callbacks.onAction(9);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                carta.startAnimation(animationTranslate);
            }
        } catch (Exception e) {
            Log.d("Scopa", "Exception BoardGameFragment animazioneCartaDalGiocatoreAlBanco");
            e.printStackTrace();
        }
    }

    /**
     * Animates one dealt card from the deck and, when it lands, calls distribuisciCarteDalMazzo to
     * deal the next one, so a whole hand is a chain of these calls. Synchronized with the dealing
     * method on the fragment's monitor.
     */
    public final synchronized void animateDeckCard(final int conMazziere, final int numeroMano, final CardView imageView) {
        try {

            // A null card slot stops the chain here: no animation starts, so no further deal call
            // follows.
            if (imageView == null) {
                clickable = false;
                return;
            }
            View view = imageView;
            // With positionInit 0 the deck image itself flies to the pile slot while the card view
            // stays put. The pile image then stands in for the card.
            if (imageView.getPositionInit() == 0) {
                view = deckImage;
            }
            boardLayout.bringChildToFront(view);


            int xFinale = 0, yFinale = 0;
            // Target by positionInit and hand order: 0 goes to slot group 3, 1 to group 2 and 2 to
            // group 1, at index order - 1. Example: positionInit 1 with order 2 goes to slotX(2,
            // 1). Other values leave the target at 0,0.
            switch (imageView.getPositionInit()) {
                case 0:
                    xFinale = ImageUtils.slotX(3, imageView.getOrdinamentoCarta() - 1);
                    yFinale = ImageUtils.slotY(3, imageView.getOrdinamentoCarta() - 1);
                    break;
                case 1:
                    xFinale = ImageUtils.slotX(2, imageView.getOrdinamentoCarta() - 1);
                    yFinale = ImageUtils.slotY(2, imageView.getOrdinamentoCarta() - 1);
                    break;
                case 2:
                    xFinale = ImageUtils.slotX(1, imageView.getOrdinamentoCarta() - 1);
                    yFinale = ImageUtils.slotY(1, imageView.getOrdinamentoCarta() - 1);
                    break;
            }

            final int x = xFinale;
            final int y = yFinale;

            if (anmimazioniImpostazioni.isAnimationEnabled()) {
                ObjectAnimator xObjectAnimator = ObjectAnimator.ofFloat(view, "X", new float[]{x});
                ObjectAnimator yObjectAnimator = ObjectAnimator.ofFloat(view, "Y", new float[]{y});
                AnimatorSet animationSet = new AnimatorSet();
                animationSet.setDuration(anmimazioniImpostazioni.getAnimationDuration());
                animationSet.playTogether(xObjectAnimator, yObjectAnimator);

                animationSet.addListener(new AnimatorListener() {

                    public void onAnimationCancel(Animator arg0) {
                    }

                    public void onAnimationEnd(Animator arg0) {
                        try {
                            if (imageView.getPositionInit() == 0) {
                                // Only orders 1 to 3 have a pile image, matching the three-element
                                // pileImages array.
                                if (pileImages != null && pileImages.length == 3 && imageView.getOrdinamentoCarta() > 0 && imageView.getOrdinamentoCarta() <= 3) {
                                    pileImages[imageView.getOrdinamentoCarta() - 1].setVisibility(View.VISIBLE);

                                }
                            }
                            // Table cards are recorded in tblcrtSlots as they land, so their slots
                            // count for getSlotXFor and the empty-table test.
                            if (imageView.getPositionInit() == 2) {
                                tblcrtSlots.addCard(imageView);

                            }

                            // The deck image snaps back to the dealer's deck slot through a
                            // zero-duration animator, ready for the next card.
                            if (imageView.getPositionInit() == 0) {
                                ObjectAnimator xObjectAnimator = ObjectAnimator.ofFloat(deckImage, "X", new float[]{ImageUtils.slotX(0, conMazziere)});
                                ObjectAnimator yObjectAnimator = ObjectAnimator.ofFloat(deckImage, "Y", new float[]{ImageUtils.slotY(0, conMazziere)});
                                AnimatorSet animationSet = new AnimatorSet();
                                animationSet.setDuration(0);
                                animationSet.playTogether(xObjectAnimator, yObjectAnimator);
                                animationSet.start();
                            }
                            DebugLog.log("BoardGameFragment animazioneCartaDalMazzo 1");

                            // Continues the chain with the next card, chosen by the counter's
                            // current value.
                            distribuisciCarteDalMazzo(conMazziere, numeroMano);
                            setBusyState(false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    public void onAnimationRepeat(Animator arg0) {
                    }

                    public void onAnimationStart(Animator arg0) {
                        try {
                            setBusyState(true);


                            // Action 9 is reported as each dealt card starts moving.
                            if(callbacks != null) {
                                callbacks.onAction(9);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                animationSet.start();
            }
            else {
                Animation animationTranslate = new TranslateAnimation(
                        TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE,
                        xFinale - ((RelativeLayout.LayoutParams) view.getLayoutParams()).leftMargin,
                        TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE,
                        yFinale - ((RelativeLayout.LayoutParams) view.getLayoutParams()).topMargin);
                animationTranslate.setDuration(anmimazioniImpostazioni.getAnimationDuration());
                // Fill-after is set only for card moves. The deck image must be drawn back at the
                // deck, while a card stays drawn at its target until its margins move.
                animationTranslate.setFillAfter(imageView.getPositionInit() != 0);
                // Legacy deal moves speed up toward their end; the other moves in this class keep
                // the default timing.
                animationTranslate.setInterpolator(new AccelerateInterpolator());
                final View imageView2 = view;
                animationTranslate.setAnimationListener(new Animation.AnimationListener() {

                    public void onAnimationEnd(Animation animation) {
                        try {
                            imageView2.clearAnimation();

                            // If the view already sat at the target margins, the chain stops here
                            // with clickable false and no next card is dealt.
                            if (((RelativeLayout.LayoutParams) imageView2
                                    .getLayoutParams()).leftMargin == x
                                    && ((RelativeLayout.LayoutParams) imageView2
                                    .getLayoutParams()).topMargin == y) {
                                clickable = false;
                                return;
                            }

                            if (imageView.getPositionInit() == 0) {
                                if (pileImages != null && pileImages.length == 3 && imageView.getOrdinamentoCarta() > 0 && imageView.getOrdinamentoCarta() <= 3) {
                                    pileImages[imageView.getOrdinamentoCarta() - 1].setVisibility(View.VISIBLE);

                                }
                            }
                            if (imageView.getPositionInit() == 2) {
                                tblcrtSlots.addCard(imageView);
                            }

                            // Only card views get new margins. The deck image keeps its margins
                            // and, without fill-after, is drawn back at the deck.
                            if (imageView.getPositionInit() != 0) {
                                ((RelativeLayout.LayoutParams) imageView2
                                        .getLayoutParams()).leftMargin = x;
                                ((RelativeLayout.LayoutParams) imageView2
                                        .getLayoutParams()).topMargin = y;

                                imageView2.requestLayout();
                            }
                            DebugLog.log("BoardGameFragment animazioneCartaDalMazzo 2");
                            distribuisciCarteDalMazzo(conMazziere, numeroMano);
                            setBusyState(false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationStart(Animation animation) {
                        try {
                            setBusyState(true);

                            callbacks.onAction(9);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                imageView2.startAnimation(animationTranslate);
            }//else
        } catch (Exception e) {
            Log.e("Scopa", "Exception BoardGameFragment animazioneCartaDalMazzo");
            e.printStackTrace();
        }
    }

    /**
     * Moves the selected hand card to its play position and hands the end of the animation to
     * PlayerCardAnimatorListener or PlayerCardAnimationListener.
     */
    public void animateSelectedCardByPlayer(final MainActivity.CardSelectionState partita) {
        try {
            clickable = true;
            // In multiplayer the activity's turn clock stops as soon as a card is on its way.
            if (GameStateManager.getInstance().getStateStore().getBoolean("inizio_partita_multiplayer")) {
                if (activity != null) {
                    activity.stopTempoDiGioco();
                }
            }

            final byte cardPlayer = partita.getCardPlayer();
            final CardView cartaSelezionata = partita.getSelectedCard();
            // Player 0 uses slot group 7 for both axes and any other player group 2, at the card's
            // hand order. Example: player 1 with order 3 goes to slotX(2, 2), slotY(2, 2).
            int x = ImageUtils.slotX(2, cartaSelezionata.getOrdinamentoCarta() - 1);
            if (cardPlayer == 0) {
                x = ImageUtils.slotX(7, cartaSelezionata.getOrdinamentoCarta() - 1);
            }
            int y = ImageUtils.slotY(7, cartaSelezionata.getOrdinamentoCarta() - 1);
            if (cardPlayer != 0) {
                y = ImageUtils.slotY(2, cartaSelezionata.getOrdinamentoCarta() - 1);
            }

            final int xFinale = x, yFinale = y;

            if (anmimazioniImpostazioni.isAnimationEnabled()) {

                ObjectAnimator xObjectAnimator = ObjectAnimator.ofFloat(cartaSelezionata, "X", new float[]{x});
                ObjectAnimator yObjectAnimator = ObjectAnimator.ofFloat(cartaSelezionata, "Y", new float[]{y});
                AnimatorSet animationSet = new AnimatorSet();
                // Player 1's card moves in 1 ms, so it is placed almost at once. Other players use
                // the configured duration.
                animationSet.setDuration(cardPlayer == 1 ? 1 : anmimazioniImpostazioni.getAnimationDuration());
                animationSet.playTogether(xObjectAnimator, yObjectAnimator);

                animationSet.addListener(new PlayerCardAnimatorListener(this, partita, cartaSelezionata, cardPlayer));
                animationSet.start();
                return;
            }
            else {
                Animation animationTranslate = new TranslateAnimation(
                        TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE,
                        x - ((RelativeLayout.LayoutParams) cartaSelezionata.getLayoutParams()).leftMargin,
                        TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE,
                        y - ((RelativeLayout.LayoutParams) cartaSelezionata.getLayoutParams()).topMargin);
                animationTranslate.setFillAfter(true);
                animationTranslate.setDuration(cardPlayer == 1 ? 1 : anmimazioniImpostazioni.getAnimationDuration());
                // The legacy listener receives the target coordinates because it must set the
                // margins itself when the animation ends.
                animationTranslate.setAnimationListener(new PlayerCardAnimationListener(this, partita, cartaSelezionata, xFinale, yFinale, cardPlayer));
                cartaSelezionata.startAnimation(animationTranslate);
            }//else
        } catch (Exception e) {
            Log.e("Scopa", "Exception BoardGameFragment animazioneCartaSelezionataDalGiocatore");
            e.printStackTrace();
        }
    }

    /**
     * Continuation step after a move. With perche true it goes straight to nextCardToPlay. With
     * false, player 1 gets animatePreSelection; any other player's pile image flies to group 4
     * before animateSelectedCardByPlayer moves the real card.
     */
    public void animatePlayerCards(final byte cardPlayer, final boolean perche, final MainActivity.CardSelectionState partita) {
        try {
            clickable = true;

            // The auto-play countdown is hidden at every continuation.
            if (autoPlayLayout != null) {
                autoPlayLayout.setVisibility(LinearLayout.INVISIBLE);
            }

            if (perche) {
                nextCardToPlay();
                return;
            }

            if (cardPlayer == 1) {
                if (perche) {
                    clickable = false;
                } else {
                    animatePreSelection();
                }
            } else {
                if (!perche) {
                    // Only a selected card of order 1 to 3 has a pile image to animate; other
                    // cases fall through to the else branches.
                    if (pileImages != null && partita != null && partita.getSelectedCard() != null && partita.getSelectedCard().getOrdinamentoCarta() > 0 && partita.getSelectedCard().getOrdinamentoCarta() <= 3) {
                        if (pileImages.length == 3 && pileImages[partita.getSelectedCard().getOrdinamentoCarta() - 1] != null) {
                            updateTableState((byte) 0, false);
                            final ImageView carta = pileImages[partita.getSelectedCard().getOrdinamentoCarta() - 1];
                            if (anmimazioniImpostazioni.isAnimationEnabled()) {
                                // The face-down pile image flies to slot group 4 for the vanish
                                // duration, standing in for the card that leaves the hand.
                                ObjectAnimator xObjectAnimator = ObjectAnimator.ofFloat(carta, "X", new float[]{ImageUtils.slotX(4, partita.getSelectedCard().getOrdinamentoCarta() - 1)});
                                ObjectAnimator yObjectAnimator = ObjectAnimator.ofFloat(carta, "Y", new float[]{ImageUtils.slotY(4, partita.getSelectedCard().getOrdinamentoCarta() - 1)});
                                AnimatorSet animationSet = new AnimatorSet();
                                animationSet.setDuration(anmimazioniImpostazioni.getVanishDuration());
                                animationSet.playTogether(xObjectAnimator, yObjectAnimator);

                                animationSet.addListener(new AnimatorListener() {

                                    public void onAnimationCancel(Animator arg0) {
                                    }

                                    public void onAnimationEnd(Animator arg0) {
                                        try {
                                            // The pile image is hidden and snapped back to its
                                            // group-3 slot with a zero-duration animator, so it is
                                            // in place for the next deal. Only then does the real
                                            // card move.
                                            pileImages[partita.getSelectedCard().getOrdinamentoCarta() - 1].setVisibility(View.INVISIBLE);
                                            ObjectAnimator xObjectAnimator = ObjectAnimator.ofFloat(pileImages[partita.getSelectedCard().getOrdinamentoCarta() - 1], "X", new float[]{ImageUtils.slotX(3, partita.getSelectedCard().getOrdinamentoCarta() - 1)});
                                            ObjectAnimator yObjectAnimator = ObjectAnimator.ofFloat(pileImages[partita.getSelectedCard().getOrdinamentoCarta() - 1], "Y", new float[]{ImageUtils.slotY(3, partita.getSelectedCard().getOrdinamentoCarta() - 1)});
                                            AnimatorSet animationSetTemp = new AnimatorSet();
                                            animationSetTemp.setDuration(0);
                                            animationSetTemp.playTogether(xObjectAnimator, yObjectAnimator);
                                            animationSetTemp.start();
                                            animateSelectedCardByPlayer(partita);
                                            setBusyState(false);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    public void onAnimationRepeat(Animator arg0) {
                                    }

                                    public void onAnimationStart(Animator arg0) {
                                        setBusyState(true);
                                    }
                                });
                                animationSet.start();
                                return;
                            }
                            else {
                                Animation animationTranslate = new TranslateAnimation(
                                        TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE,
                                        ImageUtils.slotX(4, partita.getSelectedCard().getOrdinamentoCarta() - 1)
                                                - ((RelativeLayout.LayoutParams) carta.getLayoutParams()).leftMargin,
                                        TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE,
                                        ImageUtils.slotY(4, partita.getSelectedCard().getOrdinamentoCarta() - 1)
                                                - ((RelativeLayout.LayoutParams) carta.getLayoutParams()).topMargin);
                                // Without fill-after, the pile image is drawn back at its margins
                                // when the animation ends, and the end callback hides it.
                                animationTranslate.setFillAfter(false);
                                animationTranslate.setDuration(anmimazioniImpostazioni.getVanishDuration());
                                animationTranslate.setAnimationListener(new Animation.AnimationListener() {

                                    public void onAnimationEnd(Animation animation) {
                                        try {
                                            pileImages[partita.getSelectedCard().getOrdinamentoCarta() - 1].setVisibility(View.INVISIBLE);
                                            animateSelectedCardByPlayer(partita);

                                            setBusyState(false);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    public void onAnimationRepeat(Animation animation) {
                                    }

                                    public void onAnimationStart(Animation animation) {
                                        setBusyState(true);
                                    }
                                });
                                carta.startAnimation(animationTranslate);
                            }//else
                        } else {
                            clickable = false;

                            updateTableState((byte) 0, true);
                        }
                    } else {
                        clickable = false;

                        updateTableState((byte) 0, true);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("Scopa", "Exception BoardGameFragment animazioneCarteGiocatore");
            e.printStackTrace();
        }
    }

    /**
     * Pulses the tapped card to 120% and back, then passes its seed and symbol to
     * MainActivity.applicaMossa. The last argument is 0 for an auto-played card and -1 otherwise.
     */
    public final void animateCardPostSelection(final CardView cartaSelezionata) {
        try {

            if (anmimazioniImpostazioni != null && anmimazioniImpostazioni.isAnimationEnabled()) {
                ObjectAnimator xObjectAnimator = ObjectAnimator.ofFloat(cartaSelezionata, "scaleX", new float[]{1.0f, 1.2f});
                ObjectAnimator yObjectAnimator = ObjectAnimator.ofFloat(cartaSelezionata, "scaleY", new float[]{1.0f, 1.2f});
                AnimatorSet animationSet = new AnimatorSet();
                animationSet.setDuration(anmimazioniImpostazioni.getScaleDuration());
                animationSet.playTogether(xObjectAnimator, yObjectAnimator);

                animationSet.addListener(new AnimatorListener() {

                    public void onAnimationCancel(Animator arg0) {
                    }

                    public void onAnimationEnd(Animator arg0) {
                        try {
                            if (cartaSelezionata == null) {
                                return;
                            }

                            clickable = false;

                            // The shrink half starts without a listener, so applicaMossa runs
                            // while the card is still shrinking back.
                            ObjectAnimator xObjectAnimator = ObjectAnimator.ofFloat(cartaSelezionata, "scaleX", new float[]{1.2f, 1.0f});
                            ObjectAnimator yObjectAnimator = ObjectAnimator.ofFloat(cartaSelezionata, "scaleY", new float[]{1.2f, 1.0f});
                            AnimatorSet animationSet = new AnimatorSet();
                            // The 300 ms fallback is used only if the settings object is null.
                            animationSet.setDuration(anmimazioniImpostazioni != null ? anmimazioniImpostazioni.getScaleDuration() : 300);
                            animationSet.playTogether(xObjectAnimator, yObjectAnimator);
                            animationSet.start();

                            if (activity != null) {
                                activity.applicaMossa(cartaSelezionata.getSeed(), cartaSelezionata.getSymbol(), autoPlay ? 0 : -1);
                            }
                            // Cleared after use, so the next move counts as manual unless the
                            // timer sets it again.
                            autoPlay = false;


                            setBusyState(false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    public void onAnimationRepeat(Animator arg0) {
                    }

                    public void onAnimationStart(Animator arg0) {

                        setBusyState(true);
                    }
                });
                animationSet.start();
                return;
            }
            else {
                // The legacy scale pivots on the card's centre. Without fill-after, the card
                // returns to full size at the end instead of shrinking back.
                ScaleAnimation animation = new ScaleAnimation(1.0f, 1.2f, 1.0f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                animation.setFillAfter(false);
                animation.setDuration(anmimazioniImpostazioni.getScaleDuration());
                animation.setAnimationListener(new Animation.AnimationListener() {

                    public void onAnimationEnd(Animation animation) {
                        try {
                            clickable = false;


                            if (activity != null) {
                                activity.applicaMossa(cartaSelezionata.getSeed(), cartaSelezionata.getSymbol(), autoPlay ? 0 : -1);
                            }
                            autoPlay = false;


                            setBusyState(false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationStart(Animation animation) {

                        setBusyState(true);
                    }
                });
                cartaSelezionata.startAnimation(animation);
            }//else
        } catch (Exception e) {
            Log.e("Scopa", "Exception BoardGameFragment animazioneCarteGiocatoreBottomPostSelezione");
            e.printStackTrace();
        }
    }

    /**
     * Pulses the bottom player's cards of the current turn before a card is selected, then makes them clickable.
     */
    public final void animatePreSelection() {
        try {
            // Current round: currentRound, plus one while cards of the round remain undealt.
            // Example: round 2 with 3 cards left gives 3, and round 2 with none left gives 2.
            int turnoDiGioco = gs.getCurrentRound() + (!(gs.getCardsRemainingInRound() == 0) ? 1 : 0);

            // Only rounds 1 to 6 index the six-row grid. Anything else returns without changes.
            if (opponentCards == null || turnoDiGioco <= 0 || opponentCards.length != 6 || turnoDiGioco > 6) {
                return;
            }

            boolean animationEnabled = anmimazioniImpostazioni != null && anmimazioniImpostazioni.isAnimationEnabled();

            // Each card left in that row grows to 120% and back. Played cards are null and are
            // skipped.
            for (byte i = 0; i < opponentCards[turnoDiGioco - 1].length; i++) {
                if (opponentCards[turnoDiGioco - 1][i] != null) {
                    final CardView imageView = opponentCards[turnoDiGioco - 1][i];

                    if (animationEnabled) {
                        ObjectAnimator xObjectAnimator = ObjectAnimator.ofFloat(imageView, "scaleX", new float[]{1.0f, 1.2f});
                        ObjectAnimator yObjectAnimator = ObjectAnimator.ofFloat(imageView, "scaleY", new float[]{1.0f, 1.2f});
                        AnimatorSet animatorSet = new AnimatorSet();
                        animatorSet.setDuration(anmimazioniImpostazioni.getScaleDuration());
                        animatorSet.playTogether(xObjectAnimator, yObjectAnimator);

                        animatorSet.addListener(new AnimatorListener() {

                            public void onAnimationCancel(Animator arg0) {
                            }

                            public void onAnimationEnd(Animator arg0) {
                                try {
                                    if (imageView == null) {
                                        return;
                                    }

                                    // Shrink half of the pulse, started when the grow half ends.
                                    ObjectAnimator xObjectAnimator = ObjectAnimator.ofFloat(imageView, "scaleX", new float[]{1.2f, 1.0f});
                                    ObjectAnimator yObjectAnimator = ObjectAnimator.ofFloat(imageView, "scaleY", new float[]{1.2f, 1.0f});
                                    AnimatorSet animatorSet = new AnimatorSet();
                                    animatorSet.setDuration(anmimazioniImpostazioni != null ? anmimazioniImpostazioni.getScaleDuration() : 300);
                                    animatorSet.playTogether(xObjectAnimator, yObjectAnimator);
                                    animatorSet.start();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            public void onAnimationRepeat(Animator arg0) {
                            }

                            public void onAnimationStart(Animator arg0) {
                            }
                        });
                        animatorSet.start();
                    }
                    else {

                        // The legacy path only grows the card. Without fill-after it snaps back to
                        // normal size at the end.
                        ScaleAnimation animation = new ScaleAnimation(1.0f, 1.2f, 1.0f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        animation.setFillAfter(false);
                        animation.setDuration(anmimazioniImpostazioni.getScaleDuration());
                        imageView.startAnimation(animation);
                    }//else

                    // Set for each pulsed card, so it is false when the row still holds a card.
                    // With an empty row it keeps its earlier value.
                    clickable = false;
                }
            }

            // Makes the row's views clickable and, in multiplayer, starts the auto-play countdown.
            setCardsClickable(true);
        } catch (Exception e) {
            Log.e("Scopa", "Exception BoardGameFragment animazioneCarteGiocatoreBottomPreSelezione");
            e.printStackTrace();
        }
    }

    /**
     * Plays the scopa overlay. It grows to 90% over 400 ms, then after a 200 ms pause shrinks to
     * nothing over 400 ms, and finally continues the turn through animatePlayerCards with the
     * selected card's position.
     */
    public final void animateScopa(final MainActivity.CardSelectionState partita) {
        try {
            scopaImage.setVisibility(ImageView.VISIBLE);

            if (anmimazioniImpostazioni != null && anmimazioniImpostazioni.isAnimationEnabled()) {
                ObjectAnimator xObjectAnimatorVanish = ObjectAnimator.ofFloat(scopaImage, "scaleX", new float[]{0.9f, 0.0f});
                ObjectAnimator yObjectAnimatorVanish = ObjectAnimator.ofFloat(scopaImage, "scaleY", new float[]{0.9f, 0.0f});
                // The shrink set is built first so the grow set's end callback can start it.
                final AnimatorSet animatorSetVanish = new AnimatorSet();
                animatorSetVanish.setDuration(400);
                animatorSetVanish.setStartDelay(200);
                animatorSetVanish.playTogether(xObjectAnimatorVanish, yObjectAnimatorVanish);

                animatorSetVanish.addListener(new AnimatorListener() {

                    public void onAnimationCancel(Animator arg0) {
                    }

                    public void onAnimationEnd(Animator arg0) {
                        try {
                            if (scopaImage != null) {
                                scopaImage.setVisibility(ImageView.INVISIBLE);
                            }
                            if (partita != null && partita.getSelectedCard() != null) {
                                animatePlayerCards(partita.getSelectedCard().getPosition(), true, partita);

                            }
                            setBusyState(false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    public void onAnimationRepeat(Animator arg0) {
                    }

                    public void onAnimationStart(Animator arg0) {
                        setBusyState(true);
                    }
                });

                ObjectAnimator xObjectAnimator = ObjectAnimator.ofFloat(scopaImage, "scaleX", new float[]{0.0f, 0.9f});
                ObjectAnimator yObjectAnimator = ObjectAnimator.ofFloat(scopaImage, "scaleY", new float[]{0.0f, 0.9f});
                final AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.setDuration(400);
                animatorSet.playTogether(xObjectAnimator, yObjectAnimator);

                animatorSet.addListener(new AnimatorListener() {

                    public void onAnimationCancel(Animator arg0) {
                    }

                    public void onAnimationEnd(Animator arg0) {
                        if (animatorSetVanish != null) {
                            animatorSetVanish.start();
                        }
                    }

                    public void onAnimationRepeat(Animator arg0) {
                    }

                    public void onAnimationStart(Animator arg0) {
                        try {
                            // When the overlay starts to grow: action 8 is always reported, and
                            // action 11 as well when the selected card's position is 1. The device
                            // vibrates for 500 ms when the setting is on and the activity is
                            // resumed, and showGameInfo(-1) is called.
                            if (callbacks != null) {
                                callbacks.onAction(8);

                                if (partita != null && partita.getSelectedCard() != null && partita.getSelectedCard().getPosition() == 1) {
                                    callbacks.onAction(11);
                                }
                            }
                            if (SettingsActivity.vibration && (activity == null || activity.isActivityResumed())) {
                                if (getActivity() != null && getActivity().getSystemService(Context.VIBRATOR_SERVICE) != null) {
                                    ((Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500);
                                }
                            }
                            if (activity != null) {
                                activity.showGameInfo(-1);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                animatorSet.start();
            }
            else {
                // The legacy path plays the two XML animations in sequence: the first one's end
                // starts the second.
                vanishUnoAnimation.setAnimationListener(new Animation.AnimationListener() {

                    public void onAnimationEnd(Animation animation) {
                        scopaImage.startAnimation(vanishDueAnimation);
                        setBusyState(false);
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationStart(Animation animation) {
                        try {
                            setBusyState(true);

                            if (callbacks != null) {
                                callbacks.onAction(8);

                                if (partita != null && partita.getSelectedCard() != null && partita.getSelectedCard().getPosition() == 1) {
                                    callbacks.onAction(11);
                                }
                            }
                            if (SettingsActivity.vibration) {
                                ((Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500);
                            }
                            if (activity != null) {
                                activity.showGameInfo(-1);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                // The second animation's end hides the overlay and continues the turn with the
                // selected card's position.
                vanishDueAnimation.setAnimationListener(new Animation.AnimationListener() {

                    public void onAnimationEnd(Animation animation) {
                        try {
                            scopaImage.setVisibility(ImageView.INVISIBLE);
                            animatePlayerCards(partita.getSelectedCard().getPosition(), true, partita);

                            setBusyState(false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationStart(Animation animation) {
                        setBusyState(true);
                    }
                });
                scopaImage.startAnimation(vanishUnoAnimation);
            }//else
        } catch (Exception e) {
            Log.e("Scopa", "Exception BoardGameFragment animazioneScopa");
            e.printStackTrace();
        }
    }

    /**
     * Switches to another card style. It re-places the board overlays after the next layout,
     * resets the deck and pile images to the card back, and reloads every card face in the new
     * style.
     */
    public void changeDeckType(String type) {
        try {
            // Null, blank, or the current style after trimming: nothing happens, so the reload
            // runs only on a real change.
            if (type == null || type.trim().equals("") || type.trim().equals(deckType)) {
                return;
            }
            deckType = type.trim();

            if (scopaImage != null) {

                // Each overlay is placed in a one-shot layout listener because its measured size
                // is known only after the next layout pass.
                ViewTreeObserver obs = scopaImage.getViewTreeObserver();
                if (obs.isAlive()) {
                    obs.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

                        public void onGlobalLayout() {
                            try {
                                // The listener removes itself first so it runs once. The overlay
                                // is centred horizontally on the first table slot's row. Example:
                                // screen 1080 and overlay width 400 give leftMargin 340.
                                scopaImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                                ((RelativeLayout.LayoutParams) scopaImage.getLayoutParams()).leftMargin = (ImageUtils.screenWidth - scopaImage.getWidth()) / 2;
                                ((RelativeLayout.LayoutParams) scopaImage.getLayoutParams()).topMargin = tblcrtSlots.getSlotY((byte) 0);
                                scopaImage.requestLayout();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }

            if (scoreUserLayout != null) {
                ViewTreeObserver obs = scoreUserLayout.getViewTreeObserver();
                if (obs.isAlive()) {
                    obs.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

                        public void onGlobalLayout() {
                            try {
                                // The score block is centred in the userScoreWidth band. Example:
                                // a 200-wide band and a 120-wide block give round(80 / 2.0) = 40.
                                scoreUserLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                                ((RelativeLayout.LayoutParams) scoreUserLayout.getLayoutParams()).leftMargin = Math.round((ImageUtils.userScoreWidth - scoreUserLayout.getWidth()) / 2.0f);
                                ((RelativeLayout.LayoutParams) scoreUserLayout.getLayoutParams()).topMargin = ImageUtils.userScoreTop;
                                scoreUserLayout.requestLayout();

                                // The info panel, bottom highlight, bottom countdown and info
                                // button are placed relative to the score block and the hand
                                // slots.
                                if (userPhoto != null && infoUserBoardGameLinearLayout != null) {

                                    ((RelativeLayout.LayoutParams) infoUserBoardGameLinearLayout.getLayoutParams()).topMargin = ImageUtils.userScoreTop + 5 + scoreUserLayout.getHeight();
                                    infoUserBoardGameLinearLayout.requestLayout();

                                    ((RelativeLayout.LayoutParams) bottomHighlight.getLayoutParams()).width = ImageUtils.slotX(2, 2) - ImageUtils.slotX(2, 0) + ImageUtils.scoreWidthPadding;
                                    ((RelativeLayout.LayoutParams) bottomHighlight.getLayoutParams()).leftMargin = ImageUtils.slotX(2, 0);
                                    // The table's bottom edge is the y of table slot index 6
                                    // (group 1, the group TableCardSlots uses) plus tableOffsetY.
                                    int yFinestraTop = ImageUtils.slotY(1, 6) + ImageUtils.tableOffsetY;
                                    int yFinestraBottom = ImageUtils.slotY(2, 0) - ImageUtils.smallMargin * 2;
                                    // The highlight normally sits two small margins above hand row
                                    // 2. If that is above the table's edge, it takes the midpoint
                                    // between edge and hand row. Example: edge 900, hand row 940,
                                    // smallMargin 30: 880 is above 900, so it becomes 900 + 40 / 2
                                    // = 920.
                                    if (yFinestraTop > yFinestraBottom) {
                                        yFinestraBottom = yFinestraTop + (ImageUtils.slotY(2, 0) - yFinestraTop) / 2;
                                    }
                                    ((RelativeLayout.LayoutParams) bottomHighlight.getLayoutParams()).topMargin = yFinestraBottom;
                                    bottomHighlight.requestLayout();

                                    ((RelativeLayout.LayoutParams) countdownGiocatoreBottomTextView.getLayoutParams()).leftMargin = ImageUtils.slotX(2, 2) + ImageUtils.scoreWidthPadding + ImageUtils.smallMargin;
                                    ((RelativeLayout.LayoutParams) countdownGiocatoreBottomTextView.getLayoutParams()).topMargin = ImageUtils.slotY(2, 0) - ImageUtils.smallMargin * 2;
                                    countdownGiocatoreBottomTextView.requestLayout();

                                    // The info button needs its own measured height, so it gets a
                                    // further listener. Its bottom edge lands on the highlight
                                    // top. Example: highlight top 920 and button height 60 give
                                    // topMargin 860.
                                    ViewTreeObserver obs = infoPartitaIncorsoCustomButton.getViewTreeObserver();
                                    if (obs.isAlive()) {
                                        final int smallMarginFinale = yFinestraBottom;
                                        obs.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

                                            public void onGlobalLayout() {
                                                try {
                                                    infoPartitaIncorsoCustomButton.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                                                    ((RelativeLayout.LayoutParams) infoPartitaIncorsoCustomButton.getLayoutParams()).leftMargin = 5;
                                                    ((RelativeLayout.LayoutParams) infoPartitaIncorsoCustomButton.getLayoutParams()).topMargin = smallMarginFinale - infoPartitaIncorsoCustomButton.getHeight();
                                                    infoPartitaIncorsoCustomButton.requestLayout();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }

            if (scoreAndroidLayout != null) {
                ViewTreeObserver obs = scoreAndroidLayout.getViewTreeObserver();
                if (obs.isAlive()) {
                    obs.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

                        public void onGlobalLayout() {
                            try {
                                // The opponent score block is centred in androidScoreWidth, 5 px
                                // from the top. The opponent panel sits 10 px below the block.
                                scoreAndroidLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                                ((RelativeLayout.LayoutParams) scoreAndroidLayout.getLayoutParams()).leftMargin = Math.round((ImageUtils.androidScoreWidth - scoreAndroidLayout.getWidth()) / 2.0f);
                                ((RelativeLayout.LayoutParams) scoreAndroidLayout.getLayoutParams()).topMargin = 5;
                                scoreAndroidLayout.requestLayout();

                                // The top highlight spans hand slots 0 to 2 of group 3 plus
                                // scoreAndroidPadding, and the top countdown sits just to its
                                // right at the same height.
                                if (opponentPhoto != null && infoOpponentBoardGameLinearLayout != null) {
                                    ((RelativeLayout.LayoutParams) infoOpponentBoardGameLinearLayout.getLayoutParams()).topMargin = scoreAndroidLayout.getHeight() + 10;


                                    opponentPhoto.requestLayout();
                                    infoOpponentBoardGameLinearLayout.requestLayout();


                                    ((RelativeLayout.LayoutParams) topHighlight.getLayoutParams()).width = ImageUtils.slotX(3, 2) - ImageUtils.slotX(3, 0) + ImageUtils.scoreAndroidPadding;
                                    ((RelativeLayout.LayoutParams) topHighlight.getLayoutParams()).leftMargin = ImageUtils.slotX(3, 0);
                                    ((RelativeLayout.LayoutParams) topHighlight.getLayoutParams()).topMargin = ImageUtils.slotY(3, 0) + ImageUtils.topPadding + ImageUtils.smallMargin;
                                    topHighlight.requestLayout();

                                    ((RelativeLayout.LayoutParams) countdownGiocatoreTopTextView.getLayoutParams()).leftMargin = ImageUtils.slotX(3, 2) + ImageUtils.scoreAndroidPadding + ImageUtils.smallMargin;
                                    ((RelativeLayout.LayoutParams) countdownGiocatoreTopTextView.getLayoutParams()).topMargin = ImageUtils.slotY(3, 0) + ImageUtils.topPadding + ImageUtils.smallMargin;
                                    countdownGiocatoreTopTextView.requestLayout();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }

            // The width is read before the layout pass. The listener below removes itself on the
            // next pass and acts only if that pass resized the frame.
            final int levelUserFrameLayoutWidth = levelUserFrame.getWidth();

            ViewTreeObserver obs = levelUserFrame.getViewTreeObserver();
            if (obs.isAlive()) {
                obs.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

                    public void onGlobalLayout() {
                        try {
                            levelUserFrame.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            // A right-aligned mirror of the score centring. Example: screen 1080,
                            // band 200 and frame 60 give 1080 - round(140 / 2.0) - 60 = 950.
                            if (levelUserFrame.getWidth() != levelUserFrameLayoutWidth) {

                                ((RelativeLayout.LayoutParams) levelUserFrame.getLayoutParams()).leftMargin = ImageUtils.screenWidth -
                                        Math.round((ImageUtils.userScoreWidth - levelUserFrame.getWidth()) / 2.0f)
                                        - levelUserFrame.getWidth();
                                ((RelativeLayout.LayoutParams) levelUserFrame.getLayoutParams()).topMargin = ImageUtils.userScoreTop;
                                levelUserFrame.requestLayout();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            // The same width test places the opponent's level frame at the top highlight's height.
            final int levelOpponentFrameWidth = levelOpponentFrame.getWidth();
            obs = levelOpponentFrame.getViewTreeObserver();
            if (obs.isAlive()) {
                obs.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

                    public void onGlobalLayout() {
                        try {
                            levelOpponentFrame.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            if (levelOpponentFrame.getWidth() != levelOpponentFrameWidth) {

                                ((RelativeLayout.LayoutParams) levelOpponentFrame.getLayoutParams()).leftMargin = ImageUtils.screenWidth -
                                        Math.round((ImageUtils.userScoreWidth - levelOpponentFrame.getWidth()) / 2.0f)
                                        - levelOpponentFrame.getWidth();
                                ((RelativeLayout.LayoutParams) levelOpponentFrame.getLayoutParams()).topMargin = ImageUtils.slotY(3, 0) + ImageUtils.topPadding + ImageUtils.smallMargin;
                                levelOpponentFrame.requestLayout();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            // Pile images get the card-back bitmap and its exact size, return instantly to their
            // group-3 slots and are hidden, so no pile shows until cards are dealt.
            for (byte i = 0; i < pileImages.length; i++) {
                pileImages[i].setImageBitmap(CardImageLoader.cardBack);
                ObjectAnimator xObjectAnimator = ObjectAnimator.ofFloat(pileImages[i], "X", new float[]{ImageUtils.slotX(3, i)});
                ObjectAnimator yObjectAnimator = ObjectAnimator.ofFloat(pileImages[i], "Y", new float[]{ImageUtils.slotY(3, i)});
                AnimatorSet animationSet = new AnimatorSet();
                animationSet.setDuration(0);
                animationSet.playTogether(xObjectAnimator, yObjectAnimator);
                animationSet.start();

                ((RelativeLayout.LayoutParams) pileImages[i].getLayoutParams()).width = CardImageLoader.cardBack.getWidth();
                ((RelativeLayout.LayoutParams) pileImages[i].getLayoutParams()).height = CardImageLoader.cardBack.getHeight();
                pileImages[i].requestLayout();
                pileImages[i].setVisibility(View.INVISIBLE);
            }
            // The deck is parked just past the right screen edge, at screenWidth + cardMargin and
            // deckTop.
            deckImage.setImageBitmap(CardImageLoader.cardBack);
            ObjectAnimator xObjectAnimator = ObjectAnimator.ofFloat(deckImage, "X", new float[]{ImageUtils.screenWidth + ImageUtils.cardMargin});
            ObjectAnimator yObjectAnimator = ObjectAnimator.ofFloat(deckImage, "Y", new float[]{ImageUtils.deckTop});
            AnimatorSet animationSet = new AnimatorSet();
            animationSet.setDuration(0);
            animationSet.playTogether(xObjectAnimator, yObjectAnimator);
            animationSet.start();

            ((RelativeLayout.LayoutParams) deckImage.getLayoutParams()).width = CardImageLoader.cardBack.getWidth();
            ((RelativeLayout.LayoutParams) deckImage.getLayoutParams()).height = CardImageLoader.cardBack.getHeight();
            deckImage.requestLayout();


            // Reloads all 40 faces, ten symbols for each seed code. The codes 'd', 'c', 'b' and 's'
            // must match getCardView and onCreateView, or lookups return the wrong card or null.
            for (byte i = 0; i < 10; i++) {
                byte d = (byte) (i + 1);
                Bitmap cardImage = CardImageLoader.loadCardBitmap((byte) 'd', d, deckType);
                // Each face view takes the new bitmap and its size and is hidden, including cards
                // that were in play.
                seedOneCards[i].setImageBitmap(cardImage);
                seedOneCards[i].setVisibility(View.INVISIBLE);
                ((RelativeLayout.LayoutParams) seedOneCards[i].getLayoutParams()).width = cardImage.getWidth();
                ((RelativeLayout.LayoutParams) seedOneCards[i].getLayoutParams()).height = cardImage.getHeight();
                seedOneCards[i].requestLayout();

                cardImage = CardImageLoader.loadCardBitmap((byte) 'c', d, deckType);
                seedTwoCards[i].setImageBitmap(cardImage);
                seedTwoCards[i].setVisibility(View.INVISIBLE);
                ((RelativeLayout.LayoutParams) seedTwoCards[i].getLayoutParams()).width = cardImage.getWidth();
                ((RelativeLayout.LayoutParams) seedTwoCards[i].getLayoutParams()).height = cardImage.getHeight();
                seedTwoCards[i].requestLayout();

                cardImage = CardImageLoader.loadCardBitmap((byte) 'b', d, deckType);
                seedThreeCards[i].setImageBitmap(cardImage);
                seedThreeCards[i].setVisibility(View.INVISIBLE);
                ((RelativeLayout.LayoutParams) seedThreeCards[i].getLayoutParams()).width = cardImage.getWidth();
                ((RelativeLayout.LayoutParams) seedThreeCards[i].getLayoutParams()).height = cardImage.getHeight();
                seedThreeCards[i].requestLayout();

                cardImage = CardImageLoader.loadCardBitmap((byte) 's', d, deckType);
                seedFourCards[i].setImageBitmap(cardImage);
                seedFourCards[i].setVisibility(View.INVISIBLE);
                ((RelativeLayout.LayoutParams) seedFourCards[i].getLayoutParams()).width = cardImage.getWidth();
                ((RelativeLayout.LayoutParams) seedFourCards[i].getLayoutParams()).height = cardImage.getHeight();
                seedFourCards[i].requestLayout();
            }

            // The auto-play countdown is centred with its bottom cardMargin above userScoreTop.
            // Example: userScoreTop 1500, cardMargin 20 and height 60 give topMargin 1420.
            final int infoPartitaIncorsoCustomButtonTopFinale = ImageUtils.userScoreTop - ImageUtils.cardMargin;
            ViewTreeObserver viewTreeObserverGameInfo = autoPlayLayout.getViewTreeObserver();
            if (viewTreeObserverGameInfo.isAlive()) {
                viewTreeObserverGameInfo.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

                    public void onGlobalLayout() {
                        try {
                            autoPlayLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                            ((RelativeLayout.LayoutParams) autoPlayLayout.getLayoutParams()).leftMargin = (ImageUtils.screenWidth - autoPlayLayout.getWidth()) / 2;
                            ((RelativeLayout.LayoutParams) autoPlayLayout.getLayoutParams()).topMargin = infoPartitaIncorsoCustomButtonTopFinale - autoPlayLayout.getHeight();
                            autoPlayLayout.requestLayout();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            // The width is read before layout. The listener stays registered until a pass reports
            // a different width, and only then places and rotates the label.
            final int widthModalitaDiGiocoInMultiplayerCustomTextView = modalitaDiGiocoInMultiplayer.getWidth();
            ViewTreeObserver viewTreeObserverModalitaDiGiocoInMultiplayerCustomTextView = modalitaDiGiocoInMultiplayer.getViewTreeObserver();
            if (viewTreeObserverModalitaDiGiocoInMultiplayerCustomTextView.isAlive()) {
                viewTreeObserverModalitaDiGiocoInMultiplayerCustomTextView.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

                    public void onGlobalLayout() {
                        try {
                            if (modalitaDiGiocoInMultiplayer.getWidth() != widthModalitaDiGiocoInMultiplayerCustomTextView) {
                                modalitaDiGiocoInMultiplayer.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                                DebugLog.log("BoardGameFragment modalitaDiGiocoInMultiplayerCustomTextView text: " + modalitaDiGiocoInMultiplayer.getText());
                                DebugLog.log("BoardGameFragment modalitaDiGiocoInMultiplayerCustomTextView width: " + modalitaDiGiocoInMultiplayer.getWidth());
                                DebugLog.log("BoardGameFragment modalitaDiGiocoInMultiplayerCustomTextView height: " + modalitaDiGiocoInMultiplayer.getHeight());

                                ((RelativeLayout.LayoutParams) modalitaDiGiocoInMultiplayer.getLayoutParams()).leftMargin = ImageUtils.screenWidth - modalitaDiGiocoInMultiplayer.getWidth() - modalitaDiGiocoInMultiplayer.getHeight();
                                ((RelativeLayout.LayoutParams) modalitaDiGiocoInMultiplayer.getLayoutParams()).topMargin = ImageUtils.slotY(1, 0);
                                modalitaDiGiocoInMultiplayer.requestLayout();
                                // With the pivot at the top-right corner, a -90 degree turn makes
                                // the label a vertical strip whose right edge stays at leftMargin
                                // + width. Subtracting the height as well puts the strip flush
                                // with the screen edge. Example: screen 1080, width 300, height
                                // 40: leftMargin 740, strip from x 1040 to 1080.
                                modalitaDiGiocoInMultiplayer.setPivotX(modalitaDiGiocoInMultiplayer.getWidth());
                                modalitaDiGiocoInMultiplayer.setPivotY(0);
                                ObjectAnimator xObjectAnimatorCarta = ObjectAnimator.ofFloat(modalitaDiGiocoInMultiplayer, "rotation", new float[]{-90.0f});
                                xObjectAnimatorCarta.setDuration(0);
                                xObjectAnimatorCarta.start();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            final int widthPreAttendereSpot = attendereSpot.getWidth();
            ViewTreeObserver viewTreeObserverAttendereSpotCustomTextView = attendereSpot.getViewTreeObserver();
            if (viewTreeObserverAttendereSpotCustomTextView.isAlive()) {
                viewTreeObserverAttendereSpotCustomTextView.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

                    public void onGlobalLayout() {
                        try {
                            DebugLog.log("BoardGameFragment onCreate widthPreAttendereSpot: " + widthPreAttendereSpot);
                            DebugLog.log("BoardGameFragment onCreate attendereSpotCustomTextView.getWidth(): " + attendereSpot.getWidth());
                            // On the next pass, if it changed the width, centres the label on
                            // the first table row.
                            attendereSpot.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            if (attendereSpot.getWidth() != widthPreAttendereSpot) {

                                ((RelativeLayout.LayoutParams) attendereSpot.getLayoutParams()).leftMargin = (ImageUtils.screenWidth - attendereSpot.getWidth()) / 2;
                                ((RelativeLayout.LayoutParams) attendereSpot.getLayoutParams()).topMargin = tblcrtSlots.getSlotY((byte) 0);
                                attendereSpot.requestLayout();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            // The capture dialog gets the new style too, if it exists.
            if (dialogList != null) {
                dialogList.applicaTipoDiMazzo(deckType);
            }
        } catch (Exception e) {
            Log.e("Scopa", "Exception BoardGameFragment changeTypeCard");
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(DialogInterface arg0, int arg1) {
    }

    @Override
    public void onCancel(DialogInterface arg0) {
    }

    /**
     * Counts pendingAnimations down. On the last decrement it plays the scopa animation when
     * partita.isPlayingAnimation() is true and the table is empty; otherwise it continues the
     * turn. Calls made while the counter is already 0 do nothing.
     */
    public final synchronized void decrementAnimationCounter(final byte cardPlayer, final MainActivity.CardSelectionState partita) {
        try {
            if (pendingAnimations > 0) {

                pendingAnimations--;

                if (pendingAnimations == 0) {
                    // The empty-table test relies on the capture callbacks having released their
                    // slots before decrementing.
                    if (partita.isPlayingAnimation() && tblcrtSlots.getCount() == 0) {
                        animateScopa(partita);
                    } else {
                        animatePlayerCards(cardPlayer, true, partita);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("Scopa", "Exception BoardGameFragment decrementaContatoreAnimazioneCarteDalBancoAlGiocatore");
            e.printStackTrace();
        }
    }

    public void arrangeTableCards() {
        // The board is sized beyond the screen. Example: screen 1080x1920 with topPadding 20 gives
        // 1080 + (20 + 10) * 2 = 1140 wide and 1920 + 40 = 1960 high.
        try {
            ((FrameLayout.LayoutParams) boardLayout.getLayoutParams()).width = ImageUtils.screenWidth + (ImageUtils.topPadding + cardsPerHand) * 2;
            ((FrameLayout.LayoutParams) boardLayout.getLayoutParams()).height = ImageUtils.screenHeight + ImageUtils.topPadding * 2;
            boardLayout.requestLayout();

            ActivityBootstrap.getInstance().refresh();

            autoPlay = false;

            if (autoPlayLayout != null) {
                autoPlayLayout.setVisibility(LinearLayout.INVISIBLE);
            }

            // The slot registry is a shared singleton, so it is emptied here, and the position-2
            // case below re-adds table cards in list order.
            tblcrtSlots.clear();
            final GameStateManager.StateStore gs = GameStateManager.getInstance().getStateStore();

            // Dealer index from the state; it selects the slot group 0 position where the deck and
            // undealt cards rest.
            int giocatoreMazziere = gs.getInt("giocatore_mazziere");

            ((RelativeLayout.LayoutParams) deckImage.getLayoutParams()).leftMargin = ImageUtils.slotX(0, giocatoreMazziere);
            ((RelativeLayout.LayoutParams) deckImage.getLayoutParams()).topMargin = ImageUtils.slotY(0, giocatoreMazziere);
            deckImage.requestLayout();
            deckImage.setVisibility(ImageView.VISIBLE);

            // Both countdown labels are reset to the full turn time and hidden until a turn shows
            // them.
            countdownGiocatoreTopTextView.setText(" " + countdownMillis / 1000);
            countdownGiocatoreBottomTextView.setText(" " + countdownMillis / 1000);

            countdownGiocatoreTopTextView.setVisibility(CustomTextView.INVISIBLE);
            countdownGiocatoreBottomTextView.setVisibility(CustomTextView.INVISIBLE);

            // Needs activity set; onCreateView assigns it before calling this method.
            CardView[] tblcrds = activity.getBoardCardViews();

            for (byte i = 0; i < pileImages.length; i++) {
                pileImages[i].setVisibility(View.INVISIBLE);
            }

            // The hand grids and the four table entries are emptied before refilling, so entries
            // from an earlier layout are dropped.
            for (byte i = 0; i < 6; i++) {
                for (byte j = 0; j < 3; j++) {
                    userCards[i][j] = null;
                    opponentCards[i][j] = null;
                }
            }
            for (byte i = 0; i < 4; i++) {
                tableCards[i] = null;
            }

            int x = 0;
            int y = 0;

            for (byte i = 0; i < tblcrds.length; i++) {
                if (tblcrds[i] == null) {
                    continue;
                }

                CardView imageView = tblcrds[i];

                if (imageView.isInGame()) {
                    // Only rounds 1 to 6 and orders 1 to 3 fit the grids. Other cards skip the
                    // indexing but are still placed below.
                    if (imageView.getTurnoDiGioco() > 0 && imageView.getTurnoDiGioco() <= 6 && imageView.getOrdinamentoCarta() > 0 && imageView.getOrdinamentoCarta() <= 3) {
                        if (imageView.getPosition() == 0) {
                            if (userCards != null && userCards.length == 6 && userCards[imageView.getTurnoDiGioco() - 1].length == 3) {
                                userCards[imageView.getTurnoDiGioco() - 1][imageView.getOrdinamentoCarta() - 1] = imageView;
                            }
                        } else if (imageView.getPosition() == 1) {
                            if (opponentCards != null && opponentCards.length == 6 && opponentCards[imageView.getTurnoDiGioco() - 1].length == 3) {
                                opponentCards[imageView.getTurnoDiGioco() - 1][imageView.getOrdinamentoCarta() - 1] = imageView;
                                // Within this method only opponentCards entries get the tap
                                // listener. They start with clickable views off until
                                // setCardsClickable enables the current row.
                                imageView.setOnClickListener(this);
                                imageView.setClickable(false);


                            }
                        }
                    }

                    if (imageView.getPosition() == 2) {
                        // Table entries are position-2 cards of round 1 with order 1 to 4.
                        if (imageView.getTurnoDiGioco() == 1 && imageView.getOrdinamentoCarta() > 0 && imageView.getOrdinamentoCarta() <= 4) {
                            tableCards[imageView.getOrdinamentoCarta() - 1] = imageView;
                        }
                    }

                    DebugLog.log("BoardGameFragment disposizioneCarteSulTavolo isSmazzataDaIniziare: " + gs.isAtStart());
                    // At the start of a deal, position 0 cards wait at their group-4 slots, and
                    // position 1 and 2 cards wait on the deck at the dealer's slot for
                    // animateDeckCard.
                    if (gs.isAtStart()) {
                        switch (imageView.getPosition()) {
                            case 0:
                                x = ImageUtils.slotX(4, imageView.getOrdinamentoCarta() - 1);
                                y = ImageUtils.slotY(4, imageView.getOrdinamentoCarta() - 1);
                                break;
                            case 1:
                            case 2:
                                x = ImageUtils.slotX(0, giocatoreMazziere);
                                y = ImageUtils.slotY(0, giocatoreMazziere);
                                break;
                        }
                    } else {
                        // When resuming, position 0 cards go to group 4, and a current-round card
                        // also shows its pile image. Position 1 cards of the current round go to
                        // their group-2 hand slot, the rest to the deck slot. Position 2 cards
                        // take table slots in list order; for example, the third one goes to slot
                        // 2.
                        switch (imageView.getPosition()) {
                            case 0:
                                x = ImageUtils.slotX(4, imageView.getOrdinamentoCarta() - 1);
                                y = ImageUtils.slotY(4, imageView.getOrdinamentoCarta() - 1);
                                if (imageView.getTurnoDiGioco() == gs.getCurrentRound() + ((!(gs.getCardsRemainingInRound() == 0)) ? 1 : 0)) {

                                    if (pileImages != null && pileImages.length == 3 && imageView.getOrdinamentoCarta() > 0 && imageView.getOrdinamentoCarta() <= 3) {
                                        pileImages[imageView.getOrdinamentoCarta() - 1].setVisibility(View.VISIBLE);
                                    }
                                }
                                break;
                            case 1:
                                x = ImageUtils.slotX(0, gs.getInt("giocatore_mazziere"));
                                y = ImageUtils.slotY(0, gs.getInt("giocatore_mazziere"));
                                if (imageView.getTurnoDiGioco() == gs.getCurrentRound() + ((!(gs.getCardsRemainingInRound() == 0)) ? 1 : 0)) {
                                    x = ImageUtils.slotX(2, imageView.getOrdinamentoCarta() - 1);
                                    y = ImageUtils.slotY(2, imageView.getOrdinamentoCarta() - 1);
                                }
                                break;
                            case 2:
                                x = ImageUtils.slotX(1, tblcrtSlots.getCount());
                                y = ImageUtils.slotY(1, tblcrtSlots.getCount());
                                tblcrtSlots.addCard(imageView);
                                break;
                        }
                    }
                }
                else {
                    // Cards out of play rest at the capture pile slots: group 5 for position 0 and
                    // group 6 for position 1.
                    switch (imageView.getPosition()) {
                        case 0:
                            x = ImageUtils.slotX(5, -1);
                            y = ImageUtils.slotY(5, -1);
                            break;
                        case 1:
                            x = ImageUtils.slotX(6, -1);
                            y = ImageUtils.slotY(6, -1);
                            break;
                    }
                }

                // Cards are placed instantly the way the animations later move them: X and Y
                // properties with property animation on, layout margins with it off.
                if (anmimazioniImpostazioni.isAnimationEnabled()) {
                    ObjectAnimator xObjectAnimator = ObjectAnimator.ofFloat(imageView, "X", new float[]{x});
                    ObjectAnimator yObjectAnimator = ObjectAnimator.ofFloat(imageView, "Y", new float[]{y});
                    AnimatorSet animatorSet = new AnimatorSet();

                    animatorSet.setDuration(0);

                    animatorSet.playTogether(xObjectAnimator, yObjectAnimator);
                    animatorSet.start();
                }
                else {
                    ((RelativeLayout.LayoutParams) imageView.getLayoutParams()).leftMargin = x;
                    ((RelativeLayout.LayoutParams) imageView.getLayoutParams()).topMargin = y;
                    imageView.requestLayout();
                }
                // Only in-game cards are shown.
                imageView.setVisibility(imageView.isInGame() ? ImageView.VISIBLE : ImageView.INVISIBLE);

            }

            setUserNameView(GoogleGameManager.getInstance().getNameUserPlayer());
            setOpponentNameView(GoogleGameManager.getInstance().getOpponentDisplayName());

            setOpponentLevelView(GoogleGameManager.getInstance().getOpponentLivello());
            setUserLevelView();
            setUserPhotoUri(((MainActivity) getActivity()).getInvitationUri());

            setOpponentPhotoLayout();

            scoreUserText.setText("" + gs.getInt("score_score_user"));
            scoreAndroidText.setText("" + gs.getInt("score_score_android"));

            onGameStateUpdated(true);
            setTurnHighlight();

            // The mode label shows the multiplayer variant name in multiplayer and the app name
            // otherwise. A width change after the new text triggers the same rotation as in
            // onCreateView.
            modalitaDiGiocoInMultiplayer.setText(GameStateManager.getInstance().getStateStore().getBoolean("inizio_partita_multiplayer") ? GoogleGameManager.getInstance().getModeMultiplayerName(GoogleGameManager.getInstance().getVariantMode()) : getResources().getText(R.string.app_name));
            final int widthModalitaDiGiocoInMultiplayerCustomTextView = modalitaDiGiocoInMultiplayer.getWidth();
            ViewTreeObserver viewTreeObserverModalitaDiGiocoInMultiplayerCustomTextView = modalitaDiGiocoInMultiplayer.getViewTreeObserver();
            if (viewTreeObserverModalitaDiGiocoInMultiplayerCustomTextView.isAlive()) {
                viewTreeObserverModalitaDiGiocoInMultiplayerCustomTextView.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

                    public void onGlobalLayout() {
                        try {
                            if (modalitaDiGiocoInMultiplayer.getWidth() != widthModalitaDiGiocoInMultiplayerCustomTextView) {
                                modalitaDiGiocoInMultiplayer.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                                DebugLog.log("BoardGameFragment modalitaDiGiocoInMultiplayerCustomTextView text: " + modalitaDiGiocoInMultiplayer.getText());
                                DebugLog.log("BoardGameFragment modalitaDiGiocoInMultiplayerCustomTextView width: " + modalitaDiGiocoInMultiplayer.getWidth());
                                DebugLog.log("BoardGameFragment modalitaDiGiocoInMultiplayerCustomTextView height: " + modalitaDiGiocoInMultiplayer.getHeight());

                                ((RelativeLayout.LayoutParams) modalitaDiGiocoInMultiplayer.getLayoutParams()).leftMargin = ImageUtils.screenWidth - modalitaDiGiocoInMultiplayer.getWidth() - modalitaDiGiocoInMultiplayer.getHeight();
                                ((RelativeLayout.LayoutParams) modalitaDiGiocoInMultiplayer.getLayoutParams()).topMargin = ImageUtils.slotY(1, 0);
                                modalitaDiGiocoInMultiplayer.requestLayout();
                                modalitaDiGiocoInMultiplayer.setPivotX(modalitaDiGiocoInMultiplayer.getWidth());
                                modalitaDiGiocoInMultiplayer.setPivotY(0);
                                ObjectAnimator xObjectAnimatorCarta = ObjectAnimator.ofFloat(modalitaDiGiocoInMultiplayer, "rotation", new float[]{-90.0f});
                                xObjectAnimatorCarta.setDuration(0);
                                xObjectAnimatorCarta.start();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            // Resuming a saved single-player game shows a centred toast while the activity is
            // resumed or not set. The toast object is reused on later resumes.
            if (!gs.isAtStart() && !gs.getBoolean("inizio_partita_multiplayer")) {
                if (activity == null || activity.isActivityResumed()) {
                    if (savedGameToast == null) {
                        savedGameToast = Toast.makeText(getActivity(), "Continua partita salvata!", Toast.LENGTH_SHORT);
                        savedGameToast.setGravity(Gravity.CENTER, 0, 0);
                    }
                    savedGameToast.show();
                }
            }

            // If the state is at the start of a deal, nextCardToPlay deals from the state's
            // counters. Otherwise the activity is asked for the next card and clicks are blocked
            // until it answers.
            if (gs.isAtStart()) {
                nextCardToPlay();
            } else {
                clickable = false;
                if (activity != null) {
                    activity.nextCard(false, "BoardGameFragment", true);
                }
            }
        } catch (Exception e) {
            Log.e("Scopa", "Exception BoardGameFragment disposizioneCarteSulTavoloDaGioco");
            e.printStackTrace();
        }

    }

    /**
     * Stops every countdown and resets and dismisses the capture dialog; onDestroy calls it before
     * the views are removed.
     */
    public void cancelTimers() {
        try {
            clickable = false;
            if (dealTimer != null) {
                dealTimer.cancel();
            }
            if (opponentTimer != null) {
                opponentTimer.cancel();
            }
            if (userTimer != null) {
                userTimer.cancel();
            }
            if (autoPlayTimer != null) {
                autoPlayTimer.cancel();
            }
            if (dialogList != null) {
                dialogList.reset();
                dialogList.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the card view for a seed code and a symbol from 1 to 10. Example: ('c', 7) returns
     * seedTwoCards[6]. Out-of-range symbols and unknown seed codes return null.
     */
    public CardView getCardView(byte seed, byte symbol) {
        if (symbol < 1 || symbol > 10) {
            return null;
        }
        try {
            switch (seed) {
                case 'd':
                    return seedOneCards[symbol - 1];
                case 'c':
                    return seedTwoCards[symbol - 1];
                case 'b':
                    return seedThreeCards[symbol - 1];
                case 's':
                    return seedFourCards[symbol - 1];
            }
        } catch (Exception e) {
            Log.e("Scopa", "Exception BoardGameFragment getCardView");
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the click gate; true means onClick discards taps.
     */
    public boolean isInteractionEnabled() {
        return clickable;
    }

    /**
     * Deals the card for the current cardsRemaining value by starting animateDeckCard, then
     * decrements the counter and reports it to the activity. animateDeckCard's end callback calls
     * back here, so one hand is dealt as a chain.
     */
    public final synchronized void distribuisciCarteDalMazzo(final int conMazziere, final int numeroMano) {
        try {
            // With zero cards left the deal is over: the activity checks the dealt cards and is
            // asked for the next card.
            if (cardsRemaining == 0 && activity != null) {

                clickable = false;

                activity.checkCardsDealt();
                activity.nextCard(false, "BoardGameFragment distribuisciCarteDalMazzo", true);
                return;
            }

            // Dealing stops on a negative counter, on more than 10 cards in hand 1, or on more
            // than 6 cards in hands 2 to 6.
            if (cardsRemaining <= 0 || (numeroMano == 1 && cardsRemaining > 10) || (numeroMano > 1 && numeroMano < 7 && cardsRemaining > 6)) {

                clickable = false;
                return;
            }

            // A toast appears midway through the deal (counter 5) of hand 1 and hand 6 only. In
            // hand 1 the text depends on whether giocatore_mazziere is 1, using the opponent's
            // trimmed display name in multiplayer when one is set.
            if (cardsRemaining == 5 && (numeroMano == 1 || numeroMano == 6)) {
                String message = "";
                if (numeroMano == 1) {
                    message += "Tocca ";
                    message += gs.getInt("giocatore_mazziere") == 1 ?
                            (GameStateManager.getInstance().getStateStore().getBoolean("inizio_partita_multiplayer") && GoogleGameManager.getInstance().getOpponentDisplayName() != null && !GoogleGameManager.getInstance().getOpponentDisplayName().trim().equals("") ? "a " + GoogleGameManager.getInstance().getOpponentDisplayName().trim() : "allo sfidante")
                            : "a te";
                    message += "!";
                } else {
                    message += "Ultima mano!";
                }

                // The toast shows only while the activity is resumed or not set. It is kept in
                // lastHandToast so onHiddenChanged can cancel it.
                if (activity == null || activity.isActivityResumed()) {
                    lastHandToast = Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
                    lastHandToast.show();
                }
            }

            // Taps are discarded while the card flies.
            clickable = true;

            // Counter values map to cards. 10 to 7 pick tableCards[0] to [3]. 6 to 4 pick index 0
            // to 2 of the first hand (userCards when conMazziere is 1, else opponentCards). 3 to 1
            // pick index 0 to 2 of the other hand. Example for hand 2 with dealer 0: counter 6
            // picks opponentCards[1][0], counter 3 picks userCards[1][0].
            switch (cardsRemaining) {
                case 10:
                case 9:
                case 8:
                case 7:
                    animateDeckCard(conMazziere, numeroMano, tableCards[10 - cardsRemaining]);
                    break;
                case 6:
                case 5:
                case 4:
                    animateDeckCard(conMazziere, numeroMano, conMazziere == 1 ? userCards[numeroMano - 1][6 - cardsRemaining] : opponentCards[numeroMano - 1][6 - cardsRemaining]);
                    break;
                default:
                    animateDeckCard(conMazziere, numeroMano, conMazziere == 1 ? opponentCards[numeroMano - 1][3 - cardsRemaining] : userCards[numeroMano - 1][3 - cardsRemaining]);
            }

            // The count is decremented after the animation starts, and showGameInfo gets the new
            // value. Example: counter 7 deals tableCards[3] and reports 6.
            cardsRemaining--;
            if (activity != null) {
                activity.showGameInfo(cardsRemaining);
            }
        } catch (Exception e) {
            Log.e("Scopa", "Exception BoardGameFragment distribuisciCarteDalMazzo");
            e.printStackTrace();
        }
    }

    public final synchronized void setBusyState(final boolean busy) {
    }

    public void onGameStateUpdated(boolean initialization) {
    }

    /**
     * Decides what happens next: resume dealing if the state still has cards to deal in this
     * round, otherwise play a sole remaining card or ask the activity for the next card.
     */
    public final synchronized void nextCardToPlay() {
        try {
            clickable = false;

            // The turn highlight is refreshed first, so it reflects giocatore_di_turno before any
            // deal or play starts.
            setTurnHighlight();

            DebugLog.log("BoardGameFragment nextCardToPlay isSmazzataDaIniziare? " + gs.isAtStart());
            DebugLog.log("BoardGameFragment nextCardToPlay mainActivity != null? " + (activity != null));

            if (gs.getCardsRemainingInRound() != 0) {
                // Dealing resumes from the stored count, and the hand number is one past the
                // current round. Example: round 2 with 4 cards left deals hand 3 from counter 4.
                cardsRemaining = gs.getCardsRemainingInRound();
                distribuisciCarteDalMazzo(gs.getInt("giocatore_mazziere"), gs.getCurrentRound() + 1);
            } else {
                CardView imageView = null;
                // At these card counter values, for the given dealer, the row of opponentCards for
                // the current round is checked. If it holds exactly one card and the game is not
                // multiplayer, that card is played at once. clickable was cleared above, so
                // onClick accepts it.
                if ((gs.getInt("giocatore_mazziere") == 1 && gs.getInt("progressivo_carta") == 35)
                        || (gs.getInt("giocatore_mazziere") == 0 && gs.getInt("progressivo_carta") == 34)) {
                    if (opponentCards != null && opponentCards.length == 6) {
                        byte conta = 0;
                        for (byte k = 0; k < 3; k++) {
                            if (opponentCards[gs.getCurrentRound() - 1][k] != null) {
                                conta++;
                                imageView = opponentCards[gs.getCurrentRound() - 1][k];
                            }
                        }
                        // More than one card left, or a multiplayer game, leaves the choice to
                        // the activity.
                        if (GameStateManager.getInstance().isMultiplayer() || conta > 1) {
                            imageView = null;
                        }
                    }
                }

                if (imageView != null) {
                    onClick(imageView);
                } else {
                    clickable = false;
                    if (activity != null) {
                        activity.nextCard(false, "BoardGameFragment nextCardToPlay", true);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("Scopa", "Exception BoardGameFragment nextCardToPlay");
            e.printStackTrace();
        }
    }

    /**
     * Sets the view-level clickable flag on each card left in the current round's row of
     * opponentCards. The fragment's clickable gate is left unchanged.
     */
    public final void setCardsClickable(boolean perche) {
        try {
            int turnoDiGioco = gs.getCurrentRound() + ((!(gs.getCardsRemainingInRound() == 0)) ? 1 : 0);
            DebugLog.log("BoardGameFragment setClickable turnoDiGioco: " + turnoDiGioco);

            if (opponentCards == null || turnoDiGioco <= 0 || opponentCards.length != 6 || turnoDiGioco > 6) {
                return;
            }


            DebugLog.log("BoardGameFragment setClickable prima del for");
            for (byte i = 0; i < opponentCards[turnoDiGioco - 1].length; i++) {
                if (opponentCards[turnoDiGioco - 1][i] != null) {
                    opponentCards[turnoDiGioco - 1][i].setClickable(perche);

                }
            }
            DebugLog.log("BoardGameFragment setClickable dopo il for");

            // Enabling the row in multiplayer also starts the 10-second auto-play countdown.
            if (GameStateManager.getInstance().getStateStore().getBoolean("inizio_partita_multiplayer") && perche && autoPlayTimer != null) {
                autoPlayTimer.start();
            }
        } catch (Exception e) {
            Log.e("Scopa", "Exception BoardGameFragment setClickableCardViewsBottomPlayer");
            e.printStackTrace();
        }
    }

    /**
     * The level badge is shown only for a positive level in a multiplayer game; otherwise it is
     * GONE and takes no space.
     */
    public synchronized void setOpponentLevelView(int livello) {
        try {
            DebugLog.log("BoardGameFragment setLivelloOpponentProfileView livello: " + livello);
            if (livello > 0 && GameStateManager.getInstance().getStateStore().getBoolean("inizio_partita_multiplayer")) {

                if (levelOpponentFrame != null) {
                    levelOpponentFrame.setVisibility(FrameLayout.VISIBLE);
                }

                if (levelOpponentText != null) {
                    levelOpponentText.setText("" + livello);
                }
            } else {
                if (levelOpponentFrame != null) {
                    levelOpponentFrame.setVisibility(FrameLayout.GONE);
                }
            }
        } catch (
                Exception e)

        {
            Log.e("Scopa", "Exception BoardGameFragment setLivelloOpponentProfileView");
            e.printStackTrace();
        }

    }

    /**
     * The user's badge is shown when the leaderboard level is positive and the player is signed
     * in; otherwise it is GONE.
     */
    public synchronized void setUserLevelView() {
        try {
            DebugLog.log("BoardGameFragment setLivelloUserProfileView");
            if (LeaderboardManager.getInstance().getLevel() > 0 && GoogleGameManager.getInstance().isSignedIn()) {

                levelUserFrame.setVisibility(FrameLayout.VISIBLE);
                levelUserFrame.setVisibility(FrameLayout.VISIBLE);
                if (levelUserText != null) {
                    levelUserText.setText("" + LeaderboardManager.getInstance().getLevel());
                }
            } else {
                levelUserFrame.setVisibility(FrameLayout.GONE);
            }
        } catch (
                Exception e)

        {
            Log.e("Scopa", "Exception BoardGameFragment setLivelloUserProfileView");
            e.printStackTrace();
        }

    }

    /**
     * A null or blank name clears the label; any other name gets a trailing space, so "Player"
     * shows as "Player ".
     */
    public synchronized void setOpponentNameView(String nome) {
        try {
            DebugLog.log("BoardGameFragment setNameOpponentProfileView name: " + nome);
            if (nameOpponentTextView != null) {
                nameOpponentTextView.setText((nome == null || nome.trim().equals("") ? "" : (nome + " ")));
            }
        } catch (
                Exception e)

        {
            Log.e("Scopa", "Exception BoardGameFragment setNameOpponentProfileView");
            e.printStackTrace();
        }
    }

    /**
     * Same rules as the opponent label.
     */
    public synchronized void setUserNameView(String nome) {
        try {
            DebugLog.log("BoardGameFragment setNameUserProfileView name: " + nome);
            if (nameUserTextView != null) {
                nameUserTextView.setText((nome == null || nome.trim().equals("") ? "" : (nome + " ")));
            }
        } catch (
                Exception e)

        {
            Log.e("Scopa", "Exception BoardGameFragment setNameUserProfileView");
            e.printStackTrace();
        }
    }

    /**
     * Shows the opponent photo and, after the next layout, fixes it at profileSize square. The
     * LinearLayout params cast requires the photo's parent to be a LinearLayout.
     */
    public synchronized void setOpponentPhotoLayout() {
        try {
            opponentPhoto.setVisibility(ImageView.VISIBLE);

            ViewTreeObserver obs = opponentPhoto.getViewTreeObserver();
            if (obs.isAlive()) {
                obs.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

                    public void onGlobalLayout() {
                        try {
                            opponentPhoto.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                            ((LinearLayout.LayoutParams) opponentPhoto.getLayoutParams()).width = ImageUtils.profileSize;
                            ((LinearLayout.LayoutParams) opponentPhoto.getLayoutParams()).height = ImageUtils.profileSize;
                            opponentPhoto.requestLayout();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (
                Exception e)

        {
            Log.e("Scopa", "Exception BoardGameFragment setPhotoOpponentProfileViewUri");
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement BoardActionListener, or this cast throws ClassCastException.
        callbacks = (BoardActionListener) activity;
    }

    @Override
    public void onClick(View v) {

        try {
            // Any tap stops the auto-play countdown, including taps that are then discarded.
            if (autoPlayTimer != null) {
                autoPlayTimer.cancel();
            }
            // Taps are discarded while the click gate is set, and a null view is ignored.
            if (isInteractionEnabled() || v == null) {
                return;
            }

            if (GameStateManager.getInstance().isMultiplayer()) {
                // In multiplayer, the skip-turn bookkeeping is told whether this play came from
                // the timer.
                GoogleGameManager.getInstance().checkSkipTurnConsecutive(autoPlay);
            }

            // A second tap arriving now is discarded at the gate check above.
            clickable = true;

            // The rest of the row stops being clickable views.
            setCardsClickable(false);

            // The card's listener is removed so it cannot fire a second time.
            v.setOnClickListener(null);
            final CardView cartaSelezionataDalGiocatore = (CardView) v;
            byte turnoDiGioco = cartaSelezionataDalGiocatore.getTurnoDiGioco();
            if (opponentCards != null && turnoDiGioco > 0 && opponentCards.length == 6 && turnoDiGioco <= 6 && cartaSelezionataDalGiocatore != null && cartaSelezionataDalGiocatore.getOrdinamentoCarta() > 0 && cartaSelezionataDalGiocatore.getOrdinamentoCarta() <= 3) {
                // The played card leaves the hand grid, so later scans of the round (auto-play,
                // pre-selection, the sole-card check) skip it.
                opponentCards[turnoDiGioco - 1][cartaSelezionataDalGiocatore.getOrdinamentoCarta() - 1] = null;
            }

            animateCardPostSelection(cartaSelezionataDalGiocatore);
        } catch (Exception e) {
            Log.e("Scopa", "Exception BoardGameFragment onClick");
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflated outside the try, so the view is returned even when setup fails part way.
        final View view = inflater.inflate(R.layout.fragment_board_game, container, false);
        try {
            DebugLog.log("BoardGameFragment onCreateView");

            // The grids are allocated before arrangeTableCards, which fills them.
            userCards = new CardView[6][3];
            opponentCards = new CardView[6][3];
            tableCards = new CardView[4];

            scopaImage = (ImageView) view.findViewById(R.id.scopaImageView);

            scopaImage.setVisibility(ImageView.INVISIBLE);

            bottomHighlight = (View) view.findViewById(R.id.segnalatoreGiocatoreBottom);
            topHighlight = (View) view.findViewById(R.id.segnalatoreGiocatoreTop);
            nameUserTextView = (CustomTextView) view.findViewById(R.id.nameUserTextView);
            nameOpponentTextView = (CustomTextView) view.findViewById(R.id.nameOpponentTextView);

            infoUserBoardGameLinearLayout = (LinearLayout) view.findViewById(R.id.infoUserBoardGameLinearLayout);
            infoUserBoardGameLinearLayout.setOnClickListener(new OnClickListener() {
                public void onClick(View arg0) {
                    try {
                        // One profile dialog is shared by both panels: the user panel shows it
                        // with 1, the opponent panel with 0.
                        if (dialogProfile == null) {
                            dialogProfile = new ProfileDialog(activity);
                        }
                        dialogProfile.show((byte) 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            infoOpponentBoardGameLinearLayout = (LinearLayout) view.findViewById(R.id.infoOpponentBoardGameLinearLayout);
            infoOpponentBoardGameLinearLayout.setOnClickListener(new OnClickListener() {
                public void onClick(View arg0) {
                    try {
                        if (dialogProfile == null) {
                            dialogProfile = new ProfileDialog(activity);
                        }
                        dialogProfile.show((byte) 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            countdownGiocatoreBottomTextView = (CustomTextView) view.findViewById(R.id.countdownGiocatoreBottomTextView);
            countdownGiocatoreTopTextView = (CustomTextView) view.findViewById(R.id.countdownGiocatoreTopTextView);

            userPhoto = (ImageView) view.findViewById(R.id.photoUserProfileViewBoardGame);
            opponentPhoto = (ImageView) view.findViewById(R.id.photoOpponentProfileViewBoardGame);

            autoPlayLayout = (LinearLayout) view.findViewById(R.id.timerGiocoCartaAutomaticaLinearLayout);
            timerGiocoCartaAutomaticaTextView = (CustomTextView) view.findViewById(R.id.timerGiocoCartaAutomaticaTextView);

            ViewTreeObserver viewTreeObserverScopaImage = scopaImage.getViewTreeObserver();
            if (viewTreeObserverScopaImage.isAlive()) {
                viewTreeObserverScopaImage.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

                    public void onGlobalLayout() {
                        try {
                            scopaImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                            ((RelativeLayout.LayoutParams) scopaImage.getLayoutParams()).leftMargin = (ImageUtils.screenWidth - scopaImage.getWidth()) / 2;
                            ((RelativeLayout.LayoutParams) scopaImage.getLayoutParams()).topMargin = tblcrtSlots.getSlotY((byte) 0);
                            scopaImage.requestLayout();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            infoPartitaIncorsoCustomButton = (CustomButton) view.findViewById(R.id.infoPartitaIncorsoCustomButton);
            infoPartitaIncorsoCustomButton.setOnClickListener(new OnClickListener() {
                public void onClick(View arg0) {
                    try {
                        if (callbacks != null) {
                            // The info button only reports action 30 to the host.
                            callbacks.onAction(30);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            scoreUserLayout = (LinearLayout) view.findViewById(R.id.scoreUserBoardGameLinearLayout);

            // Same placement as in changeDeckType: the score block, then the info panel, bottom
            // highlight, bottom countdown and, in a nested listener, the info button.
            ViewTreeObserver viewTreeObserverScoreUserLayout = scoreUserLayout.getViewTreeObserver();
            if (viewTreeObserverScoreUserLayout.isAlive()) {

                viewTreeObserverScoreUserLayout.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        try {
                            scoreUserLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                            ((RelativeLayout.LayoutParams) scoreUserLayout.getLayoutParams()).leftMargin = Math.round((ImageUtils.userScoreWidth - scoreUserLayout.getWidth()) / 2.0f);
                            ((RelativeLayout.LayoutParams) scoreUserLayout.getLayoutParams()).topMargin = ImageUtils.userScoreTop;
                            scoreUserLayout.requestLayout();

                            if (userPhoto != null && infoUserBoardGameLinearLayout != null) {

                                ((RelativeLayout.LayoutParams) infoUserBoardGameLinearLayout.getLayoutParams()).topMargin = ImageUtils.userScoreTop + 5 + scoreUserLayout.getHeight();
                                infoUserBoardGameLinearLayout.requestLayout();

                                ((RelativeLayout.LayoutParams) bottomHighlight.getLayoutParams()).width = ImageUtils.slotX(2, 2) - ImageUtils.slotX(2, 0) + ImageUtils.scoreWidthPadding;
                                ((RelativeLayout.LayoutParams) bottomHighlight.getLayoutParams()).leftMargin = ImageUtils.slotX(2, 0);
                                int yFinestraTop = ImageUtils.slotY(1, 6) + ImageUtils.tableOffsetY;
                                int yFinestraBottom = ImageUtils.slotY(2, 0) - ImageUtils.smallMargin * 2;
                                if (yFinestraTop > yFinestraBottom) {
                                    yFinestraBottom = yFinestraTop + (ImageUtils.slotY(2, 0) - yFinestraTop) / 2;
                                }
                                ((RelativeLayout.LayoutParams) bottomHighlight.getLayoutParams()).topMargin = yFinestraBottom;
                                bottomHighlight.requestLayout();

                                ((RelativeLayout.LayoutParams) countdownGiocatoreBottomTextView.getLayoutParams()).leftMargin = ImageUtils.slotX(2, 2) + ImageUtils.scoreWidthPadding + ImageUtils.smallMargin;
                                ((RelativeLayout.LayoutParams) countdownGiocatoreBottomTextView.getLayoutParams()).topMargin = ImageUtils.slotY(2, 0) - ImageUtils.smallMargin * 2;
                                countdownGiocatoreBottomTextView.requestLayout();

                                ViewTreeObserver obs = infoPartitaIncorsoCustomButton.getViewTreeObserver();
                                if (obs.isAlive()) {
                                    final int smallMarginFinale = yFinestraBottom;
                                    obs.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

                                        public void onGlobalLayout() {
                                            try {
                                                infoPartitaIncorsoCustomButton.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                                                ((RelativeLayout.LayoutParams) infoPartitaIncorsoCustomButton.getLayoutParams()).leftMargin = 5;
                                                ((RelativeLayout.LayoutParams) infoPartitaIncorsoCustomButton.getLayoutParams()).topMargin = smallMarginFinale - infoPartitaIncorsoCustomButton.getHeight();
                                                infoPartitaIncorsoCustomButton.requestLayout();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            scoreAndroidLayout = (LinearLayout) view.findViewById(R.id.scoreAndroidBoardGameLinearLayout);

            ViewTreeObserver viewTreeObserverScoreAndroidLayout = scoreAndroidLayout.getViewTreeObserver();
            if (viewTreeObserverScoreAndroidLayout.isAlive()) {

                viewTreeObserverScoreAndroidLayout.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

                    public void onGlobalLayout() {
                        try {
                            scoreAndroidLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                            ((RelativeLayout.LayoutParams) scoreAndroidLayout.getLayoutParams()).leftMargin = Math.round((ImageUtils.androidScoreWidth - scoreAndroidLayout.getWidth()) / 2.0f);
                            ((RelativeLayout.LayoutParams) scoreAndroidLayout.getLayoutParams()).topMargin = 5;
                            scoreAndroidLayout.requestLayout();

                            if (opponentPhoto != null && infoOpponentBoardGameLinearLayout != null) {
                                ((RelativeLayout.LayoutParams) infoOpponentBoardGameLinearLayout.getLayoutParams()).topMargin = scoreAndroidLayout.getHeight() + 10;


                                opponentPhoto.requestLayout();
                                infoOpponentBoardGameLinearLayout.requestLayout();


                                ((RelativeLayout.LayoutParams) topHighlight.getLayoutParams()).width = ImageUtils.slotX(3, 2) - ImageUtils.slotX(3, 0) + ImageUtils.scoreAndroidPadding;
                                ((RelativeLayout.LayoutParams) topHighlight.getLayoutParams()).leftMargin = ImageUtils.slotX(3, 0);
                                ((RelativeLayout.LayoutParams) topHighlight.getLayoutParams()).topMargin = ImageUtils.slotY(3, 0) + ImageUtils.topPadding + ImageUtils.smallMargin;
                                topHighlight.requestLayout();

                                ((RelativeLayout.LayoutParams) countdownGiocatoreTopTextView.getLayoutParams()).leftMargin = ImageUtils.slotX(3, 2) + ImageUtils.scoreAndroidPadding + ImageUtils.smallMargin;
                                ((RelativeLayout.LayoutParams) countdownGiocatoreTopTextView.getLayoutParams()).topMargin = ImageUtils.slotY(3, 0) + ImageUtils.topPadding + ImageUtils.smallMargin;
                                countdownGiocatoreTopTextView.requestLayout();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            // Assigned here because arrangeTableCards, called at the end of this method, needs it.
            activity = (MainActivity) getActivity();

            scoreUserText = (TextView) view.findViewById(R.id.scoreUserBoardGameTextView);

            scoreAndroidText = (TextView) view.findViewById(R.id.scoreAndroidBoardGameTextView);

            levelOpponentFrame = (FrameLayout) view.findViewById(R.id.livelloOpponentBoardGameFrameLayout);
            levelOpponentText = (TextView) view.findViewById(R.id.livelloOpponentBoardGameTextView);

            levelUserFrame = (FrameLayout) view.findViewById(R.id.livelloUserBoardGameFrameLayout);
            levelUserText = (TextView) view.findViewById(R.id.livelloUserBoardGameTextView);

            // Unlike in changeDeckType, this listener stays registered until a layout pass reports
            // a width different from the pre-layout one.
            final int levelUserFrameLayoutWidth = levelUserFrame.getWidth();

            ViewTreeObserver obs = levelUserFrame.getViewTreeObserver();
            if (obs.isAlive()) {
                obs.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

                    public void onGlobalLayout() {
                        try {
                            if (levelUserFrame.getWidth() != levelUserFrameLayoutWidth) {
                                levelUserFrame.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                                ((RelativeLayout.LayoutParams) levelUserFrame.getLayoutParams()).leftMargin = ImageUtils.screenWidth -
                                        Math.round((ImageUtils.userScoreWidth - levelUserFrame.getWidth()) / 2.0f)
                                        - levelUserFrame.getWidth();
                                ((RelativeLayout.LayoutParams) levelUserFrame.getLayoutParams()).topMargin = ImageUtils.userScoreTop;
                                levelUserFrame.requestLayout();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            final int levelOpponentFrameLayoutWidth = levelOpponentFrame.getWidth();

            obs = levelOpponentFrame.getViewTreeObserver();
            if (obs.isAlive()) {
                obs.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

                    public void onGlobalLayout() {
                        try {
                            if (levelOpponentFrame.getWidth() != levelOpponentFrameLayoutWidth) {

                                levelOpponentFrame.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                                ((RelativeLayout.LayoutParams) levelOpponentFrame.getLayoutParams()).leftMargin = ImageUtils.screenWidth -
                                        Math.round((ImageUtils.userScoreWidth - levelOpponentFrame.getWidth()) / 2.0f)
                                        - levelOpponentFrame.getWidth();
                                ((RelativeLayout.LayoutParams) levelOpponentFrame.getLayoutParams()).topMargin = ImageUtils.slotY(3, 0) + ImageUtils.topPadding + ImageUtils.smallMargin;
                                levelOpponentFrame.requestLayout();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            // The style is read before the card bitmaps below are loaded. getArguments must return
            // a bundle here, or setup stops in the catch.
            deckType = getArguments().getString("TIPO_MAZZO_DI_CARTE");
            boardLayout = (RelativeLayout) view.findViewById(R.id.boardGameRelativeLayout);

            // Pile images are built with the application context, added to the board, moved
            // instantly to their group-3 slots, sized to the card back after the first layout, and
            // start hidden.
            for (byte i = 0; i < pileImages.length; i++) {
                pileImages[i] = new ImageView(getActivity().getApplicationContext());
                pileImages[i].setImageBitmap(CardImageLoader.cardBack);
                boardLayout.addView(pileImages[i]);
                ObjectAnimator xObjectAnimator = ObjectAnimator.ofFloat(pileImages[i], "X", new float[]{ImageUtils.slotX(3, i)});
                ObjectAnimator yObjectAnimator = ObjectAnimator.ofFloat(pileImages[i], "Y", new float[]{ImageUtils.slotY(3, i)});
                AnimatorSet animationSet = new AnimatorSet();
                animationSet.setDuration(0);
                animationSet.playTogether(xObjectAnimator, yObjectAnimator);
                animationSet.start();

                ViewTreeObserver obsuserCards = pileImages[i].getViewTreeObserver();
                if (obsuserCards.isAlive()) {
                    final byte imm = i;
                    obsuserCards
                            .addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

                                public void onGlobalLayout() {
                                    try {

                                        pileImages[imm].getViewTreeObserver().removeGlobalOnLayoutListener(this);

                                        ((RelativeLayout.LayoutParams) pileImages[imm].getLayoutParams()).width = CardImageLoader.cardBack.getWidth();
                                        ((RelativeLayout.LayoutParams) pileImages[imm].getLayoutParams()).height = CardImageLoader.cardBack.getHeight();
                                        pileImages[imm].requestLayout();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                }

                pileImages[i].setVisibility(View.INVISIBLE);
            }

            // The deck image starts off screen to the right, sized to the card back after the
            // first layout.
            deckImage = new ImageView(getActivity().getApplicationContext());
            deckImage.setImageBitmap(CardImageLoader.cardBack);
            boardLayout.addView(deckImage);
            ObjectAnimator xObjectAnimator = ObjectAnimator.ofFloat(deckImage, "X", new float[]{ImageUtils.screenWidth + ImageUtils.cardMargin});
            ObjectAnimator yObjectAnimator = ObjectAnimator.ofFloat(deckImage, "Y", new float[]{ImageUtils.deckTop});
            AnimatorSet animationSet = new AnimatorSet();
            animationSet.setDuration(0);
            animationSet.playTogether(xObjectAnimator, yObjectAnimator);
            animationSet.start();

            ViewTreeObserver obsdeckImage = deckImage.getViewTreeObserver();

            if (obsdeckImage.isAlive()) {
                obsdeckImage
                        .addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

                            public void onGlobalLayout() {
                                try {
                                    deckImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                                    ((RelativeLayout.LayoutParams) deckImage.getLayoutParams()).width = CardImageLoader.cardBack.getWidth();
                                    ((RelativeLayout.LayoutParams) deckImage.getLayoutParams()).height = CardImageLoader.cardBack.getHeight();
                                    deckImage.requestLayout();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
            }

            // Creates the 40 card views in seed order 'd', 'c', 'b', 's' for symbols 1 to 10. Each
            // is added to the board, sized to its bitmap after the first layout, and hidden until
            // arrangeTableCards shows it.
            for (byte i = 0; i < 10; i++) {
                byte d = (byte) (i + 1);

                Bitmap cardImage = CardImageLoader.loadCardBitmap((byte) 'd', d, deckType);
                // Each view is built with its seed and symbol, which getCardView,
                // TableCardSlots.indexOfCard and applicaMossa rely on.
                seedOneCards[i] = new CardView(getActivity().getApplicationContext(), (byte) 'd', d, cardImage);
                boardLayout.addView(seedOneCards[i]);

                ViewTreeObserver obsuserCards1 = seedOneCards[i].getViewTreeObserver();
                if (obsuserCards1.isAlive()) {
                    final byte imm = i;
                    final Bitmap cardImage1 = cardImage;
                    obsuserCards1
                            .addOnGlobalLayoutListener(new OnGlobalLayoutListener() {


                                public void onGlobalLayout() {
                                    try {
                                        seedOneCards[imm].getViewTreeObserver().removeGlobalOnLayoutListener(this);

                                        ((RelativeLayout.LayoutParams) seedOneCards[imm].getLayoutParams()).width = cardImage1.getWidth();
                                        ((RelativeLayout.LayoutParams) seedOneCards[imm].getLayoutParams()).height = cardImage1.getHeight();
                                        seedOneCards[imm].requestLayout();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                }
                seedOneCards[i].setVisibility(View.INVISIBLE);

                cardImage = CardImageLoader.loadCardBitmap((byte) 'c', d, deckType);
                seedTwoCards[i] = new CardView(getActivity().getApplicationContext(), (byte) 'c', d, cardImage);
                boardLayout.addView(seedTwoCards[i]);

                ViewTreeObserver obsuserCards2 = seedTwoCards[i].getViewTreeObserver();
                if (obsuserCards2.isAlive()) {

                    final byte imm = i;
                    final Bitmap cardImage1 = cardImage;
                    obsuserCards2
                            .addOnGlobalLayoutListener(new OnGlobalLayoutListener() {


                                public void onGlobalLayout() {
                                    try {
                                        seedTwoCards[imm].getViewTreeObserver().removeGlobalOnLayoutListener(this);

                                        ((RelativeLayout.LayoutParams) seedTwoCards[imm].getLayoutParams()).width = cardImage1.getWidth();
                                        ((RelativeLayout.LayoutParams) seedTwoCards[imm].getLayoutParams()).height = cardImage1.getHeight();
                                        seedTwoCards[imm].requestLayout();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                }
                seedTwoCards[i].setVisibility(View.INVISIBLE);

                cardImage = CardImageLoader.loadCardBitmap((byte) 'b', d, deckType);
                seedThreeCards[i] = new CardView(getActivity().getApplicationContext(), (byte) 'b', d, cardImage);
                boardLayout.addView(seedThreeCards[i]);

                ViewTreeObserver obsuserCards3 = seedThreeCards[i].getViewTreeObserver();
                if (obsuserCards3.isAlive()) {

                    final byte imm = i;
                    final Bitmap cardImage1 = cardImage;
                    obsuserCards3
                            .addOnGlobalLayoutListener(new OnGlobalLayoutListener() {


                                public void onGlobalLayout() {
                                    try {
                                        seedThreeCards[imm].getViewTreeObserver().removeGlobalOnLayoutListener(this);

                                        ((RelativeLayout.LayoutParams) seedThreeCards[imm].getLayoutParams()).width = cardImage1.getWidth();
                                        ((RelativeLayout.LayoutParams) seedThreeCards[imm].getLayoutParams()).height = cardImage1.getHeight();
                                        seedThreeCards[imm].requestLayout();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            });
                }
                seedThreeCards[i].setVisibility(View.INVISIBLE);

                cardImage = CardImageLoader.loadCardBitmap((byte) 's', d, deckType);
                seedFourCards[i] = new CardView(getActivity().getApplicationContext(), (byte) 's', d, cardImage);
                boardLayout.addView(seedFourCards[i]);

                ViewTreeObserver obsuserCards4 = seedFourCards[i].getViewTreeObserver();
                if (obsuserCards4.isAlive()) {
                    final byte imm = i;
                    final Bitmap cardImage1 = cardImage;
                    obsuserCards4
                            .addOnGlobalLayoutListener(new OnGlobalLayoutListener() {


                                public void onGlobalLayout() {
                                    try {
                                        seedFourCards[imm].getViewTreeObserver().removeGlobalOnLayoutListener(this);

                                        ((RelativeLayout.LayoutParams) seedFourCards[imm].getLayoutParams()).width = cardImage1.getWidth();
                                        ((RelativeLayout.LayoutParams) seedFourCards[imm].getLayoutParams()).height = cardImage1.getHeight();
                                        seedFourCards[imm].requestLayout();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                }
                seedFourCards[i].setVisibility(View.INVISIBLE);
            }

            // Legacy scopa animations, used by animateScopa when property animation is off.
            vanishUnoAnimation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.scopa_uno_vanish);
            vanishDueAnimation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.scopa_due_vanish);


            final int infoPartitaIncorsoCustomButtonTopFinale = ImageUtils.userScoreTop - ImageUtils.cardMargin;
            ViewTreeObserver viewTreeObserverGameInfo = autoPlayLayout.getViewTreeObserver();
            if (viewTreeObserverGameInfo.isAlive()) {
                viewTreeObserverGameInfo.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        try {

                            autoPlayLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                            ((RelativeLayout.LayoutParams) autoPlayLayout.getLayoutParams()).leftMargin = (ImageUtils.screenWidth - autoPlayLayout.getWidth()) / 2;
                            ((RelativeLayout.LayoutParams) autoPlayLayout.getLayoutParams()).topMargin = infoPartitaIncorsoCustomButtonTopFinale - autoPlayLayout.getHeight();
                            autoPlayLayout.requestLayout();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            modalitaDiGiocoInMultiplayer = (CustomTextView) view.findViewById(R.id.modalitaDiGiocoInMultiplayerCustomTextView);
            final int widthModalitaDiGiocoInMultiplayerCustomTextView = modalitaDiGiocoInMultiplayer.getWidth();
            ViewTreeObserver viewTreeObserverModalitaDiGiocoInMultiplayerCustomTextView = modalitaDiGiocoInMultiplayer.getViewTreeObserver();
            if (viewTreeObserverModalitaDiGiocoInMultiplayerCustomTextView.isAlive()) {
                viewTreeObserverModalitaDiGiocoInMultiplayerCustomTextView.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

                    public void onGlobalLayout() {
                        try {
                            if (modalitaDiGiocoInMultiplayer.getWidth() != widthModalitaDiGiocoInMultiplayerCustomTextView) {
                                modalitaDiGiocoInMultiplayer.getViewTreeObserver().removeGlobalOnLayoutListener(this);


                                ((RelativeLayout.LayoutParams) modalitaDiGiocoInMultiplayer.getLayoutParams()).leftMargin = ImageUtils.screenWidth - modalitaDiGiocoInMultiplayer.getWidth() - modalitaDiGiocoInMultiplayer.getHeight();
                                ((RelativeLayout.LayoutParams) modalitaDiGiocoInMultiplayer.getLayoutParams()).topMargin = ImageUtils.slotY(1, 0);
                                modalitaDiGiocoInMultiplayer.requestLayout();
                                modalitaDiGiocoInMultiplayer.setPivotX(modalitaDiGiocoInMultiplayer.getWidth());
                                modalitaDiGiocoInMultiplayer.setPivotY(0);
                                ObjectAnimator xObjectAnimatorCarta = ObjectAnimator.ofFloat(modalitaDiGiocoInMultiplayer, "rotation", new float[]{-90.0f});
                                xObjectAnimatorCarta.setDuration(0);
                                xObjectAnimatorCarta.start();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            attendereSpot = (CustomTextView) view.findViewById(R.id.attendereSpotCustomTextView);
            final int widthPreAttendereSpot = attendereSpot.getWidth();
            ViewTreeObserver viewTreeObserverAttendereSpotCustomTextView = attendereSpot.getViewTreeObserver();
            if (viewTreeObserverAttendereSpotCustomTextView.isAlive()) {
                viewTreeObserverAttendereSpotCustomTextView.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

                    public void onGlobalLayout() {
                        try {
                            DebugLog.log("BoardGameFragment onCreate widthPreAttendereSpot: " + widthPreAttendereSpot);
                            DebugLog.log("BoardGameFragment onCreate attendereSpotCustomTextView.getWidth(): " + attendereSpot.getWidth());
                            if (attendereSpot.getWidth() != widthPreAttendereSpot) {
                                attendereSpot.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                                ((RelativeLayout.LayoutParams) attendereSpot.getLayoutParams()).leftMargin = (ImageUtils.screenWidth - attendereSpot.getWidth()) / 2;
                                ((RelativeLayout.LayoutParams) attendereSpot.getLayoutParams()).topMargin = tblcrtSlots.getSlotY((byte) 0);
                                attendereSpot.requestLayout();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            // Auto-play countdown of 10 s with a tick every second. Each tick clears autoPlay, and
            // in multiplayer ticks under 6 s show the whole seconds left, so 5999 ms shows " 5".
            // onFinish plays the first card still in the current row through onClick with autoPlay
            // set.
            autoPlayTimer = new CountDownTimer(10000, 1000) {

                public void onFinish() {
                    try {
                        DebugLog.log("BoardGameFragment selezioneAutomaticaDellaCartaCountDownTimer onFinish");

                        timerGiocoCartaAutomaticaTextView.setText(" 0");
                        autoPlayLayout.setVisibility(View.INVISIBLE);
                        timerGiocoCartaAutomaticaTextView.requestLayout();
                        // In single player the timer only hides its countdown.
                        if (!GameStateManager.getInstance().getStateStore().getBoolean("inizio_partita_multiplayer")) {
                            return;
                        }

                        int turnoDiGioco = gs.getCurrentRound() + ((!(gs.getCardsRemainingInRound() == 0)) ? 1 : 0);

                        // Looks up the current round's row; the first non-null card in it is
                        // played.
                        if (opponentCards != null && opponentCards.length > 0 && turnoDiGioco - 1 < opponentCards.length && opponentCards[turnoDiGioco - 1] != null && opponentCards[turnoDiGioco - 1].length > 0) {
                            autoPlay = true;

                            for (byte i = 0; i < opponentCards[turnoDiGioco - 1].length; i++) {
                                if (opponentCards[turnoDiGioco - 1][i] != null) {

                                    onClick(opponentCards[turnoDiGioco - 1][i]);
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                public void onTick(long millisUntilFinished) {
                    try {
                        autoPlay = false;
                        DebugLog.log("BoardGameFragment selezioneAutomaticaDellaCartaCountDownTimer onTick millisUntilFinished: " + (millisUntilFinished / 1000));

                        if (millisUntilFinished < 6000 && GameStateManager.getInstance().getStateStore().getBoolean("inizio_partita_multiplayer")) {
                            timerGiocoCartaAutomaticaTextView.setText(" " + millisUntilFinished / 1000);
                            autoPlayLayout.setVisibility(View.VISIBLE);
                            boardLayout.bringChildToFront(autoPlayLayout);
                        } else {
                            autoPlayLayout.setVisibility(View.INVISIBLE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            // The board layout runs last, once the card views, the timer and activity all exist.
            arrangeTableCards();
        } catch (Exception e) {
            Log.e("Scopa", "Exception BoardGameFragment onCreateView");
            e.printStackTrace();
        }

        return view;
    }

    @Override
    public void onDestroy() {
        try {
            // Timers stop before the views are removed, so no tick or finish callback touches a
            // removed view.
            cancelTimers();
            boardLayout.removeAllViews();
        } catch (
                Exception e)

        {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Hiding the board cancels any toast still on screen.
        if (hidden) {
            if (lastHandToast != null) {
                lastHandToast.cancel();
            }
            if (savedGameToast != null) {
                savedGameToast.cancel();
            }
        }
        super.onHiddenChanged(hidden);
    }

    /**
     * A bitmap shows the photo with a 5 px left margin. A null bitmap makes it INVISIBLE, keeping
     * its space, while setUserPhotoUri with null uses GONE.
     */
    public synchronized void setUserPhotoBitmap(Bitmap bitmap) {
        try {
            if (bitmap != null && userPhoto != null) {

                userPhoto.setImageBitmap(bitmap);
                ((LinearLayout.LayoutParams) userPhoto.getLayoutParams()).leftMargin = 5;
                userPhoto.requestLayout();
                userPhoto.setVisibility(View.VISIBLE);
            } else {
                if (userPhoto != null) {
                    userPhoto.setVisibility(View.INVISIBLE);
                }
            }
        } catch (Exception e) {
            Log.e("Scopa", "Exception BoardGameFragment setPhotoUserProfileViewBitmap");
            e.printStackTrace();
        }
    }

    /**
     * ImageManager from Google Play services loads the image into the view asynchronously. The
     * view is then fixed at profileSize square after the next layout.
     */
    public synchronized void setUserPhotoUri(Uri uri) {
        try {
            if (uri != null) {
                ImageManager.create(getContext()).loadImage(userPhoto, uri);
                userPhoto.setVisibility(View.VISIBLE);

                ViewTreeObserver obs = userPhoto.getViewTreeObserver();
                if (obs.isAlive()) {
                    obs.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

                        public void onGlobalLayout() {
                            try {
                                userPhoto.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                                ((LinearLayout.LayoutParams) userPhoto.getLayoutParams()).width = ImageUtils.profileSize;
                                ((LinearLayout.LayoutParams) userPhoto.getLayoutParams()).height = ImageUtils.profileSize;
                                userPhoto.requestLayout();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            } else {
                userPhoto.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Log.e("Scopa", "Exception BoardGameFragment setPhotoUserProfileViewUri");
            e.printStackTrace();
        }
    }

    /**
     * Colour: color_grigio once progressivo_carta is 30 or more, color_giallo_chiaro before that.
     * Visibility: giocatore_di_turno 1 shows the bottom bar, and any other value shows the top
     * bar.
     */
    public synchronized void setTurnHighlight() {
        try {
            if (GameStateManager.getInstance().getStateStore().getInt("progressivo_carta") >= 30) {
                topHighlight.setBackgroundResource(R.color.color_grigio);
                bottomHighlight.setBackgroundResource(R.color.color_grigio);
            } else {
                topHighlight.setBackgroundResource(R.color.color_giallo_chiaro);
                bottomHighlight.setBackgroundResource(R.color.color_giallo_chiaro);
            }
            if (gs.getInt("giocatore_di_turno") == 1) {
                topHighlight.setVisibility(View.INVISIBLE);
                bottomHighlight.setVisibility(View.VISIBLE);
            } else {
                bottomHighlight.setVisibility(View.INVISIBLE);
                topHighlight.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Log.e("Scopa", "Exception BoardGameFragment setTurnoDiGiocoPhotoUserProfileView");
            e.printStackTrace();
        }
    }

    /**
     * The dialog is built once with the current deckType; later style changes reach it through
     * changeDeckType.
     */
    public final void showPreseDialogList(MainActivity.CardSelectionState partita) {
        try {
            if (dialogList == null) {
                dialogList = new CardPresetDialog(getActivity(), activity, deckType);
            }
            dialogList.showPrese(partita.getSelectedCard(), partita.getPlayedScopeCards());
            clickable = false;
        } catch (Exception e) {
            Log.d("Scopa", "Exception BoardGameFragment showPreseDialogList");
            e.printStackTrace();
        }
    }

    public final void updateTableState(byte cardPlayer, boolean perche) {
    }

    /**
     * Registry of the twelve table slots: which card holds each index and how many are taken. An
     * index maps to screen coordinates through ImageUtils slot group 1. It is shared through
     * getInstance, so its contents outlive a fragment, and arrangeTableCards clears it.
     */
    public static class TableCardSlots {

        /**
         * Created lazily by getInstance.
         */
        public static TableCardSlots instance;


        /**
         * The index is the table slot; null means the slot is free.
         */
        public CardView[] cards = new CardView[12];
        /**
         * Kept in step by addCard, removeCard and clear. decrementAnimationCounter reads it to
         * detect an empty table.
         */
        public int count = 0;

        public TableCardSlots() {
            count = 0;
            if (cards == null) {
                return;
            }
            for (byte i = 0; i < cards.length; i++) {
                cards[i] = null;
            }
        }

        /**
         * Synchronized on the class, so two first calls cannot build two registries.
         */
        public static synchronized TableCardSlots getInstance() {
            if (instance == null) {
                instance = new TableCardSlots();
            }
            return instance;
        }

        /**
         * Ignores null and a card already present as the same object, then takes the first free
         * slot. When all 12 slots are taken the card is not recorded and count stays the same.
         */
        public void addCard(CardView cartaSpostata) {
            if (cartaSpostata == null) {
                return;
            }

            try {
                if (cards == null) {
                    return;
                }

                for (byte i = 0; i < cards.length; i++) {
                    if (cartaSpostata == cards[i]) {
                        return;
                    }
                }
                for (byte i = 0; i < cards.length; i++) {
                    if (cards[i] == null) {
                        cards[i] = cartaSpostata;

                        count++;
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Matches by seed and symbol rather than by object, so an equal card view counts as
         * present. Returns -1 when the card is absent or null.
         */
        public final int indexOfCard(CardView cartaSpostata) {
            if (cartaSpostata == null) {
                return -1;
            }

            try {
                if (cards == null) {
                    return -1;
                }

                for (byte i = 0; i < cards.length; i++) {
                    if (cards[i] != null && cards[i].getSeed() == cartaSpostata.getSeed() && cards[i].getSymbol() == cartaSpostata.getSymbol()) {
                        return i;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return -1;
        }

        /**
         * Indices of 12 or more fall back to slot 0.
         */
        public synchronized int getSlotX(byte index) {
            if (index >= cards.length) {
                index = 0;
            }
            return ImageUtils.slotX(1, index);
        }

        /**
         * Returns the recorded slot for a known card, otherwise the first free slot, or slot 0
         * when the table is full. Example: slots 0 to 2 taken and a new card give slotX(1, 3).
         */
        public synchronized int getSlotXFor(CardView cartaSpostata) {
            try {
                final int idxExisting = indexOfCard(cartaSpostata);
                if (idxExisting >= 0) {
                    return getSlotX((byte) idxExisting);
                }

                if (cards == null) {
                    return ImageUtils.slotX(1, 0);
                }

                for (byte i = 0; i < cards.length; i++) {
                    if (cards[i] == null) {
                        return ImageUtils.slotX(1, i);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return ImageUtils.slotX(1, 0);
        }

        public int getCount() {
            return count;
        }

        public synchronized int getSlotY(byte index) {
            if (index >= cards.length) {
                index = 0;
            }
            return ImageUtils.slotY(1, index);
        }

        /**
         * Mirrors getSlotXFor on the y axis, so the pair names the same slot as long as the
         * registry does not change between the two calls.
         */
        public synchronized int getSlotYFor(CardView cartaSpostata) {
            try {
                final int idxExisting = indexOfCard(cartaSpostata);
                if (idxExisting >= 0) {
                    return getSlotY((byte) idxExisting);
                }

                if (cards == null) {
                    return ImageUtils.slotY(1, 0);
                }

                for (byte i = 0; i < cards.length; i++) {
                    if (cards[i] == null) {
                        return ImageUtils.slotY(1, i);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return ImageUtils.slotY(1, 0);
        }

        /**
         * Removes by object identity and decrements count; a card that is not recorded changes
         * nothing.
         */
        public void removeCard(CardView cartaSpostata) {
            if (cartaSpostata == null) {
                return;
            }

            try {
                if (cards == null) {
                    return;
                }

                for (byte i = 0; i < cards.length; i++) {
                    if (cards[i] == null) {
                        continue;
                    }

                    if (cards[i] == cartaSpostata) {

                        cards[i] = null;
                        count--;
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Frees every slot and resets count to 0.
         */
        public void clear() {
            if (cards == null) {
                return;
            }
            for (byte i = 0; i < cards.length; i++) {
                cards[i] = null;
            }
            count = 0;
        }
    }

    /**
     * Card image view that carries its seed code, symbol and placement fields. It is an inner
     * class, so each instance keeps a reference to the fragment that created it.
     */
    public class CardView extends ImageView {

        /**
         * Current holder: 0 and 1 choose userCards or opponentCards and capture pile group 5 or 6,
         * and 2 marks a table card, as arrangeTableCards reads it.
         */
        public byte position;

        /**
         * Chooses the deal animation in animateDeckCard: 0 flies the deck image to a pile, and 1
         * and 2 fly the card to slot groups 2 and 1.
         */
        public byte positionInit;

        /**
         * In-game cards are indexed and shown; the others rest at the capture piles, hidden.
         */
        public boolean gameIn;

        /**
         * Round from 1 to 6, used as the first grid index plus one.
         */
        public byte turnNumber;

        /**
         * Order within a hand (1 to 3) or on the table (1 to 4), used as the second index plus
         * one.
         */
        public byte cardOrder;

        /**
         * Seed code ('d', 'c', 'b' or 's') and symbol from 1 to 10, set only by the constructor
         * here.
         */
        public byte seed;
        public byte symbol;

        /**
         * A null bitmap leaves the view without an image.
         */
        public CardView(Context context, byte seed, byte symbol, Bitmap fb) {
            super(context);
            this.seed = seed;
            this.symbol = symbol;
            if (fb != null) {
                this.setImageBitmap(fb);
            }
        }

        public boolean isInGame() {
            return gameIn;
        }

        public byte getOrdinamentoCarta() {
            return cardOrder;
        }

        public byte getPosition() {
            return position;
        }

        public byte getPositionInit() {
            return positionInit;
        }

        public byte getSeed() {
            return seed;
        }

        public byte getSymbol() {
            return symbol;
        }

        public byte getTurnoDiGioco() {
            return turnNumber;
        }

        /**
         * A null bitmap is ignored and the current image stays.
         */
        public void setBitmap(Bitmap bitmap) {
            if (bitmap == null) {
                return;
            }
            setImageBitmap(bitmap);
        }

        public void setGameIn(boolean gameIn) {
            this.gameIn = gameIn;
        }

        public void setOrdinamentoCarta(byte cardOrder) {
            this.cardOrder = cardOrder;
        }

        public void setPosition(byte position) {
            this.position = position;
        }

        public void setPositionInit(byte positionInit) {
            this.positionInit = positionInit;
        }

        public void setTurnoDiGioco(byte turnNumber) {
            this.turnNumber = turnNumber;
        }
    }
}
