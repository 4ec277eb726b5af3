/*
 * Confirms to the server that a push notification arrived, sending the request through the
 * inherited execute call under CONFIRM_NOTIFICATION. The server's reply and any connection error
 * are only logged, so no caller is told the outcome.
 */
package com.galsato.paramicolegio.ciudaddelmar.webservices;

import android.content.Context;
import android.util.Log;

import com.galsato.paramicolegio.ciudaddelmar.EventellingApplication;
import com.galsato.paramicolegio.ciudaddelmar.UserManager;
import com.galsato.paramicolegio.ciudaddelmar.model.User;

import java.util.HashMap;
import java.util.Map;

import org.ksoap2.serialization.SoapObject;

public class NotificationService extends Service {
    private static final String TAG = NotificationService.class.getSimpleName();

    public NotificationService(Context context)
    {
        super(context);
    }

    /**
     * Both ids come from the user that UserManager holds at call time, so a user must be signed in
     * before confirming; idPush and messagetype are passed through unchanged.
     */
    public void confirmPush(final String idPush, final String messagetype) {
        final Map<String, Object> params = new HashMap<>();

        User user = UserManager.getInstance(context).getCurrentUser();
        params.put(EventellingApplication.USER_ID, user.getUserId());
        params.put(EventellingApplication.RECEIVER_ID, user.getReceiverId());
        params.put(EventellingApplication.NOTIFICATION_ID, idPush);
        params.put(EventellingApplication.MESSAGETYPE, messagetype);

        execute(SOAPMethod.CONFIRM_NOTIFICATION, params);
    }

    @Override
    protected void connectionResult(SoapObject result) {
        Log.d(TAG, "Confirm notification response: " + result.toString());
    }

    @Override
    protected void connectionError(String errorMsg) {
        Log.d(TAG, "Confirm notification error: " + errorMsg);
    }
}
