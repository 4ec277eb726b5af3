/*
 * Single SQLiteOpenHelper for the app's database file: it runs the five table-creation statements
 * on first use, adds one column when moving from version 1 to 2, and caches one writable
 * connection that the managers share.
 */
package com.galsato.paramicolegio.ciudaddelmar.dao.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

    private static DBHelper dbHelper;

    private static final String DB_PATH = "/data/data/com.galsato.paramicolegio.ciudaddelmar/databases/";
    private static final String DB_NAME = "ciudaddelmar_db.sqlite";
    private SQLiteDatabase database;
    private Context context;
    private static final int DB_VERSION = 2;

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

    public SQLiteDatabase open(Context context) {
        if (database == null) {

            // Cached until close, so repeated calls return the same connection object.
            database = getInstance(context).getWritableDatabase();
        }
        return database;
    }

    @Override
    public void close() {
        if (database != null) {

            database.close();
            // Cleared so the next open call reopens the database.
            database = null;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        if (db.isReadOnly()) {
            db = getWritableDatabase();
        }

        db.execSQL(DBTables.TUser.CREATETABLE);
        db.execSQL(DBTables.TMessage.CREATETABLE);
        db.execSQL(DBTables.TAppointment.CREATETABLE);
        db.execSQL(DBTables.TDocument.CREATETABLE);
        db.execSQL(DBTables.TDocumentLocal.CREATETABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the step from 1 to 2 is handled; rows that existed before get NULL in the new
        // column, and other version pairs change nothing.
        if (oldVersion == 1 && newVersion == 2) {
            db.execSQL("ALTER TABLE Document ADD COLUMN order_insert INTEGER");
        }
    }
}
