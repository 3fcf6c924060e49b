/*
 * Runs file download requests in a started service: each start intent is queued, in arrival order,
 * on one worker thread, which broadcasts progress events locally and then stops the service for
 * that start id. Cancelling works through shared state: the main thread records a cancel time per
 * URL in cancelTimes, and the worker checks it before connecting and before each write, so a
 * CANCEL can stop a download that is running or still queued. Every broadcast carries the
 * request's extras so receivers can tell which request it is about.
 */
package com.mimelio.kumpulansuaraadzanmp3;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI over HTTP(S) into TO_PATH, one request after another on a worker thread. It
 * broadcasts DOWNLOADING, PROGRESS (PROGRESS_BYTES of TOTAL_BYTES), then DOWNLOADED, CANCELLED
 * or ERROR (ERROR_MESSAGE), each carrying the request's own extras. CANCEL acts at once, on the
 * main thread, so it also stops the download that is running.
 */
public class FileDownloader extends Service {

    /**
     * The minimum gap between PROGRESS broadcasts, so a fast download sends at most about two a
     * second.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    private LocalBroadcastManager broadcastManager;
    /**
     * A single thread keeps downloads strictly one at a time, in the order onStartCommand received
     * them.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    // The TIMESTAMP of the last CANCEL per URL. It stops the downloads of that URL that were
    // requested at or before that time, and none requested later.
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        if ("com.mimelio.kumpulansuaraadzanmp3.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String url = intent.getStringExtra("com.mimelio.kumpulansuaraadzanmp3.extra.FROM_URI");
            if (url != null) {
                // Recorded here rather than on the worker, so it takes effect while the worker is
                // busy with the download it cancels. Without a TIMESTAMP the current time is used,
                // which cancels every earlier request for that URL.
                cancelTimes.put(url, intent.getLongExtra("com.mimelio.kumpulansuaraadzanmp3.extra.TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // Every request, a CANCEL too, takes its turn on the worker, so the service stops only
        // after the last one.
        worker.execute(new Runnable() {
            @Override
            public void run() {
                if (!"com.mimelio.kumpulansuaraadzanmp3.FileDownloader.action.CANCEL".equals(intent.getAction())) {
                    download(intent);
                }
                // stopSelf with this startId stops the service only if no later start has arrived,
                // so requests still queued are not cut off.
                stopSelf(startId);
            }
        });
        // If the process is killed, the service is not restarted and pending requests are lost.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private boolean isCancelled(Intent intent) {
        Long cancelTime = cancelTimes.get(intent.getStringExtra("com.mimelio.kumpulansuaraadzanmp3.extra.FROM_URI"));
        // Example: a CANCEL stamped 1000 stops a request stamped 900 or 1000 but not one stamped
        // 1100; a request without a TIMESTAMP counts as 0, so any cancel of its URL stops it.
        return (cancelTime != null)
            && (cancelTime >= intent.getLongExtra("com.mimelio.kumpulansuaraadzanmp3.extra.TIMESTAMP", 0));
    }

    private void download(Intent intent) {
        String url = intent.getStringExtra("com.mimelio.kumpulansuaraadzanmp3.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.mimelio.kumpulansuaraadzanmp3.extra.TO_PATH"));
        // Checked before connecting, so a request cancelled while queued never touches the
        // network.
        if (isCancelled(intent)) {
            broadcast("CANCELLED", intent);
            return;
        }
        broadcast("DOWNLOADING", intent);

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            String accept = intent.getStringExtra("com.mimelio.kumpulansuaraadzanmp3.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 200 to 299 ends as ERROR before the output file is opened.
            if ((code < 200) || (code > 299)) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            // "text/html; charset=utf-8" is compared as "text/html".
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra("com.mimelio.kumpulansuaraadzanmp3.extra.UNACCEPTABLE_MIME_TYPES");
            if ((type != null) && (refused != null)
             && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US)))
            {
                broadcastError(intent, type);
                return;
            }

            // getContentLength gives -1 when the server sends no length, and that -1 goes out as
            // TOTAL_BYTES.
            long total = connection.getContentLength();
            long done = 0;
            // Starting at 0 makes the first chunk always send a PROGRESS.
            long lastProgressTime = 0;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    // Checked before each write, so a cancel stops the transfer after at most one
                    // more 16 KB read.
                    if (isCancelled(intent)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgressTime = now;
                        Intent progress = new Intent();
                        progress.putExtra("com.mimelio.kumpulansuaraadzanmp3.extra.PROGRESS_BYTES", done);
                        progress.putExtra("com.mimelio.kumpulansuaraadzanmp3.extra.TOTAL_BYTES", total);
                        broadcast("PROGRESS", intent, progress);
                    }
                }
            }
            if (cancelled) {
                // The partial file is removed so no truncated download is left at TO_PATH.
                file.delete();
                broadcast("CANCELLED", intent);
            }
            else {
                broadcast("DOWNLOADED", intent);
            }
        }
        catch (IOException e) {
            // Any I/O failure, including one in the middle of the transfer, removes the partial
            // file; a null exception message becomes the text "null".
            file.delete();
            broadcastError(intent, String.valueOf(e.getMessage()));
        }
        finally {
            if (connection != null) {
                // Releases the connection on every path, including the early returns for a bad
                // status or type.
                connection.disconnect();
            }
        }
    }

    private void broadcastError(Intent intent, String reason) {
        Intent error = new Intent();
        error.putExtra("com.mimelio.kumpulansuaraadzanmp3.extra.ERROR_MESSAGE",
                getString(R.string.download_failed, intent.getStringExtra("com.mimelio.kumpulansuaraadzanmp3.extra.FROM_URI"), reason));
        broadcast("ERROR", intent, error);
    }

    private void broadcast(String event, Intent intent) {
        broadcast(event, intent, new Intent());
    }

    /** Sends outIntent as the event, with the request's extras added to its own. */
    private void broadcast(String event, Intent intent, Intent outIntent) {
        outIntent.setAction("com.mimelio.kumpulansuaraadzanmp3.FileDownloader.broadcast." + event);
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras go in last, so a key present in both takes the request's value.
        outIntent.putExtras(intent.getExtras());
        broadcastManager.sendBroadcast(outIntent);
    }
}
