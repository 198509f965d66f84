/*
 * Returns the notifications this app currently shows, as reported by the given
 * NotificationManager.
 */
package unnamed;

import android.app.NotificationManager;
import android.os.Parcelable;

public class NotificationUtils {
    public static Parcelable[] getActiveNotifications(NotificationManager notificationManager){
        return notificationManager.getActiveNotifications();
    }
}
