/*
 * Keeps the document list and the on-device copies of documents in two SQLite tables: one holds
 * document metadata with a stored ordering, the other maps a document id to a local file path.
 * Every read that builds a Document looks up the local path with a second query per row, so the
 * two tables are joined in code rather than in SQL. insertDocuments writes the ordering from the
 * map's iteration order and the readers sort by it, which is how folder and document order survive
 * a reload; updates pass a negative order to keep it. Local paths can also be exported and
 * re-imported as "id@path" strings.
 */
package com.galsato.paramicolegio.ciudaddelmar.dao.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galsato.paramicolegio.ciudaddelmar.dao.model.DocumentDAO;
import com.galsato.paramicolegio.ciudaddelmar.model.Document;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DBDocumentManager implements DocumentDAO {

    private static final String TAG = DBDocumentManager.class.getSimpleName();
    /**
     * Single shared instance; only the context of the first getInstance call is used.
     */
    private static DBDocumentManager instance;
    private Context context;

    private DBDocumentManager(Context context) {
        this.database = DBHelper.getInstance(context).open(context);
    }

    public static DBDocumentManager getInstance(Context context) {
        if (instance == null) {
            instance = new DBDocumentManager(context);
        }
        return instance;
    }

    private SQLiteDatabase database;

    @Override
    public List<Document> getDocumentsByFolder(String folder) {
        List<Document> lstDocument = new ArrayList<Document>();

        // Sorted by the stored insert order ascending, so documents come back in the order
        // insertDocuments wrote them; a folder with no rows yields an empty list.
        Cursor cursor = database.query(DBTables.TDocument.TABLENAME, null, DBTables.TDocument.FOLDER + "=?", new String[] {folder}, null, null, DBTables.TDocument.ORDER + " ASC");
        if (cursor.moveToFirst()) {
            do {
                int id = cursor.getInt(cursor.getColumnIndex(DBTables.TDocument.ID));
                String name = cursor.getString(cursor.getColumnIndex(DBTables.TDocument.NAME));
                int size = cursor.getInt(cursor.getColumnIndex(DBTables.TDocument.SIZE));
                String dateModified = cursor.getString(cursor.getColumnIndex(DBTables.TDocument.DATE_MODIFIED));
                String dateUploaded = cursor.getString(cursor.getColumnIndex(DBTables.TDocument.DATE_UPLOADED));
                String fileFolder = cursor.getString(cursor.getColumnIndex(DBTables.TDocument.FOLDER));
                String url = cursor.getString(cursor.getColumnIndex(DBTables.TDocument.URL));
                String imageUrl = cursor.getString(cursor.getColumnIndex(DBTables.TDocument.IMAGE_URL));
                // One extra query per row; a document with no local copy gets an empty path.
                String localPath = getLocalPath(id);
                lstDocument.add(new Document(id, name, size, dateModified, dateUploaded, fileFolder, url, imageUrl, localPath));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return lstDocument;
    }

    @Override
    public Map<String, List<Document>> getAllDocuments() {
        // LinkedHashMap keeps folders in order of their first document by stored order. Example:
        // rows ordered 0 in folder A, 1 in B and 2 in A give A with documents 0 and 2, then B with
        // 1.
        Map<String, List<Document>> lstDocumentFolders = new LinkedHashMap<String, List<Document>>();
        Cursor cursor = database.query(DBTables.TDocument.TABLENAME, null, null, null, null, null, DBTables.TDocument.ORDER + " ASC");
        if (cursor.moveToFirst()) {
            do {
                int id = cursor.getInt(cursor.getColumnIndex(DBTables.TDocument.ID));
                String name = cursor.getString(cursor.getColumnIndex(DBTables.TDocument.NAME));
                int size = cursor.getInt(cursor.getColumnIndex(DBTables.TDocument.SIZE));
                String dateModified = cursor.getString(cursor.getColumnIndex(DBTables.TDocument.DATE_MODIFIED));
                String dateUploaded = cursor.getString(cursor.getColumnIndex(DBTables.TDocument.DATE_UPLOADED));
                String folder = cursor.getString(cursor.getColumnIndex(DBTables.TDocument.FOLDER));
                String url = cursor.getString(cursor.getColumnIndex(DBTables.TDocument.URL));
                String imageUrl = cursor.getString(cursor.getColumnIndex(DBTables.TDocument.IMAGE_URL));
                String localPath = getLocalPath(id);
                // The first document seen for a folder creates its list; later ones append to it.
                if (lstDocumentFolders.get(folder) == null) {
                    lstDocumentFolders.put(folder, new ArrayList<Document>());
                }
                lstDocumentFolders.get(folder).add(new Document(id, name, size, dateModified, dateUploaded, folder, url, imageUrl, localPath));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return lstDocumentFolders;
    }

    private String getLocalPath(int id) {
        String s = "";
        // Looks up the local record by document id; with no record the empty string set above is
        // returned, and if several match only the first is used.
        Cursor cursor = database.query(DBTables.TDocumentLocal.TABLENAME, null, DBTables.TDocumentLocal.ID + "=?", new String[] {String.valueOf(id)}, null, null, null);
        if (cursor.moveToFirst()) {
            s = cursor.getString(cursor.getColumnIndex(DBTables.TDocumentLocal.PATH));
        }
        cursor.close();
        return s;
    }

    @Override
    public Document getDocument(int docId) {
        // Stays null when no document has this id, so callers must check for null.
        Document doc = null;
        Cursor cursor = database.query(DBTables.TDocument.TABLENAME, null, DBTables.TDocument.ID + "=?", new String[] {String.valueOf(docId)}, null, null, null);
        if (cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(DBTables.TDocument.ID));
            String name = cursor.getString(cursor.getColumnIndex(DBTables.TDocument.NAME));
            int size = cursor.getInt(cursor.getColumnIndex(DBTables.TDocument.SIZE));
            String dateModified = cursor.getString(cursor.getColumnIndex(DBTables.TDocument.DATE_MODIFIED));
            String dateUploaded = cursor.getString(cursor.getColumnIndex(DBTables.TDocument.DATE_UPLOADED));
            String fileFolder = cursor.getString(cursor.getColumnIndex(DBTables.TDocument.FOLDER));
            String url = cursor.getString(cursor.getColumnIndex(DBTables.TDocument.URL));
            String imageUrl = cursor.getString(cursor.getColumnIndex(DBTables.TDocument.IMAGE_URL));
            String localPath = getLocalPath(id);
            doc = new Document(id, name, size, dateModified, dateUploaded, fileFolder, url, imageUrl, localPath);
        }
        cursor.close();
        return doc;
    }

    @Override
    public List<String> getAllDocumentLocal() {
        List<String> lstDocumentLocal = new ArrayList<String>();

        Cursor cursor = database.query(DBTables.TDocumentLocal.TABLENAME, null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                int id = cursor.getInt(cursor.getColumnIndex(DBTables.TDocumentLocal.ID));
                String path = cursor.getString(cursor.getColumnIndex(DBTables.TDocumentLocal.PATH));
                // Packs id and path into one string; getDocumentLocalCV(String) splits it back at
                // the first "@", so these strings can be handed to saveAllDocumentLocal to restore
                // the records.
                String s = id + "@" + path;
                lstDocumentLocal.add(s);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return lstDocumentLocal;
    }

    @Override
    public void saveAllDocumentLocal(List<String> lstDocumentLocal) {
        database.beginTransaction();
        // The finally block always ends the transaction; if any entry throws,
        // setTransactionSuccessful is skipped and every entry of this call is rolled back.
        try {
            for (String s : lstDocumentLocal) {
                database.insertWithOnConflict(DBTables.TDocumentLocal.TABLENAME, null, getDocumentLocalCV(s), SQLiteDatabase.CONFLICT_REPLACE);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void insertDocuments(Map<String, List<Document>> lstDocumentFolders) {
        database.beginTransaction();
        // Counts across all folders, not per folder: with A holding two documents and B one, they
        // get orders 0, 1 and 2, which getAllDocuments later reads back in that folder order.
        int order = 0;
        for (List<Document> docsOfFolder: lstDocumentFolders.values()) {
            for (Document d : docsOfFolder) {
                // On a conflict the stored row is kept as is, including its old order; the counter
                // still advances, so later documents keep their relative order.
                database.insertWithOnConflict(DBTables.TDocument.TABLENAME, null, getDocumentCV(d, order), SQLiteDatabase.CONFLICT_IGNORE);
                order += 1;
            }
        }
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    @Override
    public void updateDocument(Document d) {
        database.beginTransaction();
        // Order -1 leaves the stored position alone; the local path is not written here, since it
        // lives in the separate local table.
        database.update(DBTables.TDocument.TABLENAME, getDocumentCV(d, -1), DBTables.TDocument.ID + "=?", new String[] {String.valueOf(d.getId())});
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    @Override
    public void deleteDocument(int docId) {
        database.beginTransaction();
        // Only the metadata row goes; a local path record for this id stays and is picked up again
        // if a document with the same id is inserted later.
        database.delete(DBTables.TDocument.TABLENAME, DBTables.TDocument.ID + "=?", new String[]{String.valueOf(docId)});
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    @Override
    public void deleteAllDocuments() {
        database.beginTransaction();
        // Clears all metadata rows but none of the local path records, so saved local paths
        // reattach to documents reinserted with the same ids.
        database.delete(DBTables.TDocument.TABLENAME, null, null);
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    @Override
    public void saveDocumentOnDisk(int docId, String path) {
        database.beginTransaction();
        // On a conflict the old record is replaced, so saving again for the same document can
        // change its path instead of failing.
        database.insertWithOnConflict(DBTables.TDocumentLocal.TABLENAME, null, getDocumentLocalCV(docId, path), SQLiteDatabase.CONFLICT_REPLACE);
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    @Override
    public void deleteDocumentFromDisk(int docId) {
        database.beginTransaction();
        // Removes only the path record; no file is touched by this method.
        database.delete(DBTables.TDocumentLocal.TABLENAME, DBTables.TDocumentLocal.ID + "=?", new String[]{String.valueOf(docId)});
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    // A negative order leaves the stored order_insert untouched
    private ContentValues getDocumentCV(Document document, int order) {
        ContentValues cv = new ContentValues();
        cv.put(DBTables.TDocument.ID, document.getId());
        cv.put(DBTables.TDocument.NAME, document.getName());
        cv.put(DBTables.TDocument.SIZE, document.getSize());
        cv.put(DBTables.TDocument.DATE_MODIFIED, document.getDateModified());
        cv.put(DBTables.TDocument.DATE_UPLOADED, document.getDateUploaded());
        cv.put(DBTables.TDocument.FOLDER, document.getFolder());
        cv.put(DBTables.TDocument.URL, document.getUrl());
        if (order >= 0) {
            cv.put(DBTables.TDocument.ORDER, order);
        }
        cv.put(DBTables.TDocument.IMAGE_URL, document.getImageUrl());
        return cv;
    }

    private ContentValues getDocumentLocalCV(int docId, String localPath) {
        // Record form used by saveDocumentOnDisk, with the id kept as an int.
        ContentValues cv = new ContentValues();
        cv.put(DBTables.TDocumentLocal.ID, docId);
        cv.put(DBTables.TDocumentLocal.PATH, localPath);
        return cv;
    }

    // Expects entries of the form "documentId@localPath"
    private ContentValues getDocumentLocalCV(String s) {
        ContentValues cv = new ContentValues();
        // An entry without "@" throws ArrayIndexOutOfBoundsException. Only the first "@" separates,
        // so a path may contain "@". Example: "7@a@b" stores id 7 with path "a@b".
        cv.put(DBTables.TDocumentLocal.ID, s.split("@")[0]);
        cv.put(DBTables.TDocumentLocal.PATH, s.split("@", 2)[1]);
        return cv;
    }
}
