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
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				1).show();
	}
}
