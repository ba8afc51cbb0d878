/*
 * Runs playlist work one intent at a time on the IntentService worker thread. LOAD reads a stored
 * playlist if its header's creation time is recent enough. EXPAND builds a new playlist from the
 * current one's metadata plus four string-array resources. SAVE writes the current playlist to a
 * file. Each outcome goes out as a broadcast carrying the filename, playlist id or status name.
 * Status is kept in a field and in private shared preferences, so the static helpers can report it
 * to other components, and the current playlist lives in a static field shared across intents.
 */
package com.mivorio.dev137436.app221868;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev137436.app221868.Playlist.PlaylistBuilder;
import com.mivorio.dev137436.app221868.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio28404_PlaylistManager extends IntentService {

    private static final String PREFS_NAME = "com.mivorio.dev137436.app221868.Radio28404.PlaylistManager";
    private static final String SETTING_STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.mivorio.dev137436.app221868.Radio28404.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev137436.app221868.Radio28404.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev137436.app221868.Radio28404.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev137436.app221868.Radio28404.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev137436.app221868.Radio28404.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev137436.app221868.Radio28404.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev137436.app221868.Radio28404.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev137436.app221868.Radio28404.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev137436.app221868.Radio28404.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.mivorio.dev137436.app221868.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app221868.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app221868.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app221868.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app221868.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app221868.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app221868.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app221868.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Twenty-four hours (24 × 60 × 60 × 1000 ms), used when a LOAD intent carries no max-age
     * extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    // member variables
    private static Playlist currentPlaylist = null;
    /**
     * Written by the worker thread and read by onDestroy and broadcastError, hence volatile;
     * setStatus keeps it in step with the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader loader = null;
    private volatile PlaylistBuilder expander = null;
    /**
     * Set only by onStartCommand on the main thread and polled by the worker; once true it stays
     * true for this service instance.
     */
    private volatile boolean cancelled = false;

    public Radio28404_PlaylistManager() {
        super("Radio28404_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status rather than the field, so it works from any component without a
     * service instance; returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(Radio28404_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(Radio28404_PlaylistManager.SETTING_STATUS)) {
                status = PlaylistStatus.valueOf(settings.getString(Radio28404_PlaylistManager.SETTING_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads only the header first, so a stale file is rejected without reading its tracks.
     * Example: maxAge 86,400,000 and a header created 2 hours ago gives age 7,200,000, so the
     * playlist is read and marked FRESH; 30 hours ago gives STALE and a null result. A maxAge of
     * zero or less turns the check off.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        if ((loader = new PlaylistLoader()) != null) {
            try {
                // The clock is sampled before the header read, so time spent reading does not
                // count toward the playlist's age.
                long date = System.currentTimeMillis();
                loader.readHeader(this, filename);
                // A cancelled or failed header read leaves the status unchanged and returns null.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = date - loader.createdTime;
                    // A negative age (creation time in the future) counts as stale unless the age
                    // check is disabled.
                    if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; anything else falls through to the
     * ERROR_SAVING path at the end.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            if ((loader = new PlaylistLoader(playlist)) != null) {
                try {
                    loader.writePlaylist(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                    // Returning here skips the error status and error broadcast below, which are
                    // reached only on bad arguments or an IOException.
                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so a getStatus call made right after this returns sees the
     * new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(SETTING_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status name is always included, so receivers can tell which stage failed;
     * filename and playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * These helpers read the persisted status, so they report the last recorded stage even after
     * the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A loader that is saving is not cancelled, which lets a file write in progress finish. Load
     * work and any waiting or running expansion are flagged to stop.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isLoading() || loader.isSaving())) {
                loader.state = PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isWaiting() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * LOADING is recorded before the filename is checked, so a missing name still ends with
     * ERROR_LOADING rather than a leftover status.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String filename;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after the load and wins even if a playlist was read,
                    // so that playlist is thrown away.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only when loading succeeds.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // The status sent here tells receivers why nothing was loaded, for example
                        // STALE or NOT_FOUND.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy keeps the source fixed even if the static field is replaced during
                // the build.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    String playlist_id = sourcePlaylist.id;
                    // Every resource id defaults to 0 when absent, so callers must supply all
                    // four.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // Saving needs the flag and a filename that is not the empty string. A missing
                    // filename (null) passes this test and is then rejected by savePlaylist with
                    // ERROR_SAVING.
                    boolean save = !"".equals(filename = intent.getStringExtra(EXTRA_FILENAME)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    // A cancel that arrived before expansion starts skips building entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            if ((expander = new PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name)) != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The new playlist keeps the source's id, name, description,
                                // image, author and link, and gets the tracks from the resource
                                // arrays.
                                PlaylistBuilder playlistExpander = expander;
                                playlistExpander.description = sourcePlaylist.description;
                                playlistExpander.imageUrl = sourcePlaylist.imageUrl;
                                playlistExpander.author = sourcePlaylist.author;
                                playlistExpander.link = sourcePlaylist.link;
                                playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrives during the build discards the result even if build()
                    // returned a playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // The EXPANDED broadcast goes out before saving, so the status then moves
                        // on to SAVING and then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // A null current playlist or a missing filename makes savePlaylist report
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // handle cancel request in onStartCommand(); this empty clause is left here to keep
                // this intent in the set of supported intent actions
            }
        }
    }

    /**
     * Runs on the main thread while the worker may be busy, so a cancel takes effect at once
     * instead of waiting behind queued intents. Work in progress is flagged directly on the loader
     * and builder objects.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            // if loading/saving, kill it; if expanding, declare intent to cancel
            if (loader != null) {
                // Unlike onDestroy, this also flags a save in progress as cancelled.
                loader.state = PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // The cancel intent is still passed to super and queued, where onHandleIntent ignores
            // it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
