/*
 * Drives the player screen Audio354673 through its views, options menu and context menu. It checks
 * row labels, title, time texts, button visibility and indicator tints against the state the
 * AudioService reports. Each test starts from launch() and acts through the helpers below, which
 * all end with pump(), so every assertion runs after the action has been handled. Playback time
 * moves only through idle, which advances the main looper's clock, so track ends and the paused
 * time blink depend on the millis passed there and on TRACK_MILLIS. The last test checks that
 * pause, shuffle and repeat survive a recreate and a fresh launch.
 */
package com.mimelio.kumpulansuaraadzanmp3;

import static com.mimelio.kumpulansuaraadzanmp3.AppStart.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.ColorFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The screen's player controls, through the app's start and its AudioService. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Clicks the item view of adapter row `row`. findViewHolderForAdapterPosition gives null for a
     * row that is not laid out, so the row must be on screen. Returns the same activity so it can
     * chain after launch().get().
     */
    private static Audio354673 tap(Audio354673 a, int row) {
        RecyclerView list = a.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        pump();
        return a;
    }

    private static void click(Audio354673 a, int id) {
        a.findViewById(id).performClick();
        pump();
    }

    private static void menu(Audio354673 a, int id) {
        shadowOf(a).clickMenuItem(id);
        pump();
    }

    /**
     * Advances the main looper's clock by millis, running the tasks that fall due in that span,
     * then pumps. This is the only way these tests let playback time pass.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        pump();
    }

    /**
     * Indicator states are told apart only by comparing these filters for equality, so a test
     * first captures the off filter and compares later reads with it.
     */
    private static ColorFilter tint(Audio354673 a, int id) {
        return ((ImageView) a.findViewById(id)).getColorFilter();
    }

    /**
     * Each call takes the next recorded activity start, so two shares need two calls in the same
     * order. It fails unless that start is ACTION_SEND.
     */
    private static String shared() {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void tapPlaysTrack() {
        Audio354673 a = tap(launch().get(), 1);
        assertEquals("Adzan Madinah [Playing]", row(a, 1));
        assertEquals("Adzan Madinah", text(a, R.id.track_title));
        // The total time is formatted as minutes:seconds, so a track a little over three seconds
        // shows "0:03".
        assertEquals("0:03", text(a, R.id.time_total));
        assertTrue(shown(a, R.id.pause));
        assertTrue(service(AudioService.class).isPlaying());
    }

    @Test
    public void pauseBlinksAndPlayResumes() {
        Audio354673 a = tap(launch().get(), 0);
        // After 1000 ms of play and then pause, the current time is hidden 600 ms later. After
        // 5000 ms more, play resumes from the kept position, so it must lie in [1000, 1500) and
        // not restart from 0 or count the paused time.
        idle(1000);
        click(a, R.id.pause);
        assertEquals("Adzan Makkah [Paused]", row(a, 0));
        assertTrue(shown(a, R.id.play));
        idle(600);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.time_current).getVisibility());
        idle(5000);
        click(a, R.id.play);
        assertEquals("Adzan Makkah [Playing]", row(a, 0));
        assertTrue(shown(a, R.id.pause));
        assertEquals(View.VISIBLE, a.findViewById(R.id.time_current).getVisibility());
        int position = service(AudioService.class).getCurrentPosition();
        assertTrue(String.valueOf(position), position >= 1000 && position < 1500);
    }

    @Test
    public void nextAndPrevious() {
        Audio354673 a = launch().get();
        // With nothing playing, next only marks row 0 as stopped, and the service stays stopped.
        click(a, R.id.next);
        assertEquals("Adzan Makkah [Stopped]", row(a, 0));
        assertTrue(service(AudioService.class).isStopped());
        tap(a, 0);
        click(a, R.id.next);
        assertEquals("Adzan Madinah [Playing]", row(a, 1));
        assertEquals("Adzan Madinah", text(a, R.id.track_title));
        // prev from row 1 goes back to row 0, and the state suffix leaves row 1's label.
        click(a, R.id.prev);
        assertEquals("Adzan Makkah [Playing]", row(a, 0));
        assertEquals("Adzan Madinah", row(a, 1));
    }

    @Test
    public void dragSeeksAndTrackEndsSooner() {
        Audio354673 a = tap(launch().get(), 0);
        SeekBar bar = a.findViewById(R.id.seekbar);
        assertEquals(TRACK_MILLIS, bar.getMax());
        // Calls the listener as a user drag would (fromUser true) to 2500 ms. The time text keeps
        // whole seconds, so 2500 shows as "0:02", and the service position must have moved at
        // least that far.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2500, true);
        pump();
        assertEquals("0:02", text(a, R.id.time_current));
        assertEquals(2500, bar.getProgress());
        assertTrue(service(AudioService.class).getCurrentPosition() >= 2500);
        // 600 ms more passes the end of the track from the seeked position, so playback moves on
        // to row 1.
        idle(600);
        assertEquals("Adzan Madinah [Playing]", row(a, 1));
    }

    @Test
    public void shuffleByButtonAndMenu() {
        Audio354673 a = launch().get();
        ColorFilter off = tint(a, R.id.indicator_shuffle);
        click(a, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertNotEquals(off, tint(a, R.id.indicator_shuffle));
        Playlist playlist = service(AudioService.class).getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service(AudioService.class).getShuffleMode());
        // The shuffle order must be a permutation of the three rows, 0, 1 and 2.
        assertEquals(3, playlist.shuffleOrder.size());
        assertTrue(playlist.shuffleOrder.containsAll(java.util.Arrays.asList(0, 1, 2)));
        menu(a, R.id.shuffle_mode_off);
        assertEquals(off, tint(a, R.id.indicator_shuffle));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service(AudioService.class).getShuffleMode());
    }

    @Test
    public void repeatByButtonAndMenuRulesTrackEnd() {
        Audio354673 a = tap(launch().get(), 2);
        ColorFilter off = tint(a, R.id.indicator_repeat);
        click(a, R.id.indicator_repeat);
        assertEquals("Repeating current track", ShadowToast.getTextOfLatestToast());
        assertNotEquals(off, tint(a, R.id.indicator_repeat));
        // With repeat one, waiting past the track's length plays row 2 again instead of moving on.
        idle(TRACK_MILLIS + 100);
        assertEquals("Adzan Subuh [Playing]", row(a, 2));
        click(a, R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service(AudioService.class).getRepeatMode());
        // With repeat all, the end of the last row wraps to row 0.
        idle(TRACK_MILLIS + 100);
        assertEquals("Adzan Makkah [Playing]", row(a, 0));
        // Tapping row 2 again makes the repeat off case start from the last track, so its end
        // stops playback and clears the title.
        tap(a, 2);
        menu(a, R.id.repeat_mode_off);
        assertEquals(off, tint(a, R.id.indicator_repeat));
        idle(TRACK_MILLIS + 100);
        assertEquals("Adzan Subuh [Stopped]", row(a, 2));
        assertEquals("No track selected", text(a, R.id.track_title));
    }

    @Test
    public void stopFromMenu() {
        Audio354673 a = tap(launch().get(), 1);
        menu(a, R.id.stop);
        assertTrue(service(AudioService.class).isStopped());
        assertEquals("No track selected", text(a, R.id.track_title));
        assertEquals("0:00", text(a, R.id.time_current));
        assertTrue(shown(a, R.id.play));
    }

    @Test
    public void goToCurrentTrack() {
        Audio354673 a = launch().get();
        menu(a, R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareWhatPlaysAndShareRow() {
        Audio354673 a = tap(launch().get(), 1);
        menu(a, R.id.share);
        assertEquals("Listening to Adzan Madinah", shared());
        // A context item with id 2 in group 4 stands for sharing row 2 from its long press menu.
        // It shares that row's title even though row 1 is the one playing.
        RoboMenuItem item = new RoboMenuItem(2);
        item.setGroupId(4);
        a.onContextItemSelected(item);
        assertEquals("Listening to Adzan Subuh", shared());
    }

    @Test
    public void comeBackAfterRecreateAndRelaunch() {
        ActivityController<Audio354673> controller = launch();
        Audio354673 a = tap(controller.get(), 2);
        idle(1000);
        click(a, R.id.pause);
        click(a, R.id.indicator_shuffle);
        click(a, R.id.indicator_repeat);
        ColorFilter shuffleOn = tint(a, R.id.indicator_shuffle);
        ColorFilter repeatOne = tint(a, R.id.indicator_repeat);
        // recreate replaces the activity, so the new instance must rebuild title, row state and
        // tints from the running service.
        a = controller.recreate().get();
        pump();
        assertEquals("Adzan Subuh", text(a, R.id.track_title));
        assertEquals("Adzan Subuh [Paused]", row(a, 2));
        assertEquals(shuffleOn, tint(a, R.id.indicator_shuffle));
        assertEquals(repeatOne, tint(a, R.id.indicator_repeat));
        click(a, R.id.play);
        assertEquals("Adzan Subuh [Playing]", row(a, 2));
        assertTrue(service(AudioService.class).getCurrentPosition() >= 1000);
        // After the old activity is paused and stopped, a new launch shows row 2 as stopped, but
        // the shuffle and repeat settings are kept.
        controller.pause().stop();
        pump();
        a = launch().get();
        assertEquals("Adzan Subuh [Stopped]", row(a, 2));
        assertEquals(shuffleOn, tint(a, R.id.indicator_shuffle));
        assertEquals(repeatOne, tint(a, R.id.indicator_repeat));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service(AudioService.class).getRepeatMode());
    }
}
