/*
 * Shows a fixed radio playlist built from resource arrays, plays it through a bound AudioService
 * and keeps per-track cache state in step with a bound AudioCacheService. When
 * Playlist.isExpandable holds, Radio28406_PlaylistManager loads, expands and saves the list, and
 * its broadcasts reach PlaylistManagerReceiver, which adopts the result through
 * syncServicePlaylist and refreshList. onStart binds both services and registers three receivers,
 * and onStop undoes each step, so the shared service, playlist and audioCacheService fields are
 * checked for null before use. Ringtone actions pass a write-settings step and then a storage
 * permission step before SetRingtoneService starts, and track info is fetched by a task chosen in
 * onPrepareDialog.
 */
package com.mivorio.dev137436.app221868;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio28406 extends MivorioActivity
      implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
   /**
    * Ringtone kinds passed to SetRingtoneService and to ringtoneTypeName. The values 1, 2 and 4
    * are the only ones ringtoneTypeName accepts; any other value makes it throw
    * IllegalArgumentException.
    */
   private static final int RINGTONE_TYPE_ANY = 1;
   private static final int RINGTONE_TYPE_NOTIFICATION = 2;
   private static final int RINGTONE_TYPE_ALARM = 4;

   /**
    * Storage-permission request codes, one per ringtone kind. They travel through
    * pendingRequestCode and come back in onRequestPermissionsResult, where 1 maps to
    * RINGTONE_TYPE_ANY, 2 to RINGTONE_TYPE_NOTIFICATION and 3 to RINGTONE_TYPE_ALARM.
    */
   private static final int REQUEST_RINGTONE_PERMISSION = 1;
   private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
   private static final int REQUEST_ALARM_PERMISSION = 3;

   /**
    * Request code for the system write-settings screen, matched in onActivityResult. It differs
    * from the storage codes 1 to 3, which keeps the two permission steps apart.
    */
   private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

   /**
    * Context menu group ids. onContextMenuCreated adds each entry with one of these as its group
    * and the list position as its item id, and onContextItemSelected switches on the group and
    * reads the position back from the item id. Group 15 is handled there as a second play entry.
    */
   private static final int CONTEXT_RINGTONE = 1;
   private static final int CONTEXT_NOTIFICATION = 2;
   private static final int CONTEXT_ALARM = 3;
   private static final int CONTEXT_SHARE = 4;
   private static final int CONTEXT_SHOW_TRACK_INFO = 6;
   private static final int CONTEXT_ADD_TO_MY_DOWNLOADS = 11;
   private static final int CONTEXT_DOWNLOAD = 12;
   private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
   private static final int CONTEXT_PLAY = 14;
   private static final int CONTEXT_PAUSE = 16;
   private static final int CONTEXT_STOP = 17;
   private static final int CONTEXT_RESET = 18;
   private static final int CONTEXT_REMOVE_FROM_MY_DOWNLOADS = 19;

   /**
    * Ids of the managed dialogs that are built in onCreateDialog and filled in onPrepareDialog
    * each time showDialog is called.
    */
   private static final int DIALOG_TRACK_INFO = 2;
   private static final int DIALOG_PROGRESS = 3;

   /**
    * Keys under which onSaveInstanceState stores the track info fields, the dialog and menu flags
    * and the status text, which onCreate reads back after a configuration change.
    */
   private static final String BUNDLE_KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
   private static final String LAST_BAD_HTML = "LastBad7Html";
   private static final String BUNDLE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
   private static final String BUNDLE_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
   private static final String BUNDLE_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
   private static final String BUNDLE_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
   private static final String BUNDLE_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
   private static final String BUNDLE_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
   private static final String BUNDLE_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
   private static final String BUNDLE_KEY_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
   private static final String BUNDLE_KEY_STATUS_TEXT = "StatusText";
   private static final String BUNDLE_KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
   private static final String BUNDLE_KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
   private static final String BUNDLE_KEY_EXPAND_MODE = "PlaylistIsExpandable";

   /**
    * File name the playlist manager reads and writes. The same name goes with every load, expand
    * and save request, so all three work on one stored copy.
    */
   private static final String PLAYLIST_FILENAME = "Radio28406_playlist.json";

   /**
    * Actions that select what Radio28406_PlaylistManager does with an intent started by
    * loadPlaylist, loadExpandedPlaylist or savePlaylist.
    */
   private static final String PLAYLIST_ACTION_LOAD = "com.mivorio.dev137436.app221868.Radio28406.PlaylistManager.action.LOAD";
   private static final String PLAYLIST_ACTION_EXPAND = "com.mivorio.dev137436.app221868.Radio28406.PlaylistManager.action.EXPAND";
   private static final String PLAYLIST_ACTION_SAVE = "com.mivorio.dev137436.app221868.Radio28406.PlaylistManager.action.SAVE";

   /**
    * Broadcasts the manager sends back. onStart registers all five for PlaylistManagerReceiver and
    * onStop unregisters them.
    */
   private static final String PLAYLIST_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev137436.app221868.Radio28406.PlaylistManager.broadcast.PLAYLIST_LOADED";
   private static final String PLAYLIST_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev137436.app221868.Radio28406.PlaylistManager.broadcast.PLAYLIST_SAVED";
   private static final String PLAYLIST_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev137436.app221868.Radio28406.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   private static final String PLAYLIST_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev137436.app221868.Radio28406.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   private static final String PLAYLIST_BROADCAST_ERROR = "com.mivorio.dev137436.app221868.Radio28406.PlaylistManager.broadcast.ERROR";

   /**
    * Extra of the ERROR broadcast that carries a PlaylistStatus name, turned back into the enum
    * with valueOf.
    */
   private static final String PLAYLIST_RESULT = "com.mivorio.dev137436.app221868.PlaylistManager.extra.STATUS";

   private static boolean firstLaunch = true;
   /**
    * Shared by all instances of the activity; isParentReachable asks it whether the parent screen
    * can be reached.
    */
   private static MivorioActivity.ActivityParentChecker parentChecker = new MivorioActivity.ActivityParentChecker();

   private int toolbarColor;
   private String statusText;
   /**
    * Set from the binder in onServiceConnected and cleared only in onDestroy, so after onStop it
    * still refers to the last connected service. Each use checks it for null because the binder's
    * reference can yield null.
    */
   private AudioService service;
   private AudioServiceReceiver audioReceiver;
   /**
    * True from a cache connection until its disconnection or onStop's unbind; onStart binds the
    * cache service only while it is false.
    */
   private boolean cacheBound;
   private AudioCacheService audioCacheService;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   /**
    * At most one sync runs at a time: startCacheSyncTask cancels the previous task before starting
    * a new one, and onStop cancels and clears it.
    */
   private CacheSyncTask cacheSyncTask;
   /**
    * Content view of the track info dialog, inflated once in onCreateDialog. onPrepareDialog fills
    * it and onSaveInstanceState reads its scroll offset.
    */
   private View trackInfoView;
   /**
    * Text shown in the track info dialog. These fields are saved and restored through the bundle
    * keys, so the dialog can be filled again after rotation; trackInfoScrollY holds the vertical
    * scroll offset of the description.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose track info is being fetched. onPrepareDialog starts a fetch for it when the
    * progress dialog is shown; showTrackInfo and cancelling the progress dialog clear it; and
    * onSaveInstanceState stores it so it survives a configuration change.
    */
   AudioItem pendingItem;
   /**
    * Running fetch for pendingItem. It is cancelled when the progress dialog is cancelled and in
    * onDestroy, and cleared once results reach showTrackInfo.
    */
   Cancelable trackInfoTask;
   /**
    * Uri for which the stream metadata fetch is skipped: isNewHtml returns false for it, and
    * onPrepareDialog then shows empty metadata at once. It is saved in the bundle, and volatile
    * makes a write from another thread visible to the UI thread.
    */
   volatile String lastBadHtml;
   /**
    * True when the playlist comes from the manager rather than straight from the resource arrays.
    * It decides whether the refresh action appears, whether onRestart reloads and whether onStop
    * saves.
    */
   private boolean playlistExpandable;
   /**
    * Starts false in onCreate. onServiceConnected or refreshList consumes it and resets it,
    * whichever first runs with both a playlist and a service.
    */
   private boolean pendingAutoPlay;
   /**
    * True from onRetainCustomNonConfigurationInstance until the next onPause.
    */
   private boolean retainingInstance;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * Refresh menu item, held only while the options menu includes it. It is null before the menu
    * exists and whenever needRefreshAction is false.
    */
   private MenuItem refreshMenuItem;
   /**
    * Holds a request to show refresh progress that came before refreshMenuItem existed.
    * onCreateOptionsMenu replays it, and it is saved across rotation.
    */
   private boolean progressWhenReady;
   /**
    * Whether the options menu keeps the refresh item; it is set true only for an expandable
    * playlist.
    */
   private boolean needRefreshAction;
   /**
    * True while the track info dialog is meant to be visible. OK and cancel on that dialog reset
    * it, and onCreate uses it to pass a zero maximum age to loadPlaylist.
    */
   boolean showingTrackInfo;
   private Playlist playlist;
   private PlaylistCache playlistHolder;
   private SeekBar seekBar;
   private TextView timeView;
   private TextView titleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;
   /**
    * -1 means the theme color has not been resolved yet; onCreate then asks ColorUtils for it, and
    * share text falls back to its label.
    */
   int themeColor = -1;
   /**
    * Permission request waiting for a later callback: the request code and the list position of
    * the item. Both are -1 when nothing is pending, and they are always set and cleared together.
    */
   private int pendingRequestCode = -1;
   private int pendingItemIndex = -1;
   /**
    * Refreshed from PodcastPreferences in every onStart.
    */
   private PlayerMode playerMode = PlayerMode.STREAM;
   private Toast statusToast = null;
   /**
    * Colors applied to the controls. applyColors replaces these initial values, and a value stays
    * as it is when the toolbar theme cannot be resolved.
    */
   private int currentTextColor = -536870913;
   private int currentTintColor = -536870913;
   /**
    * serviceBound is set by onServiceConnected, and serviceBinding marks a bind request still in
    * flight, so onStart and playTrack do not bind twice. onStop clears both after unbinding.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;
   private boolean ringtoneAllowed = false;
   private boolean notificationAllowed = false;
   private boolean alarmAllowed = false;
   private boolean shareAllowed = false;
   private boolean shareEnabled = false;
   /**
    * Flips on each progressBlinker tick.
    */
   private boolean blinkVisible = false;
   /**
    * Created with the looper of the thread that builds the activity, so the runnables posted by
    * showTrackInfo and onPrepareDialog run on the UI thread.
    */
   private final Handler handler = new Handler();
   /**
    * Display rotation read in onCreate.
    */
   private int displayRotation = -1;

   /**
    * Runs when the audio service binds. It refreshes the controls, restarts the pause blinker and
    * reconciles the playlists. If the service already holds a non-empty list that isSameAs this
    * activity's, the activity adopts the service's instance; if the service holds none or an empty
    * one, it receives this activity's list. A non-empty unrelated list in the service is left
    * alone. A pending autoplay then starts track 0.
    */
   private ServiceConnection audioConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(final ComponentName className, final IBinder binder) {
         // The binder is the app's ServiceBinder. Its reference may give null, so service is
         // checked for null below even though serviceBound becomes true.
         service = (AudioService) ((ServiceBinder) binder).reference.get();
         serviceBound = true;
         isLiveRadio();
         updatePlaybackState();
         // A service that is already paused on this playlist gets the blinking time display at
         // once, just as a Paused broadcast would start it.
         if (service != null && isPlayingThisPlaylist() && service.getState() == AudioService.PlaybackState.Paused) {
            if (progressBlinker != null) {
               progressBlinker.start();
            }
         }
         if (playlist != null && service != null) {
            Playlist servicePlaylist;

            servicePlaylist = service.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
               // Once the service's object replaces this activity's, index changes made on either
               // side are visible to both, and the adapter is pointed at that same object.
               if (playlist.isSameAs(servicePlaylist)) {
                  playlist = servicePlaylist;
                  service.playerType = 3;
                  service.setAutoStart(isCachingEnabled());
                  isCachingEnabled();
                  PlaylistAdapter adapter;
                  adapter = (PlaylistAdapter) recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            }
            else {
               service.setPlaylist(playlist);
               service.playerType = 3;
               service.setAutoStart(isCachingEnabled());
            }
            isCachingEnabled();

            // pendingAutoPlay asks for the first track to start once the service connection exists.
            if (pendingAutoPlay) {
               playTrack(0);
               pendingAutoPlay = false;
            }
         }
      }

      @Override
      public final void onServiceDisconnected(final ComponentName componentName) {
         serviceBound = false;
      }
   };

   /**
    * Runs when the cache service binds. The cache file is selected before the sync starts, so the
    * sync works against that file; on disconnection playlistHolder is dropped.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(final ComponentName className, final IBinder binder) {
         audioCacheService = (AudioCacheService) ((ServiceBinder) binder).reference.get();
         cacheBound = true;
         if (audioCacheService != null) {
            audioCacheService.selectFile("Radio28406_cache.dat");
         }
         startCacheSyncTask();
         isCachingEnabled();
      }

      @Override
      public final void onServiceDisconnected(final ComponentName componentName) {
         cacheBound = false;
         playlistHolder = null;
         isCachingEnabled();
      }
   };

   // Blinks the elapsed time while playback is paused.
   private PeriodicTimer progressBlinker = new PeriodicTimer(new Runnable() {
      @Override
      public final void run() {
         if (timeView != null) {
            if (blinkVisible) {
               timeView.setVisibility(View.VISIBLE);
            }
            else {
               timeView.setVisibility(View.INVISIBLE);
            }
            // Example: with blinkVisible false, the first tick hides the time and sets the flag
            // true, and the next tick shows it, so the time flashes at the timer's period.
            blinkVisible = !blinkVisible;
         }
      }
   });

   /**
    * Polls the position once a second. It reschedules itself only while service.isPlaying() holds,
    * so pausing or stopping ends the loop on its own, and updatePlaybackState starts it again.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
         if (service != null) {
            if (seekBar != null) {
               int position;

               position = service.getPosition();
               // A position of -1 means none. The seek bar still receives it, while the text shows
               // 0:00.
               if (position != -1) {
                  seekBar.setProgress(position);
                  setTimeText(TimeFormatter.format(position));
               }
               else {
                  seekBar.setProgress(position);
                  setTimeText("0:00");
               }
               if (service.isPlaying()) {
                  seekBar.postDelayed(this, 1000);
               }
            }
            else {
               // Without a seek bar, only the time text changes and the next tick is posted on
               // timeView.
               isLiveRadio();
               int position;
               position = service.getPosition();
               if (position != -1) {
                  setTimeText(TimeFormatter.format(position));
               }
               else {
                  setTimeText("0:00");
               }
               if (service.isPlaying()) {
                  timeView.postDelayed(this, 1000);
               }
            }
         }
      }
   };

   // Fixed capabilities of this player type.
   private static boolean supportsSeeking() {
      return false;
   }

   private static boolean isLiveRadio() {
      return true;
   }

   private static boolean showsNowPlayingText() {
      return true;
   }

   private static boolean isCachingEnabled() {
      return false;
   }

   /**
    * Repeat mode forced onto every playlist adopted from the manager's LOADED and EXPANDED
    * broadcasts.
    */
   private static Playlist.RepeatMode defaultRepeatMode() {
      return Playlist.RepeatMode.OFF;
   }

   /**
    * Builds the share text for an item, wrapped in the listening_to string. With a title, the
    * result is the title, then a parenthesised list of whichever of artist, album and year are
    * non-empty, then the uri for URL items. Without a title it is just the uri. Example: title
    * Morning, artist Ann, no album and year 1999 give "Morning (Ann, 1999)". A null item yields
    * the format with an empty argument.
    */
   private String describeItem(final AudioItem item) {
      String desc = "";
      if (item != null) {
         String title = item.title;
         if (title == null || title.length() <= 0) {
            String location = item.uri;
            if (location != null && location.length() > 0) {
               desc = item.uri;
            }
         }
         else {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean haveArtist, haveAlbum, haveYear;
            haveArtist = artist != null && artist.length() > 0;
            haveAlbum = album != null && album.length() > 0;
            haveYear = year != null && year.length() > 0;
            desc = title;
            // The order is always artist, album, year, and a missing leading part moves the next
            // one to the front, so album and year alone give "(Album, 1999)".
            if (haveArtist || haveAlbum || haveYear) {
               desc += " (";
               if (haveArtist) {
                  desc += artist;
                  if (haveAlbum) {
                     desc += ", " + album;
                  }
                  if (haveYear) {
                     desc += ", " + year;
                  }
               }
               else if (haveAlbum) {
                  desc += album;
                  if (haveYear) {
                     desc += ", " + year;
                  }
               }
               else if (haveYear) {
                  desc += year;
               }
               desc += ")";
            }
            // Only URL items add the uri after the title block, separated by one space.
            if (item.isUrl()) {
               if (desc.length() > 0) {
                  desc += " ";
               }
               desc += item.uri;
            }
         }
      }
      desc = getString(R.string.listening_to, desc);
      return desc;
   }

   /**
    * Records the request so the permission callbacks can finish it, then checks
    * WRITE_EXTERNAL_STORAGE. If it is already granted, setRingtone runs at once and the pending
    * fields are cleared. If not, either a rationale dialog whose OK asks the system or a direct
    * request follows, and the answer arrives in onRequestPermissionsResult. Declining or
    * cancelling the rationale dialog clears the pending fields.
    */
   private void requestStoragePermission(final int requestCode, final int item) {
      pendingRequestCode = requestCode;
      pendingItemIndex = item;
      if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
               Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(final DialogInterface dialog, final int which) {
                  switch (which) {
                     case DialogInterface.BUTTON_POSITIVE: {
                        ActivityCompat.requestPermissions(Radio28406.this,
                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                              pendingRequestCode);
                        break;
                     }

                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(final DialogInterface dialog) {
                  pendingRequestCode = -1;
                  pendingItemIndex = -1;
               }
            });
         }
         else {
            ActivityCompat.requestPermissions(this,
                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  requestCode);
         }
      }
      else {
         // Maps the request code onto its ringtone kind. An unknown code sets nothing but still
         // clears the pending fields below.
         switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSION:
               setRingtone(item, RINGTONE_TYPE_ANY);
               break;

            case REQUEST_NOTIFICATION_PERMISSION:
               setRingtone(item, RINGTONE_TYPE_NOTIFICATION);
               break;

            case REQUEST_ALARM_PERMISSION:
               setRingtone(item, RINGTONE_TYPE_ALARM);
               break;
         }
         pendingRequestCode = -1;
         pendingItemIndex = -1;
      }
   }

   /**
    * Asks the manager to read the stored playlist file, passing a maximum age in milliseconds. The
    * outcome is a LOADED or NOT_LOADED broadcast, on which PlaylistManagerReceiver adopts the
    * loaded list or falls back to loadExpandedPlaylist.
    */
   private void loadPlaylist(final long maxAgeMills) {
      Intent intent;

      intent = new Intent(PLAYLIST_ACTION_LOAD, null, this, Radio28406_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMills);
      startService(intent);
   }

   /**
    * Finishes a track info fetch. The task and pendingItem are cleared at once, and the dialog
    * work is posted to the handler so it runs on the UI thread. There the progress dialog is
    * removed, the fields are filled from the item and metadata, the scroll is reset to the top and
    * the info dialog is shown.
    */
   void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata) {
      trackInfoTask = null;
      pendingItem = null;
      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public final void run() {
               // removeDialog discards the progress dialog instance, so the next
               // showDialog(DIALOG_PROGRESS) builds a fresh one.
               removeDialog(DIALOG_PROGRESS);
               setStreamTrackInfo(item, metadata);
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(DIALOG_TRACK_INFO);
               isNewHtml(item.uri);
            }
         });
      }
   }

   /**
    * Sets the mode on the activity's playlist and on the service's, which may be one object, then
    * stores its name under PLAYLIST_MODE in the preference file named after AudioActivity. commit
    * writes synchronously. A null or empty message shows no toast; the options menu passes null
    * and so changes the mode without a toast.
    */
   private void setPlaylistMode(final Playlist.PlaylistMode newMode, final String statusMessage) {
      if (playlist != null) {
         playlist.playlistMode = newMode;
      }
      Playlist servicePlaylist = service != null ? service.getPlaylist() : null;
      if (servicePlaylist != null) {
         servicePlaylist.playlistMode = newMode;
      }
      SharedPreferences prefs;
      prefs = getSharedPreferences("com.mivorio.dev137436.app221868.AudioActivity", MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", newMode.name());
            editor.commit();
         }
      }
      if (statusMessage != null && statusMessage.length() > 0) {
         showToast(statusMessage);
      }
   }

   /**
    * Same pattern as setPlaylistMode, for the repeat mode: the service is told through
    * setRepeatMode, the activity's playlist field is set directly, and the name is stored under
    * REPEAT_MODE.
    */
   private void setRepeatMode(final Playlist.RepeatMode newMode, final String statusMessage) {
      SharedPreferences prefs;
      if (service != null) {
         service.setRepeatMode(newMode);
      }
      if (playlist != null) {
         playlist.repeatMode = newMode;
      }
      prefs = getSharedPreferences("com.mivorio.dev137436.app221868.AudioActivity", MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor;
         editor = prefs.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", newMode.name());
            editor.commit();
         }
      }
      if (statusMessage != null && statusMessage.length() > 0) {
         showToast(statusMessage);
      }
   }

   /**
    * The stream title, when present, goes after the item title with a blank line between. Metadata
    * that is null or equal to ShoutcastInfo.empty() leaves only the item title and an empty
    * status block. Artist, album and year are always cleared because streams do not supply them.
    */
   private void setStreamTrackInfo(final AudioItem item, final ShoutcastInfo metadata) {
      if (metadata != null && metadata != ShoutcastInfo.empty()) {
         // The platform line separator is used both for the blank line after the item title and
         // between the status lines.
         String separator = System.getProperty("line.separator");
         if (metadata.getSongTitle().length() > 0) {
            trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
         }
         else {
            trackInfoTitle = item.title;
         }
         // Five lines with no trailing separator: online or offline (status 0 means offline),
         // current with unique listeners, peak listeners, maximum listeners and bitrate.
         trackInfoShoutcast = new StringBuilder()
               .append(metadata.status != 0
                     ? getString(R.string.metadata_status_online)
                     : getString(R.string.metadata_status_offline))
               .append(separator)
               .append(getString(R.string.metadata_current_listeners,
                     Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
               .append(separator)
               .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
               .append(separator)
               .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
               .append(separator)
               .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
               .toString();
      }
      else {
         trackInfoTitle = item.title;
         trackInfoShoutcast = "";
      }
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.description;
   }

   /**
    * The same listener serves OK and Cancel, so callers tell them apart by the which argument.
    * Dismissing with back or a tap outside the dialog goes to cancelListener instead.
    */
   private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener,
         final DialogInterface.OnCancelListener cancelListener) {
      AlertDialog.Builder builder;

      builder = new AlertDialog.Builder(this);

      builder.setMessage(message);
      builder.setPositiveButton(android.R.string.ok, listener);
      builder.setNegativeButton(android.R.string.cancel, listener);
      builder.setOnCancelListener(cancelListener);
      builder.create().show();
   }

   /**
    * Shows the pause button only while playing this activity's playlist, and the play button
    * otherwise, so exactly one of them is visible. The buttons are looked up once and cached.
    */
   private void updateControls(final boolean isPlaying) {
      boolean showingPauseButton;
      showingPauseButton = isPlaying && isPlayingThisPlaylist();
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         if (showingPauseButton) {
            playButton.setVisibility(View.GONE);
         }
         else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (showingPauseButton) {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * True for a non-null url that differs from lastBadHtml. A null url is never new, and while
    * lastBadHtml is null every non-null url is new.
    */
   private boolean isNewHtml(final String url) {
      return url != null && !url.equals(lastBadHtml);
   }

   /**
    * Records the request, then asks in a confirm dialog whether to open the system write-settings
    * screen. OK opens it for this package with REQUEST_WRITE_SETTINGS_PERMISSION, and
    * onActivityResult goes on to the storage step. Cancel or dismissal clears the pending fields.
    */
   private void requestWriteSettings(final int requestCode, final int item) {
      pendingRequestCode = requestCode;
      pendingItemIndex = item;
      showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(final DialogInterface dialog, final int which) {
            switch (which) {
               case DialogInterface.BUTTON_POSITIVE: {
                  Intent settings;
                  settings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  // The package: uri opens the screen on this app's own entry.
                  settings.setData(Uri.parse("package:com.mivorio.dev137436.app221868"));
                  startActivityForResult(settings, REQUEST_WRITE_SETTINGS_PERMISSION);
                  break;
               }

               case DialogInterface.BUTTON_NEGATIVE:
               default:
                  pendingRequestCode = -1;
                  pendingItemIndex = -1;
                  break;
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(final DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingItemIndex = -1;
         }
      });
   }

   // Hands the given playlist to the service, keeping the service's current track where it matches.
   private void syncServicePlaylist(final Playlist newPlaylist) {
      // Nothing happens without a service or a new list.
      if (service != null && newPlaylist != null) {
         Playlist servicePlaylist = service.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.verify();
            // When the service's list already matches the activity's, index recovery is skipped
            // and only the state is copied. Otherwise, a service list that is not the same
            // playlist as the new one ends the method and leaves the service on its own list.
            if (!servicePlaylist.matches(playlist)) {
               if (!servicePlaylist.isSameAs(newPlaylist)) {
                  return;
               }
               int currIndex;

               // The service list's current index is kept when its item equals the service's
               // current item. If not, the current item is looked up in the new list, first as an
               // item and then by uri. Example: if that index no longer points at the playing item
               // and the item sits at index 5 in the new list, indexOfItem returns 5, which
               // becomes the new list's current index.
               currIndex = servicePlaylist.getCurrentIndex();
               if (currIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currIndex), service.getCurrentItem())) {
                  AudioItem currItem = service.getCurrentItem();
                  if (currItem != null) {
                     currIndex = newPlaylist.indexOfItem(currItem);
                     if (currIndex == -1) {
                        currIndex = newPlaylist.indexOfUri(currItem.uri);
                     }
                  }
                  else {
                     currIndex = -1;
                  }
               }
               // An index of -1 or out of range leaves the new list's current index as it was.
               if (newPlaylist.isValidIndex(currIndex)) {
                  newPlaylist.setCurrentIndex(currIndex);
               }
            }
            // Copying the service state lets views that read the new list see the service's
            // playback state.
            newPlaylist.state = service.getState();
         }
         // Also reached when the service had no list; the service then plays from the new object
         // with player type 3.
         service.setPlaylist(newPlaylist);
         service.playerType = 3;
      }
   }

   /**
    * One Toast is created lazily and reused, with its text replaced on each call. Null or empty
    * messages show nothing.
    */
   private void showToast(final String statusMessage) {
      if (statusMessage != null && statusMessage.length() > 0) {
         if (statusToast == null) {
            statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (statusToast != null) {
            statusToast.setText(statusMessage);
            statusToast.show();
         }
      }
   }

   /**
    * Sets text and icon colors. A textColor of -1 means the text color is taken from the toolbar
    * theme, and if that theme cannot be resolved the previous color stays. The tint is the theme's
    * highlight for that text color, or the text color itself without a theme. Icons get the text
    * color through a SRC_IN filter, which recolours their opaque pixels.
    */
   private void applyColors(final int textColor) {
      if (textColor == -1) {
         int theme;
         theme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
         if (theme != 0) {
            currentTextColor = ThemeUtils.getTextColor(ThemeUtils.loadTheme(this, theme));
         }
      }
      else {
         currentTextColor = textColor;
      }
      currentTintColor = currentTextColor;
      int theme;
      theme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
      if (theme != 0) {
         currentTintColor = ThemeUtils.getHighlightColor(ThemeUtils.loadTheme(this, theme), currentTextColor);
      }
      ImageView view;
      view = (ImageView)findViewById(R.id.play);
      if (view != null) {
         view.setColorFilter(currentTextColor, PorterDuff.Mode.SRC_IN);
      }
      view = (ImageView)findViewById(R.id.pause);
      if (view != null) {
         view.setColorFilter(currentTextColor, PorterDuff.Mode.SRC_IN);
      }
      TextView textView;
      textView = (TextView)findViewById(R.id.track_title);
      if (textView != null) {
         textView.setTextColor(currentTextColor);
      }
      textView = (TextView)findViewById(R.id.time_current);
      if (textView != null) {
         textView.setTextColor(currentTextColor);
      }
      view = (ImageView)findViewById(R.id.stop);
      if (view != null) {
         view.setColorFilter(currentTextColor, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Sets a playlist item as ringtone, notification or alarm sound by starting SetRingtoneService
    * with the item, the playlist folder and the kind. A toast refuses the request when external
    * storage is not mounted, there is no playlist, the index is invalid or the item is a live
    * stream. A device without telephony can still set notification and alarm sounds, but not a
    * ringtone.
    */
   private void setRingtone(final int thisTrackIndex, final int ringtoneType) {
      AudioItem thisItem;

      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
         if (playlist != null) {
            thisItem = null;
            if (playlist.isValidIndex(thisTrackIndex)) {
               thisItem = playlist.getItem(thisTrackIndex);
            }
            if (thisItem != null) {
               if (thisItem.type.isLive()) {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
               }
               else if (hasTelephony() || ringtoneType != RINGTONE_TYPE_ANY) {
                  Intent intent;
                  intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.mivorio.dev137436.app221868.SetRingtoneService.AUDIO_ITEM", thisItem);
                  intent.putExtra("com.mivorio.dev137436.app221868.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                  intent.putExtra("com.mivorio.dev137436.app221868.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                  startService(intent);
               }
               else {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               }
            }
            else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         }
         else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
               Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Looks the time view up once and caches it; onStop does not clear it.
    */
   private void setTimeText(final String text) {
      if (timeView == null) {
         timeView = (TextView) findViewById(R.id.time_current);
      }
      if (timeView != null) {
         timeView.setText(text);
      }
   }

   /**
    * Plays a list position. The playlist index is set first, so the service, given this same
    * object, starts there. The item comes from the adapter, so without an adapter, an item or a
    * service only the index changes. The play intent carries TRACK_INDEX. If the service is not
    * yet bound, the same intent is used to bind and onServiceConnected updates the controls;
    * otherwise updatePlaybackState runs at once.
    */
   private void playTrack(int trackIndex) {
      if (playlist != null) {
         playlist.setCurrentIndex(trackIndex);
      }
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
      if (item != null && service != null) {
         service.setPlaylist(playlist);
         service.playerType = 3;
         service.setAutoStart(false);
         Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
         intent.putExtra("com.mivorio.dev137436.app221868.extra.TRACK_INDEX", trackIndex);
         startService(intent);
         // Clearing titleView makes the next updatePlaybackState read the now-playing text again,
         // because that method sets the title only while titleView is null.
         titleView = null;
         if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
         }
         else {
            updatePlaybackState();
         }
      }
   }

   /**
    * statusText keeps the shown text for onSaveInstanceState and for the Stopped and now-playing
    * checks in AudioServiceReceiver. Once the view is found titleView is non-null, so
    * updatePlaybackState no longer overwrites the title until playTrack or onStop clears it.
    */
   private void setTrackTitle(final String titleText) {
      statusText = titleText;
      if (titleView == null) {
         titleView = (TextView) findViewById(R.id.track_title);
      }
      if (titleView != null) {
         titleView.setText(titleText);
      }
   }

   /**
    * Localised name of a ringtone kind for toasts; only the three RINGTONE_TYPE values are
    * accepted.
    */
   private String ringtoneTypeName(int ringtoneType) {
      String result;

      switch (ringtoneType) {
         case RINGTONE_TYPE_ANY:
            result = getString(R.string.ringtone);
            break;
         case RINGTONE_TYPE_NOTIFICATION:
            result = getString(R.string.notification_sound);
            break;
         case RINGTONE_TYPE_ALARM:
            result = getString(R.string.alarm_sound);
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
      return result;
   }

   /**
    * Yields "radio_event".
    */
   private static String getEventName() {
      return "Radio".toLowerCase() + "_event";
   }

   /**
    * The manager receives the builder's playlist through setCurrentPlaylist before the intent
    * starts. The EXPAND action reads it from there, fills it from the resource arrays and saves it
    * afterwards.
    */
   private void loadExpandedPlaylist() {
      Intent intent;

      // The intent is built on the application context.
      intent = new Intent(PLAYLIST_ACTION_EXPAND, null, getApplicationContext(), Radio28406_PlaylistManager.class);
      Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
      playlistBuilder.name = "Radio28406/radio_playlist_221868_137436_28406";
      playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
      playlistBuilder.playlistMode = currentPlaylistMode();
      playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
      playlistBuilder.owner = getClass().getName();
      Radio28406_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
      // The four arrays hold the files, titles, descriptions and track types of the tracks, the
      // same arrays onCreate reads for a non-expandable list.
      intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILES_RES_ID", R.array.Radio28406_track_files);
      intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio28406_track_titles);
      intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio28406_track_descriptions);
      intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio28406_track_types);
      intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      // Refresh progress stays up until PlaylistManagerReceiver gets an EXPANDED broadcast or an
      // ERROR_EXPANDING status.
      showRefreshAction();
   }

   /**
    * Puts the current playlist into the list. The first call creates the adapter with this
    * activity as click and context menu listener, and later calls swap the playlist. The scroll
    * position saved by savePosition is restored, a cache sync starts for the new list, and a
    * pending autoplay is resolved. Nothing happens without a RecyclerView.
    */
   private void refreshList() {
      if (recyclerView != null) {
         if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                  R.layout.audio_list_row_radio28406);
            recyclerView.setAdapter(adapter);
         }
         else {
            PlaylistAdapter adapter;
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
               adapter.setPlaylist(playlist);
            }
         }
         // getPreferences is this activity's own preference file, separate from the AudioActivity
         // file used for the modes.
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            int listIndex;
            // Defaults to 0, the top of the list, before anything has been saved.
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
               layoutManager.scrollToPosition(listIndex);
            }
         }
         startCacheSyncTask();
         if (pendingAutoPlay && playlist != null && service != null) {
            boolean samePlaylist;
            samePlaylist = playlist.isSameAs(service.getPlaylist());
            // A pending autoplay starts track 0 only when the service is stopped, or paused on a
            // different playlist. Other active playback is not interrupted.
            if (service.isStopped() || (service.isPaused() && !samePlaylist)) {
               playTrack(0);
            }
            // The request is dropped even when playback was left alone.
            pendingAutoPlay = false;
         }
      }
   }

   // Brings the cache states in line with the bound cache service, replacing a sync still running.
   private void startCacheSyncTask() {
      // cancel(true) only asks the old task to stop. Its loop checks isCancelled between items,
      // and a cancelled task reports through onCancelled, not onPostExecute.
      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
      }
      cacheSyncTask = new CacheSyncTask();
      // activity must be set before execute because onPreExecute reads the playlist and the
      // services from it.
      cacheSyncTask.activity = this;
      cacheSyncTask.execute();
   }

   /**
    * Prefers the activity's playlist mode, then the service's, then SEQUENTIAL when neither
    * exists.
    */
   private Playlist.PlaylistMode currentPlaylistMode() {
      Playlist.PlaylistMode mode = null;
      if (mode == null) {
         if (playlist != null) {
            mode = playlist.playlistMode;
         }
         else if (service != null) {
            mode = service.getPlaylistMode();
         }
         else {
            mode = Playlist.PlaylistMode.SEQUENTIAL;
         }
      }
      return mode;
   }

   /**
    * Stores the first fully visible row, the playlist state and the playlist's current index in
    * this activity's preferences. NO_POSITION, for example with an empty list or no fully visible
    * row, is stored as 0. Called from onPause and before a refresh.
    */
   private void savePosition() {
      if (layoutManager != null) {
         int index;
         index = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (index == RecyclerView.NO_POSITION) {
            index = 0;
         }
         SharedPreferences prefs;
         prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor;
            editor = prefs.edit();
            if (editor != null) {
               editor.putInt("listIndex", index);
               if (playlist != null) {
                  editor.putString("playerState", playlist.state.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   /**
    * True only when the service's playlist isSameAs the activity's; most controls and broadcasts
    * act only in that case.
    */
   private boolean isPlayingThisPlaylist() {
      return service != null
            && playlist != null
            && playlist.isSameAs(service.getPlaylist());
   }

   /**
    * Before API 23 (M), apps get write-settings access without a runtime step, so true is returned
    * there.
    */
   private boolean canWriteSettings() {
      boolean result;

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         result = Settings.System.canWrite(this);
      }
      else {
         result = true;
      }
      return result;
   }

   /**
    * True when the device reports a phone type or has no TelephonyManager at all.
    */
   private boolean hasTelephony() {
      boolean result;

      TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
      result = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

      return result;
   }

   /**
    * Expands the refresh item's action view to show progress. Before the menu exists, the request
    * is kept in progressWhenReady for onCreateOptionsMenu.
    */
   private void showRefreshAction() {
      if (refreshMenuItem != null) {
         MenuItemCompat.expandActionView(refreshMenuItem);
         progressWhenReady = false;
      }
      else {
         progressWhenReady = true;
      }
   }

   /**
    * Collapses the action view if one exists and drops any kept request.
    */
   private void hideRefreshAction() {
      if (refreshMenuItem != null) {
         MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      progressWhenReady = false;
   }

   /**
    * Refreshes the title, time and buttons, only while the service plays this playlist. For an
    * active service the title is read only while titleView is null, the time shows the position or
    * 0:00, and progressUpdater is posted if playing. An inactive service shows 0:00.
    */
   private void updatePlaybackState() {
      if (service != null && isPlayingThisPlaylist()) {
         if (service.isActive()) {
            if (titleView == null) {
               setTrackTitle(service.getNowPlayingText());
            }
            int position;
            position = service.getPosition();
            if (position != -1) {
               setTimeText(TimeFormatter.format(position));
            }
            else {
               setTimeText("0:00");
            }
            if (service.isPlaying() && timeView != null) {
               timeView.postDelayed(progressUpdater, 1000);
            }
         }
         else {
            setTimeText("0:00");
         }
         // The buttons follow isPlaying whether or not the service is active.
         updateControls(service.isPlaying());
      }
   }

   /**
    * The intent carries only the file name; the playlist itself is handed over through
    * setCurrentPlaylist before the service starts.
    */
   private void savePlaylist() {
      Intent intent;

      intent = new Intent(PLAYLIST_ACTION_SAVE, null, this, Radio28406_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      Radio28406_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    */
   @Override
   public void onItemClick(final int position) {
      if (position >= 0) {
         playTrack(position);
         getEventName();
         getActivityTitleForAnalytics();
      }
   }

   /**
    * Builds the row's context menu. Every entry uses the row position as its item id, which
    * onContextItemSelected reads back. Track info is offered only for a present item. The
    * ringtone, notification, alarm and share entries depend on their allowed flags, and ringtone
    * also on telephony.
    */
   @Override
   public void onContextMenuCreated(final ContextMenu menu, final int position) {
      if (playlist != null && playlist.isValidIndex(position)) {
         AudioItem item;
         item = playlist.getItem(position);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_SHOW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
         }
         else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         if (ringtoneAllowed && hasTelephony()) {
            menu.add(CONTEXT_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
         }
         if (notificationAllowed) {
            menu.add(CONTEXT_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
         }
         if (alarmAllowed) {
            menu.add(CONTEXT_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (shareAllowed) {
            menu.add(CONTEXT_SHARE, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Radio28406_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Radio";
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isParentReachable() {
      // Asks the shared parentChecker with the "material" key.
      return parentChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * Return from the system write-settings screen. If the permission is now granted and a request
    * is pending, the storage permission step follows; if it is not granted, the pending request is
    * dropped. Every result is also passed to the superclass.
    */
   @Override
   protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
      if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
         if (canWriteSettings()) {
            if (pendingRequestCode != -1 && pendingItemIndex != -1) {
               requestStoragePermission(pendingRequestCode, pendingItemIndex);
            }
         }
         else {
            pendingRequestCode = -1;
            pendingItemIndex = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   public void onClick(final View view) {
      if (view != null) {
         switch (view.getId()) {
            case R.id.play:
               if (service != null) {
                  Intent intent;
                  // Play hands the activity's playlist to the service and starts it at the
                  // playlist's current index, or at 0 without a playlist.
                  service.setPlaylist(playlist);
                  service.playerType = 3;
                  intent = new Intent(service.getPlayAction(), null, this, service.getClass());
                  intent.putExtra("com.mivorio.dev137436.app221868.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                  intent.putExtra("com.mivorio.dev137436.app221868.extra.PLAYER_TYPE", 3);
                  startService(intent);
                  getEventName();
                  getActivityTitleForAnalytics();
               }
               break;

            case R.id.pause:
               if (service != null) {
                  Intent intent;
                  intent = new Intent(service.getPauseAction(), null, this, service.getClass());
                  startService(intent);
               }
               break;

            case R.id.stop:
               if (service != null) {
                  Intent intent;
                  intent = new Intent(service.getStopAction(), null, this, service.getClass());
                  startService(intent);
               }
               break;

            // With the service on this playlist, the service moves. Otherwise only the playlist
            // cursor moves and the list is redrawn, so a later play starts from there.
            case R.id.prev:
               if (isPlayingThisPlaylist()) {
                  Intent intent = new Intent(service.getPreviousAction(), null, this, service.getClass());
                  startService(intent);
               }
               else if (playlist != null) {
                  playlist.moveToPrevious();
                  RecyclerView.Adapter adapter;
                  adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
               else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               break;

            case R.id.next:
               if (isPlayingThisPlaylist()) {
                  Intent intent = new Intent(service.getNextAction(), null, this, service.getClass());
                  startService(intent);
               }
               else if (playlist != null) {
                  playlist.advance(Playlist.AdvanceType.MANUAL);
                  RecyclerView.Adapter adapter;
                  adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
               else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               break;

            case R.id.indicator_shuffle:
               // Toggles: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL, each
               // with a toast.
               if (currentPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                  setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
               }
               else {
                  setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
               }
               break;

            case R.id.indicator_repeat:
               // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist the mode
               // counts as OFF, so a tap sets ONE_TRACK on the service alone.
               Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
               switch (mode) {
                  case OFF:
                     setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                     break;
                  case ONE_TRACK:
                     setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                     break;
                  case ALL_TRACKS:
                     setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                     break;
                  default:
                     break;
               }
               break;
         }
      }
   }

   /**
    * Dispatches on the group id, with the row position taken from the item id. An id of -1 and
    * unknown groups go to the superclass. Every group handled here returns true even when its
    * action is refused, so no other handler sees the item.
    */
   @Override
   public boolean onContextItemSelected(MenuItem menuItem) {
      boolean result;
      int position;

      position = menuItem.getItemId();

      if (position != -1) {
         switch (menuItem.getGroupId()) {
            // Ringtone, notification and alarm share one path: without write-settings access the
            // system screen comes first, and the storage permission step runs afterwards from
            // onActivityResult.
            case CONTEXT_RINGTONE: {
               if (ringtoneAllowed) {
                  if (canWriteSettings()) {
                     requestStoragePermission(REQUEST_RINGTONE_PERMISSION, position);
                  }
                  else {
                     requestWriteSettings(REQUEST_RINGTONE_PERMISSION, position);
                  }
               }
               result = true;
               break;
            }

            case CONTEXT_NOTIFICATION: {
               if (notificationAllowed) {
                  if (canWriteSettings()) {
                     requestStoragePermission(REQUEST_NOTIFICATION_PERMISSION, position);
                  }
                  else {
                     requestWriteSettings(REQUEST_NOTIFICATION_PERMISSION, position);
                  }
               }
               result = true;
               break;
            }

            case CONTEXT_ALARM: {
               if (alarmAllowed) {
                  if (canWriteSettings()) {
                     requestStoragePermission(REQUEST_ALARM_PERMISSION, position);
                  }
                  else {
                     requestWriteSettings(REQUEST_ALARM_PERMISSION, position);
                  }
               }
               result = true;
               break;
            }

            // Share describes the item and falls back to the theme color label when the text is
            // empty.
            case CONTEXT_SHARE: {
               if (shareAllowed) {
                  Intent intent;
                  if (playlist != null) {
                     // getItem takes the position from the menu item, so a stale position can yield
                     // null. That case is reported with a toast.
                     AudioItem thisItem = playlist.getItem(position);
                     if (thisItem != null) {
                        String message = describeItem(thisItem);
                        if (message.length() == 0) {
                           message = getString(R.string.listening_to, ColorUtils.getLabel(this, themeColor));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, message);
                     }
                     else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        intent = null;
                     }
                  }
                  else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                     intent = null;
                  }
                  if (intent != null) {
                     startActivity(intent);
                  }
               }
               result = true;
               break;
            }

            // The fetch starts when the progress dialog is prepared; pendingItem tells
            // onPrepareDialog what to fetch.
            case CONTEXT_SHOW_TRACK_INFO: {
               if (playlist != null) {
                  AudioItem thisItem;
                  thisItem = playlist.getItem(position);
                  if (thisItem != null) {
                     thisItem.type.isLive();
                     pendingItem = thisItem;
                     showDialog(DIALOG_PROGRESS);
                  }
               }
               result = true;
               break;
            }

            // Adds a downloadable, non-live item to downloads. With the cache service bound the
            // call goes to it directly; otherwise a DOWNLOAD intent starts the service. Here the
            // third argument and the AUTOPLAY extra are true, while plain download passes false
            // for both.
            case CONTEXT_ADD_TO_MY_DOWNLOADS: {
               if (playlist != null) {
                  AudioItem thisItem = playlist.getItem(position);
                  if (thisItem != null && thisItem.isDownloadable() && !thisItem.type.isLive()) {
                     if (audioCacheService != null) {
                        audioCacheService.download(thisItem.uri, false, true);
                     }
                     else {
                        Intent intent;
                        intent = new Intent("com.mivorio.dev137436.app221868.AudioCache.action.DOWNLOAD", null,
                              getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev137436.app221868.extra.FROM_URI", thisItem.uri);
                        intent.putExtra("com.mivorio.dev137436.app221868.extra.AUTOPLAY", true);
                        startService(intent);
                     }
                     getEventName();
                     getActivityTitleForAnalytics();
                  }
               }
               result = true;
               break;
            }

            // Same as adding to downloads, but with false for the third argument and for AUTOPLAY.
            case CONTEXT_DOWNLOAD: {
               if (playlist != null) {
                  AudioItem thisItem = playlist.getItem(position);
                  if (thisItem != null && thisItem.isDownloadable() && !thisItem.type.isLive()) {
                     if (audioCacheService != null) {
                        audioCacheService.download(thisItem.uri, false, false);
                     }
                     else {
                        Intent intent;
                        intent = new Intent("com.mivorio.dev137436.app221868.AudioCache.action.DOWNLOAD", null,
                              getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev137436.app221868.extra.FROM_URI", thisItem.uri);
                        intent.putExtra("com.mivorio.dev137436.app221868.extra.AUTOPLAY", false);
                        startService(intent);
                     }
                  }
               }
               result = true;
               break;
            }

            // Needs the bound cache service; there is no intent fallback.
            case CONTEXT_CANCEL_DOWNLOAD: {
               if (playlist != null && audioCacheService != null) {
                  AudioItem thisItem = playlist.getItem(position);
                  if (thisItem != null) {
                     audioCacheService.cancelDownload(thisItem.uri);
                  }
               }
               result = true;
               break;
            }

            case CONTEXT_PLAY: {
               playTrack(position);
               getEventName();
               getActivityTitleForAnalytics();
               result = true;
               break;
            }

            // Group 15 behaves exactly like CONTEXT_PLAY.
            case 15: {
               playTrack(position);
               getEventName();
               getActivityTitleForAnalytics();
               result = true;
               break;
            }

            // Pause and stop apply only to the row the service is currently on in this playlist;
            // other rows do nothing.
            case CONTEXT_PAUSE: {
               if (service != null && playlist != null && playlist.isSameAs(service.getPlaylist()) && playlist.isCurrentIndex(position)) {
                  service.playerType = 3;
                  service.setAutoStart(false);
                  Intent pauseIntent;
                  pauseIntent = new Intent(service.getPauseAction(), null, this, service.getClass());
                  startService(pauseIntent);
               }
               result = true;
               break;
            }

            case CONTEXT_STOP: {
               if (service != null && playlist != null && playlist.isSameAs(service.getPlaylist()) && playlist.isCurrentIndex(position)) {
                  service.playerType = 3;
                  service.setAutoStart(false);
                  Intent stopIntent;
                  stopIntent = new Intent(service.getStopAction(), null, this, service.getClass());
                  startService(stopIntent);
               }
               result = true;
               break;
            }

            // Reset: for the service's current row in this playlist the player is released and the
            // stored progress is set to 0. For any other row only the progress is reset, and only
            // with the cache service bound. The list is redrawn only when something changed.
            case CONTEXT_RESET: {
               boolean updated = false;
               if (service != null && playlist != null) {
                  if (playlist.isSameAs(service.getPlaylist()) && playlist.isCurrentIndex(position)) {
                     service.playerType = 3;
                     service.setAutoStart(false);
                     service.release();
                     if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(position), 0);
                     }
                     updated = true;
                  }
                  else if (audioCacheService != null) {
                     audioCacheService.setProgress(playlist.getItemUri(position), 0);
                     updated = true;
                  }

                  if (updated) {
                     RecyclerView.Adapter adapter;
                     adapter = recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               result = true;
               break;
            }

            // Deletes the cached file directly when the cache service is bound, otherwise through
            // a DELETE intent to the cache service.
            case CONTEXT_REMOVE_FROM_MY_DOWNLOADS: {
               if (playlist != null) {
                  AudioItem thisItem;
                  thisItem = playlist.getItem(position);
                  if (thisItem != null) {
                     if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(thisItem.uri);
                     }
                     else {
                        Intent intent;
                        intent = new Intent("com.mivorio.dev137436.app221868.AudioCache.action.DELETE", null,
                              getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev137436.app221868.extra.FROM_URI", thisItem.uri);
                        startService(intent);
                     }
                  }
               }
               result = true;
               break;
            }

            default: {
               return super.onContextItemSelected(menuItem);
            }
         }
      }
      else {
         result = super.onContextItemSelected(menuItem);
      }

      return result;
   }

   /**
    * Builds the screen, restores saved state and chooses how the playlist arrives. If the manager
    * is idle, an expandable list is requested through loadPlaylist, and a fixed one is built from
    * the four resource arrays and shown at once. If the manager is still busy, its broadcast will
    * deliver the list: only the expandable flag is worked out on a fresh start, and refresh
    * progress is shown while expanding.
    */
   @Override
   public void onCreate(final Bundle savedInstanceState) {
      boolean dialogShowing;

      long maxAgeMillis;
      super.onCreate(savedInstanceState);
      setToolbarTitle(R.string.Radio28406_activity_title);
      // The radio controls layout is inflated into the stub; NO_ID leaves the inflated root with
      // the id from its layout.
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.radio_controls);
         stub.setInflatedId(View.NO_ID);
         View view = stub.inflate();
         if (view == null) {
            stub.setVisibility(View.GONE);
         }
      }

      if (playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setOnClickListener(this);
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }

      if (stopButton == null) {
         stopButton = (ImageButton)findViewById(R.id.stop);
      }
      if (stopButton != null) {
         stopButton.setOnClickListener(this);
      }

      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so it
      // can skip relayout of the view itself.
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (themeColor == -1) {
         themeColor = ColorUtils.getColor(this);
      }

      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO);
         // A dialog counts as showing when the track info dialog was up or a fetch was pending.
         dialogShowing = showingTrackInfo;
         lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
         // A saved pending item marks an interrupted fetch and is read back as a parcelable
         // AudioItem.
         pendingItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_KEY_GETTING_TRACK_INFO);
         if (pendingItem != null) {
            dialogShowing = true;
         }
         trackInfoTitle = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_TITLE);
         trackInfoAlbum = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ALBUM);
         trackInfoArtist = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ARTIST);
         trackInfoYear = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_YEAR);
         trackInfoShoutcast = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST);
         trackInfoDescription = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION);
         trackInfoScrollY = savedInstanceState.getInt(BUNDLE_KEY_TRACK_INFO_SCROLLY, 0);
         // A non-null saved status text is shown again straight away, which also sets titleView.
         statusText = savedInstanceState.getString(BUNDLE_KEY_STATUS_TEXT);
         if (statusText != null) {
            setTrackTitle(statusText);
         }
         progressWhenReady = savedInstanceState.getBoolean(BUNDLE_KEY_START_PROGRESS_WHEN_READY);
         needRefreshAction = savedInstanceState.getBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION);
         playlistExpandable = savedInstanceState.getBoolean(BUNDLE_KEY_EXPAND_MODE);
      }
      else {
         dialogShowing = false;
      }

      // pendingAutoPlay starts false on every creation.
      pendingAutoPlay = false;
      // isLoadingOrExpanding asks the manager whether a request is still running, so a recreated
      // activity does not start a second one.
      if (!Radio28406_PlaylistManager.isLoadingOrExpanding(this)) {
         playlistExpandable = Playlist.isExpandable(this, R.array.Radio28406_track_types, R.array.Radio28406_track_files);
         if (playlistExpandable) {
            needRefreshAction = true;
            if (showingTrackInfo || dialogShowing) {
               // A maximum age of 0 is passed while a dialog is being restored, otherwise 24
               // hours.
               maxAgeMillis = 0L;
            }
            else {
               // 24 × 60 × 60 × 1000 = 86,400,000 milliseconds.
               maxAgeMillis = 24L * 60L * 60L * 1000L; /* 24 hours */
            }
            loadPlaylist(maxAgeMillis);
         }
         else {
            // A fixed list is built synchronously from the resource arrays, with the same name,
            // source, modes and owner that the expansion path uses.
            Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
            playlistBuilder.name = "Radio28406/radio_playlist_221868_137436_28406";
            Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.addTracks(this,
                  R.array.Radio28406_track_files,
                  R.array.Radio28406_track_titles,
                  R.array.Radio28406_track_descriptions,
                  R.array.Radio28406_track_types);
            resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
            resourceBuilder.playlistMode = currentPlaylistMode();
            resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
            resourceBuilder.owner = getClass().getName();
            playlist = resourceBuilder.build();
            refreshList();
         }
      }
      else {
         // A fresh start while the manager is busy still needs the expandable flag; after a
         // rotation it was restored from the bundle.
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio28406_track_types, R.array.Radio28406_track_files);
            needRefreshAction = playlistExpandable;
         }
         if (Radio28406_PlaylistManager.isExpanding(this)) {
            showRefreshAction();
         }
      }
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
      // The current display rotation is kept in displayRotation.
      WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
      Display display = wm.getDefaultDisplay();
      if (display != null) {
         displayRotation = display.getRotation();
      }
      // Initial colors come from the toolbar theme; onToolbarSwatchReady may replace them later.
      applyColors(-1);
   }

   /**
    * Builds the two managed dialogs. The Activity keeps each instance until removeDialog, and
    * onPrepareDialog fills it on every showDialog.
    */
   @Override
   protected Dialog onCreateDialog(final int id) {
      Dialog dialog;
      switch (id) {
         case DIALOG_TRACK_INFO: {
            LayoutInflater inflater;
            inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                  .setTitle(R.string.track_info_dialog_title)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                     @Override
                     public final void onClick(final DialogInterface dialogInterface, int which) {
                        // Resetting the flag keeps onSaveInstanceState from saving a dismissed
                        // dialog as showing.
                        showingTrackInfo = false;
                     }
                  })
                  .setOnCancelListener(new DialogInterface.OnCancelListener() {
                     @Override
                     public final void onCancel(final DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                     }
                  }).create();
            break;
         }

         case DIALOG_PROGRESS: {
            //noinspection deprecation
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(final DialogInterface dialogInterface) {
                  // Cancelling during a fetch stops the task and drops the dialog instance;
                  // without a task the dialog just closes.
                  if (trackInfoTask != null) {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     pendingItem = null;
                     removeDialog(DIALOG_PROGRESS);
                  }
               }
            });
            break;
         }

         default: {
            dialog =  super.onCreateDialog(id);
            break;
         }
      }
      return dialog;
   }

   /**
    * Builds the options menu. Share becomes an always-visible action when shareEnabled and is
    * removed otherwise. Refresh is kept only when needRefreshAction, and a progress request saved
    * before the menu existed is replayed.
    */
   @Override
   public boolean onCreateOptionsMenu(final Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);
      if (shareEnabled) {
         MenuItem item;
         item = menu.findItem(R.id.share);
         if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null) {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
      {
         menu.removeItem(R.id.share);
      }
      if (needRefreshAction) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (progressWhenReady) {
            showRefreshAction();
         }
      }
      else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * Stops a running fetch and the blinker and drops the service reference; unbinding and
    * receivers are handled in onStop.
    */
   @Override
   protected void onDestroy() {
      super.onDestroy();
      if (trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      pendingItem = null;
      if (progressBlinker != null) {
         progressBlinker.stop();
      }
      service = null;
   }

   /**
    * Handles the options menu. The shuffle items leave handled false, so the superclass also sees
    * them.
    */
   @Override
   public boolean onOptionsItemSelected(final MenuItem item) {
      boolean handled = false;
      Intent intent;
      switch (item.getItemId()) {
         case R.id.share: {
            String title;
            String message;
            message = "";
            // With an active service, the share text is its now-playing text, unless that text is
            // empty or the no_track placeholder, followed by the current item's uri for URL items.
            // Example: now playing "Song" on a URL item gives the listening_to text for Song, one
            // space and the uri.
            if (service != null && service.isActive()) {
               title = service.getNowPlayingText();
               if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                  message = getString(R.string.listening_to, title);
               }
               AudioItem currentItem = service.getCurrentItem();
               if (currentItem != null && currentItem.isUrl()) {
                  if (message.length() > 0) {
                     message += " ";
                  }
                  message += currentItem.uri;
               }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
               // Without active playback, the playlist's current item is described instead.
               message = describeItem(playlist.getCurrentItem());
            }
            // Last resort when nothing else produced text: the theme color's label.
            if (message.length() == 0) {
               message = getString(R.string.listening_to, ColorUtils.getLabel(this, themeColor));
            }
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(intent);
            handled = true;
            break;
         }

         case R.id.stop:
            if (service != null) {
               intent = new Intent(service.getStopAction(), null, this, service.getClass());
               startService(intent);
            }
            handled = true;
            break;

         case R.id.refresh:
            // The scroll position is saved before expanding so that refreshList can restore it.
            savePosition();
            loadExpandedPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

         case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
            break;

         case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
            break;

         case R.id.repeat_mode_off:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            }
            break;

         case R.id.repeat_mode_single:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;

         case R.id.repeat_mode_all:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;

         // Always shows the no-current-track toast.
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
      }
      return handled || super.onOptionsItemSelected(item);
   }

   @Override
   protected void onPause() {
      super.onPause();
      // Saving here lets refreshList restore the scroll position after any return to the screen.
      savePosition();
      retainingInstance = false;
   }

   /**
    * Fills a managed dialog each time it is shown.
    */
   @Override
   protected void onPrepareDialog(final int id, final Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if (id == DIALOG_TRACK_INFO) {
         // For track info, each section (artist, album, year, stream status, description) is shown
         // only when its text is non-empty; otherwise its heading, divider and text are hidden
         // together. For stream items setStreamTrackInfo blanks artist, album and year, so only
         // title, status and description can appear.
         if (showingTrackInfo && trackInfoView != null) {
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
               // An empty title shows the track_has_no_title text.
               if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                  titleText.setText(trackInfoTitle);
               }
               else {
                  titleText.setText(getString(R.string.track_has_no_title));
               }
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }
               if (artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }
               if (artistText != null) {
                  artistText.setText(trackInfoArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
               }
               if (artistLine != null) {
                  artistLine.setVisibility(View.GONE);
               }
               if (artistText != null) {
                  artistText.setVisibility(View.GONE);
               }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.VISIBLE);
               }
               if (albumLine != null) {
                  albumLine.setVisibility(View.VISIBLE);
               }
               if (albumText != null) {
                  albumText.setText(trackInfoAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.GONE);
               }
               if (albumLine != null) {
                  albumLine.setVisibility(View.GONE);
               }
               if (albumText != null) {
                  albumText.setVisibility(View.GONE);
               }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.VISIBLE);
               }
               if (yearLine != null) {
                  yearLine.setVisibility(View.VISIBLE);
               }
               if (yearText != null) {
                  yearText.setText(trackInfoYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.GONE);
               }
               if (yearLine != null) {
                  yearLine.setVisibility(View.GONE);
               }
               if (yearText != null) {
                  yearText.setVisibility(View.GONE);
               }
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }
               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }
               if (shoutcastText != null) {
                  shoutcastText.setText(trackInfoShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.GONE);
               }
               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.GONE);
               }
               if (shoutcastText != null) {
                  shoutcastText.setVisibility(View.GONE);
               }
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }
               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.VISIBLE);
               }
               if (descriptionText != null) {
                  descriptionText.setText(trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);
                  // The scroll is posted so that it runs after the new description text has been
                  // laid out.
                  final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            }
            else {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.GONE);
               }
               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.GONE);
               }
               if (descriptionText != null) {
                  descriptionText.setVisibility(View.GONE);
               }
            }
         }
      }
      else if (id == DIALOG_PROGRESS) {
         // For the progress dialog, pendingItem chooses the fetch, and the task gets a listener
         // that also holds the item.
         final AudioItem item = pendingItem;
         if (item != null) {
            // For live streams, stream metadata is fetched from the uri unless it equals
            // lastBadHtml, in which case empty metadata is shown at once.
            if (item.type.isLive()) {
               if (isNewHtml(item.uri)) {
                  pendingItem = item;
                  MetadataTask.ResultListener listener = new TrackInfoResultListener(this, item);
                  MetadataTask task = new MetadataTask(listener);
                  trackInfoTask = task;
                  task.execute(new String[]{item.uri});
               }
               else {
                  showTrackInfo(item, ShoutcastInfo.empty());
               }
            }
            else {
               pendingItem = item;
               TrackInfoListener listener = new TrackInfoLoadedListener(this, item);
               // Asset items are read through a file descriptor from the app's assets, with the
               // playlist folder in front when it is non-empty; other items are fetched over HTTP.
               if (item.isAsset()) {
                  AssetInfoTask task = new AssetInfoTask(listener);
                  trackInfoTask = task;
                  try {
                     String uri = item.uri;
                     String folder = playlist != null ? playlist.folder : null;
                     // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or empty
                     // folder gives "a.mp3".
                     String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                     task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                  }
                  catch (IOException e) {
                     e.printStackTrace();
                     // An asset that cannot be opened clears the fetch state and posts a
                     // ShowTrackInfoRunnable for the item.
                     trackInfoTask = null;
                     pendingItem = null;
                     if (handler != null) {
                        handler.post(new ShowTrackInfoRunnable(this, item));
                     }
                  }
               }
               else {
                  HttpMetadataTask task = new HttpMetadataTask(listener);
                  trackInfoTask = task;
                  task.execute(new String[]{item.uri});
               }
            }
         }
         else if (handler != null) {
            // With no pending item, an error runnable is posted instead.
            handler.post(new TrackInfoErrorRunnable(this));
         }
      }
   }

   @Override
   public boolean onPrepareOptionsMenu(final Menu menu) {
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Finishes a storage request: a grant in the first result runs setRingtone for the stored row
    * with the kind that matches the request code. Other codes go to the superclass. The pending
    * fields are cleared in every case: granted, denied or unknown.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch (requestCode) {
         case REQUEST_RINGTONE_PERMISSION: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtone(pendingItemIndex, RINGTONE_TYPE_ANY);
            }
            break;
         }

         case REQUEST_NOTIFICATION_PERMISSION: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtone(pendingItemIndex, RINGTONE_TYPE_NOTIFICATION);
            }
            break;
         }

         case REQUEST_ALARM_PERMISSION: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtone(pendingItemIndex, RINGTONE_TYPE_ALARM);
            }
            break;
         }

         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      pendingRequestCode = -1;
      pendingItemIndex = -1;
   }

   /**
    * Back from the stopped state with an expandable list, the manager's last status decides the
    * reload. EXPANDED runs the expansion again, SAVED loads the stored copy with the 24-hour
    * limit, and any other status leaves the list as it is.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if (playlistExpandable) {
         AdHelper.refresh();
         PlaylistStatus status;
         status = Radio28406_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            loadExpandedPlaylist();
         }
         else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(24L * 60L * 60L * 1000L);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(final Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // Marks a configuration change in progress until the next onPause.
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Saves the track info, the dialog and menu flags and the status text for onCreate. pendingItem
    * is stored only when non-null, so a restore without a fetch reads null.
    */
   @Override
   public void onSaveInstanceState(final Bundle outState) {
      super.onSaveInstanceState(outState);
      if (pendingItem != null) {
         outState.putParcelable(BUNDLE_KEY_GETTING_TRACK_INFO, pendingItem);
      }
      outState.putString(LAST_BAD_HTML, lastBadHtml);
      outState.putBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO, showingTrackInfo);
      // The live scroll offset is read only while the track info dialog is up; otherwise no offset
      // is written and onCreate uses 0.
      if (showingTrackInfo && trackInfoView != null) {
         View view;
         view = trackInfoView.findViewById(R.id.scrollview);
         if (view != null) {
            trackInfoScrollY = view.getScrollY();
            outState.putInt(BUNDLE_KEY_TRACK_INFO_SCROLLY, trackInfoScrollY);
         }
      }
      outState.putString(BUNDLE_KEY_TRACK_INFO_TITLE, trackInfoTitle);
      outState.putString(BUNDLE_KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
      outState.putString(BUNDLE_KEY_TRACK_INFO_ARTIST, trackInfoArtist);
      outState.putString(BUNDLE_KEY_TRACK_INFO_YEAR, trackInfoYear);
      outState.putString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
      outState.putString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
      outState.putBoolean(BUNDLE_KEY_START_PROGRESS_WHEN_READY, progressWhenReady);
      outState.putBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION, needRefreshAction);
      outState.putBoolean(BUNDLE_KEY_EXPAND_MODE, playlistExpandable);
      outState.putString(BUNDLE_KEY_STATUS_TEXT, statusText);
   }

   /**
    * Binds the audio service unless it is already bound or binding, and the cache service unless
    * it is bound. Each of the three receivers is registered only if not already registered,
    * mirroring onStop. The final updatePlaybackState works with the service reference kept from an
    * earlier connection, since only onDestroy clears it.
    */
   @Override
   protected void onStart() {
      super.onStart();

      // Read on each start, so a changed preference applies after returning.
      playerMode = PodcastPreferences.getDefaultPlayMode(this);

      if (!serviceBound && !serviceBinding) {
         serviceBinding = true;
         Intent intent;
         // The START action and PLAYER_TYPE 3 go with the bind intent; BIND_AUTO_CREATE creates
         // the service if needed.
         intent = new Intent("com.mivorio.dev137436.app221868.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.mivorio.dev137436.app221868.extra.PLAYER_TYPE", 3);
         bindService(intent, audioConnection, BIND_AUTO_CREATE);
      }
      // The cache service is bound again on each start after onStop unbound it.
      if (!cacheBound) {
         bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
      }
      if (audioReceiver == null) {
         IntentFilter filter;
         filter = new IntentFilter("com.mivorio.dev137436.app221868.broadcast.STATE_CHANGED");
         filter.addAction("com.mivorio.dev137436.app221868.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.mivorio.dev137436.app221868.broadcast.POSITION_CHANGED");
         filter.addAction("com.mivorio.dev137436.app221868.broadcast.TRACK_CHANGED");
         filter.addAction("com.mivorio.dev137436.app221868.broadcast.ERROR");
         // CATEGORY_DEFAULT is added to each filter alongside its actions.
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioReceiver = new AudioServiceReceiver();
         if (audioReceiver != null) {
            registerReceiver(audioReceiver, filter);
         }
      }
      if (ringtoneReceiver == null) {
         IntentFilter filter;
         filter = new IntentFilter("com.mivorio.dev137436.app221868.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.mivorio.dev137436.app221868.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null) {
            registerReceiver(ringtoneReceiver, filter);
         }
      }
      if (playlistReceiver == null) {
         IntentFilter filter;
         filter = new IntentFilter(PLAYLIST_BROADCAST_PLAYLIST_LOADED);
         filter.addAction(PLAYLIST_BROADCAST_PLAYLIST_NOT_LOADED);
         filter.addAction(PLAYLIST_BROADCAST_PLAYLIST_SAVED);
         filter.addAction(PLAYLIST_BROADCAST_PLAYLIST_EXPANDED);
         filter.addAction(PLAYLIST_BROADCAST_ERROR);
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) {
            registerReceiver(playlistReceiver, filter);
         }
      }
      updatePlaybackState();
   }

   /**
    * Saves an expandable playlist unless the manager is already saving or expanding, stops the
    * cache sync, unbinds both services and unregisters the receivers. It also drops the cached
    * title and seek bar views so they are looked up again, and hides refresh progress.
    */
   @Override
   protected void onStop() {
      super.onStop();
      if (playlistExpandable && !Radio28406_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylist();
      }
      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }
      // Both flags are reset so the next onStart binds again.
      if (serviceBound) {
         unbindService(audioConnection);
         serviceBound = false;
         serviceBinding = false;
      }
      if (cacheBound) {
         unbindService(cacheConnection);
         cacheBound = false;
      }
      if (audioReceiver != null) {
         unregisterReceiver(audioReceiver);
         audioReceiver = null;
      }
      if (ringtoneReceiver != null) {
         unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      if (playlistReceiver != null) {
         unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }
      // With titleView null, the next updatePlaybackState reloads the now-playing text.
      titleView = null;
      seekBar = null;
      hideRefreshAction();
   }

   /**
    * A swatch of -1 leaves the controls' background as it is. The text color is always passed to
    * applyColors, where -1 again means the theme's color.
    */
   @Override
   protected void onToolbarSwatchReady(final int swatch, final int text) {
      if (swatch != -1) {
         toolbarColor = swatch;
         LinearLayout controlLayout;
         controlLayout = (LinearLayout) findViewById(R.id.music_controls);
         if (controlLayout != null) {
            controlLayout.setBackgroundColor(toolbarColor);
         }
      }
      applyColors(text);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   /**
    * The layout used by the base activity.
    */
   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   /**
    * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(final Context context, final Intent intent) {
         String action;
         action = intent.getAction();
         if (!"com.mivorio.dev137436.app221868.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.mivorio.dev137436.app221868.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   /**
    * Both the LOADED and EXPANDED broadcasts adopt the playlist the manager left pending.
    * getCurrentPlaylist returns null if the manager holds no playlist, and in that case nothing
    * changes.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(final Context context, final Intent intent) {
         Playlist pendingPlaylist;
         String action;

         action = intent.getAction();
         if (PLAYLIST_BROADCAST_PLAYLIST_LOADED.equals(action)) {
            // Decided before the playlist is replaced: the service follows only if it has no list,
            // or one that isSameAs the old activity list.
            boolean updateService = false;
            if (service != null) {
               Playlist servicePlaylist = service.getPlaylist();
               if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
                  updateService = true;
               }
            }
            // Both modes are taken before the replacement, so the previous list's playlist mode
            // carries over while repeat is reset to OFF.
            Playlist.RepeatMode repeatMode = defaultRepeatMode();
            Playlist.PlaylistMode playlistMode = currentPlaylistMode();
            pendingPlaylist = Radio28406_PlaylistManager.getCurrentPlaylist();
            if (pendingPlaylist != null) {
               playlist = pendingPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.playlistMode = playlistMode;
               // The list is synced and shown, then saved back, so the file records the modes set
               // here.
               syncServicePlaylist(playlist);
               refreshList();
               savePlaylist();
               if (updateService) {
                  // service is non-null here, since updateService is set only after a null check.
                  service.setPlaylist(playlist);
                  service.playerType = 3;
               }
               supportsSeeking();
               isLiveRadio();
               updatePlaybackState();
               if (service != null && isPlayingThisPlaylist() && service.getState() == AudioService.PlaybackState.Paused) {
                  if (progressBlinker != null) {
                     progressBlinker.start();
                  }
               }
               isCachingEnabled();
            }
         }
         else if (PLAYLIST_BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
            // No stored copy could be used, so the list is built by expansion instead.
            loadExpandedPlaylist();
         }
         else if (PLAYLIST_BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
            boolean updateService = false;
            if (service != null) {
               Playlist servicePlaylist = service.getPlaylist();
               if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
                  updateService = true;
               }
            }
            Playlist.RepeatMode repeatMode = defaultRepeatMode();
            Playlist.PlaylistMode playlistMode = currentPlaylistMode();
            pendingPlaylist = Radio28406_PlaylistManager.getCurrentPlaylist();
            if (pendingPlaylist != null) {
               playlist = pendingPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.playlistMode = playlistMode;
               syncServicePlaylist(playlist);
               refreshList();
               if (updateService) {
                  service.setPlaylist(playlist);
                  service.playerType = 3;
               }
               isCachingEnabled();
            }
            // Progress is hidden even when the manager left no playlist.
            hideRefreshAction();
         }
         else if (PLAYLIST_BROADCAST_PLAYLIST_SAVED.equals(action)) {
         }
         else if (PLAYLIST_BROADCAST_ERROR.equals(action)) {
            String result = intent.getStringExtra(PLAYLIST_RESULT);
            if (result != null) {
               // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
               // constant. Only ERROR_EXPANDING has an effect, hiding refresh progress.
               PlaylistStatus resultStatus = PlaylistStatus.valueOf(result);
               switch (resultStatus) {
                  case ERROR_EXPANDING: {
                     hideRefreshAction();
                     break;
                  }
                  default:
                     break;
               }
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(final Context context, final Intent intent) {
         isCachingEnabled();
      }
   }

   /**
    * Mirrors AudioService broadcasts in the controls, and ignores every broadcast while the
    * service plays a different playlist.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(final Context context, final Intent intent) {
         String action;
         action = intent.getAction();
         if (isPlayingThisPlaylist()) {
            if ("com.mivorio.dev137436.app221868.broadcast.STATE_CHANGED".equals(action)) {
               String value;
               AudioService.PlaybackState newState;

               // The state extra holds a PlaybackState name, which valueOf turns back into the
               // enum.
               value = intent.getStringExtra("com.mivorio.dev137436.app221868.extra.STATE");
               intent.getIntExtra("com.mivorio.dev137436.app221868.extra.PLAYER_TYPE", 0);
               newState = AudioService.PlaybackState.valueOf(value);
               switch (newState) {
                  // Preparing shows the new title and the pause button, stops blinking and resets
                  // the time to 0:00.
                  case Preparing:
                     if (service != null) {
                        setTrackTitle(service.getNowPlayingText());
                     }
                     updateControls(true);
                     if (progressBlinker != null && timeView != null) {
                        progressBlinker.stop();
                        // The blinker may have stopped on a hidden phase, so the time is made
                        // visible explicitly.
                        timeView.setVisibility(View.VISIBLE);
                     }
                     if (seekBar != null) {
                        seekBar.setProgress(0);
                     }
                     setTimeText("0:00");
                     break;

                  // Stopped resets the seek bar and time, shows play and blanks the title unless
                  // it is the no_track placeholder. The seek bar is looked up here because onStop
                  // clears it.
                  case Stopped:
                     if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                     }
                     if (seekBar != null) {
                        seekBar.setProgress(0);
                     }
                     setTimeText("0:00");
                     updateControls(false);
                     if (progressBlinker != null && timeView != null) {
                        progressBlinker.stop();
                        timeView.setVisibility(View.VISIBLE);
                     }
                     if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                     }
                     break;

                  // Playing goes through updatePlaybackState, which restarts progressUpdater.
                  case Playing:
                     supportsSeeking();
                     isLiveRadio();
                     updatePlaybackState();
                     updateControls(true);
                     if (progressBlinker != null && timeView != null) {
                        progressBlinker.stop();
                        timeView.setVisibility(View.VISIBLE);
                     }
                     break;

                  // Paused starts blinking the last time shown.
                  case Paused:
                     updateControls(false);
                     if (progressBlinker != null) {
                        progressBlinker.start();
                     }
                     break;

                  default:
                     break;
               }
               // Every state change redraws the list, so row status follows playback.
               RecyclerView.Adapter adapter;
               adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
            else if ("com.mivorio.dev137436.app221868.broadcast.POSITION_CHANGED".equals(action)) {
               if (seekBar != null) {
                  // The position arrives as SEEK_POSITION and defaults to 0.
                  int position = intent.getIntExtra("com.mivorio.dev137436.app221868.extra.SEEK_POSITION", 0);
                  seekBar.setProgress(position);
                  setTimeText(TimeFormatter.format(position));
               }
               else {
                  isLiveRadio();
                  int position = intent.getIntExtra("com.mivorio.dev137436.app221868.extra.SEEK_POSITION", 0);
                  setTimeText(TimeFormatter.format(position));
               }
            }
            else if ("com.mivorio.dev137436.app221868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
               String metadataValue;

               showsNowPlayingText();
               // Empty text becomes the no_track placeholder. Text that arrives while the service
               // is stopped and a real title is shown becomes blank instead, so metadata does not
               // reappear after a stop.
               metadataValue = intent.getStringExtra("com.mivorio.dev137436.app221868.extra.NOW_PLAYING_TEXT");
               if (metadataValue == null || metadataValue.length() == 0) {
                  metadataValue = getString(R.string.no_track);
               }
               else if (service != null && service.getState() == AudioService.PlaybackState.Stopped
                     && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                  metadataValue = "";
               }
               setTrackTitle(metadataValue);
            }
            else if ("com.mivorio.dev137436.app221868.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev137436.app221868.broadcast.ERROR".equals(action)) {
               // An error message replaces the title; without a message the title stays as it is.
               String error = intent.getStringExtra("com.mivorio.dev137436.app221868.extra.ERROR_MESSAGE");
               if (error != null) {
                  setTrackTitle(error);
               }
            }
         }
      }
   }

   // Brings the cache states of the playlist items in line with the player and the stored files.
   final class CacheSyncTask extends AsyncTask {
      /**
       * Snapshot fields, copied in onPreExecute and read on the background thread.
       */
      Radio28406 activity;
      Playlist playlist;
      AudioCacheService audioCacheService;
      AudioService service;

      @Override
      protected final void onPreExecute() {
         // The walk works on the list and services as they are when it starts.
         playlist = activity.playlist;
         audioCacheService = activity.audioCacheService;
         service = activity.service;
      }

      @Override
      protected final Object doInBackground(final Object[] params) {
         // Returns whether any cache entry was written, which decides the redraw in onPostExecute.
         boolean changed;
         if (playlist != null && audioCacheService != null) {
            // keepPlayed comes from isDeleteOnLowSpace and autoDownload from isDownloadEnabled.
            boolean keepPlayed = CacheSettings.isDeleteOnLowSpace();
            boolean autoDownload = CacheSettings.isDownloadEnabled();
            if (service != null) {
               boolean playingThisPlaylist;
               AudioItem currentItem;
               playingThisPlaylist = playlist.isSameAs(service.getPlaylist());
               // When the service plays another list, AudioItem.empty() serves as the current
               // item. isCurrent is only acted on together with playingThisPlaylist, so in that
               // case no item gets a playing status.
               currentItem = playingThisPlaylist ? service.getCurrentItem() : AudioItem.empty();
               int count;
               count = playlist.size();
               changed = false;
               // Visits each item once, and a cancel is noticed between items.
               for (int i = 0; i < count; ++i) {
                  if (isCancelled()) {
                     break;
                  }
                  AudioItem item = playlist.getItem(i);
                  if (item != null) {
                     String uri = item.uri;
                     // isCurrent marks the item the service is on.
                     boolean isCurrent = item.isSameAs(currentItem);
                     if (audioCacheService.hasItem(uri)) {
                        boolean keepIt;
                        CacheItem cacheItem = audioCacheService.getItem(uri);
                        // With keepPlayed on, a completed entry whose file is gone is reset to
                        // not completed; with it off, the entry is kept as it is.
                        if (cacheItem.completed) {
                           keepIt = !keepPlayed;
                           if (keepPlayed && audioCacheService != null) {
                              if (uri != null && uri.length() > 0) {
                                 File file;

                                 file = new File(audioCacheService.getFilePath(uri));
                                 keepIt = file.exists();
                              }
                           }
                           if (!keepIt) {
                              audioCacheService.setCompleted(uri, false);
                              changed = true;
                           }
                        }
                        CacheItem.CacheState state = cacheItem.state;
                        // Queued entries are downloaded when auto download is on and the item is
                        // downloadable and not live.
                        if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                           if (item.isDownloadable() && !item.type.isLive()) {
                              audioCacheService.download(item.uri, false, false);
                           }
                        }
                        else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                           // A PLAYING or STREAMING entry that is not the service's current item
                           // in this list is set to STOPPED.
                           if (!playingThisPlaylist || !isCurrent) {
                              audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                              changed = true;
                           }
                        }
                     }
                     // The current item's entry follows the service: STREAMING or PLAYING while
                     // playing, PAUSED while paused. changed is set each time a status is written,
                     // even if the entry already had that value.
                     if (playingThisPlaylist && isCurrent) {
                        if (service.isPlaying()) {
                           if (service.isStreaming()) {
                              audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                              changed = true;
                           }
                           else {
                              audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                              changed = true;
                           }
                        }
                        else if (service.isPaused()) {
                           audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            }
            else {
               // Without a service, only completed entries are checked against their files.
               int count;
               count = playlist.size();
               boolean keepIt;
               changed = false;
               for (int i = 0; i < count; ++i) {
                  if (isCancelled()) {
                     break;
                  }
                  AudioItem item = playlist.getItem(i);
                  if (item != null) {
                     String uri = item.uri;
                     if (audioCacheService.hasItem(uri)) {
                        CacheItem cacheItem;
                        cacheItem = audioCacheService.getItem(uri);
                        if (cacheItem.completed) {
                           keepIt = !keepPlayed;
                           if (keepPlayed && audioCacheService != null) {
                              if (uri != null && uri.length() > 0) {
                                 File file;

                                 file = new File(audioCacheService.getFilePath(uri));
                                 keepIt = file.exists();
                              }
                           }
                           if (!keepIt) {
                              audioCacheService.setCompleted(uri, false);
                              changed = true;
                           }
                        }
                     }
                  }
               }
            }
         }
         else {
            changed = false;
         }
         // The flag is boxed because the untyped AsyncTask passes its result as an Object.
         return new Boolean(changed);
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(final Object result) {
         Boolean changed;

         changed = (Boolean) result;

         // A cancelled task or an unchanged cache leaves the list alone.
         if (!isCancelled() && changed && activity.recyclerView != null) {
            RecyclerView.Adapter adapter;

            adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
}
