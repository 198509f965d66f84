/*
 * Provides a four-page pager of score-detail fragments for cards, primiera, denari and scope. Each
 * fragment is built once in the constructor with the user's and Android's card lists for its
 * category. getItem returns the same instance for a position every time and renews its arguments
 * with the 1-based page number, the current card type and the two point totals. setCardType,
 * resetGroups and refreshGroups push later changes straight to the existing fragments.
 */
package unnamed;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

public class DetailsScorePagerAdapter extends FragmentPagerAdapter {

    public final ItemDetailsScoreFragment carteGroup;
    public final ItemDetailsScoreFragment denariGroup;
    public final ItemDetailsScoreFragment primieraGroup;
    public final ItemDetailsScoreFragment scopaGroup;

    // tipo carte da visualizzare
    public String cardType;
    // punti
    public int totalPointsUser = 0;
    /**
     * Both totals go into each bundle that getItem builds, under the TOT_POINT_DENIER_* keys,
     * whatever totals were passed in.
     */
    public int totalPointsAndroid = 0;

    public DetailsScorePagerAdapter(FragmentManager fragmentManager, List<GameStateManager.Card> carteUser, List<GameStateManager.Card> carteAndroid,
                                    List<GameStateManager.Card> carteDenariUser, List<GameStateManager.Card> carteDenariAndroid,
                                    List<GameStateManager.Card> cartePrimieraUser, List<GameStateManager.Card> carteePrimieraAndroid,
                                    List<GameStateManager.Card> carteScopaUser, List<GameStateManager.Card> carteScopaAndroid, String type,
                                    int pUser, int pAndroid){
        super(fragmentManager);
        DebugLog.log("DetailsScoreFragmentPagerAdapter costruttore");
        cardType = type;
        carteGroup = new ItemDetailsScoreFragment();
        carteGroup.setUserCards(carteUser);
        carteGroup.setAndroidCards(carteAndroid);
        primieraGroup = new ItemDetailsScoreFragment();
        primieraGroup.setUserCards(cartePrimieraUser);
        primieraGroup.setAndroidCards(carteePrimieraAndroid);
        denariGroup = new ItemDetailsScoreFragment();
        denariGroup.setUserCards(carteDenariUser);
        denariGroup.setAndroidCards(carteDenariAndroid);
        scopaGroup = new ItemDetailsScoreFragment();
        scopaGroup.setUserCards(carteScopaUser);
        scopaGroup.setAndroidCards(carteScopaAndroid);
        totalPointsUser = pUser;
        totalPointsAndroid = pAndroid;
    }
    @Override
    public Fragment getItem(int position) {
        try {
            Fragment fragment = null;
            // Every position other than 0 to 2 falls through to scopaGroup, so position 3 and any
            // out-of-range index both give the scope page.
            switch(position){
                case 0:
                    fragment = carteGroup;
                    break;
                case 1:
                    fragment = primieraGroup;
                    break;
                case 2:
                    fragment = denariGroup;
                    break;
                default:
                    fragment = scopaGroup;
            }

            Bundle args = new Bundle();
            // Pages are numbered from 1 in the bundle: position 0 becomes CURRENT_PAGE 1.
            args.putInt("CURRENT_PAGE", position+1);
            args.putString("TYPE_CARD", cardType);
            args.putInt("TOT_POINT_DENIER_USER", totalPointsUser);
            args.putInt("TOT_POINT_DENIER_ANDROID", totalPointsAndroid);
            fragment.setArguments(args);

            return fragment;
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        // Reached only when an exception was caught above, so the pager then gets no fragment for
        // that position.
        return null;
    }
    @Override
    public int getCount() {
        // This count must match the four cases in getItem and getPageTitle. A higher count would
        // show scopaGroup under "No title".
        return 4;
    }
    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return " Carte ";
            case 1:
                return " Primiera ";
            case 2:
                return " Denari ";
            case 3:
                return " Scope ";
        }
        return "No title";
    }
    public void setCardType(String type){
        // Null, blank or unchanged values are ignored, and the check compares the trimmed text, so
        // " a " when "a" is stored does nothing. The stored type is trimmed, but the fragments
        // receive the argument as passed.
        if (type != null && !type.trim().equals("") && !type.trim().equals(cardType)){
            cardType = type.trim();
            if (carteGroup != null)
                carteGroup.changeTypeCard(type);
            if (primieraGroup != null)
                primieraGroup.changeTypeCard(type);
            if (denariGroup != null)
                denariGroup.changeTypeCard(type);
            if (scopaGroup != null)
                scopaGroup.changeTypeCard(type);
        }
    }
    /**
     * Updates the totals that later getItem calls will use and asks every group for a full
     * refresh. refreshGroups instead redraws only each group's header and leaves the totals alone.
     */
    public void resetGroups(int pUser, int pAndroid){
        totalPointsUser = pUser;
        totalPointsAndroid = pAndroid;
        if (carteGroup != null)
            carteGroup.refresh();
        if (primieraGroup != null)
            primieraGroup.refresh();
        if (denariGroup != null)
            denariGroup.refresh();
        if (scopaGroup != null)
            scopaGroup.refresh();
    }
    public void refreshGroups(){
        if (carteGroup != null)
            carteGroup.refreshUserHeader();
        if (primieraGroup != null)
            primieraGroup.refreshUserHeader();
        if (denariGroup != null)
            denariGroup.refreshUserHeader();
        if (scopaGroup != null)
            scopaGroup.refreshUserHeader();
    }
}
