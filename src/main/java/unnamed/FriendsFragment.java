/*
 * What the list holds depends on consentRequired. When it is set, the only row is the consent
 * message and any tap asks GoogleGameManager to load friends again with consent. Otherwise the
 * rows are display names, and a tap passes one to ChallengeFragment.pick. setPlayers always clears
 * the list through reset first, then fills it from the PlayerBuffer when it was loaded.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.games.PlayerBuffer;

import java.util.ArrayList;

import it.dt.scopa.ui.R;

/**
 * The search page of Play Games friends: their display names once loaded, or a line that asks for
 * the consent to read them; a tap adds the friend, or asks for the consent.
 */
public class FriendsFragment extends Fragment {
    public ArrayAdapter<String> adapter;
    public boolean consentRequired;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (consentRequired) {
                    GoogleGameManager.getInstance().getAllFriends(true);
                } else {
                    ChallengeFragment.pick(FriendsFragment.this, adapter.getItem(position));
                }
            }
        });
        return list;
    }

    public void setPlayers(PlayerBuffer players, boolean loaded, boolean consentRequired) {
        reset(consentRequired);
        // Before onCreateView there is no adapter, but reset has already recorded the consent
        // flag.
        if (adapter == null) {
            return;
        }
        if (consentRequired) {
            adapter.add(getString(R.string.friends_consent_search_message));
        } else if (loaded && players != null) {
            // Names are copied out of the buffer by index; the buffer itself is not kept.
            for (int i = 0; i < players.getCount(); i++) {
                adapter.add(players.get(i).getDisplayName());
            }
        }
    }

    public void reset(boolean consentRequired) {
        this.consentRequired = consentRequired;
        if (adapter != null) {
            adapter.clear();
        }
    }
}
