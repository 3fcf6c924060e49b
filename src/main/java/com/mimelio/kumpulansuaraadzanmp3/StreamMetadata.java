/*
 * Holds listener counts, bitrate and song title read for a stream. The ints start at zero and the
 * title at "", so a new instance reads as not online.
 */
package com.mimelio.kumpulansuaraadzanmp3;

/**
 * What a stream's status page or a track's tags tell about it. none() is the one instance that
 * means nothing could be read; callers compare against it by identity.
 */
public class StreamMetadata {

    /**
     * Shared sentinel. Its public fields must never be filled in, because every caller of none()
     * would see the change.
     */
    private static final StreamMetadata NONE = new StreamMetadata();

    /** Nonzero when the stream is online. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbps. */
    public int bitrate;
    private String songTitle = "";

    public static StreamMetadata none() {
        return NONE;
    }

    /** Never null: "" when there is no title. */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Package-private, so only code in this package sets it; null is stored as "" to keep
     * getSongTitle's promise.
     */
    void setSongTitle(String songTitle) {
        this.songTitle = (songTitle == null) ? "" : songTitle;
    }
}
