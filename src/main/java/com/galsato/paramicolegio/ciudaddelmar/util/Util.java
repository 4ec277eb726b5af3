package com.galsato.paramicolegio.ciudaddelmar.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Static helpers: the device id sent with every request, and the picture files, camera and
 * gallery intents used by the chat.
 */
public class Util {

    private static final String TAG = Util.class.getSimpleName();

    /**
     * Request codes checked by the chat screens in onActivityResult.
     */
    public static final int REQUEST_CODE_CAMERA = 992;
    public static final int REQUEST_CODE_GALLERY = 993;

    /**
     * Longest side, in pixels, of the bitmaps decoded for upload.
     */
    private static final int MAX_IMAGE_SIZE = 1024;

    private static final String PREF_UNIQUE_ID = "unique_device_id";

    /**
     * ANDROID_ID when the system has one; otherwise a random id generated once and kept in the
     * default preferences. Never null.
     */
    public static String getUniqueId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id != null && !id.isEmpty()) {
            return id;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        id = prefs.getString(PREF_UNIQUE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(PREF_UNIQUE_ID, id).commit();
        }
        return id;
    }

    /**
     * Creates a new, empty JPEG file with a time-stamped name in the app's external pictures
     * folder (internal storage when there is none), under the given folder name.
     */
    public static File createExternalFile(Context context, String folderName) {
        File root = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (root == null) {
            root = context.getFilesDir();
        }
        File dir = new File(root, folderName);
        dir.mkdirs();

        String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".jpg";
        File file = new File(dir, name);
        try {
            file.createNewFile();
        } catch (IOException e) {
            Log.e(TAG, "Error creando fichero " + file.getAbsolutePath());
        }
        return file;
    }

    /**
     * Opens the camera writing into a new file; the result comes back with request code 992.
     *
     * @return file:// Uri of the photo to be taken
     */
    public static Uri openIntentCamera(Activity activity, String folderName) {
        File file = createExternalFile(activity, folderName);
        Uri uri = Uri.fromFile(file);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        activity.startActivityForResult(intent, REQUEST_CODE_CAMERA);

        return uri;
    }

    /**
     * Opens an image picker inside a chooser; the picked Uri comes back with request code 993.
     */
    public static void openIntentGallery(Activity activity, String chooserTitle) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        activity.startActivityForResult(Intent.createChooser(intent, chooserTitle), REQUEST_CODE_GALLERY);
    }

    /**
     * Decodes the photo left by the camera, scaled down and turned upright as its EXIF says.
     * The Uri may be file:// or a bare path (after a restore).
     */
    public static Bitmap getCamBitmap(Context context, Uri uri) {
        String path = uri.getPath();

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        options.inSampleSize = getSampleSize(options);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return emptyBitmap();
        }

        return rotate(bitmap, getExifRotation(path));
    }

    /**
     * Decodes the picked image through the ContentResolver, scaled down.
     */
    public static Bitmap getGalleryBitmap(Context context, Uri uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream in = openStream(context, uri);
            BitmapFactory.decodeStream(in, null, options);
            in.close();

            options.inSampleSize = getSampleSize(options);
            options.inJustDecodeBounds = false;
            in = openStream(context, uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();

            if (bitmap != null) {
                return bitmap;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error leyendo imagen " + uri + ": " + e.getMessage());
        }
        return emptyBitmap();
    }

    /**
     * Path on disk of the picked Uri, as {@link MediaUtility#getPath(Context, Uri)}.
     */
    public static String getPath(Context context, Uri uri) {
        return MediaUtility.getPath(context, uri);
    }

    private static InputStream openStream(Context context, Uri uri) throws IOException {
        String scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return new FileInputStream(uri.getPath());
        }
        return context.getContentResolver().openInputStream(uri);
    }

    /**
     * Power of two that brings the longest side down to MAX_IMAGE_SIZE or less. E.g. 4000x3000
     * gives 4 (1000x750).
     */
    private static int getSampleSize(BitmapFactory.Options options) {
        int sampleSize = 1;
        int longest = Math.max(options.outWidth, options.outHeight);
        while (longest / sampleSize > MAX_IMAGE_SIZE) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    private static int getExifRotation(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) return 90;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_180) return 180;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_270) return 270;
        } catch (IOException e) {
            Log.d(TAG, "Sin EXIF en " + path);
        }
        return 0;
    }

    private static Bitmap rotate(Bitmap bitmap, int degrees) {
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Callers compress the result at once, so a failed decode gives a 1x1 bitmap instead of
     * null.
     */
    private static Bitmap emptyBitmap() {
        return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    }
}
