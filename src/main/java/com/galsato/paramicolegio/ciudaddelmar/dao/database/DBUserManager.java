/*
 * Keeps the app's current user as a row in the Profile table, through one lazily created shared
 * instance that opens the database via DBHelper. setCurrentUser inserts a row, getCurrentUser
 * reads back the first row it finds, and deleteUser removes a row by id. Storing a user does not
 * clear earlier rows, so a different user only becomes visible to getCurrentUser once the old row
 * has been deleted.
 */
package com.galsato.paramicolegio.ciudaddelmar.dao.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galsato.paramicolegio.ciudaddelmar.dao.model.UserDAO;
import com.galsato.paramicolegio.ciudaddelmar.model.User;

public class DBUserManager implements UserDAO {

    private SQLiteDatabase database;
    private static DBUserManager instance;
    private Context context;

    private DBUserManager(Context context) {
        database = DBHelper.getInstance(context).open(context);
    }

    /**
     * The first call builds the instance, and the context passed on later calls is ignored.
     */
    public static DBUserManager getInstance(Context context) {
        if (instance == null)
            instance = new DBUserManager(context);
        return instance;
    }

    @Override
    public void deleteUser(String id) {
        // A single delete statement is atomic on its own, so it needs no explicit transaction.
        database.delete(DBTables.TUser.TABLENAME, DBTables.TUser.ID + "=?",
                new String[]{id});
    }

    @Override
    public User getCurrentUser() {
        User user = null;
        Cursor c = database.query(DBTables.TUser.TABLENAME, null,
                null, null, null, null, null);
        // Returns null when the table is empty.
        if (c.moveToFirst()) {
            String id = c.getString(c.getColumnIndex(DBTables.TUser.ID));
            String receiverID = c.getString(c.getColumnIndex(DBTables.TUser.RECEIVER_ID));
            String name = c.getString(c.getColumnIndex(DBTables.TUser.NAME));
            String surname = c.getString(c.getColumnIndex(DBTables.TUser.SURNAME));
            String phone = c.getString(c.getColumnIndex(DBTables.TUser.PHONE));
            String mail = c.getString(c.getColumnIndex(DBTables.TUser.EMAIL));

            // ReceiverId comes back as text from its VARCHAR column; a null or non-numeric value
            // would throw here.
            user = new User(id, Integer.valueOf(receiverID), name, surname, phone, mail);
        }
        c.close();
        return user;
    }

    @Override
    public void setCurrentUser(User u) {
        database.beginTransaction();
        // A plain insert: if a row with the same UserId already exists, SQLiteDatabase.insert
        // returns -1 and leaves the stored row unchanged.
        database.insert(DBTables.TUser.TABLENAME, null, getUserCV(u));
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    public ContentValues getUserCV(User u) {
        ContentValues cvUser = new ContentValues();
        cvUser.put(DBTables.TUser.ID, u.getUserId());
        cvUser.put(DBTables.TUser.RECEIVER_ID, u.getReceiverId());
        cvUser.put(DBTables.TUser.NAME, u.getName());
        cvUser.put(DBTables.TUser.SURNAME, u.getSurname());
        cvUser.put(DBTables.TUser.PHONE, u.getPhone());
        cvUser.put(DBTables.TUser.EMAIL, u.getEmail());
        return cvUser;
    }

}
