package com.midatix.downloadmanager;

import android.content.Context;
import android.os.AsyncTask;

import com.midatix.downloadmanager.database.DBDownloadManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Handler para la descarga de ficheros mediante hilo asíncrono y colas de proceso, para manejar
 * el número de llamadas concurrentes a nuestro servicio de descarga.
 *
 * Para el uso aislado, por ejemplo, un único fichero, simplemente usando el getLocalpathSync y la
 * clase DownloadFileTask es suficiente.
 *
 * Para la descarga de multiples ficheros se usa un mapa con el id y la url.
 */
public class DownloadManager implements DownloadFileCallback{

    /**
     * execute() starts at most this many DownloadFileTask instances. Each completion or failure
     * then starts at most one more.
     */
    private static final int MAX_DOWNLOAD_CONCURRENTS = 4;

    private Context context;
    /**
     * downloadables holds ids not yet started and downloading holds those in flight. An id moves
     * from the first to the second when its task is created.
     */
    private Map<Long, String> downloadables;
    private Map<Long, String> downloading;
    /**
     * Optional file names per id, each removed when its task starts.
     */
    private Map<Long, String> downloadableFilenames;
    /**
     * Stays null until the first failure and is not cleared between runs of execute().
     */
    private List<Long> downloadErrors;
    private DownloadManagerListener listener;

    /**
     * Constructor.
     * @param context Contexto donde se llama al método
     */
    public DownloadManager(Context context, DownloadManagerListener listener) {
        this.context = context;
        this.listener = listener;

        initMaps();
    }

    public DownloadManager(Context context) {
        this(context, null);
    }

    /**
     * Establece los mapas internos
     */
    private void initMaps() {
        downloadables = new HashMap<>();
        downloadableFilenames = new HashMap<>();
        downloading = new HashMap<>();
    }

    /**
     * Establece el listener que se llamará.
     * @param listener Listener que escuchara los eventos del DownloadManager
     */
    public void setListener(DownloadManagerListener listener) {
        this.listener = listener;
    }

    /**
     * Añade un elemento para la descarga con un id y la url
     * @param id Id identificador del elemento
     * @param url Url para descargar el fichero
     */
    public void addDownloadable(long id, String url) {
        addDownloadable(id, url, null);
    }

    /**
     * Añade un elemento para la descarga con un id, la url y el nombre base del fichero si viene
     * definido.
     * @param id Id identificador del elemento
     * @param url Url para descargar el fichero
     * @param filename Nombre base del fichero cuando se descargue
     */
    public void addDownloadable(long id, String url, String filename) {
        // Re-adding an id replaces its URL but keeps any earlier file name when filename is null.
        // Adding (1, a, x) and then (1, b) downloads b as x.
        downloadables.put(id, url);
        if (filename != null)
            downloadableFilenames.put(id, filename);
    }

    /**
     * Establece como descargables todos los elementos de una mapa que recibe
     * @param downloadables Mapa con los elementos a descargar si no existen en local
     */
    public void addDownloadables(Map<Long, String> downloadables) {
        addDownloadables(downloadables, null);
    }

    /**
     * Establece como descargables todos los elementos de una mapa, o una lista de ellos y un mapa
     * que relaciona los filenames para los ids.
     * @param downloadables Mapa con los elementos a descargar si no existen en local
     * @param filenames Mapa con los nombres base de los ficheros a descargar.
     */
    public void addDownloadables(Map<Long, String> downloadables, Map<Long, String> filenames) {
        // Entries in the given map replace existing ones with the same id. Its entries are copied
        // in, and the map itself is not kept.
        this.downloadables.putAll(downloadables);
        if (filenames != null)
            downloadableFilenames.putAll(filenames);
    }

    /**
     * Inicia ele proceso de descarga. Comprobando todos los elementos que se quieren descargar y
     * los diferentes listener, y si todo es correcto empieza el proceso de descarga.
     *
     * Si el número de descargas es superior a MAX_DOWNLOAD_CONCURRENTS, entonces se las irá
     * descargando una a una como hilo en background.
     */
    public void execute() throws IllegalStateException{
        // Comprobamos que hay algo en el downloadables y se creó el listener de las descargas
        if (downloadables.isEmpty())
            throw new IllegalStateException(context.getString(R.string.no_downloads_added));
        // Both checks run before any task starts, so a failed execute() changes nothing.
        if (listener == null)
            throw new IllegalStateException(context.getString(R.string.no_listeners_added));

        // Iniciamos el proceso de descarga
        if (downloadables.size() > MAX_DOWNLOAD_CONCURRENTS)
            startDownload(MAX_DOWNLOAD_CONCURRENTS);
        else
            startDownload(downloadables.size());
    }

    /**
     * Obtiene la ruta del fichero directamente desde la cache de la base de datos. Nunca descarga
     * el fichero y nunca llama a los listener.
     * @param context Contexto
     * @param url Url del fichero buscado
     * @return La ruta local del fichero o null en caso de que no exista.
     */
    public static String getLocalpathSync(Context context, String url) {
        return DBDownloadManager.getInstance(context).getLocalPath(url);
    }

    /* Callback de las descargas */
    /**
     * Llamada de DownloadFileTask, una vez la descarga ha finalizado nos llegará con el resultado.
     * El downloadId es el identificador que hemos introducido.
     * @param downloadId Identificador del objeto descargado
     * @param result Path del archivo descargado.
     */
    @Override
    synchronized public void onFileDownloaded(long downloadId, String result) {

        // Informamos de que se ha descargado el fichero
        reportListenersDownloadFinish(downloadId, result);
        // Quitamos el fichero de los que se están descargando
        downloading.remove(downloadId);
        // Iniciamos la siguiente descarga
        continueDownloading();
    }

    @Override
    synchronized public void onFileDownloadingProgress(long downloadId, int progress) {
        reportListenersProgress(downloadId, progress);
    }

    /**
     * Both completion callbacks run under the same lock as the map updates. A finished file is
     * reported to the listener before it leaves downloading, while a failed one is only collected
     * for the final report.
     */
    @Override
    synchronized public void onFileDownloadError(long downloadId) {
        if (downloadErrors == null)
            downloadErrors = new ArrayList<Long>();
        downloadErrors.add(downloadId);
        downloading.remove(downloadId);

        continueDownloading();
    }

    /**
     * Inicia el proceso de descarga.
     * @param downloadsNum Número de descargas a realizar
     */
    private void startDownload(int downloadsNum) {
        // HashMap order decides which ids start first. These first tasks use AsyncTask.execute(),
        // the default serial executor, while follow-ups from continueDownloading use the thread
        // pool.
        Iterator<Map.Entry<Long, String>> iterator = downloadables.entrySet().iterator();
        DownloadFileTask downloadFileTask;

        for (int i = 0; i < downloadsNum && iterator.hasNext(); i++) {
            Map.Entry<Long, String> entry = iterator.next();
            iterator.remove();
            downloading.put(entry.getKey(), entry.getValue());
            String filename = null;
            if (downloadableFilenames.containsKey(entry.getKey())) {
                filename = downloadableFilenames.get(entry.getKey());
                downloadableFilenames.remove(entry.getKey());
            }

            downloadFileTask = new DownloadFileTask(context, this, entry.getKey(), entry.getValue(), filename);
            downloadFileTask.execute();
        }
    }

    /**
     * Continua la descarga de manera concurrente, si la lista de descargas termino y no hay más
     * elementos para descargar y no se está descargando nada más, entonces se reportan los errores
     * una vez se han escuchado todos la descarga de los elementos.
     */
    private void continueDownloading() {
        // The final report is sent when the last in-flight task ends with nothing left queued. The
        // error list passed is null if no download failed.
        DownloadFileTask downloadFileTask;
        if (downloading.isEmpty() && downloadables.isEmpty()) {
            reportListenersDownloadsErrors();
        } else if (!downloadables.isEmpty()) {
            // Iniciamos la siguiente descarga
            final Map.Entry<Long, String> entry = downloadables.entrySet().iterator().next();
            // The file name entry is removed when the task starts, so downloadableFilenames only
            // holds ids that are still queued.
            downloading.put(entry.getKey(), entry.getValue());
            downloadables.remove(entry.getKey());
            String filename = null;
            if (downloadableFilenames.containsKey(entry.getKey())) {
                filename = downloadableFilenames.get(entry.getKey());
                downloadableFilenames.remove(entry.getKey());
            }
            downloadFileTask = new DownloadFileTask(context, this, entry.getKey(), entry.getValue(), filename);
            downloadFileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Borra todos los registros de la base de datos, por ejemplo para resetear el estado del
     * usuario.
     */
    public void eraseDatabase() {
        // Clears the cached URL-to-path records, so later tasks for those URLs download again.
        DBDownloadManager dbDownloadManager = DBDownloadManager.getInstance(context);
        dbDownloadManager.eraseDatabase();
    }

    /**
     * Informa al listener del evento que se ha descargado el fichero.
     * @param downloadId Identificador de la descarga
     * @param filePath Ruta del fichero descargado
     */
    private void reportListenersDownloadFinish(long downloadId, String filePath) {
        // listener is used without a null check, and execute() only verifies it at the start, so
        // setListener(null) during downloads is not allowed.
        listener.onDownloadFileFinish(downloadId, filePath);
    }

    private void reportListenersDownloadsErrors() {
        listener.allFilesDownloaded(downloadErrors);
    }

    private void reportListenersProgress(long downloadId, int progress) {
        listener.onDownloadFileProgress(downloadId, progress);
    }

}
