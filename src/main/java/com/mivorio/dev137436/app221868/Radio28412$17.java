package com.mivorio.dev137436.app221868;

/**
 * Runnable that shows dialog 2 using only the item's own title and description, with the other
 * fields left empty.
 */
final class Radio28412$17 implements Runnable {
    final Radio28412 radio;
    final AudioItem item;

    Radio28412$17(Radio28412 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        // Unlike Radio28412$16, handleSelectedDialog runs before the fields are filled.
        radio.handleSelectedDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.loadTrackInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
