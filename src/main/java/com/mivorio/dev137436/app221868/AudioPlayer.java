package com.mivorio.dev137436.app221868;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

/**
 * Wraps the platform MediaPlayer for AudioService and keeps the state the platform player does not
 * report. States are bits, so hasState tests several at once.
 */
final class AudioPlayer implements Controllable, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Each state is its own bit, so hasState(PREPARED | STARTED) matches either; IDLE is 0 and
     * never matches.
     */
    static final int IDLE = 0;
    static final int PREPARED = 1;
    static final int STARTED = 2;
    static final int PAUSED = 4;
    static final int COMPLETED = 8;
    static final int PREPARING = 16;

    final MediaPlayer mediaPlayer = new MediaPlayer();
    private final AudioService service;
    private int state = IDLE;

    AudioPlayer(AudioService service) {
        this.service = service;
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        // Seek completion goes straight to the service, because this wrapper keeps no seek state.
        mediaPlayer.setOnSeekCompleteListener(service);
    }

    /** An asset item is opened under the playlist's folder; anything else is a URL or a file path. */
    void setDataSource(Context context, AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            AssetFileDescriptor fd = context.getAssets().openFd(
                    folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
            mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            // The platform lets the caller close the descriptor once setDataSource returns.
            fd.close();
        } else {
            mediaPlayer.setDataSource(context, Uri.parse(item.uri));
        }
    }

    void prepareAsync() {
        state = PREPARING;
        mediaPlayer.prepareAsync();
    }

    void start() {
        mediaPlayer.start();
        // Set after the call, so a start that throws leaves the previous state.
        state = STARTED;
    }

    void pause() {
        mediaPlayer.pause();
        state = PAUSED;
    }

    boolean hasState(int states) {
        return (state & states) != 0;
    }

    int getPosition() {
        // -1 means no position, because the platform player cannot report one before it is
        // prepared.
        return isReady() ? mediaPlayer.getCurrentPosition() : -1;
    }

    @Override public boolean isReady() {
        return hasState(PREPARED | STARTED | PAUSED | COMPLETED);
    }

    @Override public void reset() {
        mediaPlayer.reset();
        state = IDLE;
    }

    void release() {
        mediaPlayer.release();
        state = IDLE;
    }

    /** The player starts before the service hears of it when the service wants it to. */
    @Override public void onPrepared(MediaPlayer mp) {
        // PREPARED comes first so that start can replace it with STARTED, which service.onPrepared
        // checks.
        state = PREPARED;
        if (service.autoStart) {
            start();
        }
        service.onPrepared(mp);
    }

    @Override public void onCompletion(MediaPlayer mp) {
        state = COMPLETED;
        service.onCompletion(mp);
    }

    @Override public boolean onError(MediaPlayer mp, int what, int extra) {
        // IDLE keeps isReady false until the next prepare.
        state = IDLE;
        return service.onError(mp, what, extra);
    }
}
