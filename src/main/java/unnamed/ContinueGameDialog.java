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

/**
 * Dialog custom usato per Continue Game Dialog.
 */
public class ContinueGameDialog extends Dialog implements View.OnClickListener {

    /**
     * Cleared by clearActivity; onClick checks it for null before calling back.
     */
    public MainActivity mainActivity;

    // Layout che conterr il titolo del dialogo
    public CustomTextView titleView;

    // TextView contentente il messaggio del dialogo
    public CustomTextView messageView;

    // Bottone YES
    public CustomButton yesButton;

    // Bottone NO
    public CustomButton noButton;

    /**
     * Costruttore di ContinueGameDialog.
     *
     * @param mainActivity activity principale di riferimento
     */
    public ContinueGameDialog(MainActivity mainActivity) {
        super(mainActivity);

        // Window features must be requested before setContentView, because Android rejects them
        // afterwards. Any exception here is only printed, which can leave later views unset and
        // without listeners.
        try {
            //imposta l'aspetto grafico della finestra di dialogo che dovr essere generata
            requestWindowFeature(Window.FEATURE_NO_TITLE); //assenza del titolo
            setContentView(R.layout.custom_dialog); //custom_dialog  il riferimento ad un file presente in res/layout
            this.mainActivity = mainActivity;

            //titolo del CustomDialog
            titleView = findViewById(R.id.titleCustomDialog);
            titleView.setText(" " + mainActivity.getResources().getString(R.string.continue_game_off_multiplayer_dialog_title));
            titleView.setVisibility(View.VISIBLE);

            //messaggio del CustomDialog
            messageView = findViewById(R.id.messageCustomDialog);
            messageView.setText(mainActivity.getResources().getString(R.string.continue_game_off_multiplayer_dialog_message));
            messageView.setVisibility(View.VISIBLE);

            //yesButton
            yesButton = findViewById(R.id.firstButtonCustomDialog);
            yesButton.setText(mainActivity.getResources().getString(R.string.yes_button_dialog));
            yesButton.setVisibility(View.VISIBLE);
            yesButton.setOnClickListener(this);

            //bottone NO
            noButton = findViewById(R.id.secondButtonCustomDialog);
            noButton.setText(mainActivity.getResources().getString(R.string.no_button_dialog));
            noButton.setVisibility(View.VISIBLE);
            noButton.setOnClickListener(this);

            //rendi trasparente lo sfondo della finestra
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            // il tocco fuori dal dialog non lo chiude
            setCanceledOnTouchOutside(false);

            // non consente chiusura del dialog
            setCancelable(false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clear riferimento ad activiy
     */
    public void clearActivity() {
        // After this call, a click no longer reaches the activity but still dismisses the dialog.
        mainActivity = null;
    }

    /**
     * Click listener per bottone Yes/No.
     */
    @Override
    public void onClick(View v) {
        try {
            if (mainActivity != null) {
                // Any view other than the first button is handled as No.
                if (v.getId() == R.id.firstButtonCustomDialog) {
                    mainActivity.continueGameVsAndroid();
                } else {
                    mainActivity.abandonGameAsSecond();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs even when the callback throws. With cancel disabled, a button click is the only way
        // this dialog closes.
        dismiss();
    }

}
