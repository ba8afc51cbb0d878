/*
 * Posted when track info cannot be fetched at all; it takes dialog 3 down and tells the user with
 * a long toast.
 */
package com.mivorio.dev137436.app221868;

import android.widget.Toast;

final class Radio28401_TrackInfoErrorRunnable implements Runnable {
    final Radio28401 radio;

    Radio28401_TrackInfoErrorRunnable(Radio28401 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast is shown.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
