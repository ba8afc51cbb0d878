/*
 * Runnable that removes the owner's dialog 3, then shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev137436.app221868;

import android.widget.Toast;

final class Radio28415_TrackInfoErrorRunnable implements Runnable {
    final Radio28415 owner;

    Radio28415_TrackInfoErrorRunnable(Radio28415 owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);	// Progress dialog
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
