package com.mivorio.dev137436.app221868;

/**
 * Shows the track info dialog for one item, filling artist, album and year when info is present
 * and blanks when it is null.
 */
final class Radio28408$16
    implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // Dialog 3 is closed before dialog 2 is shown.
        outer.removeDialog(3);
        outer.clearTrackInfo();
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
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        // Fields are set before prepareTrackInfoDialog so the dialog is built from this item.
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }

    Radio28408$16(Radio28408 radio, AudioItem audioitem)
    {
        outer = radio;
        item = audioitem;
    }

    final Radio28408 outer;
    final AudioItem item;
}
