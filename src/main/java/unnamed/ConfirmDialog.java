/*
 * Builds its content from the shared custom_dialog layout: a title, a message and two buttons,
 * both routed to this dialog's onClick. Any tap dismisses the dialog first. Only the first button
 * also finishes the SettingsActivity passed in, so the second just closes the dialog.
 */
package unnamed;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;

import it.dt.scopa.ui.CustomButton;
import it.dt.scopa.ui.CustomTextView;
import it.dt.scopa.ui.R;
import it.dt.scopa.ui.SettingsActivity;

/**
 * Asks whether to leave the settings: yes closes them, no stays.
 */
public class ConfirmDialog extends Dialog implements View.OnClickListener {
    public SettingsActivity activity;

    public ConfirmDialog(SettingsActivity a) {
        super(a);
        activity = a;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog);
        CustomTextView titleView = (CustomTextView) findViewById(R.id.titleCustomDialog);
        titleView.setText(" " + a.getResources().getString(R.string.attention_dialog_title));
        titleView.setVisibility(View.VISIBLE);
        ((CustomTextView) findViewById(R.id.messageCustomDialog)).setText(a.getResources().getString(R.string.leave_settings_dialog_message));
        CustomButton yesButton = (CustomButton) findViewById(R.id.firstButtonCustomDialog);
        yesButton.setText(a.getResources().getString(R.string.yes_button_dialog));
        yesButton.setOnClickListener(this);
        CustomButton noButton = (CustomButton) findViewById(R.id.secondButtonCustomDialog);
        noButton.setText(a.getResources().getString(R.string.no_button_dialog));
        noButton.setOnClickListener(this);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Outside taps don't close it, but the back key still can, since the dialog stays
        // cancelable.
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void onClick(View v) {
        // Dismissed before finish so the dialog's window is not left attached to a finishing
        // activity.
        dismiss();
        if (v.getId() == R.id.firstButtonCustomDialog) {
            activity.finish();
        }
    }
}
