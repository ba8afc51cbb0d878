/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, and keeps the
 * current playlist in a static field shared across the process. Each LOAD, EXPAND or SAVE intent
 * records its progress in private SharedPreferences through setStatus and ends with a broadcast
 * naming the outcome, so other components can poll getStatus or the is* helpers. CANCEL is caught
 * in onStartCommand on the main thread, which flags the active loader and builder and stops the
 * service; onHandleIntent checks those flags once the work returns. Loading reads a header first,
 * so a stale file is rejected before its body is read.
 */
package com.mivorio.dev137436.app221868;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio28407_PlaylistManager extends IntentService {
	private static final String PREFS_NAME = "com.mivorio.dev137436.app221868.Radio28407.PlaylistManager";

	public Radio28407_PlaylistManager() {
		super("Radio28407_PlaylistManager");
	}

	/**
	 * Static so the playlist outlives this service instance; it is replaced only by a successful
	 * uncancelled load or a successful expansion, or through setPlaylist.
	 */
	private static Playlist playlist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	
	static Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed, with status
	 * set to say which. With the default threshold of 86,400,000 ms, a file created 25 hours ago
	 * gives an age of 90,000,000, which is STALE. A creation time in the future gives a negative
	 * age and is also stale. A threshold of zero or less turns the check off.
	 */
	private Playlist loadPlaylist(String filename, long staleThresholdMillisecs) {
		Playlist loaded = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.readHeader(this, filename);
				// A cancelled or failed header sets no status here, so status stays LOADING.
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.createdTime;
					if (staleThresholdMillisecs > 0 && (age < 0 || age > staleThresholdMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						loaded = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException x) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException x) {
				x.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return loaded;
	}
	
	/**
	 * Reads the persisted value rather than the instance field, so it works from any component
	 * even when the service is not running. It gives UNKNOWN when nothing was stored. A stored
	 * name that is not an enum constant makes valueOf throw.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()); 
				status = PlaylistStatus.valueOf(statusName);
			}
		}

		return status;
	}
	
	static void setPlaylist(Playlist newPlaylist) {
		playlist = newPlaylist;
	}

	/**
	 * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
	 * broadcast. On success the early return skips that error path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.writePlaylist(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent broadcast = new Intent();
				broadcast.setAction("com.mivorio.dev137436.app221868.Radio28407.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcast);

				return;
			} catch (IOException x) {
				x.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so getStatus sees the new value before any broadcast that
	 * follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}

	/**
	 * The extras carry the current status, so receivers can tell which failure or cancellation
	 * happened.
	 */
	private void broadcastError(String filename, String previousPlaylistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev137436.app221868.Radio28407.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME", filename);
		}
		if (previousPlaylistId != null) {
			broadcast.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.PLAYLIST_ID", previousPlaylistId);
		}
		sendBroadcast(broadcast);
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Only a loading or saving loader is marked
		// cancelled, and only when status is not SAVING.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isLoading() || loader.isSaving()) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		
		if (expander != null) {
			if (expander.isWaiting() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.mivorio.dev137436.app221868.Radio28407.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME");
				// The default maximum age is 24*60*60*1000 = 86,400,000 ms.
				final long staleThresholdMillisecs = intent.getLongExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);
				if (filename != null && !"".equals(filename)) {
					Playlist loaded = loadPlaylist(filename, staleThresholdMillisecs);
					// Cancellation can come from the service flag, the loader or the builder, and
					// any one of them discards the loaded result.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (loaded != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev137436.app221868.Radio28407.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	
							playlist = loaded;
	
							broadcast.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						} else {
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev137436.app221868.Radio28407.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	
							// The status sent is the one loadPlaylist left, for example STALE,
							// NOT_FOUND or ERROR_LOADING.
							broadcast.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
	
			} else if ("com.mivorio.dev137436.app221868.Radio28407.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
		
				// Takes a snapshot of the static field, so the expansion works on one consistent
				// playlist.
				final Playlist previousPlaylist = playlist;
				if (previousPlaylist != null) {
					final String previousId = previousPlaylist.id;
					Playlist newPlaylist = null;
					boolean saveAfterExpanding = false;
					
					// Resource ids default to 0 when the extra is absent.
					final int filesResId = intent.getIntExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME");
	
					// Only a non-empty filename reads the save flag. A null filename still passes
					// this test, and savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
	
					// A CANCEL received earlier by this instance stops the expansion before
					// anything is built.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						newPlaylist = null;
						broadcastError(null, previousPlaylist.id);
						return;
	
					} else if (previousPlaylist != null) {
						Resources r = getResources();
						if (r != null) {
							// The expanded playlist keeps the previous id, name, link,
							// author, description and image, and only gains entries.
							expander = new Playlist.PlaylistBuilder(previousPlaylist.id, previousPlaylist.name);
							if (expander != null) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);
	
								expander.link = previousPlaylist.link;
								expander.author = previousPlaylist.author;
								expander.description = previousPlaylist.description;
								expander.imageUrl = previousPlaylist.imageUrl;
								
								newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
	
					// The builder's cancel flag is checked first, so a cancelled build reports
					// CANCELLED_EXPANDING even if it produced a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, previousId);
	
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev137436.app221868.Radio28407.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	
							playlist = newPlaylist;
	
							broadcast.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							sendBroadcast(broadcast);
						}

		        // Saving runs after the EXPANDED broadcast, so status moves on to SAVING and then
		        // to SAVED or ERROR_SAVING.
		        if (saveAfterExpanding) {
		        	savePlaylist(newPlaylist, filename);
		        }
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, previousId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
	    
			} else if ("com.mivorio.dev137436.app221868.Radio28407.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again itself, but only when its arguments are valid.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(playlist, intent.getStringExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME"));
    
			} else if ("com.mivorio.dev137436.app221868.Radio28407.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as soon as the intent arrives, so a CANCEL takes
		// effect while the worker is busy instead of waiting in the queue. The cancelled flag
		// stays set for the rest of this instance's life. stopSelf leads to onDestroy, which
		// cancels again.
		if (intent != null && "com.mivorio.dev137436.app221868.Radio28407.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still queued for onHandleIntent, which does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
