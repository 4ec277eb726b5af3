package com.midatix.downloadmanager;

public interface DownloadFileCallback {
    void onFileDownloaded(long downloadId, String result);
    void onFileDownloadingProgress(long downloadId, int progress);
    /**
     * Receives the same identifier that the other two methods call downloadId.
     */
    void onFileDownloadError(long grupoId);
}
