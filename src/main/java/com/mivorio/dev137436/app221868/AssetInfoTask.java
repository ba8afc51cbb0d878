package com.mivorio.dev137436.app221868;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the tags of an audio file in the app's assets, through its AssetFileDescriptor, and
 * hands them to a {@link TrackInfoListener} (null when they can't be read).
 */
public class AssetInfoTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements CancelableTask {
    private final TrackInfoListener listener;

    public AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... fds) {
        try {
            // Only the first descriptor is read, so one must be passed.
            InputStream in = fds[0].createInputStream();
            try {
                return TrackInfo.read(in);
            }
            finally {
                // Closed even when reading fails; an IOException from close also ends in null.
                in.close();
            }
        }
        catch (IOException exc) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // Runs on the main thread and may pass null, which the listener must handle.
        listener.onTrackInfo(trackInfo);
    }
}
