/*
 * Deletes one file off the main thread, then hands whether File.delete succeeded to an optional
 * callback on the main thread.
 */
package com.obvavik.sayyedmetwali;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path in the background and reports the result on the main
 * thread.
 */
public class FileCopyTask extends AsyncTask<String, Void, Boolean> {

    public interface ResultCallback {
        void onResult(boolean ok);
    }

    private final ResultCallback callback;

    public FileCopyTask(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; false means the file was missing or could not be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        if (callback != null) callback.onResult(ok);
    }
}
