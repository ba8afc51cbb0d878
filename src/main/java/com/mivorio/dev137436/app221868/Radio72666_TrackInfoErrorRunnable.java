package com.mivorio.dev137436.app221868;

import android.widget.Toast;

final class Radio72666_TrackInfoErrorRunnable implements Runnable {
	final Radio72666 this$0;
	
	Radio72666_TrackInfoErrorRunnable(Radio72666 this$0) {
		this.this$0 = this$0;
	}
	
	@Override public final void run() {
		// Dialog 3 is dismissed before a toast reports that no track info could be fetched.
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
