/*
 * Failure counterpart of the show-info runnable. It closes dialog 3 but leaves trackInfoTask,
 * pendingTrackItem and the info fields untouched, and opens no second dialog.
 */
package com.mivorio.dev137436.app221868;

import android.widget.Toast;

/**
 * The callback to show a toast message notifying that track info could not be loaded.
 */
final class Radio28405_TrackInfoErrorRunnable implements Runnable {
    final Radio28405 radio;
    
    Radio28405_TrackInfoErrorRunnable(Radio28405 radio) {
      this.radio = radio;
    }
    
    @Override
    public final void run() {
      this.radio.removeDialog(3);
      Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
