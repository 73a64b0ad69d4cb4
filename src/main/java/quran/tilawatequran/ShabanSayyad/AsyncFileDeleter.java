/*
 * Deletes the given paths on a background thread and hands one combined result to an optional
 * listener on the main thread.
 */
package quran.tilawatequran.ShabanSayyad;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the UI thread and reports whether all of them are gone.
 */
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteResultListener {
        void onResult(boolean success);
    }

    private final DeleteResultListener listener;

    public AsyncFileDeleter(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A path that does not exist counts as success. Only a file that exists but fails to
            // delete makes the result false, and the loop still tries the rest of the paths.
            if (file.exists() && !file.delete()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (listener != null) {
            listener.onResult(success);
        }
    }
}
