/*
 * A one-shot AsyncTask: execute it with a path and the callback receives the result of
 * File.delete.
 */
package com.cyrevik.nihayat_alalam;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and reports whether it is gone on the
 * main thread.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
    public interface Callback {
        void onResult(boolean result);
    }

    private final Callback callback;

    public DeleteFileTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; delete returns false when the file does not exist or cannot
        // be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Runs on the main thread, so the callback can update the screen directly.
        callback.onResult(result);
    }
}
