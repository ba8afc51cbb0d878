/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, while
 * a bound AudioCacheService tracks downloads for the same tracks. The playlist is built directly
 * from resource arrays, or, when those arrays mark it expandable, loaded or expanded by
 * Radio28411_PlaylistManager, whose broadcasts PlaylistManagerReceiver turns into a new playlist
 * that applyServicePlaylist hands to the audio service. AudioServiceReceiver and a one-second
 * progressUpdater keep the title, elapsed time, seek bar and play/pause buttons in step with the
 * service, and CacheUpdateTask walks the list on a background thread to bring cache entries in
 * line with files and playback. Both services are bound and the receivers registered in onStart,
 * then released in onStop. A per-row context menu leads to track info dialogs, downloads and
 * ringtone setting, the last gated behind write-settings and storage permission steps.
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
 * Besides the control-button click listener, it receives PlaylistAdapter's row-tap and
 * context-menu-creation callbacks, so the adapter reports user actions back to this activity.
 */
public class Radio28411 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    
    /**
     * -1 means not yet resolved; onCreate fills it from ColorUtils.getColor, and the share code
     * uses its label as the fallback text when no track text exists.
     */
    int accentColor = -1;
    /**
     * Holds a PERMISSION_FOR_* code while a ringtone request waits on a permission dialog, the
     * write-settings screen or the storage permission result; -1 means no request is pending.
     */
    private int pendingMediaType = -1;
    /**
     * Playlist index of the row waiting for the ringtone request above; reset to -1 together with
     * pendingMediaType whenever the request finishes or is dropped.
     */
    private int pendingTrackIndex = -1;
    
    
    /**
     * Background walk over the playlist that marks cached files that have vanished as incomplete,
     * starts queued downloads and mirrors the service's play state into the cache entries. It
     * returns a Boolean telling whether anything changed, and onPostExecute redraws the list only
     * in that case. The activity field must be set before execute, because onPreExecute reads the
     * playlist and services from it.
     */
    final class CacheUpdateTask extends AsyncTask {
        Radio28411 activity;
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

        /**
         * Runs off the UI thread. With an audio service it performs the full reconciliation;
         * without one it only checks completed entries against their files. An absent playlist or
         * cache service leaves the result false.
         */
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (playlist != null && audioCacheService != null) {
                // Both settings are read once per walk, so a change made while the walk runs takes
                // effect on the next walk.
                boolean deleteOnLowSpace = CacheSettings.isDeleteOnLowSpace();
                boolean autoDownload = CacheSettings.isDownloadEnabled();
                if (audioService != null) {
                    // When the service is playing some other playlist, an empty item stands in for
                    // the current one, and the state-mirroring block further down is skipped
                    // because it also requires playingThis.
                    boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem current = playingThis ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // isCancelled is checked on every pass, so cancel(true) from onStop or from
                    // startCacheTask ends the walk between tracks rather than after the whole
                    // list.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            boolean isPlayingTrack = track.isSameAs(current);
                            // Tracks unknown to the cache are not looked up here, but they can
                            // still have their state set below when they are the service's current
                            // track.
                            if (audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = audioCacheService.getItem(url);
                                // A completed entry counts as stale when its file is missing. When
                                // deleteOnLowSpace is false the file is not checked and the entry
                                // is kept as it is.
                                if (cacheItem.completed) {
                                    boolean file_exists = !deleteOnLowSpace;
                                    if (deleteOnLowSpace) {
                                        file_exists = activity.fileExists(url);
                                    }
                                    if (!file_exists) {
                                        // No file seems to indicate it has been deleted.
                                        // Update the status in cache so that user can see that.
                                        audioCacheService.setCompleted(url, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start a download only when automatic download is
                                // on, and live or non-downloadable tracks are left queued.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLive()) {
                                        audioCacheService.download(track.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark left on a track that is no
                                    // longer the service's current one in this playlist is reset
                                    // to STOPPED. Example: the service moves from track 2 to track
                                    // 3; track 2 still reads PLAYING and becomes STOPPED here, and
                                    // track 3 is then set by the block below.
                                    if (!playingThis || !isPlayingTrack) {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's entry copies the service: STREAMING while
                            // playing from a stream, PLAYING while playing otherwise, PAUSED when
                            // paused, and nothing when stopped. changed is set even when the entry
                            // already held that state, so the list is redrawn after every walk
                            // while the service plays or pauses this playlist.
                            if (playingThis && isPlayingTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the missing-file check runs; play states
                    // are left as they are.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            if (audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = audioCacheService.getItem(url);
                                if (cacheItem.completed) {
                                    boolean file_exists = !deleteOnLowSpace;
                                    if (deleteOnLowSpace) {
                                        file_exists = activity.fileExists(url);
                                    }
                                    if (!file_exists) {
                                        audioCacheService.setCompleted(url, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Boxed so onPostExecute can unpack it from the raw Object result.
            return new Boolean(changed);
        }

        /**
         * Runs on the UI thread after the walk; the redraw is skipped when the task was cancelled,
         * when nothing changed, or when the list view is not there.
         */
        protected final void onPostExecute(Object res) {
            Boolean changed = (Boolean) res;
            if (!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Builds share text for one item as "title (album, artist, year)" followed by the uri for URL
     * items, wrapped in R.string.listening_to. Example: title "Song", album empty, artist "Band",
     * year "1999", not a URL gives "Song (Band, 1999)". A null item wraps an empty string.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String songTitle = "";
        if (audioItem != null) {
            songTitle = audioItem.title;
            // With no title, the uri is used as it is and album, artist, year and the URL suffix
            // are not added.
            if (songTitle == null || songTitle.length() <= 0) {
                songTitle = (audioItem.uri != null && audioItem.uri.length() > 0) ? audioItem.uri : "";
            } else {
                String album = audioItem.album != null ? audioItem.album : "";
                String artist = audioItem.artist != null ? audioItem.artist : "";
                String year = audioItem.year != null ? audioItem.year : "";
                boolean have_album = album.length() > 0;
                boolean have_artist = artist.length() > 0;
                boolean have_year = year.length() > 0;
                // Missing parts are left out with their separators, so an item with only a year
                // gives "Song (1999)" and one with no extras gives no parentheses at all.
                if (have_album || have_artist || have_year) {
                    songTitle += " (";
                    if (have_album) {
                        songTitle += album;
                        if (have_artist) {
                            songTitle += ", " + artist;
                        }
                        if (have_year) {
                            songTitle += ", " + year;
                        }
                    } else if (have_artist) {
                        songTitle += artist;
                        if (have_year) {
                            songTitle += ", " + year;
                        }
                    } else if (have_year) {
                        songTitle += year;
                    }
                    songTitle += ")";
                }
                // URL items get their address appended after a space so the shared text carries a
                // link.
                if (audioItem.isUrl()) {
                    if (songTitle.length() > 0) {
                        songTitle += " ";
                    }
                    songTitle += audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, songTitle);
    }

    /**
     * Turns audio service broadcasts into UI updates for the title, time text, seek bar, buttons
     * and blinking time display.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this activity's playlist, so
            // another playlist's playback does not change this screen.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev137436.app221868.broadcast.STATE_CHANGED".equals(action)) {
                // The extra must name a PlaybackState constant; Enum.valueOf throws for a missing
                // or unknown name.
                String stateName = intent.getStringExtra("com.mivorio.dev137436.app221868.extra.STATE");
                intent.getIntExtra("com.mivorio.dev137436.app221868.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Paused shows the play button and starts the blinker, which flashes the
                    // elapsed time until a later state stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // The seek bar reference is looked up again here because onStop clears it.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        // Stopping the blinker could leave the time view hidden mid-flash, so it
                        // is made visible explicitly.
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // "No track" is displayed as title and is not overwritten when stopping.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the service's title and the pause button and resets the time
                    // to zero before playback starts.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        // updateNowPlayingUi also schedules progressUpdater while the service is
                        // playing, which then keeps the time moving.
                        updateNowPlayingUi();

                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Redrawn after every state change so row indicators follow the service.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev137436.app221868.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    // The position extra defaults to 0 when absent, which shows "0:00".
                    int position = intent.getIntExtra("com.mivorio.dev137436.app221868.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev137436.app221868.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev137436.app221868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows the "no track" string. While the service is
                // stopped, a title other than "no track" is cleared instead of replaced.
                String songTitle = intent.getStringExtra("com.mivorio.dev137436.app221868.extra.NOW_PLAYING_TEXT");
                if (songTitle == null || songTitle.length() == 0) {
                    songTitle = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        // "No track" is displayed as title and is not overwritten when stopping.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            songTitle = "";
                        }
                    }
                }
                setTrackTitle(songTitle);
            } else if ("com.mivorio.dev137436.app221868.broadcast.ERROR".equals(action)) {
                // A missing error message leaves the title unchanged.
                String message = intent.getStringExtra("com.mivorio.dev137436.app221868.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app221868.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev137436.app221868.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    
    /**
     * Applies playlist manager results: replaces the playlist after a load or expand, falls back
     * to expanding when no saved playlist could be loaded, and stops the refresh spinner when
     * expanding ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app221868.Radio28411.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // needUpdate is computed while the old playlist is still assigned, so it asks
                // whether the service has no playlist or holds the same one as before the swap.
                boolean needUpdate = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Loaded playlists start with repeat off; the shuffle mode is read before the
                // swap, so the old playlist's mode, or the service's, or SEQUENTIAL, carries over.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist pp = Radio28411_PlaylistManager.getCurrentPlaylist();
                if (pp != null) {
                    playlist = pp;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;

                    // Copies the service's position and state into the new instance before the
                    // list, the saved file and the service see it.
                    applyServicePlaylist(playlist);

                    refreshList();
                    savePlaylist();
                    if (needUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // After the swap the now-playing area is refreshed, and the blinker restarts
                    // when the service is paused on this playlist.
                    updateNowPlayingUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app221868.Radio28411.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was usable, so the list is rebuilt from the resource arrays;
                // that also starts the refresh spinner.
                reloadPlaylist();
            } else if ("com.mivorio.dev137436.app221868.Radio28411.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, except the file is not saved here, because reloadPlaylist
                // asks the manager to save after expanding.
                boolean needUpdate = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist pp = Radio28411_PlaylistManager.getCurrentPlaylist();
                if (pp != null) {
                    playlist = pp;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;

                    applyServicePlaylist(playlist);

                    refreshList();
                    if (needUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops whether or not the manager supplied a playlist.
                stopRefreshSpin();
            } else if ("com.mivorio.dev137436.app221868.Radio28411.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // has an effect, ending the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Carries the service's current track and play state over to a newly loaded version of this
     * playlist and then gives the new version to the service. If the service holds a different
     * playlist that does not match the old one, it returns early and the service keeps its own
     * playlist.
     */
    private void applyServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // Check service playlist and current position, and apply it to the new version of this playlist.
            Playlist pl = audioService.getPlaylist();
            if (pl != null) {
                Playlist.verify();
                // Playlist.verify() is called before the match check, so it runs even when the
                // positions end up not being copied.
                if (!pl.matches(playlist)) {
                    if (!pl.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Same playlist. Keep the same position, if possible.
                    int pos = pl.getCurrentIndex();
                    if (pos == -1 || !AudioItem.areSame(pl.getItem(pos), audioService.getCurrentItem())) {
                        // No position or seems to be wrong position, search for current item.
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            pos = newPlaylist.indexOfItem(item);
                            if (pos == -1) {
                                pos = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            pos = -1;
                        }
                    }
                    // An index of -1 or one past the new list's end is not applied, leaving the
                    // new playlist's own index.
                    if (newPlaylist.isValidIndex(pos)) {
                        newPlaylist.setCurrentIndex(pos);
                    }
                }
                newPlaylist.state = audioService.getState();
            }
            // Also reached when the service has no playlist yet, in which case the new one is
            // handed over without any position copied.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Asks the manager service to read the saved JSON playlist if it is no older than
     * maxAgeMillis; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     * onCreate passes 0 while track info is showing or pending and 86400000, which is 24 hours,
     * otherwise.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev137436.app221868.Radio28411.PlaylistManager.action.LOAD", null, this, Radio28411_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME", "Radio28411_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Publishes an empty playlist shell through the manager's static setter, then asks the manager
     * to expand it from four resource arrays and save the result; the outcome comes back as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void reloadPlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app221868.Radio28411.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio28411_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio28411/radio_playlist_221868_137436_28411";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.playlistMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.owner = getClass().getName();
        // The shell is built without tracks; the track data travels to the manager as the resource
        // array ids below.
        Radio28411_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILES_RES_ID", R.array.Radio28411_track_files);
        intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio28411_track_titles);
        intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio28411_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio28411_track_types);
        intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME", "Radio28411_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // If the options menu is not built yet, the spin is deferred through progressPending.
        startRefreshSpin();
    }

    /**
     * The intent carries only the file name; the playlist itself reaches the manager through the
     * static setter, which must be called before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app221868.Radio28411.PlaylistManager.action.SAVE", null, this, Radio28411_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME", "Radio28411_playlist.json");
        Radio28411_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private static MivorioActivity.ActivityParentChecker sParentChecker = new MivorioActivity.ActivityParentChecker();
    private static boolean sAutoplayAllowed = true;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Set in cacheServiceConnection and cleared in onStop or on disconnect; onStart binds the
     * cache service only while it is false.
     */
    private boolean       cacheBound;
    private CacheUpdateTask cacheTask;
    /**
     * serviceBound becomes true when the connection arrives; serviceBinding marks a bind already
     * in flight so onStart does not bind a second time.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private TextView trackTitleView;
    private TextView currentTimeView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private MenuItem    refreshMenuItem;
    private SeekBar seekBar;

    /**
     * Decides whether the refresh menu item stays in the menu; saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a spinner start requested before the refresh menu item existed;
     * onCreateOptionsMenu starts it once the item is there.
     */
    private boolean progressPending;

    private Playlist playlist;
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean isRetaining;
    private PlaylistCache cacheSession;
    private PlayerMode streamMode = PlayerMode.STREAM;

    private Toast toast = null;
    private int toolbarColor;
    private int toolbarColorOverride = -1 & 0xDFFFFFFF;
    private int resolvedToolbarColor = toolbarColorOverride;

    /**
     * Mirror of the displayed title, kept even when the view is missing, saved in instance state
     * and compared against the "no track" string.
     */
    private String statusText;

    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareMenuEnabled = false;
    /**
     * Flipped on every blinker tick, alternating the time view between visible and invisible.
     */
    private boolean timeBlinkOn = false;
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    // Toggles the visibility of the elapsed time view while paused.
    private PeriodicTimer blinker = new PeriodicTimer(new Runnable() {
        @Override
        public final void run() {
            // The blinker starts when playback pauses and is stopped on Preparing, Playing and
            // Stopped, where the view is also made visible so it is not left hidden.
            if (currentTimeView != null) {
                if (timeBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    @Override
    public String[] getParentClassNamesArray() {
        // The base activity reads these class names from resources.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 means no color came through, so the controls bar keeps its current
        // background; the text color is applied either way.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    /**
     * Settles the text color for the controls: an explicit color is used as given, while -1 takes
     * the toolbar theme's text color, or keeps the previous value when the theme has none. The
     * play, pause and stop icons are tinted with it and the title and time text drawn in it.
     */
    private void applyToolbarColor(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarColorOverride = ThemeUtils.getTextColor(ThemeUtils.loadTheme(this, toolbarTheme));
            }
        } else {
            toolbarColorOverride = textColor;
        }
        resolvedToolbarColor = toolbarColorOverride;
        // resolvedToolbarColor becomes the theme's highlight color for that text color when a
        // toolbar theme exists, and equals the text color otherwise.
        int toolbarTheme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            resolvedToolbarColor = ThemeUtils.getHighlightColor(ThemeUtils.loadTheme(this, toolbarTheme), toolbarColorOverride);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(toolbarColorOverride, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(toolbarColorOverride, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(toolbarColorOverride);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(toolbarColorOverride);
        }
        ImageView stop = (ImageView)findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(toolbarColorOverride, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Inflates the controls, wires the buttons, restores saved state, then gets a playlist in one
     * of three ways: wait for a manager request already running, load the saved file, or build the
     * list directly from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio28411_activity_title);

        boolean trackInfoPending = false;

        // The controls layout is inflated first because the play, pause and stop buttons looked up
        // next live in it.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking a
            // new one.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        playlistView = (RecyclerView) findViewById(R.id.recycler);

        playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(this.layoutManager);

        if (accentColor == -1) {
            accentColor = ColorUtils.getColor(this);
        }

        // Restore saved config data
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup in progress at recreation makes the playlist load below use a max age of 0.
            trackInfoPending = pendingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        autoPlayPending = false;

        // A manager request already running, as after a rotation, is not started again; on a fresh
        // start only the flags are set, and the spinner is shown only while expanding.
        if (Radio28411_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio28411_track_types, R.array.Radio28411_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio28411_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        } else {
            // Expandable playlists are loaded from the saved file; others are built at once from
            // the four resource arrays and shown.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio28411_track_types, R.array.Radio28411_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || trackInfoPending ? 0L : 86400000L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio28411/radio_playlist_221868_137436_28411";
                builder = builder.addTracks(this,
                        R.array.Radio28411_track_files, R.array.Radio28411_track_titles,
                        R.array.Radio28411_track_descriptions, R.array.Radio28411_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.playlistMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.owner = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // The display rotation is recorded at creation.
            displayRotation = display.getRotation();
        }

        // Applies theme colors with -1 before any swatch arrives.
        applyToolbarColor(-1);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to the activity an expandable playlist is resynchronised from the manager's
        // status: EXPANDED triggers a fresh expand, SAVED a load with the 24-hour age, and other
        // statuses do nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio28411_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                reloadPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the track info dialog's contents, the status text and the menu flags so onCreate can
     * rebuild the screen.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live view only while the dialog is showing;
        // otherwise the key is not written and onCreate reads its default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressPending);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears it
        // again.
        isRetaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Save data
        savePreferences();

        isRetaining = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The default play mode is reread on each start, so a preference change made elsewhere
        // applies on return.
        streamMode = PodcastPreferences.getDefaultPlayMode(this);
        // Binding uses the START action with player type 3; the two flags keep a pending or
        // finished bind from being repeated.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev137436.app221868.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app221868.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null, and onStop nulls
        // the fields, so a start-stop cycle registers each receiver exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app221868.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app221868.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app221868.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app221868.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app221868.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app221868.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev137436.app221868.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app221868.Radio28411.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev137436.app221868.Radio28411.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev137436.app221868.Radio28411.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev137436.app221868.Radio28411.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev137436.app221868.Radio28411.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }

        updateNowPlayingUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable) {
            if (!Radio28411_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancels the cache walk so it does not run against services that are unbound next.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Clearing the title view makes the next updateNowPlayingUi take the title from the
        // service, since it sets the title only when this reference is null.
        this.trackTitleView = null;
        this.seekBar = null;

        stopRefreshSpin();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the blinker, cancels a running track info lookup and drops the service reference
        // so nothing outlives the activity.
        if (blinker != null) {
            blinker.stop();
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is shown as an icon when sharing is enabled and removed from the menu
        // otherwise.
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only for expandable playlists; a spin requested earlier through
        // progressPending starts now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshSpin();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                // Share text comes from the service while it is active, otherwise from the
                // playlist's current item, and falls back to the accent color's label when both
                // give nothing.
                String shareContent = "";

                if (audioService != null && audioService.isActive()) {
                    String songTitle = audioService.getNowPlayingText();
                    if (songTitle != null && songTitle.length() > 0) {
                        // The "no track" placeholder is not shared as a title. Example: text
                        // "Song" and a URL item give "listening to Song" plus a space and the uri,
                        // in the wording of R.string.listening_to.
                        if (!songTitle.equals(getString(R.string.no_track))) {
                            shareContent = getString(R.string.listening_to, songTitle);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isUrl()) {
                        if (shareContent.length() > 0) {
                            shareContent += " ";
                        }
                        shareContent += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareContent = getNowPlayingText(playlist.getCurrentItem());
                }
                if (shareContent.length() == 0) {
                    shareContent = getString(R.string.listening_to, ColorUtils.getLabel(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
                handled = true;
                startActivity(shareIntent);
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt so refreshList can
                // scroll back to it.
                savePreferences();
                reloadPlaylist();

                handled = true;
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // The shuffle items leave handled false, so the base class also sees them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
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
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        // Items not handled here go to the base activity.
        return handled ? true : super.onOptionsItemSelected(item);
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // One Toast is reused, so a new message replaces the one on screen instead of queueing
            // behind it; null or empty text is ignored.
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
     * Applies the mode to both this activity's playlist and the service's, and stores its name
     * under PLAYLIST_MODE in a private preferences file. A toast appears only for a non-empty
     * message; the menu passes null.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String statusMessage) {
        if (playlist != null) {
            playlist.playlistMode = mode;
        }
        if (audioService != null) {
            Playlist pl = audioService.getPlaylist();
            if (pl != null) {
                pl.playlistMode = mode;
            }
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app221868.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (statusMessage != null) {
            if (statusMessage.length() > 0) {
                showToast(statusMessage);
            }
        }
    }

    /**
     * Pushes the repeat mode to the service and the local playlist and stores its name under
     * REPEAT_MODE; a non-empty message is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app221868.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (statusMessage != null) {
            if (statusMessage.length() > 0) {
                showToast(statusMessage);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For the track info dialog it fills the inflated view from the trackInfo* fields; for the
        // progress dialog it starts the lookup that will later open the track info dialog.
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView t = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (t != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            t.setText(trackInfoTitle);
                        } else {
                            t.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    // Each section (heading, divider line, text) is shown when its field is
                    // non-empty and hidden as a group otherwise, so empty fields leave no blank
                    // headings.
                    View heading;
                    View line;
                    TextView text;
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the text has been laid
                                // out; scrolling before layout would have nothing to scroll.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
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
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_PROGRESS:
                // Live items get a MetadataTask unless their url equals lastBadHtml, in which case
                // the dialog opens with empty info and no request. Non-live assets are read
                // through an asset file descriptor, and other items through HttpMetadataTask.
                if (pendingTrackInfoItem != null) {
                    if (pendingTrackInfoItem.type.isLive()) {
                        if (isDifferentFromLastBadHtml(pendingTrackInfoItem.uri)) {
                            final AudioItem audioItem = pendingTrackInfoItem;
                            pendingTrackInfoItem = audioItem;
                            final MetadataTask.ResultListener listener = new Radio28411_TrackInfoResultListener(this, audioItem);
                            MetadataTask metadataTask = new MetadataTask(listener);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(pendingTrackInfoItem, ShoutcastInfo.empty());
                        }
                    } else {
                        final AudioItem audioItem = pendingTrackInfoItem;
                        pendingTrackInfoItem = audioItem;
                        final TrackInfoListener listener = new TrackInfoReadyListener(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String uri = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // The playlist folder is prefixed to the asset name. Example:
                                // folder "music" and uri "a.mp3" open "music/a.mp3"; a null or
                                // empty folder opens "a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                assetInfoTask.execute(getAssets().openFd(uri));
                            } catch (IOException e) {
                                // If the asset cannot be opened, the lookup state is cleared and
                                // the dialog is opened by a posted runnable instead.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Radio28411_ShowTrackInfoRunnable(this, audioItem));
                                }
                            }
                        } else {
                            HttpMetadataTask httpMetadataTask = new HttpMetadataTask(listener);
                            trackInfoTask = httpMetadataTask;
                            httpMetadataTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else if (handler != null) {
                    // With no item to look up, an error runnable is posted.
                    handler.post(new Radio28411_TrackInfoErrorRunnable(this));
                }
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it each
                // time the dialog is shown; OK and cancel both clear showingTrackInfo.
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                Dialog trackInfoDialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return trackInfoDialog;
            }
            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task and removes the dialog,
                // so the next showDialog builds it fresh; nothing happens when no task is set.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * True only for a non-null url that differs from lastBadHtml; a null url gives false.
     */
    private boolean isDifferentFromLastBadHtml(String url) {
        if (url != null) {
            if (!url.equals(lastBadHtml)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the lookup state right away, then posts the UI work: closes the progress dialog,
     * fills the trackInfo fields and opens the track info dialog. Artist, album and year are set
     * empty, so those sections are hidden.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        pendingTrackInfoItem = null;
        trackInfoTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    // Identity comparison with ShoutcastInfo.empty() separates real metadata from
                    // the placeholder passed when the lookup was skipped.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String newline = System.getProperty("line.separator");

                        // A song title from the metadata goes below the item title after a blank
                        // line; the status, listener counts and bitrate become one line each in
                        // the extra section.
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + newline + newline + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        trackInfoShoutcast =
                                (shoutcastInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline +
                                        getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + newline +
                                        getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + newline +
                                        getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + newline +
                                        getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBadHtml(audioItem.uri);
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist to the service first, then starts it at the
                    // playlist's current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev137436.app221868.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev137436.app221868.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service while it plays this playlist; otherwise only
                // the local cursor moves and the list is redrawn.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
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
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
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
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes and confirms the change with a
                // toast.
                if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves on from the playlist's current repeat mode.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    // Taps cycle OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with a
                    // toast.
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
            }
        }
    }

    /**
     * In the context menu the item id carries the row position and the group id selects the
     * action; the switch in onContextItemSelected matches these values against the group id as
     * well.
     */
    private static final int MENUID_QUEUE_DOWNLOAD = 11;
    private static final int MENUID_QUEUE_DOWNLOAD_ONLY = 12;
    private static final int MENUID_CANCEL_DOWNLOAD = 13;
    private static final int MENUID_PLAY_NOW = 14;
    private static final int MENUID_PLAY_NEXT = 15;
    private static final int MENUID_PAUSE = 16;
    private static final int MENUID_STOP = 17;
    private static final int MENUID_RESET = 18;
    private static final int MENUID_DELETE = 19;
    private static final int MENUGROUPID_RINGTONE = 1;
    private static final int MENUGROUPID_NOTIFICATION = 2;
    private static final int MENUGROUPID_ALARM = 3;
    private static final int MENUGROUPID_SHARE = 4;
    private static final int MENUGROUPID_TRACKINFO = 6;

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onContextMenuCreated(ContextMenu menu, int position) {
        // The menu is built only for a valid row. The track info entry needs an item, and the
        // ringtone entry also needs a phone; the other entries follow their flags.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(MENUGROUPID_TRACKINFO, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (this.ringtoneEnabled && hasPhoneService()) {
                    menu.add(MENUGROUPID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (this.notificationEnabled) {
                    menu.add(MENUGROUPID_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (this.alarmEnabled) {
                    menu.add(MENUGROUPID_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(MENUGROUPID_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The row position comes from the item id; -1 goes to the base class.
        int position = menuItem.getItemId();
        if (position != -1) {
            switch (menuItem.getGroupId()) {
                case MENUGROUPID_RINGTONE:
                    // Ringtone, notification and alarm sound go first through the write-settings
                    // check and then through the storage permission, or through the settings
                    // screen when writing is not allowed.
                    if (this.ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionThenSetRingtone(PERMISSION_FOR_SET_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_FOR_SET_RINGTONE, position);
                        }
                    }
                    break;
                case MENUGROUPID_NOTIFICATION:
                    if (this.notificationEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionThenSetRingtone(PERMISSION_FOR_SET_NOTIFICATIONSOUND, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_FOR_SET_NOTIFICATIONSOUND, position);
                        }
                    }
                    break;
                case MENUGROUPID_ALARM:
                    if (this.alarmEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionThenSetRingtone(PERMISSION_FOR_SET_ALARMSOUND, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_FOR_SET_ALARMSOUND, position);
                        }
                    }
                    break;
                case MENUGROUPID_SHARE: {
                    Intent shareIntent = null;
                    if (this.shareEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String shareContent = getNowPlayingText(audioItem);
                                if (shareContent.length() == 0) {
                                    shareContent = getString(R.string.listening_to, ColorUtils.getLabel(this, accentColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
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
                }
                case MENUGROUPID_TRACKINFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLive();
                            // onPrepareDialog for the progress dialog picks up this item and
                            // starts its lookup.
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;
                case MENUID_QUEUE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Live and non-downloadable items are skipped. Without a bound cache
                        // service, the request goes as a DOWNLOAD intent with AUTOPLAY true.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev137436.app221868.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app221868.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev137436.app221868.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case MENUID_QUEUE_DOWNLOAD_ONLY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Same as above with AUTOPLAY false, passing false where the other case
                        // passes true to download.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev137436.app221868.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app221868.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev137436.app221868.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case MENUID_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case MENUID_PLAY_NOW:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case MENUID_PLAY_NEXT:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case MENUID_PAUSE:
                    // Pause and stop act only on the row that is the current track of the playlist
                    // the service is playing; other rows do nothing.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                audioService.playerType = 3;

                                audioService.setAutoStart(false);
                                Intent intent = new Intent(audioService.getPauseAction(),
                                        null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                case MENUID_STOP:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                audioService.playerType = 3;

                                audioService.setAutoStart(false);
                                Intent intent = new Intent(audioService.getStopAction(),
                                        null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                case MENUID_RESET:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        // For the current track of the playing playlist the service's player is
                        // released and its progress zeroed; for any other row only the cached
                        // progress is zeroed, which needs the cache service.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;

                            audioService.setAutoStart(false);
                            audioService.release();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(position), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case MENUID_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // The cached file is deleted through the bound service, or through a
                            // DELETE intent when the service is not bound.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev137436.app221868.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app221868.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
        } else {
            return super.onContextItemSelected(menuItem);
        }
        // Every handled group reports true, including when a check inside it did nothing.
        return true;
    }

    /**
     * Moves the playlist cursor, then, when the adapter has an item at that index and the service
     * is bound, hands the playlist to the service and starts playback at that index. The title
     * view reference is cleared so the next refresh takes the title from the service.
     */
    private void playTrack(int trackIndex) {
        AudioItem item;
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;

            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev137436.app221868.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            // If the service is not bound yet, it is bound with the same intent, and the UI
            // refresh waits for the connection callback.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    // Walks the list against the bound cache service, replacing a walk still running.
    private void startCacheTask() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        // The activity must be set before execute because onPreExecute reads from it.
        cacheTask = new CacheUpdateTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Shows the current playlist, creating the adapter on first use and swapping its playlist
     * afterwards, scrolls to the saved row, and starts a cache walk.
     */
    private void refreshList() {
        if (playlistView != null) {
            if (playlistView.getAdapter() == null) {
                playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_radio28411));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // getPreferences is this activity's own preferences file, the same one savePreferences
            // writes listIndex to.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            startCacheTask();
            if (autoPlayPending && playlist != null && audioService != null) {
                boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so autoplay fires when the service is stopped, or when
                // it is paused on another playlist.
                if (audioService.isStopped() || audioService.isPaused() && !playingThis) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio28411_activity_title);
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Takes the service from the binder's reference, marks it bound and refreshes the
            // now-playing area, restarting the blinker when paused on this playlist.
            audioService = (AudioService) ((ServiceBinder) service).reference.get();
            serviceBound = true;
            updateNowPlayingUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist pl = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes ours. If it already holds the
                // same playlist, the activity adopts the service's instance so both share one
                // index and state, and the adapter is pointed at it.
                if (pl == null || pl.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(pl)) {
                    playlist = pl;
                    audioService.playerType = 3;

                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(pl);
                    }
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only the flag is cleared; the service reference stays until onDestroy.
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The cache service is told which cache file this activity uses before the first walk
            // starts.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
            cacheBound = true;
            if (audioCacheService != null) {
                audioCacheService.selectFile("Radio28411_cache.dat");
            }
            startCacheTask();
        }

        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The disconnect clears the bound flag and the cache session.
            cacheSession = null;
        }
    };

    /**
     * True unless the telephony manager reports PHONE_TYPE_NONE; a missing manager counts as
     * having a phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        boolean hasPhone = true;
        if (tm != null) {
            int type = tm.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhone = false;
            }
        }
        return hasPhone;
    }

    /**
     * False for a null or empty url or an unbound cache service; otherwise checks the path the
     * cache service reports for the url.
     */
    private boolean fileExists(String url) {
        if (audioCacheService != null && url != null) {
            if (url.length() > 0) {
                File file = new File(audioCacheService.getFilePath(url));
                if (file.exists()) {
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * True when the service's playlist is the same as this one according to Playlist.isSameAs.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null && playlist != null) {
            if (playlist.isSameAs(audioService.getPlaylist())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing unless the service plays this playlist. The title is refreshed only when the
     * title view reference is null, a position of -1 shows "0:00", and while playing the progress
     * updater is scheduled one second out.
     */
    private void updateNowPlayingUi() {
        String text;
        int seekPosition;

        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    text = audioService.getNowPlayingText();
                    setTrackTitle(text);
                }
                seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Refreshes the seek bar and time each second and reposts itself while the service is playing;
     * when playback stops, the chain ends. Without a seek bar it posts through the time view
     * instead.
     */
    private Runnable progressUpdater = new Runnable() {
        final public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                } else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    private void setTrackTitle(String text) {
        // statusText is updated even when the view is missing, so the saved state keeps the latest
        // title.
        statusText = text;

        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    private void setTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playing and the service is playing this playlist;
        // otherwise the play button shows. Example: a paused or foreign playlist gives play
        // visible and pause gone.
        final boolean togglePlayPause = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (togglePlayPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (togglePlayPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise the request is kept
     * in progressPending for onCreateOptionsMenu.
     */
    private void startRefreshSpin() {
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            progressPending = false;
        } else {
            // The menu is not ready yet; start once it is created.
            progressPending = true;
        }
    }

    void stopRefreshSpin() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        // The flag is cleared even when there is no item, so no later menu build starts a stale
        // spin.
        progressPending = false;
    }

    /**
     * The mode comes from the playlist, then from the service, and is SEQUENTIAL when neither is
     * available.
     */
    private Playlist.PlaylistMode getShuffleMode() {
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

    private void savePreferences() {
        if (this.layoutManager != null) {
            // The first fully visible row is stored, with NO_POSITION stored as 0; the playlist's
            // state and current index are added when a playlist exists.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean canWriteSettings() {
        boolean canSet = true;
        // Before API 23 (M) there is no separate write-settings permission, so it counts as
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canSet = Settings.System.canWrite(this);
        }
        return canSet;
    }

    /**
     * Requires mounted external storage and a valid row. Live streams are refused, as is a
     * ringtone on a device without a phone; otherwise SetRingtoneService receives the item, the
     * playlist folder and the RingtoneManager type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev137436.app221868.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev137436.app221868.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev137436.app221868.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names used in the error toasts; other values
     * throw IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * These codes select the sound type and double as the request codes passed to
     * requestPermissions, which onRequestPermissionsResult switches on.
     */
    private static final int PERMISSION_FOR_SET_RINGTONE = 1;
    private static final int PERMISSION_FOR_SET_NOTIFICATIONSOUND = 2;
    private static final int PERMISSION_FOR_SET_ALARMSOUND = 3;
    /**
     * Stores the request, then continues at once if storage writing is granted, or asks for it,
     * first with an explanation dialog when the system suggests one. The result arrives in
     * onRequestPermissionsResult with the media type as request code.
     */
    private void checkPermissionThenSetRingtone(int mediaType, int listIndex) {
        pendingMediaType = mediaType;
        pendingTrackIndex = listIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio28411.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingMediaType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingMediaType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingMediaType = -1;
                                pendingTrackIndex = -1;
                                break;

                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingMediaType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, mediaType);
            }
        } else {
            switch (mediaType) {
                case PERMISSION_FOR_SET_RINGTONE:
                    setRingtone(listIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_FOR_SET_NOTIFICATIONSOUND:
                    setRingtone(listIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_FOR_SET_ALARMSOUND:
                    setRingtone(listIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // After an immediate set the pending request is cleared so a later callback cannot
            // repeat it.
            pendingMediaType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Explains the need, and OK opens the system write-settings screen for this package; the
     * return lands in onActivityResult with REQUEST_SYSTEM_SETTINGS_WRITE. Cancel, a negative
     * answer or dismissal drop the pending request.
     */
    private void requestWriteSettingsPermission(int mediaType, int listIndex) {
        pendingMediaType = mediaType;
        pendingTrackIndex = listIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev137436.app221868"));
                        startActivityForResult(intent, REQUEST_SYSTEM_SETTINGS_WRITE);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingMediaType = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingMediaType = -1;
                        pendingTrackIndex = -1;
                        break;

                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingMediaType = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(message, listener, cancelListener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_FOR_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_FOR_SET_NOTIFICATIONSOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_FOR_SET_ALARMSOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared after every result, granted or not, including codes
        // passed to the base class.
        pendingMediaType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Kept apart from the permission codes 1 to 3 so results of the two kinds cannot be confused.
     */
    private static final int REQUEST_SYSTEM_SETTINGS_WRITE = 50;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_SYSTEM_SETTINGS_WRITE:
                // On return from settings, a granted permission resumes the pending request at the
                // storage check; otherwise the request is dropped.
                if (canWriteSettings()) {
                    if (pendingMediaType != -1 && pendingTrackIndex != -1) {
                        checkPermissionThenSetRingtone(pendingMediaType, pendingTrackIndex);
                    }
                } else {
                    pendingMediaType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private static String getEventName() {
        // Lower-cases the type name and adds a suffix, giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Inflated in onCreateDialog for the track info dialog; null until that dialog is first
     * created.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog, saved while it shows and restored in
     * onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Contents of the track info dialog's sections; a null or empty value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item waiting for a metadata lookup: set from the context menu, consumed by the progress
     * dialog, cleared when the info shows, the lookup is cancelled or the asset cannot be opened,
     * and saved across recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * A live item whose url equals this value skips its metadata request; volatile makes a write
     * on one thread visible to reads on others.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    /**
     * Running lookup task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    Cancelable trackInfoTask;

    /**
     * Ids for the managed dialogs handled in onCreateDialog and onPrepareDialog.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_PROGRESS = 3;
}
