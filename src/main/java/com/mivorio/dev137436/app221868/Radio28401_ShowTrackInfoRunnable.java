/*
 * Posted to a handler when no metadata can be read for an item, it fills the radio's track-info
 * fields from the item alone and then shows dialog 2.
 */
package com.mivorio.dev137436.app221868;

final class Radio28401_ShowTrackInfoRunnable implements Runnable {
    final Radio28401 radio;
    final AudioItem item;

    Radio28401_ShowTrackInfoRunnable(Radio28401 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // This runs the same steps as the null branch of the track-info listener, but it
        // clears the pending item before the fields are set.
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.pendingItem = null;
        radio.trackInfoTitle = item.title;
        // Artist, album, year and the Shoutcast text are set empty, so no value left from an
        // earlier track reaches the dialog.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
