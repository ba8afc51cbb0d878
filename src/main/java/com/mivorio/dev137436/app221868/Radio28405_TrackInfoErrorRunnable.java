package com.mivorio.dev137436.app221868;

import android.widget.Toast;

/**
 * The callback to show a toast message notifying that track info could not be loaded.
 */
final class Radio28405_TrackInfoErrorRunnable implements Runnable {
    final /* synthetic */ Radio28405 this$0;
    
    Radio28405_TrackInfoErrorRunnable(Radio28405 paramRadio28405) {
      this.this$0 = paramRadio28405;
    }
    
    @Override
    public final void run() {
      this.this$0.removeDialog(3);
      // The duration argument 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
  }
