package com.galsato.paramicolegio.ciudaddelmar.dao.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galsato.paramicolegio.ciudaddelmar.dao.model.AppointmentDAO;
import com.galsato.paramicolegio.ciudaddelmar.model.Appointment;

import java.util.ArrayList;
import java.util.List;

/**
 * Single shared instance. It uses the one database handle owned by DBHelper.
 */
public class DBAppointmentManager implements AppointmentDAO {

    private static final String TAG = DBAppointmentManager.class.getSimpleName();
    private static DBAppointmentManager instance;
    private Context context;

    /**
     * All managers receive the same SQLiteDatabase object from DBHelper.open.
     */
    private DBAppointmentManager(Context context) {
        this.database = DBHelper.getInstance(context).open(context);
    }

    /**
     * The first context wins. Later calls return the existing instance and ignore their argument.
     */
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

        Cursor cursor = database.query("Appointment", null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                int appointmentId = cursor.getInt(cursor.getColumnIndex("AppointmentId"));
                String startDateTime = cursor.getString(cursor.getColumnIndex("StartDateTime"));
                String endDateTime = cursor.getString(cursor.getColumnIndex("EndDateTime"));
                String recurrenceRule = cursor.getString(cursor.getColumnIndex("RecurrenceRuleICal"));
                String recurrenceType = cursor.getString(cursor.getColumnIndex("RecurrenceType"));
                String reminder = cursor.getString(cursor.getColumnIndex("Reminder"));
                int reminderInMins = cursor.getInt(cursor.getColumnIndex("ReminderInMins"));
                boolean IsAllDayEvent;
                // Booleans are stored as integers, so any nonzero value counts as true.
                if (cursor.getInt(cursor.getColumnIndex("IsAllDayEvent")) != 0) {
                    IsAllDayEvent = true;
                } else {
                    IsAllDayEvent = false;
                }
                String imageUrl = cursor.getString(cursor.getColumnIndex("ImageUrl"));
                String isAccepted = cursor.getString(cursor.getColumnIndex("IsAccepted"));

                // Same 0/1 encoding as IsAllDayEvent. The pending count depends on unread rows
                // reading back as 0.
                boolean isRead = cursor.getInt(cursor.getColumnIndex("IsRead")) != 0;

                String subject = cursor.getString(cursor.getColumnIndex("Subject"));
                String description = cursor.getString(cursor.getColumnIndex("Description"));
                String location = cursor.getString(cursor.getColumnIndex("Location"));
                String descriptionHTML = cursor.getString(cursor.getColumnIndex("DescriptionHTML"));
                String locationMapUrl = cursor.getString(cursor.getColumnIndex("LocationMapUrl"));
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
        cursor.close();

        return lstAppointment;
    }

    @Override
    public void insertAppointment(List<Appointment> lstAppointment) {
        database.beginTransaction();
        for (Appointment a : lstAppointment) {
            database.insertWithOnConflict("Appointment", null, getAppointmentCV(a), SQLiteDatabase.CONFLICT_REPLACE);
        }
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Builds the full column set, including the key. Booleans are written as 0/1.
     */
    private ContentValues getAppointmentCV(Appointment a) {
        ContentValues cv = new ContentValues();
        cv.put("AppointmentId", a.getAppointmentId());
        cv.put("StartDateTime", a.getStartDateTime());
        cv.put("EndDateTime", a.getEndDateTime());
        cv.put("RecurrenceRuleICal", a.getRecurrenceRule());
        cv.put("RecurrenceType", a.getRecurrenceType());
        cv.put("Reminder", a.getReminder());
        cv.put("ReminderInMins", a.getReminderInMins());
        cv.put("IsAllDayEvent", a.isAllDayEvent());
        cv.put("ImageUrl", a.getImageUrl());
        cv.put("IsAccepted", a.getIsAccepted());
        cv.put("IsRead", a.isRead());
        cv.put("Subject", a.getSubject());
        cv.put("Description", a.getDescription());
        cv.put("Location", a.getLocation());
        cv.put("DescriptionHTML", a.getDescriptionHTML());
        cv.put("LocationMapUrl", a.getLocationMapUrl());
        return cv;
    }

    @Override
    public void updateAppointment(Appointment a) {
        database.beginTransaction();
        database.update("Appointment", getAppointmentCV(a), "AppointmentId=?", new String[] {String.valueOf(a.getAppointmentId())});
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    @Override
    public void deleteAppointment(int appointmentId) {
        database.beginTransaction();
        database.delete("Appointment", "AppointmentId=?", new String[]{String.valueOf(appointmentId)});
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    @Override
    public int getPendingAppointmentsCount() {
        int amount = 0;
        Cursor cursor = database.query("Appointment", new String[] {"count(*) AS amount"}, "IsRead=?", new String[] {"0"}, null, null, null);
        if (cursor.moveToFirst()) {
            amount = cursor.getInt(0);
        }
        cursor.close();
        return amount;
    }

    @Override
    public void deleteAllAppointments() {
        database.beginTransaction();
        database.delete("Appointment", null, null);
        database.setTransactionSuccessful();
        database.endTransaction();
    }
}
