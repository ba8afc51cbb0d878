package com.mivorio.dev137436.app221868;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

// Background playlist manager service
public class Radio28414_PlaylistManager extends IntentService {
    /**
     * Reassigned by each load and save; onDestroy and onStartCommand read it from other threads to
     * cancel, so it must stay volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only by EXPAND; read from the main thread by CANCEL handling and onDestroy.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by onStartCommand on the main thread before the worker sees the intent, and never reset,
     * so once set every later LOAD and EXPAND in this instance reports cancelled.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * One preferences file holds the status, so callers in other components can query it through
     * the static getters without binding to the service.
     */
    private static final String PREFS_NAME = "com.mivorio.dev137436.app221868.Radio28414.PlaylistManager";

    // !!! Current playlist - NOT THREAD SAFE !!!
    private static Playlist currentPlaylist;

    /**
     * Returns whatever was last loaded, expanded or set; null until one of those happens.
     */
    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    // Setter for the playlist that this service currently holds
    static void setPlaylist(Playlist list) {
        currentPlaylist = list;
    }

    // Reads the last saved status from shared preferences
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Default to unknown state
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The status persists across service instances, so a value written before the process
        // ended is still returned here.
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored name no longer matches a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * EXPANDING counts as loading because an expand may be followed by a save in the same request.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as saving, matching isLoading, since a SAVE_AFTER_EXPANDING request
     * writes the file afterwards.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Updates the in-memory copy first so broadcastError sends the new value, then writes it
     * synchronously with commit so static readers see it at once.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        // Save current status to shared preferences
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    // Private methods
    private Playlist loadPlaylist(String fileName, long staleTimeMillis) {
        // Stays null for stale, missing, cancelled, failed or unreadable files; the status set
        // here tells the caller which.
        Playlist list = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Store current time, used to check the age of the stored playlist file
                long currentTimeMillis = System.currentTimeMillis();

                // Only reads the file and its modification time; parsing waits until the age check
                // passes so a stale file is never parsed.
                loader.readHeader(this, fileName);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Check if playlist has expired
                    long lastModifiedAge = currentTimeMillis - loader.createdTime;
                    boolean expired = false;
                    // A maxAge of zero or less turns the age check off. A negative age (file dated
                    // in the future) also counts as expired. Example: maxAge 86400000 with a file
                    // 90000000 ms old is stale.
                    if (staleTimeMillis > 0 && (lastModifiedAge < 0 || lastModifiedAge > staleTimeMillis)) {
                        expired = true;
                    }
                    if (expired) {
                        // Set status to stale
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        list = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // Set status to not found
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // Any other I/O failure is logged and reported as ERROR_LOADING; no exception
                // reaches the caller.
                e.printStackTrace();

                // Set status to error
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // A cancelled or failed load leaves the status at LOADING, so the caller decides from the
        // loader state.
        return list;
    }

    /**
     * Every failure path, including a null list or empty name, ends as ERROR_SAVING plus an error
     * broadcast; success returns early after PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist list, String fileName) {
        boolean isValid = true;

        // Check everything is valid before trying to create anything
        if (list == null || fileName == null || "".equals(fileName)) {
            isValid = false;
        }

        // Do it if we can
        if (isValid) {
            // Set status
            setStatus(PlaylistStatus.SAVING);

            // Replacing loader here means a CANCEL after this point targets the save, but
            // onDestroy skips cancelling while the status is SAVING.
            loader = new Playlist.PlaylistLoader(list);
            // Save playlist
            if (loader != null) {
                try {
                    loader.writePlaylist(this, fileName);
                    setStatus(PlaylistStatus.SAVED);

                    // Inform listeners that the playlist was saved
                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev137436.app221868.Radio28414.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME", fileName);
                    sendBroadcast(intent);
                    // Finished successfully
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Error, set status and send an error message for all listeners to handle
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Sends the current status so receivers can tell which operation failed; file name and id are
     * added only when known.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app221868.Radio28414.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    // Constructor
    public Radio28414_PlaylistManager() {
        super("Radio28414_PlaylistManager");
    }

    // Inherited methods
	@Override
    public void onCreate() {
		super.onCreate();
	}
	
    @Override
    public void onDestroy() {
        // A save in progress is left to finish on destroy so the file is not left half written.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isLoading() || loader.isSaving()) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isWaiting()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // Received command: load playlist from file
            // Result is broadcast as loaded, not loaded or error
            if ("com.mivorio.dev137436.app221868.Radio28414.PlaylistManager.action.LOAD".equals(action)) {
                // Update status
                setStatus(PlaylistStatus.LOADING);
                // Get playlist file details and maximum age if used
                String fileName = intent.getStringExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME");
                // Default max age is one day (86400000 ms).
                long maxAge = intent.getLongExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // Get data
                Playlist list = null;
                boolean hadError = false;
                // Get playlist from file
                if (fileName != null && !"".equals(fileName)) {
                    list = loadPlaylist(fileName, maxAge);
                } else {
                    // Invalid filename
                    hadError = true;
                }
                // An empty or missing file name is an error rather than a not-loaded result.
                if (hadError) {
                    // Set status, send error
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    // Set status - load cancelled
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    // Send error
                    broadcastError(fileName, null);
                } else if (list != null) {
                    // Repeats the enclosing test, so this block always runs here.
                    if (list != null) {
                        // Broadcast playlist
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.mivorio.dev137436.app221868.Radio28414.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Update current playlist
                        currentPlaylist = list;
                        // Include filename
                        loadedIntent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(loadedIntent);
                    }
                } else {
                    // Broadcast playlist not loaded message
                    Intent notLoadedIntent = new Intent();
                    // Reached when the file was stale, missing or failed to load; the STATUS extra
                    // says which.
                    notLoadedIntent.setAction("com.mivorio.dev137436.app221868.Radio28414.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Playlist not loaded, status contains the reason
                    notLoadedIntent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.STATUS", status.name());
                    // Send filename
                    notLoadedIntent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME", fileName);
                    sendBroadcast(notLoadedIntent);
                }
            }
            // Received command: expand current playlist from raw resources, optionally save
            // New playlist will be sent in its own intent if expansion succeeded, otherwise error
            else if ("com.mivorio.dev137436.app221868.Radio28414.PlaylistManager.action.EXPAND".equals(action)) {
                // Set status
                setStatus(PlaylistStatus.EXPANDING);
                // Raw data resources
                String[] filenames = null;
                String[] titles = null;
                String[] descriptions = null;
                String[] trackTypes = null;
                // Save playlist
                boolean shouldSave = false;
                String playlistId = null;
                String saveFileName = null;
                // Playlist, created while expanding
                Playlist list = null;
                // Playlist to expand
                Playlist current = currentPlaylist;

                // Get playlist, id and resources from intent
                if (current != null) {
                    playlistId = current.id;
                    // A missing extra gives id 0; getStringArray then throws
                    // Resources.NotFoundException on the worker thread.
                    int filenamesResId = intent.getIntExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    // Get filename and save flag
                    saveFileName = intent.getStringExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME");
                    // A missing file name is null, not "", so shouldSave can be true with a null
                    // name; savePlaylist then reports ERROR_SAVING.
                    shouldSave = !"".equals(saveFileName) && intent.getBooleanExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        // Cancelled, set status - send message for all listeners to handle
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else {
                        if (current != null) {
                            // Get resources
                            Resources resources = getResources();
                            if (resources != null) {
                                // Create a new basic playlist object & initialise
                                expander = new Playlist.PlaylistBuilder(current.id, current.name);
                                if (expander != null) {
                                    // Get raw data resources
                                    filenames = resources.getStringArray(filenamesResId);
                                    titles = resources.getStringArray(titlesResId);
                                    descriptions = resources.getStringArray(descriptionsResId);
                                    trackTypes = resources.getStringArray(trackTypesResId);
                                    // Include details of current (not yet expanded) playlist
                                    expander.source = current.source;
                                    expander.imageUrl = current.imageUrl;
                                    expander.description = current.description;
                                    expander.link = current.link;
                                    // Expand the playlist
                                    list = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Checked even after a successful build, so a cancel during building discards
                    // the result.
                    if (expander != null && expander.isCancelled()) {
                        // Expansion was cancelled - send message for all listeners to handle
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        // Check list was created OK, continue depending on flags
                        if (list != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Repeats the enclosing test, so this block always runs here.
                            if (list != null) {
                                // Broadcast playlist so receivers can make use of it
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction("com.mivorio.dev137436.app221868.Radio28414.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Update current playlist
                                currentPlaylist = list;
                                // Include id of created playlist
                                expandedIntent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.PLAYLIST_ID", list.id);
                                sendBroadcast(expandedIntent);
                            }
                            // Save if selected
                            if (shouldSave) {
                                savePlaylist(list, saveFileName);
                            }
                        } else {
                            // There was an error expanding
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // No playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            // Received command: save current playlist
            else if ("com.mivorio.dev137436.app221868.Radio28414.PlaylistManager.action.SAVE".equals(action)) {
                // Set status
                setStatus(PlaylistStatus.SAVING);
                // Get filename
                String fileName = intent.getStringExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is held now; if none, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            }
            // Received command: cancel current operation
            else if ("com.mivorio.dev137436.app221868.Radio28414.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    // Override onStartCommand to support cancel requests
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Check intent for cancel action
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL must act here on the main thread, because onHandleIntent runs queued intents
            // one by one and would reach it only after the running job.
            if ("com.mivorio.dev137436.app221868.Radio28414.PlaylistManager.action.CANCEL".equals(action)) {
                // Set flag
                cancelled = true;
                // Cancel loader, expander
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stop service
                stopSelf();
            }
        }
        // The CANCEL intent is still queued, so onHandleIntent receives it later and ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
