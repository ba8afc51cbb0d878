package com.mivorio.dev137436.app221868;

/**
 * Listener that shows the track info dialog once the track info has been loaded.
 */
final class TrackInfoLoadedListener implements TrackInfoListener {
    final Radio28406 radio;
    final AudioItem item;

    TrackInfoLoadedListener(Radio28406 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Removes dialog 3 before the track info dialog 2 is shown.
        radio.removeDialog(3);
        radio.trackInfoTask = null;

        // Always fill in the title we were given
        radio.trackInfoTitle = item.title;

        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            // With no metadata, the previous track's fields are blanked so stale values are not
            // shown.
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        // Shoutcast info only comes from the stream metadata path, so it is always empty here.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingItem = null;
        // Fields must be populated before showDialog so the dialog shows this item.
        radio.showDialog(2);
    }

}
