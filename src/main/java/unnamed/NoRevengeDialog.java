/*
 * Shows a single-button dialog built from the shared custom_dialog layout, using the no_revenge
 * multiplayer title and message strings. There are two ways to close it: the visible button
 * through onClick, or a cancel through the cancel listener. Both call
 * setRivincitaMultiplayer(false) on the GameStateManager singleton, so the flag ends up the same
 * however the dialog is closed.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;

import it.dt.scopa.ui.CustomButton;
import it.dt.scopa.ui.CustomTextView;
import it.dt.scopa.ui.MainActivity;
import it.dt.scopa.ui.R;

public class NoRevengeDialog extends Dialog implements
        android.view.View.OnClickListener {

    public CustomTextView titleView, messageView;
    public CustomButton firstButton, secondButton;

    public NoRevengeDialog(final MainActivity activity) {
        super(activity);

        // Any failure while building the views, such as a view of an unexpected type making a cast
        // throw, is only printed. The dialog is then left partly set up, and later fields may stay
        // null.
        try {

            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.custom_dialog);

            titleView = (CustomTextView) findViewById(R.id.titleCustomDialog);
            titleView.setText(" " + activity.getResources().getString(R.string.no_revenge_multiplayer_dialog_title));
            titleView.setVisibility(View.VISIBLE);

            messageView = (CustomTextView) findViewById(R.id.messageCustomDialog);
            messageView.setText(activity.getResources().getString(R.string.no_revenge_game_multiplayer_dialog_message));
            messageView.setVisibility(View.VISIBLE);

            firstButton = (CustomButton) findViewById(R.id.firstButtonCustomDialog);
            firstButton.setText(activity.getResources().getString(R.string.ok_button_dialog));
            firstButton.setVisibility(View.VISIBLE);
            firstButton.setOnClickListener(this);

            secondButton = (CustomButton) findViewById(R.id.secondButtonCustomDialog);
            secondButton.setText(activity.getResources().getString(R.string.no_button_dialog));
            // The second button is hidden but still gets the listener. Because onClick ignores
            // which view was tapped, either button would clear the flag and dismiss.
            secondButton.setVisibility(View.GONE);
            secondButton.setOnClickListener(this);

            // A transparent window background lets the layout's own drawables show in place of the
            // default dialog frame.
            getWindow().setBackgroundDrawable(new ColorDrawable(0));
            // Touching outside the dialog does nothing, but the back key still cancels it and runs
            // the listener below.
            setCanceledOnTouchOutside(false);
            setCancelable(true);
            setOnCancelListener(new OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    GameStateManager.getInstance().setRivincitaMultiplayer(false);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clearState() {
        // Do nothing
    }

    @Override
    public void onClick(View v) {
        GameStateManager.getInstance().setRivincitaMultiplayer(false);
        dismiss();
    }
}
