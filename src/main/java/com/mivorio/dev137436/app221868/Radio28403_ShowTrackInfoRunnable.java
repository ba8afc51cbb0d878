/*
 * Clears Radio28403's pending track-info request and opens dialog 2 using only the audio item's
 * title and description. Artist, album, year and Shoutcast text are emptied and the scroll offset
 * is set back to zero.
 */
package com.mivorio.dev137436.app221868;

final class Radio28403_ShowTrackInfoRunnable implements Runnable {
    final Radio28403 owner;
    final AudioItem item;

    Radio28403_ShowTrackInfoRunnable(Radio28403 radio28403, AudioItem audioitem) {
        owner = radio28403;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
