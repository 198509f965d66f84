/*
 * The constructor sets up the shared custom_dialog layout once: it shows the title, turns the
 * first button into an OK that dismisses, and hides the second button. show(byte) then fills in
 * the title, level and photo again on every call before showing. Names and the opponent's level
 * come from GoogleGameManager, and the local level from LeaderboardManager.
 */
package unnamed;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.google.android.gms.common.images.ImageManager;

import it.dt.scopa.ui.CustomButton;
import it.dt.scopa.ui.CustomTextView;
import it.dt.scopa.ui.MainActivity;
import it.dt.scopa.ui.R;

/**
 * A player's profile: name, photo and level, of the local player (1) or of the opponent (0).
 */
public class ProfileDialog extends Dialog implements View.OnClickListener {
    public MainActivity activity;
    public CustomTextView titleView, messageView;
    public ImageView photoView;

    public ProfileDialog(MainActivity a) {
        super(a);
        activity = a;
        // requestWindowFeature has to come before setContentView, as Android requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog);
        titleView = (CustomTextView) findViewById(R.id.titleCustomDialog);
        titleView.setVisibility(View.VISIBLE);
        messageView = (CustomTextView) findViewById(R.id.messageCustomDialog);
        photoView = (ImageView) findViewById(R.id.photoCustomDialog);
        CustomButton okButton = (CustomButton) findViewById(R.id.firstButtonCustomDialog);
        okButton.setText(a.getResources().getString(R.string.ok_button_dialog));
        okButton.setOnClickListener(this);
        findViewById(R.id.secondButtonCustomDialog).setVisibility(View.GONE);
        // A transparent window background leaves only the layout's own drawing visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void show(byte who) {
        GoogleGameManager manager = GoogleGameManager.getInstance();
        boolean user = who == 1;
        // The leading space is part of the title; AudioAndDialogsTest expects " Android" for the
        // device.
        titleView.setText(" " + (user ? manager.getNameUserPlayer() : manager.getOpponentDisplayName()));
        long level = user ? LeaderboardManager.getInstance().getLevel() : manager.getOpponentLivello();
        // A level of 0 or below, including LeaderboardManager's unset default, shows as a dash.
        messageView.setText(activity.getResources().getString(R.string.level_profile_dialog) + " " + (level > 0 ? String.valueOf(level) : "-"));
        photoView.setVisibility(View.VISIBLE);
        // The launcher icon is set first, so an earlier player's photo never lingers. It stays for
        // the opponent and for a local player with no photo.
        photoView.setImageResource(R.drawable.ic_launcher);
        if (user && activity.getPhotoUri() != null) {
            // ImageManager loads the URI in the background and replaces the icon once the image is
            // ready.
            ImageManager.create(activity).loadImage(photoView, activity.getPhotoUri());
        }
        // This calls Dialog's own show(), not this overload.
        show();
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }
}
