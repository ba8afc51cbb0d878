/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * choosing the work by intent action in onHandleIntent. Each step records a PlaylistStatus in a
 * volatile field and in private SharedPreferences, so static helpers such as isLoading can read
 * progress from any ContextWrapper. A loaded or expanded playlist is kept in a static field shared
 * with the package through getLoadedPlaylist and setLoadedPlaylist. EXPAND and SAVE work on
 * whatever that field holds, so a LOAD or setLoadedPlaylist must come first. Results go out as
 * broadcasts carrying filename, playlist id or status extras, and a CANCEL intent is caught in
 * onStartCommand so it acts while earlier work is still running.
 */
package com.mivorio.dev137436.app221868;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio28415_PlaylistManager extends IntentService {

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so the playlist outlives each service instance; LOAD and EXPAND replace it, EXPAND
     * and SAVE read it.
     */
    private static Playlist loadedPlaylist;

    /**
     * Kept in fields so onStartCommand and onDestroy can cancel the running loader or builder from
     * the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Set only by a CANCEL intent and never cleared, so any later request handled by this same
     * instance is treated as cancelled.
     */
    private volatile boolean cancelled;

    public Radio28415_PlaylistManager() {
        super("Radio28415_PlaylistManager");
    }

    /* package */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Reads the header first and reads the full playlist only if its creation time is recent
     * enough. With maxAgeMillis 86400000 and a header written 3600000 ms ago, age is 3600000 and
     * the result is FRESH; a header dated in the future gives a negative age and is STALE. Returns
     * null when stale, missing, unreadable, cancelled or failed, and in the last two cases leaves
     * the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Taken before the header is read, so age is measured from the start of this call.
                long now = System.currentTimeMillis();
                this.loader.readHeader(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.createdTime;     // age in millisecs
                    // A maxAgeMillis of zero or less turns the age check off.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = this.loader.readPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                    } else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, separate from other read errors.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; a stored string that is not a
     * PlaylistStatus name makes Enum.valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStoredStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences("com.mivorio.dev137436.app221868.Radio28415.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusString);
            }
        }
        return status;
    }

    /* package */
    static void setLoadedPlaylist(Playlist loaded) {
        Radio28415_PlaylistManager.loadedPlaylist = loaded;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. Otherwise, or when writing throws
     * IOException, it ends in ERROR_SAVING with an error broadcast; on success it sets SAVED and
     * broadcasts PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.writePlaylist(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    // Broadcast saved event.
                    Intent toBroadcast = new Intent();
                    toBroadcast.setAction("com.mivorio.dev137436.app221868.Radio28415.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    toBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    toBroadcast.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME", filename);
                    this.sendBroadcast(toBroadcast);
                    return;
                } catch (IOException e) {
                    // fall through
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * Stores the status with commit, which blocks until written, so static readers such as
     * isLoading see each change once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev137436.app221868.Radio28415.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Listeners tell the failure or cancellation apart by the STATUS extra; FILENAME and
     * PLAYLIST_ID are added only when non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent toBroadcast = new Intent();
        toBroadcast.setAction("com.mivorio.dev137436.app221868.Radio28415.PlaylistManager.broadcast.ERROR");
        toBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        toBroadcast.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            toBroadcast.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null) {
            toBroadcast.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        this.sendBroadcast(toBroadcast);
    }

    /* package */
    static boolean isExpanding(ContextWrapper cw) {
        // These checks read the persisted status rather than the field, so they work without a
        // service instance.
        return readStoredStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /* package */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = readStoredStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /* package */
    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = readStoredStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Cancel the loading and/or expanding if they're in progress.
        // Don't cancel the loader while we're saving or we will interrupt incomplete saves.
        if (this.status != PlaylistStatus.SAVING && (this.loader != null) && (this.loader.isLoading() || this.loader.isSaving())) {
            // Marking the loader cancelled lets the worker's isCancelled checks stop the load.
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((this.expander != null) && (this.expander.isWaiting() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time in arrival order; null intents and
        // unknown actions do nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev137436.app221868.Radio28415.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms, 24 hours, when the extra is absent.
                long maxAgeMillisecs = intent.getLongExtra(
                        "com.mivorio.dev137436.app221868.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    // Load the playlist.
                    Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
                    // If we didn't cancel...
                    if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                        // If we didn't fail, save it statically and broadcast the event.
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent toBroadcast = new Intent();
                                toBroadcast.setAction("com.mivorio.dev137436.app221868.Radio28415.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                toBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before sending so receivers can fetch it through
                                // getLoadedPlaylist.
                                Radio28415_PlaylistManager.loadedPlaylist = playlist;
                                toBroadcast.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME", filename);
                                this.sendBroadcast(toBroadcast);
                            }
                        }
                        // If we did fail broadcast the event.
                        else {
                            // Reached for STALE, NOT_FOUND or ERROR_LOADING, and for a header that
                            // failed without throwing, where the status still reads LOADING; the
                            // STATUS extra tells which.
                            Intent toBroadcast = new Intent();
                            toBroadcast.setAction("com.mivorio.dev137436.app221868.Radio28415.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            toBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            toBroadcast.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.STATUS", this.status.name());
                            toBroadcast.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME", filename);
                            this.sendBroadcast(toBroadcast);
                        }
                    }
                    // We cancelled while loading and need to broadcast a cancellation event.
                    else {
                        // Either a CANCEL intent or a cancelled loader or builder leads here.
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev137436.app221868.Radio28415.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist expanded = null;
                String id = null;
                // Without a prior LOAD or setLoadedPlaylist this is null and the request ends in
                // ERROR_EXPANDING with a null id.
                Playlist basePlaylist = loadedPlaylist;
                if (basePlaylist != null) {
                    id = basePlaylist.id;
                    // Each value names a string-array resource; a missing extra defaults to 0.
                    int filesResId = intent.getIntExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descResId = intent.getIntExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding;
                    // An empty filename turns saving off; a null filename does not, and
                    // savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    } else {
                        saveAfterExpanding = false;
                    }
                    // If we didn't cancel...
                    if (!this.cancelled) {
                        // If we were given a base playlist, expand it.
                        if (basePlaylist != null) {
                            Resources r = this.getResources();
                            if (r != null) {
                                // The builder keeps the base id and name, copies description,
                                // image URL, author and link, then appends tracks from the four
                                // resource arrays.
                                expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
                                if (expander != null) {
                                    String[] files = r.getStringArray(filesResId);
                                    String[] titles = r.getStringArray(titlesResId);
                                    String[] descriptions = r.getStringArray(descResId);
                                    String[] types = r.getStringArray(trackTypesResId);
                                    expander.description = basePlaylist.description;
                                    expander.imageUrl = basePlaylist.imageUrl;
                                    expander.author = basePlaylist.author;
                                    expander.link = basePlaylist.link;
                                    expanded = expander.addTracks(files, titles, descriptions, types)
                                            .build();
                                }
                            }
                        }
                    } else {
                        // basePlaylist is non-null here because the outer check passed.
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, basePlaylist.id);
                        return;
                    }
                    // If we did not cancel...
                    if (this.expander == null || !this.expander.isCancelled()) {
                        // If we succeeded expanding, save it statically and broadcast the event.
                        if (expanded != null) {
                            // A following save moves the status on to SAVING and then SAVED or
                            // ERROR_SAVING.
                            this.setStatus(PlaylistStatus.EXPANDED);
                            if (expanded != null) {
                                Intent toBroadcast = new Intent();
                                toBroadcast.setAction("com.mivorio.dev137436.app221868.Radio28415.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                toBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaces the static playlist so receivers of this broadcast get
                                // the expanded version from getLoadedPlaylist.
                                Radio28415_PlaylistManager.loadedPlaylist = expanded;
                                toBroadcast.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                                this.sendBroadcast(toBroadcast);
                            }
                            // Save, if it succeeded as well (saved event will be broadcast).
                            if (saveAfterExpanding) {
                                this.savePlaylist(expanded, filename);
                            }
                        }
                        // If we failed, broadcast it.
                        else {
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.broadcastError(null, id);
                        }
                    } else {
                        // The builder was cancelled from the main thread while it was building.
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, id);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, id);
                }
            } else if ("com.mivorio.dev137436.app221868.Radio28415.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever the static field holds; if nothing is loaded, savePlaylist
                // reports ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                Playlist playlist = Radio28415_PlaylistManager.loadedPlaylist;
                String filename = intent.getStringExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME");
                this.savePlaylist(playlist, filename);
            } else if ("com.mivorio.dev137436.app221868.Radio28415.PlaylistManager.action.CANCEL".equals(action)) {  // Cancel is handled in onStartCommand.
                /*nop*/
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so CANCEL takes effect while the
        // worker is busy; the volatile fields carry the change across threads.
        if ((intent != null) && ("com.mivorio.dev137436.app221868.Radio28415.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf leads to onDestroy, which checks the loader and builder again.
            this.stopSelf();
        }
        // The CANCEL intent is still queued and reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
