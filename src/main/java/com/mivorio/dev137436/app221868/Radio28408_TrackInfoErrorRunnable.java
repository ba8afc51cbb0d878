/*
 * Runnable run on a Radio28408 activity when a track info lookup fails.
 */
package com.mivorio.dev137436.app221868;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Radio28408_TrackInfoErrorRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // outer is the activity and serves as the toast's Context; no track field changes and
        // dialog 2 is not opened.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio28408_TrackInfoErrorRunnable(Radio28408 radio)
    {
        outer = radio;
    }

    final Radio28408 outer;
}
