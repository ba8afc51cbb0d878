/*
 * Posted when track info cannot be fetched: it removes dialog 3 on the given Radio28407 and shows
 * a long toast.
 */
package com.mivorio.dev137436.app221868;

import android.widget.Toast;

final class Radio28407_TrackInfoErrorRunnable implements Runnable 
{
    final Radio28407 radio;

    Radio28407_TrackInfoErrorRunnable(Radio28407 that)
    {
        radio = that;
    }

    @Override public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
