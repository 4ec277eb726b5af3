package com.galsato.paramicolegio.ciudaddelmar.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.galsato.paramicolegio.ciudaddelmar.webservices.NotificationService;

/**
 * Confirms one push notification to the server, running on the IntentService worker thread.
 */
public class ConfirmNotificationIntentService extends IntentService{

    private static final String TAG = ConfirmNotificationIntentService.class.getSimpleName();

    public ConfirmNotificationIntentService() {
        super("ConfirmNotificationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Both extras must be present and non-empty; otherwise the intent is ignored. The keys
        // must match the ones GcmIntentService puts.
        if(intent!= null && intent.hasExtra("com.galsato.paramicolegio.ciudaddelmar.extra..notification_id") &&
                intent.hasExtra("com.galsato.paramicolegio.ciudaddelmar.extra..messagetype")) {
            String idNotification = intent.getStringExtra("com.galsato.paramicolegio.ciudaddelmar.extra..notification_id");
            String messagetype = intent.getStringExtra("com.galsato.paramicolegio.ciudaddelmar.extra..messagetype");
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
