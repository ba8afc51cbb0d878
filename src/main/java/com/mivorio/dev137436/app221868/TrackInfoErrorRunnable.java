/*
 * Runnable that closes a dialog on the given Radio28406 and shows a long toast saying track info
 * could not be fetched.
 */
package com.mivorio.dev137436.app221868;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Radio28406 radio;

    TrackInfoErrorRunnable(Radio28406 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
