/*
 * Removes dialog 3 on the owning activity and shows a long toast saying track info could not be
 * obtained.
 */
package com.mivorio.dev137436.app221868;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Radio28409 radio;

	TrackInfoErrorTask(Radio28409 ownerRadio) {
		radio = ownerRadio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
