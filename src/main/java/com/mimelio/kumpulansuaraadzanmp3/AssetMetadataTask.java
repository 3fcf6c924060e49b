/*
 * Background task that reads the tags of a track packed in the app's assets, working from its
 * AssetFileDescriptor.
 */
package com.mimelio.kumpulansuaraadzanmp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a bundled track's tags. Executed with the track's AssetFileDescriptor, which it closes.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

    public AssetMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor fd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length are passed because an asset descriptor points at a slice of a
            // larger file, not at a file of its own.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return FileMetadataTask.fromTags(retriever);
        }
        catch (RuntimeException e) {
            // Unreadable or unsupported data ends as empty metadata instead of an exception.
            return StreamMetadata.none();
        }
        finally {
            // Runs on every path, including after either return, so the retriever and the
            // descriptor are let go once per call.
            FileMetadataTask.release(retriever);
            try {
                fd.close();
            }
            catch (IOException e) {
                // nothing more to do with it
            }
        }
    }
}
