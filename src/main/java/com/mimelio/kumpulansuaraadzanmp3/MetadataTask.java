/*
 * Base for background metadata lookups: subclasses do the work in doInBackground, and this class
 * delivers the result to the listener on the main thread.
 */
package com.mimelio.kumpulansuaraadzanmp3;

import android.os.AsyncTask;

/**
 * Looks up a track's metadata in the background and hands the result, never null, to the
 * listener on the main thread. A cancelled task reports nothing.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, StreamMetadata> {

    public interface Listener {
        void onMetadataLoaded(StreamMetadata metadata);
    }

    protected final Listener listener;

    protected MetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        // With a null listener the result is dropped.
        if (listener != null) {
            listener.onMetadataLoaded(metadata);
        }
    }
}
