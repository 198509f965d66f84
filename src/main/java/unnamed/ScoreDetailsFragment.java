/*
 * Holds the players' card lists, name and scores, and shows them in a ViewPager whose
 * DetailsScorePagerAdapter is created in onCreateView from whatever setData stored. setData must
 * therefore run before the view is created; after that it only updates fields. setPlayerName,
 * refreshScores and refreshAdapter act on the adapter only once it exists.
 */
package unnamed;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import it.dt.scopa.ui.R;

import java.util.List;

import unnamed.GameStateManager.Card;

public class ScoreDetailsFragment extends Fragment {
	public ViewPager pager;
	public DetailsScorePagerAdapter adapter;
	public List<Card> playerCaptures, opponentCaptures, playerScopa, opponentScopa, playerCards, opponentCards, tableCards, deckCards;
	public String playerName;
	public int playerScore = 0, opponentScore = 0;
	
	public void setPlayerName(String playerName) {
		// Null, blank or unchanged names (compared after trimming) are ignored, so the adapter is
		// told only about real changes.
		if(playerName != null && !playerName.trim().equals("") && !playerName.trim().equals(this.playerName)) {
			this.playerName = playerName.trim();
			if(adapter != null) 
				adapter.setCardType(playerName);
		}
	}
	
	/**
	 * Resets the adapter's groups with the new points and returns the pager to its first page;
	 * each step is skipped while the view is not yet created.
	 */
	public void refreshScores(int playerPoints, int opponentPoints) {
		if(adapter != null)
			adapter.resetGroups(playerPoints, opponentPoints);
		if(pager != null)
			pager.setCurrentItem(0);
	}
	
	public void setData(List<Card> playerCaptures, List<Card> opponentCaptures, List<Card> playerScopa, List<Card> opponentScopa, 
						List<Card> playerCards, List<Card> opponentCards, List<Card> tableCards, List<Card> deckCards, String playerName, 
						int playerScore, int opponentScore) {
		this.playerCaptures = playerCaptures;
		this.opponentCaptures = opponentCaptures;
		this.playerScopa = playerScopa;
		this.opponentScopa = opponentScopa;
		this.playerCards = playerCards;
		this.opponentCards = opponentCards;
		this.tableCards = tableCards;
		this.deckCards = deckCards;
		this.playerName = playerName;
		this.playerScore = playerScore;
		this.opponentScore = opponentScore;
	}
	
	public void refreshAdapter() {
		if(adapter != null)
			adapter.refreshGroups();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_details_score, container, false);
		try {
			pager = (ViewPager)view.findViewById(R.id.detailsScorePager);
			// Keeps up to four pages on each side of the current one alive, instead of letting the
			// pager destroy and rebuild them.
			pager.setOffscreenPageLimit(4);
			adapter = new DetailsScorePagerAdapter(getActivity().getSupportFragmentManager(), playerCaptures, opponentCaptures, playerScopa, opponentScopa, playerCards, opponentCards, tableCards, deckCards, playerName, playerScore, opponentScore);
			pager.setAdapter(adapter);
			PagerTabStrip pagerTabStrip = (PagerTabStrip)view.findViewById(R.id.detailsScorePagerTabStrip);
    		// The font's asset path comes from a string resource. Only tab-strip children that are
    		// TextViews and already exist at this point receive it.
    		Typeface fontTypeface = Typeface.createFromAsset(getActivity().getAssets(), getResources().getString(R.string.fontTypeface));
    		for(int i=0;i<pagerTabStrip.getChildCount();i++) {
    			View v = pagerTabStrip.getChildAt(i);
	        	if(v instanceof TextView)
					((TextView)v).setTypeface(fontTypeface);
    		}
    		pagerTabStrip.setDrawFullUnderline(false);
		} catch (Exception e) {
			// Setup errors are printed and the inflated view is still returned, possibly without
			// an adapter.
			e.printStackTrace();
		}
		return view;
	}
}
