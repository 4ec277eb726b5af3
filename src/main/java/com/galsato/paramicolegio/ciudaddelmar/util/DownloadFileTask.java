/*
 * Downloads a URL into a named file on an AsyncTask and reports progress, completion or failure to
 * a DownloadFileTaskListener. download starts at most one inner DownloadTask per instance, and
 * cancel stops it, drops the reference and reports the cancellation. The inner task writes to the
 * public Downloads folder when external storage is mounted, otherwise to the app's private files
 * directory. Its main-thread callbacks forward to the listener.
 */
package com.galsato.paramicolegio.ciudaddelmar.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.galsato.paramicolegio.ciudaddelmar.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class DownloadFileTask {

    private static final String TAG = DownloadFileTask.class.getSimpleName();

    /**
     * Null until download runs and again after cancel; while it is held, further download calls
     * are ignored.
     */
    private DownloadTask downloadTask;
    private DownloadFileTaskListener listener;
    private String url, fileName;
    private Context context;

    public DownloadFileTask(DownloadFileTaskListener listener, String url, String fileName, Context context) {
        this.listener = listener;
        this.url = url;
        this.fileName = fileName;
        this.context = context;
    }

    /**
     * Calls after a finished download also do nothing, because only cancel clears the reference.
     */
    public void download() {
        if (this.downloadTask == null) {
            this.downloadTask = new DownloadTask();
            this.downloadTask.execute();
        }
    }

    /**
     * cancel(true) may interrupt the worker, and the read loop also checks isCancelled. The
     * listener is told here because a cancelled AsyncTask skips onPostExecute.
     */
    public void cancel() {
        if (this.downloadTask != null && !this.downloadTask.isCancelled()) {
            this.downloadTask.cancel(true);
            this.downloadTask = null;

            this.listener.onDownloadCancel(this.context.getString(R.string.download_cancelled));
        }
    }

    /**
     * False before download, after cancel, and once the task reaches FINISHED.
     */
    public boolean isDownloading() {
        return this.downloadTask == null ? false : this.downloadTask.getStatus() == AsyncTask.Status.RUNNING;
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount falls back to internal storage.
     */
    private boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            return true;
        }
        return false;
    }

    /**
     * Returns null only when the chosen directory is null; the file itself is created later by
     * FileOutputStream.
     */
    private File getDestinationFile() {
        File dir;
        if (isExternalStorageWritable()) {
            dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        } else {
            dir = context.getFilesDir();
        }

        return dir != null ? new File(dir.getAbsolutePath() + "/" + fileName) : null;
    }

    /**
     * All three arrive on the main thread; onDownloadCancel also tells of a failed download.
     */
    public interface DownloadFileTaskListener {

        void onProgressUpdate(int progress);

        void onDownloadFinish(String pathToFile);

        void onDownloadCancel(String errorMsg);

    }

    /**
     * The result is the absolute path on success, or null after any error.
     */
    private class DownloadTask extends AsyncTask<Void, Integer, String> {

        private String path;
        // Set by doInBackground; onPostExecute hands it to the listener on the main thread.
        private String error;

        @Override
        protected String doInBackground(Void... params) {
            InputStream input = null;
            OutputStream output = null;
            try {
                URL urlToFile = new URL(url);
                URLConnection conexion = urlToFile.openConnection();
                // This connection is used only for the content length, which is -1 when the server
                // sends none; the bytes come from a second stream opened by openStream.
                conexion.connect();
                // this will be useful so that you can show a tipical 0-100% progress bar
                int fileLength = conexion.getContentLength();

                // download the file
                input = new BufferedInputStream(urlToFile.openStream(), 8192);

                //create file in device
                File dest = getDestinationFile();
                if (dest == null) {
                    error = "Error creando fichero en dispositivo";
                    return null;
                }

                Log.d(TAG, dest.getAbsolutePath());

                output = new FileOutputStream(dest);

                byte data[] = new byte[1024];
                long total = 0;
                int count;
                // A cancelled download stops reading at the next chunk.
                while (!isCancelled() && (count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress; an unknown length (-1) publishes none
                    if (!isCancelled() && fileLength > 0) {
                        // Example: 512 of 2048 bytes gives 512 * 100 / 2048 = 25; total is a long,
                        // so the multiply does not overflow on large files.
                        publishProgress((int) (total * 100 / fileLength));
                    }
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();

                return dest.getAbsolutePath();
            } catch (MalformedURLException e) {
                e.printStackTrace();
                // Both catches set the same message, which onPostExecute passes to
                // onDownloadCancel.
                error = "Error descargando " + fileName;
            } catch (IOException e) {
                e.printStackTrace();
                error = "Error descargando " + fileName;
            } finally {
                // Closes what an error or an early return left open; closing twice does nothing.
                try {
                    if (output != null) output.close();
                    if (input != null) input.close();
                } catch (IOException ignored) {
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String pathToFile) {
            // Null means an error, which is reported instead of the finish.
            if (pathToFile != null)
                listener.onDownloadFinish(pathToFile);
            else if (error != null)
                listener.onDownloadCancel(error);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Each publishProgress call sends a single value, so index 0 holds it.
            listener.onProgressUpdate(progress[0]);
        }
    }
}
