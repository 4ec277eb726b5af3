/*
 * Registers the device with Google Cloud Messaging and keeps the stored registration id up to
 * date. When the new id differs from the one in UserManager, it stores the new one and, if a user
 * is logged in, sends it to the server through UpdateGCMService.
 */
package com.galsato.paramicolegio.ciudaddelmar.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.galsato.paramicolegio.ciudaddelmar.EventellingApplication;
import com.galsato.paramicolegio.ciudaddelmar.UserManager;
import com.galsato.paramicolegio.ciudaddelmar.webservices.UpdateGCMService;

import java.io.IOException;

public class GCMGetRegisterId extends IntentService {

    private static final String TAG = GCMGetRegisterId.class.getSimpleName();
    private GoogleCloudMessaging gcm;
    private String gcmRegId;

    public GCMGetRegisterId() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        gcm = GoogleCloudMessaging.getInstance(this);
        String currentRegId = UserManager.getInstance(this).getGCMRegId();

        Log.d(TAG, "Current reg id: " + currentRegId);

        UserManager userManager = UserManager.getInstance(this);
        try {
            // Blocking network call; it is allowed here because IntentService runs onHandleIntent
            // on a worker thread.
            String newRegId = gcm.register(EventellingApplication.GCM_SENDER_ID);
            Log.d(TAG, "new Reg Id: " + newRegId);

            // An unchanged id skips both the store and the server update, so repeated runs cost no
            // server call.
            if (!currentRegId.equals(newRegId)) {
                Log.d(TAG, "token diferente");
                userManager.setGCMRegId(newRegId);
                if (userManager.getCurrentUser() != null){
                    Log.d(TAG, "Llamo al server");
                    // Created without a callback, so the result of the server update is not acted
                    // on here.
                    UpdateGCMService service = new UpdateGCMService(this, null);
                    service.updateGCM();
                }
            }


        } catch (IOException e) {
            e.printStackTrace();
        }

        // Logs the id read at the start, not the newly registered one.
        Log.d(TAG, "RegId: " + currentRegId);
    }
}
