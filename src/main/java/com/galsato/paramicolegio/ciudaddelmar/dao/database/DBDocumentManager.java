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

/**
 * Single shared instance over the Document and DocumentLocal tables. The first context passed to
 * getInstance wins.
 */
public class DBDocumentManager implements DocumentDAO {

    private static final String TAG = DBDocumentManager.class.getSimpleName();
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

        Cursor cursor = database.query("Document", null, "FileFolder=?", new String[] {folder}, null, null, "order_insert ASC");
        if (cursor.moveToFirst()) {
            do {
                int id = cursor.getInt(cursor.getColumnIndex("DocumentId"));
                String name = cursor.getString(cursor.getColumnIndex("Name"));
                int size = cursor.getInt(cursor.getColumnIndex("SizeInKB"));
                String dateModified = cursor.getString(cursor.getColumnIndex("ModifiedDateTime"));
                String dateUploaded = cursor.getString(cursor.getColumnIndex("UploadedDateTime"));
                String folder2 = cursor.getString(cursor.getColumnIndex("FileFolder"));
                String url = cursor.getString(cursor.getColumnIndex("Url"));
                String imageUrl = cursor.getString(cursor.getColumnIndex("FirstPageImageUrl"));
                String localPath = getLocalPath(id);
                lstDocument.add(new Document(id, name, size, dateModified, dateUploaded, folder2, url, imageUrl, localPath));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return lstDocument;
    }

    /**
     * Groups documents by FileFolder. The LinkedHashMap keeps folders in the order their first
     * document appears by order_insert. Example: rows (A,0), (B,1), (A,2) give A:[0,2] then B:[1].
     */
    @Override
    public Map<String, List<Document>> getAllDocuments() {
        Map<String, List<Document>> lstDocumentFolders = new LinkedHashMap<String, List<Document>>();
        Cursor cursor = database.query("Document", null, null, null, null, null, "order_insert ASC");
        if (cursor.moveToFirst()) {
            do {
                int id = cursor.getInt(cursor.getColumnIndex("DocumentId"));
                String name = cursor.getString(cursor.getColumnIndex("Name"));
                int size = cursor.getInt(cursor.getColumnIndex("SizeInKB"));
                String dateModified = cursor.getString(cursor.getColumnIndex("ModifiedDateTime"));
                String dateUploaded = cursor.getString(cursor.getColumnIndex("UploadedDateTime"));
                String folder = cursor.getString(cursor.getColumnIndex("FileFolder"));
                String url = cursor.getString(cursor.getColumnIndex("Url"));
                String imageUrl = cursor.getString(cursor.getColumnIndex("FirstPageImageUrl"));
                String localPath = getLocalPath(id);
                // Creates the folder list on first sight. A null FileFolder becomes a null key.
                if (lstDocumentFolders.get(folder) == null) {
                    lstDocumentFolders.put(folder, new ArrayList<Document>());
                }
                lstDocumentFolders.get(folder).add(new Document(id, name, size, dateModified, dateUploaded, folder, url, imageUrl, localPath));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return lstDocumentFolders;
    }

    /**
     * Returns "" when the document has no DocumentLocal row, meaning no path is recorded.
     */
    private String getLocalPath(int id) {
        String s = "";
        Cursor cursor = database.query("DocumentLocal", null, "DocumentId=?", new String[] {String.valueOf(id)}, null, null, null);
        if (cursor.moveToFirst()) {
            s = cursor.getString(cursor.getColumnIndex("LocalPath"));
        }
        cursor.close();
        return s;
    }

    @Override
    public Document getDocument(int docId) {
        Document doc = null;
        Cursor cursor = database.query("Document", null, "DocumentId=?", new String[] {String.valueOf(docId)}, null, null, null);
        if (cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex("DocumentId"));
            String name = cursor.getString(cursor.getColumnIndex("Name"));
            int size = cursor.getInt(cursor.getColumnIndex("SizeInKB"));
            String dateModified = cursor.getString(cursor.getColumnIndex("ModifiedDateTime"));
            String dateUploaded = cursor.getString(cursor.getColumnIndex("UploadedDateTime"));
            String folder2 = cursor.getString(cursor.getColumnIndex("FileFolder"));
            String url = cursor.getString(cursor.getColumnIndex("Url"));
            String imageUrl = cursor.getString(cursor.getColumnIndex("FirstPageImageUrl"));
            String localPath = getLocalPath(id);
            doc = new Document(id, name, size, dateModified, dateUploaded, folder2, url, imageUrl, localPath);
        }
        cursor.close();
        return doc;
    }

    @Override
    public List<String> getAllDocumentLocal() {
        List<String> lstDocumentLocal = new ArrayList<String>();

        Cursor cursor = database.query("DocumentLocal", null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                int id = cursor.getInt(cursor.getColumnIndex("DocumentId"));
                String path = cursor.getString(cursor.getColumnIndex("LocalPath"));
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
        try {
            for (String s : lstDocumentLocal) {
                database.insertWithOnConflict("DocumentLocal", null, getDocumentLocalCV(s), SQLiteDatabase.CONFLICT_REPLACE);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void insertDocuments(Map<String, List<Document>> lstDocumentFolders) {
        database.beginTransaction();
        int order = 0;
        for (List<Document> docsOfFolder: lstDocumentFolders.values()) {
            for (Document d : docsOfFolder) {
                // An existing DocumentId keeps its old row, including its old order_insert. The
                // counter still advances, so numbering stays unique within this batch.
                database.insertWithOnConflict("Document", null, getDocumentCV(d, order), SQLiteDatabase.CONFLICT_IGNORE);
                order += 1;
            }
        }
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    @Override
    public void updateDocument(Document d) {
        database.beginTransaction();
        database.update("Document", getDocumentCV(d, -1), "DocumentId=?", new String[] {String.valueOf(d.getId())});
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    @Override
    public void deleteDocument(int docId) {
        database.beginTransaction();
        database.delete("Document", "DocumentId=?", new String[]{String.valueOf(docId)});
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    @Override
    public void deleteAllDocuments() {
        database.beginTransaction();
        database.delete("Document", null, null);
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    @Override
    public void saveDocumentOnDisk(int docId, String path) {
        database.beginTransaction();
        database.insertWithOnConflict("DocumentLocal", null, getDocumentLocalCV(docId, path), SQLiteDatabase.CONFLICT_REPLACE);
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    @Override
    public void deleteDocumentFromDisk(int docId) {
        database.beginTransaction();
        database.delete("DocumentLocal", "DocumentId=?", new String[]{String.valueOf(docId)});
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    // A negative order leaves the stored order_insert untouched
    private ContentValues getDocumentCV(Document document, int order) {
        ContentValues cv = new ContentValues();
        cv.put("DocumentId", document.getId());
        cv.put("Name", document.getName());
        cv.put("SizeInKB", document.getSize());
        cv.put("ModifiedDateTime", document.getDateModified());
        cv.put("UploadedDateTime", document.getDateUploaded());
        cv.put("FileFolder", document.getFolder());
        cv.put("Url", document.getUrl());
        if (order >= 0) {
            cv.put("order_insert", order);
        }
        cv.put("FirstPageImageUrl", document.getImageUrl());
        return cv;
    }

    private ContentValues getDocumentLocalCV(int docId, String localPath) {
        ContentValues cv = new ContentValues();
        cv.put("DocumentId", docId);
        cv.put("LocalPath", localPath);
        return cv;
    }

    // Expects entries of the form "documentId@localPath"
    private ContentValues getDocumentLocalCV(String s) {
        ContentValues cv = new ContentValues();
        // An entry without "@" throws ArrayIndexOutOfBoundsException. Only the first "@" separates,
        // so a path may contain "@". Example: "7@a@b" stores id 7 with path "a@b".
        cv.put("DocumentId", s.split("@")[0]);
        cv.put("LocalPath", s.split("@", 2)[1]);
        return cv;
    }
}
