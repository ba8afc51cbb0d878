/*
 * Loads a playlist file, expands the current in-memory playlist from string-array resources, and
 * saves it, reporting each outcome through default-category broadcasts. Queued intents run one at
 * a time on the IntentService worker thread in onHandleIntent. onStartCommand sees ACTION_CANCEL
 * on the main thread and flags the active loader or builder as cancelled. Status lives both in a
 * volatile field and in private shared preferences, so static helpers can read it from any
 * context. EXPAND and SAVE work on the static current playlist, so a successful LOAD or a
 * setCurrentPlaylist call must come first.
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


public class Radio28413_PlaylistManager extends IntentService {
    
    public static final String EXTRA_FILENAME = "com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app221868.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app221868.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app221868.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app221868.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Absent, the age limit is one day; a value of zero or less turns off the staleness check in
     * loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app221868.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.mivorio.dev137436.app221868.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app221868.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app221868.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String ACTION_LOAD = "com.mivorio.dev137436.app221868.Radio28413.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev137436.app221868.Radio28413.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev137436.app221868.Radio28413.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev137436.app221868.Radio28413.PlaylistManager.action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev137436.app221868.Radio28413.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev137436.app221868.Radio28413.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev137436.app221868.Radio28413.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev137436.app221868.Radio28413.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev137436.app221868.Radio28413.PlaylistManager.broadcast.ERROR";

	/**
	 * Volatile because onStartCommand and onDestroy on the main thread read these and change their
	 * state while the worker thread is using them; the loader is replaced on every load and save.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by ACTION_CANCEL and never cleared in this class, so any later LOAD or EXPAND
	 * handled by the same instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	    
	/**
	 * Static, so it outlives a single service instance and is shared with the rest of the package
	 * without synchronization.
	 */
	private static Playlist currentPlaylist;
	
	
	public Radio28413_PlaylistManager() {
		super("Radio28413_PlaylistManager");
	}
		
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist list) {
		currentPlaylist = list;
	}
	
	/**
	 * commit writes synchronously, so readStatus called from another component sees the new value
	 * as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
	    this.status = newStatus;
	    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app221868.Radio28413.PlaylistManager", Context.MODE_PRIVATE);
	    if (prefs != null) {
		    SharedPreferences.Editor prefEdit = prefs.edit();
			if (prefEdit != null) {
				prefEdit.putString("STATUS", newStatus.name());
				prefEdit.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if
	 * the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
	    PlaylistStatus ret = PlaylistStatus.UNKNOWN;
	    SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev137436.app221868.Radio28413.PlaylistManager", Context.MODE_PRIVATE);
	    if (prefs != null && prefs.contains("STATUS")) {
	    	ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	    }
		return ret;	
	}

	static boolean isExpanding(ContextWrapper context) {
	    return (readStatus(context) == PlaylistStatus.EXPANDING);		
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, since an expand may end in a
	 * save.
	 */
	static boolean isLoading(ContextWrapper context) {
	    PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);		
	}
	
	static boolean isSaving(ContextWrapper context) {
	    PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);		
	}
	
	/**
	 * Carries the current status name, so receivers can tell which kind of failure or cancellation
	 * happened.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	 	broadcast.putExtra(EXTRA_STATUS, status.name());
	 	if (filename != null) {
	 		broadcast.putExtra(EXTRA_FILENAME, filename);
		}
	 	if (playlistId != null) {
	 		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
	 	sendBroadcast(broadcast);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	
	/**
	 * While status is SAVING the loader is left untouched; otherwise an in-progress load or save
	 * is marked cancelled, and a builder that is waiting or running is cancelled.
	 */
	@Override
	public void onDestroy() {
		
		if (status != PlaylistStatus.SAVING && playlistFile != null) {
			if (playlistFile.isLoading() || playlistFile.isSaving()) {
				playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isWaiting() || expander.isRunning() ) { 
				expander.cancel();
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
    			String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // 1000 * 60 * 60 * 24 = 86,400,000 ms.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                Playlist list = null;
                if (fileName != null && !"".equals(fileName)) {
                    list = loadPlaylist(fileName, maxAgeMillisecs);
                    // A cancel from any source wins over the result, so even a successful read
                    // reports CANCELLED_LOADING.
                    if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (list != null) {
        					if (list != null) {
        						Intent broadcast = new Intent();
        						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
        						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        						setCurrentPlaylist(list);
        						broadcast.putExtra(EXTRA_FILENAME, fileName);
        						sendBroadcast(broadcast);
        					}
                        } else {
    						Intent broadcast = new Intent();
    						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    						broadcast.putExtra(EXTRA_STATUS, status.name());
    						broadcast.putExtra(EXTRA_FILENAME, fileName);
    						sendBroadcast(broadcast);
                        }
                    } else {
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	broadcastError(fileName, null);
                    }
                } else {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
        		Playlist list = getCurrentPlaylist();
            	if (list != null) {
                	String playlistId = list.id;
                	Playlist expandedPlaylist = null;
            		// Absent ids default to 0, which getStringArray cannot resolve, so callers
            		// must supply all four ids.
            		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            		int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            		String fileName = intent.getStringExtra(EXTRA_FILENAME);
            		// An empty name disables saving whatever the flag says. A null name with the
            		// flag true still yields true, and savePlaylist then reports ERROR_SAVING.
            		boolean saveAfterExpanding = !("".equals(fileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                	// Cancel arrived before expansion began; nothing is built.
                	if (cancelled == true) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, list.id);
                    	return;
    		
                	} else if (list != null) {
                        Resources res = getResources();
                		if (res != null) {
                    		// The builder takes the id and name, then the remaining metadata, then
                    		// tracks from the four parallel resource arrays.
                    		expander = new Playlist.PlaylistBuilder(list.id, list.name);
                    		if (expander != null) {
                				String[] files = res.getStringArray(filesResId);
                				String[] titles = res.getStringArray(titlesResId);
                				String[] descs = res.getStringArray(descsResId);
                				String[] types = res.getStringArray(trackTypesResId);
                    			expander.description = list.description;
                    			expander.imageUrl = list.imageUrl;
                    			expander.author = list.author;
                    			expander.link = list.link;
                    			expandedPlaylist = expander.addTracks(files, titles, descs, types).build();
                    		}
                		}
                	}
                	// Builder cancellation is checked first, so a cancelled build reports
                	// CANCELLED_EXPANDING even when build returned a playlist.
                	if (expander != null && expander.isCancelled()) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, playlistId);
                   	} else if (expandedPlaylist != null) {
                		setStatus(PlaylistStatus.EXPANDED);
    					if (expandedPlaylist != null) {
    						Intent broadcast = new Intent();
    						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
    						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    						setCurrentPlaylist(expandedPlaylist);
    						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
    						sendBroadcast(broadcast);
    					}
            			// Runs after the EXPANDED broadcast. Status then moves on to SAVING and
            			// then to SAVED or ERROR_SAVING.
            			if (saveAfterExpanding) {
    	                	savePlaylist(expandedPlaylist, fileName);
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
            	// A null current playlist or a missing file name ends in ERROR_SAVING via
            	// savePlaylist.
            	savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand
            }
        }
    }
	
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
	 * earlier intent is still in onHandleIntent. The cancel intent is still passed to super, which
	 * queues it and later reaches the empty branch.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
        		if (playlistFile != null) {
        			playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        		}
    			if (expander != null) {
    				expander.cancel();
    			}
    			stopSelf();
            }
        }

		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * The clock is read before the header, and age is measured against the header's created time.
	 * With the default limit of 86,400,000 ms, a file created 90,000,000 ms ago is STALE and
	 * returns null. A created time in the future gives a negative age and is also stale.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist p = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				long now = System.currentTimeMillis();
				playlistFile.readHeader(this, fileName);
			    // A cancelled or failed header returns null without changing status.
			    if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
			    	long age = now - playlistFile.createdTime;
			    	if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
			    		setStatus(PlaylistStatus.STALE);
			    	} else {
			    		p = playlistFile.readPlaylist(this);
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
		return p;
	}

	/**
	 * Only the success path returns early. A null list, a null or empty name, or an IOException
	 * all fall through to ERROR_SAVING and an error broadcast carrying the file name.
	 */
	private void savePlaylist(Playlist list, String fileName) {
		if (list != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader is rebuilt around the list to be written, replacing any loader from an
			// earlier load.
			playlistFile = new Playlist.PlaylistLoader(list);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.writePlaylist(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, fileName);
				sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
}
