/*
 * Runs as an IntentService that loads, expands and saves a single shared playlist on its worker
 * thread, one queued intent at a time, and reports each outcome by broadcast. Each step's progress
 * goes both into a volatile field and into a private SharedPreferences entry, so the static
 * helpers can read it from any context without binding to the service. The playlist from a
 * successful load or expand is kept in a static field, and the expand and save actions read that
 * field, so one of those must have run first for them to have anything to work on. Cancel intents
 * are acted on in onStartCommand, on the main thread, where they flag whichever loader or builder
 * is in use.
 */
package com.mivorio.dev137436.app221868;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio28411_PlaylistManager extends IntentService {
    /**
     * Status is persisted in this file under STATUS_PREFERENCE_KEY; setStatus writes it and
     * getStatus reads it back.
     */
    public final static String PREFERENCES_FILE_NAME = "com.mivorio.dev137436.app221868.Radio28411.PlaylistManager";
    public final static String STATUS_PREFERENCE_KEY = "STATUS";

    public final static String ACTION_PREFIX = "com.mivorio.dev137436.app221868.Radio28411.PlaylistManager.action.";

    public final static String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    public final static String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    public final static String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    public final static String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	
    public final static String BROADCAST_PREFIX = "com.mivorio.dev137436.app221868.Radio28411.PlaylistManager.broadcast.";
	
    public final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    
    public final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    
    public final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    
    public final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
    public final static String EXTRA_PREFIX = "com.mivorio.dev137436.app221868.PlaylistManager.extra.";
	
    public final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    public final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; used when a load intent carries no max-age
     * extra.
     */
    public final static long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;

    public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
    public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    
    public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Static, so it outlives each service instance, which ends once its queue is empty, and
     * callers in the same process can reach it through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    
    /**
     * Volatile because the worker thread writes it while onDestroy and broadcastError read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Assigned on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    
    private volatile Playlist.PlaylistBuilder playlistBuilder;
	
    /**
     * Set by a cancel intent on the main thread; the load and expand paths check it on the worker
     * thread.
     */
    private volatile boolean cancelled;

    public Radio28411_PlaylistManager() {
        super("Radio28411_PlaylistManager");
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Gives UNKNOWN when nothing has been stored yet; a stored string that names no constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE_NAME, MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS_PREFERENCE_KEY)) {
			status = PlaylistStatus.valueOf(preferences.getString(STATUS_PREFERENCE_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}


	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // A queued cancel would reach onHandleIntent only after the running job ends, so it is
        // handled here at once; marking the loader CANCELLED is what isCancelled later reports.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (playlistBuilder != null) {
				playlistBuilder.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued by super, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is writing is left alone, so an in-progress save is not marked cancelled
		// when the service stops.
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.isLoading() || playlistLoader.isSaving()) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (playlistBuilder != null && (playlistBuilder.isWaiting() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename sets ERROR_LOADING before any read is tried.
                if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                	// Any of the three cancel flags turns the result into CANCELLED_LOADING, even
                	// if a playlist was read.
                	if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled()) ) {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
                	} else {
                		// A null result carries the status loadPlaylist left: STALE, NOT_FOUND,
                		// ERROR_LOADING, or still LOADING if the header read failed or was
                		// cancelled without throwing.
                		if (playlist != null) {
                			if (playlist != null) {
                    			Intent broadcastIntent = new Intent();
                    			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    			// Stored before the broadcast so receivers can fetch it through
                    			// getCurrentPlaylist; the status stays FRESH.
                    			currentPlaylist = playlist;
                    			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    			sendBroadcast(broadcastIntent);
                			}
                		} else {
                	    	Intent broadcastIntent = new Intent();
                	    	broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                	    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                	    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                	    	sendBroadcast(broadcastIntent);
                		}
                	}
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
            	// Rebuilds the current playlist, keeping its id and metadata, with tracks taken
            	// from four string-array resources whose IDs arrive as extras.
            	Playlist sourcePlaylist = currentPlaylist;
            	if (sourcePlaylist != null) {
                	String playlistId = sourcePlaylist.id;
            		// A missing extra defaults to 0, which is not a valid resource ID, so all four
            		// IDs must be supplied.
            		final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            		final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            		final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            		final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            		String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
            		// A null filename passes the empty-string test, since "".equals(null) is
            		// false, but savePlaylist then rejects it and reports ERROR_SAVING.
            		boolean saveAfterExpanding = !"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            		Playlist playlist = null;
            		if (cancelled) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, playlistId);
            			return;
            		} else {
            			Resources resources = getResources();
            			if (resources != null && sourcePlaylist != null) {
                			// addTracks takes the four arrays together, and build produces the new
                			// playlist.
                			playlistBuilder = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
                			if (playlistBuilder != null) {
                				String[] files = resources.getStringArray(filesResourceId);
                				String[] titles = resources.getStringArray(titlesResourceId);
                				String[] descriptions = resources.getStringArray(descriptionsResourceId);
                				String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                				playlistBuilder.description = sourcePlaylist.description;
                				playlistBuilder.author = sourcePlaylist.author;
                				playlistBuilder.imageUrl = sourcePlaylist.imageUrl;
                				playlistBuilder.link = sourcePlaylist.link;
                				playlist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes)
                    					.build();
                			}
                		}
            		}
                	// Cancellation is tested before success, so a cancelled build reports
                	// CANCELLED_EXPANDING even if build returned a playlist.
                	if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlistId);
                	} else if (playlist != null) {
                		setStatus(PlaylistStatus.EXPANDED);
                		if (playlist != null) {
                			Intent broadcastIntent = new Intent();
                			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                			currentPlaylist = playlist;
                			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                			sendBroadcast(broadcastIntent);
                		}
                		// Saving follows the EXPANDED broadcast and moves the status on to SAVING,
                		// then to SAVED or ERROR_SAVING.
                		if (saveAfterExpanding) {
                			savePlaylist(playlist, playlistFilename);
                		}
                	} else {
                		setStatus(PlaylistStatus.ERROR_EXPANDING);
                		broadcastError(null, playlistId);
                	}
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
            	// Saves whatever the static field holds; if it is null, savePlaylist reports
            	// ERROR_SAVING.
            	Playlist playlistToSave = currentPlaylist;
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(playlistToSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand
            }
        }
    }

	/**
	 * Sends the status field as it stands at the call, so every caller sets the status first; the
	 * filename and playlist ID extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	
	/**
	 * The loader wraps the playlist and writes it; an IOException leaves saved false, which leads
	 * to ERROR_SAVING and an error broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.writePlaylist(this, filename);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (saved) {
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(broadcastIntent);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Reads only the header first, so a stale file is rejected before its tracks are read. For
	 * example, with the default max age of 86,400,000 ms, a header created 90,000,000 ms ago gives
	 * STALE and returns null. A max age of 0 or less turns the age check off.
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before the header read, so time spent reading does not add to
				// the computed age.
				long now = System.currentTimeMillis();
				playlistLoader.readHeader(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					long age = now - playlistLoader.createdTime;
					// a saved playlist older than maxAgeMillis, or dated in the future, is stale
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException and must be caught first to
				// be reported as NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * The field is set first so broadcastError sees the new value; commit writes synchronously, so
	 * a getStatus call made after a broadcast reads the same status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILE_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString(STATUS_PREFERENCE_KEY, status.name());
				preferencesEditor.commit();
			}
		}
	}

}
