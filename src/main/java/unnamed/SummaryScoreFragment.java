/*
 * Shows the score summary for a hand or a whole match between the user and the opponent, and
 * reports button presses and countdown steps to the hosting activity as integer codes passed to
 * BoardActionListener.onAction. onCreateView binds every view, wires the click handlers and the
 * blinking header animations, then calls setScore with values read from the fragment arguments.
 * setScore fills the score rows, shows both profile photos and names, and picks which action
 * buttons appear from the match-end flag, the screen diagonal and flags in the GameStateManager
 * state store. Mid-match it hands over to resetScoreLayout and
 * changeLabelContinueGameMultiplayerButton, which switch to the multiplayer continue button and
 * can append a countdown number to it. The fields lastUserScore, lastAndroidScore, lastCountdown
 * and detailsTouched carry state from one of these calls to the next.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.google.android.gms.common.images.ImageManager;

import it.dt.scopa.ui.CustomApplication;
import it.dt.scopa.ui.CustomButton;
import it.dt.scopa.ui.CustomTextView;
import it.dt.scopa.ui.R;

public class SummaryScoreFragment extends Fragment implements View.OnClickListener {
    public BoardActionListener listener;
    /**
     * Starts false; setScore sets it to the opposite of its match-end flag, and while it stays
     * false the two header animations keep restarting each other.
     */
    public boolean gameInProgress = false;
    public CustomTextView headerUserTextView;
    public CustomTextView headerHalfTextView;
    public CustomTextView headerAndroidTextView;
    public Animation turnOnAnimation;
    public Animation turnOffAnimation;
    public CustomTextView nameUserTextView;
    public CustomTextView nameOpponentTextView;
    public CustomTextView previousScoreUser;
    public CustomTextView previousScoreAndroid;
    public CustomTextView lastHandScoreUser;
    public CustomTextView lastHandScoreAndroid;
    public CustomTextView cardsUser;
    public CustomTextView cardsAndroid;
    public CustomTextView denariUser;
    public CustomTextView denariAndroid;
    public CustomTextView settebelloUser;
    public CustomTextView settebelloAndroid;
    public CustomTextView rebelloUser;
    public CustomTextView rebelloAndroid;
    public CustomTextView primieraUser;
    public CustomTextView primieraAndroid;
    public CustomTextView scopeUser;
    public CustomTextView scopeAndroid;
    public CustomTextView napolaUser;
    public CustomTextView napolaAndroid;
    public CustomTextView punteggioUser;
    public CustomTextView punteggioAndroid;
    public ImageView userProfilePhoto;
    public ImageView opponentProfilePhoto;
    public LinearLayout headerUserLayout;
    public LinearLayout headerOpponentLayout;
    public LinearLayout rebelloLayout;
    public LinearLayout napolaLayout;
    public LinearLayout actionDownScoreLayout;
    public LinearLayout actionDownMultiplayerLayout;
    public LinearLayout continuaChiudiLayout;
    public CustomTextView punteggioLabelSummary;
    public CustomButton shareScoreShortButton;

    public CustomButton continueGameMultiplayerButton;

    public CustomButton continuaButton;

    public CustomButton chiudiButton;

    /**
     * Store scores seen by the last resetScoreLayout call that acted; setScore zeroes both so the
     * next comparison is made against 0.
     */
    public int lastUserScore = 0;

    public int lastAndroidScore = 0;

    /**
     * Set by the details button and cleared at the end of every setScore call, so one press
     * suppresses code 11 only for the next summary shown.
     */
    public boolean detailsTouched = false;

    /**
     * Previous value passed to changeLabelContinueGameMultiplayerButton, starting at 0; used to
     * detect a countdown step of exactly one.
     */
    public int lastCountdown;

    /**
     * Static accessors used by the anonymous layout and animation listeners below to reach this
     * fragment's fields.
     */
    public static boolean isGameInProgress(SummaryScoreFragment fragment) {
        return fragment.gameInProgress;
    }

    public static Animation getHideAnimation(SummaryScoreFragment fragment) {
        return fragment.turnOffAnimation;
    }

    public static CustomTextView getHeaderHalfTextView(SummaryScoreFragment fragment) {
        return fragment.headerHalfTextView;
    }

    public static Animation getShowAnimation(SummaryScoreFragment fragment) {
        return fragment.turnOnAnimation;
    }

    public static ImageView getOpponentPhoto(SummaryScoreFragment fragment) {
        return fragment.opponentProfilePhoto;
    }

    public static ImageView getUserPhoto(SummaryScoreFragment fragment) {
        return fragment.userProfilePhoto;
    }

    /**
     * A negative value means no countdown: the button shows its plain label and, at the end of a
     * score phase, the end-of-game buttons are laid out. Zero or more is a countdown step: the
     * end-of-game rows are hidden and the value is appended to the label. Nothing happens while
     * the button field is still null, and any exception is printed, not thrown.
     */
    public void changeLabelContinueGameMultiplayerButton(final int value){
        try {
            DebugLog.log("XXXXXXXXXXXXXXXXXX SummaryScoreFragment changeLabelContinueGameMultiplayerButton value: "+value );
            if(this.continueGameMultiplayerButton != null) {

               // Any negative value, such as the -1 that resetScoreLayout passes, takes this
               // branch.
               if (value < 0) {
                   this.continueGameMultiplayerButton.setVisibility(View.VISIBLE);

                    this.continueGameMultiplayerButton.setText(getResources().getString(R.string.continue_game_multiplayer_button_summary_score));
                    DebugLog.log("XXXXXXXXXXXXXXXXXX SummaryScoreFragment changeLabelContinueGameMultiplayerButton SCORE_END_GAME: "+GameStateManager.getInstance().getStateStore().getBoolean("score_end_game") );
                    DebugLog.log("XXXXXXXXXXXXXXXXXX SummaryScoreFragment changeLabelContinueGameMultiplayerButton INIZIO_PARTITA_MULTIPLAYER: "+GameStateManager.getInstance().getStateStore().getBoolean("inizio_partita_multiplayer") );
                    DebugLog.log("XXXXXXXXXXXXXXXXXX SummaryScoreFragment changeLabelContinueGameMultiplayerButton isRivincitaMultiplayer: "+GameStateManager.getInstance().isRivincitaMultiplayer() );

                   // Unless the store flag score_end_game is true, only the label and visibility
                   // set above change.
                   if(GameStateManager.getInstance().getStateStore().getBoolean("score_end_game")){
                   // Skipped only when the game is multiplayer and a rematch is flagged at the
                   // same time; for example, a single-player game hides the multiplayer row here.
                   if(!GameStateManager.getInstance().isMultiplayer() || !GameStateManager.getInstance().isRivincitaMultiplayer()){
                       this.actionDownMultiplayerLayout.setVisibility(View.GONE);

                       // Same 4-unit diagonal threshold as setScore: larger screens get the full
                       // score action row with only the close button, smaller ones hide the score
                       // label and show the short share button instead.
                       if(!(DisplayUtils.getScreenDiagonal() < 4)) {
                           this.shareScoreShortButton.setVisibility(View.GONE);
                           this.actionDownScoreLayout.setVisibility(View.VISIBLE);
                           this.continuaChiudiLayout.setVisibility(View.VISIBLE);
                           this.continuaButton.setVisibility(View.GONE);
                           this.chiudiButton.setVisibility(View.VISIBLE);
                       }
                       else{
                           this.actionDownScoreLayout.setVisibility(View.GONE);

                           this.punteggioLabelSummary.setVisibility(View.GONE);
                           this.shareScoreShortButton.setVisibility(View.VISIBLE);
                       }
                   }
                   }
                }
                else {
               // The listener is told only for values from 0 to 10 that are exactly one less than
               // the previous value, so a repeated value or a jump fires nothing. Example:
               // previous 5 and value 4 send 12; previous 2 and value 1 send 13.
               if (value <= 10) {
                        try {
                            if (listener != null && (lastCountdown - value == 1)) {
                                listener.onAction(value == 1 ? 13 : 12);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                   // Saved after the comparison above, so the next call compares against this
                   // step.
                   lastCountdown = value;

                   // During a countdown the end-of-game rows are hidden so only the continue
                   // button is offered.
                   this.continuaChiudiLayout.setVisibility(View.GONE);
                   this.actionDownScoreLayout.setVisibility(View.GONE);
                this.continueGameMultiplayerButton.setVisibility(View.VISIBLE);
                // A value of 0 gives the bare label; a value of 7 gives the label followed by a
                // space and 7.
                this.continueGameMultiplayerButton.setText(getResources().getString(R.string.continue_game_multiplayer_button_summary_score)+ (value > 0 ? " " + value : ""));
            }
        }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the user's text header with a profile photo: the image at the current main
     * activity's photo URI, loaded through the Play services ImageManager, or the launcher icon
     * when there is no activity or no URI. Then it sets the user's name and shows the header row.
     * Exceptions are logged and printed, leaving the views as far as they got.
     */
    public synchronized void setPhotoUserProfileView() {
        try {
            headerUserTextView.setVisibility(View.GONE);
            if (CustomApplication.getCurrentMainActivity() != null && CustomApplication.getCurrentMainActivity().getPhotoUri() != null) {
                ImageManager imageGoogleUserManager = ImageManager.create(getContext());

                imageGoogleUserManager.loadImage(userProfilePhoto, CustomApplication.getCurrentMainActivity().getPhotoUri());
            } else {
                userProfilePhoto.setImageResource(R.drawable.ic_launcher);
            }
            userProfilePhoto.setVisibility(View.VISIBLE);
            // The photo is resized on the next global layout pass, when its LinearLayout
            // parameters are in place; each call adds one such listener.
            ViewTreeObserver vto = userProfilePhoto.getViewTreeObserver();
            if (vto.isAlive()) {
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        try {
                            // Removed before resizing so that the layout pass caused by
                            // requestLayout below does not run this listener again.
                            getUserPhoto(SummaryScoreFragment.this).getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            ((LinearLayout.LayoutParams)(getUserPhoto(SummaryScoreFragment.this).getLayoutParams())).width =  ImageUtils.IMAGE_SCALED_DIMENSION;
                            ((LinearLayout.LayoutParams)(getUserPhoto(SummaryScoreFragment.this).getLayoutParams())).height =  ImageUtils.IMAGE_SCALED_DIMENSION;
                            getUserPhoto(SummaryScoreFragment.this).requestLayout();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

                        // Falls back to the localized team name when the player name is null or
                        // empty; a trailing space is appended in both cases.
                        if (GoogleGameManager.getInstance().getNameUserPlayer() != null && !GoogleGameManager.getInstance().getNameUserPlayer().equals("")) {
                            nameUserTextView.setText(GoogleGameManager.getInstance().getNameUserPlayer() + " ");
                        } else {
                            nameUserTextView.setText(getResources().getString(R.string.user_team_name) + " ");
                        }
                        nameUserTextView.setVisibility(View.VISIBLE);
                        headerUserLayout.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            Log.e("Scopa", "Exception BoardGameFragment setPhotoUserProfileViewUri");
            e.printStackTrace();
        }

    }

    // Setup of score summary
    public void setScore(boolean carteCoppiaUser, boolean carteCoppiaAndroid, boolean denariCoppiaUser, boolean denariCoppiaAndroid, boolean settebelloCoppiaUser, boolean settebelloCoppiaAndroid, boolean primieraCoppiaUser, boolean primieraCoppiaAndroid, int scopeCoppiaUser, int scopeCoppiaAndroid, int napolaCoppiaUser, int napolaCoppiaAndroid, boolean rebelloCoppiaUser, boolean rebelloCoppiaAndroid, int punteggioPrecCoppiaUser, int punteggioPrecCoppiaAndroid, int punteggioCoppiaUser, int punteggioCoppiaAndroid, boolean finePartita, boolean opzioneRebello,boolean opzioneNapola) {
        // Booleans are shown as 1 or 0 and counts as given; the last-hand score is the difference
        // between current and previous totals, e.g. previous 7 and current 11 show 4. Exceptions
        // are printed and end the update where they occurred.
        try {
            previousScoreUser.setText(punteggioPrecCoppiaUser + "");
            previousScoreAndroid.setText(punteggioPrecCoppiaAndroid + "");
            lastHandScoreUser.setText((punteggioCoppiaUser - punteggioPrecCoppiaUser) + "");
            lastHandScoreAndroid.setText((punteggioCoppiaAndroid - punteggioPrecCoppiaAndroid) + "");
            cardsUser.setText("" + (carteCoppiaUser ? 1 : 0));
            cardsAndroid.setText("" + (carteCoppiaAndroid ? 1 : 0));
            denariUser.setText("" + (denariCoppiaUser ? 1 : 0));
            denariAndroid.setText("" + (denariCoppiaAndroid ? 1 : 0));
            settebelloUser.setText("" + (settebelloCoppiaUser ? 1 : 0));
            settebelloAndroid.setText("" + (settebelloCoppiaAndroid ? 1 : 0));
            rebelloUser.setText("" + (rebelloCoppiaUser ? 1 : 0));
            rebelloAndroid.setText("" + (rebelloCoppiaAndroid ? 1 : 0));
            primieraUser.setText("" + (primieraCoppiaUser ? 1 : 0));
            primieraAndroid.setText("" + (primieraCoppiaAndroid ? 1 : 0));
            scopeUser.setText("" + scopeCoppiaUser);
            scopeAndroid.setText("" + scopeCoppiaAndroid);
            napolaUser.setText("" + napolaCoppiaUser);
            napolaAndroid.setText("" + napolaCoppiaAndroid);
            punteggioUser.setText("" + punteggioCoppiaUser);
            punteggioAndroid.setText("" + punteggioCoppiaAndroid);
            // Rebello and napola rows appear only when their game options are on; their values are
            // filled in either way.
            rebelloLayout.setVisibility(opzioneRebello ? View.VISIBLE : View.GONE);
            napolaLayout.setVisibility(opzioneNapola ? View.VISIBLE : View.GONE);

            // Zeroing these makes the resetScoreLayout call below act unless the store's scores
            // are both still 0.
            lastUserScore = 0;
            lastAndroidScore = 0;

            setPhotoUserProfileView();

            // The opponent always gets the launcher icon, sized on the next layout pass in the
            // same way as the user photo.
            headerAndroidTextView.setVisibility(View.GONE);

            opponentProfilePhoto.setImageResource(R.drawable.ic_launcher);
            opponentProfilePhoto.setVisibility(View.VISIBLE);
            ViewTreeObserver vto = opponentProfilePhoto.getViewTreeObserver();
            if (vto.isAlive()) {
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        try {
                            getOpponentPhoto(SummaryScoreFragment.this).getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            ((LinearLayout.LayoutParams)(getOpponentPhoto(SummaryScoreFragment.this).getLayoutParams())).width =  ImageUtils.IMAGE_SCALED_DIMENSION;
                            ((LinearLayout.LayoutParams)(getOpponentPhoto(SummaryScoreFragment.this).getLayoutParams())).height = ImageUtils.IMAGE_SCALED_DIMENSION;
                            getOpponentPhoto(SummaryScoreFragment.this).requestLayout();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            // Opponent name order: the display name if non-empty, an empty name when the store
            // flag inizio_partita_multiplayer is set, otherwise the localized default team name.
            if (GoogleGameManager.getInstance().getOpponentDisplayName() != null && !GoogleGameManager.getInstance().getOpponentDisplayName().equals("")){
                nameOpponentTextView.setText(GoogleGameManager.getInstance().getOpponentDisplayName());
            } else if (GameStateManager.getInstance().getStateStore().getBoolean("inizio_partita_multiplayer")) {
                nameOpponentTextView.setText("");
            } else {
                nameOpponentTextView.setText(getResources().getString(R.string.android_team_name));
            }
            nameOpponentTextView.setVisibility(View.VISIBLE);
            headerOpponentLayout.setVisibility(View.VISIBLE);

            // Must be set before the animation starts below, since the animation listeners read it
            // to decide whether to loop.
            gameInProgress = !finePartita;
            DebugLog.log("SummaryScoreFragment setScore finePartita: " + finePartita);
            DebugLog.log("SummaryScoreFragment setScore touchDetailsButtonBool: " + detailsTouched);
            DebugLog.log("SummaryScoreFragment setScore punteggioUtente: " + punteggioCoppiaUser);
            DebugLog.log("SummaryScoreFragment setScore punteggioAndroid: " + punteggioCoppiaAndroid);
            if (finePartita) {
                // A tie counts as a loss: the winner text needs a strictly greater user score.
                headerHalfTextView.setText(
                        punteggioCoppiaUser > punteggioCoppiaAndroid ?
                                R.string.winner_summary_score :
                                R.string.lose_summary_score);
                headerHalfTextView.setVisibility(View.VISIBLE);
                // Starts the show-and-hide loop that the animation listeners keep going while no
                // game is in progress.
                headerHalfTextView.startAnimation(turnOnAnimation);
                this.actionDownMultiplayerLayout.setVisibility(View.GONE);
                DebugLog.log("SummaryScoreFragment setScore AssetsResources.getDiagonal(): " + DisplayUtils.getScreenDiagonal());
                // Below a 4-unit diagonal the score label gives way to the short share button;
                // otherwise the full score action row is shown.
                if (DisplayUtils.getScreenDiagonal() < 4) {
                    this.punteggioLabelSummary.setVisibility(View.GONE);
                    this.shareScoreShortButton.setVisibility(View.VISIBLE);
                } else {
                    this.actionDownScoreLayout.setVisibility(View.VISIBLE);
                }
                DebugLog.log("SummaryScoreFragment setScore StateGameManager.getInstance().isMultiplayer(): " + GameStateManager.getInstance().isMultiplayer());
                // Left as is when already visible, so a layout chosen earlier, for example by
                // changeLabelContinueGameMultiplayerButton, is kept. Otherwise the continue button
                // is shown when the multiplayer-start flag is off or the game is multiplayer, and
                // the close button in the remaining case.
                if (continuaChiudiLayout.getVisibility() != View.VISIBLE) {
                    if (!GameStateManager.getInstance().getStateStore().getBoolean("inizio_partita_multiplayer")) {
                        this.continuaChiudiLayout.setVisibility(View.VISIBLE);
                        this.continuaButton.setVisibility(View.VISIBLE);
                        this.chiudiButton.setVisibility(View.GONE);
                    } else if (GameStateManager.getInstance().isMultiplayer()) {
                        this.continuaChiudiLayout.setVisibility(View.VISIBLE);
                        this.continuaButton.setVisibility(View.VISIBLE);
                        this.chiudiButton.setVisibility(View.GONE);
                    } else {
                        this.continuaChiudiLayout.setVisibility(View.VISIBLE);
                        this.continuaButton.setVisibility(View.GONE);
                        this.chiudiButton.setVisibility(View.VISIBLE);
                    }
                }
                // Notify the listener of a win if the details button was not touched
                if (!detailsTouched && punteggioCoppiaUser > punteggioCoppiaAndroid && listener != null) {
                    listener.onAction(11);
                }
            } else {
                // Mid-hand summary: clearAnimation stops the running blink, and INVISIBLE keeps
                // the header's space in the layout; the end-of-game rows are hidden before
                // resetScoreLayout decides about the multiplayer row.
                headerHalfTextView.clearAnimation();
                headerHalfTextView.setVisibility(View.INVISIBLE);
                this.punteggioLabelSummary.setVisibility(View.VISIBLE);
                this.shareScoreShortButton.setVisibility(View.GONE);
                this.actionDownScoreLayout.setVisibility(View.GONE);
                this.continuaChiudiLayout.setVisibility(View.GONE);
                resetScoreLayout();
            }
            // Cleared on both paths, after the win check above has read it.
            detailsTouched = false;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only when the store's user or android score differs from the values last seen, e.g.
     * last seen 0 and 0 with store 3 and 1 triggers it. It then records the new scores, hides the
     * end-of-game rows, shows the multiplayer row and resets the continue button through the
     * negative value. The null checks let it run before the views are bound.
     */
    public void resetScoreLayout() {
        try {
            if (!(lastUserScore == GameStateManager.getInstance().getStateStore().getInt("score_score_user") &&
                    lastAndroidScore == GameStateManager.getInstance().getStateStore().getInt("score_score_android"))) {
                lastUserScore = GameStateManager.getInstance().getStateStore().getInt("score_score_user");
                lastAndroidScore = GameStateManager.getInstance().getStateStore().getInt("score_score_android");

                if (this.actionDownScoreLayout != null) {
                    this.actionDownScoreLayout.setVisibility(View.GONE);
                }

                if (this.actionDownMultiplayerLayout != null) {
                    this.actionDownMultiplayerLayout.setVisibility(View.VISIBLE);
                }
                if (this.continuaChiudiLayout != null) {
                    this.continuaChiudiLayout.setVisibility(View.GONE);
                }

                changeLabelContinueGameMultiplayerButton(-1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Until this runs the listener is null, and onClick and
     * changeLabelContinueGameMultiplayerButton skip their notifications while it is.
     */
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // Hosting activity must implement listener

        listener = (BoardActionListener) activity;
    }

    /**
     * Maps each button id to a listener code: details sends 4 and marks detailsTouched, either
     * share button sends 16, continue-multiplayer and close send 23, continue sends 29. Clicks are
     * ignored while the listener or the view is null.
     */
    @Override
    public void onClick(View v) {
        try {
            if (v != null && listener != null) {
                if (v.getId() == R.id.detailsScoreCustomButton) {
                    detailsTouched = true;
                    listener.onAction(4);

                } else if (v.getId() == R.id.shareScoreSummaryCustomButton || v.getId() == R.id.shareScoreSummaryCustomButtonShortScreen) {
                    listener.onAction(16);

                } else if (v.getId() == R.id.continueGameMultiplayerScoreSummaryCustomButton) {
                    // At the match's end this asks for the rematch.
                    GameStateManager.getInstance().setRivincitaMultiplayer(GameStateManager.getInstance().getStateStore().isMatchFinished());
                    // This and the close button send the same code 23; they differ only in the
                    // rematch flag set just before it.
                    listener.onAction(23);

                } else if (v.getId() == R.id.continuaScoreSummaryCustomButton) {
                    listener.onAction(29);
                } else if (v.getId() == R.id.chiudiScoreSummaryCustomButton) {
                    // Close clears the rematch flag, so the same code 23 is sent without a rematch
                    // request.
                    GameStateManager.getInstance().setRivincitaMultiplayer(false);
                    listener.onAction(23);

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inflates the layout, binds all views and listeners, then renders the summary through
     * setScore. An exception after inflation is printed and the partly bound view is still
     * returned.
     */
    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {
        final View theView = inflater.inflate(R.layout.fragment_summary_score, container, false);
        try {
            Button button = (Button) theView.findViewById(R.id.detailsScoreCustomButton);
            button.setOnClickListener(this);

            final CustomTextView titleSummary = (CustomTextView) theView.findViewById(R.id.titleSummaryScore);
            titleSummary.setText(
                    " " + getActivity().getResources().getString(R.string.title_summary_score)
            );

            // Loaded with the application context; the two animations are paired by the listeners
            // set next.
            turnOnAnimation = AnimationUtils.loadAnimation(
                    getActivity().getApplicationContext(), R.anim.accendi_esito_partita_animazione);
            turnOffAnimation = AnimationUtils.loadAnimation(
                    getActivity().getApplicationContext(), R.anim.spegni_esito_partita_animazione);

            headerHalfTextView = (CustomTextView) theView.findViewById(R.id.headerHalfTextView);

            // The two animations restart each other until the game is in progress again
            turnOnAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation arg0) {
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {
                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    try {
                        // Restarts the hide animation only while no game is in progress; once
                        // setScore sets gameInProgress to true, the loop ends after the current
                        // run.
                        if (!isGameInProgress(SummaryScoreFragment.this)) {
                            getHeaderHalfTextView(SummaryScoreFragment.this).startAnimation(getHideAnimation(SummaryScoreFragment.this));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            turnOffAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation arg0) {
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {
                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    try {
                        if (!isGameInProgress(SummaryScoreFragment.this)) {
                            // Mirror of the listener above, so show and hide alternate until a
                            // game is in progress.
                            getHeaderHalfTextView(SummaryScoreFragment.this).startAnimation(getShowAnimation(SummaryScoreFragment.this));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            headerUserTextView = (CustomTextView) theView.findViewById(R.id.headerUserTextView);
            headerAndroidTextView = (CustomTextView) theView.findViewById(R.id.headerAndroidTextView);
            nameUserTextView = (CustomTextView) theView.findViewById(R.id.nameUserTextViewSummaryScore);
            nameOpponentTextView = (CustomTextView) theView.findViewById(R.id.nameOpponentTextViewSummaryScore);
            headerUserLayout = (LinearLayout) theView.findViewById(R.id.headerUserLinearLayoutSummaryScore);
            headerOpponentLayout = (LinearLayout) theView.findViewById(R.id.headerOpponentLinearLayoutSummaryScore);
            previousScoreUser = (CustomTextView) theView.findViewById(R.id.precedentePunteggioUserTextView);
            previousScoreAndroid = (CustomTextView) theView.findViewById(R.id.precedentePunteggioAndroidTextView);
            lastHandScoreUser = (CustomTextView) theView.findViewById(R.id.punteggioUltimaManoGiocataUserTextView);
            lastHandScoreAndroid = (CustomTextView) theView.findViewById(R.id.punteggioUltimaManoGiocataAndroidTextView);
            cardsUser = (CustomTextView) theView.findViewById(R.id.carteUserTextView);
            cardsAndroid = (CustomTextView) theView.findViewById(R.id.carteAndroidTextView);
            denariUser = (CustomTextView) theView.findViewById(R.id.denariUserTextView);
            denariAndroid = (CustomTextView) theView.findViewById(R.id.denariAndroidTextView);
            settebelloUser = (CustomTextView) theView.findViewById(R.id.settebelloUserTextView);
            settebelloAndroid = (CustomTextView) theView.findViewById(R.id.settebelloAndroidTextView);
            rebelloUser = (CustomTextView) theView.findViewById(R.id.rebelloUserTextView);
            rebelloAndroid = (CustomTextView) theView.findViewById(R.id.rebelloAndroidTextView);
            primieraUser = (CustomTextView) theView.findViewById(R.id.primieraUserTextView);
            primieraAndroid = (CustomTextView) theView.findViewById(R.id.primieraAndroidTextView);
            scopeUser = (CustomTextView) theView.findViewById(R.id.scopeUserTextView);
            scopeAndroid = (CustomTextView) theView.findViewById(R.id.scopeAndroidTextView);
            napolaUser = (CustomTextView) theView.findViewById(R.id.napolaUserTextView);
            napolaAndroid = (CustomTextView) theView.findViewById(R.id.napolaAndroidTextView);
            punteggioUser = (CustomTextView) theView.findViewById(R.id.punteggioUserTextView);
            punteggioAndroid = (CustomTextView) theView.findViewById(R.id.punteggioAndroidTextView);
            punteggioLabelSummary = (CustomTextView) theView.findViewById(R.id.punteggioLabelSummary);

            ((CustomButton) theView.findViewById(R.id.shareScoreSummaryCustomButton)).setOnClickListener(this);
            // Kept in a field because its visibility is toggled by screen size; the full-size
            // share button above only needs its click listener.
            this.shareScoreShortButton = (CustomButton) theView.findViewById(R.id.shareScoreSummaryCustomButtonShortScreen);
            this.shareScoreShortButton.setOnClickListener(this);
            this.continueGameMultiplayerButton = (CustomButton) theView.findViewById(R.id.continueGameMultiplayerScoreSummaryCustomButton);
            this.continueGameMultiplayerButton.setOnClickListener(this);
            this.continuaButton = (CustomButton) theView.findViewById(R.id.continuaScoreSummaryCustomButton);
            this.continuaButton.setOnClickListener(this);
            this.chiudiButton = (CustomButton) theView.findViewById(R.id.chiudiScoreSummaryCustomButton);
            this.chiudiButton.setOnClickListener(this);

            rebelloLayout = (LinearLayout) theView.findViewById(R.id.rebelloLinearLayout);
            napolaLayout = (LinearLayout) theView.findViewById(R.id.napolaLinearLayout);
            actionDownScoreLayout = (LinearLayout) theView.findViewById(R.id.actionDownScoreSummaryLinearLayout);
            actionDownMultiplayerLayout = (LinearLayout) theView.findViewById(R.id.actionDownMultiplayerScoreSummaryLinearLayout);
            continuaChiudiLayout = (LinearLayout) theView.findViewById(R.id.continuaChiudiScoreSummaryLinearLayout);
            userProfilePhoto = (ImageView) theView.findViewById(R.id.photoUserProfileViewSummaryScore);
            opponentProfilePhoto = (ImageView) theView.findViewById(R.id.photoOpponentProfileViewSummaryScore);

            // Must run after every findViewById above, since setScore writes to all of these
            // fields. Missing keys take the defaults given here, several of them true, including
            // the match-end flag: an empty bundle shows a finished match at 0 to 0, displayed as a
            // loss.
            setScore(getArguments().getBoolean("CARTE_COPPIA_UTENTE", false), getArguments().getBoolean("CARTE_COPPIA_ANDROID", false), getArguments().getBoolean("DENARI_COPPIA_UTENTE", false), getArguments().getBoolean("DENARI_COPPIA_ANDROID", false), getArguments().getBoolean("SETTEBELLO_COPPIA_UTENTE", true), getArguments().getBoolean("SETTEBELLO_COPPIA_ANDROID", false), getArguments().getBoolean("PRIMIERA_COPPIA_UTENTE", true), getArguments().getBoolean("PRIMIERA_COPPIA_ANDROID", false), getArguments().getInt("SCOPE_COPPIA_UTENTE", 0), getArguments().getInt("SCOPE_COPPIA_ANDROID", 0), getArguments().getInt("NAPOLA_COPPIA_UTENTE", 0), getArguments().getInt("NAPOLA_COPPIA_ANDROID", 0), getArguments().getBoolean("REBELLO_COPPIA_UTENTE", true), getArguments().getBoolean("REBELLO_COPPIA_ANDROID", false), getArguments().getInt("PUNTEGGIO_PREC_COPPIA_UTENTE", 0), getArguments().getInt("PUNTEGGIO_PREC_COPPIA_ANDROID", 0), getArguments().getInt("PUNTEGGIO_COPPIA_UTENTE", 0), getArguments().getInt("PUNTEGGIO_COPPIA_ANDROID", 0), getArguments().getBoolean("FINE_PARTITA", true), getArguments().getBoolean("OPZIONE_REBELLO", true), getArguments().getBoolean("OPZIONE_NAPOLA", true));

        } catch (
                Exception e)

        {
            e.printStackTrace();
        }

        return theView;
    }

}
