/*
 * Runs three SOAP requests (an app-version check, a sponsor list and a password change) through
 * the inherited execute, whose reply comes back through connectionResult or connectionError. All
 * three requests share one reply handler, so connectionResult works out the kind of reply by
 * trying readers in a fixed order: a boolean Value, then a sponsor list, then OkMessage, then
 * ErrorMessage. Errors go to the first non-null callback in the order app-update, sponsor,
 * password change. An instance built with only one non-null callback therefore reports everything
 * to that callback.
 */
package com.galsato.paramicolegio.ciudaddelmar.webservices;

import android.content.Context;
import android.util.Log;

import com.galsato.paramicolegio.ciudaddelmar.EventellingApplication;
import com.galsato.paramicolegio.ciudaddelmar.R;
import com.galsato.paramicolegio.ciudaddelmar.UserManager;
import com.galsato.paramicolegio.ciudaddelmar.exceptions.SoapParseException;
import com.galsato.paramicolegio.ciudaddelmar.model.Sponsor;
import com.galsato.paramicolegio.ciudaddelmar.model.User;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ksoap2.serialization.SoapObject;

public class AccessService extends Service {

    private static final String TAG = AccessService.class.getSimpleName();
    public static final String SOAP_PROPERTY_OK_MESSAGE = "OkMessage";
    public static final String SOAP_PROPERTY_ERROR_MESSAGE = "ErrorMessage";
    public static final String SOAP_PROPERTY_VALUE = "Value";

    /**
     * Any of these three may be null, and every call on them here is guarded by a null check or an
     * else-if chain that skips null ones.
     */
    private AppUpdatedServiceCallback appUpdCallback;
    private SponsorServiceCallback sponsorCallback;
    private ChangePasswordServiceCallback changePassCallback;

    public AccessService(Context context, AppUpdatedServiceCallback appUpdCallback, SponsorServiceCallback sponsorCallback, ChangePasswordServiceCallback changePassCallback) {
        super(context);
        this.appUpdCallback = appUpdCallback;
        this.sponsorCallback = sponsorCallback;
        this.changePassCallback = changePassCallback;
    }

    /**
     * Common base of the three result interfaces, which lets any one of them receive the shared
     * error path used by changePassword, connectionResult and connectionError.
     */
    public interface AccessServiceCallback {
        void onAccessServiceError(String error);
    }

    public interface AppUpdatedServiceCallback extends AccessServiceCallback {
        void isAppUpdatedResult(boolean appUpdated);
    }

    public interface SponsorServiceCallback extends AccessServiceCallback {
        void onSponsorsResult(List<Sponsor> sponsors);
    }

    public interface ChangePasswordServiceCallback extends AccessServiceCallback {
        void onPasswordChangedResult(String title, String body);
    }

    public void isAppUpdated() {
        execute(SOAPMethod.IS_UPDATED, null);
    }

    public void getSponsor() {
        execute(SOAPMethod.GET_SPONSOR, null);
    }

    /**
     * Sends the logged-in user's id, and the user's email as the login name, together with the old
     * and new passwords. With no current user, "Usuario inválido" goes to the first non-null
     * callback and nothing is sent.
     */
    public void changePassword(String oldPassword, String newPassword) {
        Map<String, Object> parameters = new HashMap<>();
        User user = UserManager.getInstance(context).getCurrentUser();
        if (user == null) {
            if (appUpdCallback != null) {
                appUpdCallback.onAccessServiceError("Usuario inválido");
                return;
            } else if (sponsorCallback != null) {
                sponsorCallback.onAccessServiceError("Usuario inválido");
                return;
            } else if (changePassCallback != null) {
                changePassCallback.onAccessServiceError("Usuario inválido");
                return;
            }
        }
        parameters.put(EventellingApplication.USER_ID, user.getUserId());
        parameters.put(EventellingApplication.APP_MOBILE_USER_NAME, user.getEmail());
        parameters.put(EventellingApplication.APP_MOBILE_PASSWORD, oldPassword);
        parameters.put(EventellingApplication.NEW_PASSWORD, newPassword);
        execute(SOAPMethod.CHANGE_PASSWORD, parameters);
    }

    /**
     * The order of the attempts decides how a reply is read. A reply that has a Value property is
     * always taken as the version check, even after a sponsor or password request, and it never
     * reaches the later readers.
     */
    @Override
    protected void connectionResult(SoapObject soapObject) {
        // intento parsear si la app está actualizada
        try {
            // Boolean.parseBoolean gives true only for "true" in any letter case and false for any
            // other text. Only a failure to read Value, such as getProperty throwing, moves on to
            // the sponsor attempt.
            boolean appUpdated = Boolean.parseBoolean(soapObject.getProperty(SOAP_PROPERTY_VALUE).toString());
            if (appUpdCallback != null) appUpdCallback.isAppUpdatedResult(appUpdated);
        } catch (Exception e) {
            Log.d(TAG, "Error buscando si la app está actualizada. Pruebo con el sponsor");
            // intento parsear el sponsor
            try {
                // Only a SoapParseException from the sponsor parse leads on to the password-change
                // readers; any other exception thrown here escapes this method.
                List<Sponsor> sponsors = Sponsor.fromSOAPObject(soapObject);
                if (sponsorCallback != null) sponsorCallback.onSponsorsResult(sponsors);
            } catch (SoapParseException e1) {
                Log.d(TAG, "Error obteniendo sponsor, devuelvo error al cliente");
                try {
                    String okMessage = soapObject.getProperty(SOAP_PROPERTY_OK_MESSAGE).toString();
                    // A successful change is reported with the change_password string resource as
                    // the title and the server's OkMessage as the body.
                    if (changePassCallback != null) changePassCallback.onPasswordChangedResult(context.getString(R.string.change_password), okMessage);
                } catch (Exception e2) {
                    // si no hay mensaje de ok, es que hay error
                    try {
                        String errorMessage = soapObject.getProperty(SOAP_PROPERTY_ERROR_MESSAGE).toString();
                        // A server-side failure also arrives through onPasswordChangedResult, not
                        // onAccessServiceError, with the error string resource as the title and
                        // the ErrorMessage text as the body.
                        if (changePassCallback != null) changePassCallback.onPasswordChangedResult(context.getString(R.string.error), errorMessage);
                    } catch (Exception e3) {
                        Log.d(TAG, "Error obteniendo el cambio de contraseña, devuelvo error");
                        // Reached only when the reply has no readable Value or sponsor list, and
                        // neither OkMessage nor ErrorMessage.
                        String error = "Error parseando SOAP";
                        if (appUpdCallback != null) appUpdCallback.onAccessServiceError(error);
                        else if (sponsorCallback != null) sponsorCallback.onAccessServiceError(error);
                        else if (changePassCallback != null) changePassCallback.onAccessServiceError(error);
                    }
                }
            }
        }
    }

    @Override
    protected void connectionError(String error) {
        // Uses the same app-update, sponsor, password-change priority as the other error paths, so
        // exactly one non-null callback is told.
        if (appUpdCallback != null) appUpdCallback.onAccessServiceError(error);
        else if (sponsorCallback != null) sponsorCallback.onAccessServiceError(error);
        else if (changePassCallback != null) changePassCallback.onAccessServiceError(error);
    }
}
