/*
 * TrackInfoListener bound to one AudioItem and its Radio28408 activity. onTrackInfo copies the
 * result into the activity's trackInfo fields and then opens dialog 2. Title and description
 * always come from the item.
 */
package com.mivorio.dev137436.app221868;

/**
 * Shows the track info dialog for one item, filling artist, album and year when info is present
 * and blanks when it is null.
 */
final class Radio28408_TrackInfoLoadedListener
    implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // Dialog 3 is closed before dialog 2 is shown.
        outer.removeDialog(3);
        // Drops the activity's reference to the finished lookup task before any field is written.
        outer.getTrackInfoTask = null;
        outer.trackInfoTitle = item.title;
        if(info != null)
        {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Blanked on every call, with or without info, so earlier shoutcast text never carries
        // over.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Each newly shown track starts scrolled to the top.
        outer.trackInfoScrollY = 0;
        // Set before showDialog(2), so code run while the dialog is built already sees it as true.
        outer.showingTrackInfo = true;
        // The pending track is cleared once the fields are set.
        outer.pendingTrack = null;
        outer.showDialog(2);
    }

    Radio28408_TrackInfoLoadedListener(Radio28408 radio, AudioItem audioitem)
    {
        outer = radio;
        item = audioitem;
    }

    final Radio28408 outer;
    final AudioItem item;
}
