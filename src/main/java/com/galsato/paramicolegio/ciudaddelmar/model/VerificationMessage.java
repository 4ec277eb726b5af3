/*
 * Holds the result of an SMS phone verification request: a numeric status, a verification id, a
 * server message and, for some statuses, a verification code. fromSOAP builds an instance from a
 * ksoap2 SoapObject reply and turns any parsing failure into a SoapParseException. The Parcelable
 * members write the four fields to a Parcel and read them back in the same order, so the object
 * can travel between Android components.
 */
package com.galsato.paramicolegio.ciudaddelmar.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.galsato.paramicolegio.ciudaddelmar.exceptions.SoapParseException;

import org.ksoap2.serialization.SoapObject;

public class VerificationMessage implements Parcelable {
    private static final String TAG = VerificationMessage.class.getSimpleName();

    private int status;
    private String verificationId;
    private String message;
    private String code;

    /**
     * fromSOAP compares statuses numerically, so their order matters: only values above
     * STATUS_ALREADY_CONFIRMED (SMS in progress, delivered) carry a verification code.
     */
    public static final int STATUS_PHONE_NUMBER_FORMAT_ERROR = 0;
    public static final int STATUS_SMS_ERROR = 1;
    public static final int STATUS_ALREADY_CONFIRMED = 2;
    public static final int STATUS_SMS_IN_PROGRESS = 3;
    public static final int STATUS_SMS_DELIVERED_TO_MOBILE = 4;

    public static final String SOAP_PROPERTY_SMS_PHONE_VERIFICATION_STATUS_ID = "SmsPhoneVerificationStatusId";
    public static final String SOAP_PROPERTY_SMS_PHONE_VERIFICATION_ID = "SmsMobilePhoneVerificationId";
    public static final String SOAP_PROPERTY_MESSAGE = "Message";
    public static final String SOAP_PROPERTY_VERIFICATION_CODE = "VerificationCode";

    public VerificationMessage(int status, String verificationId, String message, String code) {
        this.status = status;
        this.verificationId = verificationId;
        this.message = message;
        this.code = code;
    }

    /**
     * Reads the status id as an int, then the verification id and message as strings. The code is
     * read only when the status is above 2. For example, status 3 reads VerificationCode, while
     * status 1 leaves code as "".
     */
    public static VerificationMessage fromSOAP(SoapObject soapObject) throws SoapParseException {
        try {
            int status = Integer.parseInt(
                    soapObject.getProperty(SOAP_PROPERTY_SMS_PHONE_VERIFICATION_STATUS_ID).toString()
            );
            String verificationId = soapObject.getProperty(SOAP_PROPERTY_SMS_PHONE_VERIFICATION_ID).toString();
            String message = soapObject.getProperty(SOAP_PROPERTY_MESSAGE).toString();
            String code = "";
            // For statuses 0 to 2 the reply is not expected to hold VerificationCode, so it is not
            // read and the empty code stands.
            if (status > STATUS_ALREADY_CONFIRMED) {
                code = soapObject.getProperty(SOAP_PROPERTY_VERIFICATION_CODE).toString();
            }

            return new VerificationMessage(status, verificationId, message, code);
        } catch (Exception ex) {
            Log.e(TAG, "Error parseando objetos SOAP, lanzo excepci\u00f3n");
            throw new SoapParseException("Error parseando objetos SOAP Verification Message");
        }
    }

    public int getStatus() {
        return status;
    }

    public String getVerificationId() {
        return verificationId;
    }

    public String getMessage() {
        return message;
    }

    public String getCode() {
        return code;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to flag.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order (int, verificationId, message, code) must match the read order in the Parcel
        // constructor.
        dest.writeInt(this.status);
        dest.writeString(this.verificationId);
        dest.writeString(this.message);
        dest.writeString(this.code);
    }

    /**
     * Used by Android to rebuild instances from a Parcel; newArray only allocates the typed array.
     */
    public static final Parcelable.Creator<VerificationMessage> CREATOR = new Parcelable.Creator<VerificationMessage>() {
        public VerificationMessage createFromParcel(Parcel source) {
            return new VerificationMessage(source);
        }

        public VerificationMessage[] newArray(int size) {
            return new VerificationMessage[size];
        }
    };

    /**
     * Restores the fields in the order writeToParcel wrote them; code comes back as whatever
     * string was written, "" included.
     */
    protected VerificationMessage(Parcel in) {
        this.status = in.readInt();
        this.verificationId = in.readString();
        this.message = in.readString();
        this.code = in.readString();
    }
}
