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
import com.galsato.paramicolegio.ciudaddelmar.EventellingApplication;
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
                // A "message" extra marks the push as chat: type is forced to GCM_SHOW_CHAT and the
                // text comes from "message" instead of the payload.
                if(extras.getString(EventellingApplication.GCM_CODE_MESSAGE)!=null)
                {
                        type = String.valueOf(EventellingApplication.GCM_SHOW_CHAT);
                        message = extras.getString(EventellingApplication.GCM_CODE_MESSAGE);
                }

                // Every typed push except chat (GCM_SHOW_CHAT) is confirmed to the server. Chat pushes
                // and pushes without a type are not confirmed.
                if (type != null && !type.equals(String.valueOf(EventellingApplication.GCM_SHOW_CHAT))) {
                    confirmNotification(notificationId, type);
                }

                // GCM_SHOW_CHAT shows the chat notification. Everything else, including a null type, gets
                // the generic one.
                if (type != null && type.equals(String.valueOf(EventellingApplication.GCM_SHOW_CHAT))) {
                    String userId = extras.getString(EventellingApplication.GCM_CODE_USER_ID);
                    String opponentId = extras.getString(EventellingApplication.GCM_CODE_OPPONENT_ID);
                    String dialogId = extras.getString(EventellingApplication.GCM_CODE_DIALOG_ID);
                    // Boolean.parseBoolean yields true only for "true" in any case; a missing
                    // extra gives false.
                    boolean createNotif = Boolean.parseBoolean(extras.getString(EventellingApplication.GCM_CODE_CREATE_NOTIF));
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
        intentNotify.putExtra(EventellingApplication.EXTRA_GCM_SHOW, type);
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
        intentPush.setAction(EventellingApplication.ACTION_NOTIFICATION_PUSH_CHAT);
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
        intentNotify.putExtra(EventellingApplication.EXTRA_GCM_SHOW, type);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(HomeActivity.class);
        stackBuilder.addNextIntent(intentNotify);

        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        Notification notif = mBuilder.build();
        notif.defaults |= Notification.DEFAULT_SOUND;
        notif.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed GCM_NOTIFICATION_CHAT_ID makes each chat notification replace the previous one.
        // FLAG_ONLY_ALERT_ONCE keeps the sound from replaying while one is already shown.
        mNotificationManager.notify(EventellingApplication.GCM_NOTIFICATION_CHAT_ID, notif);

        //Realizo el broadcast
        Intent intentPush = new Intent();
        intentPush.setAction(EventellingApplication.ACTION_NOTIFICATION_PUSH_CHAT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intentPush);

    }

    /**
     * Confirmation is handed to ConfirmNotificationIntentService, which reads these same extra
     * keys.
     */
    private void confirmNotification(String idNotification, String messageType) {
        Intent intent = new Intent(this, ConfirmNotificationIntentService.class);
        intent.putExtra(EventellingApplication.EXTRA_NOTIFICATION_ID, idNotification);
        intent.putExtra(EventellingApplication.EXTRA_MESSAGETYPE, messageType);
        startService(intent);

    }



}
