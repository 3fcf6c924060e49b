package com.mimelio.kumpulansuaraadzanmp3;
/** SKELETON (issue 5). */
public class AssetMetadataTask extends MetadataTask<android.content.res.AssetFileDescriptor> {
    public AssetMetadataTask(Listener listener) { super(listener); }
    @Override protected StreamMetadata doInBackground(android.content.res.AssetFileDescriptor... params) { return StreamMetadata.none(); }
}
