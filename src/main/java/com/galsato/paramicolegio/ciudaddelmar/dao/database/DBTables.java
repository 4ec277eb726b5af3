/*
 * Defines the table names, column names and CREATE/DROP SQL for the local database, covering the
 * user profile, messages, appointments, documents and local document paths. Each nested class
 * holds a TABLENAME, its column constants, a CREATETABLE string built from those same constants
 * and a DROPTABLE string. The managers build ContentValues and read cursors with these column
 * constants, so renaming a constant changes the schema and the queries together. Existing
 * databases keep their old column names until their tables are dropped and created again.
 */
package com.galsato.paramicolegio.ciudaddelmar.dao.database;

/**
 * Nombres de tablas y columnas, y sentencias SQL para crear y borrar las tablas
 */
public class DBTables {

    /**
     * The Profile table is keyed by a text UserId. ReceiverId is stored as VARCHAR, but
     * DBUserManager parses it back to an integer.
     */
    public static class TUser {
        public static final String TABLENAME = "Profile";
        public static final String ID = "UserId", RECEIVER_ID = "ReceiverId", NAME = "Name",
                SURNAME = "Surname", PHONE = "MobilePhoneNumber", EMAIL = "EmailAddress";

        public static final String CREATETABLE = "CREATE TABLE " + TABLENAME + " (" + ID +
                " VARCHAR PRIMARY KEY, " + RECEIVER_ID + " VARCHAR, " + NAME + " VARCHAR, " +
                SURNAME + " VARCHAR, " + PHONE + " VARCHAR, " + EMAIL + " VARCHAR " + ");";
        /**
         * IF EXISTS turns dropping a missing table into a no-op.
         */
        public static String DROPTABLE = "DROP TABLE IF EXISTS " + TABLENAME;
    }

    /**
     * messageId is a VARCHAR primary key even though messages carry int ids; DBMessageManager's
     * replace-on-conflict inserts depend on this key. IsRead holds 0 or 1, and the unread count
     * filters on it. AppMobileMessage stores the text plus an optional URL after the "__firma__"
     * marker.
     */
    public static class TMessage {
        public static final String TABLENAME = "Message";
        public static final String ID = "messageId", DATE_TIME = "MessageDateTime",
                IS_READ = "IsRead", IMAGE_URL = "ImageUrl", TITLE = "Title",
                APP_MOBILE_MESSAGE = "AppMobileMessage";

        public static final String CREATETABLE = "CREATE TABLE " + TABLENAME + " (" + ID +
                " VARCHAR PRIMARY KEY, " + DATE_TIME + " VARCHAR, " + IS_READ + " INTEGER, " +
                IMAGE_URL + " VARCHAR, " + TITLE + " VARCHAR, " +
                APP_MOBILE_MESSAGE + " VARCHAR" + ");";

        public static String DROPTABLE = "DROP TABLE IF EXISTS " + TABLENAME;
    }

    public static class TAppointment {
        public static final String TABLENAME = "Appointment";
        public static final String ID = "AppointmentId", START_DATE_TIME = "StartDateTime",
                END_DATE_TIME = "EndDateTime", RECURRENCE_TYPE = "RecurrenceType",
                RECURRENCE_RULE = "RecurrenceRuleICal", REMINDER = "Reminder",
                REMINDER_IN_MINS = "ReminderInMins", IS_ALL_DAY_EVENT = "IsAllDayEvent",
                IMAGE_URL = "ImageUrl", IS_ACCEPTED = "IsAccepted", IS_READ = "IsRead",
                SUBJECT = "Subject", DESCRIPTION = "Description", LOCATION = "Location",
                DESCRIPTION_HTML = "DescriptionHTML", LOCATION_MAP_URL = "LocationMapUrl";

        /**
         * Appointments are keyed by the integer AppointmentId, so a second row with the same id
         * conflicts with the first.
         */
        public static final String CREATETABLE = "CREATE TABLE " + TABLENAME + " (" + ID +
                " INTEGER PRIMARY KEY, " + START_DATE_TIME + " VARCHAR, " + END_DATE_TIME +
                " VARCHAR, " + RECURRENCE_TYPE + " VARCHAR, " + RECURRENCE_RULE + " VARCHAR, " +
                REMINDER + " VARCHAR, " + REMINDER_IN_MINS + " INTEGER, " + IS_ALL_DAY_EVENT +
                " INTEGER, " + IMAGE_URL + " VARCHAR, " + IS_ACCEPTED + " VARCHAR, " + IS_READ +
                " VARCHAR, " + SUBJECT + " INTEGER, " + DESCRIPTION + " VARCHAR, "
                + LOCATION + " VARCHAR, " + DESCRIPTION_HTML + " VARCHAR, " + LOCATION_MAP_URL +
                " VARCHAR);";

        public static String DROPTABLE = "DROP TABLE IF EXISTS " + TABLENAME;
    }

    public static class TDocument {

        public static final String TABLENAME = "Document";
        public static final String ID = "DocumentId", NAME = "Name",
                SIZE = "SizeInKB", DATE_MODIFIED = "ModifiedDateTime",
                DATE_UPLOADED = "UploadedDateTime", FOLDER = "FileFolder",
                URL = "Url", IMAGE_URL = "FirstPageImageUrl", ORDER = "order_insert";

        /**
         * Documents are keyed by the integer DocumentId, and the ORDER constant maps to the column
         * named order_insert, so queries must use the constant rather than the word.
         */
        public static final String CREATETABLE = "CREATE TABLE " + TABLENAME + " (" +
                ID + " INTEGER PRIMARY KEY, " + NAME + " VARCHAR, " + SIZE +
                " INTEGER, " + DATE_MODIFIED + " VARCHAR, " + DATE_UPLOADED +
                " VARCHAR, " + FOLDER + " VARCHAR, " + URL + " VARCHAR, " +
                ORDER + " INTEGER, " + IMAGE_URL + " VARCHAR);";

        public static String DROPTABLE = "DROP TABLE IF EXISTS " + TABLENAME;
    }

    /**
     * Holds one LocalPath per document, keyed by the same DocumentId column name that the Document
     * table uses.
     */
    public static class TDocumentLocal {

        public static final String TABLENAME = "DocumentLocal";
        public static final String ID = "DocumentId", PATH = "LocalPath";

        public static final String CREATETABLE = "CREATE TABLE " + TABLENAME + " (" +
                ID + " INTEGER PRIMARY KEY, " + PATH + " VARCHAR);";

        public static String DROPTABLE = "DROP TABLE IF EXISTS " + TABLENAME;
    }

    public DBTables() {
    }

}
