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
 * This class holds a current instance of the Playlist class if it is
 * currently loaded into memory. Otherwise it saves references to the current
 * PlaylistLoader and/or PlaylistBuilder objects (depending on how the
 * PlaylistManager was last invoked), which let clients query their progress.
 */
public class Radio28416_PlaylistManager extends IntentService {

    // Action Strings defined for each type of Intent that can be sent to the Manager
    private static final String ACTION_LOAD   = "com.mivorio.dev137436.app221868.Radio28416.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev137436.app221868.Radio28416.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE   = "com.mivorio.dev137436.app221868.Radio28416.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev137436.app221868.Radio28416.PlaylistManager.action.CANCEL";

    // Keys for extra data required or provided by each type of Intent
    public static final String EXTRA_MAX_AGE_MILLISECS       = "com.mivorio.dev137436.app221868.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME                = "com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID             = "com.mivorio.dev137436.app221868.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID            = "com.mivorio.dev137436.app221868.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID           = "com.mivorio.dev137436.app221868.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID     = "com.mivorio.dev137436.app221868.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID      = "com.mivorio.dev137436.app221868.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING    = "com.mivorio.dev137436.app221868.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Broadcast Strings and associated fields. Clients can register listeners for them.
    public static final String BROADCAST_PLAYLIST_LOADED     = "com.mivorio.dev137436.app221868.Radio28416.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev137436.app221868.Radio28416.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED   = "com.mivorio.dev137436.app221868.Radio28416.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED      = "com.mivorio.dev137436.app221868.Radio28416.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR               = "com.mivorio.dev137436.app221868.Radio28416.PlaylistManager.broadcast.ERROR";

    // Some broadcasts include the name of the PlaylistStatus, detailing why the action failed.
    // Usage: status = PlaylistStatus.valueOf(getStringExtra(Radio28416_PlaylistManager.EXTRA_STATUS))
    public static final String EXTRA_STATUS = "com.mivorio.dev137436.app221868.PlaylistManager.extra.STATUS";

    // Stores the current playlist or null if there is none.
    private static Playlist currentPlaylist = null;

    static Playlist getCurrentPlaylist() {
        return Radio28416_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        Radio28416_PlaylistManager.currentPlaylist = newPlaylist;
    }

    private static final String STATUS_PREFS_NAME = "com.mivorio.dev137436.app221868.Radio28416.PlaylistManager";
    private static final String STATUS_PREF_NAME  = "STATUS";

    // The Manager broadcasts this in a BROADCAST_ERROR
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // When PlaylistManager is busy loading from file and / or building a playlist,
    // then save references to the objects that are doing this work.
    // These can be:
    // A) Directly queried for progress information. E.g. which are null?
    // B) Directly asked to cancel their work.
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    private volatile boolean cancelled = false;

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(Radio28416_PlaylistManager.STATUS_PREFS_NAME,Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREF_NAME)) {
            String str = prefs.getString(Radio28416_PlaylistManager.STATUS_PREF_NAME, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant.
            result = PlaylistStatus.valueOf(str);
        }
        return result;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading, so callers wait until expansion finishes as well.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * IntentService constructor
     */
    public Radio28416_PlaylistManager() {
        super("Radio28416_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();;
    }

    @Override
    public void onDestroy() {
        // A load is not cancelled while status is SAVING, because loader then holds the save job.
        // That job must run to completion.
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isLoading() || loader.isSaving())) {
            // Only cancel on destroy if it is still loading
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isWaiting() || expander.isRunning())) {
            expander.cancel();
        }
        // Note: If saving is happening, then it runs to completion.
        super.onDestroy();
    }

    /**
     * Sets an instance variable keeping track of what the PlaylistManager is doing.
     * This method is invoked many times to update the status as things progress.
     * The status is also stored in the shared preferences.
     *
     * @param status - the Manager's status
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs =
                getSharedPreferences(Radio28416_PlaylistManager.STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(Radio28416_PlaylistManager.STATUS_PREF_NAME, status.name());
                // commit writes synchronously, so a later call to getStatus from another component
                // reads the status just set.
                edit.commit();
            }
        }
        return;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Radio28416_PlaylistManager.ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // Load a playlist that has already been saved to local storage
                String filename = intent.getStringExtra(Radio28416_PlaylistManager.EXTRA_FILENAME);
                long maxAgeMillis=
                        intent.getLongExtra(Radio28416_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Ignore the load if the current load was cancelled.
                    // Note: The playlist might also be null because the
                    // file could not be opened
                    // Also check that the loader wasn't interrupted.
                    // Because the loader and expander are volatile
                    // and cancel operations occur in other threads, we check
                    // for cancellation in multiple places to eliminate
                    // a small window where a job is supposed to be cancelled.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        // This inner check always passes; the outer branch already ensures
                        // playlist is non-null.
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Radio28416_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the current one before the broadcast
                            // goes out, so receivers that call getCurrentPlaylist see it.
                            Radio28416_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(Radio28416_PlaylistManager.EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // Even if playlist is null, still send a broadcast here
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Radio28416_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // At this point status holds whatever loadPlaylist last set, such as
                        // STALE, NOT_FOUND or ERROR_LOADING, so receivers learn why nothing was
                        // loaded.
                        broadcastIntent.putExtra(Radio28416_PlaylistManager.EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(Radio28416_PlaylistManager.EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (Radio28416_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Build an expanded playlist from the current one.
                Playlist playlist = null;
                Playlist basePlaylist = Radio28416_PlaylistManager.currentPlaylist;
                String playlistId = null;
                if (basePlaylist != null) {
                    playlistId = basePlaylist.id;
                    int filesResId = intent.getIntExtra(Radio28416_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(Radio28416_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    int descrsResID = intent.getIntExtra(Radio28416_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResID = intent.getIntExtra(Radio28416_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(Radio28416_PlaylistManager.EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename also passes this test, so saveAfterExpanding may be true
                    // with a null name. In that case savePlaylist later broadcasts ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // The cancel flag is only checked before building starts. Cancellation during
                    // the build is detected through expander.isCancelled below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    }
                    else if (basePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            this.expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
                            if (this.expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descrs = res.getStringArray(descrsResID);
                                String[] types = res.getStringArray(typesResID);
                                Playlist.PlaylistBuilder builder = this.expander;
                                builder.name = basePlaylist.name;
                                builder.description = basePlaylist.description;
                                builder.imageUrl = basePlaylist.imageUrl;
                                builder.author = basePlaylist.author;
                                playlist = builder.addTracks(files, titles, descrs, types).build();
                            }
                        }
                    }
                    // A cancel is reported ahead of a null result, so a cancelled build is
                    // reported as CANCELLED_EXPANDING and never as ERROR_EXPANDING.
                    if ((this.expander != null && this.expander.isCancelled()) || playlist == null) {
                        // Either way, the expand operation was unsuccessful.
                        // Only set the new playlist to be the current one if
                        // it was not cancelled and is not null.
                        if ((this.expander != null && this.expander.isCancelled())) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                        }
                        broadcastError(null, playlistId);
                    }
                    else { // Success - send a broadcast
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) { // Should always be true
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Radio28416_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced only on success. After a failed or
                            // cancelled expand, the base playlist stays current.
                            Radio28416_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(Radio28416_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // The save runs only after the EXPANDED broadcast, so receivers are told
                        // about the expanded playlist before any save result arrives.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (Radio28416_PlaylistManager.ACTION_SAVE.equals(action)) {
                // Save the currently loaded playlist to internal storage
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = Radio28416_PlaylistManager.currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (Radio28416_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Nothing needs to be done here, cancellation is already handled
                // in onStartCommand(Intent, int, int)
            }
        }
    }

    /**
     * Actually does the work of loading a playlist
     * @param filename - the filename of the playlist in internal storage
     * @param maxAgeMillis - if the file is older than this many milliseconds then it will not load and instead is assumed to be stale
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        if ((this.loader = new Playlist.PlaylistLoader()) != null) {
            try {
                // The time is taken before load runs, so a slow load does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                this.loader.readHeader(this, filename);
                if (!this.loader.isCancelled()) {
                    // A stopped load leaves result null without changing status, so status stays
                    // LOADING.
                    if (!this.loader.isFailed()) { // Skip if the load was stopped
                        long age = now - this.loader.createdTime;
                        // A max age of zero or less turns off the staleness check. A negative age
                        // means the file's timestamp is in the future, and that is treated as
                        // stale too.
                        if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                            // We loaded from file but it looks stale
                            setStatus(PlaylistStatus.STALE);
                        }
                        else {
                            result = this.loader.readPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // non-fatal
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Actually does the work of saving a playlist and sending broadcasts
     * @param playlist - the playlist object
     * @param filename - the filename of the playlist in internal storage -
     *              if this is null or zero length, an error is broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else { // Everything is kosher. Continue with the save.
            setStatus(PlaylistStatus.SAVING);
            // The save reuses the loader field, so onDestroy and CANCEL act on this save object.
            // onDestroy skips it because status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.writePlaylist(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(
                        Radio28416_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(
                        Radio28416_PlaylistManager.EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);
                return;
            }
            catch (IOException e) {
                // Do nothing, we have an error case which is handled further on.
                e.printStackTrace();
            }
            // Error case, only reached if IOException is caught.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sends an error broadcast. Either filename or playlistID should not be null,
     * otherwise the broadcaster is not informed *which* file or playlist
     * caused the error. The PlaylistStatus must be set separately before
     * this method is called.
     * @param filename - may be null
     * @param playlistID - may be null
     */
    private void broadcastError(String filename, String playlistID) {
        // The status must already be set by the caller, because its name is copied into the
        // broadcast here.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Radio28416_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Arguments might be null
        broadcastIntent.putExtra(
                Radio28416_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(
                    Radio28416_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            broadcastIntent.putExtra(
                    Radio28416_PlaylistManager.EXTRA_PLAYLIST_ID, playlistID);
        }
        sendBroadcast(broadcastIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is handled here rather than in onHandleIntent. This method runs on the main
            // thread, while onHandleIntent handles intents one at a time on a worker thread, so a
            // queued cancel would only run after the job it was meant to stop.
            if (Radio28416_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Flag the cancellation and ask any running loader or builder
                // to stop; the running job reports the cancellation itself.
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels any load or build that is still
                // active.
                stopSelf();
            }
        }
        // Every intent, including CANCEL, is still queued to onHandleIntent, where CANCEL does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
