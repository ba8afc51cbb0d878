/*
 * Runnable run on a Radio72666 activity when a track info lookup fails, reporting it with a toast
 * instead of dialog 2.
 */
package com.mivorio.dev137436.app221868;

import android.widget.Toast;

final class Radio72666_TrackInfoErrorRunnable implements Runnable {
	final Radio72666 owner;
	
	Radio72666_TrackInfoErrorRunnable(Radio72666 owner) {
		this.owner = owner;
	}
	
	@Override public final void run() {
		// Dialog 3 is dismissed before a toast reports that no track info could be fetched.
		this.owner.removeDialog(3);
		// owner is the activity and serves as the toast's Context.
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
