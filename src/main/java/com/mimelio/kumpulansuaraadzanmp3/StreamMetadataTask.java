package com.mimelio.kumpulansuaraadzanmp3;
/** SKELETON (issue 5). */
public class StreamMetadataTask extends MetadataTask<String> {
    public StreamMetadataTask(Listener listener) { super(listener); }
    @Override protected StreamMetadata doInBackground(String... params) { return StreamMetadata.none(); }
}
