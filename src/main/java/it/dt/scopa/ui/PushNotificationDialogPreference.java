/*
 * Shows a Si/No dialog whose confirmation first stores a flag in the default shared preferences.
 * It then either asks for the notification permission or opens this app's notification settings,
 * and finally stamps its own key with the current time. setActivity must be called before the
 * dialog closes, since a confirmed close without an activity does nothing.
 */
package it.dt.scopa.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.AttributeSet;

/**
 * Asks, when confirmed, for the permission to post notifications, or opens the app's notification
 * settings once it has been asked; either way SettingsActivity is told on its next resume through
 * pushNotificationManagerDialogVisualizzatoSettingFlag, and the key is stamped so that the
 * summary follows.
 */
public class PushNotificationDialogPreference extends DialogPreference {
    public SettingsActivity activity;

    public PushNotificationDialogPreference(Context context) {
        this(context, null);
    }

    public PushNotificationDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPositiveButtonText("Si");
        setNegativeButtonText("No");
        setDialogIcon(null);
    }

    public void setActivity(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // A cancel, or a missing activity, leaves the flag, the permission and the stored time all
        // untouched.
        if (!positiveResult || activity == null) {
            return;
        }
        // commit writes synchronously, so the flag is stored before the permission request or the
        // settings screen starts.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("pushNotificationManagerDialogVisualizzatoSettingFlag", true).commit();
        // The system prompt is used only when the permission is missing and no rationale is due. A
        // granted permission, or one the user has already refused once, leads to the notification
        // settings instead.
        if (activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                && !activity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
            activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
        } else {
            activity.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName()));
        }
        // The close time in milliseconds is stored whichever branch ran.
        persistLong(System.currentTimeMillis());
    }
}
