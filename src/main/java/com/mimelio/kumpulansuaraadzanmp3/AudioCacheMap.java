package com.mimelio.kumpulansuaraadzanmp3;
/** SKELETON (issue 4). */
public class AudioCacheMap {
    public interface DeleteCompleteListener { void onFileDeleted(String key, String path, boolean success); }
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);
    public StatusListener statusListener;
    public DeleteCompleteListener deleteListener;
    public AudioCacheMap(DeleteCompleteListener deleteListener) { this.deleteListener = deleteListener; }
    public boolean contains(String key) { return false; }
    public boolean isTracked(String key) { return false; }
    public CacheItem getItem(String key) { return CacheItem.empty(); }
    public CacheItem.State getState(String key) { return CacheItem.State.NONE; }
    public void setState(String key, CacheItem.State state) {}
    public void setRetained(String key, boolean retained) {}
    public void setProgress(String key, int progress) {}
    public String getPath(String key) { return ""; }
    public void setPath(String key, String path) {}
    public String getDirectory() { return ""; }
    public String generatePath(String url) { return ""; }
    public void mergeFrom(AudioCacheMap other) {}
}
