/*
 * Robolectric checks of the Audio354673 screen, each launched through AppStart, on its toolbar
 * title, on a track list that matches the track-title string array row by row, and on idle
 * playback controls. The first test launches twice: the first launch must expand and save the
 * playlist file, and the second must load that file. The other tests cover the Refresh item's busy
 * indicator, and that no service connection is left bound when the screen stops early.
 */
package com.mimelio.kumpulansuaraadzanmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** The screen opens with the playlist the manager gives it, and Refresh. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void opensWithEveryTrackAndIdleControls() {
        // Shared state is cleared before recording, so this launch counts as a first start; the
        // expected list of three events depends on that.
        AppStart.reset();
        List<String> seen = AppStart.recordManager();
        ActivityController<Audio354673> controller = AppStart.launch(false);
        Audio354673 activity = controller.get();

        assertEquals("Suara Adzan", activity.getSupportActionBar().getTitle().toString());
        String[] titles = activity.getResources().getStringArray(R.array.Audio354673_track_titles);
        // The count check together with the row loop means every title appears exactly once, in
        // array order.
        assertEquals(titles.length, activity.trackList.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], AppStart.row(activity, i));
        }
        // Nothing has been picked yet, so the title shows the no-track string, the clock reads
        // 0:00, and only play is visible.
        assertEquals(activity.getString(R.string.no_track), AppStart.text(activity, R.id.track_title));
        assertEquals("0:00", AppStart.text(activity, R.id.time_current));
        assertTrue(AppStart.shown(activity, R.id.play));
        assertFalse(AppStart.shown(activity, R.id.pause));
        // first start: nothing saved yet, so the manager expands the arrays and saves them
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), seen);
        assertTrue(activity.getFileStreamPath("Audio354673_playlist.json").exists());

        // The file written above stays on disk after the teardown, the pump and the reset, so the
        // second launch has to take the loading path rather than expanding again.
        controller.pause().stop().destroy();
        AppStart.pump();
        AppStart.reset();
        seen = AppStart.recordManager();
        activity = AppStart.launch(false).get();
        assertEquals("PLAYLIST_LOADED", seen.get(0));
        assertEquals(titles.length, activity.trackList.getAdapter().getItemCount());
    }

    @Test
    public void refreshShowsBusyUntilExpanded() {
        Audio354673 activity = AppStart.launch().get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);
        // Recording starts only after launch, so seen.get(0) is the refresh's event and not one
        // from startup.
        List<String> seen = AppStart.recordManager();

        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        // The expansion has not run until the looper is pumped, so the action view is still the
        // ProgressBar here and becomes null after the pump.
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        AppStart.pump();
        assertNull(refresh.getActionView());
        assertEquals("PLAYLIST_EXPANDED", seen.get(0));
        assertEquals(PlaylistStatus.SAVED, Audio354673_PlaylistManager.getStatus(activity));
        assertEquals(3, activity.trackList.getAdapter().getItemCount());
    }

    /** A screen stopped before its services connect unbinds them all the same. */
    @Test
    public void stopBeforeServicesConnectUnbinds() {
        AppStart.reset();
        Application app = AppStart.app();
        // Nothing is pumped between start and stop, so the bind callbacks have not been delivered
        // when stop comes.
        Robolectric.buildActivity(Audio354673.class).create().start().stop().destroy();
        AppStart.pump();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }
}
