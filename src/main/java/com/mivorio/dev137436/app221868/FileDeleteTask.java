package com.mivorio.dev137436.app221868;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files named by its arguments in the background, then tells its callback on the
 * main thread whether all of them were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onDeleted(boolean result);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // The &= still calls delete for every path, so one failure does not skip the rest. With no
        // paths the result is true.
        boolean deleted = true;
        for (String path : paths)
            deleted &= new File(path).delete();
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // With a null callback the result is dropped.
        if (callback != null)
            callback.onDeleted(result);
    }
}
