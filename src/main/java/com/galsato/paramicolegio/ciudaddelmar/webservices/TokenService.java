/*
 * Requests a user's access token from the SOAP service and hands it to a TokenServiceCallback.
 * getToken sends the user id, receiver id and email through the base Service. That base class
 * calls connectionError when the reply carries an ErrorMessage and connectionResult otherwise, and
 * the token is read from an object nested inside the reply.
 */
package com.galsato.paramicolegio.ciudaddelmar.webservices;

import android.content.Context;

import com.galsato.paramicolegio.ciudaddelmar.EventellingApplication;
import com.galsato.paramicolegio.ciudaddelmar.model.User;

import java.util.HashMap;
import java.util.Map;

import org.ksoap2.serialization.SoapObject;

/**
 * Servicio que implementa las llamadas para obtener el token de un usuario
 */
public class TokenService extends Service {

    private static final String TAG = TokenService.class.getSimpleName();
    public static final String SOAP_PROPERTY_OK_MESSAGE = "OkMessage";

    private TokenServiceCallback callback;

    public TokenService(Context context, TokenServiceCallback callback) {
        super(context);
        this.callback = callback;
    }

    public void getToken(User user) {
        Map<String, Object> properties = new HashMap<>();
        properties.put(EventellingApplication.USER_ID, user.getUserId());
        properties.put(EventellingApplication.RECEIVER_ID, user.getReceiverId());
        properties.put(EventellingApplication.APP_MOBILE_USER_NAME, user.getEmail());
        execute(SOAPMethod.GET_APP_MOBILE_GUID, properties);
    }

    @Override
    protected void connectionResult(SoapObject soapObject) {

        // Any failure here, such as the nested object or the token property being absent, is
        // reported as a generic token error instead of propagating.
        try {
            SoapObject existingReceiverData = (SoapObject)
                    soapObject.getProperty(User.SOAP_PROPERTY_EXISTING_RECEIVER_DATA);
            String token = existingReceiverData.getProperty(User.SOAP_PROPERTY_APP_MOBILE_GUID).toString();
            callback.onTokenResult(token);
        } catch (Exception e) {
            callback.onTokenServiceError("Error obteniendo token.");
        }
    }

    @Override
    protected void connectionError(String error) {
        // Both the server's ErrorMessage text and transport failure messages arrive here
        // unchanged.
        callback.onTokenServiceError(error);
    }

    public interface TokenServiceCallback {
        void onTokenResult(String token);
        void onTokenServiceError(String error);
    }
}
