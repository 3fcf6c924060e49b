/*
 * A Robolectric test plus static helpers that drive the app's launch with no real system server.
 * services and startId are shared static state. reset must run before a launch so that bindings
 * answer with fresh service instances. pump then alternates idling the main looper with handing
 * each queued start intent to run, until none is left. The screen readers (text, shown, row,
 * screenText) and screenshot read the Audio354673 activity that launch returns.
 */
package com.mimelio.kumpulansuaraadzanmp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host: does for the app what Android does, and no more. It launches the launcher activity,
 * runs each service the app starts (one instance per class, onStartCommand for each intent in
 * order, an IntentService's work finished before the next), answers bindService with the
 * service's own binder, idles the main looper, and prints the screen. The tests use it too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /** What MediaPlayer's shadow is told every data source holds: a track this long. */
    static final int TRACK_MILLIS = 3000;

    /**
     * Keyed by class, so repeated starts and binds reach one instance. reset clears it without
     * calling onDestroy on the old instances.
     */
    private static final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Never reset, so each onStartCommand in a JVM run gets a new id, as Android gives within one
     * service.
     */
    private static int startId;

    /**
     * The start: a first launch (the manager finds no playlist file, expands and saves one), the
     * screen printed and drawn; then the screen stopped and launched again (the saved file loads).
     */
    @Test
    public void start() throws Exception {
        // reset comes before recordManager because broadcasts() inside reset may replace the
        // LocalBroadcastManager, and a receiver registered earlier would stay on the dropped
        // instance.
        reset();
        List<String> seen = recordManager();
        // false because the host was just reset; a second reset would rebuild the services again.
        ActivityController<Audio354673> controller = launch(false);
        System.out.println("first start, playlist manager: " + seen);
        System.out.println(screenText(controller.get()));
        screenshot(controller.get(), new File("target/screen.png"));
        System.out.println("screenshot: target/screen.png");

        // pump then runs whatever the teardown left queued, before the host is reset.
        controller.pause().stop().destroy();
        pump();
        // reset also clears the static current playlist, so the second launch has no playlist held
        // over in memory.
        reset();
        seen = recordManager();
        controller = launch(false);
        System.out.println("second start, playlist manager: " + seen);
        System.out.println(screenText(controller.get()));
    }

    /** Records the playlist manager's broadcasts, with the status they carry. */
    static List<String> recordManager() {
        // Every action is this prefix plus a name. onReceive cuts the prefix off again, so an
        // entry reads as the name, then the status when one was sent, e.g. "ERROR".
        final String prefix = "com.mimelio.kumpulansuaraadzanmp3.Audio354673.PlaylistManager.broadcast.";
        final List<String> seen = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR" }) {
            filter.addAction(prefix + name);
        }
        // An intent that carries CATEGORY_DEFAULT matches only if the filter lists it, so it is
        // added here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra("com.mimelio.kumpulansuaraadzanmp3.PlaylistManager.extra.STATUS");
                // LocalBroadcastManager delivers through the main looper, so seen fills while pump
                // idles it, not at send time.
                seen.add(intent.getAction().substring(prefix.length()) + (status != null ? " " + status : ""));
            }
        }, filter);
        return seen;
    }

    /** A fresh host, then the launcher activity created, started and shown, and all that follows. */
    static ActivityController<Audio354673> launch() {
        return launch(true);
    }

    /** As launch(), with the host already reset by the caller when fresh is false. */
    static ActivityController<Audio354673> launch(boolean fresh) {
        if (fresh) {
            reset();
        }
        // The manifest's launcher intent, so the activity sees the same action and category as on
        // a device.
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // setup() takes the activity through create, start, postCreate, resume and visible.
        ActivityController<Audio354673> controller = Robolectric.buildActivity(Audio354673.class, intent).setup();
        // Runs the services and bindings that startup set going.
        pump();
        return controller;
    }

    /** Forgets the services of an earlier run and makes the bound ones answer bindService. */
    static void reset() {
        // service() below then builds new instances for the bindings.
        services.clear();
        // The playlist manager's current playlist is static and would outlive the activity, so it
        // is cleared for each launch.
        Audio354673_PlaylistManager.setCurrentPlaylist(null);
        // A static field that would otherwise carry an earlier run's cache maps over.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        broadcasts();
        // Every data source reports TRACK_MILLIS of audio and no preparation delay, so a player
        // can be prepared without real audio.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        Intent audio = new Intent("com.mimelio.kumpulansuaraadzanmp3.audio.action.START", null, app(), AudioService.class);
        Intent cache = new Intent(app(), AudioCacheService.class);
        // bindService is answered with the service's real onBind result, so the activity's
        // connection gets the service's own binder.
        shadowOf(app()).setComponentNameAndServiceForBindService(audio.getComponent(),
                service(AudioService.class).onBind(audio));
        // The cache binding is registered for this exact intent as well as its component.
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
                service(AudioCacheService.class).onBind(cache));
    }

    /** This test's LocalBroadcastManager: one made for an earlier test's application, with its receivers, is dropped. */
    static LocalBroadcastManager broadcasts() {
        // Each test gets a new Application, but the static singleton can outlive it; comparing
        // mAppContext tells a stale one apart.
        LocalBroadcastManager broadcasts = ReflectionHelpers.getStaticField(LocalBroadcastManager.class, "mInstance");
        if ((broadcasts != null) && (ReflectionHelpers.getField(broadcasts, "mAppContext") != app())) {
            ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        }
        return LocalBroadcastManager.getInstance(app());
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The one instance of a service class, created on first use. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass);
        if (service == null) {
            // Only create() is run; onStartCommand and onBind come later, from run and reset.
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass, service);
        }
        return (T) service;
    }

    /** Hands an intent to its service as Android would for startService. */
    static void run(Intent intent) {
        try {
            // Precondition: the intent names its component, as an explicit startService intent
            // does.
            Class<? extends Service> serviceClass =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = service(serviceClass);
            // flags 0 and the next startId, as for a first delivery.
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService) {
                Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
                // mServiceLooper is the worker looper that IntentService sets up; idling it runs
                // the queued onHandleIntent before run returns.
                shadowOf(looper).idle();
            }
        } catch (ClassNotFoundException e) {
            // A component naming a class that cannot be loaded is a setup error, so it fails the
            // test.
            throw new IllegalStateException(e);
        }
    }

    /** Idles the main looper and runs every started service, until nothing more is started. */
    static void pump() {
        // The 500-round cap stops services that keep starting each other from looping forever;
        // reaching it returns without error.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // One queued intent per round, so intents run in start order with the looper idled
            // between them.
            Intent intent = shadowOf(app()).getNextStartedService();
            if (intent == null) {
                return;
            }
            // Robolectric records bindService as a start too; Android starts nothing for the cache bind.
            if (!intent.filterEquals(new Intent(app(), AudioCacheService.class))) {
                run(intent);
            }
        }
    }

    /** Pumps until the condition holds (background threads may be at work), at most 10 s. */
    static void await(BooleanSupplier condition) {
        // A deadline rather than a round count, since the condition may wait on other threads.
        long end = System.currentTimeMillis() + 10000;
        pump();
        // The condition is checked after a first pump, so work that needs only the looper passes
        // at once.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            try {
                // The pause gives background threads time between pumps.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            pump();
        }
    }

    /** Writes a fresh playlist of these items where the playlist manager loads it, before launch(). */
    static void writePlaylist(AudioItem... items) throws Exception {
        Playlist playlist = new Playlist();
        playlist.id = "Audio354673/playlist_824726_702704_354673";
        playlist.items.addAll(java.util.Arrays.asList(items));
        // Mode 0 is MODE_PRIVATE and replaces any existing file of that name.
        try (DataOutputStream out = new DataOutputStream(app().openFileOutput("Audio354673_playlist.json", 0))) {
            new Playlist.PlaylistFile(playlist).write(out);
        }
    }

    static String text(Audio354673 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static boolean shown(Audio354673 activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Row i as shown: its title, then its state when it has one. */
    static String row(Audio354673 activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // A row that is off screen has no holder, so one is created and bound straight through the
        // adapter, without attaching it to the list.
        if (holder == null) {
            holder = list.getAdapter().createViewHolder(list, 0);
            list.getAdapter().bindViewHolder(holder, position);
        }
        String title = ((TextView) holder.itemView.findViewById(R.id.track_row_title)).getText().toString();
        String state = ((TextView) holder.itemView.findViewById(R.id.track_row_state)).getText().toString();
        // Example: title "A" with state "S" gives "A [S]"; rows that are not current have an empty
        // state and show the title alone.
        return state.isEmpty() ? title : title + " [" + state + "]";
    }

    static String screenText(Audio354673 activity) {
        StringBuilder s = new StringBuilder();
        s.append("== ").append(activity.getSupportActionBar().getTitle()).append(" ==\n");
        RecyclerView list = activity.findViewById(R.id.recycler);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Numbers are 1-based, one more than the adapter position.
            s.append("  ").append(i + 1).append(". ").append(row(activity, i)).append('\n');
        }
        s.append("track: ").append(text(activity, R.id.track_title)).append('\n');
        s.append("time: ").append(text(activity, R.id.time_current)).append(" / ")
                .append(text(activity, R.id.time_total)).append('\n');
        // PAUSE when the pause view is visible, PLAY otherwise; no play view is checked.
        s.append("button: ").append(shown(activity, R.id.pause) ? "PAUSE" : "PLAY").append('\n');
        return s.toString();
    }

    static void screenshot(Audio354673 activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // At least 1 by 1, since createBitmap rejects a zero size when layout has given the decor
        // no size.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        // Real pixels come from GraphicsMode NATIVE, set on the class.
        root.draw(new Canvas(bitmap));
        // Creates the target folder when it does not exist yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Managed dialogs as Android has them (Robolectric's own calls onPrepareDialog only when it
     * creates a dialog): showDialog prepares the dialog every time, and they are saved and
     * restored with the activity. Every test has it, through robolectric.properties.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @RealObject Activity real;

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // The reflector calls Activity's own showDialog, not this shadow, so the framework's
            // managed-dialog code runs: onCreateDialog on the first show, onPrepareDialog on every
            // show.
            return Reflector.reflector(Real.class, real).showDialog(id, args);
        }

        @Implementation
        protected void dismissDialog(int id) {
            // The same direct call, so the dialog stays in the activity's managed-dialog table
            // that is saved with its state.
            Reflector.reflector(Real.class, real).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            // The same direct call; the dialog leaves the managed table and is created anew on its
            // next show.
            Reflector.reflector(Real.class, real).removeDialog(id);
        }

        @ForType(Activity.class)
        interface Real {
            @Direct boolean showDialog(int id, Bundle args);
            @Direct void dismissDialog(int id);
            @Direct void removeDialog(int id);
        }
    }
}
