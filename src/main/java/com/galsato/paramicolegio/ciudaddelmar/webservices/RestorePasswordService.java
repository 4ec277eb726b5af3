/*
 * Asks the server to send a password recovery for an email address and reports the outcome to one
 * callback. A reply counts as success only when it holds an OkMessage, whose text is passed on.
 * Any other reply becomes a fixed error text, while connection errors pass their own message
 * through.
 */
package com.galsato.paramicolegio.ciudaddelmar.webservices;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.ksoap2.serialization.SoapObject;
import com.galsato.paramicolegio.ciudaddelmar.EventellingApplication;

public class RestorePasswordService extends Service {

    private static final String TAG = RestorePasswordService.class.getSimpleName();
    public static final String SOAP_PROPERTY_OK_MESSAGE = "OkMessage";
    private RestorePasswordServiceCallback callback;

    public RestorePasswordService(Context context, RestorePasswordServiceCallback callback) {
        super(context);
        this.callback = callback;
    }

    public void restorePassword(String email){
        Map<String,Object> params = new HashMap<>();
        params.put(EventellingApplication.PASSED_EMAIL, email);

        execute(SOAPMethod.RECOVER_PASSWORD_BY_EMAIL, params);
    }

    @Override
    protected void connectionResult(SoapObject result) {
        try{
            // Any exception in this block, including one thrown by the callback itself, is turned
            // into the fixed error text.
            String message = result.getProperty(SOAP_PROPERTY_OK_MESSAGE).toString();
            callback.onRestorePasswordResult(message);

        }catch (Exception ex){
            Log.w(TAG, "Error obteniendo el mensaje del servidor, devuelvo error");
            callback.onRestorePasswordServiceError("Error recuperando contraseña");
        }
    }

    @Override
    protected void connectionError(String errorMsg) {
        callback.onRestorePasswordServiceError(errorMsg);
    }

    public interface  RestorePasswordServiceCallback{
        void onRestorePasswordResult(String message);
        void onRestorePasswordServiceError(String errorMsg);
    }
}
