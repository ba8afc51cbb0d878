/*
 * Runnable that removes dialog 3 from the Radio28400 activity and shows a long toast saying track
 * info is unavailable.
 */
package com.mivorio.dev137436.app221868;

import android.widget.Toast;

final class ErrorToastRunnable
implements Runnable
{

	final Radio28400 radio;

	ErrorToastRunnable(Radio28400 radio28400)
	{
		super();
		radio = radio28400;
	}

	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
