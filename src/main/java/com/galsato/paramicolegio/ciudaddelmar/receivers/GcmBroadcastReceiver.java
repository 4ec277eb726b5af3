package com.galsato.paramicolegio.ciudaddelmar.receivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.galsato.paramicolegio.ciudaddelmar.services.GcmIntentService;

/**
 * Receives GCM pushes (com.google.android.c2dm.intent.RECEIVE, sent only by holders of
 * com.google.android.c2dm.permission.SEND) and hands them to {@link GcmIntentService}.
 * The received intent itself is passed on, because the service asks GCM for its message type.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = GcmBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Push recibido");
        ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
        context.startService(intent.setComponent(comp));
        setResultCode(Activity.RESULT_OK);
    }
}
