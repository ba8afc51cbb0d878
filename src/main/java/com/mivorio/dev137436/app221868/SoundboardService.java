/*
 * An AudioService that turns incoming intent actions into playback calls and shows a notification
 * once the player is prepared; its track and playback hooks do nothing. onStartCommand matches the
 * action against fixed strings and calls play, pause, skip, stop, rewind, playUrl, pauseIfPlaying
 * or playIfPaused. A null intent or an unknown action is ignored.
 */
package com.mivorio.dev137436.app221868;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    /**
     * These getters return the same strings that onStartCommand checks; the URL, PAUSE_IF_PLAYING
     * and PLAY_IF_PAUSED actions have no getter.
     */
    @Override public final String getPlayAction() {
        return "com.mivorio.dev137436.app221868.soundboard.action.PLAY";
    }

    @Override public final String getPauseAction() {
        return "com.mivorio.dev137436.app221868.soundboard.action.PAUSE";
    }

    @Override public final String getSkipAction() {
        return "com.mivorio.dev137436.app221868.soundboard.action.SKIP";
    }

    @Override public final String getStopAction() {
        return "com.mivorio.dev137436.app221868.soundboard.action.STOP";
    }

    @Override public final String getRewindAction() {
        return "com.mivorio.dev137436.app221868.soundboard.action.REWIND";
    }

    @Override protected final void onTrackChanged(String url) { }

    @Override protected final void onTrackProgress(String url, long position) {	}

    @Override public void onPrepared(MediaPlayer player) {
        // State becomes Playing before the notification is shown; its text is the track title
        // followed by the playing string in parentheses.
        setState(AudioService.PlaybackState.Playing);

        // show notification while playing
        setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        showNotification();
    }
	
    @Override protected final void onPlaybackStopped() {}
    @Override protected final void onPlaybackPaused() {}
    @Override protected final void onPlaybackComplete() {}
	@Override protected final void onPlaybackSkipped() {}

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if ("com.mivorio.dev137436.app221868.soundboard.action.PLAY".equals(action))
                play(intent);
            else if ("com.mivorio.dev137436.app221868.soundboard.action.PAUSE".equals(action))
                pause(true);
            else if ("com.mivorio.dev137436.app221868.soundboard.action.SKIP".equals(action))
                skip();
            else if ("com.mivorio.dev137436.app221868.soundboard.action.STOP".equals(action))
                stop();
            else if ("com.mivorio.dev137436.app221868.soundboard.action.REWIND".equals(action))
                rewind();
            else if ("com.mivorio.dev137436.app221868.soundboard.action.URL".equals(action))
                playUrl(intent);
            else if ("com.mivorio.dev137436.app221868.soundboard.action.PAUSE_IF_PLAYING".equals(action))
                pauseIfPlaying();
            else if ("com.mivorio.dev137436.app221868.soundboard.action.PLAY_IF_PAUSED".equals(action))
                playIfPaused(intent);
        }

        // START_NOT_STICKY keeps the system from recreating the service after it is killed, unless
        // intents are still pending.
        return START_NOT_STICKY;
    }

	final @Override int getSourceType() {
		return 1;
	}

	final @Override int getPlayerType() { return 2; }

	@Override final void refreshState() {
		// Sets the status to READY only if it is not READY yet, a player exists and
		// player.hasState(3) holds; otherwise the status is unchanged.
		if (this.playerStatus != AudioService.PlayerStatus.READY &&
				this.player != null && this.player.hasState(3)) {
			this.playerStatus = AudioService.PlayerStatus.READY;
		}
	}

    @Override final void play(Intent intent) {
        // If playback is already under way and the control can seek, the current track goes back
        // to position 0 before super.play runs; otherwise super.play runs at once.
        if (this.state == PlaybackState.Playing && this.control != null && this.control.supports(PlayerCapabilities.Action.SEEK_TO)) {
            this.control.seekTo(0);
        }
        super.play(intent);
    }

    @Override public IBinder onBind(Intent arg0) {
		// Each bind returns a new binder that wraps this service instance.
		return new ServiceBinder<SoundboardService>(this);
	}
}
