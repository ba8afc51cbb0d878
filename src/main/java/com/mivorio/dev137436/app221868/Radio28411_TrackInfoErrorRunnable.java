/*
 * Runnable that removes dialog 3 from its owner and shows a long toast saying track info could not
 * be fetched.
 */
package com.mivorio.dev137436.app221868;

import android.widget.Toast;

final class Radio28411_TrackInfoErrorRunnable implements Runnable {
	final Radio28411 owner;
	
	Radio28411_TrackInfoErrorRunnable(Radio28411 owner) {
		super();
		
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
