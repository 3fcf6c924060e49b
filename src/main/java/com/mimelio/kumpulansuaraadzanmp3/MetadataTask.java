package com.mimelio.kumpulansuaraadzanmp3;
import android.os.AsyncTask;
/** SKELETON (issue 5). */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, StreamMetadata> {
    public interface Listener { void onMetadataLoaded(StreamMetadata metadata); }
    protected final Listener listener;
    protected MetadataTask(Listener listener) { this.listener = listener; }
    @Override protected void onPostExecute(StreamMetadata metadata) { listener.onMetadataLoaded(metadata); }
}
