package com.mimelio.kumpulansuaraadzanmp3;
/** SKELETON (issue 5). */
public class FileMetadataTask extends MetadataTask<String> {
    public FileMetadataTask(Listener listener) { super(listener); }
    @Override protected StreamMetadata doInBackground(String... params) { return StreamMetadata.none(); }
}
