/*
 * Sends debug-level messages to Logcat under one fixed tag.
 */
package unnamed;

import android.util.Log;

/**
 * The app's debug log, under the tag every direct Log call in the project uses.
 */
public class DebugLog {
    public static void log(String message) {
        Log.d("Scopa", message);
    }
}
