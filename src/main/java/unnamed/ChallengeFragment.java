/*
 * Lists ChallengerManager's entries and keeps a parallel nicknames list whose positions match the
 * adapter's rows, so a tap passes the right nickname. reset does nothing until onCreateView has
 * made the adapter. pick is static and also used by FriendsFragment; it forwards the name to every
 * GameSearchPlayerOnlineFragment in the parent's fragment manager.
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

import java.util.ArrayList;
import java.util.List;

/**
 * The search page of recent challengers, as ChallengerManager keeps them ("name nickname id");
 * a tap adds the challenger's nickname to the players to invite.
 */
public class ChallengeFragment extends Fragment {
    public ArrayAdapter<String> adapter;
    public final List<String> nicknames = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                pick(ChallengeFragment.this, nicknames.get(position));
            }
        });
        // The list is filled as soon as the adapter exists, so it has content on its first
        // display.
        reset();
        return list;
    }

    /** Shows the challengers again. */
    public void reset() {
        if (adapter == null) {
            return;
        }
        nicknames.clear();
        adapter.clear();
        for (String challenger : ChallengerManager.getInstance().getChallengers()) {
            // Entries are split on spaces. With three or more parts, the second-to-last part is
            // the nickname and the shown text drops the last part, so "Player Ace 42" lists
            // "Player Ace" and picks "Ace". Shorter entries are skipped in both lists, which keeps
            // positions aligned.
            String[] parts = challenger.split(" ");
            if (parts.length >= 3) {
                nicknames.add(parts[parts.length - 2]);
                adapter.add(challenger.substring(0, challenger.lastIndexOf(' ')));
            }
        }
    }

    /** Adds a picked name to the players of the search screen that shows the page. */
    public static void pick(Fragment page, String name) {
        // Every matching fragment gets the name; if none is found, the tap does nothing.
        for (Fragment fragment : page.getParentFragmentManager().getFragments()) {
            if (fragment instanceof GameSearchPlayerOnlineFragment) {
                ((GameSearchPlayerOnlineFragment) fragment).appendPlayerName(name);
            }
        }
    }
}
