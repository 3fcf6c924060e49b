/*
 * Handles one request at a time on the IntentService's worker thread. onHandleIntent reads the
 * track, its asset folder and the sound type from the intent, and hands them to setSound. setSound
 * opens the track through openTrack, either a bundled asset or a file the audio cache holds. It
 * then builds the MediaStore row, gets an output stream, copies the bytes and finally points
 * RingtoneManager at the new row. A false result or an IOException leaves the broadcast action at
 * ERROR; only a completed copy sends RINGTONE_SET.
 */
package com.mimelio.kumpulansuaraadzanmp3;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track as the default ringtone, notification or alarm sound: copies it into the matching
 * public folder of external storage, records it in the MediaStore and makes it the default with
 * RingtoneManager. Broadcasts RINGTONE_SET when done, ERROR when it could not.
 */
public class SetRingtoneService extends IntentService {

    private static final String TAG = "SetRingtoneService";

    public static final String AUDIO_ITEM = "com.mimelio.kumpulansuaraadzanmp3.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.mimelio.kumpulansuaraadzanmp3.SetRingtoneService.AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    public static final String RINGTONE_TYPE = "com.mimelio.kumpulansuaraadzanmp3.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.mimelio.kumpulansuaraadzanmp3.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.mimelio.kumpulansuaraadzanmp3.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A missing extra gives TYPE_RINGTONE. Any value other than notification or alarm also
        // lands in the ringtones folder through getDirectoryType, but with all three IS_ flags
        // false.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        // ERROR is the default, so every early exit reports failure without an extra branch: a
        // null item, false from setSound or a caught IOException.
        String action = ERROR;
        try {
            if (item != null && setSound(item, folder, type)) {
                action = RINGTONE_SET;
            }
        }
        catch (IOException e) {
            Log.e(TAG, "Could not set the sound", e);
        }
        // Sent for both outcomes and with no extras, so a receiver learns only the action.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    /** False when the track has no source or the MediaStore does not take it. */
    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        // The track is opened first, so a missing cached file returns false before anything is
        // inserted into the MediaStore.
        InputStream in = openTrack(item, folder);
        if (in == null) {
            return false;
        }

        String directoryType = getDirectoryType(type);
        // Example: "http://host/sounds/call.mp3?x=1" and the asset "call.mp3" both land as "call.mp3".
        String name = Uri.parse(item.fileUrl).getLastPathSegment();
        // getFileExtensionFromUrl on "call.mp3" gives "mp3", which the map turns into a MIME type.
        // An unknown or missing extension gives null, and audio/mpeg is used below.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // The three flags mirror type, so exactly one is true for the three known types and none
        // for any other value.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        Uri uri;
        OutputStream out;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // With scoped storage the MediaStore makes the file in the public folder, and the track
            // is written through it.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryType);
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // insert returns null when the provider refuses the row. out is then null too, and the
            // check inside the try below returns false.
            out = (uri == null) ? null : getContentResolver().openOutputStream(uri);
        }
        else {
            // Before Q the file is written directly and its absolute path goes into DATA. mkdirs
            // returns false when the folder already exists, and that result is not used.
            File directory = Environment.getExternalStoragePublicDirectory(directoryType);
            directory.mkdirs();
            File file = new File(directory, name);
            // Opening creates the file or truncates one of the same name. A failure throws
            // FileNotFoundException, an IOException that onHandleIntent turns into ERROR.
            out = new FileOutputStream(file);
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            // getContentUriForPath picks the audio table that matches the storage volume the file
            // sits on.
            uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        }
        // Both streams are closed on every exit, the early return included. try-with-resources
        // skips a null resource, so a refused insert still closes the track.
        try (InputStream source = in; OutputStream target = out) {
            if (uri == null || target == null) {
                return false;
            }
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 at end of stream. The > 0 test also stops on 0, which a blocking
            // stream returns only for an empty buffer.
            while ((count = source.read(buffer)) > 0) {
                target.write(buffer, 0, count);
            }
        }

        // Runs only after the copy has finished and both streams are closed, so the default never
        // points at a partly written file.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }

    /**
     * A bundled asset, under the folder when there is one, or the file the cache has downloaded
     * for the item's URL; null when the cache has none.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        // For an asset, fileUrl is taken as a path inside the assets. Example: folder "sounds" and
        // "call.mp3" open "sounds/call.mp3". A missing asset throws an IOException.
        if (item.isAsset()) {
            String name = item.fileUrl;
            if (folder != null && folder.length() > 0) {
                name = folder + "/" + name;
            }
            return getAssets().open(name);
        }
        // Other items come from the downloaded audio cache. A null cache, or a null or empty path,
        // means no cached file, and the null returned makes setSound return false.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        String path = (cache == null) ? null : cache.getPath(item.fileUrl);
        if (path == null || path.length() == 0) {
            return null;
        }
        return new FileInputStream(path);
    }

    /**
     * Unknown type values fall to the ringtones folder, the same default onHandleIntent uses.
     */
    private static String getDirectoryType(int type) {
        switch (type) {
        case RingtoneManager.TYPE_NOTIFICATION:
            return Environment.DIRECTORY_NOTIFICATIONS;
        case RingtoneManager.TYPE_ALARM:
            return Environment.DIRECTORY_ALARMS;
        default:
            return Environment.DIRECTORY_RINGTONES;
        }
    }
}
