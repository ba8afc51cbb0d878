/*
 * Runnable for a Radio28414 activity. It removes dialog 3 and clears trackInfoTask and
 * trackInfoItem. It writes the item's title and description with the other fields blank, sets
 * showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev137436.app221868;

/**
 * Fallback when no track info is available: shows dialog 2 with only the item's own title and
 * description.
 */
final class Radio28414_ShowTrackInfoRunnable implements Runnable {
    
	final AudioItem item;
    final Radio28414 outer;
    
    Radio28414_ShowTrackInfoRunnable(Radio28414 radio, AudioItem audioitem)
    {
    	 outer = radio;
    	 item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        // trackInfoItem is cleared before the fields are written, whereas
        // Radio28414_TrackInfoLoadedListener clears it after.
        outer.trackInfoItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Scroll restarts at the top for the new track.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        
        outer.showDialog(2);
        
    }
    
}
