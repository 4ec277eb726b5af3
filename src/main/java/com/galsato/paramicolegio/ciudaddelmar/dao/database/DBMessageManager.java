/*
 * Reads and writes messages in the SQLite Message table, through one lazily created shared
 * instance that opens its database handle via DBHelper when it is built. getMessageCV flattens a
 * Message into a row, and getAllMessages rebuilds Message objects from the rows. The text and its
 * optional URL share one column, joined with the "__firma__" marker on write and split on it again
 * on read. Each write method wraps its statement in a transaction. Rows are keyed by messageId, so
 * inserting a message with an existing id replaces the old row.
 */
package com.galsato.paramicolegio.ciudaddelmar.dao.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galsato.paramicolegio.ciudaddelmar.dao.model.MessageDAO;
import com.galsato.paramicolegio.ciudaddelmar.model.Message;

import java.util.ArrayList;
import java.util.List;

public class DBMessageManager implements MessageDAO {
    /**
     * Opened once in the constructor and shared by every method of the single instance; nothing
     * here closes it.
     */
    private SQLiteDatabase database;
    private static DBMessageManager instance;
    private Context context;

    private DBMessageManager(Context context) {
        database = DBHelper.getInstance(context).open(context);
    }

    private static final String TAG = DBMessageManager.class.getSimpleName();

    /**
     * The first call builds the instance, and the context passed on later calls is ignored.
     */
    public static DBMessageManager getInstance(Context context) {
        if (instance == null)
            instance = new DBMessageManager(context);
        return instance;
    }

    @Override
    public List<Message> getAllMessages() {
        List<Message> messages = new ArrayList<>();
        // Null columns, selection and ordering read every column of every row in whatever order
        // SQLite returns them.
        Cursor c = database.query(DBTables.TMessage.TABLENAME,
                null, null, null, null, null, null);
        // moveToFirst is false on an empty table, so an empty list is returned.
        if (c.moveToFirst()) {
            do {
                // The URL defaults to an empty string, so a message stored without the marker gets
                // "" rather than null, which getMessageCV relies on when it calls isEmpty.
                String AppMobileMessage, AppMobileMessageURL = "";
                // The id column is declared VARCHAR, so it is read as a string and parsed; a
                // non-numeric id would throw NumberFormatException.
                int messageID = Integer.parseInt(
                        c.getString(c.getColumnIndex(DBTables.TMessage.ID)));
                String MessageDateTime = c.getString(c.getColumnIndex(DBTables.TMessage.DATE_TIME));
                boolean IsRead = (c.getInt(c.getColumnIndex(DBTables.TMessage.IS_READ)) != 0);
                String ImageUrl = c.getString(c.getColumnIndex(DBTables.TMessage.IMAGE_URL));
                String Title = c.getString(c.getColumnIndex(DBTables.TMessage.TITLE));
                AppMobileMessage = c.getString(c.getColumnIndex(DBTables.TMessage.APP_MOBILE_MESSAGE));
                // The stored text may carry a URL appended after the "__firma__" marker
                if (AppMobileMessage.contains("__firma__")) {
                    // For example, "Hi__firma__u" splits into ["Hi", "u"], giving text "Hi" and
                    // URL "u".
                    String[] AppMobileMessageArray = AppMobileMessage.split("__firma__");
                    AppMobileMessage = AppMobileMessageArray[0];
                    AppMobileMessageURL = AppMobileMessageArray[1];
                }
                Message m = new Message(messageID,
                        MessageDateTime,
                        IsRead,
                        ImageUrl,
                        Title,
                        AppMobileMessage,
                        AppMobileMessageURL);
                // Adding message to list
                messages.add(m);
            } while (c.moveToNext());
        }
        c.close();
        return messages;

    }

    @Override
    public void insertMessages(List<Message> messages) {
        // One transaction covers the whole batch. CONFLICT_REPLACE on the messageId key means an
        // incoming message overwrites any stored row with the same id, including its IsRead flag.
        database.beginTransaction();
        for (Message m : messages)
            database.insertWithOnConflict(DBTables.TMessage.TABLENAME, null,
                    getMessageCV(m), SQLiteDatabase.CONFLICT_REPLACE);
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * IsRead is stored as 1 or 0. The marker and URL are appended only when the URL is non-empty,
     * which mirrors the split in getAllMessages. The URL must not be null.
     */
    private ContentValues getMessageCV(Message message) {
        ContentValues cvMessage = new ContentValues();
        cvMessage.put(DBTables.TMessage.ID, message.getMessageId());
        cvMessage.put(DBTables.TMessage.DATE_TIME, message.getMessageDateTime());
        cvMessage.put(DBTables.TMessage.IS_READ, (message.isRead()) ? 1 : 0);
        cvMessage.put(DBTables.TMessage.IMAGE_URL, message.getImageUrl());
        cvMessage.put(DBTables.TMessage.TITLE, message.getTitle());
        if (!message.getAppMobileMessageURL().isEmpty()) {
            cvMessage.put(DBTables.TMessage.APP_MOBILE_MESSAGE,
                    message.getAppMobileMessage() + "__firma__" + message.getAppMobileMessageURL());
        } else {
            cvMessage.put(DBTables.TMessage.APP_MOBILE_MESSAGE, message.getAppMobileMessage());
        }
        return cvMessage;
    }

    @Override
    public void updateMessage(Message message) {
        database.beginTransaction();
        // Matches on messageId and rewrites every column. If no row has that id, nothing changes
        // and nothing is inserted.
        database.update(DBTables.TMessage.TABLENAME, getMessageCV(message),
                DBTables.TMessage.ID + "=?", new String[]
                        {String.valueOf(message.getMessageId())});
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    @Override
    public void deleteMessage(int id) {
        database.beginTransaction();
        database.delete(DBTables.TMessage.TABLENAME, DBTables.TMessage.ID + "=?",
                new String[]{String.valueOf(id)});
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    @Override
    public int getPendingMessagesCount() {
        int amount = 0;
        // Counts rows whose IsRead is 0. count(*) always yields exactly one row, so column 0 holds
        // the total and the default of 0 only guards the cursor.
        Cursor c = database.query(DBTables.TMessage.TABLENAME,
                new String[]{"count(*) AS amount"}, DBTables.TMessage.IS_READ + "=?",
                new String[]{"0"}, null, null, null);
        if (c.moveToFirst())
            amount = c.getInt(0);
        c.close();
        return amount;
    }

    @Override
    public void deleteAllMessages() {
        database.beginTransaction();
        // A null where clause deletes every row in the table.
        database.delete(DBTables.TMessage.TABLENAME, null, null);
        database.setTransactionSuccessful();
        database.endTransaction();
    }
}
