/*
 * IntentService that loads a saved playlist file, expands the current playlist from resource
 * string arrays, or saves the current playlist, one intent at a time on its worker thread. Results
 * go out as broadcasts in the default category carrying the file name or playlist id, while the
 * playlist itself is handed over through the static currentPlaylist. Each step writes a
 * PlaylistStatus to a field and to private shared preferences, so other components can poll it
 * through getStatus. A CANCEL intent acts in onStartCommand by flagging the running loader or
 * expander instead of waiting in the queue.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio28400_PlaylistManager extends IntentService {
    /**
     * LOAD, EXPAND and SAVE are matched in onHandleIntent; CANCEL is public and takes effect in
     * onStartCommand.
     */
    private static final String LOAD_ACTION = "com.mivorio.dev137436.app221868.Radio28400.PlaylistManager.action.LOAD";
    private static final String EXPAND_ACTION = "com.mivorio.dev137436.app221868.Radio28400.PlaylistManager.action.EXPAND";
    private static final String SAVE_ACTION = "com.mivorio.dev137436.app221868.Radio28400.PlaylistManager.action.SAVE";
    public static final String CANCEL_ACTION = "com.mivorio.dev137436.app221868.Radio28400.PlaylistManager.action.CANCEL";
    /**
     * Name of the private preferences file that holds the last status under STATUS_PREFERENCE.
     */
    private static final String PREFERENCES = "com.mivorio.dev137436.app221868.Radio28400.PlaylistManager";
    private static final String STATUS_PREFERENCE = "STATUS";

    private static final String EXTRA_FILENAME = "com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app221868.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app221868.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app221868.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app221868.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Maximum age of a saved file for LOAD; the default is 86400000 ms, that is 24 hours, and 0 or
     * less turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app221868.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app221868.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Extras placed on outgoing broadcasts: the status name and the id of the expanded playlist.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev137436.app221868.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app221868.PlaylistManager.extra.PLAYLIST_ID";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev137436.app221868.Radio28400.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev137436.app221868.Radio28400.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev137436.app221868.Radio28400.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev137436.app221868.Radio28400.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev137436.app221868.Radio28400.PlaylistManager.broadcast.ERROR";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * writes these fields on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistBuilder playlistExpander;
    private volatile boolean cancelled;

    /**
     * Handoff between this service and its callers: EXPAND reads it as the source, a successful
     * LOAD or EXPAND replaces it, and SAVE writes it to a file.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist( Playlist playlist ) {
        currentPlaylist = playlist;
    }

    /**
     * Returns the status last committed by setStatus, or UNKNOWN if none is stored; a stored name
     * that is not a PlaylistStatus constant makes valueOf throw.
     */
    static PlaylistStatus getStatus( ContextWrapper context_wrapper ) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences shared_preferences = context_wrapper.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        if (shared_preferences != null && shared_preferences.contains(STATUS_PREFERENCE)) {
            status = PlaylistStatus.valueOf(shared_preferences.getString(STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding( ContextWrapper context_wrapper ) {
        return getStatus(context_wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding( ContextWrapper context_wrapper ) {
        PlaylistStatus status = getStatus(context_wrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static  boolean isSavingOrExpanding( ContextWrapper context_wrapper ) {
        PlaylistStatus status = getStatus(context_wrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public Radio28400_PlaylistManager() {
        super("Radio28400_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Runs on the main thread for each start, so a CANCEL takes effect at once even while an
     * earlier intent is being handled; the cancel intent is still passed to super and queued,
     * where onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        // If cancelling stop everything here.
        if (intent != null &&
            CANCEL_ACTION.equals(intent.getAction())) {
            // Read by LOAD after the file is read and by EXPAND before the build starts.
            cancelled = true;
            if (playlistLoader != null) {
            	// onHandleIntent checks the loader's isCancelled after the read returns.
            	playlistLoader.state = PlaylistLoader.LoadState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Called without a start id, so it does not wait for later start requests.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left alone; otherwise a loader still loading or
        // saving is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
	        // Check if service got stopped when downloading files.
	        if (playlistLoader != null) {
		        if (playlistLoader.isLoading() || playlistLoader.isSaving()) {
		        	playlistLoader.state = PlaylistLoader.LoadState.CANCELLED;
		        }
	        }
        }
        // Check if service got stopped when expanding folders.
        if (playlistExpander != null) {
            // The expander is cancelled whatever the status, as long as it is waiting or running.
            if (playlistExpander.isWaiting() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent( Intent intent ) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (LOAD_ACTION.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long max_age_millis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
            // A null or empty file name skips the read and reports ERROR_LOADING.
            if (filename != null && !"".equals(filename)) {
                // If the saved playlist file exists and is fresh, load it and broadcast.
                Playlist playlist = loadPlaylist(filename, max_age_millis);

                // If this service has been cancelled, end here without processing.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    // Cancellation from any of the three flags wins over a loaded playlist, which
                    // is dropped.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    // A null playlist carries whatever status loadPlaylist left, such as STALE or
                    // NOT_FOUND, or LOADING when the header read was cancelled or failed, so
                    // receivers can tell the cases apart.
                    if (playlist != null) {
                        // Send broadcast to all active activities to display loaded playlist
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before sending, so receivers can fetch the playlist through
                            // getCurrentPlaylist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    }
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (EXPAND_ACTION.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = null;

            // The source is the playlist left by an earlier LOAD or EXPAND or set through
            // setCurrentPlaylist; without one the expand ends with ERROR_EXPANDING and a broadcast
            // with no ids.
            Playlist source_playlist = currentPlaylist;
            if (source_playlist != null) {
                String playlist_id = source_playlist.id;
                int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int description_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int track_type_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving after expansion needs the SAVE_AFTER_EXPANDING flag and a name other than
                // empty; a missing name is null and passes this test, and savePlaylist then ends
                // with ERROR_SAVING.
                boolean can_save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                // If this service has been cancelled, end here without processing.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source_playlist.id);
                    return;
                } else {
                    if ((source_playlist != null) &&
                        (playlist == null)) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field so a CANCEL or onDestroy can reach the build while
                            // it runs.
                            playlistExpander = new PlaylistBuilder(source_playlist.id, source_playlist.name);
                            if (playlistExpander != null) {
                                String[] file_list = resources.getStringArray(files_res_id);
                                String[] title_list = resources.getStringArray(titles_res_id);
                                String[] description_list = resources.getStringArray(description_res_id);
                                String[] track_type_list = resources.getStringArray(track_type_res_id);
                                PlaylistBuilder expander = playlistExpander;
                                // Header data is copied from the source playlist; only the tracks
                                // come from the resource arrays.
                                expander.author = source_playlist.author;
                                expander.imageUrl = source_playlist.imageUrl;
                                expander.description = source_playlist.description;
                                expander.link = source_playlist.link;
                                playlist = expander.
                                        addTracks(file_list, title_list, description_list, track_type_list).
                                        build();
                            }
                        }
                    }
                }

                // If this service has been cancelled, end here without processing.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist_id);
                } else {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Send broadcast to all active activities to display loaded playlist
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the source as currentPlaylist before
                            // the broadcast goes out.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcast);
                        }

                        // If we've been set up to save the playlist after importing, save it now
                        if (can_save) {
                            // Status then moves from EXPANDED to SAVING and on to SAVED or
                            // ERROR_SAVING, each with its own broadcast.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (SAVE_ACTION.equals(action)) {
            // A null currentPlaylist or missing name ends in savePlaylist with ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = currentPlaylist;
            savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (CANCEL_ACTION.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    /**
     * Writes the playlist through a new PlaylistLoader and broadcasts PLAYLIST_SAVED with the file
     * name, or ERROR with ERROR_SAVING when an argument is missing or the write throws
     * IOException.
     */
    private void savePlaylist( Playlist playlist, String filename ) {
        // If a playlist and a file name are given, save it.
        if (playlist != null &&
			filename != null &&
			!"".equals(filename)) {
	        setStatus(PlaylistStatus.SAVING);
	        // Stored in the field so onDestroy can see a save in progress.
	        playlistLoader = new PlaylistLoader(playlist);
	        if (playlistLoader != null) {
		        try {
		            playlistLoader.writePlaylist(this, filename);
		            setStatus(PlaylistStatus.SAVED);
		            Intent broadcast = new Intent();
		            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		            broadcast.putExtra(EXTRA_FILENAME, filename);
		            sendBroadcast(broadcast);
		        } catch (IOException e) {
		            e.printStackTrace();
		            setStatus(PlaylistStatus.ERROR_SAVING);
		            broadcastError(filename, null);
		        }
	        }
	    } else {
	        setStatus(PlaylistStatus.ERROR_SAVING);
	        broadcastError(filename, null);
	    }
    }

    /**
     * Reads the header first and parses the full playlist only when the file is young enough,
     * leaving FRESH, STALE, NOT_FOUND or ERROR_LOADING as status; a cancelled or failed header
     * read returns null and leaves the status as it was.
     */
    private Playlist loadPlaylist( String filename, long max_age_millis ) {
        Playlist playlist = null;
        playlistLoader = new PlaylistLoader();
        if (playlistLoader != null) {
            try {
            	// The clock is read before the header, so age is measured from the start of the
            	// load.
            	long current_time_millis = System.currentTimeMillis();
            	playlistLoader.readHeader(this, filename);
                if (!playlistLoader.isCancelled() &&
                    !playlistLoader.isFailed()) {
                	long age_millis = current_time_millis - playlistLoader.createdTime;
                    // With the one-day default, a file created 2 hours ago has age 7200000, within
                    // 86400000, so it is read; a createdTime later than now gives a negative age
                    // and counts as STALE.
                    if ((max_age_millis <= 0) || ((age_millis >= 0) && (age_millis <= max_age_millis))) {
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                    	setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
            	// Playlist does not exist.
            	setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        return playlist;
    }

    /**
     * Updates the field and commits the name synchronously, so getStatus in another component sees
     * it once this returns.
     */
    private void setStatus( PlaylistStatus status ) {
        this.status = status;
        SharedPreferences shared_preferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        if (shared_preferences != null) {
            SharedPreferences.Editor editor = shared_preferences.edit();
            if (editor != null) {
                editor.putString(STATUS_PREFERENCE, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends ERROR with the current status name; file name and playlist id are added only when not
     * null, so receivers must allow either to be absent.
     */
    private void broadcastError( String filename, String playlist_id ) {
        // Send broadcast to all active activities to display error
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        sendBroadcast(broadcast);
    }
}
