/*
 * Models a playlist shared by the screen, the playlist manager and the audio service: its tracks,
 * the current index (-1 for none), and the shuffle and repeat modes that next and previous follow
 * through a computed play order. PlaylistExpander builds a Playlist from parallel resource arrays,
 * either directly or as a cancellable expansion checked from another thread. PlaylistFile saves a
 * playlist as JSON and loads it back, with a volatile state that another thread can set to
 * CANCELLED to stop a load. A loaded file then becomes the shared object through the PlaylistFile
 * constructor.
 */
package com.mimelio.kumpulansuaraadzanmp3;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of the screen, the current one, and the order and modes they play in. The screen,
 * the playlist manager and the audio service share instances of it.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum DisplayMode { AUTOMATIC }

    /** MANUAL is a user's next; AUTOMATIC is the next after a track ends, and follows repeat. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /**
     * Shared by all playlists and created lazily by init, so every shuffle draws from one
     * generator.
     */
    private static Random random;

    public String id;
    public String title;
    public String folder;
    public String source;
    public String activityClassName;
    public String[] files;
    public String[] titles;
    public String[] descriptions;
    public ArrayList<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * A permutation of item indexes, e.g. [2, 0, 1], used only in SHUFFLE mode; it goes stale when
     * the item count changes and is then rebuilt.
     */
    public ArrayList<Integer> shuffleOrder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public DisplayMode displayMode = DisplayMode.AUTOMATIC;
    public PlaylistExpander.ExpandState expandState = PlaylistExpander.ExpandState.PENDING;
    public AudioService.State playerState = AudioService.State.Stopped;
    /**
     * setCurrentIndex keeps this either -1 or a valid index; next and previous assign it directly
     * from the play order.
     */
    private int currentIndex = -1;

    Playlist() {}

    /** The playlist that file holds, as load read it. */
    public Playlist(PlaylistFile file, Context context) {
        Playlist p = file.playlist;
        id = p.id;
        title = p.title;
        folder = p.folder;
        source = p.source;
        activityClassName = p.activityClassName;
        // items and shuffleOrder are taken by reference, so this playlist and file.playlist share
        // them; files, titles and descriptions are not taken over.
        items = p.items;
        shuffleOrder = p.shuffleOrder;
        shuffleMode = p.shuffleMode;
        repeatMode = p.repeatMode;
        displayMode = p.displayMode;
        expandState = p.expandState;
        currentIndex = p.currentIndex;
    }

    /** The random source that shuffle uses, made once. */
    public static void init() {
        if (random == null) {
            random = new Random();
        }
    }

    /** Whether the screen's playlist goes through the playlist manager (load, expand, save). */
    public static boolean isExpandable(Context context) {
        // Read from the boolean resource playlist_expandable, so it can differ by resource
        // configuration.
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    public int size() { return items.size(); }

    public boolean isValidIndex(int index) { return index >= 0 && index < items.size(); }

    public AudioItem getItem(int index) { return isValidIndex(index) ? items.get(index) : null; }

    public String getFileUrl(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.fileUrl : null;
    }

    public int getCurrentIndex() { return currentIndex; }

    /** An index outside the list clears the current track (-1). */
    public void setCurrentIndex(int index) { currentIndex = isValidIndex(index) ? index : -1; }

    public AudioItem getCurrentItem() { return getItem(currentIndex); }

    public boolean isCurrentIndex(int index) { return isValidIndex(index) && index == currentIndex; }

    public boolean isSamePlaylist(Playlist other) {
        // Two playlists without an id are never the same, not even an object compared with itself.
        return other != null && id != null && id.equals(other.id);
    }

    /** A new random order of all the tracks. */
    public void shuffle() {
        // Makes sure random exists, since shuffle can run before anyone calls init.
        init();
        ArrayList<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        // The old order is replaced as a whole, so the current track may land anywhere in it.
        Collections.shuffle(order, random);
        shuffleOrder = order;
    }

    /** The track indexes in the order they play. */
    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Rebuilt when missing or when its size no longer matches the items, e.g. a 3-entry
            // order after a fourth track was added.
            if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        // SEQUENTIAL order is simply 0 to size-1, rebuilt on each call.
        ArrayList<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the next track in play order and returns its index. After the last track a MANUAL
     * move starts again at the first; an AUTOMATIC one does only with ALL_TRACKS, otherwise it
     * returns -1 and stays. AUTOMATIC with ONE_TRACK stays on the current track.
     */
    public int next(AdvanceMode mode) {
        if (items.isEmpty()) {
            return -1;
        }
        // Repeat-one applies only to AUTOMATIC moves; a MANUAL next still advances.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        List<Integer> order = playOrder();
        // With no current track indexOf gives -1, so position 0 picks the first track in play
        // order.
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            // Example: with order [2, 0, 1] and current 1 at the end, AUTOMATIC with OFF returns
            // -1 and keeps 1, while MANUAL wraps to 2.
            if (mode == AdvanceMode.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return currentIndex;
    }

    /**
     * Moves to the previous track in play order and returns its index. At the first track it stays
     * there, or with ALL_TRACKS goes to the last.
     */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        List<Integer> order = playOrder();
        // With no current track this is -2, which falls into the branch below and picks position
        // 0.
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0) {
            // Wraps to the end only when repeating all and a track is current; otherwise it stays
            // at the first, e.g. order [2, 0, 1] at 2 stays at 2.
            position = (repeatMode == RepeatMode.ALL_TRACKS && isValidIndex(currentIndex)) ? order.size() - 1 : 0;
        }
        currentIndex = order.get(position);
        return currentIndex;
    }

    /**
     * Builds playlists, either at once from resource arrays (setTracks, build) or by the playlist
     * manager, which expands a loaded playlist with them (expand, toPlaylist) and may cancel.
     */
    public static class PlaylistExpander {

        public enum ExpandState { PENDING, EXPANDING, EXPANDED, STATIC, CANCELLED }

        public String playlistId;
        public String title;
        public String folder;
        public String source;
        public String activityClassName;
        public String[] files;
        public String[] titles;
        public String[] descriptions;
        public DisplayMode displayMode = DisplayMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** The state the built playlist records. */
        public ExpandState expandState = ExpandState.PENDING;
        /** This expander's own progress. */
        public volatile ExpandState state = ExpandState.PENDING;
        private ArrayList<AudioItem> items = new ArrayList<AudioItem>();

        public PlaylistExpander(Context context) {
            // Records the concrete class of the context, such as the calling activity, as the
            // playlist's activityClassName.
            activityClassName = context.getClass().getName();
        }

        public PlaylistExpander(String playlistId, String title) {
            this.playlistId = playlistId;
            this.title = title;
        }

        /** A track per file; a missing title is the file's name, a missing type is a file. */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            ArrayList<AudioItem> tracks = new ArrayList<AudioItem>();
            // A cancel seen during the loop stops it early, and the shorter list still replaces
            // items.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // titles, descriptions and types may be shorter than files; e.g. with 3 files and
                // 2 titles, the third track's title is its file string.
                String trackTitle = (i < titles.length) ? titles[i] : files[i];
                String description = (i < descriptions.length) ? descriptions[i] : "";
                String type = (i < types.length) ? types[i] : "";
                tracks.add(new AudioItem(trackTitle, description, files[i], AudioItem.Type.fromName(type)));
            }
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            items = tracks;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (!isCancelled()) {
                state = ExpandState.EXPANDING;
                setTracks(files, titles, descriptions, types);
            }
            // Checked again because cancel can arrive from another thread during setTracks; a late
            // cancel leaves state CANCELLED, and toPlaylist then returns null.
            if (!isCancelled()) {
                state = ExpandState.EXPANDED;
                expandState = ExpandState.EXPANDED;
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = playlistId;
            playlist.title = title;
            playlist.folder = folder;
            playlist.source = source;
            playlist.activityClassName = activityClassName;
            playlist.files = files;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            // A copy, so later changes to the built playlist's list leave this expander's items
            // alone.
            playlist.items = new ArrayList<AudioItem>(items);
            playlist.displayMode = displayMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.expandState = expandState;
            return playlist;
        }

        /** The expanded playlist, or null unless expand finished. */
        public Playlist toPlaylist() {
            // Reads the volatile state, so an expander cancelled after finishing also yields null.
            return (state == ExpandState.EXPANDED) ? build() : null;
        }

        public void cancel() { state = ExpandState.CANCELLED; }

        public boolean isCancelled() { return state == ExpandState.CANCELLED; }
    }

    /**
     * A playlist in an app-private file, as JSON. loadedAt is the time the file was written.
     */
    public static class PlaylistFile {

        public enum FileState { NONE, LOADING, LOADED, SAVING, SAVED, CANCELLED, ERROR }

        /**
         * Volatile so that a cancel set from another thread is seen by the read loop in load.
         */
        public volatile FileState state = FileState.NONE;
        /**
         * Taken from the file's savedAt on load; write does not set it.
         */
        public long loadedAt;
        Playlist playlist;

        public PlaylistFile() {}

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() { return state == FileState.CANCELLED; }

        public void write(DataOutputStream out) throws IOException {
            try {
                JSONObject json = new JSONObject();
                // Stored as savedAt and read back into loadedAt by load.
                json.put("savedAt", System.currentTimeMillis());
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("folder", playlist.folder);
                json.put("source", playlist.source);
                json.put("activityClassName", playlist.activityClassName);
                // Enums are stored by name, so renaming a constant makes older files fail to load.
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("displayMode", playlist.displayMode.name());
                json.put("expandState", playlist.expandState.name());
                json.put("currentIndex", playlist.currentIndex);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // Only these item fields are saved; load requires fileUrl and type to accept
                    // the item.
                    items.put(new JSONObject().put("title", item.title).put("description", item.description)
                            .put("album", item.album).put("artist", item.artist).put("year", item.year)
                            .put("fileUrl", item.fileUrl).put("type", item.type.name()));
                }
                json.put("items", items);
                // A null shuffle order is left out and loads back as null.
                if (playlist.shuffleOrder != null) {
                    json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                }
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                // JSON failures surface as IOException, the only checked error write declares.
                throw new IOException(e);
            }
        }

        /**
         * Reads filename from the app's files. A missing file throws FileNotFoundException, one
         * that is not a playlist throws IOException.
         */
        public void load(Context context, String filename) throws IOException {
            state = FileState.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int count;
                // Stops reading once cancelled; the bytes read so far are then discarded.
                while ((count = in.read(buffer)) > 0 && !isCancelled()) {
                    bytes.write(buffer, 0, count);
                }
            }
            if (isCancelled()) {
                // A cancelled load leaves state CANCELLED and playlist unchanged.
                return;
            }
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist p = new Playlist();
                // id, the four mode names, items, each item's fileUrl and type, and savedAt are
                // required; getString, getJSONArray and getLong throw JSONException when one is
                // missing.
                p.id = json.getString("id");
                p.title = json.optString("title", null);
                p.folder = json.optString("folder", null);
                p.source = json.optString("source", null);
                p.activityClassName = json.optString("activityClassName", null);
                // An unknown name makes valueOf throw IllegalArgumentException, which is caught
                // below as not a playlist.
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.displayMode = DisplayMode.valueOf(json.getString("displayMode"));
                p.expandState = PlaylistExpander.ExpandState.valueOf(json.getString("expandState"));
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject o = items.getJSONObject(i);
                    AudioItem item = new AudioItem(o.optString("title", null), o.optString("description", null),
                            o.getString("fileUrl"), AudioItem.Type.valueOf(o.getString("type")));
                    item.album = o.optString("album", null);
                    item.artist = o.optString("artist", null);
                    item.year = o.optString("year", null);
                    p.items.add(item);
                }
                JSONArray order = json.optJSONArray("shuffleOrder");
                // The saved order is kept as read; playOrder rebuilds it if its size does not
                // match the items.
                if (order != null) {
                    p.shuffleOrder = new ArrayList<Integer>();
                    for (int i = 0; i < order.length(); i++) {
                        p.shuffleOrder.add(order.getInt(i));
                    }
                }
                // Set after the items are loaded so the range check uses them: a saved 5 with 3
                // items becomes -1.
                p.setCurrentIndex(json.optInt("currentIndex", -1));
                loadedAt = json.getLong("savedAt");
                // playlist is replaced only after every field has parsed, so a failed load keeps
                // the previous one.
                playlist = p;
                // A cancel during parsing keeps CANCELLED even though playlist was already
                // replaced.
                if (!isCancelled()) {
                    state = FileState.LOADED;
                }
            } catch (JSONException | IllegalArgumentException e) {
                // ERROR is set before the throw so callers checking state see the failure.
                state = FileState.ERROR;
                throw new IOException("Not a playlist file: " + filename, e);
            }
        }
    }
}
