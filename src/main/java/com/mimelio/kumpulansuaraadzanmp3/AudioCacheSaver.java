/*
 * IntentService that writes a registered cache map to its file on a worker thread, running in the
 * foreground while it does, and reports the outcome by local broadcast. The map is fetched from
 * AudioCacheService by file name, so the name is both the registry key and the file written.
 */
package com.mimelio.kumpulansuaraadzanmp3;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.putCache) to that file in
 * the app's files, then broadcasts SAVED, or ERROR when there is no such map or the write fails.
 */
public class AudioCacheSaver extends IntentService {

    private LocalBroadcastManager broadcastManager;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The saver and the updater are started with startForegroundService, so each must show this
     * notification at once. The "audio_cache" channel is created by AudioCacheService.
     */
    static Notification foregroundNotification(Context context) {
        // The saver and the updater both post under R.id.audio_cache_file_notification, so they
        // share one notification; setOnlyAlertOnce keeps a repeated post from alerting again.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_updating_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        startForeground(R.id.audio_cache_file_notification, foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mimelio.kumpulansuaraadzanmp3.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "SAVED";
        // When no map is registered under that name, the request counts as an error and nothing is
        // written.
        if (map == null) {
            result = "ERROR";
        }
        else {
            try {
                map.writeFile(this, filename);
            }
            catch (IOException e) {
                result = "ERROR";
            }
        }

        Intent outIntent = new Intent();
        outIntent.setAction("com.mimelio.kumpulansuaraadzanmp3.AudioCacheSaver.broadcast." + result);
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // FILENAME is echoed so a receiver can tell which cache the result belongs to.
        outIntent.putExtra("com.mimelio.kumpulansuaraadzanmp3.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(outIntent);
    }
}
