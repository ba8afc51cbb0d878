package com.mivorio.dev137436.app221868;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs each LOAD, EXPAND and SAVE request one at a time on the IntentService worker thread, keeps
 * the result in a static current playlist, and mirrors its status into shared preferences so other
 * components can query it without binding.
 */
public class Radio28409_PlaylistManager extends IntentService {
	
	/** Action: load a playlist from a file. */
	private static final String ACTION_LOAD = "com.mivorio.dev137436.app221868.Radio28409.PlaylistManager.action.LOAD";

	/** Action: expand the current playlist from resource arrays. */
	private static final String ACTION_EXPAND = "com.mivorio.dev137436.app221868.Radio28409.PlaylistManager.action.EXPAND";
	
	/** Action: save the current playlist to a file. */
	private static final String ACTION_SAVE = "com.mivorio.dev137436.app221868.Radio28409.PlaylistManager.action.SAVE";
	
	/** Action: cancel the running work. */
	private static final String ACTION_CANCEL = "com.mivorio.dev137436.app221868.Radio28409.PlaylistManager.action.CANCEL";

	/** Extra: the name of the playlist file. */
	private static final String EXTRA_FILENAME = "com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME";

	/** Extra: the resource id of the descriptions array. */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app221868.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/** Extra: the resource id of the files array. */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app221868.PlaylistManager.extra.FILES_RES_ID";

	/** Extra: the resource id of the titles array. */
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app221868.PlaylistManager.extra.TITLES_RES_ID";
	
	/** Extra: the resource id of the track types array. */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app221868.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/** Extra: flag to save the playlist after expanding. */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app221868.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** Extra: the status of the playlist manager. */
	private static final String EXTRA_STATUS = "com.mivorio.dev137436.app221868.PlaylistManager.extra.STATUS";

	/** Extra: the id of the playlist. */
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app221868.PlaylistManager.extra.PLAYLIST_ID";
	
	/** Extra: the maximum age in milliseconds of a playlist file to be loaded. */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app221868.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev137436.app221868.Radio28409.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev137436.app221868.Radio28409.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev137436.app221868.Radio28409.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev137436.app221868.Radio28409.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev137436.app221868.Radio28409.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/** The name of the shared preferences holding the status. */
	private static final String PREFS_NAME = "com.mivorio.dev137436.app221868.Radio28409.PlaylistManager";

	/** The preference key of the status. */
	private static final String PREF_STATUS = "STATUS";

	/** The current playlist. */
	private static Playlist currentPlaylist;

	/** The loader used for loading and saving. */
	private volatile Playlist.PlaylistLoader playlistLoader;

	/** The builder used for expanding. */
	private volatile Playlist.PlaylistBuilder playlistExpander;

	/** The state of the playlist manager. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** A flag :
	 *  TRUE - if the work has been cancelled,
	 *  FALSE - otherwise (the default).
	 */
	private volatile boolean cancelled;

	/** Returns the current playlist. */
	static Playlist getCurrentPlaylist() {
		// The value is shared by every caller in the process and is replaced whenever a load or an
		// expand succeeds.
		return currentPlaylist;
	}

	/** Sets the current playlist.
	 *  @param aPlaylist is the Playlist to set.
	 */
	static void setCurrentPlaylist(Playlist aPlaylist) {
		currentPlaylist = aPlaylist;
	}

	/** Reads the stored status of the PlaylistManager.
	 *  @param aContext for the reading;
	 */
	static PlaylistStatus readStatus(ContextWrapper aContext) {
		// A missing preference or a missing file of preferences reads as UNKNOWN.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = aContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(PREF_STATUS)) {
				String statusString = settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored string names no
				// PlaylistStatus constant.
				result = PlaylistStatus.valueOf(statusString);
			}
		}
		return result;
	}

	/** Checks whether the stored status is expanding.
	 *  @param aContext for the reading;
	 *  @return true if expanding;
	 */
	static boolean isExpanding(ContextWrapper aContext) {
		PlaylistStatus expandingValue = PlaylistStatus.EXPANDING;
		PlaylistStatus result = readStatus(aContext);
		return result == expandingValue;
	}

	/** Checks whether the stored status is loading or expanding.
	 *  @param aContext for the reading;
	 *  @return result of the checking;
	 */
	static boolean isLoadingOrExpanding(ContextWrapper aContext) {
		PlaylistStatus loadingValue = PlaylistStatus.LOADING;
		PlaylistStatus expandingValue = PlaylistStatus.EXPANDING;
		PlaylistStatus result = readStatus(aContext);
		return result == loadingValue || result == expandingValue;
	}

	/** Checks whether the stored status is saving or expanding.
	 *  @param aContext for the reading;
	 *  @return result of this checking;
	 */
	static boolean isSavingOrExpanding(ContextWrapper aContext) {
		PlaylistStatus savingValue = PlaylistStatus.SAVING;
		PlaylistStatus expandingValue = PlaylistStatus.EXPANDING;
		PlaylistStatus result = readStatus(aContext);
		return result == savingValue || result == expandingValue;
	}

	public Radio28409_PlaylistManager() {
		super("Radio28409_PlaylistManager");
	}

	/** Loads a Playlist from a file.
	 *  @param filename is the name of a file with the Playlist;
	 *  @param maxAgeMillisec is the maximum age of a file to be loaded;
	 *  @return a loaded Playlist, or null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
		Playlist playlist = null;
		// Create loader
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			// Load the Playlist
			try {
				// The time is taken before loading, so the time spent reading the file does not
				// count toward the age.
				long currentTime = System.currentTimeMillis();
				playlistLoader.readHeader(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
					playlist = null;
				} else {
					// Check the Playlist age
					long ageMillisec = currentTime - playlistLoader.createdTime;
					// A maximum age of zero or less turns the age check off, and any file that
					// loads is accepted.
					if (maxAgeMillisec <= 0) {
						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else if (ageMillisec < 0 || ageMillisec > maxAgeMillisec) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// This is caught before IOException so that a missing file is reported as
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/** Sets the status of the PlaylistManager.
	 *  @param aPlaylistStatus the new status;
	 */
	private void setStatus(PlaylistStatus aPlaylistStatus) {
		// The field is updated first because the broadcasts read status, and the same value is
		// then persisted.
		status = aPlaylistStatus;
		// Store it for subsequent querying
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so readStatus from another component sees the new
				// status as soon as this returns.
				editor.commit();
			}
		}
	}
	
	/** Saves the Playlist to the given file and broadcasts the result. */
	private void savePlaylist(Playlist playlist, String filename) {
		// Check that we have a valid playlist and a valid filename
		if (playlist == null || filename == null || "".equals(filename)) {
			// playlist or filename is invalid - nothing to do except update the status
			setStatus(PlaylistStatus.ERROR_SAVING);
			// The filename passed here may be null or empty; broadcastError adds the extra only
			// when it is non-null.
			broadcastError(filename, null);
		} else {
			// Update the status
			setStatus(PlaylistStatus.SAVING);
			// Create the saver
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				// Save the Playlist
				try {
					// Status stays SAVING during the write, which onDestroy relies on to leave a
					// saving loader running.
					playlistLoader.writePlaylist(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// Broadcast a message to indicate we have saved the Playlist
					Intent localIntent = new Intent();
					localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(localIntent);
				} catch (IOException e) {
					// Fall through to error case
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/** Broadcasts an error with the current status.
	 *  @param filename is a filename, or null
	 *  @param id - the playlist id, or null
	 */
	private void broadcastError (String filename, String id) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers get the current status name, which tells them which operation failed and how.
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		sendBroadcast(localIntent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Cancel the loader if it is still running and not saving
		if (status != PlaylistStatus.SAVING && playlistLoader != null &&
			(playlistLoader.isLoading() || playlistLoader.isSaving())) {
			// The loader is cancelled by setting its state directly; the running load is expected
			// to notice this state.
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		// Cancel the expand if in progress
		if (playlistExpander != null && (playlistExpander.isWaiting() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		// Perform the usual service tasks
		super.onDestroy();
	}

	/** Handles loading, expanding and saving the Playlist.
	 *  @param intent is the request
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// getting an action for the manager 
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// Check the filename
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Get the maximum allowed age from the intent
				long maxPlaylistAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// Start loading here
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					// Load the Playlist
					playlist = loadPlaylist(filename, maxPlaylistAgeMillisec);
					// Check for cancellation
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							// Store it as the current Playlist
							currentPlaylist = playlist;
							// Broadcast a message to indicate we have loaded the Playlist
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							localIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(localIntent);
						}
					} else {
						// NOT_LOADED is sent for a stale or missing file and for a failed or
						// cancelled loader; its status extra tells which case occurred.
						Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						localIntent.putExtra(EXTRA_STATUS, status.name());
						localIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(localIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Check the current Playlist
				Playlist playlist = null;
				String id = null;
				Playlist sourcePlaylist = getCurrentPlaylist();
				if (sourcePlaylist != null) {
					id = sourcePlaylist.id;
					// A missing id extra gives 0, and getStringArray then throws
					// Resources.NotFoundException.
					int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// Check for an immediate save
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename passes this check, so the save flag may still be read, and
					// savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					// Start expanding here
					if (!cancelled) {
						if (sourcePlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// Create expander
								playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id,
										sourcePlaylist.name);
								if (playlistExpander != null) {
									// Set the resource arrays
									String[] files = resources.getStringArray(filesResourceId);
									String[] titles = resources.getStringArray(titlesResourceId);
									String[] descriptions = resources.getStringArray(
											descriptionsResourceId);
									String[] trackTypes = resources.getStringArray(
											trackTypesResourceId);
									playlistExpander.description = sourcePlaylist.description;
									playlistExpander.imageUrl = sourcePlaylist.imageUrl;
									playlistExpander.author = sourcePlaylist.author;
									playlistExpander.link = sourcePlaylist.link;
									// Expand the Playlist
									playlist = playlistExpander.addTracks(files, titles,
											descriptions, trackTypes).build();
								}
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// The cancel is reported once here, and the checks below are skipped.
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					// Check for cancellation
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Set the new currentPlaylist
						if (playlist != null) {
							// Store it as the current Playlist
							currentPlaylist = playlist;
							// Broadcast a message to indicate we have expanded the Playlist
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(localIntent);
						}
						// Check for an immediate save
						if (saveAfterExpanding) {
							// The save runs only after the expanded playlist becomes current and
							// its broadcast has been sent.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Deal with a cancellation here instead of in onHandleIntent
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread, so a cancel takes effect at once and
				// does not wait behind queued requests on the worker thread. Those requests are
				// still delivered, which is why onHandleIntent ignores CANCEL.
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping the service also triggers onDestroy, which repeats the cancellation of
				// any worker that is still active.
				stopSelf();
			}
		}
		// Every intent, CANCEL included, is still passed on so the IntentService bookkeeping for
		// each start id stays consistent.
		return super.onStartCommand(intent, flags, startId);
	}

}
