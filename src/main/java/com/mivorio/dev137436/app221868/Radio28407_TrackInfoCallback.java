/*
 * Receives the result of a track info lookup for one AudioItem and turns it into the state of
 * dialog 2 on the Radio28407 activity. The title and description always come from the item itself.
 * Artist, album and year come from the TrackInfo, or become empty strings when it is null.
 */
package com.mivorio.dev137436.app221868;

final class Radio28407_TrackInfoCallback implements TrackInfoListener 
{
    final Radio28407 radio;
    final AudioItem item;

    Radio28407_TrackInfoCallback(Radio28407 that, AudioItem item)
    {
        radio = that;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) 
    {
        // Closes dialog 3 before the info dialog 2 is shown.
        radio.removeDialog(3);
        radio.clearInfoTask();
        radio.trackInfoTitle = item.title;
        if (info != null)
        {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        }
        else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Blanked on every call, whether or not info is present.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.resetTrackInfoScroll();
        // clearPendingItem clears the pending item once the flag is set, just before dialog 2
        // is shown.
        radio.showingTrackInfo = true;
        radio.clearPendingItem();
        radio.showDialog(2);
    }
}
