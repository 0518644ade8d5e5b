/*
 * Stand-in for the com.thin.downloadmanager library, which no registry here serves: what to
 * download, where to write it and whom to tell.
 */
package com.thin.downloadmanager;

import android.net.Uri;

public class DownloadRequest {
    public enum Priority {
        IMMEDIATE
    }

    final Uri uri;
    Uri destinationUri;
    DownloadStatusListener listener;

    public DownloadRequest(Uri uri) {
        this.uri = uri;
    }

    public DownloadRequest setRetryPolicy(DefaultRetryPolicy retryPolicy) {
        return this;
    }

    public DownloadRequest setDestinationURI(Uri destinationUri) {
        this.destinationUri = destinationUri;
        return this;
    }

    public DownloadRequest setPriority(Priority priority) {
        return this;
    }

    public DownloadRequest setDownloadListener(DownloadStatusListener listener) {
        this.listener = listener;
        return this;
    }
}
