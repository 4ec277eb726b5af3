/*
 * Defines a message record built from a SOAP response, carried between Android components as a
 * Parcelable, and sorted by a natural order. pendingMessagesFromSOAP walks the PendingMessages
 * container and builds one Message per child element, turning any failure into a
 * SoapParseException. writeToParcel and the private Parcel constructor must keep the same field
 * order. compareTo puts unread messages before read ones and, within each group, newer before
 * older; it parses the raw date string each time it is called.
 */
package com.galsato.paramicolegio.ciudaddelmar.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.galsato.paramicolegio.ciudaddelmar.exceptions.SoapParseException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

/**
 * Entidad para representar las comunicaciones.
 */
public class Message implements Parcelable, Comparable<Message> {

    private static final String TAG = Message.class.getSimpleName();

    /* Propiedades SOAP */
    public static final String SOAP_PROPERTY_MESSAGE_ID = "messageId";
    /**
     * Property names looked up on each child of the PendingMessages container; a missing one fails
     * the whole parse, except the two AppMobileMessage keys, which get a default.
     */
    public static final String SOAP_PROPERTY_MESSAGE_DATE_TIME = "MessageDateTime";
    public static final String SOAP_PROPERTY_IS_READ = "IsRead";
    public static final String SOAP_PROPERTY_IMAGE_URL = "ImageUrl";
    public static final String SOAP_PROPERTY_TITLE = "Title";
    public static final String SOAP_PROPERTY_APP_MOBILE_MESSAGE = "AppMobileMessage";
    public static final String SOAP_PROPERTY_APP_MOBILE_MESSAGE_URL = "AppMobileMessageURL";
    /**
     * Names the container on the response root, not a field of a single message.
     */
    public static final String SOAP_PROPERTY_PENDING_MESSAGES = "PendingMessages";

    private int messageId;
    /**
     * Kept as the raw server text in the form yyyy-MM-ddTHH:mm:ss; it is only turned into a Date
     * inside compareTo.
     */
    private String messageDateTime;
    /**
     * Written as a byte in the parcel and used by compareTo to split unread from read messages.
     */
    private boolean isRead;
    private String imageUrl;
    private String title;
    private String appMobileMessage;
    private String appMobileMessageURL;

    /**
     * Lets Android rebuild a Message from a Parcel through the private constructor below.
     */
    public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {
        public Message createFromParcel(Parcel in) {
            return new Message(in);
        }

        public Message[] newArray(int size) {
            return new Message[size];
        }
    };

    /**
     * Constructor.
     *
     * @param title              título de la comunicación
     * @param imageUrl           imagen a mostrar
     * @param messageDateTime    fecha de envío
     * @param messageId          id del mensaje
     * @param isRead             si ha sido leído o no
     * @param appMobileMessage   texto de la comunicación
     * @param appMobileMessageURL enlace de la comunicación
     */
    public Message(int messageId, String messageDateTime, boolean isRead, String imageUrl, String title, String appMobileMessage, String appMobileMessageURL) {
        this.messageId = messageId;
        this.messageDateTime = messageDateTime;
        this.isRead = isRead;
        this.imageUrl = imageUrl;
        this.title = title;
        this.appMobileMessage = appMobileMessage;
        this.appMobileMessageURL = appMobileMessageURL;
    }

    /**
     * Obtiene un objeto native SOAP y construye a partir de él una lista de Message.
     *
     * @param object native SOAP
     * @return Lista de comunicaciones
     */
    public static List<Message> pendingMessagesFromSOAP(SoapObject object) throws SoapParseException {
        List<Message> result = new ArrayList<>();

        try {
            // The cast and the indexed loop below rely on every child of the container being a
            // SoapObject; any other type throws a ClassCastException, which the catch turns into
            // SoapParseException.
            SoapObject messagesSoapList = (SoapObject) object.getProperty(SOAP_PROPERTY_PENDING_MESSAGES);

            for (int i = 0; i < messagesSoapList.getPropertyCount(); i++) {
                SoapObject messageSoapObject = (SoapObject) messagesSoapList.getProperty(i);

                // The id is read as text and parsed, so a non-numeric value throws
                // NumberFormatException and aborts the whole list.
                int messageId = Integer.parseInt(messageSoapObject.getProperty(SOAP_PROPERTY_MESSAGE_ID).toString());
                String messageDateTime = messageSoapObject.getProperty(SOAP_PROPERTY_MESSAGE_DATE_TIME).toString();
                // Boolean.parseBoolean gives true only for the text "true", ignoring case; any
                // other value, such as "1", gives false.
                boolean isRead = Boolean.parseBoolean(messageSoapObject.getProperty(SOAP_PROPERTY_IS_READ).toString());
                String imageUrl = messageSoapObject.getProperty(SOAP_PROPERTY_IMAGE_URL).toString();
                String title = messageSoapObject.getProperty(SOAP_PROPERTY_TITLE).toString();
                // These two properties may be absent; the empty string given as default is stored
                // instead of failing.
                String appMobileMessage = messageSoapObject.getPropertySafelyAsString(SOAP_PROPERTY_APP_MOBILE_MESSAGE, "");
                String appMobileMessageURL = messageSoapObject.getPropertySafelyAsString(SOAP_PROPERTY_APP_MOBILE_MESSAGE_URL, "");

                Message message = new Message(messageId, messageDateTime, isRead, imageUrl, title, appMobileMessage, appMobileMessageURL);
                result.add(message);
            }


        } catch (Exception e) {
            // Any exception in the loop discards the messages built so far; callers get either the
            // full list or the exception.
            Log.e(TAG, "Error parseando objetos SOAP, lanzo excepción");
            throw new SoapParseException("Error parseando objetos SOAP Message");
        }

        // An empty container gives an empty list, not an exception.
        return result;
    }

    public int getMessageId() {
        return messageId;
    }

    public String getMessageDateTime() {
        return messageDateTime;
    }

    public boolean isRead() {
        return isRead;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getAppMobileMessage() {
        return appMobileMessage;
    }

    public String getAppMobileMessageURL() {
        return appMobileMessageURL;
    }

    public void setAppMobileMessage(String appMobileMessage) {
        this.appMobileMessage = appMobileMessage;
    }

    public void setAppMobileMessageURL(String appMobileMessageURL) {
        this.appMobileMessageURL = appMobileMessageURL;
    }

    /**
     * Changing the read flag moves the message to the other group the next time a list is sorted
     * with compareTo.
     */
    public void setRead(boolean isRead) {
        this.isRead = isRead;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parcel layout is positional: the Parcel constructor reads these fields in exactly
        // this order and with the same types.
        dest.writeInt(this.messageId);
        dest.writeString(this.messageDateTime);
        dest.writeByte(this.isRead ? (byte) 1 : (byte) 0);
        dest.writeString(this.imageUrl);
        dest.writeString(this.title);
        dest.writeString(this.appMobileMessage);
        dest.writeString(this.appMobileMessageURL);
    }

    private Message(Parcel in) {
        this.messageId = in.readInt();
        this.messageDateTime = in.readString();
        // The flag travels as 1 or 0; any non-zero byte reads back as true.
        this.isRead = in.readByte() != 0;
        this.imageUrl = in.readString();
        this.title = in.readString();
        this.appMobileMessage = in.readString();
        this.appMobileMessageURL = in.readString();
    }

    /**
     * Ordena las comunicaciones, primero las no leídas y luego las leídas, todas del más reciente al más antiguo.
     */
    @Override
    public int compareTo(Message message) {
        // Splitting on "T" and joining the halves with "_" makes the text match the pattern below,
        // so yyyy-MM-ddTHH:mm:ss becomes yyyy-MM-dd_HH:mm:ss.
        String thisDateStr = getMessageDateTime().split("T")[0] + "_" + getMessageDateTime().split("T")[1];
        Date thisDate = null;
        try {
            thisDate = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss").parse(thisDateStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        String messageDateStr = message.getMessageDateTime().split("T")[0] + "_" + message.getMessageDateTime().split("T")[1];
        Date messageDate = null;
        try {
            messageDate = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss").parse(messageDateStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        int toReturn = 0;
        // Read state decides first: this read and the other unread returns 1, placing this after
        // the other.
        if (isRead() && !message.isRead()) {
            toReturn = 1;
        } else if (!isRead() && message.isRead()) {
            toReturn = -1;
        } else if ((isRead() && message.isRead()) || (!isRead() && !message.isRead())) {
            // Same read state: the date comparison is negated so newer sorts first; if this date
            // is later, Date.compareTo gives 1 and the result is -1.
            toReturn = thisDate.compareTo(messageDate) * -1;
        }
        return toReturn;
    }
}
