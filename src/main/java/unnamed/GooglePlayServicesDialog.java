/*
 * Builds a dialog that cannot be cancelled, using the custom_dialog layout, with a title, the
 * message_google_play_services_not_available_dialog text and two buttons. Both buttons are routed
 * to onClick, which calls activity.onAction(31) only for the first button and dismisses the dialog
 * for either.
 */
package unnamed;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import it.dt.scopa.ui.CustomButton;
import it.dt.scopa.ui.CustomTextView;
import it.dt.scopa.ui.MainActivity;
import it.dt.scopa.ui.R;

public class GooglePlayServicesDialog extends Dialog implements android.view.View.OnClickListener {
    public MainActivity activity;

    /**
     * dismiss sits outside the try, so the dialog closes even when the activity call throws. A
     * click with a null view or on the second button only closes it.
     */
    @Override
    public void onClick(View view) {
        try {
            DebugLog.log("GooglePlayServicesNotAvailableDialog onClick view != null? " + (view != null));
            if(view != null && view.getId() == R.id.firstButtonCustomDialog) {
                DebugLog.log("GooglePlayServicesNotAvailableDialog onClick mainActivity != null? " + (activity != null));
                if(activity != null)
                    activity.onAction(31);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        dismiss();
    }

    public GooglePlayServicesDialog(MainActivity activity) {
        super(activity);
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.custom_dialog);
            // activity is stored before any listener is attached, so onClick can reach it.
            this.activity = activity;
            //  TITLE
            TextView titleView = ( CustomTextView ) findViewById(R.id.titleCustomDialog);
            titleView.setText(activity.getResources().getString(R.string.attention_dialog_title));
            titleView.setVisibility(View.VISIBLE);
            //  MESSAGE
            TextView messageView = ( CustomTextView ) findViewById(R.id.messageCustomDialog);
            messageView.setText(activity.getResources().getString(R.string.message_google_play_services_not_available_dialog));
            messageView.setVisibility(View.VISIBLE);
            //  FIRST BUTTON
            Button firstButtonView = (CustomButton) findViewById(R.id.firstButtonCustomDialog);
            firstButtonView.setText(activity.getResources().getString(R.string.continua_button_dialog));
            firstButtonView.setVisibility(View.VISIBLE);
            firstButtonView.setOnClickListener(this);
            //  SECOND BUTTON
            Button secondButtonView = (CustomButton) findViewById(R.id.secondButtonCustomDialog);
            secondButtonView.setText(activity.getResources().getString(R.string.annulla_button_dialog));
            secondButtonView.setVisibility(View.VISIBLE);
            // Both buttons share this listener; onClick tells them apart by view id.
            secondButtonView.setOnClickListener(this);
            //  OTHER SETTINGS
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            setCanceledOnTouchOutside(false);
            setCancelable(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
