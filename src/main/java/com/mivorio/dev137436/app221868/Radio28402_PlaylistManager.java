/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, driven by LOAD,
 * EXPAND, SAVE and CANCEL action intents, and reports each outcome through broadcasts. Each step
 * records a PlaylistStatus both in a field and in private SharedPreferences, so other components
 * can poll it through the static readStatus-based helpers. One static current playlist is shared:
 * a successful LOAD or EXPAND replaces it, and EXPAND and SAVE read it. CANCEL is caught in
 * onStartCommand, where it sets a flag, marks the active loader or builder cancelled and stops the
 * service.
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

public class Radio28402_PlaylistManager extends IntentService {
	/**
	 * Written by the worker thread in onHandleIntent and read by onDestroy, which runs on the main
	 * thread, hence volatile; setStatus keeps it in step with the stored copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the latest loader, replaced by each load or save, so that onStartCommand and onDestroy
	 * can mark it cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistLoader fileHandler;
	/**
	 * Set only by a CANCEL intent and never cleared, so once set every later LOAD or EXPAND
	 * handled by this instance reports cancellation.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Static, so it outlives this service instance and is what getCurrentPlaylist hands to other
	 * classes.
	 */
	private static Playlist currentPlaylist;

	public Radio28402_PlaylistManager() {
		super("Radio28402_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads only the header first and reads the body only if the file is fresh enough; returns
	 * null on cancel, failure, stale, missing file or I/O error. On cancel or failure no status is
	 * written, so the caller's LOADING remains.
	 */
	private Playlist loadPlaylist(String filePath, long maxAgeMillis) {
		Playlist playlist = null;
		fileHandler = new Playlist.PlaylistLoader();
		if (fileHandler==null) return playlist;
		try {
			long timeNow = System.currentTimeMillis();
			fileHandler.readHeader(this, filePath);
			if ((fileHandler.isCancelled()) || (fileHandler.isFailed())) {
				return playlist;
			}
			// The age is measured from before readHeader ran. A timestamp in the future gives a
			// negative age, which counts as stale unless the max age is zero or negative.
			long age = timeNow - fileHandler.createdTime;
			// Example: with the default maxAgeMillis of 86400000 and an age of 90000000, the
			// playlist is STALE and null is returned; with maxAgeMillis 0 the body is read
			// whatever its age.
			if ((maxAgeMillis<=0) || ((age>=0) && (age<=maxAgeMillis))) {
				playlist = fileHandler.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			} else {
				setStatus(PlaylistStatus.STALE);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; the only writer shown is setStatus, which
	 * stores a constant's name, so valueOf can map it back.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev137436.app221868.Radio28402.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs!=null) && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING; otherwise moves
	 * through SAVING to SAVED, or to ERROR_SAVING if the write throws.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist==null) || (filename==null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		fileHandler = new Playlist.PlaylistLoader(playlist);
		if (fileHandler==null) return;
		try {
			fileHandler.writePlaylist(this, filename);
			setStatus(PlaylistStatus.SAVED);
			// Notify the listeners that the playlist has been saved
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev137436.app221868.Radio28402.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field is set before the preference so that broadcastError, which reads the field,
	 * reports this status; commit writes synchronously, so readStatus elsewhere sees it before the
	 * next step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app221868.Radio28402.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs!=null) {
			SharedPreferences.Editor edw = prefs.edit();
			if (edw!=null) {
				edw.putString("STATUS", status.name());
				edw.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the field, so callers set the status first; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app221868.Radio28402.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.STATUS", status.name());
		if (filename!=null) {
			intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId!=null) {
			intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * These helpers read the stored status rather than the field, so they work from any context
	 * without a service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status==PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status==PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is not marked cancelled so a write under way can finish; a
		// load, or a builder that is waiting or running, is cancelled.
		if (status!=PlaylistStatus.SAVING) {
			if ((fileHandler!=null) && (fileHandler.isLoading() || fileHandler.isSaving())) {
				fileHandler.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if ((expander!=null) && (expander.isWaiting() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService runs this on one worker thread, one intent at a time.
		if (intent == null) return;
		final String action = intent.getAction();
		if ("com.mivorio.dev137436.app221868.Radio28402.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filePath = intent.getStringExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME");
			// The default maximum age of 86400000 ms is 24 hours.
			long maxAgeMillis = intent.getLongExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if ((filePath==null) || "".equals(filePath)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filePath, null);
				return;
			}
			Playlist playlist = loadPlaylist(filePath, maxAgeMillis);
			// Checked after loading because a CANCEL can arrive on the main thread while
			// loadPlaylist runs; the builder check also catches a cancel of a builder left from an
			// earlier EXPAND.
			if (cancelled || ((fileHandler!=null) && fileHandler.isCancelled()) || ((expander!=null && expander.isCancelled()))) {
				// Loading was cancelled
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filePath, null);
				return;
			}
			// Status stays FRESH from loadPlaylist; the current playlist is replaced before the
			// broadcast so receivers see the new one.
			if (playlist != null) {
				// Notify the listeners that the playlist has been loaded
				if (playlist != null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction("com.mivorio.dev137436.app221868.Radio28402.PlaylistManager.broadcast.PLAYLIST_LOADED");
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(playlist);
					loadedIntent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME", filePath);
					sendBroadcast(loadedIntent);
				}
				return;
			}
			// Tell the listeners that the playlist wasn't loaded
			Intent notLoadedIntent = new Intent();
			notLoadedIntent.setAction("com.mivorio.dev137436.app221868.Radio28402.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The status is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
			// LOADING when the loader reported failure.
			notLoadedIntent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.STATUS", status.name());
			notLoadedIntent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME", filePath);
			sendBroadcast(notLoadedIntent);
		} else if ("com.mivorio.dev137436.app221868.Radio28402.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expand the current playlist
			Playlist currentPlaylist = getCurrentPlaylist();
			if (currentPlaylist==null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String currentPlaylistId = currentPlaylist.id;
			// All four array ids must be supplied; each defaults to 0 and is passed to
			// getStringArray as it is.
			int filesResId = intent.getIntExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME");
			// Requires both the flag and a filename that is not empty; a null filename passes here
			// and savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			Playlist expandedPlaylist = null;
			// Catches a CANCEL received before the build starts.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylist.id);
				return;
			} else if (currentPlaylist != null){
				Resources resources = getResources();
				if (resources!=null) {
					// Stored in the field before building so that a CANCEL on the main thread can
					// call cancel() while addTracks runs.
					expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
					if (expander!=null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						// Copy metadata from the current playlist
						expander.description = currentPlaylist.description;
						expander.link = currentPlaylist.link;
						expander.author = currentPlaylist.author;
						expander.imageUrl = currentPlaylist.imageUrl;
						// Do the expansion
						expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// A cancel during the build takes priority over a null result.
			if ((expander!=null) && expander.isCancelled()) {
				// Expanding was cancelled
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylistId);
				return;
			}
			if (expandedPlaylist == null) {
				// Something went wrong
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, currentPlaylistId);
				return;
			}
			// EXPANDED is recorded before the playlist is swapped in and announced.
			setStatus(PlaylistStatus.EXPANDED);
			if (expandedPlaylist != null) {
				// Notify the listeners that the playlist has been expanded
				Intent expandedIntent = new Intent();
				expandedIntent.setAction("com.mivorio.dev137436.app221868.Radio28402.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				setCurrentPlaylist(expandedPlaylist);
				expandedIntent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
				sendBroadcast(expandedIntent);
			}
			// Saving runs after the expanded broadcast, so the stored status then moves on to
			// SAVING and SAVED or ERROR_SAVING.
			if (saveAfterExpanding) {
				// Save to file
				savePlaylist(expandedPlaylist, filename);
			}
		} else if ("com.mivorio.dev137436.app221868.Radio28402.PlaylistManager.action.SAVE".equals(action)) {
			// savePlaylist sets SAVING again itself; a missing current playlist or filename ends
			// as ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			// Save current playlist
			savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME"));
		} else if ("com.mivorio.dev137436.app221868.Radio28402.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while the worker
	 * is busy; the CANCEL intent is still queued and then reaches the empty branch in
	 * onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent!=null) {
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app221868.Radio28402.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (fileHandler!=null) {
					fileHandler.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander!=null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
