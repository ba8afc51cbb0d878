/*
 * Runs on the radio's handler when an item's metadata cannot be read. It drops the radio's
 * track-info task and pending item, fills the track-info fields from the item's title and
 * description alone, and shows dialog 2.
 */
package com.mivorio.dev137436.app221868;

final class Radio28402_ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    private final Radio28402 radio28402;

    Radio28402_ShowTrackInfoRunnable(Radio28402 radio, AudioItem item) {
        this.radio28402 = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // These are the same steps as the null branch of the track-info listener, except that
        // the pending item is cleared before the track fields are filled.
        this.radio28402.removeDialog(3);
        this.radio28402.trackInfoTask = null;
        this.radio28402.pendingTrackInfoItem = null;
        this.radio28402.trackInfoTitle = this.item.title;
        this.radio28402.trackInfoArtist = "";
        this.radio28402.trackInfoAlbum = "";
        this.radio28402.trackInfoYear = "";
        this.radio28402.trackInfoShoutcast = "";
        this.radio28402.trackInfoDescription = this.item.description;
        // Every field is written before showDialog(2), so the values are in place by the time the
        // dialog is shown.
        this.radio28402.trackInfoScrollY = 0;
        this.radio28402.showingTrackInfo = true;
        this.radio28402.showDialog(2);
    }
}
