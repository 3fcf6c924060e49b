/*
 * IntentService that records a finished download straight into a cache file on disk. It reads the
 * file into a fresh map, marks the key, writes the map back and echoes the request in a broadcast.
 * Working on the file rather than on a registered map lets a download be noted in a cache that is
 * not loaded.
 */
package com.mimelio.kumpulansuaraadzanmp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records KEY as downloaded (and retained) at PATH in the cache file
 * AUDIO_CACHE_FILENAME, a cache that is not the active one. It broadcasts SAVED, or ERROR when
 * the file cannot be read or written, with the extras it was given (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT among them).
 */
public class AudioCacheUpdater extends IntentService {

    private LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a broadcast.
        if (!"com.mimelio.kumpulansuaraadzanmp3.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.mimelio.kumpulansuaraadzanmp3.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mimelio.kumpulansuaraadzanmp3.extra.KEY");
        String path = intent.getStringExtra("com.mimelio.kumpulansuaraadzanmp3.extra.PATH");
        String result = "SAVED";
        // A fresh map with no listeners, so the changes below notify nobody.
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            // A cache file that was never written starts empty.
            try {
                // FileNotFoundException is an IOException, so this inner catch must come first to
                // keep a missing file from ending as ERROR.
                map.readFile(this, filename);
            }
            catch (FileNotFoundException e) {}
            // Stores only the file name of PATH, as setPath always does.
            map.setPath(key, path);
            map.setRetained(key, true);
            map.setState(key, CacheItem.State.DOWNLOADED);
            map.writeFile(this, filename);
        }
        catch (IOException e) {
            result = "ERROR";
        }

        Intent outIntent = new Intent();
        outIntent.setAction("com.mimelio.kumpulansuaraadzanmp3.AudioCacheUpdater.broadcast." + result);
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so the receiver gets back everything it sent, AUTOPLAY
        // and AUTOPLAY_INTENT included, on success and on error alike.
        outIntent.putExtras(intent.getExtras());
        broadcastManager.sendBroadcast(outIntent);
    }
}
