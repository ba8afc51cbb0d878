package com.mivorio.dev137436.app221868;

/**
 * Shows the track dialog using only the item's own title and description, with every metadata
 * field left empty.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final Radio28416 radio;
    final AudioItem item;

    ShowTrackInfoRunnable(final Radio28416 newRadio, final AudioItem newItem) {
        radio = newRadio;
        item = newItem;
    }

    @Override
    public void run() {
        radio.removeDialog(3);
        Radio28416.access$5000(radio);
        Radio28416.access$5200(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio28416.access$4800(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
