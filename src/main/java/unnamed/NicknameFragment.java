/*
 * Builds its view in code: a vertical layout with a single-line text field above an add button,
 * with no layout file. A click hands the trimmed text to the GameSearchPlayerOnlineFragment given
 * to setSearchListener, then clears the field. The listener is read only at click time, so it can
 * be set before or after the view exists.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import it.dt.scopa.ui.R;

/**
 * The search page for a player's nickname: the typed nickname is added to the players to invite.
 */
public class NicknameFragment extends Fragment {
    public GameSearchPlayerOnlineFragment searchListener;
    public EditText nicknameEditText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        nicknameEditText = new EditText(getActivity());
        nicknameEditText.setSingleLine(true);
        layout.addView(nicknameEditText);
        Button addButton = new Button(getActivity());
        addButton.setText(R.string.add_nickname_search_button);
        addButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // With no listener set the text is dropped, but the field is still cleared.
                if (searchListener != null) {
                    // Trimmed text can be empty; it is passed on as it is.
                    searchListener.appendPlayerName(nicknameEditText.getText().toString().trim());
                }
                reset();
            }
        });
        layout.addView(addButton);
        return layout;
    }

    public void setSearchListener(GameSearchPlayerOnlineFragment searchListener) {
        this.searchListener = searchListener;
    }

    public void reset() {
        // reset can run before onCreateView has built the field; the null check makes it do
        // nothing then.
        if (nicknameEditText != null) {
            nicknameEditText.setText("");
        }
    }
}
