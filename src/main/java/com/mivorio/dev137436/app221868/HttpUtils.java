package com.mivorio.dev137436.app221868;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP helpers of FileDownloader: open a GET request, check its content type, save its body.
 */
public final class HttpUtils {

    /**
     * Told while a body is saved: onBytesRead with each block read, then onProgress with the bytes
     * saved so far; onProgress returns true to stop the transfer.
     */
    public interface TransferListener {
        boolean onProgress(long progressBytes);

        void onBytesRead(long bytesRead);
    }

    private HttpUtils() {
    }

    /**
     * Opens a GET request that follows redirects; the accept header and user agent are sent when
     * given. Timeouts are in milliseconds.
     */
    public static HttpURLConnection openConnection(String uri, String acceptHeader, String userAgent, int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        // HttpURLConnection does not follow a redirect that changes protocol, such as http to
        // https.
        conn.setInstanceFollowRedirects(true);
        if (acceptHeader != null)
            conn.setRequestProperty("Accept", acceptHeader);
        if (userAgent != null)
            conn.setRequestProperty("User-Agent", userAgent);
        return conn;
    }

    /**
     * True when the answer's content type, without its parameters, is one of the given types
     * (e.g. "text/html; charset=utf-8" is "text/html").
     */
    public static boolean hasUnacceptableType(HttpURLConnection conn, Collection<String> unacceptableTypes) throws IOException {
        // connect sends the request so that the answer's headers can be read. A missing content
        // type counts as acceptable.
        conn.connect();
        String contentType = conn.getContentType();
        if (contentType == null)
            return false;
        // The answer's type is lower-cased before the lookup, so the collection must hold
        // lower-case types.
        return unacceptableTypes.contains(contentType.split(";")[0].trim().toLowerCase());
    }

    /**
     * Saves the answer's body to the file. An error answer throws, and a transfer that fails or is
     * stopped by the listener leaves no file behind, so no part of a file is taken for a download.
     */
    public static void saveTo(HttpURLConnection conn, File toFile, TransferListener listener) throws IOException {
        // getInputStream throws on an HTTP error status, before any file is created.
        InputStream in = conn.getInputStream();
        boolean stopped = false;
        boolean saved = false;
        try {
            OutputStream out = new FileOutputStream(toFile);
            try {
                byte[] buffer = new byte[8192];
                long progress = 0;
                int n;
                // stopped is checked before the next read. The block after which onProgress
                // returned true is still written, then the file is deleted.
                while (!stopped && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    progress += n;
                    if (listener != null) {
                        listener.onBytesRead(n);
                        stopped = listener.onProgress(progress);
                    }
                }
                // saved stays false when a read or write throws, so the finally block deletes the
                // partial file.
                saved = !stopped;
            } finally {
                // The stream is closed before the file is deleted.
                out.close();
                if (!saved)
                    toFile.delete();
            }
        } finally {
            in.close();
            // The connection is released even when the file could not be opened.
            conn.disconnect();
        }
    }
}
