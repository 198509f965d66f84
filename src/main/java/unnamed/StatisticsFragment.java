/*
 * Shows one page of match statistics read from the "statistics" SharedPreferences file. The
 * CURRENT_PAGE argument picks the set of keys: page 1 reads the "stat_today_*" values and any
 * other page reads the "stat_general_*" values. onCreateView binds the text views and fills them
 * once through updateStatistics, which can be called again later to redraw from the current
 * preferences.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import it.dt.scopa.ui.CustomTextView;
import it.dt.scopa.ui.R;

public class StatisticsFragment extends Fragment {

    /**
     * Stays 0 when the argument is missing. The argument bundle itself must be set before
     * onCreate, because getArguments() is read without a null check.
     */
    public int pageIndex = 0;

    public CustomTextView matchView;
    public CustomTextView matchWinnerView;
    public CustomTextView matchWinnerPercentView;
    public CustomTextView matchLoseView;
    public CustomTextView matchLosePercentView;
    public CustomTextView serieCorrenteView;

    public CustomTextView serieCorrentePositivaView;
    public CustomTextView serieCorrenteNegativaView;

    public CustomTextView maxSeriePositivaView;
    public CustomTextView maxSerieNegativaView;

    public void updateStatistics(){
        try {
            // Returns early until onCreateView has bound the views, so an earlier call does
            // nothing. Missing keys show as 0.
            if (matchView == null)
                return;
            // getActivity() is null once the fragment is detached. The exception that follows is
            // caught, and the views keep their old text.
            SharedPreferences statistics = getActivity().getSharedPreferences("statistics", Context.MODE_PRIVATE);
            matchView.setText("  " + statistics.getInt((pageIndex == 1 ? "stat_today_match" : "stat_general_match"), 0) + " ");
            matchWinnerView.setText(" " + statistics.getInt((pageIndex == 1 ? "stat_today_match_winner" : "stat_general_match_winner"), 0) + " ");
            matchWinnerPercentView.setText(" " + statistics.getInt((pageIndex == 1 ? "stat_today_match_win_percent" : "stat_general_match_win_percent"), 0));
            matchLoseView.setText(" " + statistics.getInt((pageIndex == 1 ? "stat_today_match_lose" : "stat_general_match_lose"), 0) + " ");
            matchLosePercentView.setText(" " + statistics.getInt((pageIndex == 1 ? "stat_today_match_lose_percent" : "stat_general_match_lose_percent"), 0));
            serieCorrenteView.setText(" " + statistics.getInt((pageIndex == 1 ? "stat_today_serie_corrente" : "stat_general_serie_corrente"), 0) + " ");
            // The sign of the current streak picks the indicator: a positive streak shows only the
            // positive view, a negative one only the negative view, and zero hides both. For
            // example, -3 is shown as " -3 " with the negative view visible.
            serieCorrentePositivaView.setVisibility(((pageIndex == 1 ? statistics.getInt("stat_today_serie_corrente", 0) <= 0 : statistics.getInt("stat_general_serie_corrente", 0) <= 0) ? View.GONE : View.VISIBLE));
            serieCorrenteNegativaView.setVisibility(((pageIndex == 1 ? statistics.getInt("stat_today_serie_corrente", 0) < 0 : statistics.getInt("stat_general_serie_corrente", 0) < 0) ? View.VISIBLE : View.GONE));
            maxSeriePositivaView.setText(" " + statistics.getInt((pageIndex == 1 ? "stat_today_max_serie_positiva" : "stat_general_max_serie_positiva"), 0) + " ");
            maxSerieNegativaView.setText(" " + statistics.getInt((pageIndex == 1 ? "stat_today_max_serie_negativa" : "stat_general_max_serie_negativa"), 0) + " ");
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageIndex = getArguments().getInt("CURRENT_PAGE", 0);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_item_statistics, container, false);
        try {

            matchView = (CustomTextView) rootView.findViewById(R.id.matchStatisticsTextView);
            matchWinnerView = (CustomTextView) rootView.findViewById(R.id.matchWinnerStatisticsTextView);
            matchWinnerPercentView = (CustomTextView) rootView.findViewById(R.id.matchWinnerPercentStatisticsTextView);
            matchLoseView = (CustomTextView) rootView.findViewById(R.id.matchLoseStatisticsTextView);
            matchLosePercentView = (CustomTextView) rootView.findViewById(R.id.matchLosePercentStatisticsTextView);
            serieCorrenteView = (CustomTextView) rootView.findViewById(R.id.serieCorrenteStatisticsTextView);
            serieCorrentePositivaView = (CustomTextView) rootView.findViewById(R.id.serieCorrentePositivaStatisticsTextView);
            serieCorrenteNegativaView = (CustomTextView) rootView.findViewById(R.id.serieCorrenteNegativaStatisticsTextView);
            maxSeriePositivaView = (CustomTextView) rootView.findViewById(R.id.maxSeriePositivaStatisticsTextView);
            maxSerieNegativaView = (CustomTextView) rootView.findViewById(R.id.maxSerieNegativaStatisticsTextView);

            // Fills the views as soon as they are bound, so the page shows the stored values when
            // it first appears.
            updateStatistics();
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        return rootView;
    }

}
