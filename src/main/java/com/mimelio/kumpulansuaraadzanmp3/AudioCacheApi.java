/*
 * Contract, keyed by URL, between AudioCacheService and its bound clients: download requests, file
 * deletion, and reads and writes of a URL's cache entry, the latter named as in AudioCacheMap.
 */
package com.mimelio.kumpulansuaraadzanmp3;

import android.app.PendingIntent;

/**
 * The cache calls that AudioCacheService offers its bound clients.
 */
public interface AudioCacheApi {
    boolean download(String url);
    boolean downloadFile(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
    boolean deleteCachedFile(String key);
    CacheItem getItem(String key);
    boolean isTracked(String key);
    boolean contains(String key);
    void setRetained(String key, boolean retained);
    void setProgress(String key, int progress);
    void setState(String key, CacheItem.State state);
    String getPath(String key);
}
