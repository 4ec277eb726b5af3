/*
 * Stand-in for GCM's GoogleCloudMessaging, written from the app's callers (GCMGetRegisterId,
 * GcmIntentService, UserFragment, HomeActivity). No network: register gives a registration id
 * made from the package name and the sender ids; unregister forgets it. getMessageType reads the
 * "message_type" extra of a pushed intent (absent: a plain message).
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.io.IOException;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static GoogleCloudMessaging instance;

    private final String packageName;
    private String registrationId;

    private GoogleCloudMessaging(Context context) {
        this.packageName = context.getApplicationContext() != null
                ? context.getApplicationContext().getPackageName() : context.getPackageName();
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging(context);
        }
        return instance;
    }

    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("MISSING_SENDER");
        }
        registrationId = "reg-" + packageName + "-" + TextUtils.join(",", senderIds);
        return registrationId;
    }

    public synchronized void unregister() throws IOException {
        registrationId = null;
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
