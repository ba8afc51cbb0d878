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
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
