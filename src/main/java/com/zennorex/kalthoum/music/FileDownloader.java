/*
 * Handles each request on the worker thread. An existing file is skipped unless overwrite is asked
 * for. Otherwise the response of an HTTP GET is checked for error codes and refused content types
 * before the body is streamed into the file. Progress broadcasts are throttled by uptime, and
 * finally disconnects the connection on every path after it opens.
 */
package com.zennorex.kalthoum.music;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI into TO_PATH with an HTTP GET, sending ACCEPT_HEADER as Accept. Broadcasts
 * FileDownloader.broadcast.DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), then DOWNLOADED,
 * or ERROR with ERROR_MESSAGE for an HTTP error, a content type listed in UNACCEPTABLE_MIME_TYPES
 * or an IO error; a failed download leaves no file. Every reply carries the request's extras.
 * With OVERWRITE false an existing file at TO_PATH is kept and reported as downloaded.
 */
public class FileDownloader extends IntentService {
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * All request extras are copied into the reply so receivers can match it to its request.
     * Progress numbers are added only to PROGRESS replies.
     */
    private void reply(Intent request, String result, String errorMessage, long progress, long total) {
        Intent reply = new Intent("com.zennorex.kalthoum.music.FileDownloader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        if (request.getExtras() != null) {
            reply.putExtras(request.getExtras());
        }
        if (errorMessage != null) {
            reply.putExtra("com.zennorex.kalthoum.music.extra.ERROR_MESSAGE", errorMessage);
        }
        if ("PROGRESS".equals(result)) {
            reply.putExtra("com.zennorex.kalthoum.music.extra.PROGRESS_BYTES", progress);
            reply.putExtra("com.zennorex.kalthoum.music.extra.TOTAL_BYTES", total);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.zennorex.kalthoum.music.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.zennorex.kalthoum.music.extra.TO_PATH"));
        // OVERWRITE defaults to false, so by default any existing file counts as finished without
        // contacting the server.
        if (!intent.getBooleanExtra("com.zennorex.kalthoum.music.extra.OVERWRITE", false) && file.exists()) {
            reply(intent, "DOWNLOADED", null, 0, 0);
            return;
        }
        reply(intent, "DOWNLOADING", null, 0, 0);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.zennorex.kalthoum.music.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Error codes end the request before the file is opened, so the target is left
            // untouched; finally still disconnects.
            if (code >= 400) {
                reply(intent, "ERROR", "HTTP " + code + " " + connection.getResponseMessage(), 0, 0);
                return;
            }
            String contentType = connection.getContentType();
            // Parameters after ';' are dropped and the type is lower-cased below, so "Audio/MPEG;
            // charset=x" is checked as "audio/mpeg". The list must therefore hold lower-case
            // types.
            String mimeType = (contentType != null) ? contentType.split(";")[0].trim() : "";
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.zennorex.kalthoum.music.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType.toLowerCase())) {
                reply(intent, "ERROR", "Unacceptable content type " + contentType + " from " + fromUri, 0, 0);
                return;
            }
            // getContentLengthLong gives -1 when the server sends no length, and that -1 is passed
            // on as TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long progress = 0;
            // Starting at 0 lets the first chunk send progress. After that, with chunks arriving
            // every 100 ms, an update goes out about every third chunk.
            long lastProgressTime = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    progress += count;
                    if (SystemClock.uptimeMillis() - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgressTime = SystemClock.uptimeMillis();
                        reply(intent, "PROGRESS", null, progress, total);
                    }
                }
            }
            // This last PROGRESS carries the full byte count, which throttling may have skipped,
            // and it always comes before DOWNLOADED.
            reply(intent, "PROGRESS", null, progress, total);
            reply(intent, "DOWNLOADED", null, 0, 0);
        } catch (IOException e) {
            // The target is deleted before ERROR is sent, so a receiver never finds a partial
            // file.
            file.delete();
            reply(intent, "ERROR", e.toString(), 0, 0);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
