/*
 * Shows a list of radio tracks and lets the user play, pause, stop, step, shuffle and repeat them
 * through a bound AudioService, while a bound AudioCacheService keeps per-track download state.
 * onCreate builds the list directly from resource arrays, or, when the list is expandable, asks
 * Radio28414_PlaylistManager to load, expand and save it; that manager reports back through
 * PlaylistManagerReceiver. onStart binds both services and registers three broadcast receivers,
 * and onStop unbinds and unregisters them, so live updates arrive only between those two calls.
 * Playback broadcasts drive the title, time, seek bar and play/pause buttons. A CacheRefreshTask
 * reconciles cache entries with the list after each adapter refresh or cache connection, and
 * context-menu entries share a track, show its info through a two-dialog flow, manage downloads or
 * set it as a system sound after a chain of permission requests.
 */
package com.mivorio.dev137436.app221868;

import android.Manifest;
import android.annotation.TargetApi;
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
import android.media.RingtoneManager;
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

/**
 * The activity is its own click listener for the bottom controls and its own item-click and
 * context-menu listener for the PlaylistAdapter, which refreshAdapter builds with this instance
 * passed three times.
 */
public class Radio28414 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Each receiver field is non-null only while it is registered. onStart registers a receiver
     * only when its field is null, and onStop unregisters it and clears the field, so an onStart
     * that follows onStop registers it exactly once.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * serviceBound becomes true in onServiceConnected, and serviceStarting is raised before
     * bindService. Together they stop onStart and playTrack from binding a second time while a
     * bind is still pending, and onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private boolean cacheBound;
    /**
     * Each flag gates two things: adding its entry in onContextMenuCreated and acting on that
     * entry in onContextItemSelected. A selection whose flag is false is swallowed and still
     * reported as handled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Holds the metadata task started by onPreparDialog for dialog 3. Cancelling the progress
     * dialog or destroying the activity cancels it, and showTrackInfo clears it once a result
     * arrives.
     */
    Cancelable trackInfoTask;
    /**
     * The trackInfo strings hold what dialog 2 shows. showTrackInfo fills them,
     * onSaveInstanceState stores them under matching keys, and onCreate reads them back so the
     * dialog can be redrawn after recreation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * Holds the scroll offset of the description inside dialog 2. It is read from the live
     * ScrollView when state is saved and reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * isNewErrorHtml compares a track uri against this value, and it is saved under the
     * "LastBad7Html" key. It is volatile, so a write from another thread becomes visible to the UI
     * thread.
     */
    volatile String lastErrorHtml;
    /**
     * Stays true while dialog 2 should be visible. The OK button and cancel clear it, and onCreate
     * treats a restored true like a fetch that is still in progress.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Holds the track whose info is being fetched or shown. It is stored as a parcelable under
     * "GettingTrackInfo" only when non-null, so a restored null means no fetch was pending.
     */
    AudioItem trackInfoItem;
    /**
     * True when the track arrays need the playlist manager to expand them. It decides whether
     * onStop saves the list and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshAdapter or audio-service connection starts track 0 and then
     * clears the flag. onCreate clears it on every creation.
     */
    private boolean autoStartPending;
    private static boolean firstRunDone = true;

    /**
     * A single checker is shared by every instance because the field is static.
     */
    private static ActivityParentChecker parentChecker = new ActivityParentChecker();
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * refreshNeeded decides whether the options menu keeps the refresh item. spinnerPending
     * remembers a spinner request made before that item existed, and onCreateOptionsMenu honours
     * it once the item is created.
     */
    private boolean refreshNeeded;
    private boolean spinnerPending;
    private MenuItem refreshMenuItem;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView timeView;
    private TextView titleView;
    /**
     * Mirrors the last text given to setTitleText, so the title can be restored from the saved
     * bundle even when the TextView was not found.
     */
    private String statusText;
    /**
     * -1 marks the color as not yet read. onCreate fills it from ColorUtils only while it is still
     * -1.
     */
    int themeColor = -1;
    /**
     * Hold a sound request while permissions are granted, with -1 meaning none is pending. Type 1
     * is a ringtone, 2 a notification and 3 an alarm, and the type also serves as the storage
     * permission request code.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerMode playerType = PlayerMode.STREAM;
    /**
     * Reused by showToast, so each new message replaces the text of the toast already on screen
     * rather than queueing another one.
     */
    private Toast toast = null;
    /**
     * Both start at the same default. applyToolbarTheme overwrites them, and only toolbarTint is
     * applied to the controls there.
     */
    private int toolbarTint = 0xdfffffff;
    private int toolbarAccent = 0xdfffffff;
    /**
     * When false, onCreateOptionsMenu removes the share item from the inflated menu.
     */
    private boolean shareMenuVisible = false;
    /**
     * Holds the last muted swatch color used as the background of the control bar.
     */
    private int toolbarColor;

    @Override
    public String[] getParentClassNamesArray()
    {
        // Supplies the class names that the base activity treats as possible parents of this
        // screen.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return this.getString(R.string.Radio28414_activity_title);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker with this activity and a fixed key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }


    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Raised before the base class builds the retained object, and cleared again by the next
        // onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The layout is expected to be set by super.onCreate through the setContentView override,
        // so every view lookup below comes after it.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio28414_activity_title);
        // The control bar is inflated into a ViewStub. With NO_ID the inflated root keeps the id
        // from its own layout instead of taking the stub's id, and the stub is hidden when nothing
        // inflates.
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if (stub!=null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated==null) {
                // failed to inflate bottom toolbar
                stub.setVisibility(View.GONE);
            }
        }
        // set the click listeners on the play/pause/stop buttons
        if (playButton==null) {
            // Buttons are looked up only when the field is still null, and each listener is
            // attached only when the view exists, so a layout without one of the buttons does not
            // fail here. updatePlayPauseButtons uses the same lazy lookup.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton!=null) playButton.setOnClickListener(this);
        if (pauseButton==null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton!=null) pauseButton.setOnClickListener(this);
        if (stopButton==null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton!=null) stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when the adapter contents
        // change, and the LinearLayoutManager field is later used to save and restore the scroll
        // position.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) themeColor = ColorUtils.getColor(this);
        boolean gettingTrackInfo = false;
        // Restores the state written by onSaveInstanceState. gettingTrackInfo is true when a fetch
        // was pending or the info dialog was open, and it shortens the playlist load age below.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = trackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The restored title is pushed to the TextView now, because the title only changes
                // again on a service broadcast or when titleView is null.
                setTitleText(statusText);
            }
            spinnerPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        autoStartPending = false;

        // When the manager is not already loading, this creation decides how the list is built;
        // otherwise a previous instance started the load and the result arrives through
        // PlaylistManagerReceiver.
        if (!Radio28414_PlaylistManager.isLoading(this)) {

            // Manage loading the playlist.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio28414_track_types, R.array.Radio28414_track_files);
            // The load age is in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000, the same value
            // onRestart passes. It drops to 0 when track info is being restored.
            if (playlistExpandable) {
                refreshNeeded = true;
                int age = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || gettingTrackInfo) age = 0;
                loadPlaylist(age);
            } else {
                // A fixed list is built directly from the four parallel resource arrays with
                // repeat OFF and the current shuffle mode, and it is shown at once because no
                // manager round trip is needed.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio28414/radio_playlist_221868_137436_28414";
                builder = builder.addTracks(this, R.array.Radio28414_track_files, R.array.Radio28414_track_titles, R.array.Radio28414_track_descriptions, R.array.Radio28414_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.playlistMode = currentPlaybackMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.owner = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // A load is already running. The flags are recomputed only on a fresh start, because
            // after recreation they came from the bundle; the spinner is restarted only while the
            // manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio28414_track_types, R.array.Radio28414_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio28414_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Load Ads
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the current display rotation
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // getDefaultDisplay can return null, so the rotation field keeps -1 in that case.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyToolbarTheme to take the tint from the toolbar theme until
        // onToolbarSwatchReady supplies a color.
        applyToolbarTheme(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items
        MenuInflater inflater = getMenuInflater();
        // Items are inflated first and then removed, so each visibility rule below only decides
        // what to take away.
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share setting
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Refresh setting
        if (refreshNeeded) {
            // The refresh item is captured here so startRefreshAnimation can expand it. A spinner
            // requested before the menu existed is started now, which clears spinnerPending.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (spinnerPending) {
                startRefreshAnimation();
            }
        } else {
            // Clearing the field makes later startRefreshAnimation calls only set spinnerPending
            // instead of expanding a removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The visible list position and the playlist state are written on every pause, so
        // refreshAdapter can scroll back even if the process ends before onStop.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    private boolean isPlayingThisPlaylist()
    {
        // True only when both are present and the service holds the same list, as judged by
        // Playlist.isSameAs.
        return audioService != null && playlist!=null && playlist.isSameAs(audioService.getPlaylist());
    }

    private String buildNowPlayingText(AudioItem item)
    {
        // The result is passed through the listening_to string in every case, including an empty
        // txt. Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)"; an
        // item that is a URL also gets a space and its uri appended.
        String txt = "";
        if (item != null) {
            String title = item.title;
            if (title!=null&&title.length()>0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist!=null&&artist.length()>0);
                boolean hasAlbum = (album!=null&&album.length()>0);
                boolean hasYear = (year!=null&&year.length()>0);
                if (hasArtist||hasAlbum||hasYear) {
                    txt = title + " (";
                    if (hasArtist) {
                        txt = txt + artist;
                        if (hasAlbum) {
                            txt = txt + ", " + album;
                        }
                        if (hasYear) {
                            txt = txt + ", " + year;
                        }
                    } else if (hasAlbum) {
                        txt = txt + album;
                        if (hasYear) {
                            txt = txt + ", " + year;
                        }
                    } else if (hasYear) {
                        txt = txt + year;
                    }
                    txt = txt + ")";
                } else {
                    txt = title;
                }
                if (item.isUrl()) {
                    if (txt.length() > 0) {
                        txt = txt + " ";
                    }
                    txt = txt + item.uri;
                }
            } else {
                // Without a title the uri stands in by itself, and txt stays empty when the uri is
                // empty too.
                String uri = item.uri;
                if (uri!=null&&uri.length()>0) {
                    txt = item.uri;
                }
            }
        }
        return getString(R.string.listening_to,txt);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    private static String analyticsEventName() {
        String type = "Radio";
        String event = "event";
        // Lower-cases the type and joins it to "event", so "Radio" becomes "radio_event".
        return type.toLowerCase()+"_"+event;
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions are ignored, so a click that no longer maps to an adapter row does
        // nothing.
        if (position >= 0) {
            playTrack(position);
            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onContextMenuCreated(ContextMenu menu, int position)
    {
        // The group id encodes the action and the item id encodes the list position;
        // onContextItemSelected reads both back. The track-info entry is added only when the item
        // exists.
        if (playlist!=null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Each sound entry appears only when its flag allows it; a ringtone also needs
            // hasTelephony.
            if (ringtoneAllowed && hasTelephony()) menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed) menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The index is held in the item's id
        int pos = item.getItemId();
        if (pos != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                // The three sound entries share one path: with write-settings access the storage
                // permission step runs next, otherwise the system write-settings screen is
                // requested first. Both paths record the type and position as pending.
                case 1: // Ringtone item
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestPermissionsForSound(1, pos);
                        } else {
                            requestWriteSettingsPermission(1, pos);
                        }
                    }
                    break;
                case 2: // Notification sound item
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestPermissionsForSound(2, pos);
                        } else {
                            requestWriteSettingsPermission(2, pos);
                        }
                    } // Swallow click if not allowed
                    break;
                case 3: // Alarm sound item
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestPermissionsForSound(3, pos);
                        } else {
                            requestWriteSettingsPermission(3, pos);
                        }
                    } // Swallow click if not allowed
                    break;
                case 4: // Share action
                    if (shareAllowed) {
                        // The share text comes from buildNowPlayingText for the selected row, with
                        // the theme label as fallback, and is sent as a plain-text ACTION_SEND. A
                        // missing item or list only shows a toast.
                        Intent intent = null;
                        if (playlist!=null) {
                            AudioItem selectedItem = playlist.getItem(pos);
                            if (selectedItem != null) {
                                String shareText = buildNowPlayingText(selectedItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, ColorUtils.getLabel(this,themeColor));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this,R.string.error_could_not_get_selected_item,Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    } // Swallow click if not allowed
                    break;
                case 6: // Track Info
                    // Only remembers the item and opens the progress dialog, because
                    // onPrepareDialog for dialog 3 starts the metadata fetch.
                    if (playlist!=null) {
                        AudioItem item2 = playlist.getItem(pos);
                        if (item2 != null) {
                            item2.type.isLive();
                            trackInfoItem = item2;
                            showDialog(3);
                        } // Swallow click if not found
                    } // Swallow click if no playlist
                    break;
                case 11: // Download and play
                    // Only downloadable items that are not live are fetched. A bound cache service
                    // is called directly, and otherwise the cache service is started with a
                    // DOWNLOAD intent whose AUTOPLAY extra matches the third download argument,
                    // true here.
                    if (playlist!=null) {
                        AudioItem item2 = playlist.getItem(pos);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLive()) {
                            String sharedKey = item2.uri;
                            if (cacheService != null) {
                                cacheService.download(sharedKey, false, true);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev137436.app221868.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev137436.app221868.extra.FROM_URI", sharedKey);
                                cacheIntent.putExtra("com.mivorio.dev137436.app221868.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12: // Download
                    // Same as download-and-play except that the autoplay argument and extra are
                    // false, and no analytics name is built.
                    if (playlist!=null) {
                        AudioItem item2 = playlist.getItem(pos);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLive()) {
                            String sharedKey = item2.uri;
                            if (cacheService != null) {
                                cacheService.download(sharedKey, false, false);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev137436.app221868.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev137436.app221868.extra.FROM_URI", sharedKey);
                                cacheIntent.putExtra("com.mivorio.dev137436.app221868.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case 13: // Cancel Download
                    // Cancelling needs the bound cache service, because no intent is sent when it
                    // is unbound.
                    if (playlist!=null&&cacheService!=null) {
                        AudioItem item2 = playlist.getItem(pos);
                        if (item2 != null) {
                            String sharedKey = item2.uri;
                            cacheService.cancelDownload(sharedKey);
                        }
                    }
                    break;
                case 14: // Play from context menu
                    playTrack(pos);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15: // Play
                    playTrack(pos);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // Pause from context menu
                    // Pause and Stop act only when the service holds this list and the row is its
                    // current track, so a menu opened on another row does nothing.
                    if (audioService!=null&&playlist!=null&&isPlayingThisPlaylist()&&playlist.isCurrentIndex(pos)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17: // Stop from context menu
                    if (audioService!=null&&playlist!=null&&isPlayingThisPlaylist()&&playlist.isCurrentIndex(pos)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18: // Reset from context menu
                    // For the current track the service is released and its cached progress reset
                    // to 0; for any other row only the cached progress is reset, and only when the
                    // cache service is bound. The list is redrawn only when something changed.
                    if (audioService!=null&&playlist!=null) {
                        boolean needsRefresh = false;
                        if (isPlayingThisPlaylist()&&playlist.isCurrentIndex(pos)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.release();
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(pos), 0 );
                            }
                            needsRefresh = true;
                        } else if (cacheService!=null) {
                                cacheService.setProgress(playlist.getItemUri(pos), 0 );
                                needsRefresh = true;
                        }
                        if (needsRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: // Delete (Remove Download)
                    // Deletes the cached file through the bound service, or starts the cache
                    // service with a DELETE intent carrying the track uri.
                    if (playlist!=null) {
                        AudioItem item2 = playlist.getItem(pos);
                        if (item2 != null) {
                            String sharedKey = item2.uri;
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(sharedKey);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev137436.app221868.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev137436.app221868.extra.FROM_URI", sharedKey);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    // Setting a ringtone requires the Write Settings permission, which the user
    // has to grant manually on a system settings screen.
    @TargetApi(23)
    private boolean canWriteSettings()
    {
        // Before API 23 there is no runtime grant for system settings, so writing is treated as
        // allowed.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true);
    }

    @TargetApi(23)
    private void requestWriteSettingsPermission(int type, int pos)
    {
        // The pending pair survives the trip to the system settings screen and is read back in
        // onActivityResult.
        pendingType = type;
        pendingIndex = pos;
        // We should show a request
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // OK and Cancel share this listener, so which button was pressed decides. OK opens
                // the write-settings page for this package with request code 50; any other button,
                // or dismissing the dialog, drops the pending request.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev137436.app221868"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        // cancel
                        pendingType = -1;
                        pendingIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // cancel
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    private void showPermissionDialog(String request, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        // The same listener is used for both buttons, so callers must branch on the button id they
        // receive.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(request)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            // The result code is ignored and access is checked again, because the settings screen
            // reports whether the user toggled access only through that check.
            case 50: // Write settings activity result
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingIndex != -1) {
                        requestPermissionsForSound(pendingType, pendingIndex);
                    }
                } else {
                    pendingIndex = -1;
                    pendingType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        // Handle item selection
        switch (item.getItemId())
        {
            case R.id.share:
                Intent intent = null;
                String shareText = "";
                // An active service gives the now-playing text, unless it is the no_track
                // placeholder, plus the uri when the item is a URL. Otherwise the list's current
                // item is described, and the theme label is the last fallback when nothing else
                // produced text.
                if (audioService!=null&&audioService.isActive())
                {
                    String txt = audioService.getNowPlayingText();
                    if (txt != null&&txt.length()>0&&!txt.equals(Radio28414.this.getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, txt);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + item2.uri;
                    }
                }
                else if (playlist!=null && playlist.getCurrentIndex() != -1)
                {
                    // Nothing playing, so describe the playlist's current item
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ColorUtils.getLabel(this,themeColor));
                }
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService!=null) startService(new Intent(audioService.getStopAction(), null, Radio28414.this, audioService.getClass()));
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                refreshPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The shuffle cases leave handled false, so the base class still receives these items
            // after the mode is set.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE,null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL,null);
                break;
            case R.id.repeat_mode_off:
                // The repeat entries are handled only when a list exists; without one they fall
                // through to the base class.
                if (playlist!=null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist!=null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist!=null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this,R.string.no_current_track,Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    private String describeSoundType(int type) {
        switch (type) {
            // Maps a RingtoneManager type to its display name. Any other value throws, and every
            // call in this class passes one of the three handled types.
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: "+type);
        }
    }

    private void setSoundFromTrack(int position, int type) {
        // Needs mounted external storage, a valid row, a track that is not live and, for ringtones
        // only, telephony. Each failed check shows its own toast instead of starting the service.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist!=null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null)
                {
                    if (!item.type.isLive()) {
                        // A service does the copying and setting in the background.
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            // SetRingtoneService receives the item, the playlist folder and the
                            // RingtoneManager type, and it reports back through broadcasts that
                            // SetRingtoneReceiver listens for.
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.mivorio.dev137436.app221868.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneIntent.putExtra("com.mivorio.dev137436.app221868.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.mivorio.dev137436.app221868.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(ringtoneIntent);
                        } else {
                            Toast.makeText(this,R.string.unable_to_set_ringtone_on_wifi,Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,getString(R.string.unable_to_set_live_stream,describeSoundType(type)),Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,R.string.error_could_not_get_selected_item,Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,getString(R.string.unable_to_set_no_external_storage,describeSoundType(type)),Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only a reported PHONE_TYPE_NONE
        // returns false.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @TargetApi(23)
    private void requestPermissionsForSound(int type, int pos)
    {
        // The pending pair is recorded first, because both the rationale dialog and the system
        // request finish later in onRequestPermissionsResult, which reads pendingIndex.
        pendingType = type;
        pendingIndex = pos;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale dialog appears only when the system says one should be shown;
            // otherwise the system dialog is requested at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // We should show a request
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending type is the request code, so
                                // onRequestPermissionsResult can map 1, 2 and 3 back to a
                                // ringtone, notification or alarm.
                                ActivityCompat.requestPermissions(Radio28414.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            default:
                                // cancel
                                pendingType = -1;
                                pendingIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // cancel
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            } else {
                // just request
                // Handled in response to the permission request handler.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // We already have file write permissions
            switch (type) {
                // With the permission already held, the sound is set immediately, and the pending
                // pair is cleared because no callback will come.
                case 1:
                    setSoundFromTrack(pos,RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSoundFromTrack(pos,RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSoundFromTrack(pos,RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @TargetApi(23)
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults
    ) {
        // The request code picks the sound type and the track position comes from pendingIndex.
        // Nothing is set when the result array is empty or the permission was denied.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // ringtone
                    setSoundFromTrack(pendingIndex,RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // notification
                    setSoundFromTrack(pendingIndex,RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // alarm
                    setSoundFromTrack(pendingIndex,RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        }
        // All handled here
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id) {
            case 2: {
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Discard remembered status
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // Discard remembered status
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3:
                // Cancelling the progress dialog cancels the running fetch and removes the dialog,
                // but only when a task exists. Without a task the dialog simply closes.
                final ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
                // Each optional field has a heading, a divider line and a text view. All three are
                // shown when the value is non-empty and hidden with GONE otherwise, and each view
                // is null-checked on its own.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView t;
                    View v;
                    View t2;

                    t = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (t != null) {
                        // An empty title shows the track_has_no_title text instead of a blank
                        // line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            t.setText(trackInfoTitle);
                        } else {
                            t.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    v = trackInfoView.findViewById(R.id.artist_heading);
                    t2 = trackInfoView.findViewById(R.id.artist_line);
                    t = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (v != null) v.setVisibility(View.VISIBLE);
                        if (t2 != null) t2.setVisibility(View.VISIBLE);
                        if (t != null) {
                            t.setText(trackInfoArtist);
                            t.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) v.setVisibility(View.GONE);
                        if (t2 != null) t2.setVisibility(View.GONE);
                        if (t != null) t.setVisibility(View.GONE);
                    }
                    v = trackInfoView.findViewById(R.id.album_heading);
                    t2 = trackInfoView.findViewById(R.id.album_line);
                    t = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (v != null) v.setVisibility(View.VISIBLE);
                        if (t2 != null) t2.setVisibility(View.VISIBLE);
                        if (t != null) {
                            t.setText(trackInfoAlbum);
                            t.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) v.setVisibility(View.GONE);
                        if (t2 != null) t2.setVisibility(View.GONE);
                        if (t != null) t.setVisibility(View.GONE);
                    }
                    v = trackInfoView.findViewById(R.id.year_heading);
                    t2 = trackInfoView.findViewById(R.id.year_line);
                    t = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (v != null) v.setVisibility(View.VISIBLE);
                        if (t2 != null) t2.setVisibility(View.VISIBLE);
                        if (t != null) {
                            t.setText(trackInfoYear);
                            t.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) v.setVisibility(View.GONE);
                        if (t2 != null) t2.setVisibility(View.GONE);
                        if (t != null) t.setVisibility(View.GONE);
                    }
                    v = trackInfoView.findViewById(R.id.shoutcast_heading);
                    t2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    t = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (v != null) v.setVisibility(View.VISIBLE);
                        if (t2 != null) t2.setVisibility(View.VISIBLE);
                        if (t != null) {
                            t.setText(trackInfoShoutcast);
                            t.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) v.setVisibility(View.GONE);
                        if (t2 != null) t2.setVisibility(View.GONE);
                        if (t != null) t.setVisibility(View.GONE);
                    }
                    v = trackInfoView.findViewById(R.id.description_heading);
                    t2 = trackInfoView.findViewById(R.id.description_line);
                    t = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (v != null) v.setVisibility(View.VISIBLE);
                        if (t2 != null) t2.setVisibility(View.VISIBLE);
                        if (t != null) {
                            t.setText(trackInfoDescription);
                            t.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the text has been laid out;
                            // scrolling before layout would have no content height to move within.
                            final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null) {
                                scrollview.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (v != null) v.setVisibility(View.GONE);
                        if (t2 != null) t2.setVisibility(View.GONE);
                        if (t != null) t.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                // Every showDialog(3) runs this, so each opening starts a new fetch. A live stream
                // whose uri differs from lastErrorHtml gets a MetadataTask, and otherwise
                // showTrackInfo runs at once with empty info.
                AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLive()) {
                        if (isNewErrorHtml(item.uri)) {
                            trackInfoItem = item;
                            MetadataTask task = new MetadataTask(new Radio28414_TrackInfoResultListener(this, item));
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item,ShoutcastInfo.empty());
                        }
                    } else {
                        // Load metadata based on where the file is
                        trackInfoItem = item;
                        // For a file, the asset or HTTP task reports to a loaded-listener bound to
                        // this activity and item.
                        TrackInfoListener metadataIFace = new Radio28414_TrackInfoLoadedListener(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(metadataIFace);
                            trackInfoTask = task;
                            try {
                                String from = item.uri;
                                // Asset paths are joined with the playlist folder when it is set,
                                // so folder "sounds" and uri "a.mp3" open "sounds/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    from = folder + "/" + from;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(from);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException ex) {
                                // When the asset cannot be opened, the fetch state is cleared and
                                // a runnable is posted to show the info anyway.
                                ex.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Radio28414_ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            HttpMetadataTask task = new HttpMetadataTask(metadataIFace);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item to fetch, an error runnable is posted instead.
                    if (handler != null) {
                        handler.post(new Radio28414_TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // The fields are cleared at once, but the dialogs change only in the posted runnable, so a
        // result that arrives off the UI thread still updates the views on the handler's thread.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Info is compared by reference with the shared empty instance. Real info adds
                    // the song title under the track title, as "Station" + two line separators +
                    // "Tune", and builds five lines: online or offline status, listeners, peak,
                    // maximum and bitrate.
                    if (info!=null&&info != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked so values left from a previous track do
                    // not appear, and the scroll offset restarts at 0.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    private boolean isNewErrorHtml(String source) {
        // A null source gives false, as does a source equal to the stored value.
        return source != null && !source.equals(lastErrorHtml);
    }


    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable lists are refreshed on return. A list the manager has expanded is
        // expanded again, and a saved one is reloaded with the 24-hour age of 86,400,000 ms.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio28414_PlaylistManager.getStatus(Radio28414.this);
            if (status == PlaylistStatus.EXPANDED) {
                // Refresh existing playlist immediately.
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        IntentFilter filter;

        // The default play mode is reread on each start, so a change made on another screen
        // applies when the user returns.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The START intent is also the bind intent, and BIND_AUTO_CREATE creates the service if it
        // is not running. serviceStarting stops a second bind until onStop resets it.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.mivorio.dev137436.app221868.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app221868.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver==null) {
            // Receives the service's state, now-playing text, position, track and error
            // broadcasts; AudioServiceReceiver ignores them unless the service holds this list.
            filter = new IntentFilter("com.mivorio.dev137436.app221868.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app221868.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app221868.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app221868.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app221868.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            registerReceiver(audioReceiver,filter);
        }
        if (ringtoneReceiver==null) {
            filter = new IntentFilter("com.mivorio.dev137436.app221868.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app221868.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            registerReceiver(ringtoneReceiver,filter);
        }
        if (playlistReceiver==null) {
            // The manager's five outcomes, loaded, not loaded, saved, expanded and error, are
            // routed to PlaylistManagerReceiver.
            filter = new IntentFilter("com.mivorio.dev137436.app221868.Radio28414.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app221868.Radio28414.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app221868.Radio28414.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app221868.Radio28414.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app221868.Radio28414.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            registerReceiver(playlistReceiver,filter);
        }

        // Get initial state
        updatePlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable list is saved unless the manager is already saving, which avoids starting
        // a second save over a running one.
        if (playlistExpandable&&!Radio28414_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // The cache walk is cancelled here because its result would redraw a list that is no
        // longer visible.
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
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
        // mark view references as no longer valid
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
        if (blinker!=null) blinker.stop();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // A fetch still running would report to a destroyed activity, so it is cancelled and the
        // pending item is dropped.
        if (trackInfoTask!=null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
    }

    private void savePlaylist() {

        // The list is passed through a static setter on the manager rather than in the intent;
        // only the file name travels as an extra.
        Intent intent = new Intent("com.mivorio.dev137436.app221868.Radio28414.PlaylistManager.action.SAVE", null, Radio28414.this, Radio28414_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME", "Radio28414_playlist.json");
        Radio28414_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    private void loadPlaylist(long maxLoadAge) {
        // The maximum age is in milliseconds and goes to the manager with the file name.
        Intent intent = new Intent("com.mivorio.dev137436.app221868.Radio28414.PlaylistManager.action.LOAD", null, Radio28414.this, Radio28414_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME", "Radio28414_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.MAX_AGE_MILLISECS", maxLoadAge);
        startService(intent);
    }

    private void refreshPlaylist() {

        // The application context is used for the intent, so the expand request is not tied to
        // this activity instance.
        Intent intent = new Intent("com.mivorio.dev137436.app221868.Radio28414.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio28414_PlaylistManager.class);

        // Give the manager a playlist to start from.
        Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(this);
        seed.name = "Radio28414/radio_playlist_221868_137436_28414";
        seed.source = Playlist.PlaylistSource.AUTOMATIC;
        seed.playlistMode = currentPlaybackMode();
        seed.repeatMode = Playlist.RepeatMode.OFF;
        seed.owner = getClass().getName();
        Radio28414_PlaylistManager.setPlaylist(seed.build());
        intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILES_RES_ID", R.array.Radio28414_track_files);
        intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio28414_track_titles);
        intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio28414_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio28414_track_types);
        intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME", "Radio28414_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void startRefreshAnimation() {
        // With the menu item present the spinner starts now; otherwise spinnerPending makes
        // onCreateOptionsMenu start it once the item is created.
        if (refreshMenuItem!=null) {
            refreshMenuItem.expandActionView();
            spinnerPending = false;
        } else {
            spinnerPending = true;
        }
    }

    private void stopRefreshAnimation()
    {
        if (refreshMenuItem!=null) {
            refreshMenuItem.collapseActionView();
        }
        // spinnerPending is cleared even without a menu item, so a later menu creation does not
        // start a spinner for an expansion that has already ended.
        spinnerPending = false;
    }

    // Walks the list against the bound cache service, replacing a walk still running.
    private void startCacheRefreshTask() {
        // activity is set before execute because onPreExecute copies the playlist and services
        // from it on the UI thread.
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
        }
        cacheRefreshTask = new CacheRefreshTask();
        cacheRefreshTask.activity = this;
        cacheRefreshTask.execute();
    }

    private void refreshAdapter() {
        if (recyclerView != null) {
            // The first call creates the adapter and later calls only swap its playlist, which
            // keeps the RecyclerView's adapter instance.
            if (recyclerView.getAdapter()==null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio28414));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs!=null) {
                // Scrolls to the index saved by saveListPosition, which is 0 when nothing was
                // saved.
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager!=null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // Every adapter refresh also reconciles cache states with the new list.
            startCacheRefreshTask();
            // Track 0 starts only when the service is stopped, or paused on a different list; a
            // paused copy of this list is left paused. The flag is cleared either way once the
            // list and service both exist.
            if (autoStartPending && playlist!=null&&audioService!=null) {
                boolean serviceIsPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused()&&!serviceIsPlaylist)) {
                    // Either service is in the stopped state, or is paused for a different playlist.
                    // Play the first track from the current playlist since it's a new list.
                    playTrack(0);
                }
                autoStartPending = false;
            }
        }
    }

    private void saveListPosition()
    {
        // Save the last position in the list.
        if (layoutManager !=null) {
            // Stores the first fully visible row, with NO_POSITION stored as 0, together with the
            // playlist state and its current index. commit writes synchronously.
            int completelyVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (completelyVisible == RecyclerView.NO_POSITION) {
                // No visible position, just default to 0
                completelyVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs!=null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", completelyVisible);
                    if (playlist != null ) {
                        editor.putString("playerState",playlist.state.name());
                        editor.putInt("currentTrack",playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void playTrack(int index) {
        if (playlist!=null) {
            // The current index is moved before the item lookup, so the list shows the new
            // selection even when no service is bound.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter!=null ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService!=null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev137436.app221868.extra.TRACK_INDEX", index);

                startService(intent);
                // Clearing titleView makes updatePlaybackUi rewrite the title, because it sets the
                // title only when that field is null.
                titleView = null; // Force this to be refreshed the next time we get to it
                // The play intent doubles as the bind intent when the service is not yet bound,
                // and the UI is then refreshed on connection instead of here.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    // When service is connected update the UI and load presets
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder's reference may yield null, so each later step checks audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).reference.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService!=null) {
                // A paused service that holds this list makes the time start blinking.
                if (isPlayingThisPlaylist() && audioService.getState()==AudioService.PlaybackState.Paused) {
                    if (blinker!=null) blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service already holds this list, its copy replaces ours so the current
                // index and state match the service; an empty service receives our list instead.
                if (servicePlaylist!=null&&servicePlaylist.size()!=0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter!=null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                if (autoStartPending) {
                    playTrack(0);
                    autoStartPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder)
        {
            // The cache service is pointed at this screen's own cache file before the refresh walk
            // reads any entries.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).reference.get();
            cacheBound = true;
            if (cacheService!=null) cacheService.selectFile("Radio28414_cache.dat");
            startCacheRefreshTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clears the flag and the cached list information on disconnection.
            cacheBound = false;
            cacheInfo = null;
        }
    };

    private int displayRotation = -1;

    // Blinks the elapsed time while playback is paused
    private PeriodicTimer blinker = new PeriodicTimer(new Runnable() {
        // Each tick flips the time view's visibility. blinkVisible starts false, so the first tick
        // hides the time, the second shows it, and so on.
        @Override
        public void run()
        {
            if (timeView!=null) {
                if (blinkVisible) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;

    /**
     * Created when the activity is constructed, so it posts to the thread that created the
     * activity.
     */
    private final Handler handler = new Handler();

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
            // Reposts itself after 1000 ms only while the service is playing, so the loop ends by
            // itself on pause or stop. A position of -1 is shown as 0:00.
            if (audioService!=null) {
                if (seekBar!=null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    private CacheRefreshTask cacheRefreshTask;
    private PlaylistCache cacheInfo;

    private void updatePlaybackUi() {
        if (audioService != null) {
            // Acts only when the service holds this list. The title is written only when titleView
            // is null, the time always, and the progress loop starts only while playing.
            boolean thisList = isPlayingThisPlaylist();
            if (thisList) {
                if (audioService.isActive()) {
                    if (titleView==null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        if (timeView!=null) {
                            timeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only while this list is playing, and the play button takes its
        // place otherwise, so exactly one of the pair is visible when both exist.
        boolean showPauseButton = isPlaying&&isPlayingThisPlaylist();
        if (playButton ==null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton !=null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton ==null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton !=null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTitleText(String text) {
        // statusText is stored even when the view is missing, so the text survives through
        // onSaveInstanceState.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setTimeText(String text) {
        // The time view is found lazily, and the text is dropped when the layout lacks it.
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    // Tints the player controls; -1 takes the color from the toolbar theme.
    private void applyToolbarTheme(int color)
    {
        // With -1 the tint is read from the toolbar theme's text color, and a theme id of 0 keeps
        // the previous tint. The accent is derived from the same theme and the tint, while only
        // the tint is applied to the play, pause and stop icons and the title and time text.
        if (color == -1) {
            int themeResId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                toolbarTint = ThemeUtils.getTextColor(ThemeUtils.loadTheme(this, themeResId));
            }
        } else {
            toolbarTint = color;
        }
        toolbarAccent = toolbarTint;
        int toolbarThemeResId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            toolbarAccent = ThemeUtils.getHighlightColor(ThemeUtils.loadTheme(this, toolbarThemeResId), toolbarTint);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(toolbarTint);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(toolbarTint);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int mutedColor, int bestColor)
    {
        // A muted color of -1 leaves the bar background unchanged. bestColor is passed on as it
        // is, so -1 falls back to the theme tint.
        if (mutedColor != -1) {
            toolbarColor = mutedColor;
            LinearLayout mcl = (LinearLayout) findViewById(R.id.music_controls);
            if (mcl!=null) {
                mcl.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(bestColor);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Every key written here is read back in onCreate. The item is stored only when non-null,
        // and the scroll offset is read from the live dialog view only while the info dialog is
        // showing.
        if (trackInfoItem!=null) savedInstanceState.putParcelable("GettingTrackInfo",trackInfoItem);
        savedInstanceState.putString("LastBad7Html",lastErrorHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo",showingTrackInfo);
        if (showingTrackInfo&&trackInfoView!=null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle",trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum",trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist",trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear",trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast",trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription",trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady",spinnerPending);
        savedInstanceState.putBoolean("NeedRefreshAction",refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable",playlistExpandable);
        savedInstanceState.putString("StatusText",statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        if (v!=null) {
            switch (v.getId()) {
                case R.id.play:
                    // Play hands our list to the service and starts its current index, or 0 when
                    // there is no list.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev137436.app221868.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                        intent.putExtra("com.mivorio.dev137436.app221868.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, Radio28414.this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, Radio28414.this, audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    // When the service holds this list, previous and next go to the service;
                    // otherwise only our list's selection moves and the rows are redrawn.
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, Radio28414.this, audioService.getClass()));
                    } else {
                        if (playlist!=null) {
                            playlist.moveToPrevious();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter!=null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(Radio28414.this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, Radio28414.this, audioService.getClass()));
                    } else {
                        if (playlist!=null) {
                            playlist.advance(Playlist.AdvanceType.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter!=null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(Radio28414.this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    // The shuffle indicator flips between SEQUENTIAL and SHUFFLE and confirms with
                    // a toast.
                    final Playlist.PlaylistMode currentMode = currentPlaybackMode();
                    if (currentMode==Playlist.PlaylistMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.PlaylistMode.SHUFFLE,getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL,getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // A missing list or repeat mode counts as OFF. Each tap moves one step through
                    // OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                    final Playlist.RepeatMode currentRepeat = (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
                    switch(currentRepeat) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    private void setRepeatMode(final Playlist.RepeatMode value, String message) {
        // The mode goes to the service, our list and the shared preferences under REPEAT_MODE. A
        // toast appears only for a non-empty message, so the options menu passes null to stay
        // silent.
        if (audioService!=null)
        {
            audioService.setRepeatMode(value);
        }
        if (playlist!=null)
        {
            playlist.repeatMode = value;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app221868.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",value.name());
                editor.commit();
            }
        }
        if (message!=null&&message.length()>0) {
            showToast(message);
        }
    }

    private Playlist.PlaylistMode currentPlaybackMode()
    {
        Playlist.PlaylistMode mode = null;
        if (mode == null) {
            // Our list takes priority, then the service, then SEQUENTIAL.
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

    private void setPlaylistMode(final Playlist.PlaylistMode value,String message) {
        // Both our list and the service's list object are updated, because they can be separate
        // objects, and the mode is saved under PLAYLIST_MODE.
        if (playlist!=null)
        {
            playlist.playlistMode = value;
        }
        Playlist backgroundPlaylist = null;
        if (audioService!=null)
        {
            backgroundPlaylist = audioService.getPlaylist();
        }
        if (backgroundPlaylist!=null) {
            backgroundPlaylist.playlistMode = value;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app221868.AudioActivity",MODE_PRIVATE);
        if (prefs!=null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor!=null) {
                editor.putString("PLAYLIST_MODE",value.name());
                editor.commit();
            }
        }
        if (message!=null&&message.length()>0) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        // An empty or null message is ignored. The first call creates a short toast, and later
        // calls reuse it.
        if (message!=null&&message.length()>0) {
            if (toast==null) {
                toast = Toast.makeText(Radio28414.this,"",Toast.LENGTH_SHORT);
            }
            if (toast!=null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track and state where possible.
    private void syncServicePlaylist(Playlist updatedPlaylist) {
        // When the service's list does not match ours and is not the same list as the update, the
        // service is left alone. Otherwise its current track is searched for in the update, first
        // by item and then by uri, and the found index and the service's state are copied over.
        if (audioService != null && updatedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(updatedPlaylist)) {
                        return;
                    }
                    // Try to find the track the service is on in the new playlist
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when the item at that index is the
                    // item the service reports as current.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = updatedPlaylist.indexOfItem(currentItem);
                            if (currentIndex == -1) {
                                // Try by current uri
                                currentIndex = updatedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (updatedPlaylist.isValidIndex(currentIndex)) {
                        updatedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                updatedPlaylist.state = audioService.getState();
            }
            // A service with no list, or with one that passed the checks, receives the updated
            // list.
            audioService.setPlaylist(updatedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Reconciles each track's cache entry with the playback service off the UI thread and reports
     * whether any entry changed, so the list is redrawn only when needed.
     */
    final class CacheRefreshTask extends AsyncTask
    {
        Radio28414 activity;
        Playlist playlist;
        AudioCacheService cacheService;
        AudioService audioService;

        @Override
        protected final void onPreExecute()
        {
            // The walk works on the list and services as they are when it starts.
            playlist = activity.playlist;
            cacheService = activity.cacheService;
            audioService = activity.audioService;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;

            // Without a list or a cache service there is nothing to check, and the result is
            // false.
            if (playlist!=null && cacheService!=null) {
                boolean deleteOnLowSpace = CacheSettings.isDeleteOnLowSpace();
                boolean autoDownload = CacheSettings.isDownloadEnabled();
                if (audioService != null) {
                    // We check whether the service is playing our playlist
                    boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When the service holds another list, the current track is the empty item, so
                    // the track test below compares each row against an empty item.
                    AudioItem currentTrack = (playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty());
                    int trackCount = playlist.size();
                    // The loop checks isCancelled on each pass, so a replacing task stops this one
                    // between tracks.
                    for (int track=0;track<trackCount&&!isCancelled();track++) {
                        AudioItem item = playlist.getItem(track);
                        if (item!=null) {
                            String fromUri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentTrack);
                            if (cacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = cacheService.getItem(fromUri);
                                // With the setting on, a completed entry whose file is gone is
                                // marked incomplete; with it off, the entry is kept as it is.
                                if (cacheItem.completed) {
                                    // Make sure the item exists before marking completed
                                    boolean itemExists = ( deleteOnLowSpace
                                                           && cacheService!=null
                                                           && fromUri!=null
                                                           && fromUri.length()>0
                                                           && (new File(cacheService.getFilePath(fromUri))).exists() );
                                    if (deleteOnLowSpace && !itemExists) {
                                        // Not completed, the file doesn't exist!
                                        cacheService.setCompleted(fromUri, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState currentState = cacheItem.state;
                                // With auto-download on, queued entries for downloadable tracks
                                // that are not live are requested. PLAYING or STREAMING entries
                                // are reset to STOPPED unless they belong to the current track of
                                // a list the service holds.
                                if (autoDownload && currentState == CacheItem.CacheState.QUEUED) {
                                    // Request that the track be cached
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLive()) {
                                            cacheService.download(item.uri, false, false);
                                        }
                                    }
                                } else if (currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING) {
                                    // Reset track state because this track is not the one being played
                                    if (!playingThisPlaylist || !isCurrentTrack) {
                                        cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and no change while stopped.
                            if (playingThisPlaylist) {
                                // Keep the current track's state in sync with the service
                                if (isCurrentTrack) {
                                    if (audioService.isPlaying()) {
                                        if (audioService.isStreaming()) {
                                            cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                            changed = true;
                                        } else {
                                            cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                            changed = true;
                                        }
                                    } else if (audioService.isPaused()) {
                                        cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // No service, so just verify that the files that are marked completed, still exist
                    int trackCount = playlist.size();
                    for (int track=0;track<trackCount&&!isCancelled();track++)
                    {
                        AudioItem item = playlist.getItem(track);
                        if (item!=null) {
                            String fromUri = item.uri;
                            if (cacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = cacheService.getItem(fromUri);
                                if (cacheItem.completed) {
                                    // Make sure the item exists before marking completed
                                    boolean itemExists = ( deleteOnLowSpace
                                            && cacheService!=null
                                            && fromUri!=null
                                            && fromUri.length()>0
                                            && (new File(cacheService.getFilePath(fromUri))).exists() );
                                    if (deleteOnLowSpace && !itemExists) {
                                        // Not completed, the file doesn't exist!
                                        cacheService.setCompleted(fromUri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The Boolean result carries whether any entry changed to onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // Redraw the list if something changed
            if (!isCancelled()) {
                if (changed && activity.recyclerView!=null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter!=null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app221868.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev137436.app221868.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the manager's outcome broadcasts and brings the loaded or expanded list into the
     * activity, the service and the adapter.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app221868.Radio28414.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service is on this list is decided before playlist is replaced; a
                // service with no list counts as being on it.
                final boolean serviceOnThisList = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                final Playlist.RepeatMode pendingRepeatMode = Playlist.RepeatMode.OFF;
                final Playlist.PlaylistMode pendingPlaylistMode = currentPlaybackMode();
                Playlist updatedPlaylist = (Radio28414_PlaylistManager.getPlaylist());
                if (updatedPlaylist != null) {
                    // The loaded list keeps the current shuffle mode, repeat is reset to OFF, and
                    // the list is synced to the service, shown and saved.
                    playlist = updatedPlaylist;
                    playlist.repeatMode = pendingRepeatMode;
                    playlist.playlistMode = pendingPlaylistMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();
                    if (serviceOnThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Update the play/pause button states, etc in case the play list was previously stale.
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker!=null) blinker.start();
                    }
                }
            } else if ("com.mivorio.dev137436.app221868.Radio28414.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When nothing could be loaded, the list is expanded from the resource arrays
                // instead.
                refreshPlaylist();
            } else if ("com.mivorio.dev137436.app221868.Radio28414.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Follows the loaded case, except that there is no save here, since the expand
                // request asked the manager to save, and the spinner is stopped even when no list
                // arrived.
                final boolean serviceOnThisList = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                final Playlist.RepeatMode pendingRepeatMode = Playlist.RepeatMode.OFF;
                final Playlist.PlaylistMode pendingPlaylistMode = currentPlaybackMode();
                Playlist updatedPlaylist = (Radio28414_PlaylistManager.getPlaylist());
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = pendingRepeatMode;
                    playlist.playlistMode = pendingPlaylistMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (serviceOnThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Stop progress
                stopRefreshAnimation();
            } else if ("com.mivorio.dev137436.app221868.Radio28414.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Silent completion
            } else if ("com.mivorio.dev137436.app221868.Radio28414.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error stops the spinner. The status name is converted with
                // valueOf, which throws for a name that is not a PlaylistStatus constant.
                String statusName = intent.getStringExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.STATUS");
                if (statusName!=null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Stop progress
                            stopRefreshAnimation();
                            break;
                        default:
                            // ignore
                    }
                }
            }
        }
    }

    /**
     * Applies the service's broadcasts to the screen, but only while the service holds this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev137436.app221868.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev137436.app221868.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev137436.app221868.extra.PLAYER_TYPE", 0);
                    // Stopped resets the seek bar and time, shows play, stops blinking and blanks
                    // the title unless it already shows the no_track text. Preparing and Playing
                    // show pause, Paused starts blinking, and every state change redraws the rows.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        case Stopped:
                            // Set the current seekbar position to zero if we can find it
                            if (seekBar==null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar!=null) seekBar.setProgress(0);
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker!=null&&timeView!=null) {
                                blinker.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText!=null&&!statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }
                            break;
                        case Preparing:
                            if (audioService!=null) {
                                setTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker!=null&&timeView!=null) {
                                blinker.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar!=null) seekBar.setProgress(0);
                            setTimeText("0:00");
                            break;
                        case Playing:
                            // updatePlaybackUi restarts the one-second progress loop that stopped
                            // when playback paused.
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            // Turn off blinking
                            if (blinker!=null&&timeView!=null) {
                                blinker.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            // Start blinking
                            if (blinker!=null) {
                                blinker.start();
                            }
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter!=null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev137436.app221868.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar!=null) {
                        // The position defaults to 0 when the extra is missing, and the seek bar
                        // is updated only when it was already found.
                        int pos = intent.getIntExtra("com.mivorio.dev137436.app221868.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        int pos = intent.getIntExtra("com.mivorio.dev137436.app221868.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(pos));
                    }
                } else if ("com.mivorio.dev137436.app221868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev137436.app221868.extra.NOW_PLAYING_TEXT");
                    // An empty text shows the no_track placeholder. While the service is stopped,
                    // a new text is blanked unless the title currently shows that placeholder.
                    if (nowPlayingText==null||nowPlayingText.length()==0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService!=null&&audioService.getState()==AudioService.PlaybackState.Stopped) {
                        if (statusText!=null&&!statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTitleText(nowPlayingText);
                } else if ("com.mivorio.dev137436.app221868.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev137436.app221868.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title and stays until the next state or text
                    // broadcast.
                    String error = intent.getStringExtra("com.mivorio.dev137436.app221868.extra.ERROR_MESSAGE");
                    if (error!=null) {
                        setTitleText(error);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

}
