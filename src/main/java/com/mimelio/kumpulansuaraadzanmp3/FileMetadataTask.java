/*
 * Extracts title and bitrate with MediaMetadataRetriever on a background thread, using the
 * header-map data source for HTTP(S) URLs and the plain path source otherwise; any runtime failure
 * yields StreamMetadata.none().
 */
package com.mimelio.kumpulansuaraadzanmp3;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a track's tags from a file path or an HTTP(S) URL. Executed with that path or URL.
 */
public class FileMetadataTask extends MetadataTask<String> {

    public FileMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        String url = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (url.regionMatches(true, 0, "http://", 0, 7) || url.regionMatches(true, 0, "https://", 0, 8)) {
                retriever.setDataSource(url, new HashMap<String, String>());
            }
            else {
                retriever.setDataSource(url);
            }
            return fromTags(retriever);
        }
        catch (RuntimeException e) {
            return StreamMetadata.none();
        }
        finally {
            // Release runs on every path, after success or failure.
            release(retriever);
        }
    }

    /**
     * The title tag as the song title and the bitrate tag (bits per second) in kbps; none() when
     * the source has neither.
     */
    static StreamMetadata fromTags(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (title == null && bitrate == null) {
            return StreamMetadata.none();
        }
        StreamMetadata metadata = new StreamMetadata();
        metadata.setSongTitle(title);
        if (bitrate != null) {
            // Example: a bitrate tag of "128000" gives 128 kbps; integer division drops the
            // remainder, so 127999 gives 127.
            metadata.bitrate = Integer.parseInt(bitrate.trim()) / 1000;
        }
        return metadata;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // Failures while releasing are swallowed so they cannot replace the result or the
            // original exception.
            retriever.release();
        }
        catch (Exception e) {
            // nothing more to do with it
        }
    }
}
