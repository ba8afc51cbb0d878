/*
 * Loads a saved playlist from a file, builds an expanded playlist from four string-array
 * resources, and writes playlists back to a file. All of this runs on the IntentService worker
 * thread, one intent at a time. Each outcome is sent as a broadcast in the DEFAULT category
 * carrying the filename or playlist id, and error broadcasts also carry the status name. Status is
 * kept both in a field and in private shared preferences, so static helpers can read it through
 * any ContextWrapper. The static currentPlaylist links the actions: EXPAND and SAVE read it, and a
 * successful LOAD or EXPAND replaces it.
 */
package com.mivorio.dev137436.app221868;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio28401_PlaylistManager extends IntentService {
    /**
     * Name of the preferences file; only the STATUS key below is ever written to it.
     */
    private static final String SHARED_PREFERENCES = "com.mivorio.dev137436.app221868.Radio28401.PlaylistManager";
    private static final String SHARED_PREFERENCES_STATUS = "STATUS";
    static final String action_CANCEL = "com.mivorio.dev137436.app221868.Radio28401.PlaylistManager.action.CANCEL";
    public static final String action_EXPAND = "com.mivorio.dev137436.app221868.Radio28401.PlaylistManager.action.EXPAND";
    static final String action_LOAD = "com.mivorio.dev137436.app221868.Radio28401.PlaylistManager.action.LOAD";
    static final String action_SAVE = "com.mivorio.dev137436.app221868.Radio28401.PlaylistManager.action.SAVE";
    public static final String broadcastPlaylistExpanded = "com.mivorio.dev137436.app221868.Radio28401.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String broadcastPlaylistError = "com.mivorio.dev137436.app221868.Radio28401.PlaylistManager.broadcast.ERROR";
    static final String broadcastPlaylistLoaded = "com.mivorio.dev137436.app221868.Radio28401.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String broadcastPlaylistNotLoaded = "com.mivorio.dev137436.app221868.Radio28401.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String broadcastPlaylistSaved = "com.mivorio.dev137436.app221868.Radio28401.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String extra_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app221868.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String extra_FILENAME = "com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME";
    static final String extra_FILES_RES_ID = "com.mivorio.dev137436.app221868.PlaylistManager.extra.FILES_RES_ID";
    static final String extra_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app221868.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String extra_PLAYLIST_ID = "com.mivorio.dev137436.app221868.PlaylistManager.extra.PLAYLIST_ID";
    static final String extra_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app221868.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String extra_STATUS = "com.mivorio.dev137436.app221868.PlaylistManager.extra.STATUS";
    static final String extra_TITLES_RES_ID = "com.mivorio.dev137436.app221868.PlaylistManager.extra.TITLES_RES_ID";
    static final String extra_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app221868.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Static, so it outlives any one service instance; the worker thread writes it and static
     * accessors on other threads read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread; nothing clears it afterwards in this instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistBuilder expandTask;
    /**
     * Holds the latest loader, for reading or writing, so that CANCEL and onDestroy can mark it
     * cancelled mid-operation.
     */
    private volatile Playlist.PlaylistLoader fileTask;
    /**
     * In-memory copy of the last status set, used for broadcast extras and for the onDestroy
     * check.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio28401_PlaylistManager() {
        super("Radio28401_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads only the header first and reads the body only if the file is young enough. Example
     * with a max age of 86400000: a file created 3600000 ms before the start gives FRESH plus a
     * playlist, while one created 90000000 ms before gives STALE and null. If the loader reports
     * cancelled or failed after the header, null is returned and the status set by the caller is
     * left unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAge_milliseconds) {
        Playlist playlist = null;
        fileTask = new Playlist.PlaylistLoader();
        if (fileTask != null) {
            try {
                // Taken before the header is read, so reading time does not add to the computed
                // age.
                long loadStartTime = System.currentTimeMillis();
                fileTask.readHeader(this, filename);
                if (!(fileTask.isCancelled() || fileTask.isFailed())) {
                    // If the header time is ahead of the clock, the age is negative and the file
                    // counts as stale, unless maxAge_milliseconds is 0 or less.
                    long ageOfPlaylistInMillis = loadStartTime - fileTask.createdTime;
                    // a non-positive max age means the saved playlist never goes stale
                    if (maxAge_milliseconds <= 0 || (ageOfPlaylistInMillis >= 0 && ageOfPlaylistInMillis <= maxAge_milliseconds)) {
                        playlist = fileTask.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status rather than the field, and gives UNKNOWN when the key is absent;
     * a stored name matching no constant would make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx_w) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx_w.getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);
        if (prefs != null && prefs.contains(SHARED_PREFERENCES_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlistObject) {
        currentPlaylist = playlistObject;
    }

    /**
     * A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast, and
     * no file is touched.
     */
    private void savePlaylist(Playlist playlistObject, String filename) {
        if (playlistObject == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Needed even though the SAVE action already set SAVING, because the EXPAND path arrives
        // here with the status at EXPANDED.
        setStatus(PlaylistStatus.SAVING);
        fileTask = new Playlist.PlaylistLoader(playlistObject);
        if (fileTask != null) {
            try {
                fileTask.writePlaylist(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(broadcastPlaylistSaved);
                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                broadcastIntent.putExtra(extra_FILENAME, filename);
                sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The field is written first so broadcastError sees it, and commit writes synchronously, so
     * static readers in other components see the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHARED_PREFERENCES_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so callers set the status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(broadcastPlaylistError);
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra(extra_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(extra_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(extra_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * The three checks below read persisted status, so code outside the service can query it
     * without holding the service instance.
     */
    static boolean isExpanding(ContextWrapper ctx_w) {
        return getStatus(ctx_w) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx_w) {
        PlaylistStatus pStatus = getStatus(ctx_w);
        return pStatus == PlaylistStatus.LOADING || pStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx_w) {
        PlaylistStatus pStatus = getStatus(ctx_w);
        return pStatus == PlaylistStatus.SAVING || pStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            String filename;
            if (action_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(extra_FILENAME);
                // With no extra, the max age is 86400000 ms, which is 24 hours.
                long maxAge_milliseconds = intent.getLongExtra(extra_MAX_AGE_MILLISECS, 86400000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlistObject = loadPlaylist(filename, maxAge_milliseconds);
                // Cancellation wins even when a playlist was read, and that playlist is then never
                // published; a cancelled expand task left from an earlier EXPAND also counts.
                if (cancelled || (fileTask != null && fileTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlistObject != null) {
                    if (playlistObject != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(broadcastPlaylistLoaded);
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        // Published before the broadcast so receivers calling getCurrentPlaylist
                        // get the new playlist; the status stays FRESH from loadPlaylist.
                        currentPlaylist = playlistObject;
                        broadcastIntent.putExtra(extra_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    // The status sent here explains the miss: STALE, NOT_FOUND, ERROR_LOADING, or
                    // still LOADING if the loader stopped after the header.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(broadcastPlaylistNotLoaded);
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    broadcastIntent.putExtra(extra_STATUS, status.name());
                    broadcastIntent.putExtra(extra_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                }
            } else if (action_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion needs a base playlist, either loaded earlier or set through
                // setCurrentPlaylist.
                Playlist basePlaylistObject = currentPlaylist;
                if (basePlaylistObject != null) {
                    String basePlaylistId = basePlaylistObject.id;
                    // An absent id extra gives 0, and getStringArray then throws
                    // Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(extra_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(extra_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(extra_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(extra_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(extra_FILENAME);
                    // Only an empty filename turns saving off; a null filename with the flag set
                    // still leads to savePlaylist, which then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(extra_SAVE_AFTER_EXPANDING, false);
                    Playlist playlistObject = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistObject.id);
                        return;
                    } else if (basePlaylistObject != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The new playlist keeps the base id, name and metadata, but its
                            // tracks come only from the four resource arrays.
                            expandTask = new Playlist.PlaylistBuilder(basePlaylistObject.id, basePlaylistObject.name);
                            if (expandTask != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                Playlist.PlaylistBuilder builder = expandTask;
                                builder.description = basePlaylistObject.description;
                                builder.link = basePlaylistObject.link;
                                builder.author = basePlaylistObject.author;
                                builder.imageUrl = basePlaylistObject.imageUrl;
                                playlistObject = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after building, since a CANCEL handled on the main thread can mark
                    // the builder cancelled while addTracks or build runs.
                    if (expandTask != null && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistObject.id);
                    } else if (playlistObject != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlistObject != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(broadcastPlaylistExpanded);
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            // Replaces the shared playlist before broadcasting, as LOAD does, so
                            // receivers see the expanded version.
                            currentPlaylist = playlistObject;
                            broadcastIntent.putExtra(extra_PLAYLIST_ID, playlistObject.id);

                            sendBroadcast(broadcastIntent);
                        }

                        // Runs after the EXPANDED broadcast, so listeners later see SAVING
                        // followed by SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlistObject, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                } else {
                    // No current playlist exists, so the error broadcast carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (action_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is shared at the moment this intent is handled; a null playlist
                // ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(extra_FILENAME));
            } else if (!action_CANCEL.equals(action)) {
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader is marked cancelled only while status is not SAVING, so a write reached through
        // a SAVING status is left to run.
        if (status != PlaylistStatus.SAVING) {
            if (fileTask != null && (fileTask.isLoading() || fileTask.isSaving())) {
                fileTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;   // tell fileTask to stop when service is killed
            }
        }
        // An expansion that is running or waiting is cancelled, so its result is reported as
        // CANCELLED_EXPANDING.
        if (expandTask != null && (expandTask.isRunning() || expandTask.isWaiting())) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        if (intent != null) {
            String action = intent.getAction();
            if (action_CANCEL.equals(action)) {
                // Set before the tasks are marked, so a LOAD or EXPAND that checks the flag after
                // its task finishes still reports cancellation.
                cancelled = true;
                if (fileTask != null) {
                    fileTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;   // tell fileTask to stop
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                // Requests the stop, after which onDestroy cancels any task still running.
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still passed on to be queued for onHandleIntent.
        return super.onStartCommand(intent, flags, startID);
    }
}
