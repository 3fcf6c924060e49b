package com.mimelio.kumpulansuaraadzanmp3;
import android.os.AsyncTask;
/** SKELETON (issue 4). */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback { void onResult(boolean success); }
    private final DeleteCallback callback;
    public FileDeleter(DeleteCallback callback) { this.callback = callback; }
    @Override protected Boolean doInBackground(String... paths) { return false; }
}
