/*
 * Runs playlist loading, expansion and saving as an IntentService, one intent at a time on its
 * worker thread, and reports each outcome by broadcast. The active playlist is held in a static
 * field shared by the actions: LOAD fills it, EXPAND reads and replaces it, and SAVE writes it
 * out. Progress is kept both in a volatile field and in shared preferences, so other components
 * can query it through the static getters without binding. CANCEL is caught in onStartCommand on
 * the main thread, where it can stop a loader or builder that the worker thread is still running.
 */
package com.mivorio.dev137436.app221868;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio28408_PlaylistManager extends IntentService {
	/**
	 * Static, so every instance of the service and every caller in the process sees the same
	 * playlist, and it outlives the service while the process lives.
	 */
	private static Playlist currentPlaylist;
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio28408_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * Written on the main thread by onStartCommand and read by the worker thread in
	 * onHandleIntent; volatile makes the write visible across threads.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy used for the STATUS extra of broadcasts, while getStatus reads the persisted
	 * copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Returns UNKNOWN when the preferences or the STATUS key are absent; the stored text is always
	 * an enum name written by setStatus, so valueOf can map it back.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences("com.mivorio.dev137436.app221868.Radio28408.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				String name = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(name);
			}
		}
		return status;
	}
	/**
	 * commit() writes synchronously, so the new status is persisted before any broadcast that
	 * follows, and receivers calling getStatus see it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = this.getSharedPreferences("com.mivorio.dev137436.app221868.Radio28408.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so both report true during an
	 * expansion.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * The name passed to super names the worker thread that IntentService creates.
	 */
	public Radio28408_PlaylistManager() {
		super("Radio28408_PlaylistManager");
	}
	
	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev137436.app221868.Radio28408.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms, which is 24 hours, when the extra is missing.
                final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null filename is left out of the error broadcast by broadcastError, while an
                // empty one is sent as is.
                if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Checked after loading returns, so a CANCEL that arrives mid-read reports
                // CANCELLED_LOADING even if a playlist was read.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // On success the status stays as loadPlaylist left it (FRESH), and
                        // currentPlaylist is set before the broadcast so receivers can fetch it
                        // with getCurrentPlaylist.
                        if (playlist != null) {
                			if (playlist != null) {
                    			final Intent broadcastIntent = new Intent();
                    			broadcastIntent.setAction("com.mivorio.dev137436.app221868.Radio28408.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    			currentPlaylist = playlist;
                    			broadcastIntent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME", filename);
                    			this.sendBroadcast(broadcastIntent);
                    		}
                        } else {
                            // The STATUS extra tells receivers why nothing loaded: STALE,
                            // NOT_FOUND or ERROR_LOADING, or still LOADING when readHeader
                            // reported cancelled or failed.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev137436.app221868.Radio28408.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME", filename);
                            this.sendBroadcast(broadcastIntent);
                        }
                    }
            } else if ("com.mivorio.dev137436.app221868.Radio28408.PlaylistManager.action.EXPAND".equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = null;
            	// Read once, so a later setCurrentPlaylist call cannot change which playlist this
            	// pass expands.
            	final Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand == null) {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;                        	
                }
                // Kept for the error broadcasts after the build, which report the id of the
                // playlist being expanded.
                String playlistId = playlistToExpand.id;
                final int filesResId = intent.getIntExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME");
                // An empty filename turns saving off; a null one lets the extra through, and
                // savePlaylist then reports ERROR_SAVING for the missing name.
                final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                if (cancelled) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
	            } else {
	            	if (playlistToExpand == null) {
	            		
	            	} else {
	            		final Resources resources = getResources();
	            		if (resources == null) {
	            			
	            		} else {
	            			// The builder reuses the old playlist's id and name and is stored in a
	            			// field, so a CANCEL handled in onStartCommand can cancel it
	            			// mid-build.
	            			playlistExpander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
	            			if (playlistExpander != null) {
	            				final String[] files = resources.getStringArray(filesResId);
	                            final String[] titles = resources.getStringArray(titlesResId);
	                            final String[] descriptions = resources.getStringArray(descriptionsResId);
	                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
	                            final Playlist.PlaylistBuilder builder = playlistExpander;
	                            // Only the metadata is copied from the old playlist; the tracks
	                            // added below come from the four resource arrays.
	                            builder.description = playlistToExpand.description;
	                            builder.author = playlistToExpand.author;
	                            builder.link = playlistToExpand.link;
	                            builder.imageUrl = playlistToExpand.imageUrl;
	                            playlist = builder.addTracks(files, titles, descriptions, trackTypes)
	                            							.build();
	            			}
	            		}
	            	}
                }
                // The builder's cancel state is checked first, so a cancelled build reports
                // CANCELLED_EXPANDING even when build() returned a playlist.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
            	} else if (playlist != null) {
            		setStatus(PlaylistStatus.EXPANDED);
                    if (playlist != null) {
            			final Intent intent1 = new Intent();
            			intent1.setAction("com.mivorio.dev137436.app221868.Radio28408.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            			intent1.addCategory(Intent.CATEGORY_DEFAULT);
            			currentPlaylist = playlist;
            			intent1.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            			this.sendBroadcast(intent1);
            		}
            		// Saving runs after the EXPANDED broadcast, so the status then moves on to
            		// SAVING and ends as SAVED or ERROR_SAVING.
            		if (saveAfterExpanding) {
                		savePlaylist(playlist, filename);
                	}
                } else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.mivorio.dev137436.app221868.Radio28408.PlaylistManager.action.SAVE".equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME");
                // Saves whatever currentPlaylist holds when this intent is handled; when it is
                // null, savePlaylist reports ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);
            } else if ("com.mivorio.dev137436.app221868.Radio28408.PlaylistManager.action.CANCEL".equals(action)) {
            	
            }
        }
    }
	
	private void savePlaylist(Playlist playlist, String filename) {
		// Nothing to save without a playlist and a file name.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// Set again because the EXPAND path enters here with status EXPANDED.
		setStatus(PlaylistStatus.SAVING);
		// Stored in the field so a CANCEL or onDestroy can mark it cancelled while it writes.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
    	if (playlistLoader == null) {
    		return;
    	}
    	// Success returns early; an IOException falls through to the ERROR_SAVING status and error
    	// broadcast below.
    	try {
    		// Save playlist to file
			playlistLoader.writePlaylist(this, filename);
			setStatus(PlaylistStatus.SAVED);
			final Intent broadcastIntent = new Intent();
	    	broadcastIntent.setAction("com.mivorio.dev137436.app221868.Radio28408.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    	broadcastIntent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(broadcastIntent);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	
	/**
	 * Returns a playlist only when the header reads and its age is within the limit, and otherwise
	 * null with the status giving the reason; the loader is stored in a field so CANCEL can reach
	 * it.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) {
			return null;
		}
		try {
			// The time is sampled before the header read, so the time spent reading adds nothing
			// to the computed age.
			final long now = System.currentTimeMillis();
			playlistLoader.readHeader(this, filename);
			if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
				return playlist;
			}
			// Load the playlist if it exists and is recent enough.
			long age = now - playlistLoader.createdTime;
			// Example: a playlist created two hours ago has age 7200000, which is within 86400000,
			// so it loads; a maxAgeMillisecs of zero or less skips the check, and a created time
			// in the future gives a negative age, which counts as stale.
			if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
				// Don't load stale playlists
				setStatus(PlaylistStatus.STALE);
			} else {
				// Get the playlist
				playlist = playlistLoader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			}
		} catch (FileNotFoundException e) {
			// This catch must come before the IOException one, since FileNotFoundException is its
			// subclass.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev137436.app221868.Radio28408.PlaylistManager.action.CANCEL".equals(action)) {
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
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A loader is not cancelled while the status is SAVING, so a write in progress goes on.
		if (status != PlaylistStatus.SAVING
            && playlistLoader != null
            && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
           		playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (playlistExpander != null) {
			if (playlistExpander.isWaiting() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
	/** Broadcasts an error carrying the current status. */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app221868.Radio28408.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
        	intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
        	intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        Radio28408_PlaylistManager.this.sendBroadcast(intent);
    }
    
}
