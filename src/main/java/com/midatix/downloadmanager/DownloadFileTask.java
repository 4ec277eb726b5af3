package com.midatix.downloadmanager;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Log;

import com.midatix.downloadmanager.database.DBDownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Clase de ayuda para la descarga de ficheros en segundo plano de manera asíncrona.
 */
public class DownloadFileTask extends AsyncTask<String, Integer, String> {
    private static final String TAG = DownloadFileTask.class.getSimpleName();

    private String url;
    private DownloadFileCallback callback;
    private Context context;
    private long downloadId;
    private String dirName;
    private File file;
    private DBDownloadManager dbDownloadManager;
    private String fileName;

    /**
     * Evita que la aplicación se suspenda durante la descara 8en segundo plano). Se controla
     * desde el método onPreExecute() y onPostExecute(), u onCancelled() si se cancela
     */
    private PowerManager.WakeLock mWakeLock;

    /**
     * Le pasamos el contexto de la actividad que llama para obtener los ficheros de archivo
     * internos, o la preferencia seleccionada por dirName. También necesitamos la URL de descarga
     * y un identificador objeto con el formato.
     *
     * @param context      Contexto de donde lo llamamos.
     * @param url          URL de descarga del fichero.
     * @param callback Interfaz con la que comunicaremos el resultado.
     * @param downloadId       Objeto para el identificador.
     */
    public DownloadFileTask(Context context, DownloadFileCallback callback, long downloadId, String url) {
        // The file name defaults to the last URL segment, so .../docs/a.pdf gives a.pdf. split
        // drops a trailing slash, so .../docs/ gives docs.
        this(context, callback, downloadId, url, url.split("/")[url.split("/").length - 1]);
    }

    public DownloadFileTask(Context context, DownloadFileCallback callback, long downloadId, String url, String fileName) {
        this.context = context;
        this.callback = callback;
        this.downloadId = downloadId;
        this.url = url;
        // The same default applies when fileName is passed as null.
        this.fileName = fileName == null ? url.split("/")[url.split("/").length - 1] : fileName;
        dbDownloadManager = DBDownloadManager.getInstance(context);
    }

    /**
     * Establecemos el nombre del nuevo directorio donde se guardará, si no se establece usará el
     * por defecto para la app. Si la carpeta no existe, la creará de manera autoámtica.
     *
     * @param dirName Nombre del directorio completo donde guardará el fichero.
     */
    public void setDirName(String dirName) {
        this.dirName = dirName;
    }

    /**
     * Obtenemos el WakeLock antes de iniciar la descarga del fichero.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Obtenemos el wakelock evitar que el dispositivo se suspenda, por si descarga un fichero
        // muy grande.
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen may turn off. It is released
        // in onPostExecute, or in onCancelled.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                getClass().getName());
        mWakeLock.acquire();
    }

    /**
     * Descarga el fichero en segundo plano, para posteriormente pasarle la información al
     * controlador por onPostExecute para que lo gestione.
     * @param strings Parámetros, nuestro caso no se necesitan.
     * @return El resultado obtenido.
     */
    @Override
    protected String doInBackground(String... strings) {
        // Comprobamos si el fichero existe por el caché y lo emitimos
        String filePath = dbDownloadManager.getLocalPath(url);
        // A path already recorded for this URL is returned without touching the network, and
        // onPostExecute records it again.
        if (filePath != null && !filePath.isEmpty())
            return filePath;

        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        try {
            // Declaramos la conexión HTTP y nos conectamos
            URL urlBase = new URL(url);
            connection = (HttpURLConnection) urlBase.openConnection();
            connection.connect();

            // Se comprueba si la conexión devuelve una 200, si no devolvemos error.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;

            // Obtenemos la longitud total del fichero, ya que la necesitaremos para el progreso
            int fileLength = connection.getContentLength();

            // Flujo de entrada desde la red
            input = connection.getInputStream();

            // Abrimos el fichero para guardar los datos en local
            file = getStorageDir();
            // Refuses names that resolve outside the storage directory, such as ../x, and also
            // null or empty names. The download then fails.
            if (file != null && isInsideDir(file, fileName)) {
                output = new FileOutputStream(file.getAbsolutePath() + "/" + fileName);
            } else {
                return null;
            }

            Log.d(TAG, "Ubicacion del fichero: " + file.getAbsolutePath() + "/" + fileName);

            // total is a long so that total * 100 cannot overflow, which an int would do for files
            // above about 21 MB.
            byte data[] = new byte[4096];
            long total = 0;
            int count;

            // Bucle para la descarga, si se produce una cancelación salimos del bucle
            while ((count = input.read(data)) != -1) {
                // Si la descarga se canceló devolvemos error
                if (isCancelled()) {
                    // A cancelled task ends with null. The finally block still closes both streams
                    // and disconnects.
                    input.close();
                    return null;
                }
                // Sumamos la cantidad total llevada y si la longitud del fichero es mayor que 0
                // Mostramos el progreso.
                total += count;
                // getContentLength() is -1 when the size is unknown, so no progress is published
                // then. For example, 2,048 of 8,192 bytes gives 25.
                if (fileLength > 0)
                    publishProgress((int) (total * 100 / fileLength));
                // Escribimos en el fichero lo leído del flujo de datos
                output.write(data, 0, count);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error en la descarga, devuelvo error");
            return null;
        } finally {
            // Close errors are ignored, so a loop that finished reading still returns the path.
            try {
                // Cerramos el flujo de datos y el flujo de datos desde la red
                if (output != null) {
                    output.close();
                }
                if (input != null) {
                    input.close();
                }
            } catch (IOException ignored) {
            }
            // Cerramos la conexión
            if (connection != null) {
                connection.disconnect();
            }
        }

        if (file == null)
            return null;

        return file.getAbsolutePath() + "/" + fileName;
    }

    /**
     * A cancelled task ends here instead of in onPostExecute: the wake lock is released and the
     * download is reported as failed.
     */
    @Override
    protected void onCancelled(String result) {
        mWakeLock.release();
        callback.onFileDownloadError(downloadId);
    }

    /**
     * Mostramos el progreso al usuario en un porcentaje
     * @param progress Información del progreso, en este caso, lo descargado.
     */
    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        Log.d(TAG, "Bajando fichero: " + progress[0] + "%");
        callback.onFileDownloadingProgress(downloadId, progress[0]);
    }

    /**
     * Se ejecuta una vez la descarga ha finalizado, quitamos el WakeLock, guardamos la ruta en la
     * base de datos si la descarga fue correcta e informamos del resultado.
     * @param result Ruta local del fichero o null si hubo un error
     */
    @Override
    protected void onPostExecute(String result) {
        // Released on every result, success or failure, to balance the acquire in onPreExecute.
        mWakeLock.release();
        if (result == null) {
            callback.onFileDownloadError(downloadId);
        } else {
            // Only successful downloads are recorded, keyed by URL, so later tasks for the same
            // URL reuse the path.
            dbDownloadManager.saveFile(url, result);
            callback.onFileDownloaded(downloadId, result);
        }
    }

    /* Métodos para obtener el directorio del almacenamiento */

    /**
     * Comprueba que el fichero con el nombre indicado queda dentro del directorio.
     */
    private boolean isInsideDir(File dir, String name) throws IOException {
        if (name == null || name.isEmpty())
            return false;
        // Canonical paths resolve .. and symbolic links before the comparison. The trailing
        // separator stops a sibling such as /data/docs2 from matching the base /data/docs.
        String base = dir.getCanonicalPath();
        String target = new File(dir, name).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }

    /* Checks if external storage is available for read and write */
    private boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    public File getStorageDir() {
        File storageDir;
        // Si existe, añadimos la ruta, si no se crea un File con lo que hay en el dirName, que es una ruta
        // complta
        if (dirName == null)
            storageDir = context.getExternalFilesDir("Documents/" + context.getString(R.string.app_name));
        else
            storageDir = new File(dirName);

        // mkdirs() also returns false when the directory already exists, so this log alone does
        // not mean the directory is missing.
        if (!storageDir.mkdirs())
            Log.e(TAG, "Directory not created");

        return storageDir;
    }

}
