/*
 * Holds a user's school licence data and personal contact details, built mostly from a login-style
 * SOAP response. Three constructors chain into the full one, filling the fields they don't take
 * with empty strings or false. fromSOAP goes down UserDataList, then UserDataMessageDataList, then
 * UserDataMessageData to build the user. It then fills the personal fields and the token from the
 * ExistingReceiverData element on the response root. A failure after the user exists is swallowed
 * and the partly filled user is returned.
 */
package com.galsato.paramicolegio.ciudaddelmar.model;

import com.galsato.paramicolegio.ciudaddelmar.exceptions.SoapParseException;

import org.ksoap2.serialization.SoapObject;

/**
 * Entidad para los datos del usuario.
 */
public class User {

    /**
     * Three nested container names, followed in order by fromSOAP to reach the element holding the
     * licence fields.
     */
    public final static String SOAP_PROPERTY_USER_DATA_LIST = "UserDataList";
    public final static String SOAP_PROPERTY_USER_DATA_MESSAGE_DATA_LIST = "UserDataMessageDataList";
    public final static String SOAP_PROPERTY_USER_DATA_MESSAGE_DATA = "UserDataMessageData";
    public final static String SOAP_PROPERTY_USER_ID = "UserId";
    public final static String SOAP_PROPERTY_SCHOOL_NAME = "SchoolName";
    public final static String SOAP_PROPERTY_LOGO_URL = "LogoUrl";
    public final static String SOAP_PROPERTY_RECEIVER_ID = "ReceiverId";
    public final static String SOAP_PROPERTY_IS_GENERIC = "IsGeneric";
    public final static String SOAP_PROPERTY_LICENCE_VALID_PERIOD_TEXT = "LicenceValidPeriodText";
    public final static String SOAP_PROPERTY_USER_DATA_UNIQUE_KEY = "UserDataUniqueKey";
    public final static String SOAP_PROPERTY_PRIVATE_POLICY_URL = "PrivatePolicyUrl";

    /**
     * Sibling of UserDataList on the response root, holding the receiver's personal data and
     * token.
     */
    public final static String SOAP_PROPERTY_EXISTING_RECEIVER_DATA = "ExistingReceiverData";
    public final static String SOAP_PROPERTY_NAME = "Name";
    public final static String SOAP_PROPERTY_SURNAME = "Surname";
    public final static String SOAP_PROPERTY_MOBILE_PHONE_NUMBER = "MobilePhoneNumber";
    public final static String SOAP_PROPERTY_EMAIL_ADDRESS = "EmailAddress";
    public final static String SOAP_PROPERTY_APP_MOBILE_GUID = "AppMobileGuid";

    private String userId;
    private int receiverId;
    private boolean isGeneric;
    private String schoolName;
    private String logoUrl;
    private String licenceValidPeriodText;
    private String userDataUniqueKey;
    private String privatePolicyUrl;
    private String name;
    private String surname;
    private String phone;
    private String email;
    /**
     * No constructor sets token, so it stays null unless fromSOAP reaches the AppMobileGuid
     * property.
     */
    private String token;

    public User(String userId, String schoolName, String logoUrl, int receiverId, boolean isGeneric, String licenceValidPeriodText,
                String userDataUniqueKey, String privatePolicyUrl) {
        // Licence-only constructor: name, surname, phone and email start as empty strings until
        // the setters fill them.
        this(userId, schoolName, logoUrl, receiverId, isGeneric, licenceValidPeriodText, userDataUniqueKey, privatePolicyUrl,
                "", "", "", "");
    }

    /**
     * Constructor mínimo
     *
     * @param userId     id del usuario
     * @param receiverId id del receptor
     * @param name       nombre
     * @param surname    apellidos
     * @param phone      teléfono
     * @param email      email
     */
    public User(String userId, int receiverId, String name, String surname, String phone, String email) {
        // Personal-data constructor: school, logo, licence text, unique key and policy URL become
        // empty strings and isGeneric becomes false.
        this(userId, "", "", receiverId, false, "", "", "", name, surname, phone, email);
    }

    /**
     * Constructor completo
     *
     * @param userId                   id del usuario
     * @param schoolName               nombre del colegio
     * @param logoUrl                  logo del colegio
     * @param receiverId               id del receptor
     * @param isGeneric                si el usuario es genérico
     * @param licenceValidPeriodText   Licencia válida hasta...
     * @param userDataUniqueKey        Clave única para la licencia
     * @param privatePolicyUrl         URL de privacidad.
     * @param name                     nombre
     * @param surname                  apellidos
     * @param phone                    teléfono
     * @param email                    email
     */
    public User(String userId, String schoolName, String logoUrl, int receiverId, boolean isGeneric, String licenceValidPeriodText,
                String userDataUniqueKey, String privatePolicyUrl, String name, String surname, String phone, String email) {
        // Every chained constructor ends here; token is not among the parameters.
        this.userId = userId;
        this.schoolName = schoolName;
        this.logoUrl = logoUrl;
        this.receiverId = receiverId;
        this.isGeneric = isGeneric;
        this.licenceValidPeriodText = licenceValidPeriodText;
        this.userDataUniqueKey = userDataUniqueKey;
        this.privatePolicyUrl = privatePolicyUrl;
        this.name = name;
        this.surname = surname;
        this.phone = phone;
        this.email = email;
    }

    /**
     * Obtiene un objeto native SOAP y construye a partir de él un objeto User.
     * Si falla tras crear el usuario, se devuelve con los datos obtenidos hasta ese momento.
     *
     * @param soapObject objeto native de SOAP
     * @return Objeto User
     */
    public static User fromSOAP(SoapObject soapObject) throws SoapParseException {
        User user = null;
        try {
            // Each cast assumes the named child is a SoapObject; a missing element or wrong type
            // throws before the user exists, which leads to SoapParseException.
            SoapObject userDataListSoapObject = (SoapObject) soapObject.getProperty(SOAP_PROPERTY_USER_DATA_LIST);
            SoapObject userDataMessageDataListSoapObject = (SoapObject) userDataListSoapObject.getProperty(SOAP_PROPERTY_USER_DATA_MESSAGE_DATA_LIST);
            SoapObject userDataMessageDataSoapObject = (SoapObject) userDataMessageDataListSoapObject.getProperty(SOAP_PROPERTY_USER_DATA_MESSAGE_DATA);

            String userId = userDataMessageDataSoapObject.getProperty(SOAP_PROPERTY_USER_ID).toString();
            String schoolName = userDataMessageDataSoapObject.getProperty(SOAP_PROPERTY_SCHOOL_NAME).toString();
            String logoUrl = userDataMessageDataSoapObject.getProperty(SOAP_PROPERTY_LOGO_URL).toString();
            int receiverId = Integer.parseInt(userDataMessageDataSoapObject.getProperty(SOAP_PROPERTY_RECEIVER_ID).toString());
            // Boolean.parseBoolean gives true only for the text "true", ignoring case; anything
            // else gives false.
            boolean isGeneric = Boolean.parseBoolean(userDataMessageDataSoapObject.getProperty(SOAP_PROPERTY_IS_GENERIC).toString());
            String licenceValidPeriodText = userDataMessageDataSoapObject.getProperty(SOAP_PROPERTY_LICENCE_VALID_PERIOD_TEXT).toString();
            String userDataUniqueKey = userDataMessageDataSoapObject.getProperty(SOAP_PROPERTY_USER_DATA_UNIQUE_KEY).toString();
            String privatePolicyUrl = userDataMessageDataSoapObject.getProperty(SOAP_PROPERTY_PRIVATE_POLICY_URL).toString();
            // From this point the user counts as built: any later exception returns it instead of
            // throwing.
            user = new User(userId, schoolName, logoUrl, receiverId, isGeneric, licenceValidPeriodText, userDataUniqueKey, privatePolicyUrl);

            // If this element is missing, the user keeps the empty-string personal fields from the
            // constructor and a null token.
            SoapObject existingReceiverDataSoapObject = (SoapObject) soapObject.getProperty(SOAP_PROPERTY_EXISTING_RECEIVER_DATA);
            // Setters run one by one, so a failure partway keeps the values already set; a missing
            // surname, for example, leaves the name set but phone, email and token unset.
            user.setName(existingReceiverDataSoapObject.getProperty(SOAP_PROPERTY_NAME).toString());
            user.setSurname(existingReceiverDataSoapObject.getProperty(SOAP_PROPERTY_SURNAME).toString());
            user.setPhone(existingReceiverDataSoapObject.getProperty(SOAP_PROPERTY_MOBILE_PHONE_NUMBER).toString());
            user.setEmail(existingReceiverDataSoapObject.getProperty(SOAP_PROPERTY_EMAIL_ADDRESS).toString());
            // Assigned directly because there is no setter; this is the only place the token gets
            // a value.
            user.token = existingReceiverDataSoapObject.getProperty(SOAP_PROPERTY_APP_MOBILE_GUID).toString();

        } catch (Exception e) {
            // Only failures before the user is constructed reach the caller; later ones are
            // dropped without logging.
            if (user == null) {
                throw new SoapParseException("Excepción parseando objeto User");
            }
        }

        // Never null here: either construction succeeded or an exception was thrown above.
        return user;
    }

    public String getUserId() {
        return userId;
    }

    public String getSchoolName() {
        return schoolName;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public int getReceiverId() {
        return receiverId;
    }

    public boolean isGeneric() {
        return isGeneric;
    }

    public String getLicenceValidPeriodText() {
        return licenceValidPeriodText;
    }

    public String getUserDataUniqueKey() {
        return userDataUniqueKey;
    }

    public String getPrivatePolicyUrl() {
        return privatePolicyUrl;
    }

    public String getName() {
        return name;
    }

    public String getSurname() {
        return surname;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Null for users built by any constructor alone; set only by fromSOAP.
     */
    public String getToken() {
        return token;
    }
}
