/*
 * Switches one of the app's manifest components on or off through PackageManager and logs the
 * outcome under a prefixed WorkManager logger tag.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.work.Logger;

/**
 * Helps to enable / disable manifest components.
 */
public class PackageManagerHelper {

    public static final String TAG = Logger.tagWithPrefix("PackageManagerHelper");

    public static void setComponentEnabled(Context context, Class<?> klazz, boolean componentEnabled) {
        try {
            ComponentName componentName = new ComponentName(context, klazz.getName());
            PackageManager packageManager = context.getPackageManager();
            // Only the explicit enabled or disabled states are set here, never the manifest
            // default state.
            int enableFlag = componentEnabled
                    ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
            // DONT_KILL_APP keeps the app's process running when the component setting changes.
            packageManager.setComponentEnabledSetting(componentName, enableFlag, PackageManager.DONT_KILL_APP);
            Logger.get().debug(TAG, String.format("%s %s", klazz.getName(), componentEnabled ? "enabled" : "disabled"));
        } catch (Exception e) {
            Logger.get().debug(TAG, String.format("%s could not be %s", klazz.getName(), componentEnabled ? "enabled" : "disabled"), e);
        }
    }
}
