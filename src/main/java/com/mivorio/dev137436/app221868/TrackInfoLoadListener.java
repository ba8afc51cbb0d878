package com.mivorio.dev137436.app221868;

/**
 * Runs once track info arrives. It removes dialog 3 and opens dialog 2 with the item's fields.
 */
final class TrackInfoLoadListener implements TrackInfoListener {
    final Radio28416 radio;
    final AudioItem item;

    TrackInfoLoadListener(final Radio28416 newRadio, final AudioItem newItem) {
        radio = newRadio;
        item = newItem;
    }

    @Override
    public void onTrackInfoLoaded(TrackInfo info) {
        radio.removeDialog(3);
        Radio28416.access$5000(radio);
        radio.trackInfoTitle = item.title;
        // A null result leaves artist, album and year empty rather than null.
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio28416.access$4800(radio);
        radio.showingTrackInfo = true;
        Radio28416.access$5200(radio);
        radio.showDialog(2);
    }
}
