/*
 * IntentService that loads a saved cache file on its worker thread, one request at a time,
 * registers the resulting map with AudioCacheService and announces the outcome by local broadcast.
 * The receiver learns which file was loaded, and whether MERGE_AND_DELETE was asked for, from the
 * echoed extras. The loader itself only reads, leaving any merge to whoever receives the
 * broadcast.
 */
package com.mimelio.kumpulansuaraadzanmp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files into a new map and registers it under that
 * name (AudioCacheService.putCache). Broadcasts LOADED, FILE_NOT_FOUND or ERROR, each with
 * FILENAME and the MERGE_AND_DELETE flag it was given.
 */
public class AudioCacheLoader extends IntentService {

    private LocalBroadcastManager broadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mimelio.kumpulansuaraadzanmp3.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.mimelio.kumpulansuaraadzanmp3.extra.MERGE_AND_DELETE", false);
        String result = "LOADED";
        // AudioCacheService gives the map its listeners when it takes the map in.
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            map.readFile(this, filename);
            // Reached only when readFile returns normally, so a missing or unreadable file never
            // registers a map.
            AudioCacheService.putCache(filename, map);
        }
        catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e) {
            result = "ERROR";
        }

        Intent outIntent = new Intent();
        // The action ends in the outcome, for example
        // ...AudioCacheLoader.broadcast.FILE_NOT_FOUND, so receivers filter on the outcome they
        // care about.
        outIntent.setAction("com.mimelio.kumpulansuaraadzanmp3.AudioCacheLoader.broadcast." + result);
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra("com.mimelio.kumpulansuaraadzanmp3.extra.FILENAME", filename);
        outIntent.putExtra("com.mimelio.kumpulansuaraadzanmp3.extra.MERGE_AND_DELETE", mergeAndDelete);
        broadcastManager.sendBroadcast(outIntent);
    }
}
