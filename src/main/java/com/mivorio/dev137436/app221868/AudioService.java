/*
 * Plays a Playlist's items one at a time through a single AudioPlayer that is created on first
 * use, reset for each later track and freed by release. Clients bind to get the service, hand it
 * their Playlist object, and send start intents whose actions onStartCommand routes to play,
 * pause, stop, previous, next, skip or rewind. playItem sets the data source and prepares
 * asynchronously, and the MediaPlayer callbacks this class implements then move the track to
 * Playing or Paused, on to the next track, or to an error that releases the player. Every state
 * change passes through setState, which copies the state onto the playlist, enables the control
 * only for a ready player and broadcasts the state with the player type and current item.
 */
package com.mivorio.dev137436.app221868;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays the items of a Playlist with the platform MediaPlayer. Clients bind it (ServiceBinder),
 * hand it their Playlist and start it with its actions; it reports by broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {
    /**
     * Receivers such as Radio28400's AudioServiceReceiver filter on these five action strings, so
     * changing one cuts that receiver off from that kind of update.
     */
    public static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev137436.app221868.broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev137436.app221868.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev137436.app221868.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev137436.app221868.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev137436.app221868.broadcast.ERROR";
    /**
     * EXTRA_STATE carries PlaybackState.name(), which receivers turn back into the enum with
     * valueOf, so renaming an enum constant breaks them.
     */
    public static final String EXTRA_STATE = "com.mivorio.dev137436.app221868.extra.STATE";
    public static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev137436.app221868.extra.PLAYER_TYPE";
    public static final String EXTRA_CURRENT_ITEM = "com.mivorio.dev137436.app221868.extra.CURRENT_ITEM";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev137436.app221868.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = "com.mivorio.dev137436.app221868.extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev137436.app221868.extra.ERROR_MESSAGE";
    public static final String EXTRA_TRACK_INDEX = "com.mivorio.dev137436.app221868.extra.TRACK_INDEX";

    private static final String NOTIFICATION_CHANNEL = "playback";
    /**
     * startForeground posts under this id plus getSourceType(), which returns 0 here, so the id
     * actually used is 1.
     */
    private static final int NOTIFICATION_ID = 1;

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    enum PlayerStatus { IDLE, READY }

    /**
     * Updated from EXTRA_PLAYER_TYPE on every bind and every play intent; an intent without the
     * extra keeps the previous value. The value goes out with every state broadcast.
     */
    public int playerType;
    PlaybackState state = PlaybackState.Stopped;
    AudioPlayer player;
    PlayerControl control;
    PlayerStatus playerStatus = PlayerStatus.IDLE;
    boolean autoStart = true;

    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private String notificationText = "";

    public String getPlayAction() {
        return "com.mivorio.dev137436.app221868.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.mivorio.dev137436.app221868.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.mivorio.dev137436.app221868.audio.action.STOP";
    }

    public String getPreviousAction() {
        return "com.mivorio.dev137436.app221868.audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return "com.mivorio.dev137436.app221868.audio.action.NEXT";
    }

    /** Skip ends the current track as if it had played through. */
    public String getSkipAction() {
        return "com.mivorio.dev137436.app221868.audio.action.SKIP";
    }

    /** Rewind takes the current track back to its start. */
    public String getRewindAction() {
        return "com.mivorio.dev137436.app221868.audio.action.REWIND";
    }

    @Override public IBinder onBind(Intent intent) {
        // Binding refreshes the player type too, so the bind intent's PLAYER_TYPE extra is in
        // place before any play intent arrives.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<AudioService>(this);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // A null intent or an unknown action does nothing. Actions are compared with the
            // getters, so a subclass that overrides a getter changes which string is answered.
            if (getPlayAction().equals(action))
                play(intent);
            else if (getPauseAction().equals(action))
                pause(true);
            else if (getStopAction().equals(action))
                stop();
            else if (getPreviousAction().equals(action))
                previous();
            else if (getNextAction().equals(action))
                next();
            else if (getSkipAction().equals(action))
                skip();
            else if (getRewindAction().equals(action))
                rewind();
        }
        // START_NOT_STICKY tells the system not to recreate the service after killing it, so
        // playback is not revived without a new command.
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        // Releasing first frees the player and drops the foreground notification before the
        // service goes away.
        release();
        super.onDestroy();
    }

    // Hooks for subclasses.
    protected void onTrackChanged(String url) {
        sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
    }

    protected void onTrackProgress(String url, long position) {
        // The position is in milliseconds and is narrowed from long to int for the extra.
        sendBroadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, (int) position));
    }

    protected void onPlaybackStopped() {
    }

    protected void onPlaybackPaused() {
    }

    /** A finished track is followed by the one the playlist's repeat and shuffle modes give. */
    protected void onPlaybackComplete() {
        // advance returns false when the repeat and shuffle modes give no next track; nothing new
        // is loaded then, and trackEnded stops the service.
        if (playlist != null && playlist.advance(Playlist.AdvanceType.AUTOMATIC)) {
            playCurrent();
        }
    }

    protected void onPlaybackSkipped() {
    }

    int getSourceType() {
        return 0;
    }

    int getPlayerType() {
        return playerType;
    }

    void refreshState() {
        // READY needs both a player and the player's own readiness report; with no player the
        // status is always IDLE.
        playerStatus = player != null && player.isReady() ? PlayerStatus.READY : PlayerStatus.IDLE;
    }

    /** Plays the TRACK_INDEX item of the playlist (its current item without one); the loaded item resumes. */
    void play(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        autoStart = true;
        if (playlist == null) {
            return;
        }
        // -1 is the value for an absent extra. An index the playlist rejects, such as 5 in a
        // three-item list, leaves its current index as it was.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            return;
        }
        // No player, nothing loaded yet, or a different item means a fresh load. The same item
        // resumes only if the player is ready; while it is still preparing, the request is
        // dropped.
        if (player == null || currentItem == null || !item.isSameAs(currentItem)) {
            playItem(item, playlist.folder);
        } else if (player.isReady()) {
            player.start();
            setState(PlaybackState.Playing);
            showState(R.string.audio_notification_playing);
        }
    }

    /** Plays the intent's URL on its own, outside the playlist. */
    void playUrl(Intent intent) {
        String url = intent.getDataString();
        if (url != null) {
            autoStart = true;
            // The item is built around the data string with Type.FILE and a null folder, and it
            // never becomes the playlist's current item.
            playItem(new AudioItem(url, "", url, "", "", "", AudioItem.Type.FILE), null);
        }
    }

    /** A pause while preparing keeps the track from starting; the notification stays only when asked. */
    void pause(boolean keepNotification) {
        autoStart = false;
        // Only a started player is paused; otherwise state and notification stay as they are,
        // although autoStart has already been cleared.
        if (player != null && player.hasState(AudioPlayer.STARTED)) {
            player.pause();
            setState(PlaybackState.Paused);
            onPlaybackPaused();
            if (keepNotification) {
                showState(R.string.audio_notification_paused);
            } else {
                stopForeground(true);
            }
        }
    }

    void pauseIfPlaying() {
        if (state == PlaybackState.Playing) {
            pause(false);
        }
    }

    void playIfPaused(Intent intent) {
        if (state == PlaybackState.Paused) {
            play(intent);
        }
    }

    void stop() {
        // release broadcasts Stopped before the now-playing text is cleared, so receivers see the
        // state change first.
        release();
        setNowPlayingText("");
        onPlaybackStopped();
        stopSelf();
    }

    void previous() {
        if (playlist != null) {
            // playCurrent always reloads the current item from its start, even when moving back
            // lands on the same track.
            playlist.moveToPrevious();
            autoStart = true;
            playCurrent();
        }
    }

    void next() {
        if (playlist != null) {
            // The result of advance is not checked; playCurrent plays whatever is now current, or
            // stops when nothing is.
            playlist.advance(Playlist.AdvanceType.MANUAL);
            autoStart = true;
            playCurrent();
        }
    }

    void skip() {
        if (player != null) {
            onPlaybackSkipped();
            // A skip takes the same path as a natural completion, so the next track depends on the
            // repeat and shuffle modes.
            trackEnded();
        }
    }

    void rewind() {
        if (control != null && control.supports(PlayerCapabilities.Action.SEEK_TO)) {
            // Seeking to 0 leads to onSeekComplete, which broadcasts the new position; without
            // SEEK_TO support nothing happens.
            control.seekTo(0);
        }
    }

    /** Frees the player; the service keeps its playlist and item and reports Stopped. */
    public void release() {
        if (control != null) {
            // The control wraps the player, so it is released first. Both fields are nulled, so
            // the next playItem builds a new pair.
            control.release();
            control = null;
        }
        if (player != null) {
            player.release();
            player = null;
        }
        stopForeground(true);
        // Stopped is broadcast even when no player existed.
        setState(PlaybackState.Stopped);
    }

    private void playCurrent() {
        AudioItem item = playlist.getCurrentItem();
        if (item != null) {
            playItem(item, playlist.folder);
        } else {
            stop();
        }
    }

    private void playItem(AudioItem item, String folder) {
        if (player == null) {
            // The player and its control are created together on first use; later tracks reuse the
            // same player after reset().
            player = new AudioPlayer(this);
            control = new PlayerControl(player);
        } else {
            player.reset();
        }
        // currentItem is set before the data source is opened, so the Stopped broadcast that
        // follows a failed open carries the item that failed.
        currentItem = item;
        try {
            player.setDataSource(this, item, folder);
        } catch (IOException e) {
            fail(getString(R.string.audio_error_open, item.uri));
            // After a failed open the state is Stopped from release, and no prepare is started.
            return;
        }
        setNowPlayingText(item.title);
        onTrackChanged(item.uri);
        setState(PlaybackState.Preparing);
        // Preparation is asynchronous; onPrepared or onError reports the outcome later.
        player.prepareAsync();
    }

    /** A track that ends with nothing after it stops the service's playback. */
    private void trackEnded() {
        onPlaybackComplete();
        // onPlaybackComplete moves the state to Preparing only if it loaded another track.
        // Example: if advance returns false, nothing loads, the state is still Playing, and stop
        // runs.
        if (state != PlaybackState.Preparing) {
            stop();
        }
    }

    private void fail(String message) {
        release();
        sendBroadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    @Override public void onPrepared(MediaPlayer mp) {
        // onPrepared does not start the player itself. It reports Playing when the player already
        // has the STARTED state, and Paused otherwise.
        if (player.hasState(AudioPlayer.STARTED)) {
            setState(PlaybackState.Playing);
            showState(R.string.audio_notification_playing);
        } else {
            setState(PlaybackState.Paused);
            showState(R.string.audio_notification_paused);
        }
    }

    @Override public void onCompletion(MediaPlayer mp) {
        trackEnded();
    }

    @Override public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.audio_error_playback, what, extra));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override public void onSeekComplete(MediaPlayer mp) {
        if (currentItem != null) {
            onTrackProgress(currentItem.uri, mp.getCurrentPosition());
        }
    }

    void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The state is written onto the playlist object, so every holder of that same object
            // sees it without a broadcast.
            playlist.state = newState;
        }
        refreshState();
        if (control != null) {
            // The control is enabled only when refreshState found a ready player.
            control.setEnabled(playerStatus == PlayerStatus.READY);
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, getPlayerType());
        intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        sendBroadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text != null ? text : "";
        sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
    }

    private void showState(int stateTextId) {
        // With a current title of "Intro", the notification reads "Intro (" followed by the state
        // text and ")".
        setNotificationText(getTrackTitle() + " (" + getString(stateTextId) + ")");
        showNotification();
    }

    void setNotificationText(String text) {
        notificationText = text;
    }

    String getTrackTitle() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    /** Puts the service in the foreground with the notification text; each source type has its own notification. */
    void showNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from API 26, so the channel is created there alone. Repeating the
        // call with the same id is accepted by the platform.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_audio)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .setOngoing(true)
                .build();
        startForeground(NOTIFICATION_ID + getSourceType(), notification);
    }

    public void setPlaylist(Playlist playlist) {
        // The reference is stored, not copied, so changes the client makes to its Playlist object
        // reach the service.
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isActive() {
        // Active means a player exists, which covers Preparing and Paused as well as Playing.
        return player != null;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True while the item comes over the network rather than from a file or asset. */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isUrl();
    }

    /** Position in milliseconds, -1 with no ready player. */
    public int getPosition() {
        return player != null ? player.getPosition() : -1;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }
}
