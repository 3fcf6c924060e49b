/*
 * Exercises AudioCacheService and FileDownloader against a loopback HttpServer that always
 * announces a fixed 200000-byte body, with the request path choosing the behaviour. /missing
 * answers 404, /page is sent as text/html, and /slow sends half the body and then waits on gate.
 * The recorder turns every cache and downloader broadcast into an "ACTION key" string, and has()
 * matches those by prefix. Because downloads run on other threads, tests poll with await. Helpers
 * build intents, write cache files and make files in the cache folder. tearDown releases gate
 * before stopping the server, so a handler blocked on it can end.
 */
package com.mimelio.kumpulansuaraadzanmp3;

import static com.mimelio.kumpulansuaraadzanmp3.AppStart.app;
import static com.mimelio.kumpulansuaraadzanmp3.AppStart.await;
import static com.mimelio.kumpulansuaraadzanmp3.AppStart.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** The download cache, by AudioCacheService's intents and the screen's connection. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    /**
     * Shared prefix for actions, such as "AudioCache.action.DOWNLOAD", and for extras, such as
     * "extra.FROM_URI".
     */
    private static final String X = "com.mimelio.kumpulansuaraadzanmp3.";
    private static final byte[] BYTES = new byte[200000];
    static {
        // A fixed seed gives the same bytes on every run, and downloaded files are compared to
        // BYTES byte for byte.
        new Random(7).nextBytes(BYTES);
    }

    private HttpServer server;
    /**
     * A cached pool lets a /slow handler stay blocked on gate while other requests are still
     * answered.
     */
    private final ExecutorService serverThreads = Executors.newCachedThreadPool();
    /** "/slow/..." sends half its bytes, then waits for this. */
    private final CountDownLatch gate = new CountDownLatch(1);
    /** "ACTION key" of each AudioCache and FileDownloader broadcast, key being the URL, file or error message. */
    private final List<String> events = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The key is the first extra present, in the order FROM_URI, FILENAME, FILE,
            // ERROR_MESSAGE.
            String key = intent.getStringExtra(X + "extra.FROM_URI");
            key = (key != null) ? key : intent.getStringExtra(X + "extra.FILENAME");
            key = (key != null) ? key : intent.getStringExtra(X + "extra.FILE");
            key = (key != null) ? key : intent.getStringExtra(X + "extra.ERROR_MESSAGE");
            // Only the action's last segment is kept, for example
            // "...AudioCache.broadcast.DOWNLOADED" becomes "DOWNLOADED".
            events.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + " " + key);
        }
    };

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, and url() reads it back from the server.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/missing")) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // /page answers as HTML, which the download must reject even though the name ends in
            // .mp3.
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The full length is announced even for /slow, so the client keeps waiting for the
            // missing half.
            exchange.sendResponseHeaders(200, BYTES.length);
            // For /slow, half is 100000: half the body now, the rest after gate opens.
            int half = path.startsWith("/slow") ? BYTES.length / 2 : BYTES.length;
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(BYTES, 0, half);
                out.flush();
                if (half < BYTES.length) {
                    // The wait ends after 10 s even if gate is never opened, so a handler cannot
                    // block forever.
                    gate.await(10, TimeUnit.SECONDS);
                    out.write(BYTES, half, BYTES.length - half);
                }
            } catch (IOException | InterruptedException e) {
                // the downloader hung up
            }
        });
        server.setExecutor(serverThreads);
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED"}) {
            // Actions are registered in full, for example X + "AudioCache.broadcast.SAVED", and
            // the recorder shortens them again.
            filter.addAction(X + "AudioCache.broadcast." + action);
        }
        filter.addAction(X + "FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        AppStart.broadcasts().registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        AppStart.broadcasts().unregisterReceiver(recorder);
        // Opening gate first lets a handler that is still waiting finish its write before the
        // server and its threads are stopped.
        gate.countDown();
        server.stop(0);
        serverThreads.shutdownNow();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private boolean has(String event) {
        for (String e : events) {
            // Prefix matching lets a call such as has("PROGRESS " + url) succeed on any event for
            // that URL.
            if (e.startsWith(event)) {
                return true;
            }
        }
        return false;
    }

    private static Intent cacheIntent(String action, String url) {
        return new Intent(X + "AudioCache.action." + action, null, app(), AudioCacheService.class)
                .putExtra(X + "extra.FROM_URI", url);
    }

    private static Intent download(String url, PendingIntent autoplay) {
        // AUTOPLAY is true exactly when a PendingIntent is attached.
        return cacheIntent("DOWNLOAD", url).putExtra(X + "extra.AUTOPLAY", autoplay != null)
                .putExtra(X + "extra.AUTOPLAY_INTENT", autoplay);
    }

    /** A PendingIntent whose send shows up as a broadcast "test.AUTOPLAY". */
    private static PendingIntent autoplay() {
        return PendingIntent.getBroadcast(app(), 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
    }

    private static boolean autoplaySent() {
        // Searches the broadcasts the application has sent, so it turns true once the cache fires
        // the autoplay PendingIntent.
        return shadowOf(app()).getBroadcastIntents().stream().anyMatch(i -> "test.AUTOPLAY".equals(i.getAction()));
    }

    private static AudioCacheService cache() {
        return AppStart.service(AudioCacheService.class);
    }

    private static File folderFile(String name) throws IOException {
        // The directory comes from a fresh AudioCacheMap, and mkdirs makes it exist so files can
        // be created in it.
        File file = new File(new AudioCacheMap(null).getDirectory(), name);
        file.getParentFile().mkdirs();
        return file;
    }

    /** Writes a cache file of the app: url, local file name ("" for a QUEUED entry without one), ... */
    private static void writeCacheFile(String filename, String... urlsAndFiles) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        for (int i = 0; i < urlsAndFiles.length; i += 2) {
            boolean file = urlsAndFiles[i + 1].length() > 0;
            map.setState(urlsAndFiles[i], file ? CacheItem.State.DOWNLOADED : CacheItem.State.QUEUED);
            map.setPath(urlsAndFiles[i], urlsAndFiles[i + 1]);
        }
        map.writeFile(app(), filename);
    }

    private static void touch(File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Ten bytes are enough here, because only the file's existence matters.
            out.write(BYTES, 0, 10);
        }
    }

    /** The screen's side of keeping the cache: audio_cache.dat becomes current, the old per-activity file is merged and deleted. */
    @Test
    public void screenMakesSharedCacheCurrentAndMergesOldFile() throws Exception {
        // u.mp3 is in both files, and the current one points at new.mp3, so old.mp3 has to go.
        // w.mp3 is only QUEUED in the current file but has w.mp3 in the old one, so the old entry
        // wins. v.mp3 exists only in the old file and is merged in.
        File kept = folderFile("new.mp3"), replaced = folderFile("old.mp3"), w = folderFile("w.mp3");
        touch(kept);
        touch(replaced);
        touch(w);
        writeCacheFile("audio_cache.dat", "http://h/u.mp3", "new.mp3", "http://h/w.mp3", "");
        writeCacheFile("Audio354673_cache.dat", "http://h/u.mp3", "old.mp3", "http://h/w.mp3", "w.mp3", "http://h/v.mp3", "v.mp3");
        AppStart.launch();
        // Merging runs in the background, so the test waits for both the deletion of old.mp3 and
        // the removal of the old cache file.
        await(() -> has("DELETED http://h/u.mp3") && !app().getFileStreamPath("Audio354673_cache.dat").exists());
        AudioCacheService cache = cache();
        assertEquals("audio_cache.dat", cache.currentFilename);
        // getCache must return the very map the service holds, and that map must contain the
        // merged v.mp3 entry.
        assertTrue(AudioCacheService.getCache("audio_cache.dat") == cache.cacheMap && cache.contains("http://h/v.mp3"));
        // The current entry wins and the other file goes; an entry with a file beats one without.
        assertEquals(kept.getPath(), cache.getPath("http://h/u.mp3"));
        assertFalse(replaced.exists());
        assertEquals(w.getPath(), cache.getPath("http://h/w.mp3"));
        assertTrue(AudioCacheService.isNotFound(app(), "Audio354673_cache.dat"));
    }

    /** Two URLs of the same file name land in two files, with progress, DOWNLOADED and autoplay. */
    @Test
    public void downloadLandsFilesInCacheFolder() throws Exception {
        AppStart.launch();
        // Both URLs end in x.mp3, so the second download has to take x-1.mp3.
        String a = url("/a/x.mp3"), b = url("/b/x.mp3");
        run(download(a, autoplay()));
        run(download(b, null));
        await(() -> has("DOWNLOADED " + a) && has("DOWNLOADED " + b));
        AudioCacheService cache = cache();
        assertEquals(folderFile("x.mp3").getPath(), cache.getPath(a));
        assertEquals(folderFile("x-1.mp3").getPath(), cache.getPath(b));
        assertArrayEquals(BYTES, Files.readAllBytes(new File(cache.getPath(a)).toPath()));
        assertArrayEquals(BYTES, Files.readAllBytes(new File(cache.getPath(b)).toPath()));
        // Progress is broadcast for a, and the autoplay PendingIntent, given only with a, is sent.
        assertTrue(has("PROGRESS " + a) && autoplaySent());
        assertTrue(cache.getItem(b).retained && cache.getItem(b).state == CacheItem.State.DOWNLOADED);
        // Asking again for a URL that is already downloaded sends no new request: it answers
        // ALREADY_IN_CACHE, moves the entry to READY and leaves the foreground.
        run(download(a, null));
        AppStart.pump();
        assertTrue(has("ALREADY_IN_CACHE " + a));
        assertEquals(CacheItem.State.READY, cache.getItem(a).state);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    /** A download's failures: an html answer, an HTTP error, no network. */
    @Test
    public void htmlAnswerHttpErrorAndNoNetworkFail() throws Exception {
        AppStart.launch();
        String page = url("/page.mp3"), missing = url("/missing.mp3");
        run(download(page, null));
        run(download(missing, null));
        // The two failures are independent, so the test waits for both entries to reach ERROR.
        await(() -> cache().getItem(page).state == CacheItem.State.ERROR && cache().getItem(missing).state == CacheItem.State.ERROR);
        assertTrue(has("ERROR Download of " + page + " failed: text/html"));
        assertTrue(has("ERROR Download of " + missing + " failed: HTTP 404"));
        // The rejected HTML answer leaves no file at the entry's path.
        assertFalse(new File(cache().getPath(page)).exists());

        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With the active network disconnected, the download must never start: no service is
        // started, the URL is not tracked and the foreground is stopped.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        String offline = url("/a/x.mp3");
        run(download(offline, null));
        assertNull(shadowOf(app()).peekNextStartedService());
        assertFalse(cache().isTracked(offline));
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    /** CANCEL stops the running download and its file. */
    @Test
    public void cancelStopsRunningDownload() throws Exception {
        AppStart.launch();
        String slow = url("/slow/x.mp3");
        run(download(slow, null));
        // PROGRESS means the first half has arrived and the handler is blocked on gate, so the
        // CANCEL reaches a running download; opening gate afterwards lets the handler finish.
        await(() -> has("PROGRESS " + slow));
        run(cancel(slow));
        gate.countDown();
        await(() -> cache().getItem(slow).state == CacheItem.State.CANCELLED);
        assertFalse(new File(cache().getPath(slow)).exists());
    }

    private static Intent cancel(String url) {
        // The CANCEL goes to FileDownloader itself, stamped with the current time and naming the
        // cache file it belongs to.
        return new Intent(X + "FileDownloader.action.CANCEL", null, app(), FileDownloader.class)
                .putExtra(X + "extra.FROM_URI", url)
                .putExtra(X + "extra.TIMESTAMP", System.currentTimeMillis())
                .putExtra(X + "extra.AUDIO_CACHE_FILENAME", "audio_cache.dat");
    }

    /** A CANCEL also stops a queued download, and only downloads asked for before it. */
    @Test
    public void cancelStopsQueuedDownloadAndNoLaterOne() throws Exception {
        AppStart.launch();
        String slow = url("/slow/x.mp3"), queued = url("/a/y.mp3");
        run(download(slow, null));
        run(download(queued, null));
        // While /slow is held, y.mp3 is still waiting in the queue. Cancelling it there means it
        // never reports progress, while the slow download still completes once gate opens.
        await(() -> has("PROGRESS " + slow));
        run(cancel(queued));
        gate.countDown();
        await(() -> cache().getItem(queued).state == CacheItem.State.CANCELLED && has("DOWNLOADED " + slow));
        assertFalse(has("PROGRESS " + queued));
        // A DOWNLOAD asked for after the CANCEL is not caught by it and completes.
        run(download(queued, null));
        await(() -> has("DOWNLOADED " + queued));
    }

    /** DELETE removes the file and resets the entry. */
    @Test
    public void deleteRemovesFile() throws Exception {
        AppStart.launch();
        AudioCacheService cache = cache();
        File file = folderFile("d.mp3");
        touch(file);
        // The entry is set up by hand as a retained download with a real file, so DELETE has
        // something to remove.
        cache.setState("http://h/d.mp3", CacheItem.State.DOWNLOADED);
        cache.setRetained("http://h/d.mp3", true);
        cache.cacheMap.setPath("http://h/d.mp3", file.getPath());
        run(cacheIntent("DELETE", "http://h/d.mp3"));
        await(() -> has("DELETED http://h/d.mp3"));
        assertFalse(file.exists());
        assertFalse(cache.getItem("http://h/d.mp3").retained);
        assertEquals(CacheItem.State.READY, cache.getItem("http://h/d.mp3").state);
    }

    /** SAVE_CACHE, then LOAD_CACHE in a fresh service gives back the same entries. */
    @Test
    public void saveThenLoadInFreshService() throws Exception {
        AppStart.launch();
        AudioCacheService cache = cache();
        cache.setState("http://h/s.mp3", CacheItem.State.DOWNLOADED);
        cache.setRetained("http://h/s.mp3", true);
        // Progress 1500 is an arbitrary value, checked only to see that it survives the save and
        // load.
        cache.setProgress("http://h/s.mp3", 1500);
        cache.cacheMap.setPath("http://h/s.mp3", folderFile("s.mp3").getPath());
        cache.setState("http://h/q.mp3", CacheItem.State.QUEUED);
        run(new Intent(X + "AudioCache.action.SAVE_CACHE", null, app(), AudioCacheService.class));
        AppStart.pump();
        assertTrue(has("SAVED audio_cache.dat"));

        // Destroying the service and resetting shared state mean LOAD_CACHE has to read from disk
        // and cannot reuse the old map.
        cache.onDestroy();
        AppStart.reset();
        run(new Intent(X + "AudioCache.action.LOAD_CACHE", null, app(), AudioCacheService.class)
                .putExtra(X + "extra.FILENAME", "audio_cache.dat"));
        AppStart.pump();
        AudioCacheMap loaded = AudioCacheService.getCache("audio_cache.dat");
        CacheItem s = loaded.getItem("http://h/s.mp3");
        assertTrue(s.state == CacheItem.State.DOWNLOADED && s.retained && s.progress == 1500);
        assertEquals(folderFile("s.mp3").getPath(), loaded.getPath("http://h/s.mp3"));
        // The QUEUED entry has no path and is still restored with its state.
        assertEquals(CacheItem.State.QUEUED, loaded.getState("http://h/q.mp3"));
    }

    /** A download that ends after its cache stopped being current goes into that cache's file. */
    @Test
    public void downloadForFormerCacheIsRecordedInItsFile() throws Exception {
        AppStart.launch();
        String slow = url("/slow/x.mp3");
        run(download(slow, autoplay()));
        await(() -> has("PROGRESS " + slow));
        // /slow is held mid-download while the service switches to another cache file, so the
        // download ends under a cache that is no longer current.
        cache().switchCache("other.dat", false);
        gate.countDown();
        await(() -> has("DOWNLOADED " + slow));
        // A fresh map reads audio_cache.dat straight from disk, which shows the result was written
        // to the file and not just kept in memory.
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.readFile(app(), "audio_cache.dat");
        assertTrue(saved.getState(slow) == CacheItem.State.DOWNLOADED && saved.getItem(slow).retained);
        assertArrayEquals(BYTES, Files.readAllBytes(new File(saved.getPath(slow)).toPath()));
        // The cache that is now current does not track the URL, although the autoplay is still
        // sent.
        assertFalse(cache().isTracked(slow));
        assertTrue(autoplaySent());
    }

    /** Once bound, CacheSyncTask checks retained and downloaded entries against their files. */
    @Test
    public void cacheSyncChecksEntriesAgainstFiles() throws Exception {
        // External storage is marked mounted before launch, and this test relies on that for the
        // sync.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<Audio354673> controller = AppStart.launch();
        AudioCacheMap map = cache().cacheMap;
        touch(folderFile("present.mp3"));
        // The paths are bare names in the cache folder. makkah points at a file that exists,
        // madinah is DOWNLOADED but its file is missing, and subuh is retained with a missing
        // file.
        map.setState("adzan_makkah.mp3", CacheItem.State.DOWNLOADED);
        map.setPath("adzan_makkah.mp3", "present.mp3");
        map.setState("adzan_madinah.mp3", CacheItem.State.DOWNLOADED);
        map.setPath("adzan_madinah.mp3", "gone.mp3");
        map.setRetained("adzan_subuh.mp3", true);
        map.setPath("adzan_subuh.mp3", "gone.mp3");
        // Stopping and starting the screen binds again, which runs CacheSyncTask. The wait expects
        // makkah to become retained, subuh to lose retained, and madinah to drop to NONE.
        controller.stop().start();
        await(() -> map.getItem("adzan_makkah.mp3").retained && !map.getItem("adzan_subuh.mp3").retained
                && map.getState("adzan_madinah.mp3") == CacheItem.State.NONE);
    }
}
