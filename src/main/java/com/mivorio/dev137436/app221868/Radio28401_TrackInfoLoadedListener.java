/*
 * Callback for a finished track-info read of one item: it stores the result in the radio's
 * track-info fields, clears the radio's task reference and pending item, and opens dialog 2. The
 * item gives the title and description, and the TrackInfo gives artist, album and year.
 */
package com.mivorio.dev137436.app221868;

final class Radio28401_TrackInfoLoadedListener implements TrackInfoListener {
    final Radio28401 radio;
    final AudioItem item;

    Radio28401_TrackInfoLoadedListener(Radio28401 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown, so both are never on screen together.
        radio.removeDialog(3);
        radio.infoTask = null;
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
        // This path never has Shoutcast data, so that text is always empty here.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingItem = null;
        radio.showDialog(2);
    }
}
