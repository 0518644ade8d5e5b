/*
 * Stand-in for the com.thin.downloadmanager library, which no registry here serves: downloads
 * each request over HTTP on a thread of its own into its destination file, and reports progress
 * and the outcome to the request's listener on the main thread.
 */
package com.thin.downloadmanager;

import android.os.Handler;
import android.os.Looper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

public class ThinDownloadManager {
    private static final AtomicInteger lastId = new AtomicInteger();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public int add(final DownloadRequest request) {
        final int id = lastId.incrementAndGet();
        // This stub gives each request a fresh thread, with no queue, no cap on concurrent
        // downloads and no use of the request's priority; the library itself queues requests by
        // priority for a fixed pool of dispatcher threads.
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(id, request);
            }
        }).start();
        return id;
    }

    private void download(final int id, DownloadRequest request) {
        final DownloadStatusListener listener = request.listener;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(request.uri.toString()).openConnection();
            try {
                final int responseCode = connection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    final String message = connection.getResponseMessage();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDownloadFailed(id, responseCode, message);
                        }
                    });
                    return;
                }
                final long totalBytes = connection.getContentLength();
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(request.destinationUri.getPath());
                byte[] buffer = new byte[8192];
                long downloadedBytes = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    downloadedBytes += read;
                    final long downloaded = downloadedBytes;
                    final int progress = totalBytes > 0 ? (int) (100 * downloadedBytes / totalBytes) : 0;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onProgress(id, totalBytes, downloaded, progress);
                        }
                    });
                }
                out.close();
                in.close();
            } finally {
                connection.disconnect();
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onDownloadComplete(id);
                }
            });
        } catch (final IOException e) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onDownloadFailed(id, -1, e.getMessage());
                }
            });
        }
    }
}
