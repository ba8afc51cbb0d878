/*
 * Runnable that reports a failed track-info request: it dismisses dialog 3 on the radio and shows
 * a long toast saying the track info could not be got.
 */
package com.mivorio.dev137436.app221868;

import android.widget.Toast;

final class Radio28402_TrackInfoErrorRunnable implements Runnable {
    private final Radio28402 radio28402;

    Radio28402_TrackInfoErrorRunnable(Radio28402 radio) {
        this.radio28402 = radio;
    }

    @Override
    public final void run() {
        // Dialog 3 is dismissed first, then the error toast is shown.
        this.radio28402.removeDialog(3);
        Toast.makeText(this.radio28402, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
