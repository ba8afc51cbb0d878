package com.mivorio.dev137436.app221868;

/**
 * The seek control bound to AudioService's player; it supports seeking only while enabled, on a
 * source of known length (not a live stream).
 */
final class PlayerControl implements PlaybackControl {
    private AudioPlayer player;
    private boolean enabled;

    PlayerControl(AudioPlayer player) {
        this.player = player;
    }

    boolean supports(PlayerCapabilities.Action action) {
        // A released control (null player), a disabled one or one whose player is not ready
        // supports nothing.
        if (!enabled || player == null || !player.isReady()) {
            return false;
        }
        switch (action) {
            case SEEK_TO:
                // A duration of 0 or less, such as an unknown length, rules out seeking.
                return player.mediaPlayer.getDuration() > 0;
            default:
                return false;
        }
    }

    void seekTo(int position) {
        // Only to be called while supports(SEEK_TO) is true, because after release the player is
        // null.
        player.mediaPlayer.seekTo(position);
    }

    @Override public void release() {
        player = null;
        enabled = false;
    }

    @Override public void setEnabled(boolean enable) {
        enabled = enable;
    }
}
