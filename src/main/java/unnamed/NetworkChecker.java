package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import it.dt.scopa.ui.CustomApplication;

/**
 * Whether the device has a network connection.
 */
public class NetworkChecker {
    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) CustomApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }
}
