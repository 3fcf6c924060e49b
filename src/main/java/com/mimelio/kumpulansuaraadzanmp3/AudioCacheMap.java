/*
 * In-memory cache index keyed by download URL; each entry is a CacheItem holding a state, a
 * retained flag, a progress and the file's name inside getDirectory(). Setters create entries on
 * demand, and setState reports only real changes to statusListener. mergeFrom folds in a map
 * loaded elsewhere, deleting this map's superseded files in the background and reporting each
 * through deleteListener. writeFile and readFile turn the entries into one JSON document in the
 * app's private files.
 */
package com.mimelio.kumpulansuaraadzanmp3;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache: a CacheItem per URL. Every state change is told to statusListener, and every file
 * the map deletes itself to deleteListener. The map is written to and read from the app's files
 * as JSON, by AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater.
 */
public class AudioCacheMap {

    /**
     * Told once per file that mergeFrom deletes, with the URL, the full path and whether the
     * delete worked.
     */
    public interface DeleteCompleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /** A shared empty map. AudioCacheService never makes it its active map. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    // The saver and the updater read the items on a worker thread while the service changes them.
    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();
    /**
     * Volatile because the listeners may be assigned on one thread and read on another; readers
     * copy them to a local before the null check.
     */
    public volatile StatusListener statusListener;
    public volatile DeleteCompleteListener deleteListener;

    public AudioCacheMap(DeleteCompleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** True when the map has an entry for the key, with or without a file. */
    public boolean contains(String key) {
        // ConcurrentHashMap rejects null keys, so a null key is answered false here rather than
        // passed on.
        return (key != null) && items.containsKey(key);
    }

    /** True when the map keeps an entry for the URL; getItem then returns that entry. */
    public boolean isTracked(String key) {
        return contains(key);
    }

    /** The entry for the key, or an empty item when there is none. */
    public CacheItem getItem(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? item : CacheItem.empty();
    }

    public CacheItem.State getState(String key) {
        return getItem(key).state;
    }

    /**
     * The setters add an entry for a key that has none (the map then tracks it). Only a state
     * that differs from the entry's is told to statusListener.
     */
    public void setState(String key, CacheItem.State state) {
        CacheItem item = track(key);
        // Example: an entry already DOWNLOADED and set to DOWNLOADED again sends nothing; set to
        // any other state, it sends one onStatusChanged.
        if (item.state != state) {
            item.state = state;
            // Read once into a local, so a listener cleared by another thread between the check
            // and the call cannot cause a null dereference.
            StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(key, state);
            }
        }
    }

    public void setRetained(String key, boolean retained) {
        track(key).retained = retained;
    }

    public void setProgress(String key, int progress) {
        track(key).progress = progress;
    }

    /**
     * The full path of a tracked URL's file. A key that is not tracked is taken as a file name as
     * CacheItem.localFile holds it. For example, "a.mp3" gives getDirectory() + "/a.mp3"; an
     * entry without a file gives "".
     */
    public String getPath(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        String name = (item != null) ? item.localFile : key;
        return ((name == null) || (name.length() == 0)) ? "" : (new File(getDirectory(), name)).getPath();
    }

    /** Only the file's name is kept, so the entry follows the cache folder if that moves. */
    public void setPath(String key, String path) {
        // Example: "/x/audio_cache/a.mp3" is stored as "a.mp3".
        track(key).localFile = (new File(path)).getName();
    }

    /** The folder for this app's downloads on external storage, or "" when there is none. */
    public String getDirectory() {
        // getExternalFilesDir returns null when shared storage is not available, which gives the
        // "" case.
        File directory = AudioApplication.getContext().getExternalFilesDir("audio_cache");
        return (directory != null) ? directory.getPath() : "";
    }

    /**
     * A path in getDirectory() named after the URL's file name. A name another entry already
     * holds gets a number: "a.mp3", then "a-1.mp3", "a-2.mp3". A URL without a file name gives
     * "audio".
     */
    public String generatePath(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        if ((name == null) || (name.length() == 0)) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        String stem = (dot > 0) ? name.substring(0, dot) : name;
        String extension = (dot > 0) ? name.substring(dot) : "";
        String candidate = name;
        // Trace: url ".../a.mp3" while another URL holds "a.mp3" and a third holds "a-1.mp3":
        // "a.mp3" is taken, "a-1.mp3" is taken, "a-2.mp3" is free. Only the last dot splits, so
        // "x.tar.gz" becomes "x.tar-1.gz", and ".mp3" (dot at 0) keeps the whole name as the stem,
        // giving ".mp3-1".
        for (int i = 1; isTakenByOther(candidate, url); i++) {
            candidate = stem + "-" + i + extension;
        }
        return (new File(getDirectory(), candidate)).getPath();
    }

    private boolean isTakenByOther(String name, String url) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // The URL's own entry is skipped, so generating a path again for the same URL keeps
            // the name it already has.
            if (!entry.getKey().equals(url) && name.equals(entry.getValue().localFile)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes in the other map's entries; they replace this map's. When both hold a different file
     * for a URL, this map's file is deleted and deleteListener told. An entry of this map with a
     * file is kept when the other's has none.
     */
    public void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            final String key = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem mine = items.get(key);
            // Only a conflict matters here: this map has a file for the URL and the other map
            // names a different one.
            if ((mine != null) && (mine.localFile.length() > 0) && !mine.localFile.equals(theirs.localFile)) {
                if (theirs.localFile.length() == 0) {
                    // The other map has no file, so this entry, with its file, is kept as it is
                    // and not replaced.
                    continue;
                }
                // Taken before items.put below, so it still resolves this map's file name, the one
                // being superseded.
                final String path = getPath(key);
                // A file that is already gone is neither deleted nor reported.
                if ((new File(path)).exists()) {
                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            DeleteCompleteListener listener = deleteListener;
                            if (listener != null) {
                                listener.onFileDeleted(key, path, success);
                            }
                        }
                    });
                    // deleteListener is read only when the callback fires, so the listener current
                    // at that moment is the one told.
                    deleter.execute(path);
                }
            }
            items.put(key, theirs);
        }
    }

    /**
     * Returns the live entry, creating an empty one for an unknown key, so the setters change the
     * stored item in place.
     */
    private CacheItem track(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Writes the entries to the app's file filename as a JSON object:
     * {"items": [{"url", "state", "retained", "localFile", "progress"}]}.
     */
    public void writeFile(Context context, String filename) throws IOException {
        // MODE_PRIVATE replaces any earlier content, and try-with-resources closes the stream even
        // when building the JSON fails.
        try (OutputStream out = new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
            JSONArray array = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("url", entry.getKey()).put("state", item.state.name())
                        .put("retained", item.retained).put("localFile", item.localFile)
                        .put("progress", item.progress));
            }
            out.write(new JSONObject().put("items", array).toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            // JSON failures leave as IOException, so callers deal with a single failure type.
            throw new IOException(e);
        }
    }

    /**
     * Adds the entries that writeFile wrote to the app's file filename. A missing file throws
     * FileNotFoundException, anything else IOException.
     */
    public void readFile(Context context, String filename) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The whole file is buffered before parsing; openFileInput throws FileNotFoundException
        // when the file does not exist, and that propagates unchanged.
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
        }
        try {
            JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                CacheItem item = CacheItem.empty();
                // An unknown state name makes valueOf throw IllegalArgumentException, which is
                // caught below.
                item.state = CacheItem.State.valueOf(o.getString("state"));
                item.retained = o.getBoolean("retained");
                item.localFile = o.getString("localFile");
                item.progress = o.getInt("progress");
                // Entries go in as they are parsed, replacing any with the same URL; when a later
                // one is malformed, those before it have already been added.
                items.put(o.getString("url"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
