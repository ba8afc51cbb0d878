/*
 * Receives the outcome of reading track metadata for one item and moves it into the radio's
 * track-info fields. The task reference is dropped first. The title and description come from the
 * item, and artist, album and year come from the TrackInfo. The pending item is cleared just
 * before dialog 2 opens.
 */
package com.mivorio.dev137436.app221868;

final class Radio28402_TrackInfoLoadedListener implements TrackInfoListener {
    final AudioItem item;
    private final Radio28402 radio28402;

    Radio28402_TrackInfoLoadedListener(Radio28402 radio, AudioItem item) {
        this.radio28402 = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. A null trackInfo still opens dialog 2,
        // with artist, album and year left empty.
        this.radio28402.removeDialog(3);
        this.radio28402.trackInfoTask = null;
        this.radio28402.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.radio28402.trackInfoArtist = trackInfo.artist;
            this.radio28402.trackInfoAlbum = trackInfo.album;
            this.radio28402.trackInfoYear = trackInfo.year;
        } else {
            this.radio28402.trackInfoArtist = "";
            this.radio28402.trackInfoAlbum = "";
            this.radio28402.trackInfoYear = "";
        }
        // Only artist, album and year are read from TrackInfo, and the Shoutcast text is always
        // emptied on this path.
        this.radio28402.trackInfoShoutcast = "";
        this.radio28402.trackInfoDescription = this.item.description;
        this.radio28402.trackInfoScrollY = 0;
        this.radio28402.showingTrackInfo = true;
        this.radio28402.pendingTrackInfoItem = null;
        this.radio28402.showDialog(2);
    }
}
