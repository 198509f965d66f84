/*
 * Builds a non-cancellable dialog on the shared custom_dialog layout, with the message and buttons
 * hidden and only the options container shown. showPrese records the card being played, rebuilds
 * one row of card faces per capture option and shows the dialog. A tap dismisses it and calls
 * MainActivity.applicaMossa with the played card and that option's index. reset clears the card
 * and the rows, and applicaTipoDiMazzo sets the deck that later rows use.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;

import it.dt.scopa.ui.CustomTextView;
import it.dt.scopa.ui.MainActivity;
import it.dt.scopa.ui.R;
import it.dt.scopa.ui.fragment.BoardGameFragment;

/**
 * The choice among several captures: each option is a row of its cards; tapping a row plays the
 * selected card taking that option.
 */
public class CardPresetDialog extends Dialog {
    public MainActivity activity;
    public String deckType;
    public LinearLayout optionsLayout;
    public BoardGameFragment.CardView selectedCard;

    public CardPresetDialog(Activity context, MainActivity activity, String deckType) {
        super(context);
        this.activity = activity;
        this.deckType = deckType;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog);
        CustomTextView titleView = (CustomTextView) findViewById(R.id.titleCustomDialog);
        titleView.setText(" " + context.getResources().getString(R.string.prese_dialog_title));
        titleView.setVisibility(View.VISIBLE);
        findViewById(R.id.messageCustomDialog).setVisibility(View.GONE);
        findViewById(R.id.firstButtonCustomDialog).setVisibility(View.GONE);
        findViewById(R.id.secondButtonCustomDialog).setVisibility(View.GONE);
        optionsLayout = (LinearLayout) findViewById(R.id.optionsCustomDialog);
        optionsLayout.setVisibility(View.VISIBLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The dialog can't be cancelled, so the player must pick one capture before play goes on.
        setCancelable(false);
    }

    public void showPrese(BoardGameFragment.CardView selected, List<List<BoardGameFragment.CardView>> options) {
        selectedCard = selected;
        // Old rows are removed, so a second call shows only the new options.
        optionsLayout.removeAllViews();
        for (int i = 0; i < options.size(); i++) {
            // Copied into a final local so that each row's listener keeps its own option number;
            // the third row always sends 2.
            final int index = i;
            LinearLayout row = new LinearLayout(getContext());
            row.setPadding(0, ImageUtils.smallMargin, 0, ImageUtils.smallMargin);
            for (BoardGameFragment.CardView card : options.get(i)) {
                ImageView image = new ImageView(getContext());
                image.setImageBitmap(CardImageLoader.loadCardImage(card.getSeed(), card.getSymbol(), deckType));
                row.addView(image);
            }
            row.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Dismissed before the move is applied, so the dialog is gone before anything
                    // applicaMossa starts.
                    dismiss();
                    activity.applicaMossa(selectedCard.getSeed(), selectedCard.getSymbol(), index);
                }
            });
            optionsLayout.addView(row);
        }
        show();
    }

    public void applicaTipoDiMazzo(String deckType) {
        this.deckType = deckType;
    }

    public void reset() {
        selectedCard = null;
        optionsLayout.removeAllViews();
    }
}
