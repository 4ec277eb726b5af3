package com.galsato.paramicolegio.ciudaddelmar.dao.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Singleton owning the one SQLiteDatabase handle that all managers share.
 */
public class DBHelper extends SQLiteOpenHelper {

    private static DBHelper dbHelper;

    private static final String DB_PATH = "/data/data/com.galsato.paramicolegio.ciudaddelmar/databases/";
    private static final String DB_NAME = "ciudaddelmar_db.sqlite";
    private SQLiteDatabase database;
    private Context context;
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs.
     */
    private static final int DB_VERSION = 2;

    /**
     * Keeps the first context it is given. Later contexts are ignored.
     */
    public static DBHelper getInstance(Context context) {

        if (dbHelper == null) {

            dbHelper = new DBHelper(context);
        }
        return dbHelper;
    }

    public DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    /**
     * Opens the writable database once and hands the same handle to every caller.
     */
    public SQLiteDatabase open(Context context) {
        if (database == null) {

            database = getInstance(context).getWritableDatabase();
        }
        return database;
    }

    @Override
    public void close() {
        if (database != null) {

            database.close();
            database = null;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        if (db.isReadOnly()) {
            db = getWritableDatabase();
        }

        String sqlprofile = "CREATE TABLE Profile (UserId VARCHAR PRIMARY KEY, ReceiverId VARCHAR, Name VARCHAR, Surname VARCHAR, MobilePhoneNumber VARCHAR, EmailAddress VARCHAR );";
        db.execSQL(sqlprofile);
        String sqlMessage = "CREATE TABLE Message (messageId VARCHAR PRIMARY KEY, MessageDateTime VARCHAR, IsRead INTEGER, ImageUrl VARCHAR, Title VARCHAR, AppMobileMessage VARCHAR);";
        db.execSQL(sqlMessage);
        String sqlAppointment = "CREATE TABLE Appointment (AppointmentId INTEGER PRIMARY KEY, StartDateTime VARCHAR, EndDateTime VARCHAR, RecurrenceType VARCHAR, RecurrenceRuleICal VARCHAR, Reminder VARCHAR, ReminderInMins INTEGER, IsAllDayEvent INTEGER, ImageUrl VARCHAR, IsAccepted VARCHAR, IsRead VARCHAR, Subject INTEGER, Description VARCHAR, Location VARCHAR, DescriptionHTML VARCHAR, LocationMapUrl VARCHAR);";
        db.execSQL(sqlAppointment);
        String sqlDocument = "CREATE TABLE Document (DocumentId INTEGER PRIMARY KEY, Name VARCHAR, SizeInKB INTEGER, ModifiedDateTime VARCHAR, UploadedDateTime VARCHAR, FileFolder VARCHAR, Url VARCHAR, order_insert INTEGER, FirstPageImageUrl VARCHAR);";
        db.execSQL(sqlDocument);
        String sqlDocumentLocal = "CREATE TABLE DocumentLocal (DocumentId INTEGER PRIMARY KEY, LocalPath VARCHAR);";
        db.execSQL(sqlDocumentLocal);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion == 1 && newVersion == 2) {
            db.execSQL("ALTER TABLE Document ADD COLUMN order_insert INTEGER");
        }
    }
}
