/*
 * Sets a track as ringtone, notification or alarm sound in two ways: through the screen's long
 * press menu, and by starting SetRingtoneService directly. Each test then checks the
 * RingtoneManager default, the MediaStore record behind it, and the RINGTONE_SET and ERROR
 * broadcasts collected by record. setUp mounts external storage and grants write storage, so each
 * test starts with both available. The first test revokes the permission to follow the request
 * path. Refusals are checked by the toast or dialog shown and by no default and no broadcast being
 * set.
 */
package com.mimelio.kumpulansuaraadzanmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Set as ringtone, notification or alarm sound (SetRingtoneService). */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    /**
     * Holds short action names, because the receiver strips everything up to the last dot.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(AppStart.app()).grantPermissions(STORAGE);
    }

    /** Records the service's broadcasts from now on (after launch(), which starts a new broadcast manager). */
    private void record() {
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        AppStart.broadcasts().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the part after the last dot, so an action ending in ".RINGTONE_SET"
                // is stored as "RINGTONE_SET".
                broadcasts.add(intent.getAction().replaceAll(".*\\.", ""));
            }
        }, filter);
    }

    /** Long press row `position` → the menu entry of `group` (1 ringtone, 2 notification, 3 alarm). */
    static void select(Audio354673 activity, int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        AppStart.pump();
    }

    /** The file the default sound of this type points at, through its MediaStore record, and that record's flag. */
    static String defaultSound(int type, String flag) {
        // Returns the path and the flag joined by a space, for example
        // ".../Ringtones/adzan_makkah.mp3 1". moveToFirst is not checked, so a null default URI or
        // an empty result throws here instead of failing an assertion.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(AppStart.app(), type);
        try (Cursor c = AppStart.app().getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA, flag}, null, null, null)) {
            c.moveToFirst();
            return c.getString(0) + " " + c.getInt(1);
        }
    }

    @Test
    public void setsTrack1AsRingtoneAndTrack2AsAlarmSound() {
        Audio354673 activity = AppStart.launch().get();
        record();
        select(activity, 1, 0);
        String ringtone = defaultSound(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE);
        assertTrue(ringtone, ringtone.matches(".*/Ringtones/adzan_makkah.*\\.mp3 1"));
        // The path of the MediaStore record must point at a real file of the expected length.
        assertEquals(8776, new File(ringtone.split(" ")[0]).length());

        // Storage not yet granted: the screen asks, the user allows.
        shadowOf(AppStart.app()).denyPermissions(STORAGE);
        select(activity, 3, 1);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(AppStart.app()).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        AppStart.pump();
        String alarm = defaultSound(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM);
        assertTrue(alarm, alarm.matches(".*/Alarms/adzan_madinah.*\\.mp3 1"));
        assertEquals(8776, new File(alarm.split(" ")[0]).length());
        // There is one RINGTONE_SET broadcast for each successful set, two in all.
        assertEquals("[RINGTONE_SET, RINGTONE_SET]", broadcasts.toString());
    }

    @Test
    public void writeSettingsRefusedShowsTheConfirmDialogAndSetsNothing() {
        // Setting the WRITE_SETTINGS app op to errored stops the app from changing system
        // settings. The screen then shows the write settings confirm dialog, and it sets no
        // default and sends no broadcast.
        AppOpsManager ops = AppStart.app().getSystemService(AppOpsManager.class);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(),
                AppStart.app().getPackageName(), AppOpsManager.MODE_ERRORED);
        Audio354673 activity = AppStart.launch().get();
        record();
        select(activity, 1, 0);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.write_settings_permission_request), message.getText().toString());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(AppStart.app(), RingtoneManager.TYPE_RINGTONE));
        assertEquals("[]", broadcasts.toString());
    }

    @Test
    public void liveStreamAndRingtoneWithoutTelephonyAreRefused() throws Exception {
        // The stream row points at a local port that nothing is expected to listen on. Refusing it
        // depends on its LIVE_STREAM type, and the alarm choice is refused with a toast.
        AppStart.writePlaylist(new AudioItem("Radio", "", "http://127.0.0.1:1/stream", AudioItem.Type.LIVE_STREAM),
                new AudioItem("Adzan Makkah", "", "adzan_makkah.mp3", AudioItem.Type.ASSET));
        Audio354673 activity = AppStart.launch().get();
        record();
        select(activity, 3, 0);
        assertEquals("Alarm sound can't be set from a live stream", ShadowToast.getTextOfLatestToast());

        // PHONE_TYPE_NONE makes the device phoneless, so a ringtone is refused even for the asset
        // row.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        select(activity, 1, 1);
        assertEquals("A ringtone can't be set on a device without a phone", ShadowToast.getTextOfLatestToast());
        assertEquals("[]", broadcasts.toString());
    }

    /** A track that can't be read gives ERROR: a missing asset, or an asset looked up under a folder it is not in. */
    @Test
    public void unreadableTrackGivesError() {
        // The service is started directly with no screen, so recording can begin at once.
        record();
        Intent intent = new Intent(AppStart.app(), SetRingtoneService.class)
                .putExtra(SetRingtoneService.AUDIO_ITEM, new AudioItem("Gone", "", "missing.mp3", AudioItem.Type.ASSET))
                .putExtra(SetRingtoneService.RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        AppStart.run(intent);
        // Reuses the same intent, replacing AUDIO_ITEM with an existing asset and adding
        // AUDIO_FOLDER "sounds", which that asset is not under. Both runs must broadcast ERROR and
        // leave the notification default unset.
        AppStart.run(intent.putExtra(SetRingtoneService.AUDIO_ITEM, new AudioItem("A", "", "adzan_makkah.mp3", AudioItem.Type.ASSET))
                .putExtra(SetRingtoneService.AUDIO_FOLDER, "sounds"));
        AppStart.pump();
        assertEquals("[ERROR, ERROR]", broadcasts.toString());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(AppStart.app(), RingtoneManager.TYPE_NOTIFICATION));
    }
}
