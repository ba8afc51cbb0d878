/*
 * Runnable for a Radio28412 activity that presents one AudioItem in dialog 2 without looked-up
 * details. It removes dialog 3 and drops the task reference. It resets every dialog field so none
 * keeps an earlier track's value, sets showingTrackInfo, and then calls showDialog(2).
 */
package com.mivorio.dev137436.app221868;

/**
 * Runnable that shows dialog 2 using only the item's own title and description, with the other
 * fields left empty.
 */
final class Radio28412_ShowTrackInfoRunnable implements Runnable {
    final Radio28412 radio;
    final AudioItem item;

    Radio28412_ShowTrackInfoRunnable(Radio28412 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        // Unlike Radio28412_TrackInfoLoadedListener, the pending item is cleared before the fields
        // are filled.
        radio.pendingTrackInfoItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Scroll restarts at the top for the new track.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
