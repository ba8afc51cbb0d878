/*
 * Takes a TrackInfo lookup result, fills the Radio28416 track-info fields, then swaps dialog 3 for
 * dialog 2.
 */
package com.mivorio.dev137436.app221868;

final class TrackInfoLoadListener implements TrackInfoListener {
    final Radio28416 radio;
    final AudioItem item;

    TrackInfoLoadListener(final Radio28416 newRadio, final AudioItem newItem) {
        radio = newRadio;
        item = newItem;
    }

    @Override
    public void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blank.
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Shoutcast text is blank on this path, and the scroll position restarts at the top.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingTrackInfoItem = null;
        radio.showDialog(2);
    }
}
