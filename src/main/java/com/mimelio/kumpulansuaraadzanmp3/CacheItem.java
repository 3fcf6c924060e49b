package com.mimelio.kumpulansuaraadzanmp3;
/** SKELETON (issue 4). */
public class CacheItem {
    public enum State { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }
    public State state = State.NONE;
    public boolean retained;
    public String localFile = "";
    public static CacheItem empty() { return new CacheItem(); }
}
