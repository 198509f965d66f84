/*
 * Supplies a three-page pager for finding an online opponent. It is backed by three fragments that
 * are created once in the constructor and reused for the life of the adapter. Page 0 is the
 * challenge fragment, page 1 the friends fragment and page 2 the nickname fragment, and each title
 * comes from a matching string resource. setSearchListener must be called before the nickname page
 * is built, because getItem hands the listener to that fragment only at that point. resetSearch
 * and updateFriendsResults forward to the kept instances.
 */
package unnamed;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.google.android.gms.games.PlayerBuffer;

import it.dt.scopa.ui.CustomApplication;
import it.dt.scopa.ui.R;

public class SearchPlayerPagerAdapter extends FragmentPagerAdapter {

    public final ChallengeFragment challengeFragment;
    public final NicknameFragment nicknameFragment;
    public final FriendsFragment friendsFragment;

    public GameSearchPlayerOnlineFragment searchListener;

    public SearchPlayerPagerAdapter(FragmentManager fm) {
        super(fm);

        challengeFragment = new ChallengeFragment();
        nicknameFragment = new NicknameFragment();
        friendsFragment = new FriendsFragment();

    }

    @Override
    public int getCount() {
        // This count must stay in step with getPageTitle and getItem. In getItem, any position
        // from 2 up falls through to the nickname page.
        return 3;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return " " + CustomApplication.getAppContext().getResources().getString(R.string.sfidati_search_dialog_message) + " ";
            case 1:
                return " " + CustomApplication.getAppContext().getResources().getString(R.string.amici_search_dialog_message) + " ";
            case 2:
                return " " + CustomApplication.getAppContext().getResources().getString(R.string.con_nickname_search_dialog_message) + " ";
            default:
                return "No title";
        }
    }

    @Override
    public Fragment getItem(int position) {
        try {
            Bundle bundle = new Bundle();
            // Pages are stored one-based, so position 0 becomes CURRENT_PAGE 1 and position 2
            // becomes 3.
            bundle.putInt("CURRENT_PAGE", position + 1); // Pagina visualizzata
            DebugLog.log("SearchPlayerFragmentPagerAdapter getItem position: " + position);

            switch (position) {
                case 0:
                    // The same instances are returned on every call rather than new fragments, so
                    // the arguments set here replace any set by an earlier call.
                    challengeFragment.setArguments(bundle);

                    return challengeFragment;

                case 1:
                    friendsFragment.setArguments(bundle);

                    return friendsFragment;

                // The default branch covers position 2 and any larger position.
                default:
                    nicknameFragment.setArguments(bundle);
                    nicknameFragment.setSearchListener(searchListener);

                    return nicknameFragment;
            }


        } catch (Exception e) {
            // Any exception is printed, and the method then falls through to return null to the
            // pager.
            e.printStackTrace();
        }
        return null;
    }

    public void resetSearch() {
        if (challengeFragment != null) {
            challengeFragment.reset();
        }
        if (nicknameFragment != null) {
            nicknameFragment.reset();
        }
        if (friendsFragment != null) {
            friendsFragment.reset(false);
        }
    }

    public void setSearchListener(GameSearchPlayerOnlineFragment listener) {
        searchListener = listener;
    }

    /**
     * Only the friends page receives player results, and the buffer and both flags are passed
     * through unchanged.
     */
    public void updateFriendsResults(final PlayerBuffer players, final boolean minimized, final boolean step) {
        if(friendsFragment != null) {
            friendsFragment.setPlayers(players, minimized, step);
        }
    }
}
