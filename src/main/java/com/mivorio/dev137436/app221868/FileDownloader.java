/*
 * Downloads one URL per queued intent to a file or directory on the IntentService worker thread,
 * and reports each stage by broadcast: DOWNLOADING before the transfer, PROGRESS from
 * ProgressReporter callbacks, then DOWNLOADED, CANCELLED or ERROR. onHandleIntent reads the extras
 * and calls download, which resolves the target file, holds a Wi-Fi lock and streams the body
 * through HttpUtils.saveTo. Cancellation arrives on the main thread through onStartCommand or
 * onDestroy. Both set the cancelled flag and the reporter's own flag, which the worker thread
 * reads. The uri and reporter fields are the state shared between those threads.
 */
package com.mivorio.dev137436.app221868;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Keys of the request extras read in onHandleIntent; FROM_URI and TO_PATH are reused in the
     * outgoing broadcasts.
     */
    public static final String PARAM_FROM_URI = "com.mivorio.dev137436.app221868.extra.FROM_URI";
    public static final String PARAM_TO_PATH = "com.mivorio.dev137436.app221868.extra.TO_PATH";
    public static final String PARAM_ACCEPT_HEADER = "com.mivorio.dev137436.app221868.extra.ACCEPT_HEADER";
    public static final String PARAM_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev137436.app221868.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String PARAM_OVERWRITE = "com.mivorio.dev137436.app221868.extra.OVERWRITE";
    // params for DOWNLOADED broadcast
    public static final String PARAM_AUTOPLAY = "com.mivorio.dev137436.app221868.extra.AUTOPLAY";
    // params for PROGRESS broadcast
    public static final String PARAM_PROGRESS_BYTES = "com.mivorio.dev137436.app221868.extra.PROGRESS_BYTES";
    public static final String PARAM_TOTAL_BYTES = "com.mivorio.dev137436.app221868.extra.TOTAL_BYTES";

    // params for ERROR broadcast
    public static final String PARAM_ERROR_MESSAGE = "com.mivorio.dev137436.app221868.extra.ERROR_MESSAGE";

    // broadcast actions
    public static final String ACTION_DOWNLOADING = "com.mivorio.dev137436.app221868.FileDownloader.broadcast.DOWNLOADING";
    public static final String ACTION_PROGRESS = "com.mivorio.dev137436.app221868.FileDownloader.broadcast.PROGRESS";
    public static final String ACTION_DOWNLOADED = "com.mivorio.dev137436.app221868.FileDownloader.broadcast.DOWNLOADED";
    public static final String ACTION_ERROR = "com.mivorio.dev137436.app221868.FileDownloader.broadcast.ERROR";
    public static final String ACTION_CANCELLED = "com.mivorio.dev137436.app221868.FileDownloader.broadcast.CANCELLED";

    /**
     * Intent action that onStartCommand intercepts to stop the current download; it may carry
     * PARAM_FROM_URI to target one URI.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev137436.app221868.FileDownloader.action.CANCEL";

    /**
     * URI of the download in progress, written on the worker thread and compared by onStartCommand
     * on the main thread, hence volatile.
     */
    private volatile String uri;
    /**
     * Set by a cancel request or by onDestroy and not reset anywhere in this class; onHandleIntent
     * checks it after download returns.
     */
    private volatile boolean cancelled;
    /**
     * Listener of the transfer currently running, replaced on each download so that onStartCommand
     * and onDestroy can flag it.
     */
    ProgressReporter reporter;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Relays transfer callbacks from HttpUtils into PROGRESS broadcasts for a single URI.
     */
    private final class ProgressReporter implements HttpUtils.TransferListener {
        private String fromUri;
        private long totalBytes;
        /**
         * Plain field, written on the main thread by onStartCommand or onDestroy and read on the
         * worker thread in onProgress.
         */
        boolean cancelled;

        ProgressReporter(final String uri) {
            this.fromUri = uri;
        }

        /**
         * Broadcasts progress only while not cancelled and returns the cancellation flag to its
         * caller; after a cancel request it sends nothing more and returns true.
         */
        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                FileDownloader.this.broadcastProgress(fromUri, progressBytes, totalBytes);
            }
            return cancelled;
        }

        /**
         * Adds up every byte count it is given, so three calls with 4096 give 12288, which
         * onProgress sends as PARAM_TOTAL_BYTES.
         */
        @Override
        public final void onBytesRead(long bytesRead) {
            totalBytes += bytesRead;
        }
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Kept in the field rather than a local so that a cancel request can compare against it.
        uri = intent.getStringExtra(PARAM_FROM_URI);
        String toPath = intent.getStringExtra(PARAM_TO_PATH);
        String acceptHeader = intent.getStringExtra(PARAM_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(PARAM_UNACCEPTABLE_MIME_TYPES);
        // A missing overwrite extra means an existing file is replaced; a missing autoplay extra
        // below means false.
        boolean overwrite = intent.getBooleanExtra(PARAM_OVERWRITE, true);
        if (uri != null && toPath != null) {
            File result = download(uri, toPath, acceptHeader, unacceptableMimeTypes, overwrite);
            // Cancellation wins over a returned file. A null result without cancellation sends
            // nothing here, because download already broadcast the error.
            if (cancelled) {
                broadcastCancelled(uri);
            } else if (result != null) {
                boolean autoplay = intent.getBooleanExtra(PARAM_AUTOPLAY, false);
                broadcastDownloaded(uri, result.getAbsolutePath(), autoplay);
            }
        } else {
            // One of the required extras is missing; the error is reported with uri, which may
            // itself be null.
            broadcastError(uri, getString(R.string.error_invalid_parameters));
        }
    }

    /**
     * Returns the target file on the normal path, including when it already exists and overwrite
     * is false, and null after an IOException.
     */
    private File download(final String uri, final String path, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite) {
        if (uri != null && path != null) {
            File toFile = new File(path);
            // A directory target gets a file name guessed from the URI; for example, a URI ending
            // in /song.mp3 saves to song.mp3 inside that directory.
            if (toFile.isDirectory()) {
                String filename = URLUtil.guessFileName(uri, null, null);
                if (filename != null) {
                    toFile = new File(toFile, filename);
                } else {
                    // This is thrown before the try block, so the IOException handler does not
                    // catch it and it leaves onHandleIntent without any broadcast.
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }
            // When the file is present and overwriting is off, this skips the network and the
            // DOWNLOADING broadcast.
            if (!overwrite && toFile.exists()) {
                return toFile;
            }
            WifiManager manager = (WifiManager) getSystemService(WIFI_SERVICE);
            WifiManager.WifiLock wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            try {
                if (wifiLock != null) {
                    // The lock is not reference-counted, so the single release in finally frees
                    // it. A failed acquire is only logged, and the download goes ahead.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (java.lang.UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }
                broadcastDownloading(uri, toFile.getAbsolutePath());
                reporter = new ProgressReporter(uri);
                if (uri == null) {
                    throw new IllegalArgumentException("spec cannot be null");
                }
                // Opens the connection with the caller's Accept header and timeouts of 30 000 and
                // 60 000.
                HttpURLConnection conn = HttpUtils.openConnection(uri, acceptHeader, null, 30 * 1000, 60 * 1000);
                if (conn != null) {
                    // A response whose type is in the unacceptable list becomes an IOException, so
                    // it takes the same error-broadcast path as network failures.
                    if (unacceptableMimeTypes != null && HttpUtils.hasUnacceptableType(conn, unacceptableMimeTypes)) {
                        throw new FileNotFoundException("Unacceptable content-type.");
                    } else {
                        HttpUtils.saveTo(conn, toFile, reporter);
                    }
                }
            } catch (java.io.IOException e) {
                e.printStackTrace();
                broadcastError(uri, e.getMessage());
                return null;
            } finally {
                // Runs on success, on error and on any thrown exception, and releases only when
                // the lock is actually held.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
            return toFile;
        }
        return null;
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(FileDownloader.ACTION_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(PARAM_FROM_URI, fromUri);
        broadcastIntent.putExtra(PARAM_TO_PATH, toPath);
        sendBroadcast(broadcastIntent);
    }

    private void broadcastProgress(String fromUri, long completedBytes, long totalBytes) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(FileDownloader.ACTION_PROGRESS);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(PARAM_FROM_URI, fromUri);
        broadcastIntent.putExtra(PARAM_PROGRESS_BYTES, completedBytes);
        broadcastIntent.putExtra(PARAM_TOTAL_BYTES, totalBytes);
        sendBroadcast(broadcastIntent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(FileDownloader.ACTION_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(PARAM_FROM_URI, fromUri);
        broadcastIntent.putExtra(PARAM_TO_PATH, toPath);
        broadcastIntent.putExtra(PARAM_AUTOPLAY, autoplay);
        sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fromUri, String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(FileDownloader.ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(PARAM_FROM_URI, fromUri);
        broadcastIntent.putExtra(PARAM_ERROR_MESSAGE, errorMessage);
        sendBroadcast(broadcastIntent);
    }

    private void broadcastCancelled(String fromUri) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(FileDownloader.ACTION_CANCELLED);
        broadcastIntent.putExtra(PARAM_FROM_URI, fromUri);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Also runs after stopSelf from a cancel. It flags both cancelled fields so the worker stops
     * sending progress and finishes with CANCELLED.
     */
    @Override
    public void onDestroy() {
        cancelled = true;
        if (reporter != null) {
            reporter.cancelled = true;
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel can reach a download that
     * is already in progress.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(PARAM_FROM_URI);
                // A cancel without FROM_URI stops whatever is running. One with a URI stops only a
                // matching current download, and an empty string matches nothing.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(uri))) {
                    cancelled = true;
                    if (reporter != null) {
                        reporter.cancelled = true;
                    }
                    broadcastCancelled(uri);
                    stopSelf();
                }
            }
        }
        // The intent is still handed to IntentService, which queues it for onHandleIntent like any
        // other.
        return super.onStartCommand(intent, flags, startId);
    }
}
