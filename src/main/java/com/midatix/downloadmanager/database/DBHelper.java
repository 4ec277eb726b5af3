/*
 * Shares one SQLiteOpenHelper through getInstance and caches its writable database in open. The
 * schema is the single downloaded-path table, created when the database is first opened.
 */
package com.midatix.downloadmanager.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.midatix.downloadmanager.database.DBTables.TDownloadedPath;

/**
 * Singleton owning the download manager's own database, with the table of downloaded paths.
 */
public class DBHelper extends SQLiteOpenHelper {

    private static DBHelper dbHelper;

    private static final String DB_NAME = "downloadmanager_db.sqlite";
    private static final int DB_VERSION = 1;
    private SQLiteDatabase database;

    public static DBHelper getInstance(Context context) {
        if (dbHelper == null) {
            // Built from the first caller's context; contexts passed in later calls are not used.
            dbHelper = new DBHelper(context);
        }
        return dbHelper;
    }

    private DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public SQLiteDatabase open(Context context) {
        if (database == null) {
            // Opened once and then reused by every later open call.
            database = getInstance(context).getWritableDatabase();
        }
        return database;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(TDownloadedPath.CREATETABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table and recreates it empty, so stored paths are lost.
        db.execSQL(TDownloadedPath.DROPTABLE);
        onCreate(db);
    }
}
