/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev137436.app221868;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
    final Radio28416 radio;

    TrackInfoFailureRunnable(final Radio28416 newRadio) {
        radio = newRadio;
    }

    @Override
    public void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
