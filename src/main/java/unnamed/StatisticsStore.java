/*
 * Holds only a loaded flag; the counts themselves live in SharedPreferences. importStatistics
 * copies each key of a JSON object into the "statistics" preferences and sets the flag.
 * setSignedIn can only clear the flag, never set it.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * The statistics kept in the saved game: importStatistics writes them into the "statistics"
 * preferences that StatisticsFragment reads, and marks them loaded for the signed-in player.
 */
public class StatisticsStore {
    private static StatisticsStore instance;

    private boolean loaded;

    public static synchronized StatisticsStore getInstance() {
        if (instance == null) {
            instance = new StatisticsStore();
        }
        return instance;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Signing out forgets that the statistics were loaded. */
    public void setSignedIn(boolean signedIn) {
        // setSignedIn(true) leaves the flag as it was; only importStatistics sets it.
        loaded = signedIn && loaded;
    }

    /** The saved text is a JSON object of statistics keys and their counts; empty text keeps them. */
    public void importStatistics(Context context, String statistics) {
        try {
            if (statistics != null && !statistics.trim().isEmpty()) {
                JSONObject values = new JSONObject(statistics);
                SharedPreferences.Editor editor = context.getSharedPreferences("statistics", Context.MODE_PRIVATE).edit();
                for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // getInt accepts numbers and numeric strings. Any other value throws, so
                    // editor.apply is never reached, none of the puts are saved, and loaded stays
                    // false.
                    editor.putInt(key, values.getInt(key));
                }
                // apply writes in the background. Keys absent from the JSON keep their stored
                // counts.
                editor.apply();
            }
            // Null or blank text also marks the statistics loaded.
            loaded = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
