/*
 * Checks the index Playlist.next and previous return under each repeat mode and under a fixed
 * shuffle order, where -1 means automatic advance ran off the end. It also checks that a
 * PlaylistFile write followed by a load gives back the items, track types, repeat mode and current
 * index. Playlists are built with playlist(size), whose tracks are named t0.mp3, t1.mp3 and so on.
 */
package com.mimelio.kumpulansuaraadzanmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/** The order rules next and previous follow, and the playlist file. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Titles and descriptions are empty arrays. The two type names are "asset" and "stream", and
     * after loading, item 1 reads as LIVE_STREAM.
     */
    private static Playlist playlist(int size) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p", "Title");
        String[] files = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "t" + i + ".mp3";
        }
        expander.setTracks(files, new String[0], new String[0], new String[] { "asset", "stream" });
        return expander.build();
    }

    @Test
    public void nextAndPreviousFollowRepeat() {
        Playlist p = playlist(3);
        // With no index set yet, automatic next starts at 0. From the last index 2, automatic next
        // gives -1 and keeps index 2. Manual next wraps to 0, and previous from 0 stays at 0.
        assertEquals(0, p.next(Playlist.AdvanceMode.AUTOMATIC));
        p.setCurrentIndex(2);
        assertEquals(-1, p.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        assertEquals(0, p.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, p.previous());

        // ONE_TRACK makes automatic next repeat the current track 0, while manual next still moves
        // on to 1.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(0, p.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(1, p.next(Playlist.AdvanceMode.MANUAL));

        // ALL_TRACKS wraps both ways: automatic next goes from 2 to 0, and previous goes from 0
        // back to 2.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        assertEquals(0, p.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, p.previous());
    }

    @Test
    public void shuffleOrderIsFollowed() {
        Playlist p = playlist(4);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 3, 1));
        // With order [2, 0, 3, 1] and current track 2, next follows 0, 3, 1, then gives -1 at the
        // end of the order. Previous steps back from 1 to 3.
        p.setCurrentIndex(2);
        assertEquals(0, p.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(3, p.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(1, p.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(-1, p.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(3, p.previous());

        p.shuffle();
        // Going through a TreeSet checks the set of values {0, 1, 2, 3}. Duplicates would
        // collapse, so the size of the order is not checked here.
        assertEquals(Arrays.asList(0, 1, 2, 3), new ArrayList<>(new java.util.TreeSet<>(p.shuffleOrder)));
    }

    @Test
    public void fileRoundTrip() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist p = playlist(2);
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.getItem(0).artist = "Artist";
        p.setCurrentIndex(1);
        // Gives the lower bound for file.loadedAt, which must fall between this moment and the end
        // of the load.
        long before = System.currentTimeMillis();
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput("p.json", Context.MODE_PRIVATE))) {
            new Playlist.PlaylistFile(p).write(out);
        }
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(context, "p.json");
        Playlist loaded = new Playlist(file, context);

        assertEquals(Playlist.PlaylistFile.FileState.LOADED, file.state);
        assertTrue(file.loadedAt >= before && file.loadedAt <= System.currentTimeMillis());
        // Items are compared with equals, so the artist set on item 0 must survive the round trip.
        assertEquals(p.items, loaded.items);
        assertEquals(AudioItem.Type.LIVE_STREAM, loaded.getItem(1).type);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(1, loaded.getCurrentIndex());
        assertTrue(loaded.isSamePlaylist(p));
    }
}
