package com.galsato.paramicolegio.ciudaddelmar.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.InputStream;

/**
 * Turns the Uri returned by a file or image picker into a path on disk. Callers build a
 * File from the result at once, so this never returns null.
 */
public class MediaUtility {

    private static final String TAG = MediaUtility.class.getSimpleName();

    /**
     * file:// (or a bare path) gives its own path; a content Uri gives its _data column when the
     * file can be read there. Anything else is copied into the cache dir and that copy's path is
     * returned ("" if even the copy fails).
     */
    public static String getPath(Context context, Uri uri) {
        String scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return uri.getPath() != null ? uri.getPath() : "";
        }

        String path = queryDataColumn(context, uri);
        if (path != null && new File(path).canRead()) {
            return path;
        }

        return copyToCache(context, uri);
    }

    private static String queryDataColumn(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (Exception e) {
            // Providers without a _data column throw here; the copy below covers them.
            Log.d(TAG, "Sin columna _data para " + uri);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Copies the content to cacheDir/picked/<time>_<display name>.
     */
    private static String copyToCache(Context context, Uri uri) {
        InputStream in = null;
        try {
            File dir = new File(context.getCacheDir(), "picked");
            dir.mkdirs();
            File file = new File(dir, System.currentTimeMillis() + "_" + getDisplayName(context, uri));
            in = context.getContentResolver().openInputStream(uri);
            FileUtils.copyInputStreamToFile(in, file);
            return file.getAbsolutePath();
        } catch (Exception e) {
            Log.e(TAG, "Error copiando " + uri + ": " + e.getMessage());
            return "";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    private static String getDisplayName(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                // Keeps only the last path segment, so the name cannot leave the folder.
                return new File(cursor.getString(0)).getName();
            }
        } catch (Exception e) {
            Log.d(TAG, "Sin nombre para " + uri);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return "file";
    }
}
