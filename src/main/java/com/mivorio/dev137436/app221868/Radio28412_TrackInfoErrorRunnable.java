/*
 * Runnable for a Radio28412 activity, used when a track info lookup fails.
 */
package com.mivorio.dev137436.app221868;

import android.widget.Toast;

/**
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class Radio28412_TrackInfoErrorRunnable implements Runnable {
    final Radio28412 radio;

    Radio28412_TrackInfoErrorRunnable(Radio28412 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // The activity serves as the toast's Context; no track info field is changed and dialog 2
        // is not opened.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
