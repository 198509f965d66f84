/*
 * Receives Firebase Cloud Messaging data messages that carry multiplayer game invitations and
 * their cancellations, and turns them into game actions, system notifications or in-app
 * broadcasts. The path depends on the static SettingsActivity.notification flag, on whether
 * MainActivity exists and is resumed, and on the message keys declineInvitePlayerToPlay, idGame
 * and variantGame. Along it, onMessageReceived declines games through GoogleGameManager, accepts
 * them through MainActivity, or records the invite in the InvitationManager singleton. The
 * notification id kept there links an invite to its notification, so a later decline can cancel it
 * through AnnullaNotificationBroadcastReceiver.
 */
package it.dt.scopa.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import it.dt.scopa.receiver.AnnullaNotificationBroadcastReceiver;
import it.dt.scopa.ui.CustomApplication;
import it.dt.scopa.ui.MainActivity;
import it.dt.scopa.ui.R;
import it.dt.scopa.ui.SettingsActivity;

import java.util.Random;

import unnamed.DebugLog;
import unnamed.GoogleGameManager;
import unnamed.InvitationManager;

public class MultiplayerFirebaseCloudMessagingService extends FirebaseMessagingService {

    /**
     * Subscribes to the topic "scopa" followed by the trimmed display name; other players address
     * this device through that topic. The token argument is not used. Whether the subscription
     * succeeded is only logged, and exceptions are printed and ignored.
     */
    public final void sendRegistrationToServer(String token) {
        try {
            FirebaseMessaging.getInstance().subscribeToTopic("scopa" + GoogleGameManager.getInstance().getDisplayNameUserPlayer().trim())
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            DebugLog.log("MultiplayerFirebaseCloudMessagingService sendRegistrationToServer task.isSuccessful()? " + task.isSuccessful());
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void createNotificationChannels(NotificationManager notificationManager) {
        try {
            DebugLog.log("MultiplayerFirebaseCloudMessagingService setupChannels");
            CharSequence adminChannelName = "New notification";
            String adminChannelDescription = "Device to devie notification";
            NotificationChannel adminChannel;

            // The id "admin_channel" must match the one given to NotificationCompat.Builder below;
            // on Android 8 and later, a notification posted to a channel that does not exist is
            // not shown. Creating a channel that already exists does not duplicate it, so this
            // runs for every invite.
            adminChannel = new NotificationChannel("admin_channel",
                        adminChannelName,
                        NotificationManager.IMPORTANCE_HIGH);

            adminChannel.setDescription(adminChannelDescription);
            adminChannel.enableLights(true);
            adminChannel.setLightColor(Color.RED);
            adminChannel.enableVibration(true);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(adminChannel);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        try {
            // Only data payloads are handled; a message without data does nothing here.
            if (remoteMessage != null && remoteMessage.getData() != null) {
                DebugLog.log("MultiplayerFirebaseCloudMessagingService onMessageReceived remoteMessage.getData(): " + remoteMessage.getData());
                DebugLog.log("MultiplayerFirebaseCloudMessagingService onMessageReceived SettingsActivity.NOTIFICATION_PREFERENCE_VALUE: " + SettingsActivity.notification);
                // With this flag false, no notification is shown. An invite carrying idGame is
                // accepted directly when MainActivity exists; a decline, which carries it too, is not.
                if (!SettingsActivity.notification) {
                    if(remoteMessage.getData().get("idGame")!=null && remoteMessage.getData().get("declineInvitePlayerToPlay")==null) {
                        if(CustomApplication.getCurrentMainActivity()!=null){
                            // On this path the invite is neither stored in InvitationManager nor
                            // shown to the user.
                            CustomApplication.getCurrentMainActivity().acceptInvitationFromId(remoteMessage.getData().get("idGame"));
                        }
                    }

                } else {
                    DebugLog.log("MultiplayerFirebaseCloudMessagingService onMessageReceived remoteMessage: " + remoteMessage.getData());
                    DebugLog.log("MultiplayerFirebaseCloudMessagingService onMessageReceived remoteMessage.getData().get(GoogleGameManager.NOTIFICATION_ID_GAME): " + remoteMessage.getData().get("idGame"));
                    DebugLog.log("MultiplayerFirebaseCloudMessagingService onMessageReceived NOTIFICATION_VARIANT_GAME: " + remoteMessage.getData().get("variantGame"));


                    DebugLog.log("MultiplayerFirebaseCloudMessagingService onMessageReceived CustomApplication.getMainActivity() != null: " + (CustomApplication.getCurrentMainActivity() != null));
                    DebugLog.log("MultiplayerFirebaseCloudMessagingService onMessageReceived remoteMessage.getData().get(GoogleGameManager.NOTIFICATION_DECLINE_INVITE_PLAYER_TO_PLAY): " + remoteMessage.getData().get("declineInvitePlayerToPlay"));
                    // A decline message for an invite this device received earlier.
                    if (remoteMessage.getData().get("declineInvitePlayerToPlay") != null) {
                        int idNotifica = InvitationManager.getInstance().getNotificationId();
                        DebugLog.log("MultiplayerFirebaseCloudMessagingService onMessageReceived NOTIFICATION_DECLINE_INVITE_PLAYER_TO_PLAY: " + remoteMessage.getData().get("declineInvitePlayerToPlay"));
                        DebugLog.log("MultiplayerFirebaseCloudMessagingService onMessageReceived NOTIFICATION_DECLINE_INVITE_PLAYER_TO_PLAY remove idNotifica: " + idNotifica);

                        // The value holds several display names joined by underscores, for example
                        // "a_b" gives "a" and "b". Each name gets its own decline notification for
                        // the same game, with an empty third argument.
                        if (remoteMessage.getData().get("displayNamePlayerKillApp") != null && !remoteMessage.getData().get("displayNamePlayerKillApp").equals("")) {
                            String[] displayNamePlayerSplit = remoteMessage.getData().get("displayNamePlayerKillApp").split("_");
                            for (String displayNamePlayer : displayNamePlayerSplit) {
                                GoogleGameManager.getInstance().sendDeclineNotification(displayNamePlayer, remoteMessage.getData().get("idGame"), "");
                            }
                        }

                        // An id of -1 means the invite was registered while MainActivity was
                        // resumed, so no system notification exists. The game is then declined
                        // directly, and the profile popup is hidden only if it belongs to this
                        // same game.
                        if (idNotifica == -1) {
                            GoogleGameManager.getInstance().declineFriendMatchOnline(remoteMessage.getData().get("idGame"));
                            if (CustomApplication.getCurrentMainActivity() != null) {
                                if(InvitationManager.getInstance().getIdGame()!=null && InvitationManager.getInstance().getIdGame().equalsIgnoreCase(remoteMessage.getData().get("idGame"))) {
                                    CustomApplication.getCurrentMainActivity().hidePopupProfile();
                                }
                            }
                        } else {
                            // A notification exists, so the same receiver used by the
                            // notification's "No" button declines the game, resets
                            // InvitationManager and cancels the notification under idNotifica.
                            Intent intent = new Intent(this, AnnullaNotificationBroadcastReceiver.class);
                            intent.putExtra("idGame", remoteMessage.getData().get("idGame"));
                            intent.putExtra("notificationId", idNotifica);
                            this.sendBroadcast(intent);
                        }

                    } else {
                        DebugLog.log("MultiplayerFirebaseCloudMessagingService onMessageReceived NotificheDiGiocoRicevuteManager.getInstance().getIdGame(): " + InvitationManager.getInstance().getIdGame());
                        DebugLog.log("MultiplayerFirebaseCloudMessagingService onMessageReceived NotificheDiGiocoRicevuteManager.getInstance().isNotifica(): " + InvitationManager.getInstance().isNotifica());
                        DebugLog.log("MultiplayerFirebaseCloudMessagingService onMessageReceived NOTIFICATION_MIN_VERSIONE_APP_CONSENTITA_PER_GIOCARE_IN_MULTIPLAYER: " + remoteMessage.getData().get("minVersioneAppConsentitaPerGiocareInMultiplayer"));

                        // A missing variantGame becomes -1 before the check. A non-numeric value
                        // makes parseInt throw, and the whole message is then dropped by the catch
                        // at the end. When the check fails, the game is accepted directly without
                        // any notification.
                        if (!GoogleGameManager.getInstance().isValidVariant(remoteMessage.getData().get("variantGame") != null ? Integer.parseInt(remoteMessage.getData().get("variantGame")) : -1)) {
                            if(remoteMessage.getData().get("idGame")!=null) {
                                if(CustomApplication.getCurrentMainActivity()!=null){
                                    CustomApplication.getCurrentMainActivity().acceptInvitationFromId(remoteMessage.getData().get("idGame"));
                                }
                            }
                        } else {

                            // An earlier pending invite is declined and its notification removed
                            // before the new invite replaces it in InvitationManager, so only one
                            // invite is pending at a time.
                            if (InvitationManager.getInstance().getIdGame() != null && !InvitationManager.getInstance().getIdGame().equals("")) {
                                // se c'è già un invito in sospeso elimino la sua notifica
                                // e rifiuto quell'invito
                                if (InvitationManager.getInstance().isNotifica()) {
                                        NotificationManager mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                        mNotifyManager.cancel(InvitationManager.getInstance().getNotificationId());
                                }
                                GoogleGameManager.getInstance().declineFriendMatchOnline(InvitationManager.getInstance().getIdGame());
                            }



                            // A system notification is shown only when there is no MainActivity or
                            // it is not in the foreground; otherwise the invite goes to the
                            // running activity as a broadcast.
                            if (CustomApplication.getCurrentMainActivity() == null || !CustomApplication.getCurrentMainActivity().isActivityResumed()) {
                                NotificationManager mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                // Gives an id in the range 0 to 2999. It is stored in
                                // InvitationManager so a later decline message can find and cancel
                                // this notification, and it is passed to both pending intents. Two
                                // invites can draw the same id, and the second notification then
                                // replaces the first.
                                int idNotifica = new Random().nextInt(3000);

                                InvitationManager.getInstance().registerInvitation(idNotifica, remoteMessage.getData().get("displayNamePlayer"),
                                remoteMessage.getData().get("idGame"),
                                false);


                                Intent intent = new Intent(this, MainActivity.class);
                                intent.putExtra("displayNamePlayer", remoteMessage.getData().get("displayNamePlayer"));
                                intent.putExtra("namePlayer", remoteMessage.getData().get("namePlayer"));
                                intent.putExtra("idGame", remoteMessage.getData().get("idGame"));
                                intent.putExtra("notificationId", idNotifica);
                                intent.putExtra("invitoAccettato", true);
                                intent.putExtra("notificationOpenActivity", true);
                                intent.putExtra("variantGame", remoteMessage.getData().get("variantGame") != null ? Integer.parseInt(remoteMessage.getData().get("variantGame")) : -1);
                                // When the minimum version is missing, 26 is used.
                                intent.putExtra("minVersioneAppConsentitaPerGiocareInMultiplayer", remoteMessage.getData().get("minVersioneAppConsentitaPerGiocareInMultiplayer") != null ? Integer.parseInt(remoteMessage.getData().get("minVersioneAppConsentitaPerGiocareInMultiplayer")) : 26);
                                // With SINGLE_TOP, an existing MainActivity at the top of the task
                                // receives the intent in onNewIntent instead of a new instance
                                // being created.
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                                    // NotificationChannel exists only from API 26, hence the
                                    // version check.
                                    createNotificationChannels(mNotifyManager);
                                }

                                // Request code 0 and an activity intent that differs only in
                                // extras give the same PendingIntent for every invite.
                                // FLAG_UPDATE_CURRENT therefore overwrites its extras with those
                                // of the latest invite. FLAG_IMMUTABLE satisfies the mutability
                                // flag required on Android 12 and later.
                                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                                Bitmap defaultIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher);

                                // The real name is prefixed only when present and not blank. For
                                // example, namePlayer " x " and displayNamePlayer "y" give "x
                                // alias y ti ha invitato a giocare, accetti la sfida?". A blank
                                // namePlayer leaves just the text starting with "y".
                                String messaggio = remoteMessage.getData().get("namePlayer") != null &&
                                        !remoteMessage.getData().get("namePlayer").trim().equals("") ? remoteMessage.getData().get("namePlayer").trim() + " alias " : "";
                                messaggio = messaggio + remoteMessage.getData().get("displayNamePlayer") + " ti ha invitato a giocare, accetti la sfida?";

                                DebugLog.log("MultiplayerFirebaseCloudMessagingService NOTIFICATION_DISPLAY_NAME_PLAYER: " + remoteMessage.getData().get("displayNamePlayer"));
                                DebugLog.log("MultiplayerFirebaseCloudMessagingService NOTIFICATION_NAME_PLAYER: " + remoteMessage.getData().get("namePlayer"));
                                DebugLog.log("MultiplayerFirebaseCloudMessagingService NOTIFICATION_ID_GAME: " + remoteMessage.getData().get("idGame"));
                                DebugLog.log("MultiplayerFirebaseCloudMessagingService notificationId: " + idNotifica);

                                Intent intentAnnulla = new Intent(this, AnnullaNotificationBroadcastReceiver.class);
                                intentAnnulla.putExtra("idGame", remoteMessage.getData().get("idGame"));
                                intentAnnulla.putExtra("notificationId", idNotifica);

                                // Like the activity intent, this broadcast uses request code 0, so
                                // every invite shares one PendingIntent whose extras are replaced
                                // by the newest idGame and notificationId.
                                PendingIntent pendingIntentAnnulla = PendingIntent.getBroadcast(this, 0, intentAnnulla, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                                Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);


                                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "admin_channel");


                                builder.setSmallIcon(R.drawable.ic_launcher);
                                builder.setLargeIcon(defaultIcon);
                                builder.setContentTitle("Scopa - Invito a Giocare");
                                builder.setContentText(messaggio);
                                builder.setAutoCancel(true);
                                builder.setSound(soundUri);
                                builder.setContentIntent(pendingIntent);

                                // "Si" opens MainActivity with the same intent as tapping the
                                // notification. "No" and swiping the notification away both send
                                // the decline broadcast to AnnullaNotificationBroadcastReceiver.
                                builder.addAction(R.drawable.book_36, "Si", pendingIntent);
                                builder.addAction(R.drawable.book_36, "No", pendingIntentAnnulla);
                                builder.setDeleteIntent(pendingIntentAnnulla);

                                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                    builder.setColor(this.getResources().getColor(R.color.browser_actions_bg_grey));
                                }

                                // Posting under idNotifica lets
                                // AnnullaNotificationBroadcastReceiver and later invites cancel
                                // exactly this notification.
                                mNotifyManager.notify(idNotifica, builder.build());
                            } else {
                                DebugLog.log("MultiplayerFirebaseCloudMessagingService onMessageReceived isActivityReume true");
                                // The id -1 marks an invite without a system notification; a later
                                // decline message for it then takes the direct path rather than
                                // the receiver broadcast.
                                InvitationManager.getInstance().registerInvitation(-1, remoteMessage.getData().get("displayNamePlayer"),
                                remoteMessage.getData().get("idGame"),
                                true);

                                // This implicit broadcast carries the same extras as the
                                // notification intent except notificationId and invitoAccettato,
                                // for a receiver registered with the action
                                // "notificationBroadcastReceiver".
                                Intent i = new Intent();
                                i.setAction("notificationBroadcastReceiver");
                                i.putExtra("displayNamePlayer", remoteMessage.getData().get("displayNamePlayer"));
                                i.putExtra("namePlayer", remoteMessage.getData().get("namePlayer"));
                                i.putExtra("idGame", remoteMessage.getData().get("idGame"));
                                i.putExtra("variantGame", remoteMessage.getData().get("variantGame") != null ? Integer.parseInt(remoteMessage.getData().get("variantGame")) : -1);
                                i.putExtra("minVersioneAppConsentitaPerGiocareInMultiplayer", remoteMessage.getData().get("minVersioneAppConsentitaPerGiocareInMultiplayer") != null ? Integer.parseInt(remoteMessage.getData().get("minVersioneAppConsentitaPerGiocareInMultiplayer")) : 26);
                                i.putExtra("notificationOpenActivity", true);
                                this.sendBroadcast(i);
                            }
                        }

                    }

                }
            }
        } catch (Exception e) {
            // Any failure, including a bad number in the payload, is printed and the message is
            // dropped.
            e.printStackTrace();
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        DebugLog.log("MultiplayerFirebaseCloudMessagingService onNewToken");
        // Renewing the token only repeats the topic subscription; the token itself is not sent
        // anywhere.
        sendRegistrationToServer(token);
    }
}
