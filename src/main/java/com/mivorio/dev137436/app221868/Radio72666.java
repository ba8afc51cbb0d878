/*
 * Shows a fixed radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * cache state through a bound AudioCacheService, and loading, expanding and saving of the list
 * through the Radio72666_PlaylistManager service. onCreate either builds the list from resource
 * arrays or asks the manager for it, and the manager answers by broadcast. onStart binds both
 * services and registers three receivers; onStop saves, cancels the cache walk, unbinds and
 * unregisters. Audio broadcasts update the title, time, seek bar and play/pause buttons only while
 * the service plays this activity's list. Track info uses two managed dialogs whose contents are
 * kept in fields that survive recreation through the saved-state bundle.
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

public class Radio72666 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Key in the activity's own preferences for the first fully visible row; savePlaybackState
     * writes it and refreshPlaylistView scrolls back to it.
     */
    private static final String PREF_LIST_INDEX = "listIndex";


    /**
     * getEventName lowercases this and appends the suffix below, giving "radio_event"; it is also
     * returned as the activity type.
     */
    private static final String EVENT_CATEGORY = "Radio";
    private static final String EVENT_NAME = "_event";


    /**
     * Every LOAD, EXPAND and SAVE intent sent to the playlist manager carries this same file name,
     * so all three work on one stored list.
     */
    private static final String PLAYLIST_FILE = "Radio72666_playlist.json";


    /**
     * Written by savePlaybackState next to the list index: the playlist's state enum name and its
     * current index.
     */
    private static final String STATE_PLAYER_STATE = "playerState";


    private static final String STATE_TRACK_INDEX = "currentTrack";


    /**
     * Keys for the instance-state bundle; onSaveInstanceState writes them and onCreate reads them
     * back, so the track info dialog, refresh menu state and status text survive recreation.
     */
    private static final String EXTRA_PENDING_TRACK_INFO_ITEM = "GettingTrackInfo";
    private static final String EXTRA_LAST_BAD_HTML = "LastBad7Html";
    private static final String EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String EXTRA_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    /**
     * Holds startProgressPending, while the next key holds refreshActionPending.
     */
    private static final String EXTRA_REFRESH_ACTION_PENDING = "StartProgressWhenActionReady";
    private static final String EXTRA_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String EXTRA_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String EXTRA_STATUS_TEXT = "StatusText";


    /**
     * Keys in the shared "AudioActivity" preferences file; setPlaylistMode and setRepeatMode store
     * the enum's name() under them.
     */
    private static final String SAVED_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String SAVED_REPEAT_MODE = "REPEAT_MODE";


    /**
     * Media type codes passed to SetRingtoneService as RINGTONE_TYPE and turned into labels by
     * getMediaTypeName, which throws for any other value.
     */
    private static final int RINGTONE_MEDIA = 1;
    private static final int NOTIFICATION_MEDIA = 2;
    private static final int ALARM_MEDIA = 4;


    /**
     * Context-menu group ids; onContextItemSelected switches on the group id while the item id
     * carries the row position. The first three also serve as permission request codes, so
     * onRequestPermissionsResult can map a code back to a media type.
     */
    private static final int RINGTONE_CONTEXT_MENU = 1;
    private static final int NOTIFICATION_CONTEXT_MENU = 2;
    private static final int ALARM_CONTEXT_MENU = 3;
    private static final int SHARE_CONTEXT_MENU = 4;
    private static final int TRACK_INFO_CONTEXT_MENU = 6;
    private static final int HTTP_MENU_PLAY = 14;
    private static final int MEDIA_MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MEDIA_CACHE_STOP = 18;


    /**
     * Further group ids handled in onContextItemSelected; onContextMenuCreated in this class adds
     * only the track info, ringtone, notification, alarm and share entries.
     */
    private static final int CACHE_FILE_MENU = 11;
    private static final int CACHE_DOWNLOAD_MENU = 12;
    private static final int CACHE_REMOVE_MENU = 13;
    private static final int CACHE_DELETE_MENU = 19;


    /**
     * Compared with Environment.getExternalStorageState() in setAsMedia before any ringtone work
     * starts.
     */
    private static final String EXTERNAL_STORAGE_MOUNTED = Environment.MEDIA_MOUNTED;


    /**
     * Ids for the managed dialogs built in onCreateDialog and filled or started in
     * onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PLEASE_WAIT_FOR_INFO = 3;

    /**
     * -1 means not resolved yet; onCreate fills it from ColorUtils.getColor, and it supplies the
     * label in share text when nothing describes the track.
     */
    int primaryColor = -1;

    private int swatchColor;

    private static boolean sLogEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it with this activity and the "material"
     * key.
     */
    private static ActivityParentChecker sPlatformHelper = new ActivityParentChecker();
    /**
     * Last text put in the title view; it is saved in the bundle and compared with the no-track
     * string to decide whether a stop clears the title.
     */
    private String statusText;


    /**
     * Builds the "listening to" sentence for an item. Without a title the uri is used alone; with
     * a title, any non-empty artist, album and year are added in parentheses joined by ", ", and a
     * URL item's uri follows after a space. Example: title "Morning", no artist, album "Live",
     * year "1999", not a URL gives "Morning (Live, 1999)", which is then placed into the
     * listening_to format. A null item puts an empty string into the format.
     */
    private String describeItem(AudioItem item) {
        String itemName;
        if (item != null) {
            itemName = item.title;
            if (itemName == null || itemName.length() <= 0) {
                itemName = item.uri;
                if (itemName == null || itemName.length() <= 0) {
                    itemName = "";
                } else {
                    itemName = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The bracket is opened only when at least one of the three parts is present, so a
                // bare title gets no empty "()".
                if (hasArtist || hasAlbum || hasYear) {
                    itemName += " (";
                    if (hasArtist) {
                        itemName += artist;
                        if (hasAlbum) {
                            itemName += ", " + album;
                        }
                        if (hasYear) {
                            itemName += ", " + year;
                        }
                    } else if (hasAlbum) {
                        itemName += album;
                        if (hasYear) {
                            itemName += ", " + year;
                        }
                    } else if (hasYear) {
                        itemName += year;
                    }
                    itemName += ")";
                }
                // Only URL items get the uri appended; assets and local files show their title
                // alone.
                if (item.isUrl()) {
                    if (itemName.length() > 0) {
                        itemName += " ";
                    }
                    itemName += item.uri;
                }
            }
        } else {
            itemName = "";
        }
        return getString(R.string.listening_to, itemName);
    }


    /**
     * Background walk that reconciles each row's cache record with the playback service and the
     * disk, returning whether any record changed so onPostExecute can redraw the rows. The
     * activity field must be set before execute because onPreExecute reads the list and both
     * services from it; startCacheStatusTask does this.
     */
    final class CacheStatusTask extends AsyncTask {
        Radio72666 activity;
        Playlist playlist;
        AudioCacheService cacheService;
        AudioService audioService;

        @Override
        protected final void onPreExecute() {
            // The walk works on the list and services as they are when it starts.
            playlist = activity.playlist;
            cacheService = activity.cacheService;
            audioService = activity.audioService;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (playlist != null && cacheService != null) {
                // Both settings are read once per walk, so a change takes effect on the next walk.
                boolean cacheMode = CacheSettings.isDeleteOnLowSpace();
                boolean queueMode = CacheSettings.isDownloadEnabled();
                if (audioService != null) {
                    // The current item is taken from the service only when it plays this same
                    // playlist; otherwise an empty item makes isSameAs false for every row.
                    boolean playingThisList = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playingThisList) {
                        currentItem = audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    // The loop ends early on cancel, which happens when startCacheStatusTask
                    // replaces this walk or onStop cancels it.
                    int max = playlist.size();
                    for (int index = 0; index < max && !isCancelled(); ++index) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (cacheService.hasItem(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // With the setting on, the cached flag is cleared when the file
                                // is gone; with it off, the flag is kept.
                                if (cacheItem.completed && cacheMode && !activity.isCacheFileAvailable(uri)) {
                                    // cached flag no longer backed by a file, so uncache it
                                    cacheService.setCompleted(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued row starts a background download without autoplay only
                                // when downloading is enabled and the item is downloadable and not
                                // live; a queued row never reaches the stale-playing check in the
                                // else branch.
                                if (queueMode && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLive()) {
                                            cacheService.download(item.uri, false, false);
                                        }
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    // A row marked PLAYING or STREAMING that is not the service's
                                    // current item of this list is reset to STOPPED, so at most
                                    // one row keeps an active state.
                                    if (!playingThisList || !isCurrentItem) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // This runs whether or not the cache has a record for the uri. The
                            // current row gets STREAMING, PLAYING or PAUSED from the service; a
                            // stopped service writes nothing here.
                            if (playingThisList && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        // changed is set on every walk while the current row plays
                                        // or pauses, so the adapter is redrawn after each such
                                        // walk.
                                        changed = true;
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else {
                                    if (audioService.isPaused()) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the stale-completed check runs; queued
                    // downloads and play states are left as they are.
                    int max = playlist.size();
                    for (int index = 0; index < max && !isCancelled(); ++index) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.hasItem(uri)
                                    && cacheService.getItem(uri).completed
                                    && cacheMode && !activity.isCacheFileAvailable(uri)) {
                                // cached flag no longer backed by a file, so uncache it
                                cacheService.setCompleted(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The untyped AsyncTask returns Object, so the flag is boxed here and unboxed in
            // onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled walk does not redraw, and an unchanged one is skipped to avoid a
            // needless full rebind.
            if (!isCancelled()) {
                if (changed && activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }


    /**
     * Set in onServiceConnected from the binder's reference, which can yield null; it is cleared
     * in onDestroy, not on disconnect.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * True between a cache connection and onStop or a disconnect; onStart binds only when it is
     * false.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;

    /**
     * Each receiver is non-null only while registered; onStart registers a receiver only when its
     * field is null and onStop unregisters and nulls it, so none is registered twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The walk currently running, if any; replaced by startCacheStatusTask and cancelled in
     * onStop.
     */
    private Radio72666.CacheStatusTask cacheStatusTask;

    /**
     * Inflated in onCreateDialog for the info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Contents of the track info dialog; showTrackInfo fills them and onCreate restores them from
     * the bundle after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Description scroll offset restored through a posted scrollTo in onPrepareDialog;
     * showTrackInfo resets it to the top.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched; set before the wait dialog opens and cleared by
     * showTrackInfo, a failed asset open, a cancel or onDestroy.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info lookup; the wait dialog's cancel and onDestroy cancel it.
     */
    Cancelable trackInfoTask;
    /**
     * A live item whose uri equals this skips the metadata task and shows info without stream
     * data.
     */
    volatile String lastBadHtml;


    /**
     * Whether the resource track list needs the playlist manager; it decides between load and
     * local build in onCreate, the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts once both the list and the service are available, in
     * onServiceConnected or refreshPlaylistView, and the flag is then cleared.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    protected LinearLayoutManager layoutManager;

    /**
     * Reposts itself every 1000 ms while the service plays, so pausing or stopping ends the chain.
     */
    private Runnable progressUpdater;
    /**
     * Null until onCreateOptionsMenu keeps a refresh entry; startRefreshing and stopRefreshing use
     * it as the progress indicator.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a startRefreshing request made before the menu existed, so onCreateOptionsMenu can
     * replay it.
     */
    private boolean startProgressPending;
    /**
     * Whether the refresh entry stays in the options menu; true for expandable lists.
     */
    private boolean refreshActionPending;
    protected RecyclerView playlistView;
    /**
     * True while the info dialog is open; cleared by its OK button or cancel, and saved across
     * recreation.
     */
    boolean showingTrackInfo;

    /**
     * The activity's list; onServiceConnected may replace it with the service's own instance when
     * they are the same list, after which both share one object.
     */
    private Playlist playlist;


    private PlaylistCache pendingCacheTask;


    /**
     * Looked up lazily and nulled in onStop; the Stopped broadcast is where it is looked up again.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Context-menu request waiting for a permission decision; -1 in both means none, and every
     * outcome resets them.
     */
    private int pendingPermissionType;
    private int pendingTrackIndex;
    private PlayerMode audioSourceMode;


    /**
     * Reused so a new message replaces the one on screen instead of queueing behind it.
     */
    private Toast toast;

    private int defaultTextColor;

    private int accentColor;


    /**
     * serviceBinding blocks a second bindService while one is in flight; onStop resets both.
     */
    private boolean serviceBound;
    private boolean serviceBinding;

    /**
     * These flags gate which context-menu entries are added and which selected entries are acted
     * on.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;

    /**
     * Whether the share entry stays in the options menu and is shown as an action.
     */
    private boolean showShareAction;
    /**
     * Current blink phase of the time view; each blinker tick flips it.
     */
    private boolean timeVisible;


    /**
     * Created on the thread constructing the activity; track info results are posted to it so the
     * dialogs are touched there.
     */
    private final Handler handler;


    private int lastRotation;

    /**
     * Kept in fields so onStop unbinds the same connection objects that onStart and playTrack
     * bound.
     */
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;


    /**
     * Blinks the time view while this list is paused; every stop() caller forces the view visible
     * afterwards.
     */
    private PeriodicTimer blinker;


    /**
     * Sets defaults and builds both service connections, the blink timer and the progress runnable
     * once per instance, so onStart and onStop can reuse them.
     */
    public Radio72666() {
        primaryColor = -1;
        audioSourceMode = PlayerMode.STREAM;
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
        toast = null;
        defaultTextColor = 0xdfffffff;
        accentColor = 0xdfffffff;
        serviceBound = false;
        serviceBinding = false;
        ringtoneAllowed = false;
        notificationAllowed = false;
        alarmAllowed = false;
        shareAllowed = false;
        showShareAction = false;
        timeVisible = false;
        handler = new Handler();
        lastRotation = -1;
        audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                // The binder holds a reference to the service whose get() can return null, so
                // every use below checks audioService.
                ServiceBinder binder = (ServiceBinder) service;
                audioService = (AudioService) binder.reference.get();
                serviceBound = true;
                updateViewState();
                // After a (re)bind, paused playback of this list resumes blinking at once instead
                // of waiting for a state broadcast.
                if (audioService != null && isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
                // Reconciles the two lists: a non-empty service list that is the same as ours is
                // adopted so both share one current index and state; a missing or empty service
                // list is replaced by ours. A different non-empty list in the service is left
                // untouched.
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            PlaylistAdapter adapter =
                                    (PlaylistAdapter) playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }

                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                    }
                    // Autoplay happens here only when the list already existed before the service
                    // connected.
                    if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                serviceBound = false;
            }
        };
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                ServiceBinder binder = (ServiceBinder) service;
                cacheService = (AudioCacheService) binder.reference.get();
                cacheBound = true;
                if (cacheService != null) {
                    // Selects this activity's cache record file before starting a fresh walk over
                    // the list.
                    cacheService.selectFile("Radio72666_cache.dat");
                }
                startCacheStatusTask();
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                cacheBound = false;
                pendingCacheTask = null;
            }
        };
        // Each tick shows the view if it was hidden and hides it if it was shown, alternating
        // through timeVisible.
        blinker = new PeriodicTimer(new Runnable() {
            @Override
            public final void run() {
                if (timeCurrentView != null) {
                    if (timeVisible) {
                        timeCurrentView.setVisibility(View.VISIBLE);
                    } else {
                        timeCurrentView.setVisibility(View.INVISIBLE);
                    }
                    timeVisible = !timeVisible;
                }
            }
        });
        // Reads the service position each second; -1 is shown as "0:00". Without a seek bar only
        // the time text changes and the repost goes through the time view.
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar == null) {
                        int pos = audioService.getPosition();
                        if (pos != -1) {
                            setCurrentTimeText(TimeFormatter.format(pos));
                        } else {
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            timeCurrentView.postDelayed(progressUpdater, 1000L);
                        }
                    } else {
                        int pos = audioService.getPosition();
                        seekBar.setProgress(pos);
                        if (pos != -1) {
                            setCurrentTimeText(TimeFormatter.format(pos));
                        } else {
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }


    /**
     * Records the request as pending, then runs setAsMedia at once when storage write is granted;
     * otherwise asks for it, with a confirm dialog first when a rationale is due. The request code
     * is the context-menu id, which onRequestPermissionsResult maps back. Example: ringtone on row
     * 3 with the permission already granted calls setAsMedia(3, RINGTONE_MEDIA) and resets both
     * pending fields to -1.
     */
    private void handleStoragePermission(int requestType, int trackIndex) {
        pendingPermissionType = requestType;
        pendingTrackIndex = trackIndex;
        final String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dlg, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio72666.this, permissions, pendingPermissionType);
                                break;

                            // Cancel, any other button and a back-press cancel all drop the
                            // pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Radio72666.this, permissions, requestType);
            }
        } else {
            // A request type other than the three media codes does nothing, but the pending fields
            // are still cleared.
            switch (requestType) {
                case RINGTONE_CONTEXT_MENU:
                    setAsMedia(trackIndex, RINGTONE_MEDIA);
                    break;

                case NOTIFICATION_CONTEXT_MENU:
                    setAsMedia(trackIndex, NOTIFICATION_MEDIA);
                    break;

                case ALARM_CONTEXT_MENU:
                    setAsMedia(trackIndex, ALARM_MEDIA);
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager to load the saved list, passing age as MAX_AGE_MILLISECS; the reply comes
     * as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers expandPlaylist. onCreate passes 0
     * when track info is being restored and 86,400,000 ms (24 h) otherwise.
     */
    private void loadPlaylist(long age) {
        Intent intent = new Intent("com.mivorio.dev137436.app221868.Radio72666.PlaylistManager.action.LOAD", null,
                this, Radio72666_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
        startService(intent);
    }

    /**
     * Called by the lookup listeners with the result. It clears the task and pending item at once,
     * then on the handler's thread closes the wait dialog, fills the trackInfo fields and opens
     * the info dialog. With stream data, the title gets a blank line and the song title, and the
     * stream text lists status, listeners, peak, max and bitrate one per line.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Two line separators are joined to make a blank line.
                    String lineSeparator = System.getProperty("line.separator");
                    removeDialog(DIALOG_PLEASE_WAIT_FOR_INFO);
                    // Uses reference equality with ShoutcastInfo.empty(), so only that instance
                    // counts as no stream data.
                    if(shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        // this is a Shoutcast stream, so show shoutcast info
                        if(shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 is shown as offline and any other value as online.
                        trackInfoShoutcast = (shoutcastInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                + lineSeparator
                                + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)
                                + lineSeparator
                                + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)
                                + lineSeparator
                                + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Writes the mode into both the activity's and the service's list, which may be one shared
     * object, stores its name in shared preferences with a synchronous commit, and toasts only for
     * non-empty text.
     */
    private void setPlaylistMode(Playlist.PlaylistMode mode, String toastText) {
        if (playlist != null) {
            playlist.playlistMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app221868.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SAVED_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Same pattern as setPlaylistMode, but the service gets the mode through setRepeatMode before
     * the local list is changed.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app221868.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SAVED_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * One listener serves both OK and Cancel and tells them apart by the button id; a back-press
     * reaches cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause. Pause shows only when playback is reported and the
     * service plays this list; example: another list playing gives the play button.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null uri gives false, so a live item without a uri skips the lookup; with lastBadHtml null
     * any non-null uri gives true.
     */
    private boolean isDifferentFromLastBad(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * False without a cache service or for a null or empty uri; otherwise checks that a file
     * exists at the cache path for the uri.
     */
    private boolean isCacheFileAvailable(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    // Hands the new playlist to the service, carrying over the service's current track and state.
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                // When the service's list does not match ours, the new list must be the same as
                // the service's or nothing is handed over. The index is the service list's current
                // one if its item equals the service's current item, else a search of the new list
                // by item then by uri. Example: service index -1 and current item found at row 5
                // of the new list sets the new list to row 5.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOfItem(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whether or not the index transfer ran, so the
                // handed-over list reports the service's real state.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }


    /**
     * Ignores every broadcast unless the service plays this activity's list. The state extra must
     * be a PlaybackState name, since valueOf throws on a missing or unknown one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev137436.app221868.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev137436.app221868.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev137436.app221868.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // A new track is starting: the title is taken from the service, pause is
                        // shown, blinking stops and the time and seek bar reset to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Playing: {
                            // updateViewState restarts the one-second progress chain for the
                            // playing track.
                            updateViewState();
                            updatePlayPauseButtons(true);
                            if (blinker != null && timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        // Paused keeps the last time and blinks it; the progress chain has already
                        // ended because it only reposts while playing.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;

                        case Stopped:
                            // The seek bar may have been nulled in onStop, so it is looked up
                            // again before resetting.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            // The title is cleared unless it already reads the no-track text.
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so their state icons follow the
                    // service.
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev137436.app221868.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev137436.app221868.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.mivorio.dev137436.app221868.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev137436.app221868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev137436.app221868.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no-track string; a non-empty text while stopped
                    // blanks the title unless the title already reads the no-track text.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null
                                && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.mivorio.dev137436.app221868.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.mivorio.dev137436.app221868.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.mivorio.dev137436.app221868.extra.ERROR_MESSAGE");
                    // An error message replaces the title; a missing message leaves the title as
                    // it was.
                    if (message != null) setTrackTitle(message);
                }
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.mivorio.dev137436.app221868.SetRingtoneService.RINGTONE_SET".equals(intent.getAction())) {

            } else if ("com.mivorio.dev137436.app221868.SetRingtoneService.ERROR".equals(intent.getAction())) {

            }
        }
    }

    /**
     * Receives manager replies. LOADED and EXPANDED adopt the manager's current list, force repeat
     * OFF, keep the playlist mode, hand the list to the service and redraw; LOADED also saves it.
     * NOT_LOADED starts an expansion, and an ERROR for ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app221868.Radio72666.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old one.
                boolean resume = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                // Repeat is reset to OFF on every load, whatever REPEAT_MODE holds in preferences.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Called while the old list is still in the field, so its mode carries over to the
                // loaded list.
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                Playlist list = Radio72666_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (resume) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateViewState();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app221868.Radio72666.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list was usable, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev137436.app221868.Radio72666.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // No savePlaylist in this branch; expandPlaylist already sent SAVE_AFTER_EXPANDING
                // with its request.
                boolean resume = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                Playlist list = Radio72666_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (resume) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even if the manager had no current list.
                stopRefreshing();
            } else if ("com.mivorio.dev137436.app221868.Radio72666.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev137436.app221868.Radio72666.PlaylistManager.broadcast.ERROR".equals(action)) {
                String name = intent.getStringExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.STATUS");
                if(name != null) {
                    // The status extra must be a PlaylistStatus name; only ERROR_EXPANDING has an
                    // effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(name);
                    switch(status) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }


    // Walks the list against the bound cache service, replacing a walk still running.
    private void startCacheStatusTask() {
        if (cacheStatusTask != null) {
            // A cancelled walk stops at its next loop check, and AsyncTask then skips its
            // onPostExecute.
            cacheStatusTask.cancel(true);
        }
        cacheStatusTask = new CacheStatusTask();
        // Set before execute because onPreExecute reads the list and services from it.
        cacheStatusTask.activity = this;
        cacheStatusTask.execute();
    }

    /**
     * Finds the time view lazily and does nothing if the layout has none.
     */
    private void setCurrentTimeText(String currentTime) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(currentTime);
        }
    }

    /**
     * Seeds the manager's current list with an empty named list carrying source, modes and owner,
     * then sends the resource array ids for files, titles, descriptions and types so the manager
     * fills it. The answer is PLAYLIST_EXPANDED or ERROR; the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app221868.Radio72666.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Radio72666_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Same identifier as the list onCreate builds locally.
        final String playlistIdentifier = "Radio72666/radio_playlist_221868_137436_72666";
        builder.name = playlistIdentifier;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.playlistMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.owner = getClass().getName();
        Radio72666_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio72666_track_files);
        intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio72666_track_titles);
        intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio72666_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio72666_track_types);
        intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshing();
    }

    /**
     * Creates the adapter on first use, with this activity as its click and context-menu listener,
     * or swaps the list into the existing one; then restores the saved scroll row, restarts the
     * cache walk and handles a pending autoplay. Nothing happens without the RecyclerView.
     */
    private void refreshPlaylistView() {
        if (playlistView != null) {
            if (playlistView.getAdapter() == null) {
                playlistView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_radio72666));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int savedListIndex = prefs.getInt(PREF_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(savedListIndex);
                }
            }
            startCacheStatusTask();
            if (autoPlayPending && playlist != null && audioService != null) {
                boolean playingFromThisList = playlist.isSameAs(audioService.getPlaylist());
                // Reads as stopped, or paused on another list. Example: the service paused on this
                // list does not autoplay; paused on a different list plays row 0.
                if (audioService.isStopped() || audioService.isPaused() && !playingFromThisList) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * The mode comes from the playlist, then from the service, and is SEQUENTIAL without either.
     */
    private Playlist.PlaylistMode getPlaylistMode() {
        Playlist.PlaylistMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playlistMode;
            } else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            } else {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) and, with a list, its
     * state name and current index; nothing is saved without a layout manager. Runs from onPause
     * and before a refresh.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == -1) {
                firstItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, firstItem);
                    if (playlist != null) {
                        editor.putString(STATE_PLAYER_STATE, playlist.state.name());
                        editor.putInt(STATE_TRACK_INDEX, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }


    /**
     * Inflates the control stub, wires the buttons, sets up the RecyclerView and restores track
     * info state, then chooses how to get the list: a busy manager is left to answer by broadcast,
     * an expandable list is loaded from its file, and anything else is built from resources at
     * once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio72666_activity_title);

        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated layout's own id instead of giving it the stub's id.
            controlStub.setInflatedId(View.NO_ID);
            View contentView = controlStub.inflate();
            if (contentView == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }


        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not change with row contents, letting RecyclerView skip relayout on
        // item changes.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        boolean trackInfoPending = false;

        if (primaryColor == -1) {
            primaryColor = ColorUtils.getColor(this);
        }
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(EXTRA_SHOWING_TRACK_INFO);
            // An open info dialog counts as pending info, which later makes loadPlaylist use age
            // 0.
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(EXTRA_LAST_BAD_HTML);
            pendingTrackInfoItem = savedInstanceState.getParcelable(EXTRA_PENDING_TRACK_INFO_ITEM);
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(EXTRA_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(EXTRA_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(EXTRA_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(EXTRA_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(EXTRA_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(EXTRA_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(EXTRA_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(EXTRA_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean(EXTRA_REFRESH_ACTION_PENDING);
            refreshActionPending = savedInstanceState.getBoolean(EXTRA_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(EXTRA_PLAYLIST_EXPANDABLE);
        }

        // Autoplay is never pending after creation; only a later assignment could request it.
        autoPlayPending = false;
        // On a fresh start the expandable flag is computed here; after recreation it came from the
        // bundle. The spinner is shown only while the manager expands.
        if (Radio72666_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio72666_track_types,
                        R.array.Radio72666_track_files);
                refreshActionPending = playlistExpandable;
            }
            if (Radio72666_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        } else {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Radio72666_track_types,
                            R.array.Radio72666_track_files);
            // Expandable lists keep the refresh entry in the menu and are loaded from the saved
            // file.
            if (playlistExpandable) {
                refreshActionPending = true;
                loadPlaylist(trackInfoPending || showingTrackInfo ? 0 : 24 * 60 * 60 * 1000); // use 24 hours in milliseconds
            } else {
                final String playlistIdentifier =
                        "Radio72666/radio_playlist_221868_137436_72666";
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = playlistIdentifier;
                builder = builder.addTracks(this,
                        R.array.Radio72666_track_files,
                        R.array.Radio72666_track_titles,
                        R.array.Radio72666_track_descriptions,
                        R.array.Radio72666_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.playlistMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.owner = getClass().getName();
                // Built synchronously, so refreshPlaylistView can show it without waiting for the
                // manager.
                playlist = builder.build();
                refreshPlaylistView();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }


        // -1 makes applyThemeColor derive the text color from the toolbar theme.
        applyThemeColor(-1);
    }


    /**
     * Expands the refresh entry's action view as a progress indicator; before the menu exists, the
     * request is remembered for onCreateOptionsMenu.
     */
    private void startRefreshing() {
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }


    /**
     * Always clears the pending request, even when the menu entry was never created.
     */
    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        startProgressPending = false;
    }

    /**
     * False without a service or a list; otherwise the result of isSameAs with the service's list,
     * which may be null.
     */
    private boolean isPlayingThisPlaylist() {
        Playlist servicePlaylist;
        boolean result = audioService != null;
        if (result) {
            servicePlaylist = audioService.getPlaylist();
            result = playlist != null && playlist.isSameAs(servicePlaylist);
        }
        return result;
    }

    /**
     * With -1 the text color comes from the toolbar theme, staying unchanged when no theme id
     * resolves; otherwise the given color is used. The accent is the theme's highlight over that
     * color, or the color itself. Play, pause and stop icons are tinted with SRC_IN, and the title
     * and time text take the text color.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int currentTheme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            if (currentTheme != 0) {
                defaultTextColor = ThemeUtils.getTextColor(ThemeUtils.loadTheme(this, currentTheme));
            }
        } else {
            defaultTextColor = color;
        }

        accentColor = defaultTextColor;
        int currentTheme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if (currentTheme != 0) {
            accentColor = ThemeUtils.getHighlightColor(ThemeUtils.loadTheme(this, currentTheme), defaultTextColor);
        }

        int iconColor = defaultTextColor;


        ImageView playImageView = (ImageView) findViewById(R.id.play);

        if (playImageView != null) {
            playImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(defaultTextColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(defaultTextColor);
        }
        ImageView stopImageView = (ImageView) findViewById(R.id.stop);
        if (stopImageView != null) {
            stopImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so the saved state still holds the
     * latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }


    /**
     * Labels a media type for toasts; any value other than the three media codes throws
     * IllegalArgumentException.
     */
    private String getMediaTypeName(int mediaType) {
        String result;
        switch (mediaType) {
            case RINGTONE_MEDIA:
                result = getString(R.string.ringtone);
                break;
            case NOTIFICATION_MEDIA:
                result = getString(R.string.notification_sound);
                break;
            case ALARM_MEDIA:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + mediaType);
        }
        return result;
    }

    /**
     * Publishes the list to the manager's static slot before sending SAVE, since the intent
     * carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app221868.Radio72666.PlaylistManager.action.SAVE", null,
                this, Radio72666_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Radio72666_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    /**
     * Every entry uses the row position as its item id and the action as its group id. An invalid
     * position adds nothing; a null item gets the generic header and no track info entry. The
     * ringtone entry also needs a phone radio.
     */
    @Override
    public final void onContextMenuCreated(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(TRACK_INFO_CONTEXT_MENU, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed && hasTelephony()) {
                    menu.add(RINGTONE_CONTEXT_MENU, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(NOTIFICATION_CONTEXT_MENU, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(ALARM_CONTEXT_MENU, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(SHARE_CONTEXT_MENU, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }


    /**
     * Null or empty text is ignored; the single toast is created once and reused.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Records the request as pending; OK opens the system write-settings screen for this package
     * with request code 50, which onActivityResult handles, and any other answer drops the
     * request.
     */
    private void handleWriteSettingsPermission(final int requestType, final int trackIndex) {
        pendingPermissionType = requestType;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dlg, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev137436.app221868"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    /**
     * On return from the write-settings screen, a still-pending request continues to the storage
     * check only if writing is now allowed; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        if (request == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    handleStoragePermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(request, result, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Request codes are the context-menu group ids. An empty or denied result does nothing, and
     * the pending fields are cleared for every code, including ones handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_CONTEXT_MENU:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsMedia(pendingTrackIndex, RINGTONE_MEDIA);
                }
                break;
            case NOTIFICATION_CONTEXT_MENU:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsMedia(pendingTrackIndex, NOTIFICATION_MEDIA);
                }
                break;
            case ALARM_CONTEXT_MENU:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsMedia(pendingTrackIndex, ALARM_MEDIA);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }


    /**
     * Moves the list to the row and, when the adapter has an item there and a service exists,
     * hands the list to the service and sends a play intent with TRACK_INDEX. Without a service
     * only the list index moves.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // Start playing the current item
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev137436.app221868.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Clearing this makes updateViewState re-read the now-playing text into the title.
                trackTitleView = null;
                // The play intent doubles as the bind intent when the service is not bound yet.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                } else {
                    updateViewState();
                }
            }
        }
    }


    /**
     * Play starts from the list's current index (0 without a list). Previous and next go to the
     * service only when it plays this list; otherwise just the local index moves and the rows
     * redraw. Shuffle toggles between two modes and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back
     * to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        if (viewId == R.id.play) {
            int index;
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                if (playlist != null) {
                    index = playlist.getCurrentIndex();
                } else {
                    index = 0;
                }
                intent.putExtra("com.mivorio.dev137436.app221868.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.dev137436.app221868.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            Intent intent;
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.moveToPrevious();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            Intent intent;
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceType.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            Playlist.PlaylistMode mode = getPlaylistMode();
            if (mode == Playlist.PlaylistMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode;
            // Each press moves on from the playlist's current repeat mode.
            repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Before API 23 there is no runtime write-settings check, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * A missing telephony manager counts as having a phone radio; only PHONE_TYPE_NONE counts as
     * none.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order: storage mounted, a list, a valid index with an item, not a live stream, and
     * a phone radio for ringtones. Each failure shows a toast; success hands the item, the list's
     * folder and the type to SetRingtoneService.
     */
    private void setAsMedia(final int trackIndex, final int mediaType) {
        String externalStorageState = Environment.getExternalStorageState();
        if (EXTERNAL_STORAGE_MOUNTED.equals(externalStorageState)) {
            AudioItem item;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getMediaTypeName(mediaType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && mediaType == RINGTONE_MEDIA) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev137436.app221868.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra("com.mivorio.dev137436.app221868.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev137436.app221868.SetRingtoneService.RINGTONE_TYPE",
                                mediaType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getMediaTypeName(mediaType)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return sPlatformHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio72666_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return EVENT_CATEGORY;
    }

    /**
     * Lowercases the category and appends the suffix, giving "radio_event".
     */
    private static String getEventName() {
        return EVENT_CATEGORY.toLowerCase() + EVENT_NAME;
    }


    /**
     * The item id carries the row position set in onContextMenuCreated; -1 is passed to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {

                case RINGTONE_CONTEXT_MENU:
                    if (ringtoneAllowed) {
                        if(canWriteSettings()) {
                            // Write-settings access is settled first; the storage check follows
                            // from onActivityResult.
                            handleStoragePermission(RINGTONE_CONTEXT_MENU, position);
                        } else {
                            handleWriteSettingsPermission(RINGTONE_CONTEXT_MENU, position);
                        }
                    }
                    break;

                case NOTIFICATION_CONTEXT_MENU:
                    if (notificationAllowed) {
                        if(canWriteSettings()) {
                            handleStoragePermission(NOTIFICATION_CONTEXT_MENU, position);
                        } else {
                            handleWriteSettingsPermission(NOTIFICATION_CONTEXT_MENU, position);
                        }
                    }
                    break;

                case ALARM_CONTEXT_MENU:
                    if (alarmAllowed) {
                        if(canWriteSettings()) {
                            handleStoragePermission(ALARM_CONTEXT_MENU, position);
                        } else {
                            handleWriteSettingsPermission(ALARM_CONTEXT_MENU, position);
                        }
                    }
                    break;

                case SHARE_CONTEXT_MENU:
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(position);
                            if (selected != null) {
                                String text = describeItem(selected);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            ColorUtils.getLabel(this, primaryColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case TRACK_INFO_CONTEXT_MENU:
                    if(playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if(trackItem != null) {
                            trackItem.type.isLive();
                            // Set before showDialog because onPrepareDialog reads it to start the
                            // lookup.
                            pendingTrackInfoItem = trackItem;
                            showDialog(DIALOG_PLEASE_WAIT_FOR_INFO);
                        }
                    }
                    break;

                case CACHE_FILE_MENU:
                    if(playlist != null) {
                        AudioItem itemToCache = playlist.getItem(position);
                        if(itemToCache != null && itemToCache.isDownloadable() && !itemToCache.type.isLive()) {
                            if (cacheService != null) {
                                // Without a bound cache service the same request goes out as an
                                // intent; the last download argument mirrors the AUTOPLAY extra,
                                // true here and false for the plain download entry.
                                cacheService.download(itemToCache.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev137436.app221868.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app221868.extra.FROM_URI", itemToCache.uri);
                                intent.putExtra("com.mivorio.dev137436.app221868.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case CACHE_DOWNLOAD_MENU:
                    if(playlist != null) {
                        AudioItem itemToCache = playlist.getItem(position);
                        if(itemToCache != null && itemToCache.isDownloadable() && !itemToCache.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(itemToCache.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev137436.app221868.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app221868.extra.FROM_URI", itemToCache.uri);
                                intent.putExtra("com.mivorio.dev137436.app221868.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case CACHE_REMOVE_MENU:
                    if(playlist != null && cacheService != null) {
                        AudioItem queuedItem = playlist.getItem(position);
                        if(queuedItem != null) {
                            cacheService.cancelDownload(queuedItem.uri);
                        }
                    }
                    break;

                case HTTP_MENU_PLAY:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case MEDIA_MENU_PLAY:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case MENU_PAUSE:
                    // Pause and stop act only on the row that is current in the service's copy of
                    // this list.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;

                case MENU_STOP:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;

                case MEDIA_CACHE_STOP:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        // The player is released only for the current row; with a cache service,
                        // the row's cache progress is reset to 0 either way and the rows redraw.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.release();
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(position), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(position), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case CACHE_DELETE_MENU:
                    if(playlist != null) {
                        AudioItem itemToDelete = playlist.getItem(position);
                        if(itemToDelete != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(itemToDelete.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev137436.app221868.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app221868.extra.FROM_URI", itemToDelete.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Unknown group ids go to the superclass; any handled group returns true.
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Share text is the now-playing text plus a URL item's uri when the service is active, or
     * describeItem of the list's current item otherwise, with a label from primaryColor when both
     * are empty. The shuffle entries leave result false, so the superclass also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        AudioItem trackItem;
        int id = item.getItemId();
        if (id == R.id.share) {
            StringBuilder buffer = new StringBuilder();
            if (audioService != null && audioService.isActive()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0
                        && !trackTitle.equals(getString(R.string.no_track))) {
                    buffer.append(getString(R.string.listening_to, trackTitle));
                }
                trackItem = audioService.getCurrentItem();
                if (trackItem != null && trackItem.isUrl()) {
                    if (buffer.length() > 0) {
                        buffer.append(" ");
                    }
                    buffer.append(trackItem.uri);
                }
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackItem = playlist.getCurrentItem();
                    buffer.append(describeItem(trackItem));
                }
            }
            String title;
            title = buffer.length() == 0 ? getString(R.string.listening_to,
                    ColorUtils.getLabel(this, primaryColor)) : buffer.toString();
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, title);
            startActivity(shareIntent);
            result = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            result = true;
        } else if (id == R.id.refresh) {
            // The scroll row is saved before expanding so the rebuilt list returns to it.
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            result = true;
        } else if (id == R.id.shuffle_mode_on) {
            setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {

            setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
        } else if (id == R.id.repeat_mode_off) {

            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            }
        } else if (id == R.id.repeat_mode_single) {

            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }
        } else if (id == R.id.repeat_mode_all) {

            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            }
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
        }
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Acts only while the service plays this list. The title is re-read only after its view
     * reference was cleared, the time comes from the position with -1 shown as "0:00", the
     * progress chain starts while playing, and the buttons follow.
     */
    private void updateViewState() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Saving here keeps the scroll row and playback state even if the activity is killed after
        // pausing.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * For the info dialog, each of the artist, album, year, stream and description sections shows
     * its heading, divider and text only when its field is non-empty, and the title falls back to
     * a no-title string. For the wait dialog it starts the lookup: metadata task for live items,
     * asset info for assets, HTTP metadata otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            boolean visible = showingTrackInfo && trackInfoView != null;
            if (visible) {
                TextView titleTextView = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new description has been laid
                            // out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == DIALOG_PLEASE_WAIT_FOR_INFO) {
            AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                final AudioItem itemToCheck = item;
                if(item.type.isLive()) {
                    // A live uri equal to lastBadHtml shows info at once with empty stream data
                    // instead of fetching.
                    if (isDifferentFromLastBad(item.uri)) {
                        pendingTrackInfoItem = item;
                        MetadataTask shoutcastTask = new MetadataTask(new Radio72666_TrackInfoResultListener(this, itemToCheck));
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(item.uri);
                    } else {
                        showTrackInfo(itemToCheck, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    TrackInfoListener listener = new Radio72666_TrackInfoLoadedListener(this, itemToCheck);

                    if (item.isAsset()) {
                        AssetInfoTask infoTask = new AssetInfoTask(listener);
                        trackInfoTask = infoTask;
                        try {
                            String assetPath = item.uri;
                            // A non-empty list folder is joined with "/"; example: folder "radio"
                            // and uri "a.mp3" open "radio/a.mp3".
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if (assetFolder != null
                                    && !"".equals(assetFolder)) {
                                assetPath = assetFolder + "/" + assetPath;
                            }
                            AssetFileDescriptor fileDescriptor =
                                    getAssets().openFd(assetPath);
                            infoTask.execute(fileDescriptor);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio72666_ShowTrackInfoRunnable(this, itemToCheck));
                            }
                        }
                    } else {
                        HttpMetadataTask infoTask = new HttpMetadataTask(listener);
                        trackInfoTask = infoTask;
                        infoTask.execute(item.uri);
                    }
                }
            } else if (handler != null) {
                handler.post(new Radio72666_TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Only expandable lists react: an EXPANDED status expands again, a SAVED status reloads with a
     * 24-hour age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio72666_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000); // 24 hours in milliseconds
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(EXTRA_PENDING_TRACK_INFO_ITEM, pendingTrackInfoItem);
        }
        outState.putString(EXTRA_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing with its view;
        // otherwise no key is written and onCreate reads 0.
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(EXTRA_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(EXTRA_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(EXTRA_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(EXTRA_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(EXTRA_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(EXTRA_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(EXTRA_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(EXTRA_REFRESH_ACTION_PENDING, startProgressPending);
        outState.putBoolean(EXTRA_NEED_REFRESH_ACTION, refreshActionPending);
        outState.putBoolean(EXTRA_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(EXTRA_STATUS_TEXT, statusText);
    }

    /**
     * Binds the audio service with a START intent and PLAYER_TYPE unless already bound or binding,
     * binds the cache service, and registers the three receivers with CATEGORY_DEFAULT.
     * updateViewState does nothing until a service exists; onServiceConnected calls it again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        audioSourceMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev137436.app221868.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app221868.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app221868.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app221868.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app221868.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app221868.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app221868.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app221868.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app221868.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev137436.app221868.Radio72666.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.mivorio.dev137436.app221868.Radio72666.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.mivorio.dev137436.app221868.Radio72666.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app221868.Radio72666.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app221868.Radio72666.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        updateViewState();
    }

    /**
     * Saves an expandable list unless the manager is already saving, cancels the cache walk,
     * unbinds both services, unregisters the receivers and drops view references so onStart and
     * later lookups find them again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio72666_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshing();
    }

    /**
     * Cancels a running info lookup and stops blinking; the service reference is dropped last.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        if (blinker != null) {
            blinker.stop();
        }
        audioService = null;
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * A swatch of -1 leaves the control background alone; the accent goes to applyThemeColor,
     * where -1 again means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int accent) {
        if (swatch != -1) {
            swatchColor = swatch;
            final LinearLayout ui = (LinearLayout) findViewById(R.id.music_controls);
            if (ui != null) {
                ui.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColor(accent);
    }

    /**
     * Managed dialogs: the info dialog clears showingTrackInfo on OK or cancel. Cancelling the
     * wait dialog cancels a running lookup and removes the dialog, so the next showDialog builds a
     * new one and onPrepareDialog runs again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView =
                        LayoutInflater.from(this)
                                .inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case DIALOG_PLEASE_WAIT_FOR_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_PLEASE_WAIT_FOR_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Removes share unless showShareAction is set, keeps refresh only when refreshActionPending is
     * true and stores it for the spinner, replaying a pending start.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                MenuItem item = share;
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshActionPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}
