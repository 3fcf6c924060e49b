/*
 * Holds what the cache knows of one URL as a plain mutable record of state, retention flag, local
 * file name and progress, starting empty.
 */
package com.mimelio.kumpulansuaraadzanmp3;

/**
 * What the cache knows of one URL: its state, whether its downloaded file is kept, the name of
 * that file in the cache folder, and the progress kept for it.
 */
public class CacheItem {

    public enum State { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    public State state = State.NONE;
    public boolean retained;
    /** The file's name in AudioCacheMap.getDirectory(), or "" when it has none. */
    public String localFile = "";
    /**
     * Starts at 0; nothing here bounds it or ties it to state.
     */
    public int progress;

    /** A new item: no state, no file, not retained. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
