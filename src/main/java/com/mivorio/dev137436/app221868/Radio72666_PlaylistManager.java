/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a saved playlist file if its
 * header is young enough, EXPAND builds a new playlist from four string-array resources named in
 * the intent plus the current playlist's metadata, and SAVE writes the current playlist to a file.
 * Each step records a PlaylistStatus in a volatile field and in private SharedPreferences, so
 * other components can poll it through the static helpers without binding to the service. Results
 * go out as broadcasts: loaded, not loaded, expanded, saved or error. The loaded or expanded
 * playlist is kept in a static field shared across the app. A CANCEL intent is handled on the main
 * thread in onStartCommand, which sets the shared flag and the loader or builder state that the
 * worker checks once its reading or building returns.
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

public class Radio72666_PlaylistManager extends IntentService {

  /**
   * Loader for the load or save in progress, replaced by each loadPlaylist and savePlaylist call;
   * onDestroy and onStartCommand read it from the main thread to mark it cancelled, which is why
   * it is volatile.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  /**
   * Last status passed to setStatus; its name is sent as the STATUS extra in the not-loaded and
   * error broadcasts.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Builder for the EXPAND request in progress, kept in a field so a cancel arriving on the main
   * thread can reach it.
   */
  private volatile Playlist.PlaylistBuilder playlistExpander;
  /**
   * Set by a CANCEL intent and not cleared anywhere in this class, so a LOAD or EXPAND handled
   * afterwards by the same instance also reports itself cancelled.
   */
  private volatile boolean cancelled;
  
  // Keep a global copy of the current playlist
  private static Playlist currentPlaylist;
  
  /**
   * Returns the playlist stored by the last successful load or expansion, or by
   * setCurrentPlaylist; null until one of these happens. Being static, it outlives the service
   * instance, so a later EXPAND or SAVE can work on a playlist loaded earlier.
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  /**
   * Lets callers supply the playlist that a later EXPAND or SAVE intent will work on.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  // --------------------------------------------------------------- Constructor

  public Radio72666_PlaylistManager() {
    // The name given to IntentService labels its worker thread.
    super("Radio72666_PlaylistManager");
  }

  // ----------------------------------------------------------------- Lifecycle
  
  @Override
  public void onCreate() {
    super.onCreate();
  }
  
  /**
   * Use onDestroy for shutdown and cleanup.
   */
  @Override
  public void onDestroy() {
    // Cancel a pending load
    if (playlistLoader != null) {
      // While status is SAVING the loader is left alone, so destroying the service does not mark a
      // write in progress cancelled; any other active load or save is marked CANCELLED for the
      // worker to see.
      if (status != PlaylistStatus.SAVING 
           && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
        playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
    }
    // An expansion that is still waiting or running is cancelled as well.
    if (playlistExpander != null && (
        playlistExpander.isWaiting()
        || playlistExpander.isRunning())) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }
  
  /**
   * Runs on the main thread when the intent arrives, before it is queued, so a CANCEL can reach
   * work already running on the worker thread instead of waiting behind it in the queue.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && "com.mivorio.dev137436.app221868.Radio72666.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
      cancelled = true;
      if (playlistLoader != null) {
        // Marks the loader cancelled directly; onHandleIntent checks isCancelled once loadPlaylist
        // returns.
        playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      if (playlistExpander != null) {
        playlistExpander.cancel();
      }
      // The CANCEL intent is still handed to super below and later reaches onHandleIntent, where
      // it does nothing.
      stopSelf();
    }
    // Handing every intent to IntentService queues it for onHandleIntent on the worker thread.
    return super.onStartCommand(intent,flags,startId);
  }
  
  // ------------------------------------------------------------------- Static
  
  static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    // Reads the status that setStatus committed, so any component with a Context can check it
    // whether or not the service is running. UNKNOWN is returned when no status was ever stored; a
    // stored name that is not a PlaylistStatus constant makes valueOf throw
    // IllegalArgumentException.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev137436.app221868.Radio72666.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains("STATUS")) {
        String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
        status = PlaylistStatus.valueOf(statusName);
      }
    }
    return status;
  }
  
  static boolean isLoading(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    // EXPANDING counts as loading here and as saving in isSaving, so an expansion reads as busy in
    // both senses.
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isExpanding(ContextWrapper contextWrapper) {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  // -------------------------------------------------------------- onHandleIntent
  
  @Override
  protected void onHandleIntent(Intent intent) {
    // Intents are handled one at a time, in arrival order, on the worker thread; a null intent or
    // an unknown action does nothing.
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.mivorio.dev137436.app221868.Radio72666.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        Playlist playlist = null;
        final String filename = intent.getStringExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME");
        // Defaults to 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; loadPlaylist treats zero or
        // less as no age limit.
        final long maxAge = intent.getLongExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L*60L*60L*1000L);
        // A null or empty filename skips loading and reports ERROR_LOADING.
        if (filename != null && !"".equals(filename)) {
          playlist = loadPlaylist(filename,maxAge);
          // Cancellation is checked only after loadPlaylist returns, from the flag or from loader
          // or builder state set on the main thread, and it wins even if a playlist was read.
          if (cancelled 
              || (playlistLoader != null && playlistLoader.isCancelled())
              || (playlistExpander != null && playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename,null);
          } else if (playlist != null) {
            if (playlist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.mivorio.dev137436.app221868.Radio72666.PlaylistManager.broadcast.PLAYLIST_LOADED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The shared playlist is replaced before the broadcast goes out, so receivers can
              // read it through getCurrentPlaylist.
              currentPlaylist = playlist;
              broadcastIntent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME", filename);
              sendBroadcast(broadcastIntent);
            }
          } else {
            // No playlist and no cancellation: status still holds what loadPlaylist set, such as
            // STALE or NOT_FOUND, and is sent along with the filename.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev137436.app221868.Radio72666.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(broadcastIntent);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename,null);
        }
      } else if ("com.mivorio.dev137436.app221868.Radio72666.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = null;
        // A local copy, so a concurrent setCurrentPlaylist cannot swap the playlist partway
        // through the expansion.
        Playlist workingCurrentPlaylist = currentPlaylist;
        if (workingCurrentPlaylist != null) {
          String workingCurrentPlaylistId = workingCurrentPlaylist.id;
          int filesResId = intent.getIntExtra(
              "com.mivorio.dev137436.app221868.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra(
              "com.mivorio.dev137436.app221868.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra(
              "com.mivorio.dev137436.app221868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra(
              "com.mivorio.dev137436.app221868.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME");
          // Saving follows only when the extra is true and the filename is not empty; a null
          // filename passes this test, and savePlaylist then reports ERROR_SAVING.
          boolean saveAfterExpanding = !"".equals(filename) && intent
              .getBooleanExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          // If the user has cancelled loading, just stop
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null,workingCurrentPlaylist.id);
            return;
          } else if (workingCurrentPlaylist != null) {
            Resources resources = getResources();
            if (resources != null) {
              // The builder is seeded with the current playlist's id and name; below it also gets
              // its author, link, description and image URL before the four resource arrays go
              // through addTracks.
              playlistExpander = new Playlist.PlaylistBuilder(workingCurrentPlaylist.id,
                  workingCurrentPlaylist.name);
              if (playlistExpander != null) {
                String[] files = resources
                    .getStringArray(filesResId);
                String[] titles = resources
                    .getStringArray(titlesResId);
                String[] descriptions = resources
                    .getStringArray(descriptionsResId);
                String[] trackTypes = resources
                    .getStringArray(trackTypesResId);
                Playlist.PlaylistBuilder expander = playlistExpander;
                expander.author = workingCurrentPlaylist.author;
                expander.link = workingCurrentPlaylist.link;
                expander.description = workingCurrentPlaylist.description;
                expander.imageUrl = workingCurrentPlaylist.imageUrl;
                playlist = expander
                  .addTracks(files,titles,descriptions,trackTypes)
                  .build();
              }
            }
          }
          // A cancel that reached the builder during the build wins over a built playlist.
          if (playlistExpander != null && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null,workingCurrentPlaylistId);
          } else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            if (playlist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.mivorio.dev137436.app221868.Radio72666.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The shared playlist is replaced before its id is broadcast; the optional save
              // afterwards sends its own SAVED or error broadcast.
              currentPlaylist = playlist;
              broadcastIntent.putExtra(
                  "com.mivorio.dev137436.app221868.PlaylistManager.extra.PLAYLIST_ID", 
                  playlist.id);
              sendBroadcast(broadcastIntent);
            }
            if (saveAfterExpanding) {
              savePlaylist(playlist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null,workingCurrentPlaylistId);
          }
        } else {
          // With no current playlist to expand, neither a filename nor an id is known for the
          // error broadcast.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null,null);
        }
      } else if ("com.mivorio.dev137436.app221868.Radio72666.PlaylistManager.action.SAVE".equals(action)) {
        // Status is set before savePlaylist checks its input, so a missing playlist or filename
        // goes from SAVING to ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist,intent.getStringExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME"));
      } else if ("com.mivorio.dev137436.app221868.Radio72666.PlaylistManager.action.CANCEL".equals(action)){
        // Cancelling is handled in onStartCommand()
      }
    }
  }
  
  // ----------------------------------------------------------- Private methods
  
  private Playlist loadPlaylist(final String fileName, final long maxAge) {
    // Reads the file's header first and reads the whole playlist only when the header's
    // createdTime falls within maxAge, setting STALE, FRESH, NOT_FOUND or ERROR_LOADING along the
    // way. Only the fresh branch can return a playlist; every other path returns null. The loader
    // is kept in playlistLoader so a cancel on the main thread can mark it.
    Playlist playlist = null;
    playlistLoader = new Playlist.PlaylistLoader();
    if (playlistLoader != null) {
      try {
        // Taken before the header is read, so the time spent reading does not add to the age.
        final long now = System.currentTimeMillis();
        playlistLoader.readHeader(this, fileName);
        // A header read that ended cancelled or failed leaves status at LOADING and returns null.
        if (!(playlistLoader.isCancelled() || playlistLoader.isFailed())) {
          long age = (now - playlistLoader.createdTime);
          // With maxAge 86,400,000, a header 90,000,000 ms old is STALE. A createdTime in the
          // future gives a negative age and is also STALE.
          if (maxAge > 0 && (age < 0 || age > maxAge)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = playlistLoader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
      } catch (FileNotFoundException e) {
        // FileNotFoundException is a subclass of IOException, so it must be caught first to report
        // NOT_FOUND rather than ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  /**
   * Writes the playlist through a loader built around it and broadcasts PLAYLIST_SAVED with the
   * filename. A null playlist, a null or empty filename, or an IOException all fall through to
   * ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(final Playlist playlist, final String fileName) {
    if (playlist != null && (fileName != null && !"".equals(fileName))) {
      setStatus(PlaylistStatus.SAVING);
      // Storing the saving loader in the shared field lets onDestroy find it, and onDestroy skips
      // cancelling while status is SAVING.
      playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (playlistLoader == null) {
        return;
      }
      try {
        playlistLoader.writePlaylist(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev137436.app221868.Radio72666.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME", fileName);
        sendBroadcast(broadcastIntent);
        // Returning here skips the error path below, which every other way out of the if reaches.
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName,null);
  }
  
  /**
   * commit writes synchronously, so getStatus callers see the new status before any broadcast sent
   * after this call.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app221868.Radio72666.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * Carries the current status name so receivers can tell why the work failed, plus the filename
   * and playlist id only when they are known.
   */
  private void broadcastError(final String filename, final String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.mivorio.dev137436.app221868.Radio72666.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.STATUS", status.name());   
    if (filename != null) {
      broadcastIntent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    sendBroadcast(broadcastIntent);
  }
}
