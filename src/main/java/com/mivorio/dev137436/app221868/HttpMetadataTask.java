package com.mivorio.dev137436.app221868;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the tags of an audio file on the web (from the start of the file, over HTTP) and hands
 * them to a {@link TrackInfoListener} (null when they can't be read).
 */
public class HttpMetadataTask extends AsyncTask<String, Void, TrackInfo> implements CancelableTask {
    private final TrackInfoListener listener;

    public HttpMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            // Only the first uri is read.
            connection = (HttpURLConnection) new URL(uris[0]).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // A non-200 answer gives the listener null, as a failed connection does.
            if ( connection.getResponseCode() != HttpURLConnection.HTTP_OK ) {
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                return TrackInfo.read(in);
            }
            finally {
                in.close();
            }
        }
        catch (IOException exc) {
            return null;
        }
        finally {
            if ( connection != null ) {
                // Runs on every path, the early null returns included.
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // Runs on the main thread, and the listener must accept null.
        listener.onTrackInfo(trackInfo);
    }
}
