/*
 * Callback that receives the new CacheItem.State of the item identified by key.
 */
package com.mimelio.kumpulansuaraadzanmp3;
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.State state);
}
