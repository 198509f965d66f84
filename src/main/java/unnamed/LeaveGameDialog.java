/*
 * Shows a yes/no confirmation for leaving a multiplayer game, using the shared custom_dialog
 * layout with its title, message and both buttons made visible. Both buttons lead to onClick,
 * which tells the owning activity's abandonMultiplayerGame whether the first (yes) button was
 * pressed and then dismisses the dialog.
 */
package unnamed;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;

import it.dt.scopa.ui.CustomButton;
import it.dt.scopa.ui.CustomTextView;
import it.dt.scopa.ui.MainActivity;
import it.dt.scopa.ui.R;

public class LeaveGameDialog extends Dialog implements android.view.View.OnClickListener {
        public MainActivity activity;
        public CustomTextView titleView;
        public CustomButton yesButton, noButton;
        public CustomTextView messageView;

        public LeaveGameDialog(MainActivity a) {
            super(a);
            // Any failure while filling the layout is caught and printed, and the dialog keeps
            // whatever views were set up before it.
            try {
                this.requestWindowFeature(Window.FEATURE_NO_TITLE);
                setContentView(R.layout.custom_dialog);

                activity = a;

                titleView = (CustomTextView) findViewById(R.id.titleCustomDialog);
                titleView.setText(" " +activity.getResources().getString(R.string.leave_multiplayer_dialog_title));
                titleView.setVisibility(View.VISIBLE);

                messageView = (CustomTextView) findViewById(R.id.messageCustomDialog);
                messageView.setText(activity.getResources().getString(R.string.leave_game_multiplayer_dialog_message));
                messageView.setVisibility(View.VISIBLE);

                yesButton = (CustomButton) findViewById(R.id.firstButtonCustomDialog);
                yesButton.setText(activity.getResources().getString(R.string.yes_button_dialog));
                yesButton.setVisibility(View.VISIBLE);
                yesButton.setOnClickListener(this);

                noButton = (CustomButton) findViewById(R.id.secondButtonCustomDialog);
                noButton.setText(activity.getResources().getString(R.string.no_button_dialog));
                noButton.setVisibility(View.VISIBLE);
                noButton.setOnClickListener(this);

                getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // The back key still cancels, which closes the dialog without calling
                // abandonMultiplayerGame. Touches outside the dialog are ignored.
                setCanceledOnTouchOutside(false);
                setCancelable(true);
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }
        /**
         * After this call a click fails on the null activity; the exception is caught and the
         * dialog still closes without notifying anything.
         */
        public void detachActivity(){
            activity = null;
        }
        @Override
        public void onClick(View v) {
            try {
                if (v instanceof CustomButton)
                    activity.abandonMultiplayerGame(v.getId() == R.id.firstButtonCustomDialog);
            }
            catch (Exception ex){
                ex.printStackTrace();
            }
            // Sits outside the try, so the dialog closes even when the callback throws.
            dismiss();
        }
    }
