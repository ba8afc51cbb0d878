/*
 * Handles the failure path of a track-info lookup. Unlike the success runnables, it leaves
 * trackInfoTask, trackInfoPendingItem and every info field as they were.
 */
package com.mivorio.dev137436.app221868;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched, without opening dialog
 * 2.
 */
final class Radio28404_TrackInfoErrorRunnable implements Runnable
{
   final Radio28404 radio;
   
   Radio28404_TrackInfoErrorRunnable(Radio28404 radio)
   {
      this.radio = radio;
   }
   
   @Override
   public final void run()
   {
      radio.removeDialog(3);
      
      Toast toast =
            Toast.makeText(radio,
                           R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
      toast.show();
   }
}
