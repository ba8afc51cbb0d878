package com.mivorio.dev137436.app221868;

import android.widget.Toast;

final class Radio28401_TrackInfoErrorRunnable implements Runnable {
    final Radio28401 this$0;

    Radio28401_TrackInfoErrorRunnable(Radio28401 radio) {
        this.this$0 = radio;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast is shown. The literal 1 is Toast.LENGTH_LONG.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
