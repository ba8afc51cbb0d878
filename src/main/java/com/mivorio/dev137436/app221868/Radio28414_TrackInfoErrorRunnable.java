/*
 * Runnable for a Radio28414 activity, used on the failure path of a track info lookup.
 */
package com.mivorio.dev137436.app221868;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class Radio28414_TrackInfoErrorRunnable
    implements Runnable
{
	
	final Radio28414 outer;

	Radio28414_TrackInfoErrorRunnable(Radio28414 radio)
    {
		outer = radio;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
    	// outer serves as the toast's Context; dialog 2 is not opened and no field is touched.
    	Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
