/*
 * Handles each download on the IntentService worker thread. It opens an HTTP connection to
 * FROM_URI with the given Accept header and rejects any status other than 200, or any listed
 * content type, before touching the target file; it then streams the body into TO_PATH. Progress
 * broadcasts are throttled in time, and the connection is disconnected in every case.
 */
package com.obsatix.roro;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time. Every broadcast carries the
 * request's extras: DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), then DOWNLOADED, or
 * ERROR with ERROR_MESSAGE. A content type listed in UNACCEPTABLE_MIME_TYPES is an error and
 * nothing is written.
 */
public class FileDownloader extends IntentService {

    private static final String BROADCAST_PREFIX = "com.obsatix.roro.FileDownloader.broadcast.";
    private static final long PROGRESS_INTERVAL_MILLIS = 200;

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    /**
     * The request's extras are merged after the broadcast's own, so a request extra with the same
     * key replaces them.
     */
    private void broadcast(Intent broadcast, Intent request) {
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private void broadcastError(Intent request, String message) {
        broadcast(new Intent(BROADCAST_PREFIX + "ERROR")
                .putExtra("com.obsatix.roro.extra.ERROR_MESSAGE", message), request);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        File to = new File(request.getStringExtra("com.obsatix.roro.extra.TO_PATH"));
        ArrayList<String> unacceptable =
                request.getStringArrayListExtra("com.obsatix.roro.extra.UNACCEPTABLE_MIME_TYPES");
        broadcast(new Intent(BROADCAST_PREFIX + "DOWNLOADING"), request);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(
                    request.getStringExtra("com.obsatix.roro.extra.FROM_URI")).openConnection();
            connection.setRequestProperty("Accept",
                    request.getStringExtra("com.obsatix.roro.extra.ACCEPT_HEADER"));
            // getResponseCode sends the request; a 404 whose reason is Not Found ends here with
            // the message "HTTP 404 Not Found", and no file is created.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(request, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String contentType = connection.getContentType();
            // Parameters and case are dropped before the lookup: "Text/HTML; charset=UTF-8" is
            // compared as "text/html", so listed types must be lower case. A null list or a
            // missing header lets every type through.
            if (contentType != null && unacceptable != null && unacceptable.contains(
                    contentType.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                broadcastError(request, "Unacceptable content type " + contentType);
                return;
            }
            // getContentLength gives -1 when the length is unknown, and that -1 is passed on as
            // TOTAL_BYTES.
            long totalBytes = connection.getContentLength();
            long bytes = 0;
            // Zero makes the first chunk always broadcast. After that at least 200 ms pass between
            // broadcasts, so with a chunk every 5 ms about one in 40 is reported.
            long nextProgressTime = 0;
            try (InputStream input = connection.getInputStream();
                 OutputStream output = new FileOutputStream(to)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) > 0) {
                    output.write(buffer, 0, count);
                    bytes += count;
                    long now = System.currentTimeMillis();
                    if (now >= nextProgressTime) {
                        nextProgressTime = now + PROGRESS_INTERVAL_MILLIS;
                        broadcast(new Intent(BROADCAST_PREFIX + "PROGRESS")
                                .putExtra("com.obsatix.roro.extra.PROGRESS_BYTES", bytes)
                                .putExtra("com.obsatix.roro.extra.TOTAL_BYTES", totalBytes), request);
                    }
                }
            }
            broadcast(new Intent(BROADCAST_PREFIX + "DOWNLOADED"), request);
        } catch (IOException e) {
            // Any I/O failure, including one partway through the body, deletes TO_PATH so no
            // partial file remains; the result of delete is ignored.
            to.delete();
            broadcastError(request, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
