package com.galsato.paramicolegio.ciudaddelmar.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.util.Log;

import com.galsato.paramicolegio.ciudaddelmar.EventellingApplication;
import com.galsato.paramicolegio.ciudaddelmar.UserManager;

/**
 * Receives incoming SMS (android.provider.Telephony.SMS_RECEIVED, needs RECEIVE_SMS) so the
 * phone check can fill in the code by itself. The code message is "<text>: <code>", since
 * ConfirmSMSActivity takes what follows the colon; other messages are ignored. The text is kept
 * in UserManager (for a ConfirmSMSActivity opened later) and broadcast to a running one.
 */
public class SmsReceiver extends BroadcastReceiver {

    private static final String TAG = SmsReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String body = getBody(intent);
        if (!isCodeMessage(body)) {
            return;
        }
        Log.d(TAG, "SMS con codigo recibido");

        UserManager.getInstance(context.getApplicationContext()).setVerificationMessage(body);

        // ConfirmSMSActivity registers its receiver with registerReceiver, so this is a normal
        // broadcast, kept inside the app.
        Intent codeIntent = new Intent(EventellingApplication.ACTION_SMS_CODE_RECEIVED);
        codeIntent.putExtra(EventellingApplication.EXTRA_SMS_BODY, body);
        codeIntent.setPackage(context.getPackageName());
        context.sendBroadcast(codeIntent);
    }

    /**
     * Joins the parts of a multi-part message. Null when the intent holds no message.
     */
    private String getBody(Intent intent) {
        SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (messages == null || messages.length == 0) {
            return null;
        }

        StringBuilder body = new StringBuilder();
        for (SmsMessage message : messages) {
            if (message != null && message.getMessageBody() != null) {
                body.append(message.getMessageBody());
            }
        }
        return body.toString();
    }

    /**
     * True for a text with something after its first colon, e.g. "Codigo: 1234".
     */
    private boolean isCodeMessage(String body) {
        if (body == null) {
            return false;
        }
        String[] parts = body.split(":");
        return parts.length > 1 && !parts[1].trim().isEmpty();
    }
}
