/*
 * Runs a radio playlist screen: tracks are listed in a RecyclerView, playback goes through a bound
 * AudioService, and download state goes through a bound AudioCacheService. An expandable playlist
 * is loaded or expanded by Radio28405_PlaylistManager, whose broadcasts replace the playlist field
 * and push it to the audio service; otherwise the playlist is built at once from resource arrays.
 * Both services and the three receivers are attached in onStart and released in onStop. Setting a
 * sound runs a write-settings check and then a storage check, carrying the request code and row in
 * pendingPermRequest and pendingPermPosition. Track details use a progress dialog that starts an
 * async fetch, then an info dialog.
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

import com.mivorio.dev137436.app221868.CacheItem.CacheState;
import com.mivorio.dev137436.app221868.Playlist.AdvanceType;
import com.mivorio.dev137436.app221868.Playlist.PlaylistBuilder;
import com.mivorio.dev137436.app221868.Playlist.PlaylistMode;
import com.mivorio.dev137436.app221868.Playlist.PlaylistSource;
import com.mivorio.dev137436.app221868.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the play, pause and stop buttons, and as the row-click and row
 * context-menu listener that refreshTrackList hands to PlaylistAdapter.
 */
public class Radio28405 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Builds share text for one item. It starts with the title, then adds in parentheses whichever
     * of album, artist and year are non-empty, joined by commas, then the uri for URL items.
     * Without a title it uses the uri alone, or an empty string. For title Song, no album, artist
     * Band and year 1999, the inner text is Song (Band, 1999). The result is always formatted
     * through R.string.listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String s;
        if (item != null) {
            s = item.title;
            if (s != null && s.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of the three fields has text, so a
                // bare title stays bare.
                if (hasAlbum || hasArtist || hasYear) {
                    s = s + " (";
                    if (hasAlbum) {
                        s = s + album;
                        if (hasArtist) {
                            s = s + ", " + artist;
                        }
                        if (hasYear) {
                            s = s + ", " + year;
                        }
                    } else if (hasArtist) {
                        s = s + artist;
                        if (hasYear) {
                            s = s + ", " + year;
                        }
                    } else if (hasYear) {
                        s = s + year;
                    }
                    s = s + ")";
                }
                // URL items get their address after the title, separated by one space, so the
                // shared text includes the item's uri.
                if (item.isUrl()) {
                    if (s.length() > 0) {
                        s = s + " ";
                    }
                    s = s + item.uri;
                }
            } else {
                // With no title the uri stands in, so a URL item is shared as its address alone
                // rather than with an empty title.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    s = item.uri;
                } else {
                    s = "";
                }
            }
        } else {
            s = "";
        }
        return getString(R.string.listening_to, s);
    }

    /**
     * Stores the request code and row before anything else, because the rationale dialog's buttons
     * and onRequestPermissionsResult only see those fields. If storage write is already granted,
     * the sound is set at once. Otherwise the system request is made directly, or after a confirm
     * dialog when a rationale is due. The decline, cancel and granted paths reset both fields to
     * -1 here; the system request path leaves that to onRequestPermissionsResult.
     */
    private void checkStoragePermission(int requestCode, final int position) {
        pendingPermRequest = requestCode;
        pendingPermPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    String requested[] =
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                    // The request code comes from pendingPermRequest, so
                                    // onRequestPermissionsResult receives the same 1, 2 or 3 that
                                    // was stored.
                                    ActivityCompat.requestPermissions(
                                            Radio28405.this, requested,
                                            pendingPermRequest);
                                    break;
                                }

                                case DialogInterface.BUTTON_NEGATIVE: {
                                    // Declining drops the pending request, so a later
                                    // onActivityResult, which checks both fields for -1, cannot
                                    // act on a stale row.
                                    pendingPermRequest = -1;
                                    pendingPermPosition = -1;
                                    break;
                                }

                                default: {
                                    pendingPermRequest = -1;
                                    pendingPermPosition = -1;
                                    break;
                                }
                            }
                        }
                    };

                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermRequest = -1;
                            pendingPermPosition = -1;
                        }
                    };

                showConfirmDialog(message, listener, cancelListener);
            } else {
                String requested[] = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                ActivityCompat.requestPermissions(this, requested, requestCode);
            }
        } else {
            // Codes 1, 2 and 3 are the context-menu group ids for ringtone, notification and
            // alarm. Any other code sets nothing but still clears the pending fields.
            switch (requestCode) {
            case 1:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingPermRequest = -1;
            pendingPermPosition = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing maxAgeMillis through.
     * Callers pass 86400000, which is 24 × 60 × 60 × 1000 milliseconds (one day), or 0. The
     * outcome arrives as PLAYLIST_LOADED, which adopts the loaded list, or as PLAYLIST_NOT_LOADED,
     * which falls back to expanding from resources.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev137436.app221868.Radio28405.PlaylistManager.action.LOAD", null, this,
                Radio28405_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME", "Radio28405_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * -1 marks the accent colour as not yet read. onCreate fills it once, and share text falls
     * back to ColorUtils.getLabel of this colour when nothing else is available.
     */
    int accentColor = -1;

    /**
     * Both buttons share one listener, which tells them apart by the which argument. The cancel
     * listener covers dismissal by back press or a touch outside, where no button fires.
     */
    private void showConfirmDialog(
            String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancel).create().show();
    }

    /**
     * -1 means no permission flow is in progress. Otherwise it holds 1, 2 or 3, the sound type
     * chosen in the context menu, and pendingPermPosition holds that row's playlist index.
     */
    private int pendingPermRequest = -1;
    private int pendingPermPosition = -1;
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * the chain.
     */
    private final static int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static ActivityParentChecker parentChecker = new ActivityParentChecker();

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerMode playerType = PlayerMode.STREAM;
    private Toast toast = null;

    /**
     * Shows the pause button only while the service is playing and its playlist is this
     * activity's; otherwise it shows the play button. With both views present, exactly one of them
     * is visible. Each view is looked up once and cached in its field.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showingPauseButton = false;
        if (isPlaying == true && isPlayingThisPlaylist()) {
            showingPauseButton = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showingPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showingPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private static boolean sAutoStartEnabled = true;
    /**
     * Set false in onCreate. When true, whichever of onServiceConnected or refreshTrackList
     * reaches it first with its conditions met starts track 0 and clears the flag.
     */
    private boolean pendingAutoPlay;
    private boolean configChanging;
    /**
     * playlistExpandable decides whether the manager loads, expands and saves the list. It and the
     * two refresh flags below are kept across recreation in the instance bundle.
     */
    private boolean playlistExpandable;
    private boolean playlistRefreshNeeded;
    /**
     * Records a refresh spinner requested before the menu existed, so onCreateOptionsMenu can
     * start it later.
     */
    private boolean refreshSpinning;
    /**
     * Last text given to setTrackTitle. It is saved in the bundle and compared against
     * R.string.no_track when the service stops.
     */
    private String statusText;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * The activity's playlist. It may be swapped for the service's own object when both are the
     * same list, so both then share one current index and state.
     */
    private Playlist playlist;
    private AudioService audioService;
    /**
     * Tracks the binding separately from audioService. audioService stays set after
     * onServiceDisconnected until onDestroy clears it.
     */
    private boolean audioServiceBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheService audioCacheService;
    private boolean audioCacheServiceBound;
    private PlaylistCache cacheManager;
    /**
     * At most one cache walk is kept: startCacheStatusTask cancels the previous one, and onStop
     * cancels and drops it.
     */
    private CacheStateUpdateTask cacheStateTask;

    /**
     * Track info dialog state. It is written to the bundle in onSaveInstanceState and read back in
     * onCreate so the dialog content survives recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the dialog's scroll view. It is read on save and reapplied when the
     * description section is prepared.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched. It is saved to the bundle only while non-null, so the
     * restored activity knows a fetch was pending.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch; it is cancelled from the progress dialog's cancel listener and from
     * onDestroy.
     */
    Cancelable trackInfoTask;
    /**
     * Compared by isNewHtml against a live item's uri. When they match, onPrepareDialog skips the
     * fetch and shows empty metadata. It is volatile, so a write from another thread is seen here.
     */
    volatile String lastBadHtml;

    /**
     * Views cached on first lookup. onStop clears trackTitleView and seekBar so they are looked up
     * again after a restart.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Selects the row in the playlist. Then, only when both the adapter item and a service
     * reference exist, it hands the playlist to the service and starts a play intent carrying the
     * index. The item comes from the adapter, so recyclerView must already be set up by onCreate.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev137436.app221868.extra.TRACK_INDEX", position);

            startService(intent);
            // Dropping the cached title view makes the next updatePlaybackUi pull the new track
            // title from the service, since that method only sets the title when this field is
            // null.
            trackTitleView = null;
            // If the service object exists but is not bound, for example after a disconnect, it is
            // bound again with the same intent. serviceStartRequested stops onStart from binding a
            // second time.
            if (!audioServiceBound) {
                serviceStartRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Service is active
                // Update UI to reflect new song
                updatePlaybackUi();
            }
        }
    }

    /**
     * statusText is stored even when the view is missing, so the text still reaches the bundle.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Applies the repeat mode to the service and to the playlist, then persists its name under
     * REPEAT_MODE with a synchronous commit. A toast is shown only for a non-empty message. Loaded
     * or expanded playlists are reset to OFF by the manager receiver.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences preferences = getSharedPreferences(
                "com.mivorio.dev137436.app221868.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Reuses one Toast, so back-to-back messages replace the shown text instead of each creating a
     * new toast. Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Reads the mode from the activity playlist first, then from the service, and falls back to
     * SEQUENTIAL. Before any playlist exists and before binding, the mode is therefore SEQUENTIAL.
     */
    private PlaylistMode getPlaylistMode() {
        PlaylistMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playlistMode;
            } else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            } else {
                mode = PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Writes the mode to the activity playlist and to the service's playlist, which may be the
     * same object, then persists its name under PLAYLIST_MODE. The service's playlist is changed
     * even when it is a different list.
     */
    private void setPlaylistMode(PlaylistMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.playlistMode = mode;
        }

        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.playlistMode = mode;
        }

        SharedPreferences preferences = getSharedPreferences(
                "com.mivorio.dev137436.app221868.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Connection for the audio service; onStart and playTrack bind with it, and onStop unbinds.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder wraps a reference whose get() result is checked below before use, so a
            // null service leaves the playlist untouched.
            audioService = (AudioService) ((ServiceBinder) service).reference.get();
            audioServiceBound = true;

            // The UI is refreshed first, so a track already playing shows its title, time and
            // pause button as soon as the binding completes.
            updatePlaybackUi();

            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // initialize the playlist
            if (playlist != null && audioService != null) {
                // A non-empty service playlist that is the same list as ours replaces our object,
                // so the adapter and the service share one instance. An empty or missing service
                // playlist receives ours instead. A different non-empty list is left playing.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // A pending autoplay request is honoured only once a service is available. The
                // track at position 0 is started and the flag is cleared so it does not run again.
                if (pendingAutoPlay == true) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value.
            audioServiceBound = false;
        }
    };

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Once bound, the cache service is pointed at this activity's own cache file, and the
            // cache walk restarts so row states match it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
            audioCacheServiceBound = true;
            if (audioCacheService != null) {
                audioCacheService.selectFile("Radio28405_cache.dat");
            }
            startCacheStatusTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheServiceBound = false;
            // cacheManager is cleared, while audioCacheService itself is left set.
            cacheManager = null;
        }
    };

    /**
     * Does nothing unless the service is playing this activity's playlist. While the service is
     * active, it shows the position, with -1 shown as 0:00, and while playing it schedules
     * progressUpdater one second later. It then sets the play or pause button.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                // The title is taken from the service only when no title view is cached yet, which
                // is the state after onCreate, playTrack or onStop. setTrackTitle then caches the
                // view, so later calls leave broadcast titles alone.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getTrackTitle());
                }

                int pos = audioService.getPosition();
                if (pos != -1) {
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Paused playback blinks the time. stopBlinking forces the time view visible so it is not left
     * hidden mid-blink.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        // Both the timer and the view must exist; without the view, the timer is not stopped here.
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the seek bar to 0, looking it up on first use, and the time text to 0:00.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Runs its checks in order: external storage mounted, a playlist present, a valid index, a
     * non-live item, and for ringtones a phone radio. Each failure shows a toast and returns. On
     * success, SetRingtoneService gets the item, the playlist folder and the ringtone type.
     */
    private void setAsSound(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) == false) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem selectedItem = null;

        if (playlist.isValidIndex(position)) {
            selectedItem = playlist.getItem(position);
        }
        if (selectedItem != null) {
            if (selectedItem.type.isLive()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                        getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                return;
            }

            // A device with no phone radio can still set notification and alarm sounds; only the
            // ringtone is refused.
            if (hasPhoneService() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev137436.app221868.SetRingtoneService.AUDIO_ITEM", selectedItem);
            intent.putExtra("com.mivorio.dev137436.app221868.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev137436.app221868.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names. Any other value throws
     * IllegalArgumentException, so callers pass only ringtone, notification or alarm.
     */
    private String getSoundTypeName(int ringtoneType) {
        String result;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            result = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            result = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            result = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return result;
    }

    /**
     * Lower-cases Radio and appends _event, giving radio_event.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Registers an empty playlist with the current name, mode and owner, and repeat OFF, as the
     * manager's current playlist. It then asks the manager to expand that playlist from the four
     * track resource arrays and save it. The spinner starts here and stops on PLAYLIST_EXPANDED,
     * or on an ERROR whose status is ERROR_EXPANDING.
     */
    private void refreshPlaylistFromResources() {

        Intent intent = new Intent("com.mivorio.dev137436.app221868.Radio28405.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio28405_PlaylistManager.class);

        // create an empty playlist
        PlaylistBuilder builder = new PlaylistBuilder(this);
        builder.name = "Radio28405/radio_playlist_221868_137436_28405";
        builder.source = PlaylistSource.AUTOMATIC;
        // getPlaylistMode still reads the existing list here, so a refresh keeps the user's
        // shuffle setting.
        builder.playlistMode = getPlaylistMode();
        builder.repeatMode = RepeatMode.OFF;
        builder.owner = getClass().getName();
        // The placeholder is registered before the EXPAND intent is started.
        Radio28405_PlaylistManager.setCurrentPlaylist(builder.build());

        // tell service to update the playlist
        intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio28405_track_files);
        intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio28405_track_titles);
        intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio28405_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio28405_track_types);
        intent.putExtra(
                "com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME", "Radio28405_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Repeats every 1000 ms while the service is playing. It posts itself on the seek bar when one
     * is cached and on the time view otherwise, and stops rescheduling once playback pauses or
     * stops. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Starts from true, so a missing TelephonyManager counts as having phone service. Only a phone
     * type of PHONE_TYPE_NONE, as on a device with no cellular radio, gives false.
     */
    private boolean hasPhoneService() {
        boolean status = true;

        TelephonyManager telephonyService =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyService != null) {
            status = (telephonyService.getPhoneType() !=
                    TelephonyManager.PHONE_TYPE_NONE);
        }

        return status;
    }

    /**
     * Non-null only while the options menu keeps its refresh item; showRefreshAction and
     * hideRefreshAction act on it.
     */
    private MenuItem refreshMenuItem;

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev137436.app221868.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev137436.app221868.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the manager's results. LOADED and EXPANDED adopt the manager's current playlist
     * with repeat OFF and the prior shuffle mode, sync it with the service and redraw. LOADED also
     * saves the list, while EXPANDED stops the spinner. NOT_LOADED starts an expansion from
     * resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev137436.app221868.Radio28405.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced. The service is updated only if it has no
                // playlist or holds the same list as the old one, so a service playing another
                // list is left alone.
                boolean updateService = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));

                RepeatMode newRepeatMode = RepeatMode.OFF;
                // Read while playlist still holds the old list, so the new list keeps the current
                // shuffle mode.
                PlaylistMode newMode = getPlaylistMode();

                Playlist newPlaylist = Radio28405_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.playlistMode = newMode;
                    syncPlaylistWithService(playlist);

                    refreshTrackList();
                    // Only the loaded path saves here; the expansion request already asked the
                    // manager to save after expanding.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.mivorio.dev137436.app221868.Radio28405.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {

                refreshPlaylistFromResources();

            } else if ("com.mivorio.dev137436.app221868.Radio28405.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean updateService = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));

                RepeatMode newRepeatMode = RepeatMode.OFF;
                PlaylistMode newMode = getPlaylistMode();

                Playlist newPlaylist = Radio28405_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.playlistMode = newMode;
                    syncPlaylistWithService(playlist);

                    refreshTrackList();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshAction();

            } else if ("com.mivorio.dev137436.app221868.Radio28405.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // do nothing

            } else if ("com.mivorio.dev137436.app221868.Radio28405.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra(
                        "com.mivorio.dev137436.app221868.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // valueOf throws IllegalArgumentException for a status name that
                    // PlaylistStatus does not define.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;
                    default:
                        // ignore it
                        break;
                    }
                }
            }
        }
    }

    // Carries the service's current track and state over to a newly loaded playlist
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Needs the service and a new playlist. If the service's list neither matches playlist nor
        // is the same list as newPlaylist, the method returns and the service keeps its own list.
        // Otherwise the current index comes from the service's index when the item there is the
        // service's current item. Failing that, newPlaylist is searched by item and then by uri.
        // The service's state is copied, and the service is given newPlaylist.
        if (audioService != null && newPlaylist != null) {
            Playlist otherPlaylist = audioService.getPlaylist();
            if (otherPlaylist != null) {
                Playlist.verify();
                // The receivers assign playlist before calling, so here it is the same object as
                // newPlaylist.
                if (!otherPlaylist.matches(playlist)) {
                    if (!otherPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int otherIndex = otherPlaylist.getCurrentIndex();
                    // Example: the service sits at index 2 but its current item is X, and X is at
                    // index 4 in the new list. The lookup by item gives 4, and indexOfUri is tried
                    // only if that gives -1.
                    if (otherIndex == -1 ||
                            !AudioItem.areSame(otherPlaylist.getItem(otherIndex),
                            audioService.getCurrentItem())) {
                        AudioItem otherItem = audioService.getCurrentItem();
                        if (otherItem != null) {
                            otherIndex = newPlaylist.indexOfItem(otherItem);
                            if (otherIndex == -1) {
                                otherIndex = newPlaylist.indexOfUri(otherItem.uri);
                            }
                        } else {
                            otherIndex = -1;
                        }
                    }
                    // An index not valid in the new list, such as -1 when nothing was found,
                    // leaves the new list's current index as it was.
                    if (newPlaylist.isValidIndex(otherIndex)) {
                        newPlaylist.setCurrentIndex(otherIndex);
                    }
                }
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Needs recyclerView. The adapter is created once, with this activity as its three listeners,
     * and later only given the new playlist. The list then scrolls to the row saved by
     * savePlaybackState, and the cache walk restarts for the new items.
     */
    private void refreshTrackList() {

        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_radio28405));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // listIndex is the first fully visible row stored on pause, or 0 if none was saved.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        startCacheStatusTask();

        // A pending autoplay starts track 0 only if the service is stopped, or is paused on a
        // different playlist.
        if (pendingAutoPlay == true && playlist != null && audioService != null) {
            boolean matches = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && matches == false)) {
                playTrack(0);
            }

            pendingAutoPlay = false;
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this playlist, so playback of another
     * list never touches these views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) return;

            if ("com.mivorio.dev137436.app221868.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev137436.app221868.extra.STATE");
                intent.getIntExtra("com.mivorio.dev137436.app221868.extra.PLAYER_TYPE", 0);

                // Throws if the STATE extra is missing or is not an AudioService.PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                // Playing refreshes time and title, shows pause and ends the blink. Preparing
                // clears progress. Paused blinks the time. Stopped resets progress and clears the
                // title unless it already reads no_track.
                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;

                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;

                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;

                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();

                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                default:
                    break;
                }

                // Every state change triggers notifyDataSetChanged, so the rows are redrawn for
                // the new state.
                RecyclerView.Adapter<?> adapter = (RecyclerView.Adapter<?>) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev137436.app221868.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is absent.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app221868.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app221868.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }

            } else if ("com.mivorio.dev137436.app221868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev137436.app221868.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. After a stop, non-empty text is blanked unless the
                // title already reads no_track, matching the Stopped case above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);

            } else if ("com.mivorio.dev137436.app221868.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev137436.app221868.broadcast.ERROR".equals(action)) {
                String messageText = intent.getStringExtra("com.mivorio.dev137436.app221868.extra.ERROR_MESSAGE");
                // Only a non-null message replaces the title.
                if (messageText != null) {
                    setTrackTitle(messageText);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Walks the list against the bound cache service, replacing a walk still running.
    private void startCacheStatusTask() {
        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
        }
        cacheStateTask = new CacheStateUpdateTask();
        // activity must be set before execute, because onPreExecute copies its playlist and
        // services.
        cacheStateTask.activity = this;
        cacheStateTask.execute();
    }


    /**
     * Walks the playlist on a background thread to bring cache entries in line with the files on
     * disk and with current playback, returning whether any entry changed. onPreExecute snapshots
     * the playlist and both services on the UI thread. onPostExecute redraws the list only when
     * something changed and the task was not cancelled.
     */
    final class CacheStateUpdateTask extends AsyncTask {

        Radio28405 activity;
        Playlist playlist;
        AudioCacheService audioCacheService;
        AudioService audioService;

        @Override
        protected final void onPreExecute() {
            // The walk works on the list and services as they are when it starts.
            playlist = activity.playlist;
            audioCacheService = activity.audioCacheService;
            audioService = activity.audioService;
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = ((Boolean) result).booleanValue();
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter<?> adapter = (RecyclerView.Adapter<?>) activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {

            boolean changed = false;

            // Without a playlist or a cache service, nothing is checked and false is returned.
            if (playlist != null && audioCacheService != null) {

                // File existence is checked only when delete-on-low-space is on, and queued
                // downloads are re-issued only when downloading is enabled.
                boolean checkCompletedFiles = CacheSettings.isDeleteOnLowSpace();
                boolean restoreUnpausedQueuedFiles = CacheSettings.isDownloadEnabled();

                if (audioService != null) {

                    boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When another list is playing, the current item is AudioItem.empty(), so no
                    // row counts as the playing one.
                    AudioItem currentItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int size = playlist.size();
                    // isCancelled is tested on each pass, so cancelling stops the walk between
                    // items.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {

                            String uri = item.uri;

                            boolean sameItem = item.isSameAs(currentItem);

                            if (audioCacheService.hasItem(uri)) {

                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.completed) {

                                    // When file verification is off, exists stays true. The
                                    // completed entry is then kept as it is.
                                    boolean exists = !checkCompletedFiles;
                                    if (checkCompletedFiles) {
                                        if (audioCacheService != null && uri != null && uri.length() > 0) {
                                            File audioFile = new File(audioCacheService.getFilePath(uri));
                                            exists = audioFile.exists();
                                        }
                                    }

                                    if (!exists) {
                                        audioCacheService.setCompleted(uri, false);
                                        changed = true;
                                    }
                                }

                                CacheState state = cacheItem.state;

                                // A queued entry is restarted with download(uri, false, false),
                                // the same call the non-autoplay context-menu download makes. This
                                // happens only for downloadable, non-live items.
                                if (restoreUnpausedQueuedFiles && state == CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        audioCacheService.download(item.uri, false, false);
                                    }

                                } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                                    // An entry still marked playing or streaming that is not the
                                    // current item of this playlist's playback is set to STOPPED.
                                    if (!playingThisPlaylist || !sameItem) {
                                        audioCacheService.setStatus(uri, CacheState.STOPPED);
                                        changed = true;
                                    }
                                }

                            }

                            // The current item's entry is set from the service whether or not it
                            // had a cache entry: STREAMING or PLAYING while playing, PAUSED while
                            // paused. A stopped service leaves it unchanged. Example: streaming
                            // the third row gives STREAMING there, and any other row still marked
                            // PLAYING becomes STOPPED.
                            if (playingThisPlaylist && sameItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        audioCacheService.setStatus(uri, CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }

                } else {

                    // Without an audio service, only the completed-file check runs; playing and
                    // queued states are left as they are.
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {

                            String uri = item.uri;

                            if (audioCacheService.hasItem(uri)) {

                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.completed) {

                                    boolean exists = !checkCompletedFiles;
                                    if (checkCompletedFiles) {
                                        if (audioCacheService != null && uri != null && uri.length() > 0) {
                                            File audioFile = new File(audioCacheService.getFilePath(uri));
                                            exists = audioFile.exists();
                                        }
                                    }

                                    if (!exists) {
                                        audioCacheService.setCompleted(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the row's menu: the group id names the action and the item id carries the row index.
     * Track info appears only when the row has an item. Ringtone needs ringtoneAllowed and a phone
     * radio, while notification, alarm and share each need their own flag.
     */
    @Override
    public final void onContextMenuCreated(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneAllowed == true && hasPhoneService() == true) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed == true) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed == true) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            // Add share item
            if (this.shareAllowed == true) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The group id selects the action and the item id carries the playlist index, as set up in
     * onContextMenuCreated. On Android M and later, writing system settings must be granted before
     * the storage permission is checked.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        // An item id of -1 carries no row index and goes straight to the superclass.
        if (index != -1) {
            boolean handled = true;

            switch (item.getGroupId()) {
            case 1:
                if (ringtoneAllowed == true) {
                    // Without the write-settings right, the chain starts at
                    // checkWriteSettingsPermission. That path returns through onActivityResult to
                    // checkStoragePermission with the same code and row.
                    if (canWriteSystemSettings()) {
                        checkStoragePermission(1, index);
                    } else {
                        checkWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (notificationAllowed == true) {
                    if (canWriteSystemSettings()) {
                        checkStoragePermission(2, index);
                    } else {
                        checkWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (alarmAllowed == true) {
                    if (canWriteSystemSettings()) {
                        checkStoragePermission(3, index);
                    } else {
                        checkWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4:
                if (shareAllowed == true) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {

                            // buildNowPlayingText formats through listening_to; should its result
                            // be empty, the accent colour's label is used instead.
                            String message = buildNowPlayingText(selectedItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        ColorUtils.getLabel(this, accentColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        selectedItem.type.isLive();
                        // The item is stored before showDialog, because onPrepareDialog for the
                        // progress dialog reads pendingTrackItem to start the fetch.
                        pendingTrackItem = selectedItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            case 11: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        // Live streams and non-downloadable items are skipped. A bound cache
                        // service downloads directly with its third argument true; otherwise a
                        // DOWNLOAD intent with AUTOPLAY true starts the service. Group 12 is the
                        // same with false.
                        if (selectedItem.isDownloadable() && !selectedItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev137436.app221868.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app221868.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev137436.app221868.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
            }
            case 12: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        if (selectedItem.isDownloadable() && !selectedItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev137436.app221868.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app221868.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev137436.app221868.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            }
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        // Cancelling needs the bound service; there is no intent path here.
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            case 14:
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: {
                // Pause and stop act only when this playlist is the service's and the row is its
                // current index, so another row's menu does not pause the playing track.
                boolean active = audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index);
                if (active) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: {
                boolean active = audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index);
                if (active) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean reset = false;

                    // If the row is the service's current track, the player is released and the
                    // saved progress is zeroed. For any other row only the progress is zeroed,
                    // which needs the cache service. The list redraws only when something was
                    // reset.
                    boolean matches = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);
                    if (matches) {
                        // Stop and reset
                        reset = true;

                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.release();

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(index), 0);
                        }

                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(index), 0);
                        reset = true;
                    }

                    if (reset == true) {
                        RecyclerView.Adapter<?> adapter = (RecyclerView.Adapter<?>) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            // A bound cache service deletes the file directly; otherwise a DELETE
                            // intent starts the service with the item's uri.
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev137436.app221868.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev137436.app221868.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default:
                handled = false;
                break;
            }

            // Unknown groups fall back to the superclass.
            if (!handled) {
                handled = super.onContextItemSelected(item);
            }

            return handled;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Registers this playlist as the manager's current one before starting SAVE, so the manager
     * works on this object. The PLAYLIST_SAVED reply is ignored by the receiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app221868.Radio28405.PlaylistManager.action.SAVE",
                null, this, Radio28405_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME", "Radio28405_playlist.json");
        Radio28405_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True from the moment a bind is requested until onStop unbinds, so onStart and playTrack do
     * not both bind.
     */
    private boolean serviceStartRequested = false;

    /**
     * These flags gate the context-menu entries and their actions; each starts as false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    /**
     * When true, the share item shows as a toolbar icon; otherwise it is removed from the menu.
     */
    private boolean shareIconVisible = false;
    /**
     * Flipped on every blink tick.
     */
    private boolean blinkVisible = false;
    /**
     * Handler tied to the thread that creates the activity, the main thread, so fetch callbacks
     * can post dialog work back to it.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick toggles the time view between visible and invisible; startBlinking and
     * stopBlinking drive it.
     */
    private PeriodicTimer blinkTimer = new PeriodicTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation = -1;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio28405_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A swatchPrimaryColor of -1 means no swatch colour, and the controls keep their background.
     * applyThemeColors runs either way, and a hardcodedPrimaryColor of -1 makes it take the text
     * colour from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchPrimaryColor, int hardcodedPrimaryColor) {
        if (swatchPrimaryColor != -1) {
            toolbarSwatchColor = swatchPrimaryColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyThemeColors(hardcodedPrimaryColor);
    }

    private int toolbarSwatchColor;

    /**
     * Returns true for a non-null value that differs from the last one stored in lastBadHtml.
     */
    private boolean isNewHtml(String url) {
        return url != null && url.equals(lastBadHtml) == false;
    }

    /**
     * May be called from a fetch callback, so the dialog switch is posted to the handler. The task
     * and pending item are cleared first, so a save in the meantime no longer records a fetch in
     * progress.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next showDialog
                    // builds it again. The info dialog opens at the top, with showingTrackInfo set
                    // for the bundle.
                    removeDialog(DIALOG_PROGRESS);
                    fillTrackInfo(item, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * With non-empty stream metadata, the title gets the song title after a blank line. The
     * metadata text then lists, one per line: online or offline (a status other than 0 means
     * online), listeners, peak, maximum and bitrate. Otherwise only the item title is used.
     * Artist, album and year are always emptied, so those dialog sections hide.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        // The empty value is matched by reference, so only the object ShoutcastInfo.empty()
        // returns is treated as no metadata.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            if (shoutcastInfo.getSongTitle().length() > 0) {
                trackInfoTitle =
                            item.title +
                            newLine + newLine +
                            shoutcastInfo.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast =
                        (shoutcastInfo.status != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) +
                        newLine +

                        (getString(
                                R.string.metadata_current_listeners,
                                shoutcastInfo.currentListeners,
                                shoutcastInfo.uniqueListeners)) +
                        newLine +

                        (getString(
                                R.string.metadata_peak_listeners,
                                shoutcastInfo.peakListeners)) +
                        newLine +

                        (getString(
                                R.string.metadata_max_listeners,
                                shoutcastInfo.maxListeners)) +
                        newLine +

                        (getString(
                                R.string.metadata_bitrate,
                                shoutcastInfo.bitrate));
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Inflates the controls, wires the buttons and the list, and restores saved state. It then
     * asks the manager to load the playlist, builds it straight from resources, or, if the manager
     * is already busy, waits for the manager's broadcast.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setToolbarTitle(R.string.Radio28405_activity_title);

        // With the inflated id set to NO_ID, the inflated root keeps the id from its own layout.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(ViewStub.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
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

        // The layout must hold R.id.recycler; it is used without a null check here and in
        // playTrack.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = ColorUtils.getColor(this);
        }

        boolean restoringTrackInfo;
        if (bundle != null) {
            showingTrackInfo =
                    bundle.getBoolean("ShowingTrackInfo");

            lastBadHtml =
                    bundle.getString("LastBad7Html");
            pendingTrackItem =
                    (AudioItem) bundle.getParcelable("GettingTrackInfo");

            // A pending fetch or an open info dialog counts as restoring track info.
            restoringTrackInfo = pendingTrackItem != null ? true : showingTrackInfo;
            trackInfoTitle =
                    bundle.getString("TrackInfoTitle");
            trackInfoAlbum =
                    bundle.getString("TrackInfoAlbum");
            trackInfoArtist =
                    bundle.getString("TrackInfoArtist");
            trackInfoYear =
                    bundle.getString("TrackInfoYear");
            trackInfoShoutcast =
                    bundle.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    bundle.getString("TrackInfoDescription");
            trackInfoScrollY =
                    bundle.getInt("TrackInfoScrollY", 0);

            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning =
                    bundle.getBoolean("StartProgressWhenActionReady");

            playlistRefreshNeeded =
                    bundle.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // Auto play starts disarmed on every creation.
        pendingAutoPlay = false;

        // If the manager is idle, an expandable playlist is loaded from disk with a 24-hour
        // maximum age (86400000 ms), or with 0 while a track info dialog is shown or being
        // restored. A non-expandable playlist is built here from the four resource arrays and
        // shown at once.
        if (Radio28405_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio28405_track_types,
                    R.array.Radio28405_track_files);

            if (playlistExpandable) {
                // load from disk; if not loadable, expand from resources
                playlistRefreshNeeded = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // build from resources; we don't need to pull the playlist from storage
                PlaylistBuilder builder = new PlaylistBuilder(this);
                builder.name = "Radio28405/radio_playlist_221868_137436_28405";
                PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Radio28405_track_files,
                        R.array.Radio28405_track_titles,
                        R.array.Radio28405_track_descriptions,
                        R.array.Radio28405_track_types);
                resourceBuilder.source = PlaylistSource.AUTOMATIC;
                resourceBuilder.playlistMode = getPlaylistMode();
                resourceBuilder.repeatMode = RepeatMode.OFF;
                resourceBuilder.owner = getClass().getName();
                playlist = resourceBuilder.build();

                refreshTrackList();
            }

        } else {
            // With the manager busy, its broadcast will deliver the playlist. A fresh start still
            // works out expandability, and the spinner shows if an expansion is under way.
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio28405_track_types,
                        R.array.Radio28405_track_files);
                playlistRefreshNeeded = playlistExpandable;
            }
            if (Radio28405_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * A value of -1 means the primary colour is read as the toolbar theme's text colour, keeping
     * the old value if no theme is found; any other value is used directly. The secondary colour
     * is the theme's highlight for that primary, or the primary itself. The play, pause and stop
     * icons and the title and time texts are tinted with the primary.
     */
    private void applyThemeColors(int newPrimaryColor) {
        if (newPrimaryColor == -1) {
            int themeId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.loadTheme(this, themeId));
            }
        } else {
            this.primaryColor = newPrimaryColor;
        }

        // get the secondary color
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getHighlightColor(ThemeUtils.loadTheme(this, themeId), primaryColor);
        }

        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            // SRC_IN keeps the icon's shape and replaces its colour.
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        button = (ImageView) findViewById(R.id.stop);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Mirrors the keys read in onCreate. The pending item is written only when non-null, so a
     * restore reads null otherwise. While the info dialog is showing, the scroll offset is read
     * live from its scroll view.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo == true) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        bundle.putBoolean("NeedRefreshAction", playlistRefreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * The managed dialog API calls this once per id until removeDialog, and calls onPrepareDialog
     * before every show, so the fetch starts in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;
        switch (id) {
        case DIALOG_PROGRESS:
            final ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling the progress dialog cancels the running fetch and forgets the item; with
            // no task, nothing happens.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(DIALOG_PROGRESS);
                    }
                }
            });
            break;

        case DIALOG_TRACK_INFO:
            // The view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll offset.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Both OK and cancel clear the flag, so the bundle no longer records
                            // the dialog as showing.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        boolean present;
        switch (id) {
        case DIALOG_PROGRESS:
            // For live items, a uri different from lastBadHtml gets a MetadataTask, and a matching
            // uri shows empty metadata at once. For other items, assets get an AssetInfoTask on a
            // descriptor from the assets folder, and the rest get an HttpMetadataTask on the uri.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLive()) {
                    boolean realHtml = isNewHtml(item.uri);
                    if (realHtml) {
                        pendingTrackItem = item;
                        MetadataTask metadataTask = new MetadataTask(new Radio28405_TrackInfoResultListener(this, item));
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});

                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }

                } else {
                    pendingTrackItem = item;
                    TrackInfoListener callback = new Radio28405_TrackInfoLoadedListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String name = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder is prefixed: folder sounds with uri
                            // a.mp3 opens sounds/a.mp3.
                            if (folder != null && !"".equals(folder)) {
                                name = folder + "/" + name;
                            }
                            AssetFileDescriptor descriptor = getAssets().openFd(name);
                            assetTask.execute(new AssetFileDescriptor[]{descriptor});

                        } catch (IOException exc) {
                            exc.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Radio28405_ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        HttpMetadataTask task = new HttpMetadataTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});

                    }
                }

            } else {
                // With no pending item, an error runnable is posted instead of a fetch.
                if (handler != null) {
                    handler.post(new Radio28405_TrackInfoErrorRunnable(this));
                }
            }
            break;

        case DIALOG_TRACK_INFO:
            // Filled only while showingTrackInfo is set. The title falls back to
            // track_has_no_title. Each of artist, album, year, stream metadata and description
            // shows its heading, separator line and text together only when the text is non-empty;
            // otherwise all three are GONE.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View heading;
                View line;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                present = trackInfoArtist != null && trackInfoArtist.length() > 0;
                if (present) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                present = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                if (present) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                present = trackInfoYear != null && trackInfoYear.length() > 0;
                if (present) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                present = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
                if (present) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                present = trackInfoDescription != null && trackInfoDescription.length() > 0;
                if (present) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after layout, when the scroll view has
                        // content to scroll. It restores trackInfoScrollY, which is 0 for a fresh
                        // dialog.
                        final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            scroller.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Binds the audio service with START and player type 3 unless a bind is already in place or
     * requested, binds the cache service, and registers the three receivers. It then refreshes the
     * playback controls.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (audioServiceBound == false && serviceStartRequested == false) {
            serviceStartRequested = true;
            Intent intent = new Intent("com.mivorio.dev137436.app221868.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app221868.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioCacheServiceBound == false) {
            bindService(new Intent(this, AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // setup and register any Receivers to catch broadcasts
        if (audioServiceReceiver == null) {
            // Each receiver is created and registered once here, and unregistered and nulled in
            // onStop, so registrations stay paired.
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev137436.app221868.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app221868.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app221868.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app221868.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app221868.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev137436.app221868.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app221868.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev137436.app221868.Radio28405.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app221868.Radio28405.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app221868.Radio28405.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app221868.Radio28405.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app221868.Radio28405.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the scroll row and playback state on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        configChanging = false;
    }

    /**
     * Codes 1 to 3 come from checkStoragePermission. Only a first result of PERMISSION_GRANTED
     * sets the sound, using the stored row. The pending fields are cleared for every code, granted
     * or not.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
        case 1: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingPermPosition, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }

        case 2: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingPermPosition, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }

        case 3: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingPermPosition, RingtoneManager.TYPE_ALARM);
            }
            break;
        }

        default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        }

        pendingPermRequest = -1;
        pendingPermPosition = -1;
    }

    /**
     * Only expandable playlists are rechecked. An EXPANDED status triggers a fresh expansion from
     * resources, SAVED reloads from disk with a 24-hour maximum age, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio28405_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylistFromResources();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache walk, unbinds both services, unregisters the receivers, and drops the
     * cached views and the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable &&
                !Radio28405_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // unbind from the service
        if (audioServiceBound == true) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            // Clearing serviceStartRequested lets the next onStart bind again.
            serviceStartRequested = false;
        }
        if (audioCacheServiceBound == true) {
            unbindService(audioCacheServiceConnection);
            audioCacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The activity is about to be recreated for a configuration change
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels any fetch still running, stops the blink timer and drops the service reference.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();

        // cancel any pending track info request
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;
    }

    /**
     * The share item becomes an always-shown action with an icon when shareIconVisible is set;
     * otherwise it is removed. The refresh item stays only while playlistRefreshNeeded, and a
     * spinner requested earlier starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareIconVisible == true) {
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

        if (playlistRefreshNeeded == true) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning == true) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it records the
     * request in refreshSpinning so onCreateOptionsMenu starts the spinner later.
     */
    private void showRefreshAction() {

        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the action view if present and always clears the pending request.
     */
    private void hideRefreshAction() {

        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        refreshSpinning = false;
    }

    /**
     * Stores, in the activity's own preferences, the first fully visible row (0 when none is fully
     * visible). With a playlist it also stores the playlist's state name and current index. These
     * preferences are separate from the named file used for the repeat and playlist modes.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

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
     * True only when both exist and the service's playlist is the same list; most UI updates
     * depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
        // From an active service, the text is listening_to with the title (unless the title is
        // empty or no_track), plus the uri for URL items. Without one it comes from the playlist's
        // current item, and failing both it is the accent colour label.
        case R.id.share: {
            String message = "";
            if (audioService != null && audioService.isActive()) {
                String title = audioService.getTrackTitle();
                if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isUrl()) {
                    if (message.length() > 0) {
                        message = message + " ";
                    }
                    message = message + currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                message = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (message.length() == 0) {
                message = getString(R.string.listening_to,
                        ColorUtils.getLabel(this, accentColor));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(intent);
            handled = true;
            break;
        }
        // Shuffle items report unhandled, so the superclass also sees them after the mode is set.
        case R.id.shuffle_mode_on: {
            setPlaylistMode(PlaylistMode.SHUFFLE, null);
            handled = false;
            break;
        }
        case R.id.shuffle_mode_off: {
            setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
            handled = false;
            break;
        }
        // Repeat items are handled, and the service and preferences updated through setRepeatMode,
        // only when a playlist exists.
        case R.id.repeat_mode_off: {
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            } else {
                handled = false;
            }
            break;
        }
        case R.id.repeat_mode_single: {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            } else {
                handled = false;
            }
            break;
        }
        case R.id.repeat_mode_all: {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            } else {
                handled = false;
            }
            break;
        }
        case R.id.goto_current_track: {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        }
        case R.id.refresh: {
            // Saves the scroll row before expansion replaces the list, so refreshTrackList can
            // return to it.
            savePlaybackState();
            refreshPlaylistFromResources();

            getAnalyticsEventName();
            getActivityTitleForAnalytics();

            handled = true;
            break;
        }
        case R.id.stop: {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
            break;
        }
        default: {
            handled = false;
            break;
        }
        }

        if (handled == false) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Routes control clicks. Play gives the service this playlist and starts its current index, or
     * index 0 without a playlist. Previous and next go to the service when it plays this list;
     * otherwise they move the selection locally and redraw.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev137436.app221868.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev137436.app221868.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }

            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }

            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter<?> adapter = (RecyclerView.Adapter<?>) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(AdvanceType.MANUAL);
                    RecyclerView.Adapter<?> adapter = (RecyclerView.Adapter<?>) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
                if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no
                // playlist, the cycle starts from OFF.
                RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
                switch (repeatMode) {
                case OFF: {
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
                }
            }
        }
    }

    /**
     * The result code is not used; the right is checked again directly. If granted, the saved
     * request continues to the storage check; if not, the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
            if (canWriteSystemSettings()) {
                if (pendingPermRequest != -1 && pendingPermPosition != -1) {
                    checkStoragePermission(pendingPermRequest, pendingPermPosition);
                }
            } else {
                pendingPermRequest = -1;
                pendingPermPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before Android M there is no separate grant to check, so the method returns true.
     */
    private boolean canWriteSystemSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Stores the code and row, then asks in a confirm dialog before opening the system
     * write-settings screen for this package with startActivityForResult. Declining or cancelling
     * clears the pending fields.
     */
    private void checkWriteSettingsPermission(int requestCode, final int position) {
        pendingPermRequest = requestCode;
        pendingPermPosition = position;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {

                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev137436.app221868"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingPermRequest = -1;
                        pendingPermPosition = -1;
                        break;
                    }

                    default: {
                        pendingPermRequest = -1;
                        pendingPermPosition = -1;
                        break;
                    }
                    }
                }
            };

        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermRequest = -1;
                    pendingPermPosition = -1;
                }
            };

        showConfirmDialog(message, listener, cancelListener);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Ids for the managed dialogs built in onCreateDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

}
