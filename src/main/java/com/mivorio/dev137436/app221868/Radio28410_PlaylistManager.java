/*
 * Runs playlist work on an IntentService worker thread. LOAD reads a playlist file if it is recent
 * enough, EXPAND rebuilds the current playlist with tracks from string-array resources, and SAVE
 * writes the current playlist to a file. Each step records a PlaylistStatus both in mStatus and in
 * private SharedPreferences, so other components can query progress through the static helpers
 * without binding to the service. Results go back as broadcasts carrying the filename, playlist id
 * or status name. A loaded or expanded playlist is published in the static sCurrentPlaylist, which
 * EXPAND and SAVE then read.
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

public class Radio28410_PlaylistManager extends IntentService {

    /**
     * Actions accepted by onHandleIntent; CANCEL is also acted on early in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev137436.app221868.Radio28410.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev137436.app221868.Radio28410.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev137436.app221868.Radio28410.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev137436.app221868.Radio28410.PlaylistManager.action.CANCEL";
    /**
     * Broadcasts sent back to listeners; ERROR always carries the status name as an extra, plus
     * the filename or playlist id when known.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev137436.app221868.Radio28410.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev137436.app221868.Radio28410.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev137436.app221868.Radio28410.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev137436.app221868.Radio28410.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev137436.app221868.Radio28410.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String PREFS_NAME = "com.mivorio.dev137436.app221868.Radio28410.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

	private static final String EXTRA_KEY_FILENAME = "com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_KEY_PLAYLIST_ID = "com.mivorio.dev137436.app221868.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_KEY_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app221868.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_KEY_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app221868.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_KEY_STATUS = "com.mivorio.dev137436.app221868.PlaylistManager.extra.STATUS";
    private static final String EXTRA_KEY_FILES_RES_ID = "com.mivorio.dev137436.app221868.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_KEY_TITLES_RES_ID = "com.mivorio.dev137436.app221868.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_KEY_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app221868.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_KEY_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app221868.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Process-wide playlist shared between intents: LOAD and EXPAND replace it, and EXPAND and
     * SAVE read it. It is not persisted, so it is null until a load succeeds or setCurrentPlaylist
     * is called.
     */
    private static Playlist sCurrentPlaylist;

    /**
     * These fields are written on the worker thread and read or changed from onStartCommand and
     * onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader mPlaylistLoader;
    private volatile Playlist.PlaylistBuilder mPlaylistExpander;
    /**
     * Once set by CANCEL it is never cleared in this instance, so a later LOAD or EXPAND handled
     * by the same instance ends as cancelled.
     */
    private volatile boolean mCancelled;

	// Playlist state and status management
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the persisted status, so the answer outlives the service instance and reflects the
	 * last setStatus call even after the service has stopped. Returns UNKNOWN when the key is
	 * absent; setStatus stores enum names, which valueOf maps back.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_KEY_STATUS)) {
				
				final String strStatus = prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(strStatus);
			}
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return sCurrentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		sCurrentPlaylist = playlist;
	}
    
	// Service
	
    public Radio28410_PlaylistManager() {
        super("Radio28410_PlaylistManager");
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    }
    
    @Override
    public void onDestroy() {
    	// A save in progress, as recorded in mStatus, is left running; otherwise an active loader
    	// is flagged CANCELLED so its read or write can stop.
    	if (mStatus != PlaylistStatus.SAVING && mPlaylistLoader != null) {
    		if (mPlaylistLoader.isLoading() || mPlaylistLoader.isSaving()) {
    			mPlaylistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    		}
    	}

    	if (mPlaylistExpander != null) {
    		if (mPlaylistExpander.isWaiting() || mPlaylistExpander.isRunning()) {
    			mPlaylistExpander.cancel();
    		}
    	}
    	
    	super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        
    	if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
                // Set first so a getStatus caller sees LOADING for the whole load.
                setStatus(PlaylistStatus.LOADING);
                
            	final String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
            	// Default max age is one day: 1000 × 60 × 60 × 24 = 86,400,000 ms.
            	final long maxAge = intent.getLongExtra(EXTRA_KEY_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);

            	if (filename != null && !"".equals(filename)) {
            		final Playlist playlist = loadPlaylist(filename, maxAge);

					// Cancellation is checked before the result, because CANCEL may have flagged
					// the loader while loadPlaylist ran; any playlist read in that case is
					// discarded.
					if ( mCancelled ||
							(mPlaylistLoader != null && mPlaylistLoader.isCancelled()) ||
							(mPlaylistExpander != null && mPlaylistExpander.isCancelled()) ) {
						
						setStatus(PlaylistStatus.CANCELLED_LOADING);
	            		broadcastError(filename, null);
	            		
					} else if (playlist != null) {
	            		if (playlist != null) {
	    					final Intent broadcastIntent = new Intent();
	    					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	    					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    					
	    					// Published before sendBroadcast so a receiver calling
	    					// getCurrentPlaylist gets the new playlist; the status stays FRESH as
	    					// loadPlaylist set it.
	    					sCurrentPlaylist = playlist;
	    					
	    					broadcastIntent.putExtra(EXTRA_KEY_FILENAME, filename);
	    					sendBroadcast(broadcastIntent);
	            		}
	            	} else {
						// Reached when loadPlaylist returned null; the status extra tells
						// receivers why, for example STALE for a file older than maxAge or
						// NOT_FOUND for a missing one.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						broadcastIntent.putExtra(EXTRA_KEY_STATUS, mStatus.name());
						broadcastIntent.putExtra(EXTRA_KEY_FILENAME, filename);
						sendBroadcast(broadcastIntent);
	            	}
            	} else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	}
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
            	// Snapshot of the shared playlist; its id is kept so later error broadcasts can
            	// name it.
            	final Playlist existingPlaylist = sCurrentPlaylist;
            	
            	if (existingPlaylist != null) {
            		Playlist playlist = null;

            		final String existingPlaylistId = existingPlaylist.id;
            	
	            	// Each of these extras must name a string-array resource; absent ones default
	            	// to 0.
	            	final int radioFilesResId = intent.getIntExtra(EXTRA_KEY_FILES_RES_ID, 0);
	                final int radioTitlesResId = intent.getIntExtra(EXTRA_KEY_TITLES_RES_ID, 0);
	                final int radioDescsResId = intent.getIntExtra(EXTRA_KEY_DESCRIPTIONS_RES_ID, 0);
	                final int radioTrackTypesResId = intent.getIntExtra(EXTRA_KEY_TRACK_TYPES_RES_ID, 0);
	                final String fileToSaveTo = intent.getStringExtra(EXTRA_KEY_FILENAME);
	                // Saving needs the flag and a filename other than the empty string; a null
	                // filename passes this test and is then reported by savePlaylist as
	                // ERROR_SAVING.
	                final boolean saveAfterExpanding = !"".equals(fileToSaveTo) && intent.getBooleanExtra(EXTRA_KEY_SAVE_AFTER_EXPANDING, false);
	
	                if (mCancelled) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, existingPlaylist.id);
	            		return;
	            	} else {	
	                	if (existingPlaylist != null) {
	                		final Resources resources = getResources();
	                		if (resources != null) {
	                			// The builder keeps the existing id and name and copies the
	                			// description, image URL, author and link, so the expanded
	                			// playlist replaces the old one under the same id.
	                			mPlaylistExpander = new Playlist.PlaylistBuilder(existingPlaylist.id, existingPlaylist.name);
	                			if (mPlaylistExpander != null) {
	                				final String[] radioFiles = resources.getStringArray(radioFilesResId);
	                				final String[] radioTitles = resources.getStringArray(radioTitlesResId);
	                				final String[] radioDescs = resources.getStringArray(radioDescsResId);
	                				final String[] radioTrackTypes = resources.getStringArray(radioTrackTypesResId);
	
	                				mPlaylistExpander.description = existingPlaylist.description;
	                				mPlaylistExpander.imageUrl = existingPlaylist.imageUrl;
	                				mPlaylistExpander.author = existingPlaylist.author;
	                				mPlaylistExpander.link = existingPlaylist.link;
	                				
	                				playlist = mPlaylistExpander
	                					.addTracks(radioFiles, radioTitles, radioDescs, radioTrackTypes)
	                					.build();
	                			}
	                		}
	                	}
	                }
                	
                	// A CANCEL during the build wins over any playlist the builder returned.
                	if ((mPlaylistExpander != null && mPlaylistExpander.isCancelled())) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, existingPlaylistId);
                	} else {
                    	if (playlist != null) {
                    		setStatus(PlaylistStatus.EXPANDED);
                    		
                    		if (playlist != null) {
            					final Intent broadcastIntent = new Intent();
            					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            					sCurrentPlaylist = playlist;
            					
            					broadcastIntent.putExtra(EXTRA_KEY_PLAYLIST_ID, playlist.id);
            					sendBroadcast(broadcastIntent);
                    		}
                            
	                        // Runs after the EXPANDED broadcast, so receivers get EXPANDED first
	                        // and then SAVED or an error from savePlaylist.
	                        if (saveAfterExpanding) {
	                    		savePlaylist(playlist, fileToSaveTo);
	                        }
                    	} else {
                    		setStatus(PlaylistStatus.ERROR_EXPANDING);
                    		broadcastError(null, existingPlaylistId);
                    	}	
                	}
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever sCurrentPlaylist holds; with none loaded, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_KEY_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            
            // CANCEL is handled here because onStartCommand runs on the main thread at once, while
            // onHandleIntent would only see it after the running intent finished.
            if (ACTION_CANCEL.equals(action)) {
				mCancelled = true;

				if (mPlaylistLoader != null) {
					mPlaylistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				if (mPlaylistExpander != null) {
					mPlaylistExpander.cancel();
				}
				
				stopSelf();
            }
        }
    	// The intent is still passed on and queued, but the CANCEL branch in onHandleIntent does
    	// nothing with it.
    	return super.onStartCommand(intent, flags, startId);
    }

	/**
	 * Returns a playlist only when the header reads cleanly and is fresh; a stale file sets STALE
	 * and returns null without reading the body.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null; 
		
		mPlaylistLoader = new Playlist.PlaylistLoader();
		if (mPlaylistLoader != null) {
			
			try {
				final long timestamp = System.currentTimeMillis();
				
				mPlaylistLoader.readHeader(this, filename);
				if (mPlaylistLoader.isCancelled() || mPlaylistLoader.isFailed()) {
					
				} else {
					// Example: with maxAge 86,400,000 and a header created two hours ago, age is
					// 7,200,000, which is fresh. A createdTime in the future gives a negative age,
					// which is stale unless maxAge is 0 or less.
					final long age = timestamp - mPlaylistLoader.createdTime;
				            		
					// It will be fresh if maxAge is zero or less (i.e. no max age required) OR
					// age of file is zero or more (i.e. modified in past) implying a valid time has been fetched AND
					// age of file is within maxAge
					final boolean fresh = (maxAge <= 0L) || ((age >= 0L) && (age <= maxAge));
					if (fresh) {
						playlist = mPlaylistLoader.readPlaylist(this);
						
		                setStatus(PlaylistStatus.FRESH);
					} else {
			    		setStatus(PlaylistStatus.STALE);
					}
				}
				
			} catch (FileNotFoundException e) {
                // FileNotFoundException is caught before its parent IOException so a missing file
                // gets NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Writes through a PlaylistLoader wrapping the playlist. Success sends PLAYLIST_SAVED and
	 * returns early, while an IOException falls through to the ERROR_SAVING path below.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		
		if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
		} else {
	        setStatus(PlaylistStatus.SAVING);

			mPlaylistLoader = new Playlist.PlaylistLoader(playlist);
			if (mPlaylistLoader != null) {
				try {
					mPlaylistLoader.writePlaylist(this, filename);

		            setStatus(PlaylistStatus.SAVED);
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					broadcastIntent.putExtra(EXTRA_KEY_FILENAME, filename);
					sendBroadcast(broadcastIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
	        setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so a getStatus call made right after this returns sees the new
	 * value.
	 */
	private void setStatus(final PlaylistStatus status) {
		
		mStatus = status;

		final SharedPreferences prefs = getSharedPreferences(Radio28410_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(Radio28410_PlaylistManager.PREF_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(EXTRA_KEY_STATUS, mStatus.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_KEY_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_KEY_PLAYLIST_ID, playlistId);
		}
		
		sendBroadcast(broadcastIntent);
	}
}
