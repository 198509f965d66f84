/*
 * Shows a paged player search and collects chosen challenger names in a text field, one per line,
 * and then hands that list to the host activity to start an online game. onCreateView inflates the
 * layout, binds the views, registers this fragment as the search listener of a
 * SearchPlayerPagerAdapter and ends with refresh(true). Search results reach the adapter through
 * showPlayers, and names are added through appendPlayerName. A placeholder message in the field
 * stands for an empty list. Every method catches and prints its own exceptions, so a failure never
 * reaches the caller.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.games.PlayerBuffer;

import it.dt.scopa.ui.CustomButton;
import it.dt.scopa.ui.CustomTextView;
import it.dt.scopa.ui.MainActivity;
import it.dt.scopa.ui.R;

public class GameSearchPlayerOnlineFragment extends Fragment implements View.OnClickListener{	

	public GameSearchPlayerOnlineFragment (){}
	
	/**
	 * Assigned in onAttach by casting the host activity, so the activity must implement
	 * BoardActionListener.
	 */
	public BoardActionListener callback;
	public CustomTextView titleTextView;
	public EditText playersEditText;
	public LinearLayout playersLayout;
	public ViewPager viewPager;
	public SearchPlayerPagerAdapter pagerAdapter;
	public CustomButton inviteButton, cancelButton, backButton;
	
	/**
	 * Resets the screen to its starting state. The players layout is visible only when the maximum
	 * player count is 4, and the field goes back to the placeholder. If this runs before the views
	 * are bound, the NullPointerException is caught and printed.
	 */
	public void refresh(boolean showFirstPage){
		try{
			titleTextView.setText(getActivity().getResources ().getString (R.string.seleziona_sfidante_dialog_title));
			playersLayout.setVisibility(GoogleGameManager.getInstance().getMaxPlayers() == 4 ? View.VISIBLE : View.GONE);
			playersEditText.setText(getActivity().getResources().getString(R.string.almeno_uno_sfidante_search_dialog_message));
			if(pagerAdapter != null){
				pagerAdapter.resetSearch();
			}
			if(viewPager != null && showFirstPage){
				viewPager.setCurrentItem(0);
			}
		}catch(Exception e){ e.printStackTrace(); }
	}
	
	public void appendPlayerName(String playerName){
		try{
			// A null or empty name is ignored.
			if(playerName != null && !playerName.equals("")){
				DebugLog.log("GameSearchFriendOnlineDialog onClick elencoSfidantiA4GiocatoriEditText.getText(): " + playersEditText.getText());
				// The duplicate test uses contains on the whole text, so a name inside a listed
				// one (for example "Ann" when "Anna" is listed) counts as already present.
				if( playersEditText != null && playersEditText.getText() != null
						&& !playersEditText.getText().toString().trim().contains(playerName) ){
					// Drop the placeholder message before adding the first name
					if(playersEditText.getText().toString().trim()
							.equals(getActivity().getResources().getString(R.string.almeno_uno_sfidante_search_dialog_message))){
						// Without this step, the placeholder would remain as the first line of the
						// list.
						playersEditText.setText("");
					}
					// The first name is written alone, and later names follow a newline. For
					// example, "Anna" and then "Bob" give "Anna\nBob".
					playersEditText.setText((playersEditText.getText().toString().trim().equals("") ? "" : playersEditText.getText() + "\n")
							+ playerName);
				}
			}
		}catch(Exception e){ e.printStackTrace(); }
	}
	
	/**
	 * Does nothing until onCreateView has created the adapter.
	 */
	public void showPlayers(PlayerBuffer pb, boolean repeat, boolean append){
		try{
			if(pagerAdapter != null){
				pagerAdapter.updateFriendsResults(pb, repeat, append);
			}
		}catch(Exception e){ e.printStackTrace(); }
	}
	
	@Override
	public void onAttach(Activity a) {
		super.onAttach(a);
        callback = (BoardActionListener)a;
	}
	
	@Override
	public void onClick(View v) {
		try{
			if(v.getId() == R.id.invitaButtonGameSearchPlayerCustomDialog){
				// Invites only when the list is not empty, does not contain the user's own display
				// name and is not the placeholder. The trimmed, newline-separated list is passed
				// on, and then the screen is closed with a back press.
				if(playersEditText.getText() != null && !playersEditText.getText().toString().trim().equals("")
						&& !playersEditText.getText().toString().trim().contains(GoogleGameManager.getInstance().getDisplayNameUserPlayer())
						&& !playersEditText.getText().toString().trim().equals(getActivity().getResources().getString(R.string.almeno_uno_sfidante_search_dialog_message))){
					if(getActivity() != null){
						((MainActivity) getActivity()).viewGameOnlineDialog(false, true, playersEditText.getText().toString().trim());
						((MainActivity) getActivity()).onBackPressed();
					}
				}
			}else if(v.getId() == R.id.annullaButtonGameSearchPlayerCustomDialog){
				// Clears the chosen names by restoring the placeholder.
				playersEditText.setText(getActivity().getResources().getString(R.string.almeno_uno_sfidante_search_dialog_message));
			}else if(v.getId() == R.id.indietroSearchPlayerMultiplayerButton){
				if(getActivity() != null){
					((MainActivity) getActivity()).onBackPressed();
				}
			}
		} catch (Exception e) { e.printStackTrace(); }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_game_search_player_online, container, false);
        try{
			DebugLog.log("GameSearchPlayerOnlineFragment onCreateView");
			
	    	titleTextView = (CustomTextView)view.findViewById(R.id.titleInfoPlayerOnlineDialog);
	    	playersEditText = (EditText)view.findViewById(R.id.elencoSfidantiA4PlayerEditText);
	    	playersLayout = (LinearLayout)view.findViewById(R.id.elencoSfidantiA4PlayerLinearLayout);
	    	
	    	viewPager = 
	    			(ViewPager) view.findViewById(R.id.searchPlayerPager);
    		// Keeps up to three pages on each side of the current one alive, so switching tabs
    		// does not rebuild them.
    		viewPager.setOffscreenPageLimit(3);
    		pagerAdapter = 
    				new SearchPlayerPagerAdapter(getActivity().getSupportFragmentManager());
    		// The adapter reports back to this fragment.
    		pagerAdapter.setSearchListener(this);
    		viewPager.setAdapter(pagerAdapter);
            
            PagerTabStrip pagerTabStrip = (PagerTabStrip) view.findViewById(R.id.searchPlayerPagerTabStrip);
            Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), getActivity().getResources().getString(R.string.fontTypeface));
            // Only TextView children that exist in the tab strip at this point get the asset font.
            for(int i = 0; i < pagerTabStrip.getChildCount(); ++i) {
                View nextChild = pagerTabStrip.getChildAt(i);
                if(nextChild instanceof TextView){
                    TextView textViewToConvert = (TextView) nextChild;
                    textViewToConvert.setTypeface(typeface);
                }
            }
            pagerTabStrip.setDrawFullUnderline(false);

	       	inviteButton = (CustomButton) view.findViewById(R.id.invitaButtonGameSearchPlayerCustomDialog);
	       	inviteButton.setVisibility(View.VISIBLE);
	       	inviteButton.setOnClickListener(this);
	       	cancelButton = (CustomButton) view.findViewById(R.id.annullaButtonGameSearchPlayerCustomDialog);
	       	cancelButton.setVisibility(View.VISIBLE);
	       	cancelButton.setOnClickListener(this);
	       	backButton = (CustomButton) view.findViewById(R.id.indietroSearchPlayerMultiplayerButton);
	       	backButton.setVisibility(View.VISIBLE);
	       	backButton.setOnClickListener(this);
	       	
	       	// Runs only after every view and the adapter are bound. If an earlier step throws, it
	       	// is skipped, but the inflated view is still returned.
	       	refresh(true);
	       	
        } catch (Exception e) { e.printStackTrace(); }

		return view;
	}
}
