/*
 * Streams an HTTP resource into a file on the service's worker thread and reports each stage by
 * local broadcast. Cancel requests are recorded on the main thread in a shared concurrent set of
 * URIs. The worker checks that set before it connects and again after each read. The cancel intent
 * itself is also queued behind the downloads, and when its turn comes it takes its URI out of the
 * set, so later requests for the same URI run again.
 */
package com.zenbera.djpotapotaremixviral;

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
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into TO_PATH, one request at a time, and answers DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR. Each answer carries the request's extras. CANCEL is handled in
 * onStartCommand, on the main thread, so it reaches the running download or a queued one.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.zenbera.djpotapotaremixviral.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.zenbera.djpotapotaremixviral.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.zenbera.djpotapotaremixviral.extra.FROM_URI";
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * Keyed by URI alone, so one cancel stops every request for that URI queued ahead of it, not
     * just one of them.
     */
    private final Set<String> cancelledUris = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (uri != null) {
                cancelledUris.add(uri);
            }
        }
        // The cancel intent is still handed on so it joins the queue; otherwise its URI would
        // never leave the set.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Every download queued before this cancel has been handled by now.
            cancelledUris.remove(uri);
            return;
        }
        // A request queued before its cancel is answered without any connection being opened.
        if (cancelledUris.contains(uri)) {
            broadcast(intent, "CANCELLED", null);
            return;
        }
        broadcast(intent, "DOWNLOADING", null);
        File target = new File(intent.getStringExtra("com.zenbera.djpotapotaremixviral.extra.TO_PATH"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra("com.zenbera.djpotapotaremixviral.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Calling getResponseCode sends the request; any code but 200, other 2xx codes such as
            // 206 included, ends as an ERROR broadcast carrying the code and message.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.zenbera.djpotapotaremixviral.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptableTypes != null) {
                // Parameters and case are ignored: "Audio/MPEG; charset=x" is compared as
                // "Audio/MPEG" against each listed type.
                String mimeType = type.split(";")[0].trim();
                for (String unacceptable : unacceptableTypes) {
                    if (unacceptable.equalsIgnoreCase(mimeType)) {
                        throw new IOException("Unacceptable content type " + type);
                    }
                }
            }
            if (copy(intent, connection, target)) {
                broadcast(intent, "DOWNLOADED", null);
            } else {
                // A cancelled copy leaves a partial file behind, so it is removed before CANCELLED
                // is sent.
                target.delete();
                broadcast(intent, "CANCELLED", null);
            }
        } catch (IOException e) {
            // ERROR_MESSAGE holds whatever the exception carried, which may be null.
            target.delete();
            broadcast(intent, "ERROR", new Intent().putExtra("com.zenbera.djpotapotaremixviral.extra.ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Returns false when the download was cancelled before it was complete.
     */
    private boolean copy(Intent intent, HttpURLConnection connection, File target) throws IOException {
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        // This is -1 when the server sends no length, and it is passed on unchanged in
        // TOTAL_BYTES.
        long total = connection.getContentLengthLong();
        long done = 0;
        // Starting at 0 makes the first chunk always report. After that, at most one PROGRESS goes
        // out per 500 ms: reads at t, t+300 and t+600 report at t and t+600 only. No final
        // PROGRESS is sent; DOWNLOADED follows instead.
        long lastProgress = 0;
        byte[] buffer = new byte[8192];
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
            int read;
            while ((read = in.read(buffer)) != -1) {
                // Checked before writing, so bytes read after the cancel are dropped; a cancel is
                // only seen once a read returns.
                if (cancelledUris.contains(uri)) {
                    return false;
                }
                out.write(buffer, 0, read);
                done += read;
                long now = System.currentTimeMillis();
                if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                    lastProgress = now;
                    Intent progress = new Intent();
                    progress.putExtra("com.zenbera.djpotapotaremixviral.extra.PROGRESS_BYTES", done);
                    progress.putExtra("com.zenbera.djpotapotaremixviral.extra.TOTAL_BYTES", total);
                    broadcast(intent, "PROGRESS", progress);
                }
            }
        }
        return true;
    }

    private void broadcast(Intent request, String result, Intent extras) {
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        // Every category of an intent must appear in a receiver's filter, so receivers have to
        // list CATEGORY_DEFAULT to match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Request extras go in first, so a result extra with the same key overrides them.
        broadcast.putExtras(request);
        if (extras != null) {
            broadcast.putExtras(extras);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
