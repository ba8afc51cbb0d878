/*
 * TrackInfoListener holding one AudioItem and a Radio28414 activity. onTrackInfo removes dialog 3
 * and clears trackInfoTask. It writes the title and description from the item and the artist,
 * album and year from the TrackInfo. It then sets showingTrackInfo, clears trackInfoItem and calls
 * showDialog(2).
 */
package com.mivorio.dev137436.app221868;

/**
 * Fills the track info fields from the lookup result and shows dialog 2 in place of dialog 3.
 */
final class Radio28414_TrackInfoLoadedListener
    implements TrackInfoListener
{
	
	    final AudioItem item;
	    final Radio28414 outer;
	    
	    Radio28414_TrackInfoLoadedListener(Radio28414 radio, AudioItem audioitem)
	    {
	    	 outer = radio;
	    	 item = audioitem;
	    }

	    @Override
	    public final void onTrackInfo(TrackInfo trackinfo)
	    {
	    	outer.removeDialog(3);
	    	outer.trackInfoTask = null;

    		outer.trackInfoTitle = item.title;
    		// A null result leaves artist, album and year empty strings rather than null, so the
    		// display never gets null values.
    		if(trackinfo != null)
            {
                outer.trackInfoArtist = trackinfo.artist;
                outer.trackInfoAlbum = trackinfo.album;
                outer.trackInfoYear = trackinfo.year;
            } else
            {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
            }
              
            // Blanked on every call, so no earlier shoutcast text carries over.
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
       	    // Each new track starts scrolled to the top.
       	    outer.trackInfoScrollY = 0;
            
            // Set before showDialog(2), so code run while the dialog is built already sees it as
            // true.
            outer.showingTrackInfo = true;
            outer.trackInfoItem = null;
            outer.showDialog(2);
	    }
	}
