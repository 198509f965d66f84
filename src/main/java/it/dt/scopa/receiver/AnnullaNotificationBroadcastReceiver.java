/*
 * Handles the broadcast that turns down a game invitation. It reads the notification id and game
 * id from the intent extras, declines that game through GoogleGameManager, clears the pending
 * invitation in InvitationManager and removes the notification. Any exception is printed and
 * swallowed, so the receiver never crashes.
 */
package it.dt.scopa.receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.DebugLog;
import unnamed.GoogleGameManager;
import unnamed.InvitationManager;

public class AnnullaNotificationBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // A missing extra gives 0, and cancel(0) is then called with that id.
            int notificationId = intent.getIntExtra("notificationId", 0);
            String idGame = intent.getStringExtra("idGame");
            DebugLog.log("AnnullaNotificationBroadcastReceiver notificationId: " + notificationId);
            DebugLog.log("AnnullaNotificationBroadcastReceiver matchmaker: " + idGame);
            // Even if the decline throws, the invitation is reset and its notification cancelled.
            try {
                GoogleGameManager.getInstance().declineFriendMatchOnline(idGame);
            } finally {
                InvitationManager.getInstance().reset();

                NotificationManager mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                mNotifyManager.cancel(notificationId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
