/*
 * Checks the track info dialog opened from a row's long press menu. It shows the title with any
 * tag title after a blank line, the description, and a status text for live streams built from a
 * status page. Tag values come from ShadowMediaMetadataRetriever, keyed by the data source the
 * app's retriever opens. Status pages come from a local HttpServer that stop shuts down after each
 * test. Further tests check that the dialog comes back after a recreate with its text and scroll
 * position, and call StreamMetadataTask.parse directly.
 */
package com.mimelio.kumpulansuaraadzanmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

/** Track info, and the dialog coming back after a rotation. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Only the stream test starts a server, so stop must allow null.
     */
    private HttpServer server;

    @After
    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Long press row `position` → Track info, then waits for the info dialog. */
    static Dialog info(Audio354673 activity, int position) {
        // The item id is the row, and group 6 is the Track info entry. await polls until the
        // latest dialog is showing and has its title_text view before that dialog is returned.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        AppStart.await(() -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A view that is not VISIBLE reads as "(hidden)", so tests can assert that a part is
        // absent.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "(hidden)";
    }

    /** Tags of a bundled asset, told to the retriever shadow by the asset's offset in the package. */
    static void tag(String asset, String title, String bitrate) throws Exception {
        // Keys file descriptor sources as "asset@" plus their offset, and builds the same key from
        // the asset's start offset in the package. Metadata added here then matches what the app
        // opens, so this must run before launch.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        DataSource source;
        try (AssetFileDescriptor fd = AppStart.app().getAssets().openFd(asset)) {
            source = DataSource.toDataSource("asset@" + fd.getStartOffset());
        }
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, bitrate);
    }

    @Test
    public void bundledTracksShowTitleDescriptionAndTags() throws Exception {
        tag("adzan_makkah.mp3", "Makkah, 1999", "128000");
        Audio354673 activity = AppStart.launch().get();
        Dialog dialog = info(activity, 0);
        // The title tag follows the title after a blank line. Bitrate 128000 shows as "128 kbps",
        // and a bundled track with no page reports offline with zero counts.
        assertEquals("Adzan Makkah\n\nMakkah, 1999", text(dialog, R.id.title_text));
        assertEquals("The call to prayer as heard in Makkah.", text(dialog, R.id.description_text));
        assertEquals("Stream is offline\nListeners: 0 (0 unique)\nPeak listeners: 0\nMax listeners: 0\n"
                + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        ok(dialog);

        dialog = info(activity, 1);
        // Row 1 has no tags, so only the title shows, and the status text is hidden.
        assertEquals("Adzan Madinah", text(dialog, R.id.title_text));
        assertEquals("The call to prayer as heard in Madinah.", text(dialog, R.id.description_text));
        assertEquals("(hidden)", text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void streamAndFileItemsShowStatusPageOrTags() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Going by the assertions, the fields read as listeners 5, status online 1, peak 9, max
        // 100, unique 4 and bitrate 128. The song title is the rest of the line, including its own
        // comma.
        server.createContext("/7.html", exchange -> {
            byte[] bytes = "<html><body>5,1,9,100,4,128,Artist - Song, Live</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        String host = "http://127.0.0.1:";
        int closed;
        // Binds a free port and closes it again at once, leaving a port with no listener for the
        // "Down" stream.
        try (ServerSocket socket = new ServerSocket(0, 1, server.getAddress().getAddress())) {
            closed = socket.getLocalPort();
        }
        String song = host + server.getAddress().getPort() + "/song.mp3";
        // For a FILE item, metadata is keyed by its URL string.
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song tag");
        AppStart.writePlaylist(
                new AudioItem("Radio", "Live.", host + server.getAddress().getPort() + "/stream", AudioItem.Type.LIVE_STREAM),
                new AudioItem("Down", "Gone.", host + closed + "/stream", AudioItem.Type.LIVE_STREAM),
                new AudioItem("Song", "A file.", song, AudioItem.Type.FILE));
        Audio354673 activity = AppStart.launch().get();
        assertEquals("Radio", AppStart.row(activity, 0));

        Dialog dialog = info(activity, 0);
        assertEquals("Radio\n\nArtist - Song, Live", text(dialog, R.id.title_text));
        assertEquals("Stream is online\nListeners: 5 (4 unique)\nPeak listeners: 9\nMax listeners: 100\n"
                + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        ok(dialog);

        dialog = info(activity, 1);
        // An unreachable stream shows only its title, hides the status text and keeps its
        // description.
        assertEquals("Down", text(dialog, R.id.title_text));
        assertEquals("(hidden)", text(dialog, R.id.shoutcast_text));
        assertEquals("Gone.", text(dialog, R.id.description_text));
        ok(dialog);

        assertEquals("Song\n\nSong tag", text(info(activity, 2), R.id.title_text));
    }

    @Test
    public void rotationBringsTheDialogBackWithItsTextAndScroll() throws Exception {
        // Adds 80 extra lines to the title so the scroll view is tall enough to scroll to 300.
        tag("adzan_makkah.mp3", "Makkah" + new String(new char[80]).replace("\0", "\nline"), "128000");
        ActivityController<Audio354673> controller = AppStart.launch();
        Dialog dialog = info(controller.get(), 0);
        String title = text(dialog, R.id.title_text);
        dialog.findViewById(R.id.scrollview).scrollTo(0, 300);
        assertEquals(300, dialog.findViewById(R.id.scrollview).getScrollY());

        // After the recreate, the latest dialog must belong to the new activity and keep both its
        // text and the 300 pixel scroll.
        controller.recreate();
        AppStart.pump();
        dialog = ShadowDialog.getLatestDialog();
        assertSame(controller.get(), dialog.getOwnerActivity());
        assertEquals(true, dialog.isShowing());
        assertEquals(title, text(dialog, R.id.title_text));
        assertEquals(300, dialog.findViewById(R.id.scrollview).getScrollY());
    }

    /** The parsing rules of the status page. */
    @Test
    public void statusPageRules() {
        // Text without the HTML wrapper is parsed too, here as status 0 and bitrate 64 with an
        // empty song title.
        StreamMetadata offline = StreamMetadataTask.parse("0,0,0,32,0,64,");
        assertEquals(0, offline.status);
        assertEquals(64, offline.bitrate);
        assertEquals("", offline.getSongTitle());
        // HTML entities in the song title are decoded, so "&amp;" becomes "&".
        assertEquals("A & B, C", StreamMetadataTask.parse("<html><body>1,1,1,1,1,1,A &amp; B, C</body></html>").getSongTitle());
        // Too few fields, a field that is not a number, or a page with no list all give the shared
        // StreamMetadata.none() instance.
        assertSame(StreamMetadata.none(), StreamMetadataTask.parse("<html><body>1,1,9,100</body></html>"));
        assertSame(StreamMetadata.none(), StreamMetadataTask.parse("1,x,9,100,4,128,Song"));
        assertSame(StreamMetadata.none(), StreamMetadataTask.parse("<html><body>Not found</body></html>"));
    }

    /**
     * Presses OK to close the dialog before the next one opens.
     */
    static void ok(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
