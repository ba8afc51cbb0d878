/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread. Each job reports
 * its outcome twice: as a status name kept in private SharedPreferences and as a broadcast. A load
 * reads the header first and reads tracks only when the loader's createdTime is within the
 * requested maximum age. A successful load or expand replaces the static current playlist, which
 * save and later expands read, and an expand can chain a save. Cancel intents are caught in
 * onStartCommand before queueing, so they can flag the loader or builder of a job already running.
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

public class Radio28412_PlaylistManager extends IntentService {

	/**
	 * Holds the last persisted status, so getStatus can read it from any ContextWrapper, even when
	 * no service instance exists.
	 */
	protected static final String PREFS_NAME = "com.mivorio.dev137436.app221868.Radio28412.PlaylistManager";
	
	protected static final String STATUS = "STATUS";
	
	private static final String BROADCAST_BASE_PREFIX
		= "com.mivorio.dev137436.app221868" + ".Radio28412.PlaylistManager" + ".broadcast.";
	
	public static final String BROADCAST_PLAYLIST_LOADED
		= BROADCAST_BASE_PREFIX + "PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED
		= BROADCAST_BASE_PREFIX + "PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED
		= BROADCAST_BASE_PREFIX + "PLAYLIST_SAVED";

	public static final String BROADCAST_ERROR
		= BROADCAST_BASE_PREFIX + "ERROR";
	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED
		= BROADCAST_BASE_PREFIX + "PLAYLIST_NOT_LOADED";

	private static final String ACTION_BASE_PREFIX
		= "com.mivorio.dev137436.app221868" + ".Radio28412.PlaylistManager" + ".action.";
	
	/**
	 * Extra keys use a shorter prefix than the action and broadcast names, so callers must use
	 * these constants rather than build keys themselves.
	 */
	private static final String EXTRA_BASE_PREFIX
		= "com.mivorio.dev137436.app221868" + ".PlaylistManager" + ".extra.";
	
	public static final String ACTION_CANCEL
		= ACTION_BASE_PREFIX + "CANCEL";
	
	public static final String ACTION_LOAD
		= ACTION_BASE_PREFIX + "LOAD";
	
	static final String EXTRA_FILENAME
		= EXTRA_BASE_PREFIX + "FILENAME";
	
	static final String EXTRA_MAX_AGE_MILLISECONDS
		= EXTRA_BASE_PREFIX + "MAX_AGE_MILLISECS";
	
	static final String EXTRA_PLAYLIST_ID
		= EXTRA_BASE_PREFIX + "PLAYLIST_ID";
	
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread; volatile makes the write visible across them, and nothing shown resets it.
	 */
	private volatile boolean cancelled;
	
	/**
	 * The builder and loader below are assigned on the worker thread but cancelled from
	 * onStartCommand and onDestroy on the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	
	private volatile Playlist.PlaylistLoader playlistLoader;

	public static final String STATUS_EXTRA
		= EXTRA_BASE_PREFIX + "STATUS";
	
	/**
	 * Static, so the playlist outlives the service instance, which stops once its intent queue is
	 * empty.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null when the loader stops early, the file is stale, missing or unreadable. For
	 * example, with the default max age of 86400000 ms and a createdTime 90000000 ms before now,
	 * the age exceeds the limit, the status becomes STALE and no tracks are read. A createdTime
	 * later than now also counts as stale, and a max age of zero or less skips the age check.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long now = System.currentTimeMillis();
				
				playlistLoader.readHeader(this, fileName);
				
				// No status is set here, so it stays LOADING and the caller decides between a
				// cancel and a not-loaded broadcast.
				if (playlistLoader.isCancelled()
						|| playlistLoader.isFailed()) {
					// Loader stopped early; there is nothing to read.
				} else {		
					boolean stale = false;
					if (maxAgeMilliSecs > 0) {
						long lastModified = playlistLoader.createdTime;
						long age = now - lastModified;
						if (age < 0
							|| age > maxAgeMilliSecs) {
							setStatus(PlaylistStatus.STALE);
							stale = true;
						}
					}
					
					if (!stale) {
						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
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
	 * Returns UNKNOWN when no status was ever stored; Enum.valueOf throws IllegalArgumentException
	 * if the stored string names no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS)) {
				result = PlaylistStatus.valueOf(
						prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return result;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty file name skips straight to ERROR_SAVING and an error
	 * broadcast, as does an IOException from the write.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null
				&& fileName != null
				&& !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			
			try {
				playlistLoader.writePlaylist(this, fileName);
				
				setStatus(PlaylistStatus.SAVED);
				
				Intent localIntent = new Intent();
				localIntent.setAction(Radio28412_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
				localIntent.putExtra(EXTRA_FILENAME, fileName);
				
				sendBroadcast(localIntent);
				
				// Returning here keeps the error status and broadcast below for failures only.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		broadcastError(fileName, null);
	}
	
	/**
	 * Mirrors the persisted value; broadcastError and the not-loaded broadcast read this field
	 * rather than the preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				// commit writes synchronously, so a getStatus call after setStatus returns sees
				// the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * The status extra carries the current status field, so callers set the status before calling
	 * this.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		errorIntent.putExtra(STATUS_EXTRA, status.name());
		if (fileName != null) {
	        errorIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
        sendBroadcast(errorIntent);
	}
	
	/**
	 * These checks read the persisted status, so they report the last recorded step, not whether
	 * the service is running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	private static final String ACTION_EXPAND
		= ACTION_BASE_PREFIX + "EXPAND";
	
	private static final String EXTRA_FILES_RES_ID
		= EXTRA_BASE_PREFIX + "FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID
		= EXTRA_BASE_PREFIX + "TITLES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID
		= EXTRA_BASE_PREFIX + "DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID
    	= EXTRA_BASE_PREFIX + "TRACK_TYPES_RES_ID";
	
    private static final String EXTRA_SAVE_AFTER_EXPANDING
		= EXTRA_BASE_PREFIX + "SAVE_AFTER_EXPANDING";
    
	private static final String ACTION_SAVE
		= ACTION_BASE_PREFIX + "SAVE";
    
	public Radio28412_PlaylistManager() {
		super("Radio28412_PlaylistManager");
	}

    @Override
    public void onCreate() {
    	super.onCreate();
    }
    
	@Override
    public void onDestroy() {
		// A save in progress is left to finish its write; only loading or saving loaders outside
		// SAVING are flagged cancelled.
		if (status != PlaylistStatus.SAVING) {	
			if (playlistLoader != null) {
				if (playlistLoader.isLoading()
					|| playlistLoader.isSaving()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		
		if (playlistExpander != null) {
			if (playlistExpander.isWaiting()
				|| playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String filename
					= intent.getStringExtra(EXTRA_FILENAME);
				
				// Default maximum age: one day.
				long maxAgeMillisecs
					= intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Checked after the load, so a cancel wins even when a playlist came back; a
					// cancelled builder left from an earlier expand also counts here.
					if (cancelled
						|| (playlistLoader != null && playlistLoader.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);					
						broadcastError(filename, null);					
					} else if (playlist != null) {	
						if (playlist != null) {	
							Intent localIntent = new Intent();
							localIntent.setAction(Radio28412_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The shared playlist is replaced only on a successful, uncancelled
							// load.
							currentPlaylist = playlist;
							localIntent.putExtra(EXTRA_FILENAME, filename);
							
							sendBroadcast(localIntent);
						}
					} else {
						Intent localIntent = new Intent();
						localIntent.setAction(Radio28412_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// The status extra here can be STALE, NOT_FOUND, ERROR_LOADING, or LOADING
						// when the loader stopped early.
						localIntent.putExtra(STATUS_EXTRA, status.name());
						localIntent.putExtra(EXTRA_FILENAME, filename);

						sendBroadcast(localIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				
				Playlist unexpandedPlaylist
					= currentPlaylist;
				if (unexpandedPlaylist != null) {
					
					final String playlistId = unexpandedPlaylist.id;
					
					// A missing resource id extra defaults to 0, and getStringArray throws
					// Resources.NotFoundException for an id that does not exist.
					int fileResId
						= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titleResId
						= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionResId
						= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypeResId
						= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename
						= intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so a null name with the flag
					// set still attempts a save, which savePlaylist turns into ERROR_SAVING.
					boolean saveAfterExpanding
						= (!"".equals(filename)
								&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					// Returns before building, leaving the current playlist unchanged.
					if (cancelled) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);					
						
						broadcastError(null, unexpandedPlaylist.id);
						return;
					} else if (unexpandedPlaylist != null) {											
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.name);
							if (playlistExpander != null) {	
								
								String [] files
									= resources.getStringArray(fileResId);
								String [] titles
									= resources.getStringArray(titleResId);
								String [] descriptions
									= resources.getStringArray(descriptionResId);
		
								String [] trackTypes
									= resources.getStringArray(trackTypeResId);
			
								// The builder receives only id and name, so the remaining metadata
								// is copied from the unexpanded playlist.
								playlistExpander.link = unexpandedPlaylist.link;
								playlistExpander.description = unexpandedPlaylist.description;
								playlistExpander.source = unexpandedPlaylist.source;
								playlistExpander.imageUrl = unexpandedPlaylist.imageUrl;
								
								playlist = playlistExpander
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
								
							}
						}
					}
					
					// The builder may be cancelled from the main thread while addTracks runs, so
					// this is checked even when build returned a playlist.
					if (playlistExpander != null
						&& playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);					
						
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						if (playlist != null) {	
							Intent localIntent = new Intent();
							localIntent.setAction(Radio28412_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							currentPlaylist = playlist;
							// The expanded broadcast carries the playlist id, not a file name.
							localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							sendBroadcast(localIntent);
						}
						
						// The save runs after the expanded broadcast, so receivers get EXPANDED
						// before the status moves to SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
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
				
				String filename
					= intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist ends in ERROR_SAVING with an error broadcast.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				
				stopSelf();
			}
		}

		// Let IntentService queue the intent for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
