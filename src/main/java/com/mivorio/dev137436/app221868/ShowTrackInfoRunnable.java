/*
 * Runnable that closes one dialog on the given Radio28406, clears its pending track-info task and
 * item, fills its track-info fields from the item's title and description, blanks the rest, and
 * opens another dialog.
 */
package com.mivorio.dev137436.app221868;

final class ShowTrackInfoRunnable implements Runnable {
    final Radio28406 radio;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio28406 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void run() {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingItem = null;

        // Only the title and description are known here
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        // Resets the scroll offset to zero for the new info.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
