/*
 * Stand-in for the com.thin.downloadmanager library, which no registry here serves: what a
 * download reports, on the main thread.
 */
package com.thin.downloadmanager;

public interface DownloadStatusListener {
    void onDownloadComplete(int id);

    void onDownloadFailed(int id, int errorCode, String errorMessage);

    void onProgress(int id, long totalBytes, long downloadedBytes, int progress);
}
