package com.midatix.downloadmanager;

import java.util.List;

/**
 * All methods run on the main thread. allFilesDownloaded receives null, not an empty list, when
 * every download succeeded.
 */
public interface DownloadManagerListener {
    /**
     * Se ba descargado un fichero
     * @param downloadId Identificador del fichero
     * @param filePath Ruta del fichero en local
     */
    void onDownloadFileFinish(long downloadId, String filePath);

    /**
     * Progreso de la descarga
     * @param downloadId Identificador del fichero
     * @param progress Progreso en descargado
     */
    void onDownloadFileProgress(long downloadId, int progress);

    /**
     * Han finalizado todos las descargas y nos indica si hubo algún error en alguna de ellas
     * @param downloadErrors Lista con los identificadores de los ficheros que no se pudieron
     *                        descargar.
     */
    void allFilesDownloaded(List<Long> downloadErrors);
}
