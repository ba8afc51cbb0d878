/*
 * TrackInfoListener created for one AudioItem and a Radio28412 activity. onTrackInfo copies the
 * item's title and description and, when present, the TrackInfo's artist, album and year into the
 * activity; on null those three are blanked.
 */
package com.mivorio.dev137436.app221868;

/**
 * Fills the track info fields from a lookup for one item and then shows dialog 2.
 */
final class Radio28412_TrackInfoLoadedListener implements TrackInfoListener {
    final Radio28412 radio;
    final AudioItem item;

    Radio28412_TrackInfoLoadedListener(Radio28412 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        radio.removeDialog(3);
        // Drops the reference to the finished task before the fields are written.
        radio.trackInfoTask = null;
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
	        radio.trackInfoArtist = trackInfo.artist;
	        radio.trackInfoAlbum = trackInfo.album;
	        radio.trackInfoYear = trackInfo.year;
        } else {
	        radio.trackInfoArtist = "";
	        radio.trackInfoAlbum = "";
	        radio.trackInfoYear = "";
        }
        // The shoutcast field is always cleared here, even when track info is present.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Each new track starts scrolled to the top.
        radio.trackInfoScrollY = 0;
        // Set before showDialog(2), so code run while the dialog is built already sees it as true.
        radio.showingTrackInfo = true;
    	radio.pendingTrackInfoItem = null;
        radio.showDialog(2);
    }
}
