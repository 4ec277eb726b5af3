/*
 * Logs a user in or out through the SOAP service and reports the result to one callback. Every
 * reply is first parsed as a User. On success, the user's token is stored in UserManager before
 * onLoginResult runs. Otherwise the reply is read for an OkMessage, which is taken as a finished
 * logout, and anything else becomes a generic error.
 */
package com.galsato.paramicolegio.ciudaddelmar.webservices;

import android.content.Context;
import android.util.Log;

import com.galsato.paramicolegio.ciudaddelmar.EventellingApplication;
import com.galsato.paramicolegio.ciudaddelmar.UserManager;
import com.galsato.paramicolegio.ciudaddelmar.exceptions.SoapParseException;
import com.galsato.paramicolegio.ciudaddelmar.model.User;

import java.util.HashMap;
import java.util.Map;

import org.ksoap2.serialization.SoapObject;

public class LoginService extends Service {

    private static final String TAG = LoginService.class.getSimpleName();
    public static final String SOAP_PROPERTY_OK_MESSAGE = "OkMessage";

    private LoginServiceCallback callback;

    public interface LoginServiceCallback {
        void onLoginResult(User user);
        void onLogoutResult(String message);
        void onLoginServiceError(String error);
    }

    public LoginService(Context context, LoginServiceCallback callback) {
        super(context);
        this.callback = callback;
    }

    public void login(String username, String password) {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put(EventellingApplication.APP_MOBILE_USER_NAME, username);
        parameters.put(EventellingApplication.APP_MOBILE_PASSWORD, password);
        execute(SOAPMethod.LOGIN_RECEIVER, parameters);
    }

    /**
     * Sends the current user's email with an empty password. This method reads the user without a
     * null check, so there must be a logged-in user.
     */
    public void logout() {
        User user = UserManager.getInstance(context).getCurrentUser();
        Map<String, Object> parameters = new HashMap<>();
        parameters.put(EventellingApplication.APP_MOBILE_USER_NAME, user.getEmail());
        parameters.put(EventellingApplication.APP_MOBILE_PASSWORD, "");
        execute(SOAPMethod.DELETE_ALL_RECEIVERS_BY_APP_MOBILE, parameters);
    }

    @Override
    protected void connectionResult(SoapObject soapObject) {
        try {
            User user = User.fromSOAP(soapObject);
            String token = user.getToken();
            // The token is stored before the callback, so code run from onLoginResult already sees
            // it in UserManager.
            UserManager.getInstance(context).setToken(token);
            callback.onLoginResult(user);
        } catch (SoapParseException e) {
            Log.w(TAG, "Error obteniendo user, pruebo con logout");
            try {
                String okMessage = soapObject.getProperty(SOAP_PROPERTY_OK_MESSAGE).toString();
                // Any reply that does not parse as a User but has an OkMessage is reported as a
                // logout, whichever request produced it.
                callback.onLogoutResult(okMessage);
            } catch (Exception e1) {
                Log.w(TAG, "Error obteniendo logout, devuelvo error");
                callback.onLoginServiceError("Ha ocurrido un error inesperado");
            }
        }
    }

    @Override
    protected void connectionError(String error) {
        // Connection errors are passed on unchanged to the same error method that also receives
        // the generic parse failure.
        callback.onLoginServiceError(error);
    }
}
