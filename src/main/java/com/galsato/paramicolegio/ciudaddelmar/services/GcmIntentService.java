package com.galsato.paramicolegio.ciudaddelmar.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.galsato.paramicolegio.ciudaddelmar.R;
import com.galsato.paramicolegio.ciudaddelmar.activities.HomeActivity;

import java.util.Random;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 */
public class GcmIntentService extends IntentService {

    private static final String TAG = GcmIntentService.class.getSimpleName();
    public static final String TITLE = "title";
    public static final String NOTIFICATION_ID = "notificationId";
    public static final String PAYLOAD = "payload";
    public static final String MESSAGETYPE = "messagetype";


    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);
        Log.d(TAG, "estoy dentro del mensaje " + (extras != null ? extras.toString() : ""));

        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
             /*
             * Filter messages based on message type. Since it is likely that GCM
             * will be extended in the future with new message types, just ignore
             * any message types you're not interested in, or that you don't
             * recognize.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {

                // If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                    // Post notification of received message.
                String type = extras.getString(MESSAGETYPE);
                String message = extras.getString(PAYLOAD);
                String notificationId = extras.getString(NOTIFICATION_ID);
                String title = extras.getString(TITLE);
                // A "message" extra marks the push as chat: type is forced to "7" and the text
                // comes from "message" instead of the payload.
                if(extras.getString("message")!=null)
                {
                        type = String.valueOf(7);
                        message = extras.getString("message");
                }

                // Every typed push except chat (type 7) is confirmed to the server. Chat pushes
                // and pushes without a type are not confirmed.
                if (type != null && !type.equals(String.valueOf(7))) {
                    confirmNotification(notificationId, type);
                }

                // Type 7 shows the chat notification. Everything else, including a null type, gets
                // the generic one.
                if (type != null && type.equals(String.valueOf(7))) {
                    String userId = extras.getString("user_id");
                    String opponentId = extras.getString("opponent_id");
                    String dialogId = extras.getString("dialog_id");
                    // Boolean.parseBoolean yields true only for "true" in any case; a missing
                    // extra gives false.
                    boolean createNotif = Boolean.parseBoolean(extras.getString("create_notif"));
                    launchNotificationChat(type, message, userId,  dialogId, createNotif, opponentId);
                }else{
                    launchNotification(type, title, message);
                }
            }
        }

    }

    /**
     * Generic notification; the title falls back to the app name when null. Tapping it opens
     * HomeActivity with the type in gcm_show, and the parent stack lets Back navigate up.
     */
    private void launchNotification(String type, String title, String message) {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.client__stat_notify)
                        .setColor(getResources().getColor(R.color.notification_background))
                        .setContentTitle((title == null) ? getString(R.string.app_name) : title)
                        .setContentText(message)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                        .setAutoCancel(true);

        Intent intentNotify = new Intent(this, HomeActivity.class);
        intentNotify.putExtra("com.galsato.paramicolegio.ciudaddelmar.extra.gcm_show", type);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(HomeActivity.class);
        stackBuilder.addNextIntent(intentNotify);

        // The notification's own id as request code gives each one its own PendingIntent, so each
        // keeps its gcm_show.
        int notificationId = new Random().nextInt();
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        Notification notif = mBuilder.build();
        notif.defaults |= Notification.DEFAULT_SOUND;
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // A random id makes each generic notification appear separately instead of replacing the
        // previous one.
        mNotificationManager.notify(notificationId, notif);

        //Realizo el broadcast
        Intent intentPush = new Intent();
        // Extra-free broadcast so any open screen listening can refresh.
        intentPush.setAction("com.galsato.paramicolegio.ciudaddelmar.action.notification_push");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intentPush);

    }

    private void launchNotificationChat(String type, String message, String userId, String dialogId,
                                        boolean createNotif, String opponentId) {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.client__stat_notify)
                        .setColor(getResources().getColor(R.color.notification_background))
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(message)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                        .setAutoCancel(true);

        Intent intentNotify = new Intent(this, HomeActivity.class);
        intentNotify.putExtra("com.galsato.paramicolegio.ciudaddelmar.extra.gcm_show", type);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(HomeActivity.class);
        stackBuilder.addNextIntent(intentNotify);

        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        Notification notif = mBuilder.build();
        notif.defaults |= Notification.DEFAULT_SOUND;
        notif.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 803 makes each chat notification replace the previous one.
        // FLAG_ONLY_ALERT_ONCE keeps the sound from replaying while one is already shown.
        mNotificationManager.notify(803, notif);

        //Realizo el broadcast
        Intent intentPush = new Intent();
        intentPush.setAction("com.galsato.paramicolegio.ciudaddelmar.action.notification_push");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intentPush);

    }

    /**
     * Confirmation is handed to ConfirmNotificationIntentService, which reads these same extra
     * keys.
     */
    private void confirmNotification(String idNotification, String messageType) {
        Intent intent = new Intent(this, ConfirmNotificationIntentService.class);
        intent.putExtra("com.galsato.paramicolegio.ciudaddelmar.extra..notification_id", idNotification);
        intent.putExtra("com.galsato.paramicolegio.ciudaddelmar.extra..messagetype", messageType);
        startService(intent);

    }



}
