/*
 * Closes dialog 3 on Radio28403 and shows the unable_to_get_track_info string as a long toast,
 * without opening dialog 2 or touching any track-info field.
 */
package com.mivorio.dev137436.app221868;

import android.widget.Toast;

final class Radio28403_TrackInfoErrorRunnable implements Runnable {
    final Radio28403 owner;

    Radio28403_TrackInfoErrorRunnable(Radio28403 radio28403) {
        owner = radio28403;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
