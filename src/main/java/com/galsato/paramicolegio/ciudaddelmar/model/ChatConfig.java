/*
 * Holds the chat service settings returned by a SOAP call and carries them between Android
 * components as a Parcelable. fromSOAPObject reads named properties and derives the chat user and
 * password from a Base64 access key. It then passes everything to the full constructor, and the
 * getters expose the values. writeToParcel and the Parcel constructor must keep the same field
 * order, because a Parcel is read back by position. occupantIdQB is the only field that can change
 * after construction, and hasUserValid reads it.
 */
package com.galsato.paramicolegio.ciudaddelmar.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.galsato.paramicolegio.ciudaddelmar.exceptions.SoapParseException;

import it.sauronsoftware.base64.Base64;

import org.ksoap2.serialization.SoapObject;

public class ChatConfig implements Parcelable {
    /**
     * Android looks up this static field to rebuild instances; createFromParcel delegates to the
     * Parcel constructor, which reads the fields in the order writeToParcel wrote them.
     */
    public static final Creator<ChatConfig> CREATOR = new Creator<ChatConfig>() {
        @Override
        public ChatConfig createFromParcel(Parcel source) {
            return new ChatConfig(source);
        }

        @Override
        public ChatConfig[] newArray(int size) {
            return new ChatConfig[size];
        }
    };
    /**
     * Child property names read from the SOAP object; they must match the response's element names
     * exactly, since a name that is not found makes fromSOAPObject end in SoapParseException.
     */
    public static final String SOAP_PROPERTY_TURN_SERVER = "TurnServer";
    public static final String SOAP_PROPERTY_S_3_BUCKET = "S3Bucket";
    public static final String SOAP_PROPERTY_CHAT_USER_ACCESS_KEY = "ChatUserAccessKey";
    public static final String SOAP_PROPERTY_CHAT_USER_NAME = "ChatUserName";
    public static final String SOAP_PROPERTY_API_END_POINT = "APIEndPoint";
    public static final String SOAP_PROPERTY_ACCOUNT_ID = "AccountId";
    public static final String SOAP_PROPERTY_ACCOUNT_KEY = "AccountKey";
    public static final String SOAP_PROPERTY_CHAT_END_POINT = "ChatEndPoint";
    public static final String SOAP_PROPERTY_QUICK_BLOX_OCCUPANT_ID = "QuickBloxOccupantId";
    public static final String SOAP_PROPERTY_APPLICATION_ID = "ApplicationId";
    public static final String SOAP_PROPERTY_AUTHORIZATION_KEY = "AuthorizationKey";
    public static final String SOAP_PROPERTY_AUTHORIZATION_SECRET = "AuthorizationSecret";
    private String accountId;
    private String accountKey;
    private String apiEndPoint;
    private String chatEndPoint;
    private String turnServer;
    private String s3bucket;
    private String applicationId;
    private String authKey;
    private String authSecret;
    /**
     * The user and password are not separate properties in the response; fromSOAPObject derives
     * both from the decoded access key.
     */
    private String chatUser;
    private String chatPassword;
    private String chatUserName;
    /**
     * Positive when a chat user exists; hasUserValid treats zero or a negative value as no valid
     * user.
     */
    private int occupantIdQB;

    public ChatConfig(String accountId, String accountKey, String apiEndPoint, String chatEndPoint, String turnServer, String s3bucket, String applicationId, String authKey, String authSecret, String chatUser, String chatPassword, String chatUserName, int occupantIdQB) {
        this.accountId = accountId;
        this.accountKey = accountKey;
        this.apiEndPoint = apiEndPoint;
        this.chatEndPoint = chatEndPoint;
        this.turnServer = turnServer;
        this.s3bucket = s3bucket;
        this.applicationId = applicationId;
        this.authKey = authKey;
        this.authSecret = authSecret;
        this.chatUser = chatUser;
        this.chatPassword = chatPassword;
        this.chatUserName = chatUserName;
        this.occupantIdQB = occupantIdQB;
    }

    /**
     * Every step sits inside one try. A missing property, bad Base64, an access key without two
     * '&'-separated 'name=value' parts, or a non-numeric occupant id all surface as
     * SoapParseException with a fixed message.
     */
    public static ChatConfig fromSOAPObject(final SoapObject soapObject) throws SoapParseException {
        try {
            String accountId = soapObject.getProperty(SOAP_PROPERTY_ACCOUNT_ID).toString();
            String accountKey = soapObject.getProperty(SOAP_PROPERTY_ACCOUNT_KEY).toString();
            String apiEndPoint = soapObject.getProperty(SOAP_PROPERTY_API_END_POINT).toString();
            String chatEndPoint = soapObject.getProperty(SOAP_PROPERTY_CHAT_END_POINT).toString();
            String turnServer = soapObject.getProperty(SOAP_PROPERTY_TURN_SERVER).toString();
            String s3bucket = soapObject.getProperty(SOAP_PROPERTY_S_3_BUCKET).toString();
            String applicationId = soapObject.getProperty(SOAP_PROPERTY_APPLICATION_ID).toString();
            String authorizationKey = soapObject.getProperty(SOAP_PROPERTY_AUTHORIZATION_KEY).toString();
            String authorizationSecret = soapObject.getProperty(SOAP_PROPERTY_AUTHORIZATION_SECRET).toString();
            String chatUserAccessKey = soapObject.getProperty(SOAP_PROPERTY_CHAT_USER_ACCESS_KEY).toString();
            String chatUserName = soapObject.getProperty(SOAP_PROPERTY_CHAT_USER_NAME).toString();

            String accessKeyDecode = Base64.decode(chatUserAccessKey);
            // The decoded key is split on '&' and each part on '='; the text after the first '='
            // of part 0 becomes the user and of part 1 the password. For 'a=u1&b=p1' this gives
            // user 'u1' and password 'p1'; text after a second '=' in a part, and any parts beyond
            // the second, are dropped.
            String chatUser = accessKeyDecode.split("&")[0].split("=")[1];
            String chatPassword = accessKeyDecode.split("&")[1].split("=")[1];

            // Integer.valueOf rejects non-digits and surrounding spaces with
            // NumberFormatException, which the catch turns into SoapParseException.
            int occupantIdQB = Integer.valueOf(soapObject.getProperty(SOAP_PROPERTY_QUICK_BLOX_OCCUPANT_ID).toString());

            return new ChatConfig(accountId, accountKey, apiEndPoint, chatEndPoint, turnServer, s3bucket, applicationId, authorizationKey, authorizationSecret, chatUser, chatPassword, chatUserName, occupantIdQB);
        } catch (Exception e) {
            throw new SoapParseException("Excepción obteniendo Chat Config");
        }
    }

    public String getAccountKey() {
        return accountKey;
    }

    public String getApiEndPoint() {
        return apiEndPoint;
    }

    public String getChatEndPoint() {
        return chatEndPoint;
    }

    public String getTurnServer() {
        return turnServer;
    }

    public String getS3bucket() {
        return s3bucket;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getAuthKey() {
        return authKey;
    }

    public String getAuthSecret() {
        return authSecret;
    }

    public String getChatUser() {
        return chatUser;
    }

    public String getChatPassword() {
        return chatPassword;
    }

    public String getChatUserName() {
        return chatUserName;
    }

    public int getOccupantIdQB() {
        return occupantIdQB;
    }

    /**
     * This is the only mutable field, and changing it changes what hasUserValid returns.
     */
    public void setOccupantIdQB(int occupantIdQB) {
        this.occupantIdQB = occupantIdQB;
    }

    /**
     * An id of 0 returns false; an id of 17 returns true.
     */
    public boolean hasUserValid() {
        return occupantIdQB > 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.accountId);
        dest.writeString(this.accountKey);
        dest.writeString(this.apiEndPoint);
        dest.writeString(this.chatEndPoint);
        dest.writeString(this.turnServer);
        dest.writeString(this.s3bucket);
        dest.writeString(this.applicationId);
        dest.writeString(this.authKey);
        dest.writeString(this.authSecret);
        dest.writeString(this.chatUser);
        dest.writeString(this.chatPassword);
        dest.writeString(this.chatUserName);
        dest.writeInt(this.occupantIdQB);
    }

    /**
     * Mirrors writeToParcel field for field; one mismatch shifts every later read to the wrong
     * field.
     */
    protected ChatConfig(Parcel in) {
        this.accountId = in.readString();
        this.accountKey = in.readString();
        this.apiEndPoint = in.readString();
        this.chatEndPoint = in.readString();
        this.turnServer = in.readString();
        this.s3bucket = in.readString();
        this.applicationId = in.readString();
        this.authKey = in.readString();
        this.authSecret = in.readString();
        this.chatUser = in.readString();
        this.chatPassword = in.readString();
        this.chatUserName = in.readString();
        this.occupantIdQB = in.readInt();
    }
}
