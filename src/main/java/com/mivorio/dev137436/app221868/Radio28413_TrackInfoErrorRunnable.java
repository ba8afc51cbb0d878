/*
 * Runnable for a Radio28413 activity, used when track info cannot be fetched.
 */
package com.mivorio.dev137436.app221868;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class Radio28413_TrackInfoErrorRunnable implements Runnable {
	final Radio28413 radio;

	Radio28413_TrackInfoErrorRunnable(Radio28413 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		// The activity is the toast's Context, and the text stays up for the long duration; no
		// dialog field changes.
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
