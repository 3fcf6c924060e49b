/*
 * Sends action intents to Audio354673_PlaylistManager through AppStart.run. It checks both the
 * status the manager reports and the event list that AppStart.recordManager collects in order.
 * Intents are built by joining the ACTION and EXTRA prefixes with an action or extra name. setUp
 * calls AppStart.reset() before each test so each test records its own events. The tests cover
 * EXPAND with saving, LOAD of fresh, stale, missing and malformed files, SAVE and EXPAND failures,
 * and CANCEL.
 */
package com.mimelio.kumpulansuaraadzanmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.List;

/** The playlist manager's LOAD, EXPAND, SAVE and CANCEL, by intent. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String ACTION = "com.mimelio.kumpulansuaraadzanmp3.Audio354673.PlaylistManager.action.";
    private static final String EXTRA = "com.mimelio.kumpulansuaraadzanmp3.PlaylistManager.extra.";
    private static final String FILE = "test_playlist.json";

    private Context app;
    private List<String> seen;

    @Before
    public void setUp() {
        AppStart.reset();
        app = AppStart.app();
        seen = AppStart.recordManager();
    }

    /**
     * Adds FILENAME and MAX_AGE_MILLISECS only when they are given, so a null maxAge leaves the
     * age limit to the manager. The request is then run and pumped.
     */
    private void send(String action, String filename, Long maxAge) {
        Intent intent = new Intent(ACTION + action, null, app, Audio354673_PlaylistManager.class);
        if (filename != null) {
            intent.putExtra(EXTRA + "FILENAME", filename);
        }
        if (maxAge != null) {
            intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge.longValue());
        }
        AppStart.run(intent);
        AppStart.pump();
    }

    /**
     * Reads the status from the manager service instance that is running.
     */
    private PlaylistStatus status() {
        return Audio354673_PlaylistManager.getStatus(AppStart.service(Audio354673_PlaylistManager.class));
    }

    /** A playlist as the screen hands it over before EXPAND: an id, no tracks yet. */
    private void expandIntoFile() {
        // The expander gets only an id. EXPAND fills in the tracks from the four array resources,
        // and SAVE_AFTER_EXPANDING writes FILE, so the events read PLAYLIST_EXPANDED and then
        // PLAYLIST_SAVED.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.playlistId = "id1";
        Audio354673_PlaylistManager.setCurrentPlaylist(expander.build());
        Intent intent = new Intent(ACTION + "EXPAND", null, app, Audio354673_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio354673_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio354673_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio354673_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio354673_track_types)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        AppStart.run(intent);
        AppStart.pump();
    }

    private void writeFile(String text) throws Exception {
        // Overwrites FILE in the app's private storage with text encoded as UTF-8.
        try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    @Test
    public void expandSavesThenLoadIsFresh() {
        expandIntoFile();
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), seen);
        assertEquals(PlaylistStatus.SAVED, status());
        // the player takes the expanded playlist, not the empty one it came from
        assertSame(Audio354673_PlaylistManager.getCurrentPlaylist(), AppStart.service(AudioService.class).getPlaylist());

        // Clearing the current playlist makes the loaded values come only from the file.
        Audio354673_PlaylistManager.setCurrentPlaylist(null);
        send("LOAD", FILE, null);
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals("PLAYLIST_LOADED", seen.get(2));
        Playlist loaded = Audio354673_PlaylistManager.getCurrentPlaylist();
        assertEquals("id1", loaded.id);
        assertEquals("Adzan Madinah", loaded.getItem(1).title);
        assertSame(AudioItem.Type.ASSET, loaded.getItem(1).type);
    }

    @Test
    public void loadRefusesOldMissingAndMalformedFiles() throws Exception {
        // Before any file exists, LOAD reports NOT_FOUND.
        send("LOAD", FILE, null);
        assertEquals(PlaylistStatus.NOT_FOUND, status());

        expandIntoFile();
        // Rewrites the saved file with savedAt set to 1000, far before now, so a LOAD with the
        // default max age reports STALE.
        writeFile(new String(java.nio.file.Files.readAllBytes(app.getFileStreamPath(FILE).toPath()), "UTF-8")
                .replaceFirst("\"savedAt\":\\d+", "\"savedAt\":1000"));
        send("LOAD", FILE, null);
        assertEquals(PlaylistStatus.STALE, status());
        // loadIntent always uses the file, whatever its age
        AppStart.run(Audio354673_PlaylistManager.loadIntent(app, FILE));
        assertEquals(PlaylistStatus.FRESH, status());

        // Truncated JSON gives ERROR_LOADING as a PLAYLIST_NOT_LOADED event. An empty filename
        // gives the same status, but the event list shows it reported as ERROR.
        writeFile("{\"id\":\"x\"");
        send("LOAD", FILE, null);
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        send("LOAD", "", null);
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED",
                "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED ERROR_LOADING",
                "ERROR ERROR_LOADING"), seen);
    }

    @Test
    public void saveAndExpandErrors() {
        // No current playlist has been set in this test, so both SAVE and EXPAND fail. A SAVE with
        // a playlist but an empty filename fails as well.
        send("SAVE", FILE, null);
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        send("EXPAND", FILE, null);
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        Audio354673_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("id2", "t").build());
        send("SAVE", "", null);
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        assertEquals(List.of("ERROR ERROR_SAVING", "ERROR ERROR_EXPANDING", "ERROR ERROR_SAVING"), seen);
    }

    @Test
    public void cancelStopsLaterWork() {
        expandIntoFile();
        Audio354673_PlaylistManager manager = AppStart.service(Audio354673_PlaylistManager.class);
        // Calls onStartCommand on the running instance directly, so CANCEL reaches it without
        // going through run and pump. After that, LOAD and EXPAND both end as cancelled, and LOAD
        // leaves the current playlist null.
        manager.onStartCommand(new Intent(ACTION + "CANCEL", null, app, Audio354673_PlaylistManager.class), 0, 90);
        // the request still running when CANCEL came ends as cancelled
        Audio354673_PlaylistManager.setCurrentPlaylist(null);
        send("LOAD", FILE, null);
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertNull(Audio354673_PlaylistManager.getCurrentPlaylist());
        Audio354673_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("id3", "t").build());
        send("EXPAND", FILE, null);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }
}
