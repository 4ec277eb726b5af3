/*
 * Holds one pending appointment read from a SOAP response, lets it be passed between Android
 * components in a Parcel, and lets it be sorted. pendingAppointmentsFromSOAP walks the entries
 * under the PendingAppointmentDataList property and reads each field with a fallback default. It
 * builds each instance through the public constructor, which turns the text anyType{} into an
 * empty string. writeToParcel and the private Parcel constructor copy the same sixteen fields in
 * the same order, and CREATOR rebuilds instances from a Parcel. compareTo puts unread appointments
 * first and then orders by start time, latest first, so an ascending sort shows new, recent items
 * at the top.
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

public class Appointment implements Parcelable, Comparable<Appointment> {

    private static final String TAG = Appointment.class.getSimpleName();

    /**
     * SOAP property names read by pendingAppointmentsFromSOAP. They must match the response exactly,
     * because a missing name quietly falls back to a default.
     */
    public static final String SOAP_PROPERTY_PENDING_APPOINTMENT_DATA_LIST = "PendingAppointmentDataList";
    public static final String SOAP_PROPERTY_START_DATE_TIME = "StartDateTime";
    public static final String SOAP_PROPERTY_END_DATE_TIME = "EndDateTime";
    public static final String SOAP_PROPERTY_RECURRENCE_RULE_I_CAL = "RecurrenceRuleICal";
    public static final String SOAP_PROPERTY_RECURRENCE_TYPE = "RecurrenceType";
    public static final String SOAP_PROPERTY_REMINDER = "Reminder";
    public static final String SOAP_PROPERTY_REMINDER_IN_MINS = "ReminderInMins";
    public static final String SOAP_PROPERTY_IS_ALL_DAY_EVENT = "IsAllDayEvent";
    public static final String SOAP_PROPERTY_APPOINTMENT_ID = "AppointmentId";
    public static final String SOAP_PROPERTY_IMAGE_URL = "ImageUrl";
    public static final String SOAP_PROPERTY_IS_ACCEPTED = "IsAccepted";
    public static final String SOAP_PROPERTY_IS_READ = "IsRead";
    public static final String SOAP_PROPERTY_SUBJECT = "Subject";
    public static final String SOAP_PROPERTY_DESCRIPTION = "Description";
    public static final String SOAP_PROPERTY_LOCATION = "Location";
    public static final String SOAP_PROPERTY_DESCRIPTION_HTML = "DescriptionHTML";
    public static final String SOAP_PROPERTY_LOCATION_MAP_URL = "LocationMapUrl";

    /**
     * Start and end are kept as the raw SOAP text. compareTo expects the start in the shape
     * yyyy-MM-ddTHH:mm:ss, with date and time joined by a T.
     */
    private String startDateTime;
    private String endDateTime;
    private String recurrenceRule;
    private String recurrenceType;
    private String reminder;
    /**
     * Set to -1 by pendingAppointmentsFromSOAP when ReminderInMins is absent from the entry.
     */
    private int reminderInMins;
    private boolean isAllDayEvent;
    /**
     * Also -1 when AppointmentId is absent, so -1 does not identify a real appointment from the
     * response.
     */
    private int appointmentId;
    private String imageUrl;
    /**
     * Kept as text, not a boolean. It holds the IsAccepted value as given, or an empty string when
     * absent, and setAccepted replaces it with whatever text it receives.
     */
    private String isAccepted;
    /**
     * First sort key in compareTo. setRead changes it in place, so a list sorted earlier keeps its
     * old order until it is sorted again.
     */
    private boolean isRead;
    private String subject;
    private String description;
    private String location;
    private String descriptionHTML;
    private String locationMapUrl;

    public Appointment(String startDateTime, String endDateTime, String recurrenceRule,
                       String recurrenceType, String reminder, int reminderInMins,
                       boolean isAllDayEvent, int appointmentId, String imageUrl,
                       String isAccepted, boolean isRead, String subject, String description,
                       String location, String descriptionHTML, String locationMapUrl) {
        // Each String argument must be non-null, because equalsIgnoreCase is called on it. The
        // text anyType{}, in any letter case, is stored as an empty string so callers can test for
        // empty text. The int and boolean arguments are stored unchanged.
        this.startDateTime = !startDateTime.equalsIgnoreCase("anyType{}") ? startDateTime : "";
        this.endDateTime = !endDateTime.equalsIgnoreCase("anyType{}") ? endDateTime : "";
        this.recurrenceRule = !recurrenceRule.equalsIgnoreCase("anyType{}") ? recurrenceRule : "";
        this.recurrenceType = !recurrenceType.equalsIgnoreCase("anyType{}") ? recurrenceType : "";
        this.reminder = !reminder.equalsIgnoreCase("anyType{}") ? reminder : "";
        this.reminderInMins = reminderInMins;
        this.isAllDayEvent = isAllDayEvent;
        this.appointmentId = appointmentId;
        this.imageUrl = !imageUrl.equalsIgnoreCase("anyType{}") ? imageUrl : "";
        this.isAccepted = !isAccepted.equalsIgnoreCase("anyType{}") ? isAccepted : "";
        this.isRead = isRead;
        this.subject = !subject.equalsIgnoreCase("anyType{}") ? subject : "";
        this.description = !description.equalsIgnoreCase("anyType{}") ? description : "";
        this.location = !location.equalsIgnoreCase("anyType{}") ? location : "";
        this.descriptionHTML = !descriptionHTML.equalsIgnoreCase("anyType{}") ? descriptionHTML : "";
        this.locationMapUrl = !locationMapUrl.equalsIgnoreCase("anyType{}") ? locationMapUrl : "";
    }

    /**
     * Extrae una lista de Appointments a partir del SoapObject del que debe tener una propiedad llamada "PendingAppointmentDataList" que contiene una lista de objetos
     *
     * @param soapObject SoapObject requeridos que contenga el "PendingAppointmentDataList"
     * @return Una lista de Appointments.
     * @throws SoapParseException En caso de algún error parseando el objeto.
     */
    public static List<Appointment> pendingAppointmentsFromSOAP(SoapObject soapObject) throws SoapParseException {
        // The list is only returned once every entry has parsed. An exception in any entry
        // discards it, and the caller gets the SoapParseException instead of a partial list.
        List<Appointment> appointments = new ArrayList<>();
        try {
            // The cast requires the property to be a nested SoapObject. A value of another type
            // fails the cast and ends in the SoapParseException below.
            SoapObject appointmentSoapList = (SoapObject) soapObject.getProperty(SOAP_PROPERTY_PENDING_APPOINTMENT_DATA_LIST);
            for(int i = 0; i < appointmentSoapList.getPropertyCount(); i++) {
                // Each child of the list must itself be a SoapObject holding one appointment's
                // fields.
                SoapObject soapAppointmentObject = (SoapObject) appointmentSoapList.getProperty(i);

                // An absent field falls back to the default given here: empty text for strings,
                // "-1" for the numbers and "false" for the flags.
                String startDateTime = soapAppointmentObject.getPropertySafely(SOAP_PROPERTY_START_DATE_TIME, "").toString();
                String endDateTime = soapAppointmentObject.getPropertySafely(SOAP_PROPERTY_END_DATE_TIME, "").toString();
                String recurrenceRule = soapAppointmentObject.getPropertySafely(SOAP_PROPERTY_RECURRENCE_RULE_I_CAL, "").toString();
                String recurrenceType = soapAppointmentObject.getPropertySafely(SOAP_PROPERTY_RECURRENCE_TYPE, "").toString();
                String reminder = soapAppointmentObject.getPropertySafely(SOAP_PROPERTY_REMINDER, "").toString();
                // Integer.parseInt throws on any text that is not a plain integer, for example ""
                // or "12.5". That fails the whole list, not just this entry.
                int reminderInMins = Integer.parseInt(soapAppointmentObject.getPropertySafely(SOAP_PROPERTY_REMINDER_IN_MINS, "-1").toString());
                // Boolean.parseBoolean gives true only for "true" in any letter case, so "1" or
                // "yes" give false.
                boolean isAllDayEvent = Boolean.parseBoolean(soapAppointmentObject.getPropertySafely(SOAP_PROPERTY_IS_ALL_DAY_EVENT, "false").toString());
                int appointmentId = Integer.parseInt(soapAppointmentObject.getPropertySafely(SOAP_PROPERTY_APPOINTMENT_ID, "-1").toString());
                String imageUrl = soapAppointmentObject.getPropertySafely(SOAP_PROPERTY_IMAGE_URL, "").toString();
                boolean isRead = Boolean.parseBoolean(soapAppointmentObject.getPropertySafely(SOAP_PROPERTY_IS_READ, "false").toString());
                String subject = soapAppointmentObject.getPropertySafely(SOAP_PROPERTY_SUBJECT, "").toString();
                String description = soapAppointmentObject.getPropertySafely(SOAP_PROPERTY_DESCRIPTION, "").toString();
                String location = soapAppointmentObject.getPropertySafely(SOAP_PROPERTY_LOCATION, "").toString();
                String descriptionHTML = soapAppointmentObject.getPropertySafely(SOAP_PROPERTY_DESCRIPTION_HTML, "").toString();
                String locationMapUrl = soapAppointmentObject.getPropertySafely(SOAP_PROPERTY_LOCATION_MAP_URL, "").toString();
                String isAccepted = soapAppointmentObject.getPropertySafelyAsString(SOAP_PROPERTY_IS_ACCEPTED, "").toString();

                appointments.add(new Appointment(startDateTime,
                        endDateTime,
                        recurrenceRule,
                        recurrenceType,
                        reminder,
                        reminderInMins,
                        isAllDayEvent,
                        appointmentId,
                        imageUrl,
                        isAccepted,
                        isRead,
                        subject,
                        description,
                        location,
                        descriptionHTML,
                        locationMapUrl));
            }
        }catch(Exception e){
            // Only this fixed message reaches the caller; the caught exception is not attached to
            // the new one.
            Log.e(TAG, "Error parseando objetos SOAP, lanzo excepción");
            throw new SoapParseException("Error parseando objetos SOAP Appointment");
        }
        return appointments;
    }

    public String getStartDateTime() {
        return startDateTime;
    }

    public String getEndDateTime() {
        return endDateTime;
    }

    public String getRecurrenceType() {
        return recurrenceType;
    }

    public String getReminder() {
        return reminder;
    }

    public int getReminderInMins() {
        return reminderInMins;
    }

    public boolean isAllDayEvent() {
        return isAllDayEvent;
    }

    public int getAppointmentId() {
        return appointmentId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getIsAccepted() {
        return isAccepted;
    }

    public boolean isRead() {
        return isRead;
    }

    public String getSubject() {
        return subject;
    }

    public String getDescription() {
        return description;
    }

    public String getLocation() {
        return location;
    }

    public String getDescriptionHTML() {
        return descriptionHTML;
    }

    public String getLocationMapUrl() {
        return locationMapUrl;
    }


    /**
     * Changes only this object in memory; nothing in this class sends the read state anywhere.
     */
    public void setRead(boolean read) {
        isRead = read;
    }

    public void setAccepted(String accepted) {
        isAccepted = accepted;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written to the Parcel, so no content flags are reported.
        return 0;
    }

    public String getRecurrenceRule() {
        return recurrenceRule;
    }

    /**
     * The field order here is the Parcel layout. The private Parcel constructor must read the same
     * types in the same order, so any field added or moved has to change in both places. Booleans
     * travel as one byte, 1 for true and 0 for false.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Guardamos los estados de todos los objetos
        dest.writeString(this.startDateTime);
        dest.writeString(this.endDateTime);
        dest.writeString(this.recurrenceRule);
        dest.writeString(this.recurrenceType);
        dest.writeString(this.reminder);
        dest.writeInt(this.reminderInMins);
        dest.writeByte(this.isAllDayEvent ? (byte) 1 : (byte) 0);
        dest.writeInt(this.appointmentId);
        dest.writeString(this.imageUrl);
        dest.writeString(this.isAccepted);
        dest.writeByte(this.isRead ? (byte) 1 : (byte) 0);
        dest.writeString(this.subject);
        dest.writeString(this.description);
        dest.writeString(this.location);
        dest.writeString(this.descriptionHTML);
        dest.writeString(this.locationMapUrl);
    }

    /**
     * Mirrors writeToParcel step by step. A single read out of step shifts every later field and
     * can put the wrong value into it.
     */
    private Appointment(Parcel in) {
        this.startDateTime = in.readString();
        this.endDateTime = in.readString();
        this.recurrenceRule = in.readString();
        this.recurrenceType = in.readString();
        this.reminder = in.readString();
        this.reminderInMins = in.readInt();
        this.isAllDayEvent = in.readByte() != 0;
        this.appointmentId = in.readInt();
        this.imageUrl = in.readString();
        this.isAccepted = in.readString();
        this.isRead = in.readByte() != 0;
        this.subject = in.readString();
        this.description = in.readString();
        this.location = in.readString();
        this.descriptionHTML = in.readString();
        this.locationMapUrl = in.readString();
    }

    /**
     * Required by Parcelable so Android can rebuild Appointment objects and arrays from a Parcel.
     */
    public static final Parcelable.Creator<Appointment> CREATOR = new Parcelable.Creator<Appointment>() {
        public Appointment createFromParcel(Parcel source) {
            return new Appointment(source);
        }

        public Appointment[] newArray(int size) {
            return new Appointment[size];
        }
    };

    /**
     * Unread appointments come before read ones. Between two with the same read state, the later
     * start comes first, and a start that does not parse comes after those that do.
     */
    @Override
    public int compareTo(Appointment appointment) {
        // Replaces the T with an underscore to fit the pattern below, for example a time part
        // 09:30:00 after date D becomes D_09:30:00. Both starts must contain a T. Without one,
        // split returns a single element and [1] throws ArrayIndexOutOfBoundsException, which the
        // ParseException handlers do not catch.
        String thisDateStr =  getStartDateTime().split("T")[0] + "_" + getStartDateTime().split("T")[1];
        Date thisDate = null;
        try {
            // Text that does not match leaves thisDate null. parse reads from the start of the
            // text, so anything after the seconds is ignored. Both dates use the same default time
            // zone, so their order is consistent.
            thisDate = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss").parse(thisDateStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        String appDateStr =  appointment.getStartDateTime().split("T")[0] + "_" + appointment.getStartDateTime().split("T")[1];
        Date appDate = null;
        try {
            appDate = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss").parse(appDateStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Se asegura que si un mensaje ya fue visto aparezca debajo de los mensajes que no han sido vistos
        int toReturn = 0;
        // Read state decides first, whatever the dates. With the same read state,
        // Boolean.compare(true, false) is 1, so a start that did not parse sorts after one that
        // did, and two unparsed starts compare equal. Otherwise the negated Date.compareTo puts
        // the later start first.
        if(this.isRead() && !appointment.isRead())
            toReturn = 1;
        else if(!this.isRead() && appointment.isRead())
            toReturn = -1;
        else if((this.isRead() && appointment.isRead()) || (!this.isRead() && !appointment.isRead()))
            toReturn = thisDate == null || appDate == null ? Boolean.compare(thisDate == null, appDate == null) : -1 * thisDate.compareTo(appDate);

        return toReturn;
    }
}
