package com.mimelio.kumpulansuaraadzanmp3;
/** SKELETON (issue 5). */
public class StreamMetadata {
    private static final StreamMetadata NONE = new StreamMetadata();
    public int status, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    String songTitle = "";
    public static StreamMetadata none() { return NONE; }
    public String getSongTitle() { return songTitle; }
}
