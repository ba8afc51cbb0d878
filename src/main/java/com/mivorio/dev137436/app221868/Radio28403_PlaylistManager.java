package com.mivorio.dev137436.app221868;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs each intent on one worker thread in arrival order, while onStartCommand runs
 * on the main thread; the volatile fields carry cancellation and status between the two.
 */
public class Radio28403_PlaylistManager extends IntentService
{
   // Used to load and store preferences associated with playlist status
   private static final String PREF_NAME = "com.mivorio.dev137436.app221868.Radio28403.PlaylistManager";
   
   // Loads and saves playlists
   private volatile Playlist.PlaylistLoader loader;
   // Expands playlists containing folders
   private volatile Playlist.PlaylistBuilder builder;
   // The most-recently successfully loaded playlist
   private static Playlist currentPlaylist;
   // Set to true when the playlist has been cancelled but the service is still running
   private volatile boolean cancelled;
   // The current status of this service
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   
   // ========== Service actions ==========
   
   /**
    * Load a playlist from a file. If successful, broadcasts a PLAYLIST_LOADED
    * broadcast; if unsuccessful, broadcasts a PLAYLIST_NOT_LOADED broadcast.
    */
   public static final String ACTION_LOAD =
      "com.mivorio.dev137436.app221868.Radio28403.PlaylistManager.action.LOAD";

   /**
    * Expand the current playlist. If successful, broadcasts a PLAYLIST_EXPANDED
    * broadcast; if unsuccessful (or if it was cancelled), broadcasts an ERROR
    * broadcast.
    */
   public static final String ACTION_EXPAND =
      "com.mivorio.dev137436.app221868.Radio28403.PlaylistManager.action.EXPAND";
   
   /**
    * Save the current playlist to a file. If successful, broadcasts a 
    * PLAYLIST_SAVED broadcast; if unsuccessful, broadcasts an ERROR broadcast.
    */
   public static final String ACTION_SAVE =
      "com.mivorio.dev137436.app221868.Radio28403.PlaylistManager.action.SAVE";
   
   /**
    * Cancel any task currently being performed by this service
    */
   public static final String ACTION_CANCEL =
      "com.mivorio.dev137436.app221868.Radio28403.PlaylistManager.action.CANCEL";
   
   // ========== Broadcast actions ==========
   
   /**
    * Broadcast sent from the PlaylistManager service after it has successfully 
    * loaded a playlist.
    */
   public static final String BROADCAST_PLAYLIST_LOADED =
      "com.mivorio.dev137436.app221868.Radio28403.PlaylistManager.broadcast.PLAYLIST_LOADED";

   /**
    * Broadcast sent from the PlaylistManager service after it has successfully 
    * expanded a playlist.
    */
   public static final String BROADCAST_PLAYLIST_EXPANDED =
      "com.mivorio.dev137436.app221868.Radio28403.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   
   /**
    * Broadcast sent from the PlaylistManager service after it has successfully 
    * saved a playlist.
    */
   public static final String BROADCAST_PLAYLIST_SAVED =
      "com.mivorio.dev137436.app221868.Radio28403.PlaylistManager.broadcast.PLAYLIST_SAVED";
   
   /**
    * Broadcast sent from the PlaylistManager service after it has unsuccessfully 
    * attempted to load a playlist, for example because the file was missing,
    * too old or could not be read.
    */
   public static final String BROADCAST_PLAYLIST_NOT_LOADED =
      "com.mivorio.dev137436.app221868.Radio28403.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   
   /**
    * Broadcast sent from the PlaylistManager service after it has encountered
    * an error while loading, expanding or saving a playlist, or if it was
    * cancelled.
    */
   public static final String BROADCAST_ERROR =
      "com.mivorio.dev137436.app221868.Radio28403.PlaylistManager.broadcast.ERROR";
   
   // ========== Constants for extras passed into and out of the service
   
   /**
    * Name of the file containing a playlist to be loaded
    */
   public static final String EXTRA_FILENAME =
      "com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME";
   
   /**
    * ID of the playlist that was expanded
    */
   public static final String EXTRA_PLAYLIST_ID =
      "com.mivorio.dev137436.app221868.PlaylistManager.extra.PLAYLIST_ID";
   
   /**
    * Resource ID of the string array holding the track files
    */
   public static final String EXTRA_FILES_RES_ID =
      "com.mivorio.dev137436.app221868.PlaylistManager.extra.FILES_RES_ID";
   
   /**
    * Resource ID of the string array holding the track titles
    */
   public static final String EXTRA_TITLES_RES_ID =
      "com.mivorio.dev137436.app221868.PlaylistManager.extra.TITLES_RES_ID";
   
   /**
    * Resource ID of the string array holding the track descriptions
    */
   public static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.mivorio.dev137436.app221868.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   
   /**
    * Resource ID of the string array holding the track types
    */
   public static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.mivorio.dev137436.app221868.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   
   /**
    * Whether the expanded playlist should be saved to EXTRA_FILENAME
    */
   public static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.mivorio.dev137436.app221868.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   
   /**
    * Stores the current status of the service
    */
   public static final String EXTRA_STATUS =
      "com.mivorio.dev137436.app221868.PlaylistManager.extra.STATUS";
   
   /**
    * Maximum age in milliseconds for a playlist loaded from a file. If the file
    * contains data saved to disk longer than this ago, the playlist will not be
    * loaded. A value of 0 or less disables the check; the default is one day.
    */
   public static final String EXTRA_MAX_AGE_MILLISECS =
      "com.mivorio.dev137436.app221868.PlaylistManager.extra.MAX_AGE_MILLISECS";
   
   // ========== Private service intent helpers ==========
   
   /**
    * Directly sets the current Playlist rather than loading one from disk.
    */
   static void setCurrentPlaylist(Playlist value)
   {
      currentPlaylist = value;
   }
   
   /**
    * Return the current Playlist, if any.
    */
   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }
   
   /**
    * Returns whether the playlist expansion thread is running.
    */
   static boolean isExpanding(ContextWrapper context)
   {
      // Reads the status persisted in shared preferences rather than the instance field, so
      // callers without a reference to the running service can ask.
      PlaylistStatus status = readStatus(context);
      if (status == PlaylistStatus.EXPANDING)
      {
         return true;
      }
      return false;
   }
   
   /**
    * Returns whether the playlist loading or expansion thread is running.
    */
   static boolean isLoadingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status = readStatus(context);
      if (status == PlaylistStatus.LOADING ||
          status == PlaylistStatus.EXPANDING)
      {
         return true;
      }
      return false;
   }
   
   /**
    * Returns whether the playlist saving or expansion thread is running.
    */
   static boolean isSavingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status = readStatus(context);
      if (status == PlaylistStatus.SAVING ||
          status == PlaylistStatus.EXPANDING)
      {
         return true;
      }
      return false;
   }
   
   // ========== Methods needed for implementing the Service ========== 
   
   public Radio28403_PlaylistManager()
   {
      // The name passed to IntentService labels its worker thread.
      super("Radio28403_PlaylistManager");
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
   }
   
   @Override
   public void onDestroy()
   {
      // Signal to the loader or builder to stop if it's running; a running
      //   save is left alone
      if (status != PlaylistStatus.SAVING)
      {
         if (this.loader != null)
         {
            if (this.loader.isLoading() || this.loader.isSaving())
            {
               this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
         }
      }
      if (this.builder != null)
      {
         if (this.builder.isWaiting() || this.builder.isRunning())
         {
            this.builder.cancel();
         }
      }
      
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         // Determine whether this is a LOAD, EXPAND, SAVE or CANCEL action
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action))
         {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                       86400000L);
   
            Playlist loadedPlaylist = null;
            // If filename wasn't provided, fail with an error
            if (filename == null || "".equals(filename))
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
            else
            {
               // Load the playlist
               loadedPlaylist = this.loadPlaylistFile(filename, maxAgeMillisecs);
   
               // Broadcast success or failure, if it wasn't cancelled
               if (this.cancelled || 
                   (this.loader != null && this.loader.isCancelled()) ||
                   (this.builder != null && this.builder.isCancelled()))
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
               else
               {
                  if (loadedPlaylist != null)
                  {
                     if (loadedPlaylist != null)
                     {
                        Intent responseIntent = new Intent();
                        responseIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Save the loaded playlist
                        Radio28403_PlaylistManager.currentPlaylist = loadedPlaylist;
                        responseIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(responseIntent);
                     }
                  }
                  else
                  {
                     Intent responseIntent = new Intent();
                     responseIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                     responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // The status here is STALE, NOT_FOUND or ERROR_LOADING as set by
                     // loadPlaylistFile, letting receivers tell why nothing was loaded.
                     responseIntent.putExtra(EXTRA_STATUS, status.name());
                     responseIntent.putExtra(EXTRA_FILENAME, filename);
                     sendBroadcast(responseIntent);
                  }
               }
            }
         }
         else if (ACTION_EXPAND.equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);
            // Get the CURRENT playlist that we loaded from the file
            Playlist inputPlaylist = Radio28403_PlaylistManager.currentPlaylist;
            if (inputPlaylist != null)
            {
               // The id is kept apart so error broadcasts can name the playlist even when
               // expansion yields nothing.
               String errorPlaylistId = inputPlaylist.id;
               // A missing resource id defaults to 0, and getStringArray on 0 throws
               // Resources.NotFoundException, so all four ids must be supplied.
               int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
               // A null filename passes this test, but savePlaylist then rejects it and broadcasts
               // an error.
               boolean saveAfterExpanding = 
                        (!"".equals(saveFilename) &&
                         intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
      
               Playlist expandedPlaylist = null;
               if (this.cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, inputPlaylist.id);
                  return;
               }
               else
               {
                  // Create the builder
                  Resources resources = this.getResources();
                  if (resources != null)
                  {
                     this.builder = new Playlist.PlaylistBuilder(inputPlaylist.id,
                                                                 inputPlaylist.name);
                     if (builder != null)
                     {
                        String[] inputFiles = resources.getStringArray(filesResId);
                        String[] inputTitles = resources.getStringArray(titlesResId);
                        String[] inputDescriptions = resources.getStringArray(descriptionsResId);
                        String[] inputTrackTypes = resources.getStringArray(trackTypesResId);
      
                        // Fill in the rest of the builder with metadata from the playlist
                        this.builder.author = inputPlaylist.author;
                        this.builder.link = inputPlaylist.link;
                        this.builder.description = inputPlaylist.description;
                        this.builder.imageUrl = inputPlaylist.imageUrl;
      
                        expandedPlaylist =
                           builder.addTracks(inputFiles, inputTitles,
                                             inputDescriptions, inputTrackTypes)
                                  .build();
                     }
                  }
               }
               // The builder may be cancelled from the main thread while addTracks runs, so this
               // is checked after building; a cancelled build never replaces the current playlist.
               if (this.builder != null &&
                   this.builder.isCancelled())
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, errorPlaylistId);
               }
               else
               {
                  if (expandedPlaylist != null)
                  {
                     setStatus(PlaylistStatus.EXPANDED);
                     if (expandedPlaylist != null)
                     {
                        Intent responseIntent = new Intent();
                        responseIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Save the expanded playlist
                        Radio28403_PlaylistManager.currentPlaylist = expandedPlaylist;
                        responseIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        sendBroadcast(responseIntent);
                     }
                     
                     // If we're to save after expanding, do that now.
                     if (saveAfterExpanding)
                     {
                        // The save runs on the same worker thread after the EXPANDED broadcast, so
                        // receivers may see EXPANDED before SAVED or ERROR.
                        this.savePlaylist(expandedPlaylist, saveFilename);
                     }
                  }
                  else
                  {
                     setStatus(PlaylistStatus.ERROR_EXPANDING);
                     broadcastError(null, errorPlaylistId);
                  }
               }
            }
            else
            {
               // EXPAND needs a playlist from an earlier LOAD or setCurrentPlaylist; with none
               // there is no id to report.
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else if (ACTION_SAVE.equals(action))
         {
            setStatus(PlaylistStatus.SAVING);
            // Get the CURRENT playlist
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null current playlist or filename makes savePlaylist broadcast an ERROR.
            savePlaylist(Radio28403_PlaylistManager.currentPlaylist, filename);
         }
         else if (ACTION_CANCEL.equals(action))
         {
            // Don't do anything here, cancelling is handled in
            // onStartCommand()
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
         if (ACTION_CANCEL.equals(action))
         {
            // Flag the onHandleIntent thread to stop
            this.cancelled = true;
            
            // Signal to the loader or builder to stop if it's running
            if (this.loader != null)
            {
               this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.builder != null)
            {
               this.builder.cancel();
            }
            
            // Shut down the service
            this.stopSelf();
         }
      }
      
      // Still passes CANCEL to IntentService so it is queued, which keeps start ids in order for
      // stopSelf.
      return super.onStartCommand(intent, flags, startId);
   }

   // ========== Other private helper methods ==========
   
   private Playlist loadPlaylistFile(String filename, long maxAgeMillisecs)
   {
      Playlist newPlaylist = null;

      // Process the file
      this.loader = new Playlist.PlaylistLoader();
      if (this.loader != null)
      {
         try
         {
            // Load the playlist from the file
            long timeMillisecs = System.currentTimeMillis();
            this.loader.readHeader(this, filename);
            if ( this.loader.isCancelled() || this.loader.isFailed())
            {
               // Failed to load, return null
            }
            else
            {
               // Checking whether the playlist is too old
               boolean tooOld = false;
               if (maxAgeMillisecs > 0)
               {
                  // A negative age means the saved time lies in the future, as after a clock
                  // change, and it is treated as stale. Example: saved 90000000 ms before now with
                  // the default 86400000 gives stale.
                  long ageMillisecs = timeMillisecs - this.loader.createdTime;
                  if (ageMillisecs < 0 ||
                      ageMillisecs > maxAgeMillisecs)
                  {
                     tooOld = true;
                     setStatus(PlaylistStatus.STALE);
                  }
               }
               
               if (!tooOld)
               {
                  newPlaylist = this.loader.readPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
               }
            }
         }
         catch (FileNotFoundException fnfe)
         {
            // Return null so that the application continues without the file
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException io)
         {
            io.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      
      return newPlaylist;
   }
   
   private void savePlaylist(Playlist playlist, String filename)
   {
      boolean error = true;
      if (playlist != null &&
          filename != null && !"".equals(filename))
      {
         try
         {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field so a cancel during the save reaches the loader doing the writing.
            this.loader = new Playlist.PlaylistLoader(playlist);
            // Returns without broadcasting; error stays true but this branch skips the block
            // below.
            if (loader == null)
            {
               return;
            }
            this.loader.writePlaylist(this, filename);
            error = false;
            setStatus(PlaylistStatus.SAVED);
            
            Intent responseIntent = new Intent();
            responseIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
            responseIntent.putExtra(EXTRA_FILENAME, filename);
            // Saved the playlist, send back its filename
            sendBroadcast(responseIntent);
         }
         catch (IOException io)
         {
            io.printStackTrace();
            error = true;
         }
      }
      // Covers both invalid input and IOException, so every failed save ends in exactly one ERROR
      // broadcast.
      if (error)
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
   }

   private void setStatus(PlaylistStatus status)
   {
      this.status = status;
      SharedPreferences sharedPrefs = this.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
      if (sharedPrefs != null)
      {
         SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
         if (sharedPrefsEditor != null)
         {
            sharedPrefsEditor.putString("STATUS", status.name());
            // commit writes synchronously, so readStatus from another component sees the new
            // status once this returns.
            sharedPrefsEditor.commit();
         }
      }
   }
   
   static PlaylistStatus readStatus(ContextWrapper context)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences sharedPrefs = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
      if (sharedPrefs != null)
      {
         if (sharedPrefs.contains("STATUS"))
         {
            // valueOf throws IllegalArgumentException if the stored name is not a current
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
         }
      }
      return status;
   }
   
   private void broadcastError(String errorFilename, String errorPlaylistId)
   {
      Intent responseIntent = new Intent();
      responseIntent.setAction(BROADCAST_ERROR);
      responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // The status is read from this instance, so callers set it before broadcasting.
      responseIntent.putExtra(EXTRA_STATUS, status.name());
      if (errorFilename != null)
      {
         responseIntent.putExtra(EXTRA_FILENAME, errorFilename);
      }
      if (errorPlaylistId != null)
      {
         responseIntent.putExtra(EXTRA_PLAYLIST_ID, errorPlaylistId);
      }
      sendBroadcast(responseIntent);
   }
}
