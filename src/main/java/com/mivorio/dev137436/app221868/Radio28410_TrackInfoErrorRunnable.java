/*
 * Runnable that removes dialog 3 from the held Radio28410 and shows a long toast reporting track
 * info unavailable.
 */
package com.mivorio.dev137436.app221868;

import android.widget.Toast;

final class Radio28410$18 implements Runnable {
	final Radio28410 radio;

	Radio28410$18(Radio28410 radio28410) {
		this.radio = radio28410;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
