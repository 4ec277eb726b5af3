/*
 * Asks the SOAP service to refresh the stored push registration for the current user's receiver.
 * updateGCM sends only the receiver id, since the base request already adds the push id from
 * UserManager among its common properties. The reply's Value property is parsed as a boolean and
 * passed on. The callback may be null, in which case outcomes are only logged or dropped.
 */
package com.galsato.paramicolegio.ciudaddelmar.webservices;

import android.content.Context;
import android.util.Log;

import com.galsato.paramicolegio.ciudaddelmar.EventellingApplication;
import com.galsato.paramicolegio.ciudaddelmar.UserManager;

import java.util.HashMap;
import java.util.Map;

import org.ksoap2.serialization.SoapObject;

public class UpdateGCMService extends Service {

    private static final String TAG = UpdateGCMService.class.getSimpleName();
    public static final String SOAP_PROPERTY_VALUE = "Value";

    private UpdateGCMServiceCallback callback;

    public UpdateGCMService(Context context, UpdateGCMServiceCallback callback) {
        super(context);
        this.callback = callback;
    }

    public void updateGCM() {
        Map<String, Object> properties = new HashMap<>();
        // Requires a current user in UserManager; the receiver id is read from it before any
        // request is sent.
        properties.put(EventellingApplication.RECEIVER_ID, UserManager.getInstance(context).getCurrentUser().getReceiverId());
        execute(SOAPMethod.UPDATE_PUSH_ID, properties);
    }

    @Override
    protected void connectionResult(SoapObject soapObject) {

        try {
            // Boolean.parseBoolean yields true only for the text "true" in any case, so any other
            // value, for example "1", reports false.
            boolean updated = Boolean.parseBoolean(soapObject.getProperty(SOAP_PROPERTY_VALUE).toString());
            Log.d(TAG, "Push ID Updated: " + updated);
            if (callback != null)
                callback.onUpdateResult(updated);

        } catch (Exception e) {
            Log.d(TAG, "Error obteniendo resultado de actualizar PUSH ID");
            if (callback != null)
                callback.onUpdateServiceError("Error obteniendo resultado de actualizar PUSH ID");
        }

    }

    @Override
    protected void connectionError(String error) {
        if (callback != null)
            callback.onUpdateServiceError(error);
    }

    /**
     * Interfaz que debe implementar la clase que quiera recibir el resultado de la actualización
     * del push ID.
     */
    public interface UpdateGCMServiceCallback {
        void onUpdateResult(boolean result);
        void onUpdateServiceError(String result);
    }
}
