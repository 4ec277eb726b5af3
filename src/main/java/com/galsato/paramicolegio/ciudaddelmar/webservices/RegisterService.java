/*
 * Sends the registration requests (country phone prefixes, privacy policy lookup, receiver
 * creation and SMS phone check) and hands each decoded answer to one RegisterServiceCallback.
 * Every request goes through the inherited execute, and every reply arrives in the same
 * connectionResult, which does not know which request produced it. It therefore tries the response
 * shapes in a fixed order (country codes, verification message, registered user, privacy policy
 * URL) and reports the first that parses. A successful registration also stores the returned token
 * in UserManager, where the user manager can hand it out afterwards.
 */
package com.galsato.paramicolegio.ciudaddelmar.webservices;

import android.content.Context;
import android.util.Log;

import com.galsato.paramicolegio.ciudaddelmar.EventellingApplication;
import com.galsato.paramicolegio.ciudaddelmar.UserManager;
import com.galsato.paramicolegio.ciudaddelmar.exceptions.SoapParseException;
import com.galsato.paramicolegio.ciudaddelmar.model.CountryCode;
import com.galsato.paramicolegio.ciudaddelmar.model.User;
import com.galsato.paramicolegio.ciudaddelmar.model.VerificationMessage;

import java.util.HashMap;
import java.util.Map;

import org.ksoap2.serialization.SoapObject;

/**
 * Servicio del conjunto de operaciones de registro de usuario
 */
public class RegisterService extends Service {
    private static final String TAG = RegisterService.class.getSimpleName();

    /**
     * Receives every result and error of this service; each use calls it directly, so a null
     * callback fails on the first reply.
     */
    private RegisterServiceCallback callback;

    public RegisterService(Context context, RegisterServiceCallback callback) {
        super(context);
        this.callback = callback;
    }

    /**
     * Obtiene los códigos de teléfono internacionales
     */
    public void getCountryCodes() {
        // The operation takes no arguments, so null is passed as the parameter map; the reply is
        // read by the country code branch of connectionResult.
        execute(SOAPMethod.GET_COUNTRY_PHONE_PREFIX, null);
    }

    /**
     * Obtiene la política de privacidad
     */
    public void getPrivatePolicyUrl() {
        HashMap<String, Object> params = new HashMap<>();
        // The fixed key is sent as the unique key; the answer is only recognised by the last
        // branch of connectionResult, which digs the privacy policy URL out of the user data list.
        String guid = "YOUR_UNIQUE_KEY";
        params.put(EventellingApplication.PASSED_UNIQUE_KEY, guid);

        execute(SOAPMethod.GET_USER_DATA_BY_UNIQUE_KEY, params);
    }

    /**
     * Da de alta un usuario
     *
     * @param name
     * @param surname
     * @param countryCodeId
     * @param phone
     * @param email1
     * @param email2
     * @param clusters      lista de códigos de centros
     */
    public void registerUser(String name, String surname, int countryCodeId, String phone, String sim1, String sim2, String email, String email1, String email2,
                             boolean phoneNumberVerified, String phoneNumberVerificationId, String extendedFields, String clusters) {
        HashMap<String, Object> params = new HashMap<>();

        params.put(EventellingApplication.NAME, name);
        params.put(EventellingApplication.SURNAME, surname);
        params.put(EventellingApplication.COUNTRY_PHONE_PREFIX_ID, countryCodeId);
        params.put(EventellingApplication.MOBILE_PHONE_NUMBER, phone);
        params.put(EventellingApplication.EMAIL_ADDRESS, email);
        params.put(EventellingApplication.EXTENDED_FIELD, extendedFields);
        params.put(EventellingApplication.CENTER_USER_DATA_UNIQUE_KEY, clusters);
        params.put(EventellingApplication.SIM_1_MOBILE_PHONE_NUMBER, "");
        params.put(EventellingApplication.SIM_2_MOBILE_PHONE_NUMBER, "");
        // Blank alternative addresses are sent as null rather than as empty strings, so "" and
        // null reach the server the same way.
        params.put(EventellingApplication.EMAIL_ADDRESS_1_FROM_SYNC_ACCOUNT, (email1 == null || email1.isEmpty()) ? null : email1);
        params.put(EventellingApplication.EMAIL_ADDRESS_2_FROM_SYNC_ACCOUNT, (email2 == null || email2.isEmpty()) ? null : email2);
        params.put(EventellingApplication.SMS_MOBILE_PHONE_NUMBER_VERIFIED, phoneNumberVerified);
        params.put(EventellingApplication.SMS_MOBILE_PHONE_VERIFICATION_ID, phoneNumberVerificationId);

        execute(SOAPMethod.CREATE_RECEIVER_CENTERS, params);
    }

    public void checkPhoneNumber(int countryCodeId, String phone) {
        Map<String, Object> params = new HashMap<>();
        params.put(EventellingApplication.COUNTRY_PHONE_PREFIX_ID, countryCodeId);
        params.put(EventellingApplication.MOBILE_PHONE_NUMBER, phone);

        execute(SOAPMethod.SEND_SMS_CONFIRM_PHONE, params);
    }

    @Override
    protected void connectionResult(SoapObject result) {


        //Intento parsear los códigos de teléfono
        try {
            Map<Integer, CountryCode> codes = CountryCode.fromSOAP(result);
            // Country codes count only when the default prefix id is also present and numeric; if
            // it is missing or not a number, the generic catch below moves on to the next shape.
            int defaultPhonePrefixId = Integer.parseInt(result.getProperty(CountryCode.SOAP_PROPERTY_DEFAULT_ID).toString());
            callback.onCountryCodesResult(codes, defaultPhonePrefixId);
            return;
        } catch (SoapParseException e) {
            Log.d(TAG, "Error obteniendo country code, pruebo con Verification Message");

        } catch (Exception ex) {
            Log.d(TAG, "Error obteniendo country code default id,  pruebo con Verification Message");

        }

        //Intento parsear el mensaje de verificación
        try {
            // Once a verification message parses, nothing else is tried; the user and privacy
            // policy attempts run only when this throws SoapParseException.
            VerificationMessage message = VerificationMessage.fromSOAP(result);
            callback.onVerificationMessageResult(message);
        } catch (SoapParseException e) {
            Log.d(TAG, "Error obteniendo verification message, pruebo con un usuario registrado");


            //Intento parsear el usuario registrado
            try {
                User currentUser = User.fromSOAP(result);
                String message = result.getProperty("OkMessage").toString();
                // The token is saved before the callback runs, so the callback can already read it
                // from UserManager.
                UserManager.getInstance(context).setToken(currentUser.getToken());

                callback.onUserRegisteredResult(currentUser, message);
                return;
            } catch (SoapParseException ex) {
                Log.d(TAG, "Error obteniendo mensaje de registro de usuario, pruebo con un politica de privacidad");

            } catch (Exception ex) {
                Log.d(TAG, "Error obteniendo mensaje de registro de usuario, pruebo con un politica de privacidad");

            }

            //Intento parsear la url de la politica de privacidad
            try {
                // Walks the user data list, the message data list and the message data; a missing
                // level makes the cast or lookup fail, which lands in the catch and is reported as
                // an error with an empty message.
                SoapObject userDataList = (SoapObject) result.getProperty(User.SOAP_PROPERTY_USER_DATA_LIST);
                SoapObject userDataMessageList = (SoapObject) userDataList.getProperty(User.SOAP_PROPERTY_USER_DATA_MESSAGE_DATA_LIST);
                SoapObject userDataMessageData = (SoapObject) userDataMessageList.getProperty(User.SOAP_PROPERTY_USER_DATA_MESSAGE_DATA);
                String privatePolicyUrl = userDataMessageData.getPropertyAsString(User.SOAP_PROPERTY_PRIVATE_POLICY_URL);
                callback.onPrivatePolicyUrlResult(privatePolicyUrl);
            } catch (Exception ex) {
                Log.d(TAG, "Error obteniendo la url de politica de privacidad, devuelvo error");
                callback.onRegisterServiceError("");
            }
        }
    }

    @Override
    protected void connectionError(String errorMsg) {
        callback.onRegisterServiceError(errorMsg);
    }

    public interface RegisterServiceCallback {
        void onCountryCodesResult(Map<Integer, CountryCode> countryCodes, int defaultPhonePrefixId);

        void onVerificationMessageResult(VerificationMessage message);

        void onUserRegisteredResult(User currentUser, String message);

        void onPrivatePolicyUrlResult(String privatePolicyUrl);

        void onRegisterServiceError(String errorMsg);
    }
}
