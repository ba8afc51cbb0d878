/*
 * Closes dialog 3 and opens dialog 2 on the Radio28416, filling track info from the item's title
 * and description only, with artist, album, year and Shoutcast text blank.
 */
package com.mivorio.dev137436.app221868;

final class Radio28416_ShowTrackInfoRunnable implements Runnable {
    final Radio28416 radio;
    final AudioItem item;

    Radio28416_ShowTrackInfoRunnable(final Radio28416 newRadio, final AudioItem newItem) {
        radio = newRadio;
        item = newItem;
    }

    @Override
    public void run() {
        radio.removeDialog(3);
        // Clearing the task and pending item marks the lookup as finished.
        radio.trackInfoTask = null;
        radio.pendingTrackInfoItem = null;
        radio.trackInfoTitle = item.title;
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
