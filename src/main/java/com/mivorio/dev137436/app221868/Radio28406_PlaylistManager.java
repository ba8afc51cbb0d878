/*
 * Runs playlist work on an IntentService worker thread, one intent at a time. LOAD reads a saved
 * playlist file if it is recent enough. EXPAND builds a new playlist from string-array resources
 * on top of the current one. SAVE writes the current playlist to a file. Results go out as
 * broadcasts (loaded, not loaded, expanded, saved, or an error carrying the status name), and the
 * current playlist lives in a static field that callers read through getCurrentPlaylist. Each step
 * commits its status to private preferences so the static is* helpers can check progress from any
 * context, while CANCEL is caught in onStartCommand on the main thread and flags the loader and
 * builder that the worker is using.
 */
package com.mivorio.dev137436.app221868;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio28406_PlaylistManager extends IntentService
{
	/**
	 * Static, so it is shared with callers outside the service; it is replaced only after a
	 * successful load or expansion, so failures and cancels keep the previous playlist.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Written on the main thread by CANCEL and read on the worker thread, hence volatile; nothing
	 * shown resets it, so it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the most recent reader or writer, replaced on each load and save, so onStartCommand
	 * and onDestroy can mark whichever one is active as cancelled.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * In-memory copy of the last value passed to setStatus; broadcasts read this field rather than
	 * the preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistBuilder playlistBuilder;

	public Radio28406_PlaylistManager()
	{
		// The name labels the worker thread on which onHandleIntent runs.
		super("Radio28406_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}	

	// If the file is older than maxAgeMs (or dated in the future) return null
	// If maxAgeMs is not positive, return the existing file no matter how old
	private Playlist loadPlaylist(String fileName, long maxAgeMs)
	{
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				long now = System.currentTimeMillis();
				playlistLoader.readHeader(this, fileName);
				// If the header read was cancelled or failed without throwing, the status set by
				// the caller (LOADING) is left unchanged and null is returned.
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed())
				{
					long age = now - playlistLoader.createdTime;
					// With maxAgeMs 86,400,000 and a header created 25 hours ago, age is
					// 90,000,000, which exceeds the limit, so the result is STALE and null; a
					// negative age, meaning a creation time in the future, is also STALE.
					if ((maxAgeMs <= 0) || (age >= 0 && age <= maxAgeMs))
					{
						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// A missing file gets its own status, which then reaches receivers in the
				// PLAYLIST_NOT_LOADED broadcast.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns the status last committed by any instance, or UNKNOWN if nothing has been stored
	 * yet; static, so activities can poll progress without the service.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN; 
		SharedPreferences pref = context.getSharedPreferences("com.mivorio.dev137436.app221868.Radio28406.PlaylistManager", MODE_PRIVATE);
		if (pref != null)
		{
			if (pref.contains("STATUS"))
			{
				status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty file name skips writing and falls through to
	 * ERROR_SAVING. Success broadcasts PLAYLIST_SAVED with the file name and returns early, while
	 * an IOException also falls through to the error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if (playlist != null && fileName != null && !"".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) return;
			try
			{
				playlistLoader.writePlaylist(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev137436.app221868.Radio28406.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME", fileName);
				sendBroadcast(broadcastIntent);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Uses commit rather than apply, so the write to disk is finished before this returns and a
	 * later readStatus sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences pref = getSharedPreferences("com.mivorio.dev137436.app221868.Radio28406.PlaylistManager", MODE_PRIVATE);
		if (pref != null)
		{
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null)
			{			
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * File name and playlist id are attached only when non-null, so receivers must treat both
	 * extras as optional.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev137436.app221868.Radio28406.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) broadcastIntent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null) broadcastIntent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcastIntent);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
	}

	@Override
	public void onDestroy() 
	{
        // A save in progress is left to finish while the service is destroyed, and only a loader
        // that is still loading or saving is marked cancelled.
        if (status != PlaylistStatus.SAVING)
        {
        	if (playlistLoader != null)
        	{
        		if (playlistLoader.isLoading() || playlistLoader.isSaving())
        		{
        			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        		}
        	}
        }
        if (playlistBuilder != null)
        {
        	if (playlistBuilder.isWaiting() || playlistBuilder.isRunning())
        	{
        		playlistBuilder.cancel();
        	}
        }
    	super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev137436.app221868.Radio28406.PlaylistManager.action.LOAD".equals(action))
			{
				// LOADING is set before the file name is checked, so an empty name moves straight
				// from LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				Playlist builtPlaylist = null;
				final String fileName = intent.getStringExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME");
				// The default is one day (24*60*60*1000 = 86,400,000 ms), and a value of 0 or less
				// accepts a file of any age.
				final long maxAgeMs = intent.getLongExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				if (fileName != null && !"".equals(fileName))
				{
					builtPlaylist = loadPlaylist(fileName, maxAgeMs);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				// This is checked after the load returns, so even a fully read playlist is
				// discarded if CANCEL arrived in the meantime.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				}
				else
				{
					if (builtPlaylist != null)
					{
						if (builtPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev137436.app221868.Radio28406.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast, so receivers that call
							// getCurrentPlaylist get the new one.
							currentPlaylist = builtPlaylist;
							broadcastIntent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev137436.app221868.Radio28406.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever status loadPlaylist left, such as STALE or NOT_FOUND,
						// so receivers can tell why nothing was loaded.
						broadcastIntent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(broadcastIntent);
					}
				}
			}
			else if ("com.mivorio.dev137436.app221868.Radio28406.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// Expansion needs a playlist from an earlier LOAD or from setCurrentPlaylist;
				// without one it ends in ERROR_EXPANDING with neither a file name nor an id.
				Playlist loadedPlaylist = currentPlaylist;
				int playlistExpanded = 0;
				if (loadedPlaylist != null)
				{
					String loadedPlaylistId = loadedPlaylist.id;
					// A missing resource id extra defaults to 0, and that value is passed
					// unchanged to getStringArray.
					final int filesResId = intent.getIntExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent.getStringExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME");
					// Saving after expansion happens only when the boolean extra asks for it and
					// the file name is not empty; savePlaylist itself rejects a null name.
					final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					}
					else
					{
						if (loadedPlaylist != null)
						{
							Resources resources = getResources();
							if (resources != null)
							{
								// The builder starts from the loaded playlist's id and name and
								// copies its description, image URL, author and link, so only the
								// tracks come from the four resource arrays.
								playlistBuilder = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.name);
								if (playlistBuilder != null)
								{
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypeNames = resources.getStringArray(trackTypesResId);
									Playlist.PlaylistBuilder builder = playlistBuilder;
									builder.description = loadedPlaylist.description;
									builder.imageUrl = loadedPlaylist.imageUrl;
									builder.author = loadedPlaylist.author;
									builder.link = loadedPlaylist.link;
									expandedPlaylist = builder
											.addTracks(files, titles, descriptions, trackTypeNames)
											.build();
								}
							}
						}
					}
					// This is checked before expandedPlaylist, because a cancelled build may still
					// return a playlist that must not replace the current one.
					if (playlistBuilder != null && playlistBuilder.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylistId);
						return;
					}
					if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// Marks success for the optional save below; it stays 0 on every path that
						// returns early.
						playlistExpanded = 1;
						if (expandedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev137436.app221868.Radio28406.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// As with LOAD, the playlist is stored before the broadcast so
							// receivers see the expanded one.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, loadedPlaylistId);
						return;
					}
					// Saves the expanded playlist, not the one originally loaded; the status then
					// moves from EXPANDED to SAVING and on to SAVED or ERROR_SAVING.
					if (playlistExpanded == 1 && saveAfterExpanding)
					{
						savePlaylist(expandedPlaylist, fileName);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			}
			else if ("com.mivorio.dev137436.app221868.Radio28406.PlaylistManager.action.SAVE".equals(action))
			{
				// Saves whatever currentPlaylist holds at this moment; if it is null, savePlaylist
				// ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.mivorio.dev137436.app221868.Radio28406.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// A null intent gives a null action and is passed straight to the superclass.
		final String action = intent == null ? null : intent.getAction();
		if ("com.mivorio.dev137436.app221868.Radio28406.PlaylistManager.action.CANCEL".equals(action))
		{
			// Handled here rather than in the worker thread so that running
			// loading, saving or expanding work can be stopped.
			cancelled = true;
			if (playlistLoader != null)
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (playlistBuilder != null)
			{
				playlistBuilder.cancel();
			}
			// The CANCEL intent is still handed to super below, so it is queued like any other
			// intent and reaches onHandleIntent, which does nothing with it.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
