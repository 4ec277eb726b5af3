/*
 * Worker that confirms to the server that a push notification arrived. It takes the notification
 * id and message type from the Intent extras and passes them to NotificationService.confirmPush.
 */
package com.galsato.paramicolegio.ciudaddelmar.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.galsato.paramicolegio.ciudaddelmar.EventellingApplication;
import com.galsato.paramicolegio.ciudaddelmar.webservices.NotificationService;

/**
 * As an IntentService it handles each Intent on a worker thread, one after another, and stops
 * itself when the queue is empty.
 */
public class ConfirmNotificationIntentService extends IntentService{

    private static final String TAG = ConfirmNotificationIntentService.class.getSimpleName();

    public ConfirmNotificationIntentService() {
        super("ConfirmNotificationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Both extras must be present, and the id must be non-null and non-empty with a non-empty
        // type; otherwise nothing is sent.
        if(intent!= null && intent.hasExtra(EventellingApplication.EXTRA_NOTIFICATION_ID) &&
                intent.hasExtra(EventellingApplication.EXTRA_MESSAGETYPE)) {
            String idNotification = intent.getStringExtra(EventellingApplication.EXTRA_NOTIFICATION_ID);
            String messagetype = intent.getStringExtra(EventellingApplication.EXTRA_MESSAGETYPE);
            if (idNotification != null && !idNotification.isEmpty() && !messagetype.isEmpty())  {
                NotificationService service = new NotificationService(this);
                service.confirmPush(idNotification, messagetype);
            }
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "Muero...");
        super.onDestroy();
    }
}
