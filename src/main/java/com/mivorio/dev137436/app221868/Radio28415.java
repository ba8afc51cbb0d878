/*
 * Runs a list screen for a set of audio tracks or streams and drives playback through a bound
 * audio service and a separate audio cache service. The list either comes straight from resource
 * arrays in onCreate or from a playlist manager service, which answers LOAD, EXPAND and SAVE
 * requests with broadcasts that PlaylistManagerReceiver handles. onStart binds both services and
 * registers three receivers, and onStop undoes all of it. Each playlist that arrives is matched
 * against the service's playlist with isSameAs, so both sides stay on one current track and state.
 * Context menu actions open track info dialogs filled by background loaders, set system sounds
 * after a chain of permission steps, or control cached downloads, with pendingType and
 * pendingIndex carrying the request between those steps.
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

/**
 * The activity is its own click listener for the player buttons, and its own item-click and
 * context-menu listener for the list adapter, so list taps and long presses come back to
 * onItemClick and onContextMenuCreated.
 */
public class Radio28415 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    static private boolean AUTOPLAY = true;

    /**
     * Set from the toolbar swatch in onToolbarSwatchReady and used as the background of the music
     * controls strip.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * under "StatusText" and compared with the no_track string when playback stops.
     */
    private String statusText;
    /**
     * Read from the binder when the connection comes up, so it may be null. onStop only unbinds
     * and leaves it set, and onDestroy clears it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set only by the cache connection callbacks, true after connect and false after disconnect or
     * onStop.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * At most one cache walk runs at a time: startCacheStatusTask cancels the previous task before
     * it starts a new one, and onStop cancels and drops it.
     */
    private CacheCheckTask cacheCheckTask;
    /**
     * Inflated once in onCreateDialog for dialog 2, filled in onPrepareDialog and read in
     * onSaveInstanceState for the scroll position of its description.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog's description. It is captured on save, restored on
     * create, set to 0 by showTrackInfo and applied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are set together by showTrackInfo, survive rotation through the
     * instance-state bundle and are drawn into dialog 2 by onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is loading behind progress dialog 3. Context menu group 6 sets it,
     * onPrepareDialog reads it to pick a loader, and it is cleared when the load ends, fails or is
     * canceled. It is saved as "GettingTrackInfo" so a rotation during a load is noticed.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info loader, kept so canceling the progress dialog or destroying the activity
     * can cancel it.
     */
    Cancelable trackInfoTask;
    /**
     * Compared with a live item's uri by isNewHtml. A match makes the info dialog skip the stream
     * fetch. It is volatile, so a write from any thread is seen by the UI thread, and it is kept
     * in the instance-state bundle.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays need expanding by the playlist manager. It decides whether
     * onRestart reloads and onStop saves through the manager.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Only found in onCreateOptionsMenu when needRefreshAction is set. While it is null,
     * showRefreshAction can only record a request in startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * A deferred request to expand the refresh action once the menu item exists. It is saved
     * across rotation so a refresh still in progress shows its spinner again.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh entry. onCreate sets it when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while track info dialog 2 is meant to be on screen. Its OK and cancel handlers clear
     * it, and onPrepareDialog only fills the view while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PlaylistCache cacheProgress;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means not yet read. onCreate fills it from ColorUtils, and it is the argument for the
     * fallback share text label.
     */
    int primaryColor = -1;
    /**
     * pendingType and pendingIndex carry one sound-setting request through the permission dialogs,
     * the settings screen and the permission callback. Type 1 is ringtone, 2 notification and 3
     * alarm, and -1 in either field means nothing is pending.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Replaced in onStart with the default play mode from PodcastPreferences.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;

    /**
     * One Toast reused by showToast, so each new message updates its text and shows it again
     * instead of creating another Toast.
     */
    private Toast toast = null;

    /**
     * Tint for the player icons and the title and time text. applyThemeColor overwrites it from
     * the theme or the swatch, and highlightColor is derived from it there.
     */
    private int themeColor = 0xDFFFFFFF;
    private int highlightColor = 0xDFFFFFFF;

    /**
     * Shared by every instance of the activity and used only for the isParentReachable check.
     */
    private static ActivityParentChecker helper = new ActivityParentChecker();

    /**
     * serviceBound becomes true in the connection callback. serviceBinding marks a bind already
     * requested, so onStart and playTrack do not call bindService again while one is pending.
     * onStop resets both, but only when the service was bound.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags decide which sound and share entries onContextMenuCreated adds, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = false;

    /**
     * Decides in onCreateOptionsMenu whether the share item stays as an always-shown action or is
     * removed.
     */
    private boolean shareEnabled = false;

    /**
     * Alternates on each blink tick to decide whether the elapsed time is shown or hidden.
     */
    private boolean blinkState = false;

    /**
     * Created with the activity on the UI thread. Info loaders and showTrackInfo post through it
     * so the dialog work runs on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read at the end of onCreate.
     */
    private int rotation = -1;

    /**
     * Runs once the audio service binds. It marks the binding, refreshes progress, and then
     * reconciles the activity's playlist with whatever the service already holds.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The service instance comes from the binder's reference and may be null, so every
            // later use checks audioService.
            Radio28415.this.audioService = (AudioService) binder.reference.get();
            Radio28415.this.serviceBound = true;
            // Returns a fixed true and its result is discarded.
            isPlaylistLoaded();
            Radio28415.this.updateProgress();

            // If the service is already paused on this playlist, blinking starts again so the
            // paused state shows after the activity comes back.
            if (Radio28415.this.audioService != null
                    && Radio28415.this.isPlayingThisPlaylist()
                    && Radio28415.this.audioService.getState()
                    == AudioService.PlaybackState.Paused) {
                if (Radio28415.this.blinkTimer != null) {
                    Radio28415.this.blinkTimer.start();
                }
            }
            if (Radio28415.this.playlist != null
                    && Radio28415.this.audioService != null) {
                Playlist servicePlaylist = Radio28415.this.audioService.getPlaylist();
                // A service playlist with items is kept. Only a missing or empty one is replaced
                // by the activity's playlist in the else branch.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Radio28415.this.playlist.isSameAs(servicePlaylist)) {
                        // Taking over the service's own object means index and state changes the
                        // service makes show in the list without any copying.
                        Radio28415.this.playlist = servicePlaylist;
                        Radio28415.this.audioService.playerType = 3;
                        // isAudioCachingEnabled returns a fixed false, so auto-start is switched
                        // off here and in the else branch.
                        Radio28415.this.audioService.setAutoStart(isAudioCachingEnabled());
                        isAudioCachingEnabled();
                        // The adapter is pointed at the adopted object so the rows read the same
                        // instance the service updates.
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio28415.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist, or an empty one, so it gets the activity's
                    // playlist and the same player type value 3 used by all other handovers.
                    Radio28415.this.audioService.setPlaylist(Radio28415.this.playlist);
                    Radio28415.this.audioService.playerType = 3;
                    Radio28415.this.audioService.setAutoStart(isAudioCachingEnabled());
                }
                isAudioCachingEnabled();
                // Only runs if autoPlayPending was set. It then starts the first track and clears
                // the flag so that start happens once.
                if (Radio28415.this.autoPlayPending) {
                    Radio28415.this.playTrack(0);
                    Radio28415.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its old reference until onDestroy.
            Radio28415.this.serviceBound = false;
        }
    };

    /**
     * Runs when the cache service binds. It records the service, chooses the cache data file and
     * starts a cache walk over the list.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            Radio28415.this.audioCacheService = (AudioCacheService) binder.reference.get();
            Radio28415.this.cacheBound = true;
            if (Radio28415.this.audioCacheService != null) {
                // The data file is chosen before startCacheStatusTask on the next line, so the
                // walk's hasItem and getItem calls are made after selectFile.
                Radio28415.this.audioCacheService.selectFile("Radio28415_cache.dat");
            }
            Radio28415.this.startCacheStatusTask();
            isAudioCachingEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Radio28415.this.cacheBound = false;
            // Cache progress belongs to the bound service, so it is dropped with the binding.
            Radio28415.this.cacheProgress = null;
            isAudioCachingEnabled();
        }
    };

    // Blinks the elapsed time while playback is paused
    private PeriodicTimer blinkTimer = new PeriodicTimer(new Runnable() {

        @Override
        public void run() {
            // The timer may tick before the time view was looked up, so a null view just skips the
            // tick.
            if (Radio28415.this.currentTimeView != null) {
                // blinkState starts false, so the first tick hides the time, the second shows it,
                // and so on.
                if (Radio28415.this.blinkState) {
                    Radio28415.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Radio28415.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Radio28415.this.blinkState = Radio28415.this.blinkState ? false : true;
            }
        }

    });

    /**
     * Progress loop that reads the position from the service. -1 means no position and shows
     * "0:00". The runnable reposts itself after 1000 ms only while the service reports playing, so
     * the loop ends by itself once playback pauses or stops.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // A null service ends the loop without reposting.
            if (Radio28415.this.audioService != null) {
                if (Radio28415.this.seekBar != null) {
                    int currentTime = Radio28415.this.audioService.getPosition();
                    if (currentTime != -1) {
                        Radio28415.this.seekBar.setProgress(currentTime);
                        String timeNow = TimeFormatter.format(currentTime);
                        Radio28415.this.setTimeText(timeNow);
                    } else {
                        Radio28415.this.seekBar.setProgress(currentTime);
                        Radio28415.this.setTimeText("0:00");
                    }
                    if (Radio28415.this.audioService.isPlaying()) {
                        // Reposted on the seek bar here and on the time view in the other branch.
                        // Both are Views, so either one's postDelayed runs the runnable on the UI
                        // thread.
                        Radio28415.this.seekBar.postDelayed(this, 1000);
                    }
                } else {
                    // Without a seek bar only the time text is updated. isPlaylistLoaded returns a
                    // fixed true and its result is discarded.
                    isPlaylistLoaded();
                    int currentTime = Radio28415.this.audioService.getPosition();
                    if (currentTime != -1) {
                        String timeNow = TimeFormatter.format(currentTime);
                        Radio28415.this.setTimeText(timeNow);
                    } else {
                        Radio28415.this.setTimeText("0:00");
                    }
                    if (Radio28415.this.audioService.isPlaying()) {
                        Radio28415.this.currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item. With a title, the non-empty album, artist and year
     * follow in parentheses in that order, comma-separated, and a URL item's uri is added after a
     * space. For example title "Song", album "A", artist "B" and an empty year give "Song (A, B)".
     * Without a title the uri alone is used. The result is always wrapped by the listening_to
     * format string.
     */
    private String buildTrackLabel(AudioItem item) {
        String label = "";
        // A null item leaves the label empty, but it still goes through the format on the way out.
        if (item != null) {
            label = item.title;
            // No title: the label falls back to the uri, or to an empty string, and the album,
            // artist, year and URL steps are skipped.
            if (label == null || label.length() <= 0) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    label = item.uri;
                } else {
                    label = "";
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parentheses are added only when at least one of the three fields has text.
                // For example, only a year of "1999" gives "Title (1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    label += " (";
                    if (hasAlbum) {
                        label += album;
                        if (hasArtist) {
                            label += ", " + artist;
                        }
                        if (hasYear) {
                            label += ", " + year;
                        }
                    } else if (hasArtist) {
                        label += artist;
                        if (hasYear) {
                            label += ", " + year;
                        }
                    } else if (hasYear) {
                        label += year;
                    }
                    label += ")";
                }
                // For URL items the link follows the metadata, so sharing includes it. The space
                // is only added when the label already has text.
                if (item.isUrl()) {
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += item.uri;
                }
            }
        }
        // Formatting happens after all other steps, so even an empty label becomes the
        // listening_to sentence with an empty argument.
        label = getString(R.string.listening_to, label);
        return label;
    }

    /**
     * Second step of setting a system sound, reached once settings can be written. It records the
     * request and checks storage write permission. If granted, it sets the sound at once and
     * clears the pending request. Otherwise it asks, either after an explanation dialog or
     * directly, and the answer goes to onRequestPermissionsResult.
     */
    private void requestStorageForItem(int type, int index) {
        this.pendingType = type;
        this.pendingIndex = index;
        // The pending fields are written before this check, so the permission callback can read
        // the index after the system dialog closes.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explanation dialog path. Cancel, any other button and dismissal all clear the
                // pending request, and only OK goes on to the system permission request.
                this.showConfirmDialog(getString(R.string.file_save_permission_request)
                        , new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    Radio28415.this.pendingType = -1;
                                    Radio28415.this.pendingIndex = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is the pending type, 1 to 3, so
                                    // onRequestPermissionsResult can pick the sound type from the
                                    // code alone.
                                    ActivityCompat.requestPermissions(Radio28415.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            Radio28415.this.pendingType);
                                    break;
                                default:
                                    Radio28415.this.pendingType = -1;
                                    Radio28415.this.pendingIndex = -1;
                                    break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Radio28415.this.pendingType = -1;
                                Radio28415.this.pendingIndex = -1;
                            }
                        });
            } else {
                // The type is passed as the request code for the same reason as in the dialog
                // path.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission is already held. Types 1 to 3 map to ringtone, notification and alarm,
            // and any other type does nothing.
            switch (type) {
            case 1:
                this.setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                this.setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                this.setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            // The request is finished, so the pending fields go back to -1.
            this.pendingType = -1;
            this.pendingIndex = -1;
        }
    }

    /**
     * First step of setting a system sound when settings can't be written. It records the request
     * and explains. OK opens the system write-settings screen with request code 50, and
     * onActivityResult then resumes with requestStorageForItem. Cancel or dismissal clears the
     * request.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        this.pendingType = type;
        this.pendingIndex = index;
        this.showConfirmDialog(getString(R.string.write_settings_permission_request)
                , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            Radio28415.this.pendingType = -1;
                            Radio28415.this.pendingIndex = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI makes the settings screen open on this app's own
                            // entry.
                            intent.setData(Uri.parse("package:com.mivorio.dev137436.app221868"));
                            // 50 is the request code onActivityResult checks for to resume the
                            // pending request.
                            Radio28415.this.startActivityForResult(intent, 50);
                            break;
                        default:
                            Radio28415.this.pendingType = -1;
                            Radio28415.this.pendingIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio28415.this.pendingType = -1;
                        Radio28415.this.pendingIndex = -1;
                    }
                });
    }

    private static boolean shouldShowDuration() {
        return false;
    }

    private static boolean isPlaylistLoaded() {
        return true;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    /**
     * Fixed to false, so each setAutoStart call that passes this result switches auto-start off.
     */
    private static boolean isAudioCachingEnabled() {
        return false;
    }

    /**
     * True only with a bound cache service, a non-empty uri and an existing file at the path the
     * cache service gives for that uri. CacheCheckTask calls it from its background thread.
     */
    private boolean isCachedFileAvailable(String uri) {
        return this.audioCacheService != null && uri != null && uri.length() > 0
                && new File(this.audioCacheService.getFilePath(uri)).exists();
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, giving it a maximum age
     * in milliseconds. onCreate passes one day or 0, and onRestart passes one day. The answer
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.mivorio.dev137436.app221868.Radio28415.PlaylistManager.action.LOAD"
                , null, this, Radio28415_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME", "Radio28415_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Starts a rebuild of the expandable list. An empty playlist shell with this activity's name,
     * mode, repeat mode and owner is given to the manager, which expands it from the four track
     * arrays and saves it afterwards. The result comes back as PLAYLIST_EXPANDED, or as ERROR with
     * ERROR_EXPANDING, and the refresh spinner runs until then.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev137436.app221868.Radio28415.PlaylistManager.action.EXPAND"
                , null, this.getApplicationContext(), Radio28415_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        // This id must match the one used in onCreate. isSameAs comparisons with the service
        // rely on it.
        playlistBuilder.name = "Radio28415/radio_playlist_221868_137436_28415";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        // The mode is read before the shell replaces anything, so it comes from the current
        // playlist, then the service, and SEQUENTIAL otherwise.
        playlistBuilder.playlistMode = this.getPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.owner = this.getClass().getName();
        // The shell goes into the manager's static slot. PlaylistManagerReceiver reads the same
        // slot back with getLoadedPlaylist when PLAYLIST_EXPANDED arrives.
        Radio28415_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());
        intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio28415_track_files);
        intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio28415_track_titles);
        intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio28415_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio28415_track_types);
        intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME", "Radio28415_playlist.json");
        // Tells the manager to save after expanding, so onRestart can later find a SAVED status
        // and load from the file.
        intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // Starts the spinner now, or records the request if the menu item doesn't exist yet.
        this.showRefreshAction();
    }

    // Walks the list against the bound cache service, replacing a walk still running.
    private void startCacheStatusTask() {
        // An earlier walk is canceled so two walks never write cache status at once.
        if (this.cacheCheckTask != null) {
            this.cacheCheckTask.cancel(true);
        }
        this.cacheCheckTask = new CacheCheckTask();
        // The activity must be set before execute, because onPreExecute runs inside execute and
        // reads the playlist and services through it.
        this.cacheCheckTask.activity = this;
        this.cacheCheckTask.execute();
    }

    /**
     * Update the content of the playlist
     */

    private void updateAdapter() {
        // Shows this.playlist in the list. The first call creates the adapter and later calls swap
        // the playlist into it. It then restores the saved scroll row, starts a fresh cache walk
        // and handles a pending auto-play. Without a recycler view it does nothing.
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(
                        new PlaylistAdapter(this, this, this, this.playlist,
                                R.layout.audio_list_row_radio28415));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            // getPreferences is private to this activity. This is where savePlaybackState writes
            // "listIndex", unlike the mode keys, which go to a shared named file.
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int savedIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(savedIndex);
                }
            }
            // A new playlist may hold other uris, so the cache walk starts again for each update.
            this.startCacheStatusTask();
            if (this.autoPlayPending && this.playlist != null && this.audioService != null) {
                boolean playingFromThisList = this.playlist.isSameAs(this.audioService.getPlaylist());
                // The first track starts only if the service is stopped, or paused on another
                // playlist. A pause on this playlist is kept, and the flag is cleared either way.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playingFromThisList)) {
                    this.playTrack(0);
                }
                this.autoPlayPending = false;
            }
        }
    }

    /**
     * Records the text even when no title view exists, so it can be saved and compared later. The
     * view is looked up once and cached until onStop or playTrack drops it.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Looks up the time view lazily, the same way as the title view. A missing view makes this a
     * no-op.
     */
    private void setTimeText(String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }
    }

    /**
     * The mode comes from the activity's playlist, then from the service, and is SEQUENTIAL when
     * neither is available.
     */
    private Playlist.PlaylistMode getPlaylistMode() {
        Playlist.PlaylistMode mode = null;

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.playlistMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getPlaylistMode();
            } else {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Sets the mode on the activity's playlist and on the service's playlist, which may be the
     * same object after adoption. The mode's name is written under "PLAYLIST_MODE" with commit,
     * which writes synchronously. A toast appears only for a non-empty message, so the options
     * menu passes null to stay silent.
     */
    private void setPlaylistMode(Playlist.PlaylistMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.playlistMode = mode;
        }
        Playlist playlist = null;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.playlistMode = mode;
        }

        SharedPreferences prefs = this.getSharedPreferences(
                "com.mivorio.dev137436.app221868.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // mode.name() needs a non-null mode. All callers pass enum constants.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Same steps as setPlaylistMode for the repeat mode: the service is told through its setter,
     * then the activity's playlist is updated, and the name goes under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences prefs = this.getSharedPreferences(
                "com.mivorio.dev137436.app221868.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Records the first fully visible row and, with a playlist, its state name and current index.
     * onPause calls it, and so does the refresh menu item before rebuilding. updateAdapter later
     * reads "listIndex" back to scroll.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int completelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example in an empty list, and is stored as row
            // 0.
            if (completelyVisibleItemPosition == -1) {
                completelyVisibleItemPosition = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", completelyVisibleItemPosition);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.state.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both sides exist and the service holds a playlist that isSameAs this one.
     * Receivers and button handlers use it to ignore another playlist's playback.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Below Android M the write-settings check is skipped and treated as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 comes from requestWriteSettingsPermission. The permission is checked again directly
        // instead of through resultCode. If granted, the pending request goes on to the storage
        // step, otherwise it is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingType != -1
                        && this.pendingIndex != -1) {
                    this.requestStorageForItem(this.pendingType, this.pendingIndex);
                }
            } else {
                this.pendingType = -1;
                this.pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 come from requestStorageForItem and match ringtone, notification and
     * alarm. Other codes go to the base class. The pending request is cleared after every branch.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
        case 1: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setRingtone(this.pendingIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }

        case 2: {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setRingtone(this.pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }

        case 3: {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setRingtone(this.pendingIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        }

        default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        }

        this.pendingType = -1;
        this.pendingIndex = -1;
    }

    /**
     * Turns a RingtoneManager type into a readable name for toasts. Any other value throws
     * IllegalArgumentException, and the callers here only pass the three RingtoneManager
     * constants.
     */
    private String getRingtoneTypeName(int type) {
        String name = "";
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            name = this.getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            name = this.getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            name = this.getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Last step of setting a sound. Checks run in this order: external storage mounted, playlist
     * present, valid index, not a live stream, and for ringtones a device with telephony. The
     * first one that fails shows a toast. If all pass, the item, the playlist folder and the type
     * go to SetRingtoneService, whose RINGTONE_SET and ERROR actions SetRingtoneReceiver listens
     * for.
     */
    private void setRingtone(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                // An index outside the playlist leaves item null and ends in the "could not get
                // selected item" toast.
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        String rtName = this.getRingtoneTypeName(type);
                        String msg = this.getString(R.string.unable_to_set_live_stream, rtName);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        String msg = this.getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev137436.app221868.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.mivorio.dev137436.app221868.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev137436.app221868.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String rtName = this.getRingtoneTypeName(type);
            String msg = this.getString(R.string.unable_to_set_no_external_storage, rtName);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Plays one row. The activity's playlist moves to the index, the service gets the playlist and
     * a play intent with that index, and the service is bound if needed. The item comes from the
     * adapter, so without an adapter or item nothing is sent.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        // recyclerView is used without a null check, so this needs onCreate to have found
        // R.id.recycler.
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            // Auto-start is switched off for a direct play request.
            this.audioService.setAutoStart(false);

            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev137436.app221868.extra.TRACK_INDEX", index);
            this.startService(intent);
            // updateProgress only rewrites the title while trackTitleView is null, so clearing it
            // here makes the new track's title show.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                // If not bound yet, the same intent is used to bind. The connection callback then
                // runs updateProgress, so it is only called directly when already bound.
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateProgress();
            }
        }
    }

    // Copies the current track and playback state of the service's playlist into the given one
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist nothing is handed over. If the service has a
        // playlist that matches the current one, only the playback state is copied. If it isSameAs
        // the new one, the current index is rebuilt: the service's index is used when it still
        // points at the service's current item, otherwise the item is looked up by identity and
        // then by uri. For example, service index 4 with its current item now at row 2 of the new
        // list gives index 2.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // A service playlist with a different identity belongs to other content,
                        // so this returns before handing the new list to the service.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        // Use the current item from the service to determine an index
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOfItem(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // If the item was not found, index stays -1 and the new playlist keeps its own
                    // current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.state = this.audioService.getState();
            }
            // Also reached when the service has no playlist at all, so a service without one
            // always receives the new playlist.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Mirrors the audio service's broadcasts in the controls, and only while the service plays
     * this playlist. Broadcasts for any other playlist are dropped whole.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Radio28415.this.isPlayingThisPlaylist()) {
                if ("com.mivorio.dev137436.app221868.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent
                            .getStringExtra("com.mivorio.dev137436.app221868.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev137436.app221868.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws on a missing or unknown name, so STATE_CHANGED must
                    // carry a valid state in its STATE extra.
                    AudioService.PlaybackState stateEnum = AudioService.PlaybackState
                            .valueOf(stateName);
                    switch (stateEnum) {
                    // A new track is starting: the title comes from the service, the pause button
                    // shows, blinking stops with the time left visible, and the position goes back
                    // to zero.
                    case Preparing:
                        if (Radio28415.this.audioService != null) {
                            Radio28415.this.setTrackTitle(Radio28415.this.audioService.getNowPlayingText());
                        }
                        Radio28415.this.updatePlayPauseButtons(true);
                        if (Radio28415.this.blinkTimer != null && Radio28415.this.currentTimeView != null) {
                            Radio28415.this.blinkTimer.stop();
                            Radio28415.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (Radio28415.this.seekBar != null) {
                            Radio28415.this.seekBar.setProgress(0);
                        }
                        Radio28415.this.setTimeText("0:00");
                        break;

                    case Stopped:
                        // The seek bar is looked up again here because onStop drops the cached
                        // reference.
                        if (Radio28415.this.seekBar == null) {
                            Radio28415.this.seekBar = (SeekBar)Radio28415.this.findViewById(R.id.seekbar);
                        }
                        if (Radio28415.this.seekBar != null) {
                            Radio28415.this.seekBar.setProgress(0);
                        }
                        Radio28415.this.setTimeText("0:00");
                        Radio28415.this.updatePlayPauseButtons(false);
                        if (Radio28415.this.blinkTimer != null && Radio28415.this.currentTimeView != null) {
                            Radio28415.this.blinkTimer.stop();
                            Radio28415.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // A title equal to no_track is kept on stop, and any other title is
                        // blanked.
                        if (Radio28415.this.statusText != null
                                && !Radio28415.this.statusText.equals(
                                        Radio28415.this.getString(R.string.no_track))) {
                            Radio28415.this.setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // Both helpers return fixed values whose results are discarded.
                        // updateProgress then restarts the 1 s progress loop.
                        shouldShowDuration();
                        isPlaylistLoaded();
                        Radio28415.this.updateProgress();
                        Radio28415.this.updatePlayPauseButtons(true);
                        if (Radio28415.this.blinkTimer != null && Radio28415.this.currentTimeView != null) {
                            Radio28415.this.blinkTimer.stop();
                            Radio28415.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused: the play button comes back and the elapsed time starts blinking
                    // until the next Preparing, Playing or Stopped state stops it.
                    case Paused:
                        Radio28415.this.updatePlayPauseButtons(false);
                        if (Radio28415.this.blinkTimer != null) {
                            Radio28415.this.blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                    }
                    // Refresh the list so the current track state is shown
                    RecyclerView.Adapter adapter = Radio28415.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev137436.app221868.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek bar and the time both follow the broadcast position, and a missing
                    // extra counts as 0. Without a seek bar only the time changes.
                    if (Radio28415.this.seekBar != null) {
                        int position = intent
                                .getIntExtra("com.mivorio.dev137436.app221868.extra.SEEK_POSITION", 0);
                        Radio28415.this.seekBar.setProgress(position);
                        String elapsed = TimeFormatter.format(position);
                        Radio28415.this.setTimeText(elapsed);
                    } else {
                        isPlaylistLoaded();
                        int position = intent
                                .getIntExtra("com.mivorio.dev137436.app221868.extra.SEEK_POSITION", 0);
                        String elapsed = TimeFormatter.format(position);
                        Radio28415.this.setTimeText(elapsed);
                    }
                } else if ("com.mivorio.dev137436.app221868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
                        action)) {
                    isNowPlayingTextEnabled();
                    String newText = intent.getStringExtra("com.mivorio.dev137436.app221868.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string. While stopped, any other text is
                    // blanked unless the title already reads no_track. For example, stopped with
                    // title "Song" blanks the new text, and stopped with title no_track shows it.
                    if (newText == null || newText.length() == 0) {
                        newText = Radio28415.this.getString(R.string.no_track);
                    } else  if (Radio28415.this.audioService != null && Radio28415.this.audioService.getState()
                            == AudioService.PlaybackState.Stopped) {
                        if (Radio28415.this.statusText != null
                                && !Radio28415.this.statusText.equals(
                                        Radio28415.this.getString(R.string.no_track))) {
                            newText = "";
                        }
                    }
                    Radio28415.this.setTrackTitle(newText);
                } else if ("com.mivorio.dev137436.app221868.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev137436.app221868.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title. A broadcast without a message leaves
                    // the title as it is.
                    String errorMsg = intent.getStringExtra("com.mivorio.dev137436.app221868.extra.ERROR_MESSAGE");
                    if (errorMsg != null) {
                        Radio28415.this.setTrackTitle(errorMsg);
                    }
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app221868.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev137436.app221868.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isAudioCachingEnabled();
        }
    }

    /**
     * Shows pause instead of play only when audio is playing and the service is on this playlist.
     * Playback of another playlist shows play. The buttons are looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean isAudioPlaying) {
        boolean showPause = isAudioPlaying && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Brings the controls in line with the service, and only while the service plays this
     * playlist. An active service sets the title, if it isn't cached yet, and the elapsed time,
     * and schedules progressRunnable after 1000 ms when playing. An inactive one shows "0:00". The
     * play and pause buttons are updated in both cases.
     */
    private void updateProgress() {
        if (this.audioService != null) {
            if (this.isPlayingThisPlaylist()) {
                if (this.audioService.isActive()) {
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int currentTime = this.audioService.getPosition();
                    if (currentTime != -1) {
                        String timeNow = TimeFormatter.format(currentTime);
                        this.setTimeText(timeNow);
                    } else {
                        this.setTimeText("0:00");
                    }
                    if (this.audioService.isPlaying() &&
                            this.currentTimeView != null) {
                        this.currentTimeView.postDelayed(this.progressRunnable, 1000);
                    }
                } else {
                    this.setTimeText("0:00");
                }

                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio28415_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a resource array.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Player control clicks. Play hands the playlist to the service and starts it at the current
     * index, or 0 without a playlist. Pause and stop only send the matching action. Previous and
     * next go through the service when it plays this playlist, and otherwise only move the
     * playlist's own position. Shuffle toggles and repeat cycles.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                // Synch the service up with the main activity state
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent startIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    startIntent.putExtra("com.mivorio.dev137436.app221868.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    // PLAYER_TYPE 3 matches the value set in every playerType assignment in this
                    // class.
                    startIntent.putExtra("com.mivorio.dev137436.app221868.extra.PLAYER_TYPE", 3);
                    this.startService(startIntent);
                    // analytics
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When another playlist is playing, previous and next only move the highlighted
                // row and leave playback alone.
                if (this.isPlayingThisPlaylist()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as shuffle on, so a tap switches back to
                // SEQUENTIAL.
                if (this.getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Each tap moves on from the playlist's current repeat mode.
                Playlist.RepeatMode mode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                // The cycle is OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
                // own toast. Without a playlist the cycle starts from OFF.
                switch (mode) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK
                            , this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS
                            , this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF
                            , this.getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Back and
     * outside taps go to the cancel listener, so every way out of the dialog reaches a handler.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * The share entry stays only when shareEnabled is set. The refresh entry stays only when
     * needRefreshAction is set, and in that case a spinner request recorded before the menu
     * existed is carried out now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class gets the inflater and the menu with false as its third argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // The info loader is canceled and blinking is stopped so nothing updates this activity's
        // views after destruction.
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
        this.audioService = null;
    }

    /**
     * Empty or null text is ignored. The Toast is created once with empty text and then reused.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Share text, in order of preference: the service's now-playing text, unless empty or
     * no_track, plus the current item's link when it is a URL. Otherwise the label of the
     * playlist's current item. If still empty, a listening_to sentence built on the color label.
     * Shuffle entries leave handled false, so the base class also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;
        switch (itemId) {
        case R.id.share: {
            String shareText = "";
            if (this.audioService != null && this.audioService.isActive()) {
                String trackTitle = this.audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                    shareText = this.getString(R.string.listening_to, trackTitle);
                }
                AudioItem currentItem = this.audioService.getCurrentItem();
                if (currentItem != null) {
                    if (currentItem.isUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
            } else if (this.playlist != null) {
                int index = this.playlist.getCurrentIndex();
                // -1 means the playlist has no current item, and the share text stays empty for
                // the fallback.
                if (index != -1) {
                    AudioItem currentItem = this.playlist.getCurrentItem();
                    shareText = buildTrackLabel(currentItem);
                }
            }
            if (shareText.length() == 0) {
                shareText = this.getString(R.string.listening_to
                        , ColorUtils.getLabel(this, this.primaryColor));
            }
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, shareText);
            this.startActivity(share);
            handled = true;
            break;
        }

        case R.id.stop:
            if (this.audioService != null) {
                Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            }
            handled = true;
            break;

        case R.id.refresh:
            // The scroll row and state are saved before the rebuild, so updateAdapter can scroll
            // back once the expanded list arrives.
            this.savePlaybackState();
            this.refreshPlaylist();
            // Analytics event
            getEventName();
            this.getActivityTitleForAnalytics();
            handled = true;
            break;

        case R.id.shuffle_mode_on:
            this.setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:
            this.setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
            break;

        case R.id.repeat_mode_off:
            // Repeat entries act, and count as handled, only with a playlist.
            if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        default:
            break;
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * Dialog 2: each section for artist, album, year, stream status and description shows its
     * heading, divider and text only when its text is non-empty, and hides all three otherwise.
     * Dialog 3: starts the loader for pendingTrackItem. A live stream fetches stream data unless
     * its uri matches lastBadHtml, an asset reads its file descriptor, anything else goes over
     * HTTP, and a missing item posts the error runnable.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled unless the dialog is flagged as showing and its view was inflated.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView tv = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        tv.setText(this.trackInfoTitle);
                    } else {
                        // A missing title shows a placeholder string, while the other sections
                        // just hide.
                        tv.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, when the text's height
                            // is known and the saved offset can be reached.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Radio28415.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                if (item.type.isLive()) {
                    // A uri equal to lastBadHtml skips the network fetch and shows the info at
                    // once without stream details.
                    if (this.isNewHtml(item.uri)) {
                        this.pendingTrackItem = item;
                        ShoutcastResultListener listener = new ShoutcastResultListener(this, item);
                        MetadataTask metadataTask = new MetadataTask(listener);
                        this.trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        // Show the track info without Shoutcast details
                        this.showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    this.pendingTrackItem = item;
                    Radio28415_TrackInfoLoadedListener listener = new Radio28415_TrackInfoLoadedListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        this.trackInfoTask = assetTask;
                        try {
                            String url = item.uri;
                            String playlistFolder = this.playlist != null ? this.playlist.folder : null;
                            // The asset path is built from the playlist folder: folder "tracks"
                            // with uri "a.mp3" gives "tracks/a.mp3", and a null or empty folder
                            // leaves "a.mp3".
                            String path = playlistFolder != null && !"".equals(playlistFolder)
                                    ? playlistFolder + "/" + url : url;
                            // AssetManager.openFd throws an IOException when the asset can't be
                            // opened as a descriptor. That lands in the catch below.
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        } catch (IOException e) {
                            // No such asset
                            e.printStackTrace();
                            // On failure the load state is cleared and default info is posted, so
                            // the progress dialog still closes through the normal path.
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new TrackInfoDefaultRunnable(this, item));
                            }
                        }
                    } else {
                        // Any non-live item that is not an asset is treated as a remote file and
                        // read over HTTP.
                        HttpMetadataTask httpTask = new HttpMetadataTask(listener);
                        this.trackInfoTask = httpTask;
                        httpTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item, for example after process death before the load began, the
                // error runnable is posted.
                if (this.handler != null) {
                    this.handler.post(new Radio28415_TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Managed dialogs are built once and reused until removeDialog. Dialog 2 inflates the info
     * view, and both OK and cancel clear showingTrackInfo so it is not restored. Dialog 3 is an
     * indeterminate progress dialog whose cancel also cancels the loader.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d = null;
        if (id == 2) {
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            d = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Radio28415.this.showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Radio28415.this.showingTrackInfo = false;
                        }
                    })
                    .create();
        } else if (id == 3) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            d = progressDialog;
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancel does something only while a loader is recorded. removeDialog makes
                    // the next showDialog(3) build a fresh dialog.
                    if (Radio28415.this.trackInfoTask != null) {
                        Radio28415.this.trackInfoTask.cancel(true);
                        Radio28415.this.trackInfoTask = null;
                        Radio28415.this.pendingTrackItem = null;
                        Radio28415.this.removeDialog(3);
                    }
                }
            });
        } else {
            // Ids other than 2 and 3 go to the base class.
            d = super.onCreateDialog(id);
        }
        return d;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds a row's long-press menu. The item id is the track number and the group id is the
     * action: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. An invalid index adds nothing,
     * and a null item gets a generic header and no info entry.
     */
    @Override
    public final void onContextMenuCreated(ContextMenu menu, int trackNumber) {
        if (this.playlist != null
                && this.playlist.isValidIndex(trackNumber)) {
            AudioItem item = this.playlist.getItem(trackNumber);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackNumber, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setRingtone.
            if (this.ringtoneMenuEnabled && this.hasTelephony()) {
                menu.add(1, trackNumber, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, trackNumber, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, trackNumber, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(4, trackNumber, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Menu items carry the track number as their id and the action as their group. An id of -1
     * goes straight to the base class. Groups 1 to 3 start the permission chain: write settings if
     * needed, then storage, then setRingtone. onActivityResult and onRequestPermissionsResult
     * resume it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackNumber = item.getItemId();
        if (trackNumber == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
        case 6:
            if (this.playlist != null) {
                AudioItem trackItem = this.playlist.getItem(trackNumber);
                if (trackItem != null) {
                    trackItem.type.isLive();
                    // The item is stored before showDialog(3), because onPrepareDialog for 3 reads
                    // it to choose the loader.
                    this.pendingTrackItem = trackItem;
                    this.showDialog(3);
                }
            }
            break;

        case 1:
            if (this.ringtoneMenuEnabled) {
                if (this.canWriteSettings()) {
                    // Settings are writable, so the chain starts at the storage permission step.
                    this.requestStorageForItem(1, trackNumber);
                } else {
                    // Otherwise the settings screen comes first, and onActivityResult with code 50
                    // continues to the storage step.
                    this.requestWriteSettingsPermission(1, trackNumber);
                }
            }
            break;

        case 2:
            if (this.notificationMenuEnabled) {
                if (this.canWriteSettings()) {
                    this.requestStorageForItem(2, trackNumber);
                } else {
                    this.requestWriteSettingsPermission(2, trackNumber);
                }
            }
            break;

        case 3:
            if (this.alarmMenuEnabled) {
                if (this.canWriteSettings()) {
                    this.requestStorageForItem(3, trackNumber);
                } else {
                    this.requestWriteSettingsPermission(3, trackNumber);
                }
            }
            break;

        case 4:
            Intent share = null;
            if (this.shareMenuEnabled) {
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(trackNumber);
                    if (selected != null) {
                        String shareText = this.buildTrackLabel(selected);
                        // If the label comes out empty, the listening_to sentence with the color
                        // label is used instead.
                        if (shareText.length() == 0) {
                            shareText = this.getString(R.string.listening_to
                                    , ColorUtils.getLabel(this, this.primaryColor));
                        }
                        share = new Intent(Intent.ACTION_SEND);
                        share.setType("text/plain");
                        share.putExtra(Intent.EXTRA_TEXT, shareText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (share != null) {
                    this.startActivity(share);
                }
            }
            break;

        // Groups 11–19 are not added by onContextMenuCreated here. They are handled only if items
        // with these group ids are added elsewhere.
        case 11:
            // Group 11 downloads with autoplay. It goes through the bound cache service when there
            // is one, or as a DOWNLOAD intent that starts the service. Both paths pass the same
            // true flag, and live or non-downloadable items are skipped.
            if (this.playlist != null) {
                AudioItem selected = this.playlist.getItem(trackNumber);
                if (selected != null
                        && selected.isDownloadable()
                        && !selected.type.isLive()) {
                    if (this.audioCacheService != null) {
                        this.audioCacheService.download(selected.uri, false, true);
                    } else {
                        Intent intent = new Intent(
                                "com.mivorio.dev137436.app221868.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev137436.app221868.extra.FROM_URI", selected.uri);
                        intent.putExtra("com.mivorio.dev137436.app221868.extra.AUTOPLAY", true);
                        this.startService(intent);
                    }
                    // Analytics event
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            break;

        case 12:
            // Same as group 11 with the autoplay flag false on both paths.
            if (this.playlist != null) {
                AudioItem selected = this.playlist.getItem(trackNumber);
                if (selected != null
                        && selected.isDownloadable()
                        && !selected.type.isLive()) {
                    if (this.audioCacheService != null) {
                        this.audioCacheService.download(selected.uri, false, false);
                    } else {
                        Intent intent = new Intent(
                                "com.mivorio.dev137436.app221868.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev137436.app221868.extra.FROM_URI", selected.uri);
                        intent.putExtra("com.mivorio.dev137436.app221868.extra.AUTOPLAY", false);
                        this.startService(intent);
                    }
                }
            }
            break;

        case 13:
            // Canceling a download needs the bound cache service. There is no intent fallback
            // here.
            if (this.playlist != null
                    && this.audioCacheService != null) {
                AudioItem selected = this.playlist.getItem(trackNumber);
                if (selected != null) {
                    this.audioCacheService.cancelDownload(selected.uri);
                }
            }
            break;

        case 14:
            // Groups 14 and 15 both play the row through playTrack.
            this.playTrack(trackNumber);
            // Analytics event
            getEventName();
            this.getActivityTitleForAnalytics();
            break;

        case 15:
            this.playTrack(trackNumber);
            // Analytics event
            getEventName();
            this.getActivityTitleForAnalytics();
            break;

        case 16:
            // Pause playing
            if (this.audioService != null && this.playlist != null) {
                // Pause and stop act only when the service is on this playlist and the row is its
                // current track, so long-pressing another row does nothing.
                boolean playingThisPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (playingThisPlaylist && this.playlist.isCurrentIndex(trackNumber)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            }
            break;

        case 17:
            // Stop playing
            if (this.audioService != null && this.playlist != null) {
                boolean playingThisPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (playingThisPlaylist && this.playlist.isCurrentIndex(trackNumber)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            }
            break;

        case 18:
            // Clear the saved position
            if (this.audioService != null && this.playlist != null) {
                boolean playingThisPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                boolean updateAdapter = false;
                // For the current row of this playlist the player is released before its saved
                // position is reset to 0. For any other row only the position is reset, and only
                // with a bound cache service. The list refreshes only if something changed.
                if (playingThisPlaylist && this.playlist.isCurrentIndex(trackNumber)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    this.audioService.release();
                    if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getItemUri(trackNumber), 0);
                    }
                    updateAdapter = true;
                } else if (this.audioCacheService != null) {
                    this.audioCacheService.setProgress(this.playlist.getItemUri(trackNumber), 0);
                    updateAdapter = true;
                }
                if (updateAdapter) {
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        case 19:
            // Delete from cache
            if (this.playlist != null) {
                AudioItem selected = this.playlist.getItem(trackNumber);
                if (selected != null) {
                    // Without a bound cache service the delete is sent as a DELETE intent that
                    // starts the service.
                    if (this.audioCacheService != null) {
                        this.audioCacheService.deleteCachedFile(selected.uri);
                    } else {
                        Intent intent = new Intent(
                                "com.mivorio.dev137436.app221868.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev137436.app221868.extra.FROM_URI", selected.uri);
                        this.startService(intent);
                    }
                }
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }
        // Every handled group ends here and reports the selection as consumed.
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared static checker with the "material" argument.
        return helper.isReachable(this, "material");
    }

    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE returns false.
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected void onPause() {
        // The list position and playback state are saved each time the activity leaves the
        // foreground, so the next updateAdapter can scroll back.
        super.onPause();
        // Save the list index for next time through this activity
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * Builds the screen: the controls stub, the button listeners and the list. It restores dialog
     * and status state from the bundle, then gets the playlist. Expandable lists go through the
     * manager's LOAD request, and fixed lists are built from the arrays at once. Nothing new is
     * requested while the manager is already loading.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setToolbarTitle(R.string.Radio28415_activity_title);

        ViewStub controlsStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated controls keep the id from their own layout instead of taking
            // the stub's.
            controlsStub.setInflatedId(View.NO_ID);
            View musicControlsView = controlsStub.inflate();
            if (musicControlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Obtain references to the player buttons
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // Later code such as playTrack and onClick uses recyclerView without a null check, so the
        // layout must contain R.id.recycler.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // -1 is the unset marker. A color kept from an earlier run of onCreate on this instance is
        // not replaced.
        if (this.primaryColor == -1) {
            this.primaryColor = ColorUtils.getColor(this);
        }

        boolean isTracking = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match the ones written in onSaveInstanceState.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // True when an info load was in progress or the info dialog was showing at save time.
            isTracking = this.pendingTrackItem != null ? true : this.showingTrackInfo;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // autoPlayPending is always cleared on creation. Nothing in this class sets it to true, so
        // the auto-play branches that test it only run if it is set elsewhere.
        this.autoPlayPending = false;
        // If the manager is still loading, another load isn't started. Only a fresh start works
        // out the expandable and refresh flags again, since a restored bundle already holds them.
        // A running expansion gets its spinner back.
        if (!Radio28415_PlaylistManager.isLoading(this)) {
            this.playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Radio28415_track_types,
                            R.array.Radio28415_track_files);

            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 1000·60·60·24 = 86,400,000 ms, one day. It drops to 0 when track info was
                // showing or loading before the restart.
                long maxAge = 1000 * 60 * 60 * 24 * 1;
                if (this.showingTrackInfo || isTracking) {
                    maxAge = 0;
                }
                this.loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                // Same name as in refreshPlaylist, so a list built here and one from the manager
                // compare as the same with isSameAs.
                playlistBuilder.name = "Radio28415/radio_playlist_221868_137436_28415";
                Playlist.PlaylistBuilder tracksBuilder = playlistBuilder.addTracks(this,
                        R.array.Radio28415_track_files,
                        R.array.Radio28415_track_titles,
                        R.array.Radio28415_track_descriptions,
                        R.array.Radio28415_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.playlistMode = this.getPlaylistMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.owner = this.getClass().getName();
                this.playlist = tracksBuilder.build();
                this.updateAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                this.playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Radio28415_track_types,
                                R.array.Radio28415_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Radio28415_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }

        // While this activity is in front, the volume keys change the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ad Layout
        LinearLayout adFrame = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adFrame);

        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }

        // -1 takes the toolbar theme's text color until onToolbarSwatchReady passes a real one.
        this.applyThemeColor(-1);
    }

    /**
     * Called once an info loader finishes. It clears the load state, then on the UI thread closes
     * the progress dialog, fills the info fields and opens dialog 2. Artist, album and year are
     * set empty here. The title gets the stream's song after a blank line, for example "Station",
     * line separator twice, "Tune".
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shout) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Radio28415.this.removeDialog(3);
                    // Only the instance returned by ShoutcastInfo.empty() counts as no stream
                    // data. Any other instance, even an empty one, builds the status block.
                    if (shout != null && shout != ShoutcastInfo.empty()) {
                        String sep = System.getProperty("line.separator");
                        if (shout.getSongTitle().length() > 0) {
                            Radio28415.this.trackInfoTitle = item.title
                                    + sep + sep + shout.getSongTitle();
                        } else {
                            Radio28415.this.trackInfoTitle = item.title;
                        }
                        // A non-zero status reads as online, zero as offline. Listener counts,
                        // peak, maximum and bitrate each follow on their own line.
                        Radio28415.this.trackInfoShoutcast = ((shout.status != 0) ?
                                Radio28415.this.getString(R.string.metadata_status_online) + sep
                                : Radio28415.this.getString(R.string.metadata_status_offline) + sep)
                                + Radio28415.this.getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(shout.currentListeners), Integer.valueOf(shout.uniqueListeners)) + sep
                                + Radio28415.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(shout.peakListeners)) + sep
                                + Radio28415.this.getString(R.string.metadata_max_listeners, Integer.valueOf(shout.maxListeners)) + sep
                                + Radio28415.this.getString(R.string.metadata_bitrate, Integer.valueOf(shout.bitrate));
                    } else {
                        Radio28415.this.trackInfoTitle = item.title;
                        Radio28415.this.trackInfoShoutcast = "";
                    }
                    Radio28415.this.trackInfoArtist = "";
                    Radio28415.this.trackInfoAlbum = "";
                    Radio28415.this.trackInfoYear = "";
                    Radio28415.this.trackInfoDescription = item.description;
                    // A fresh dialog starts at the top of its description.
                    Radio28415.this.trackInfoScrollY = 0;
                    Radio28415.this.showingTrackInfo = true;
                    Radio28415.this.showDialog(2);

                    Radio28415.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * False for a null uri or one equal to lastBadHtml. While lastBadHtml is null, any non-null
     * uri gives true.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * For expandable lists only, the manager's stored status decides what happens. EXPANDED
     * re-expands, SAVED loads the file with a one-day limit (86,400,000 ms), and any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio28415_PlaylistManager.readStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the state that onCreate reads back, under the same keys. The scroll offset is read
     * from the live view only while the info dialog shows. Otherwise the key is left out and
     * onCreate's default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Sets up each visible session. It binds the audio service with a START intent unless a bind
     * exists or is pending, binds the cache service, and registers the three receivers that onStop
     * unregisters. The final updateProgress does nothing while audioService is still null, and the
     * connection callback calls it again once bound.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read again on each start, so a preference changed elsewhere applies on return.
        this.playerMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev137436.app221868.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app221868.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!this.cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop unregisters it and sets
        // the field to null, so the next onStart registers a new one.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app221868.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app221868.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app221868.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app221868.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app221868.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                // Registers the AudioServiceReceiver and its intent filters
                this.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app221868.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app221868.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                // Registers the SetRingtoneReceiver and its intent filters
                this.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app221868.Radio28415.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app221868.Radio28415.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app221868.Radio28415.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app221868.Radio28415.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app221868.Radio28415.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                // Registers the PlaylistManagerReceiver and its intent filters
                this.registerReceiver(this.playlistReceiver, filter);
            }
        }
        this.updateProgress();
    }

    /**
     * Ends a visible session in the reverse order of onStart. It saves an expandable playlist
     * unless the manager is already saving, stops the cache walk, unbinds both services and
     * unregisters the receivers. Cached views are dropped so they are looked up again, and the
     * refresh spinner collapses.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (this.playlistExpandable) {
            if (!Radio28415_PlaylistManager.isSaving(this)) {
                this.savePlaylist();
            }
        }
        if (this.cacheCheckTask != null) {
            this.cacheCheckTask.cancel(true);
            this.cacheCheckTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            // Unregister the Broadcast Receiver
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            // Unregister the Broadcast Receiver
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            // Unregister the Broadcast Receiver
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // A null title view also makes the next updateProgress rewrite the title.
        this.trackTitleView = null;
        this.seekBar = null;

        this.hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Puts the current playlist in the manager's static slot, then sends SAVE with the file name,
     * so the manager has the list to write when the intent arrives.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev137436.app221868.Radio28415.PlaylistManager.action.SAVE"
                , null, this, Radio28415_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME", "Radio28415_playlist.json");
        Radio28415_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Collapses the spinner if the menu item exists and drops any deferred expand request.
     */
    void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Expands the spinner when the menu item exists. Otherwise it sets startProgressWhenReady so
     * onCreateOptionsMenu expands it later.
     */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    @Override
    protected void onToolbarSwatchReady(final int color, final int textColor) {
        // -1 means no swatch color, and the controls keep their background. The text color is
        // applied either way, where -1 falls back to the theme.
        if (color != -1) {
            this.toolbarColor = color;
            // Set the background color to this toolbar color
            LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColor(textColor);
    }

    /**
     * With -1 the color comes from the toolbar theme's text color, when that theme exists.
     * highlightColor is a contrast color computed from the same theme.
     */
    private void applyThemeColor(int color)
    {
        // Set themeColor
        if (color == -1) {
            int theme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                this.themeColor = ThemeUtils.getTextColor(ThemeUtils.loadTheme(this, theme));
            }
        } else {
            this.themeColor = color;
        }

        // Set highlightColor
        this.highlightColor = this.themeColor;
        int theme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.highlightColor = ThemeUtils.getHighlightColor(ThemeUtils.loadTheme(this, theme), this.themeColor);
        }

        // Update the player control colors
        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        // SRC_IN replaces the icon's color while keeping its shape, so play, pause and stop take
        // themeColor.
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }
        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }

        imageView = (ImageView) this.findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as no position, are ignored.
        if (position >= 0) {
                this.playTrack(position);
                // Analytics event
                getEventName();
                this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Background walk over the playlist that keeps the cache service's per-item state in line with
     * playback. onPreExecute takes a snapshot of the playlist and services on the UI thread,
     * doInBackground changes cache state and reports whether anything changed, and onPostExecute
     * refreshes the list if so.
     */
    final class CacheCheckTask extends AsyncTask {

        Radio28415 activity;
        Playlist playlist;
        AudioCacheService audioCacheService;
        AudioService audioService;

        @Override
        protected final void onPreExecute() {
            // The walk works on the list and services as they are when it starts.
            this.playlist = this.activity.playlist;
            this.audioCacheService = this.activity.audioCacheService;
            this.audioService = this.activity.audioService;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updateView = false;
            // Without a playlist or a bound cache service, such as before the cache connection,
            // the walk reports no change.
            if (this.playlist != null && this.audioCacheService != null) {
                boolean deleteOnLowSpace = CacheSettings.isDeleteOnLowSpace();
                boolean downloadEnabled = CacheSettings.isDownloadEnabled();

                if (this.audioService != null) {
                    // When the service is on another playlist, a placeholder item from
                    // AudioItem.empty() is used as the playing item, so the walk does not mark any
                    // row as the playing one.
                    boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    // Get currently playing item
                    AudioItem playingItem = samePlaylist ? this.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = this.playlist.size();

                    // Cancellation is checked on each step, so a canceled walk stops between
                    // items.
                    for (int i = 0; i < itemCount && !this.isCancelled(); ++i) {
                        AudioItem item = this.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            // Verify whether this uri is currently playing
                            boolean playing = item.isSameAs(playingItem);
                            if (this.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.audioCacheService.getItem(uri);
                                // A completed flag is cleared only when deleteOnLowSpace is set
                                // and the cached file is gone.
                                if (cacheItem.completed
                                        && deleteOnLowSpace && !this.activity.isCachedFileAvailable(uri)) {
                                    // The completed flag is cleared when deleteOnLowSpace is set
                                    // and the cached file no longer exists on disk.
                                    this.audioCacheService.setCompleted(uri, false);
                                    updateView = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED items start downloading when downloads are enabled, but
                                // only if downloadable and not live.
                                if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        this.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !playing)) {
                                    // A row still marked PLAYING or STREAMING that isn't the
                                    // playing item is set to STOPPED. For example, after moving
                                    // from row 1 to row 2, row 1 becomes STOPPED here.
                                    this.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    updateView = true;
                                }
                            }

                            // Check the state of the currently playing item
                            if (samePlaylist && playing) {
                                // The playing row's cache state follows the service: STREAMING or
                                // PLAYING while playing, depending on isStreaming, and PAUSED
                                // while paused. A stopped service leaves it unchanged.
                                if (this.audioService.isPlaying()) {
                                    if (this.audioService.isStreaming()) {
                                        this.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        updateView = true;
                                    } else {
                                        this.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        updateView = true;
                                    }
                                } else if (this.audioService.isPaused()) {
                                    this.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updateView = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the completed-flag check runs, with no
                    // download or status changes.
                    int itemCount = this.playlist.size();

                    for (int i = 0; i < itemCount && !this.isCancelled(); ++i) {
                        AudioItem item = this.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.audioCacheService.hasItem(uri)
                                    && this.audioCacheService.getItem(uri).completed
                                    && deleteOnLowSpace && !this.activity.isCachedFileAvailable(uri)) {
                                this.audioCacheService.setCompleted(uri, false);
                                updateView = true;
                            }
                        }
                    }
                }
            }
            // The result is boxed because the raw AsyncTask passes an Object to onPostExecute.
            return new Boolean(updateView);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updateView = (Boolean) result;
            // A canceled walk, for example one replaced by a newer one, skips the refresh.
            if (!this.isCancelled()) {
                if (updateView && this.activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Handles the playlist manager's answers. LOADED and EXPANDED take the playlist from the
     * manager's static slot, reset repeat to OFF, keep the current play mode, sync it with the
     * service and show it. LOADED also saves it again. NOT_LOADED starts an expansion from the
     * arrays, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app221868.Radio28415.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked before this.playlist is replaced, so it compares the service with the
                // old playlist. A service playing some other playlist keeps it.
                boolean updateService = Radio28415.this.audioService != null
                        && (Radio28415.this.audioService.getPlaylist() == null
                        || Radio28415.this.audioService.getPlaylist().isSameAs(Radio28415.this.playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the replacement, so the new list takes the mode of the old list, or
                // of the service, or SEQUENTIAL.
                Playlist.PlaylistMode playMode = Radio28415.this.getPlaylistMode();
                Playlist obtainedPlaylist = Radio28415_PlaylistManager.getLoadedPlaylist();
                if (obtainedPlaylist != null) {
                    Radio28415.this.playlist = obtainedPlaylist;
                    Radio28415.this.playlist.repeatMode = repeatMode;
                    Radio28415.this.playlist.playlistMode = playMode;
                    Radio28415.this.syncServicePlaylist(Radio28415.this.playlist);

                    // Display the playlist on the screen
                    Radio28415.this.updateAdapter();
                    // The loaded list is saved through the manager right after it is shown.
                    Radio28415.this.savePlaylist();
                    if (updateService) {
                        Radio28415.this.audioService.setPlaylist(Radio28415.this.playlist);
                        Radio28415.this.audioService.playerType = 3;
                    }
                    shouldShowDuration();
                    isPlaylistLoaded();
                    Radio28415.this.updateProgress();
                    // A service already paused on the new list starts the time blinking again, as
                    // the service connection does.
                    if (Radio28415.this.audioService != null
                            && Radio28415.this.isPlayingThisPlaylist()
                            && Radio28415.this.audioService.getState()
                            == AudioService.PlaybackState.Paused) {
                        if (Radio28415.this.blinkTimer != null) {
                            Radio28415.this.blinkTimer.start();
                        }
                    }
                    isAudioCachingEnabled();
                }
            } else if ("com.mivorio.dev137436.app221868.Radio28415.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Go fetch the playlist
                Radio28415.this.refreshPlaylist();
            } else if ("com.mivorio.dev137436.app221868.Radio28415.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = Radio28415.this.audioService != null
                        && (Radio28415.this.audioService.getPlaylist() == null
                        || Radio28415.this.audioService.getPlaylist().isSameAs(Radio28415.this.playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistMode playMode = Radio28415.this.getPlaylistMode();
                Playlist obtainedPlaylist = Radio28415_PlaylistManager.getLoadedPlaylist();
                if (obtainedPlaylist != null) {
                    Radio28415.this.playlist = obtainedPlaylist;
                    Radio28415.this.playlist.repeatMode = repeatMode;
                    Radio28415.this.playlist.playlistMode = playMode;
                    Radio28415.this.syncServicePlaylist(Radio28415.this.playlist);
                    Radio28415.this.updateAdapter();
                    if (updateService) {
                        Radio28415.this.audioService.setPlaylist(Radio28415.this.playlist);
                        Radio28415.this.audioService.playerType = 3;
                    }
                    isAudioCachingEnabled();
                }
                // The spinner is hidden even when no playlist was obtained, so an expansion never
                // leaves it running.
                Radio28415.this.hideRefreshAction();
            } else if ("com.mivorio.dev137436.app221868.Radio28415.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev137436.app221868.Radio28415.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Enum.valueOf throws on an unknown name, so the ERROR broadcast must carry a
                    // valid status in its STATUS extra. Only ERROR_EXPANDING acts, by hiding the
                    // spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                    case ERROR_EXPANDING:
                        Radio28415.this.hideRefreshAction();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

}
