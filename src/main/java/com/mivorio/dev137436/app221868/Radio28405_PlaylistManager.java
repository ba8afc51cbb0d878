/*
 * Loads, expands and saves playlists on an IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a broadcast. A load reads a playlist file through
 * Playlist.PlaylistLoader and, unless it is stale, keeps it in the static currentPlaylist. An
 * expand rebuilds that stored playlist with tracks taken from string-array resources and may then
 * save it. A save writes the stored playlist to a file. Each action records a PlaylistStatus both
 * in a field and in private shared preferences, which the static is...() helpers read from other
 * components. Cancel-all is acted on in onStartCommand on the main thread, setting flags that the
 * worker checks between steps.
 */
package com.mivorio.dev137436.app221868;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * PlaylistManager:
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */

public class Radio28405_PlaylistManager extends IntentService {

    /**
     * Actions dispatched in onHandleIntent; the cancel action is acted on in onStartCommand
     * instead, before the intent reaches the worker queue.
     */
    private static final String ACTION_LOAD_PLAYLIST        = "com.mivorio.dev137436.app221868.Radio28405.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST      = "com.mivorio.dev137436.app221868.Radio28405.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST        = "com.mivorio.dev137436.app221868.Radio28405.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL_ALL           = "com.mivorio.dev137436.app221868.Radio28405.PlaylistManager.action.CANCEL";

    /**
     * Result broadcasts, each sent with CATEGORY_DEFAULT; the error broadcast carries EXTRA_STATUS
     * and, when known, the filename or playlist id.
     */
    protected static final String BROADCAST_PLAYLIST_LOADED        = "com.mivorio.dev137436.app221868.Radio28405.PlaylistManager.broadcast.PLAYLIST_LOADED";
    protected static final String BROADCAST_PLAYLIST_EXPANDED      = "com.mivorio.dev137436.app221868.Radio28405.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    protected static final String BROADCAST_PLAYLIST_SAVED         = "com.mivorio.dev137436.app221868.Radio28405.PlaylistManager.broadcast.PLAYLIST_SAVED";
    protected static final String BROADCAST_PLAYLIST_NOT_LOADED    = "com.mivorio.dev137436.app221868.Radio28405.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    protected static final String BROADCAST_PLAYLIST_ERROR         = "com.mivorio.dev137436.app221868.Radio28405.PlaylistManager.broadcast.ERROR";

    /**
     * EXTRA_FILENAME names the file in load, expand and save requests and is echoed in their
     * broadcasts; EXTRA_PLAYLIST_ID appears only in outgoing broadcasts.
     */
    protected static final String EXTRA_PLAYLIST_ID                    = "com.mivorio.dev137436.app221868.PlaylistManager.extra.PLAYLIST_ID";
    protected static final String EXTRA_FILENAME                       = "com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME";
    /**
     * Holds a PlaylistStatus name(), so receivers can map it back with PlaylistStatus.valueOf.
     */
    protected static final String EXTRA_STATUS                         = "com.mivorio.dev137436.app221868.PlaylistManager.extra.STATUS";
    /** The intent extra containing max age of playlist in millisecs (stale playlists get ignored) */
    protected static final String EXTRA_MAX_AGE_MILLISECS              = "com.mivorio.dev137436.app221868.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /** The intent extra containing the resource id of tracks */
    protected static final String EXTRA_FILES_RES_ID                   = "com.mivorio.dev137436.app221868.PlaylistManager.extra.FILES_RES_ID";
    /** The intent extra containing the resource id of titles */
    protected static final String EXTRA_TITLES_RES_ID                  = "com.mivorio.dev137436.app221868.PlaylistManager.extra.TITLES_RES_ID";
    /** The intent extra containing the resource id of track types */
    protected static final String EXTRA_TRACK_TYPES_RES_ID             = "com.mivorio.dev137436.app221868.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /** The intent extra containing the resource id of descriptions */
    protected static final String EXTRA_DESCRIPTIONS_RES_ID            = "com.mivorio.dev137436.app221868.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /** The intent extra containing boolean: true = save the playlist after expanding it */
    protected static final String EXTRA_SAVE_AFTER_EXPANDING           = "com.mivorio.dev137436.app221868.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /** All preferences created using PlaylistManager will use this filename. */
    private static final String PREFERENCES_FILENAME      = "com.mivorio.dev137436.app221868.Radio28405.PlaylistManager";
    /** The name of the preference storing the status of the playlist (an enum value) */
    private static final String PREF_STATUS                            = "STATUS";

    // Current status of the playlist (see PlaylistStatus.java)
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // PlaylistLoader object
    private volatile Playlist.PlaylistLoader playlistLoader = null;
    // True if user has cancelled all tasks
    private volatile boolean cancelled = false;

    /**
     * Static, so the playlist outlives each service instance: a load or expand stores its result
     * here, a later expand or save reads it, and other classes fetch it through
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    /** Returns the current playlist (if any) */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    // Loader object used for building the new playlist
    private volatile Playlist.PlaylistBuilder playlistExpander = null;


    /**
     * Loads a single playlist file.
     * <p/>
     * Playlists older than maxAgeMillis are treated as stale and not built,
     * unless maxAgeMillis is 0 or less.
     *
     * @return the playlist, if it was loaded or NULL if not loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        long millisecsNow;
        // Stays null on every path except the fresh one, which is how the caller tells success
        // from failure.
        Playlist result = null;
        boolean stale = false;

        // Kept in the field rather than a local, so onStartCommand and onDestroy on the main
        // thread can mark this load cancelled while it runs.
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // Taken before the header read, so the age counts from when the load started.
                millisecsNow = System.currentTimeMillis();
                // Only the header is read first, so a stale playlist is rejected without calling
                // readPlaylist.
                playlistLoader.readHeader(this, filename);
                // If the header read was cancelled or failed, no status is set here; the caller's
                // LOADING status stands and the caller handles cancellation.
                if ((!playlistLoader.isCancelled()) && (!playlistLoader.isFailed())) {

                    long lastModifiedAgeMillis = millisecsNow - playlistLoader.createdTime;

                    // Ignore playlists older than maxAgeMillis, unless age provided was 0.
                    stale = ((maxAgeMillis > 0) && ((lastModifiedAgeMillis < 0) || (lastModifiedAgeMillis > maxAgeMillis)));

                    // For example, with maxAgeMillis 86400000 and a playlist created 90000000 ms
                    // ago, the age exceeds the limit and the playlist is stale; a createdTime in
                    // the future gives a negative age, which is also stale.
                    if (stale) {
                        setStatus(PlaylistStatus.STALE);

                    } else {
                        // FRESH is set only after readPlaylist returns; an IOException it throws
                        // skips this and lands in the catch blocks below.
                        result = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }

                }

            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException and is caught first, so a
                // missing file is reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;

    }


    /**
     * Called in onHandleIntent before each success broadcast, so receivers see the new playlist
     * when they query it.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist to filename and broadcasts PLAYLIST_SAVED on success; a null playlist, a
     * null or empty filename, or an IOException each end in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        boolean passedValidation = (playlist != null) && (filename != null) && (!"".equals(filename));

        if (passedValidation) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the shared field, where a cancel from onStartCommand can still reach it;
            // onDestroy leaves it alone while status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader == null) {
                return;
            }

            try {
                playlistLoader.writePlaylist(this, filename);
                // SAVED is committed before the broadcast, so a receiver reading the status sees
                // the finished save.
                setStatus(PlaylistStatus.SAVED);

                Intent localIntent = new Intent();
                localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(localIntent);
                // Returning here skips the failure path below, which every other route falls
                // through to.
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Broadcast intent indicating failure;
        setStatus(PlaylistStatus.ERROR_SAVING);
        // broadcastError copies the current status, so it must follow setStatus to report
        // ERROR_SAVING.
        broadcastError(filename, null);

    }

    /**
     * Reads the status of the PlaylistManager from shared preferences.
     *
     * @param contextWrapper The context wrapper used to access the preferences
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Returns UNKNOWN when no status was stored; otherwise the name written by setStatus is
        // mapped back with valueOf, which throws IllegalArgumentException for a name matching no
        // constant.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);

        if ((preferences != null) && (preferences.contains(PREF_STATUS))) {
            String statusName = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);

        }

        return status;
    }


    /**
     * Sets the status of the PlaylistManager, which other classes can query
     * from shared preferences to check if PlaylistManager is currently
     * loading or not.
     *
     * @param newStatus The new status to set
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field serves this instance, for onDestroy and broadcastError; the preference exposes
        // the status to readStatus in other components.
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                // commit() writes synchronously, so the new status is persisted before any
                // broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * filename and playlistId are each added only when non-null, so a receiver must treat both
     * extras as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(localIntent);
    }

    /**
     * Utility method that returns true if PlaylistManager is currently expanding a playlist.
     *
     * @param contextWrapper  The context wrapper (activity)
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Each of these helpers rereads shared preferences, so it reflects the last committed
        // status rather than checking the worker thread directly.
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }


    /**
     * Utility method that returns true if PlaylistManager is currently loading or expanding.
     *
     * @param contextWrapper  The context wrapper (activity)
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }


    /**
     * Utility method that returns true if PlaylistManager is currently saving or expanding.
     *
     * @param contextWrapper  The context wrapper (activity)
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }





    // /////////////////////////////////////////////
    //
    // NORMAL METHODS
    //
    // /////////////////////////////////////////////

    public Radio28405_PlaylistManager() {
        // Name the worker thread
        super("Radio28405_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Cancel loading and expanding tasks
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)) {
            // Only an active load or save is marked cancelled, and only when status is not SAVING,
            // so a save in progress is left to finish.
            if (playlistLoader.isLoading() || playlistLoader.isSaving()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        // An expander that already finished is left untouched; only a running or waiting one is
        // cancelled.
        if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isWaiting())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }




    // /////////////////////////////////////////////
    //
    //  PLAYLIST LOADING AND BUILDING
    //
    // /////////////////////////////////////////////

    /**
     * Performs required action appropriate for intent, within a service thread
     *
     * @param intent The intent object passed to {@link android.content.Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is committed first, so isLoadingOrExpanding reports true for the whole
                // read, and it is the status a failed or cancelled header read leaves behind.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename skips loading and goes straight to ERROR_LOADING.
                boolean valid = (filename != null) && (!"".equals(filename));

                if (valid) {
                    Playlist result = loadPlaylist(filename, maxAgeMilliseconds);

                    // Cancellation wins over any result: the cancel-all flag, a cancelled loader,
                    // or a cancelled expander left in the field from an earlier expand each make
                    // this load CANCELLED_LOADING, even if a playlist was read.
                    if (cancelled || ((playlistLoader != null) && (playlistLoader.isCancelled()) || (playlistExpander != null) && (playlistExpander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {

                        if (result != null) {
                            // Broadcast intent indicating success
                            if (result != null) {
                                Intent localIntent = new Intent();
                                localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast, so a receiver calling
                                // getCurrentPlaylist gets this playlist.
                                setCurrentPlaylist(result);
                                localIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(localIntent);
                            }

                        } else {
                            // Broadcast intent indicating failure
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
                            // receivers can tell why nothing loaded.
                            localIntent.putExtra(EXTRA_STATUS, status.name());
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(localIntent);
                        }
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }


            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                Playlist unexpanded;
                Playlist result = null;
                // EXPANDING is committed before any check, so the helpers report it even if the
                // expand then fails at once.
                setStatus(PlaylistStatus.EXPANDING);
                // With no stored playlist the expand ends in ERROR_EXPANDING and an error
                // broadcast carrying neither filename nor id.
                unexpanded = getCurrentPlaylist();

                if (unexpanded != null) {
                    // Captured up front so the cancel and error broadcasts below name the playlist
                    // being expanded.
                    String playlistId = unexpanded.id;
                    // Each of the four ids must name a string-array resource; a missing extra
                    // gives 0, and getStringArray throws Resources.NotFoundException for an id it
                    // cannot find.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    String oldPlaylistFilename = filename;
                    // An empty filename turns off saving after the expand; a null one does not,
                    // and reaches savePlaylist, whose check then ends in ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before building, so an earlier cancel stops the expand before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpanded.id);
                        return;

                    } else if (unexpanded != null) {
                        Resources res = getResources();

                        //noinspection ConstantConditions
                        if (res != null) {

                            // Kept in the field so a cancel from onStartCommand or onDestroy can
                            // stop it mid-build.
                            playlistExpander = new Playlist.PlaylistBuilder(unexpanded.id, unexpanded.name);

                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] types = res.getStringArray(typesResId);

                                // These four settings carry over from the unexpanded playlist;
                                // only the tracks come from the resource arrays.
                                playlistExpander.folder = unexpanded.folder;
                                playlistExpander.playlistMode = unexpanded.playlistMode;
                                playlistExpander.source = unexpanded.source;
                                playlistExpander.repeatMode = unexpanded.repeatMode;

                                result = playlistExpander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // A cancelled builder takes priority over any result it returned.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (result != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting so receivers read the expanded playlist.
                            setCurrentPlaylist(result);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            sendBroadcast(localIntent);
                        }

                        if (saveAfterExpanding) {
                            // Runs after the EXPANDED broadcast, so status then moves on to SAVING
                            // and ends as SAVED or ERROR_SAVING.
                            savePlaylist(result, oldPlaylistFilename);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // savePlaylist sets SAVING again on valid input; with no stored playlist or a null
                // or empty filename, status ends at ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL_ALL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }

        }
    }


    /**
     * Runs on the main thread as each intent arrives, while onHandleIntent handles queued intents
     * one by one, so a cancel handled here reaches work already in progress.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL_ALL.equals(action)) {
                // The load and expand branches check this flag and report CANCELLED_LOADING or
                // CANCELLED_EXPANDING.
                cancelled = true;

                if (playlistLoader != null) {
                    // Marks the current loader cancelled whatever it is doing, unlike onDestroy,
                    // which skips it while status is SAVING.
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                stopSelf();

            }
        }

        // Every intent, cancel included, is still passed to the superclass, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
