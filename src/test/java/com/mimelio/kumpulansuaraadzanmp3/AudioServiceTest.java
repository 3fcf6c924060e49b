/*
 * Drives AudioService with the intents the screen would send, each handed over through
 * AppStart.run and followed by a pump. Results are observed through a LocalBroadcastManager
 * receiver that writes track changes, states and error messages into events, and through the state
 * of the service and the playlist. setUp gets the service, gives it a three-asset playlist and
 * registers the receiver, and each test clears events before the part it checks. idle moves the
 * main looper's clock forward, so track ends at TRACK_MILLIS and delayed retries actually fire.
 */
package com.mimelio.kumpulansuaraadzanmp3;

import static com.mimelio.kumpulansuaraadzanmp3.AppStart.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The rules AudioService plays by, driven by intent as the screen sends them. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix for the extra keys, with names such as TRACK_INDEX appended.
     */
    private static final String X = "com.mimelio.kumpulansuaraadzanmp3.extra.";
    /**
     * All three names start with "adzan_", so playlist() marks them as asset tracks.
     */
    private static final String MAKKAH = "adzan_makkah.mp3", MADINAH = "adzan_madinah.mp3", SUBUH = "adzan_subuh.mp3";

    private AudioService service;
    private Playlist playlist;
    /** TRACK for each TRACK_CHANGED, the state of each STATE_CHANGED, the message of each ERROR. */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        reset();
        service = service(AudioService.class);
        playlist = playlist("p", MAKKAH, MADINAH, SUBUH);
        service.setPlaylist(playlist);
        IntentFilter filter = new IntentFilter("com.mimelio.kumpulansuaraadzanmp3.broadcast.TRACK_CHANGED");
        filter.addAction("com.mimelio.kumpulansuaraadzanmp3.broadcast.STATE_CHANGED");
        filter.addAction("com.mimelio.kumpulansuaraadzanmp3.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String message = intent.getStringExtra(X + "ERROR_MESSAGE");
                String state = intent.getStringExtra(X + "STATE");
                // An error message takes precedence over a state, and "TRACK" is recorded only
                // when neither extra is present, so a track-change broadcast shows up as the bare
                // word.
                events.add(message != null ? message : state != null ? state : "TRACK");
            }
        }, filter);
    }

    /** Asset tracks, or a file for a name that is not one. */
    private static Playlist playlist(String id, String... files) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, id);
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            // Any other name, for example "bad.mp3", becomes a "file" track, which is how the
            // failing sources below get a playlist.
            types[i] = files[i].startsWith("adzan_") ? "asset" : "file";
        }
        expander.setTracks(files, files, new String[0], types);
        return expander.build();
    }

    private static Intent intent(String action, int index) {
        Intent intent = new Intent("com.mimelio.kumpulansuaraadzanmp3.audio.action." + action, null, app(),
                AudioService.class);
        return intent.putExtra(X + "TRACK_INDEX", index);
    }

    private void send(String action, int index) {
        // Pumping after run lets the service handle the intent and deliver its broadcasts before
        // the caller asserts anything.
        run(intent(action, index));
        pump();
    }

    private static void idle(long millis) {
        // idleFor runs everything scheduled within the next millis on the paused main looper, for
        // example a track end due at TRACK_MILLIS.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        pump();
    }

    /**
     * The service's state, the playlist's index and the playlist's own copy of the player state
     * must all agree.
     */
    private void assertPlaying(int index) {
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(index, playlist.getCurrentIndex());
        assertEquals(AudioService.State.Playing, playlist.playerState);
    }

    @Test
    public void trackEndFollowsRepeatAndShuffle() {
        // With shuffle on, the order is 2, 0, 1. Track 0 is followed by 1, track 1 is last in the
        // order, so under OFF playback stops there, and under ALL_TRACKS it wraps to 2, the first
        // in the order.
        List<Integer> order = Arrays.asList(2, 0, 1);
        // repeat mode, shuffled or not, track played, track after it ends (-1: stops there)
        Object[][] cases = {
            {Playlist.RepeatMode.OFF, false, 0, 1}, {Playlist.RepeatMode.OFF, false, 2, -1},
            {Playlist.RepeatMode.ONE_TRACK, false, 2, 2}, {Playlist.RepeatMode.ALL_TRACKS, false, 2, 0},
            {Playlist.RepeatMode.OFF, true, 0, 1}, {Playlist.RepeatMode.OFF, true, 1, -1},
            {Playlist.RepeatMode.ONE_TRACK, true, 1, 1}, {Playlist.RepeatMode.ALL_TRACKS, true, 1, 2},
        };
        for (Object[] c : cases) {
            String name = Arrays.toString(c);
            service.setRepeatMode((Playlist.RepeatMode) c[0]);
            playlist.shuffleMode = (Boolean) c[1] ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
            // A fresh list in every case, so each case starts from the same order.
            playlist.shuffleOrder = new ArrayList<>(order);
            send("PLAY", (Integer) c[2]);
            assertPlaying((Integer) c[2]);
            events.clear();
            // 100 ms past the end of the track, so the end-of-track handling has certainly run.
            idle(TRACK_MILLIS + 100);
            int next = (Integer) c[3];
            if (next == -1) {
                // Stopping produces exactly one Stopped event and leaves the index on the track
                // that was played.
                assertEquals(name, Collections.singletonList("Stopped"), events);
                assertEquals(name, c[2], playlist.getCurrentIndex());
                assertEquals(name, AudioService.State.Stopped, playlist.playerState);
            } else {
                // Moving on always broadcasts the track change first, then Preparing, then
                // Playing.
                assertEquals(name, Arrays.asList("TRACK", "Preparing", "Playing"), events);
                assertPlaying(next);
            }
            // Stopping between cases means the next PLAY starts from a stopped service.
            send("STOP", 0);
        }
    }

    @Test
    public void previousAtFirstTrackRestartsItOrWrapsUnderRepeatAll() {
        send("PLAY", 0);
        // One second into track 0, PREVIOUS restarts the same track, which is why the position
        // must be back under 500 ms.
        idle(1000);
        send("PREVIOUS", 0);
        assertPlaying(0);
        assertTrue(service.getCurrentPosition() < 500);
        // Under ALL_TRACKS, PREVIOUS from index 0 wraps to the last index, 2.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send("PREVIOUS", 0);
        assertPlaying(2);
    }

    @Test
    public void unplayableSourceIsRetriedThenReported() {
        // Opening bad.mp3 throws at once; broken.mp3 opens but errors 500 ms into playback; every
        // other source is an ordinary track TRACK_MILLIS long.
        ShadowMediaPlayer.addException(DataSource.toDataSource("bad.mp3"), new IOException("no such file"));
        final ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0);
        broken.scheduleErrorAtOffset(500, 1, 0);
        ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource("broken.mp3"))
                ? broken : new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // fails to open, fails while playing
        for (String file : new String[] {"bad.mp3", "broken.mp3"}) {
            playlist = playlist("p", file);
            service.setPlaylist(playlist);
            // The counter is reset so each file gets its full run of retries.
            service.errorCount = 0;
            events.clear();
            send("PLAY", 0);
            // The test relies on 20 s being enough for every retry and the final report to happen.
            idle(20000);
            // first try and MAX_ERRORS retries, then one report
            assertEquals(file, 1 + AudioService.MAX_ERRORS, Collections.frequency(events, "TRACK"));
            assertEquals(file, "Unable to play " + file, events.get(events.size() - 1));
            assertEquals(file, "Stopped", events.get(events.size() - 2));
            assertEquals(AudioService.MAX_ERRORS, service.errorCount);
            assertTrue(service.isStopped());
        }
        // a user's action calls off the retry that waits
        service.errorCount = 0;
        events.clear();
        send("PLAY", 0);
        idle(1000);
        service.setRestartPending(false);
        idle(20000);
        assertEquals(1, Collections.frequency(events, "TRACK"));
        assertEquals(1, service.errorCount);
    }

    @Test
    public void playForPlaylistNotHeldLoadsItThenPlays() throws Exception {
        Playlist saved = playlist("q", MAKKAH, MADINAH, SUBUH);
        // Mode 0 writes q.json privately into the app's files directory, where the manager's load
        // intent reads it.
        try (DataOutputStream out = new DataOutputStream(app().openFileOutput("q.json", 0))) {
            new Playlist.PlaylistFile(saved).write(out);
        }
        // The service holds playlist "p", not "q", so it has to send the attached load intent and
        // wait for "q" before it can play index 1.
        Intent play = intent("PLAY", 1).putExtra(X + "PLAYLIST_ID", "q").putExtra(X + "PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(app(), 1, Audio354673_PlaylistManager.loadIntent(app(), "q.json"), 0));
        run(play);
        // Loading happens off the pumped path, so the test polls until playback starts.
        await(() -> service.isPlaying());
        playlist = service.getPlaylist();
        assertEquals("q", playlist.id);
        assertPlaying(1);
        // another playlist and an empty copy are not taken; a filled copy is, at the track playing
        AudioService.onPlaylistLoaded(playlist("other", MAKKAH));
        AudioService.onPlaylistExpanded(playlist("q"));
        pump();
        assertSame(playlist, service.getPlaylist());
        // The copy reorders the tracks: MADINAH, which was at index 1, is at index 2 in the copy,
        // so the service takes the copy and keeps the same track playing at its new index 2.
        Playlist copy = playlist("q", SUBUH, MAKKAH, MADINAH);
        AudioService.onPlaylistExpanded(copy);
        pump();
        assertSame(copy, service.getPlaylist());
        playlist = copy;
        assertPlaying(2);
    }
}
