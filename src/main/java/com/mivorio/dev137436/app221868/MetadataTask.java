/*
 * Runs one HTTP request on a worker thread and turns the status page into a ShoutcastInfo. Every
 * failure path in doInBackground records an error code in a field before returning null, and
 * onPostExecute reads that field and the saved address on the UI thread.
 */
package com.mivorio.dev137436.app221868;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page (7.html) of the SHOUTCAST server of a live stream address and hands
 * the {@link ShoutcastInfo} it reports to a {@link ResultListener}. When it fails, the listener's
 * onError gets the stream address and a negative code, then onResult gets
 * {@link ShoutcastInfo#empty()}.
 */
public class MetadataTask extends AsyncTask<String, Void, ShoutcastInfo> implements CancelableTask {
    /** The server answered with a page that is not a status page. */
    private static final int ERROR_UNPARSABLE = -1;
    /** The status page could not be fetched (no connection, read failed). */
    private static final int ERROR_CONNECTION = -2;
    /** The server answered the status page request with an HTTP error. */
    private static final int ERROR_HTTP_STATUS = -3;

    public interface ResultListener {
        void onResult(ShoutcastInfo info);

        void onError(String address, int errorCode);
    }

    private final ResultListener listener;
    private String address;
    private int errorCode;

    public MetadataTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        // Only the first argument is used; it is kept for the error callback.
        address = uris[0];
        HttpURLConnection connection = null;
        try {
            // The absolute path replaces the stream's own path on the same host and port. For
            // example, a stream at path /live on port 8000 resolves to /7.html on port 8000.
            connection = (HttpURLConnection) new URL(new URL(address), "/7.html").openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // A SHOUTCAST server sends its stream instead of the page to clients that are not
            // browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // A non-200 answer is reported without reading the body.
            if ( connection.getResponseCode() != HttpURLConnection.HTTP_OK ) {
                errorCode = ERROR_HTTP_STATUS;
                return null;
            }
            StringBuilder page = new StringBuilder();
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            try {
                char[] buffer = new char[1024];
                int count;
                // The length is checked before each read of up to 1024 chars, so a page can run
                // past 8192 by up to 1023 chars.
                while ( page.length() < 8192 && (count = reader.read(buffer)) != -1 ) {
                    page.append(buffer, 0, count);
                }
            }
            finally {
                reader.close();
            }
            // The page body is: current listeners, status, peak listeners, max listeners,
            // unique listeners, bitrate, song title.
            String[] values = page.toString().replaceAll("<[^>]*>", "").trim().split(",", 7);
            if ( values.length == 7 ) {
                try {
                    return new ShoutcastInfo(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                            Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                            Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6]);
                }
                catch (NumberFormatException exc) {
                    // not a status page
                }
            }
            errorCode = ERROR_UNPARSABLE;
            return null;
        }
        catch (IOException exc) {
            // A malformed address is also an IOException, so it counts as a connection error too.
            errorCode = ERROR_CONNECTION;
            return null;
        }
        finally {
            if ( connection != null ) {
                // The disconnect runs on every path, including the early returns.
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if ( info == null ) {
            listener.onError(address, errorCode);
            info = ShoutcastInfo.empty();
        }
        listener.onResult(info);
    }
}
