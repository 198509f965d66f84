/*
 * Reacts to the app's task being swiped away from recents by declining the pending invite through
 * GoogleGameManager, then stops itself. It returns no binder and, returning START_NOT_STICKY, is
 * not restarted by the system after being killed.
 */
package it.dt.scopa.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import unnamed.DebugLog;
import unnamed.GoogleGameManager;

public class KillAppListenerService extends Service {
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        try {
            DebugLog.log("KillAppListenerService onTaskRemoved gameout");
            GoogleGameManager.getInstance().declineInvite(false);
        } catch (Exception e) {
            DebugLog.log("Exception KillAppListenerService onTaskRemoved");
            e.printStackTrace();
        }
        this.stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return Service.START_NOT_STICKY;
    }
}
