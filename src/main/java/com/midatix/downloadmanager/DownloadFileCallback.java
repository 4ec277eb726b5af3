/*
 * Receives each download's progress, result path or failure, keyed by download id.
 */
package com.midatix.downloadmanager;

public interface DownloadFileCallback {
    void onFileDownloaded(long downloadId, String result);
    void onFileDownloadingProgress(long downloadId, int progress);
    void onFileDownloadError(long downloadId);
}
