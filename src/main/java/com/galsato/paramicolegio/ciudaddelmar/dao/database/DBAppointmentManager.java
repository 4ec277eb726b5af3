/*
 * Reads and writes appointment rows in the local SQLite database through a single shared
 * connection obtained from DBHelper. Rows become Appointment objects by reading each column by
 * name, and Appointment objects become rows through getAppointmentCV, which both insert and update
 * use so the column set stays the same. Every write runs in its own transaction, and booleans are
 * stored as 1 or 0 and read back with a non-zero test.
 */
package com.galsato.paramicolegio.ciudaddelmar.dao.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galsato.paramicolegio.ciudaddelmar.dao.model.AppointmentDAO;
import com.galsato.paramicolegio.ciudaddelmar.model.Appointment;

import java.util.ArrayList;
import java.util.List;

public class DBAppointmentManager implements AppointmentDAO {

    private static final String TAG = DBAppointmentManager.class.getSimpleName();
    /**
     * Single shared instance, built on the first getInstance call; the context given then is the
     * only one used, and later arguments are ignored.
     */
    private static DBAppointmentManager instance;
    private Context context;

    private DBAppointmentManager(Context context) {
        // DBHelper.open hands back its cached writable database, opening it on first use, so
        // managers built this way share one connection.
        this.database = DBHelper.getInstance(context).open(context);
    }

    public static DBAppointmentManager getInstance(Context context) {
        if (instance == null) {
            instance = new DBAppointmentManager(context);
        }
        return instance;
    }

    private SQLiteDatabase database;

    @Override
    public List<Appointment> getAllAppointments() {
        List<Appointment> lstAppointment = new ArrayList<Appointment>();

        // All columns, no filter and no ORDER BY, so the list order is whatever SQLite returns; an
        // empty table gives an empty list.
        Cursor cursor = database.query(DBTables.TAppointment.TABLENAME, null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                int appointmentId = cursor.getInt(cursor.getColumnIndex(DBTables.TAppointment.ID));
                String startDateTime = cursor.getString(cursor.getColumnIndex(DBTables.TAppointment.START_DATE_TIME));
                String endDateTime = cursor.getString(cursor.getColumnIndex(DBTables.TAppointment.END_DATE_TIME));
                String recurrenceRule = cursor.getString(cursor.getColumnIndex(DBTables.TAppointment.RECURRENCE_RULE));
                String recurrenceType = cursor.getString(cursor.getColumnIndex(DBTables.TAppointment.RECURRENCE_TYPE));
                String reminder = cursor.getString(cursor.getColumnIndex(DBTables.TAppointment.REMINDER));
                int reminderInMins = cursor.getInt(cursor.getColumnIndex(DBTables.TAppointment.REMINDER_IN_MINS));
                boolean IsAllDayEvent;
                // Any non-zero value counts as true, matching the 1 or 0 that getAppointmentCV
                // writes for a boolean.
                if (cursor.getInt(cursor.getColumnIndex(DBTables.TAppointment.IS_ALL_DAY_EVENT)) != 0) {
                    IsAllDayEvent = true;
                } else {
                    IsAllDayEvent = false;
                }
                String imageUrl = cursor.getString(cursor.getColumnIndex(DBTables.TAppointment.IMAGE_URL));
                String isAccepted = cursor.getString(cursor.getColumnIndex(DBTables.TAppointment.IS_ACCEPTED));

                boolean isRead = cursor.getInt(cursor.getColumnIndex(DBTables.TAppointment.IS_READ)) != 0;

                String subject = cursor.getString(cursor.getColumnIndex(DBTables.TAppointment.SUBJECT));
                String description = cursor.getString(cursor.getColumnIndex(DBTables.TAppointment.DESCRIPTION));
                String location = cursor.getString(cursor.getColumnIndex(DBTables.TAppointment.LOCATION));
                String descriptionHTML = cursor.getString(cursor.getColumnIndex(DBTables.TAppointment.DESCRIPTION_HTML));
                String locationMapUrl = cursor.getString(cursor.getColumnIndex(DBTables.TAppointment.LOCATION_MAP_URL));
                // Arguments follow the Appointment constructor's order, not the column order; the
                // id goes eighth, after the all-day flag.
                lstAppointment.add(new Appointment(startDateTime,
                                                   endDateTime,
                                                   recurrenceRule,
                                                   recurrenceType,
                                                   reminder,
                                                   reminderInMins,
                                                   IsAllDayEvent,
                                                   appointmentId,
                                                   imageUrl,
                                                   isAccepted,
                                                   isRead,
                                                   subject,
                                                   description,
                                                   location,
                                                   descriptionHTML,
                                                   locationMapUrl));
            } while (cursor.moveToNext());
        }
        // Closed after the loop in both branches, so the cursor is released even when the table is
        // empty.
        cursor.close();

        return lstAppointment;
    }

    @Override
    public void insertAppointment(List<Appointment> lstAppointment) {
        // One transaction for the whole list, so the rows are committed together instead of one
        // implicit transaction per row; an empty list commits nothing.
        database.beginTransaction();
        for (Appointment a : lstAppointment) {
            // On a uniqueness conflict the clashing row is replaced by this one, so the insert
            // does not fail and the newer values win.
            database.insertWithOnConflict(DBTables.TAppointment.TABLENAME, null, getAppointmentCV(a), SQLiteDatabase.CONFLICT_REPLACE);
        }
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    private ContentValues getAppointmentCV(Appointment a) {
        // Maps every Appointment field, the id included, to its column; the booleans are stored as
        // 1 or 0.
        ContentValues cv = new ContentValues();
        cv.put(DBTables.TAppointment.ID, a.getAppointmentId());
        cv.put(DBTables.TAppointment.START_DATE_TIME, a.getStartDateTime());
        cv.put(DBTables.TAppointment.END_DATE_TIME, a.getEndDateTime());
        cv.put(DBTables.TAppointment.RECURRENCE_RULE, a.getRecurrenceRule());
        cv.put(DBTables.TAppointment.RECURRENCE_TYPE, a.getRecurrenceType());
        cv.put(DBTables.TAppointment.REMINDER, a.getReminder());
        cv.put(DBTables.TAppointment.REMINDER_IN_MINS, a.getReminderInMins());
        cv.put(DBTables.TAppointment.IS_ALL_DAY_EVENT, a.isAllDayEvent());
        cv.put(DBTables.TAppointment.IMAGE_URL, a.getImageUrl());
        cv.put(DBTables.TAppointment.IS_ACCEPTED, a.getIsAccepted());
        cv.put(DBTables.TAppointment.IS_READ, a.isRead());
        cv.put(DBTables.TAppointment.SUBJECT, a.getSubject());
        cv.put(DBTables.TAppointment.DESCRIPTION, a.getDescription());
        cv.put(DBTables.TAppointment.LOCATION, a.getLocation());
        cv.put(DBTables.TAppointment.DESCRIPTION_HTML, a.getDescriptionHTML());
        cv.put(DBTables.TAppointment.LOCATION_MAP_URL, a.getLocationMapUrl());
        return cv;
    }

    @Override
    public void updateAppointment(Appointment a) {
        database.beginTransaction();
        // Matches on the id only; the values carry the same id, so the key is rewritten unchanged.
        // No matching row means nothing changes and no error is raised.
        database.update(DBTables.TAppointment.TABLENAME, getAppointmentCV(a), DBTables.TAppointment.ID + "=?", new String[] {String.valueOf(a.getAppointmentId())});
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    @Override
    public void deleteAppointment(int appointmentId) {
        database.beginTransaction();
        // Deleting an id that is not stored removes nothing and raises no error.
        database.delete(DBTables.TAppointment.TABLENAME, DBTables.TAppointment.ID + "=?", new String[]{String.valueOf(appointmentId)});
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    @Override
    public int getPendingAppointmentsCount() {
        int amount = 0;
        // count(*) always yields one row, so amount is read even when nothing is unread; only rows
        // stored with IS_READ 0, that is isRead false, are counted.
        Cursor cursor = database.query(DBTables.TAppointment.TABLENAME, new String[] {"count(*) AS amount"}, DBTables.TAppointment.IS_READ + "=?", new String[] {"0"}, null, null, null);
        if (cursor.moveToFirst()) {
            amount = cursor.getInt(0);
        }
        cursor.close();
        return amount;
    }

    @Override
    public void deleteAllAppointments() {
        database.beginTransaction();
        // A null where clause deletes every row of the table in one statement.
        database.delete(DBTables.TAppointment.TABLENAME, null, null);
        database.setTransactionSuccessful();
        database.endTransaction();
    }
}
