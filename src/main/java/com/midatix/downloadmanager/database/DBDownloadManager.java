/*
 * Keeps one lazily created instance that records, for each remote url, the local path it was saved
 * to. saveFile writes that mapping, getLocalPath reads it back or gives null, and eraseDatabase
 * clears every row. All three share the single database handle opened when the instance is built.
 */
package com.midatix.downloadmanager.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.midatix.downloadmanager.database.DBTables.TDownloadedPath;

public class DBDownloadManager {
    private static DBDownloadManager instance;
    private SQLiteDatabase database;
    private Context context;

    private DBDownloadManager(Context context) {
        database = DBHelper.getInstance(context).open(context);
    }

    public static DBDownloadManager getInstance(Context context) {
        // Only the first call's context opens the database; contexts passed on later calls are
        // ignored.
        if(instance == null) instance = new DBDownloadManager(context);
        return instance;
    }

    public void saveFile(String remoteUrl, String localPath) {
        database.beginTransaction();

        // The url carries no unique key, so its earlier row is deleted first and each url keeps
        // one row, with the latest path.
        database.delete(TDownloadedPath.TABLENAME, TDownloadedPath.REMOTE_URL + "=?", new String[] {remoteUrl});
        // The id column is left out, so SQLite assigns a fresh row id and CONFLICT_REPLACE finds
        // no key to clash on.
        database.insertWithOnConflict(TDownloadedPath.TABLENAME,
            null,
            getDownloadPathCV(remoteUrl, localPath),
            SQLiteDatabase.CONFLICT_REPLACE);

        // Marking success before endTransaction commits the delete and insert together; without it
        // endTransaction rolls both back.
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    public void eraseDatabase() {
        database.beginTransaction();
        database.delete(TDownloadedPath.TABLENAME, null, null);
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    public String getLocalPath(String url) {
        String path = null;
        // The limit "1" returns at most one row, and a url with no row leaves path null.
        Cursor c = database.query(TDownloadedPath.TABLENAME,
            new String[]{TDownloadedPath.LOCAL_PATH},
            TDownloadedPath.REMOTE_URL + "=?",
            new String[] {url},
            null,
            null,
            null,
            "1");
        if(c.moveToFirst()) {
            path = c.getString(c.getColumnIndex(TDownloadedPath.LOCAL_PATH));
        }
        c.close();

        return path;
    }

    private ContentValues getDownloadPathCV(String remoteUrl, String localPath) {
        ContentValues cv = new ContentValues();
        cv.put(DBTables.TDownloadedPath.REMOTE_URL, remoteUrl);
        cv.put(DBTables.TDownloadedPath.LOCAL_PATH, localPath);
        return cv;
    }
}
