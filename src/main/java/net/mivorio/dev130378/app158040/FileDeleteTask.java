package net.mivorio.dev130378.app158040;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file on a background thread and reports the result on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface Callback {
        void onResult(boolean success);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is deleted. False covers both a missing file and a failed delete.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Runs on the main thread, so the callback may touch views.
        callback.onResult(success);
    }
}
