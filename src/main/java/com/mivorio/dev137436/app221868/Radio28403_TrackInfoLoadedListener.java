/*
 * Copies a TrackInfo lookup for one audio item into Radio28403's track-info fields, then swaps
 * dialog 3 for dialog 2. Only artist, album and year come from the result. The title and
 * description always come from the item, the Shoutcast text is always emptied, and the task and
 * pending item are cleared before the dialog opens.
 */
package com.mivorio.dev137436.app221868;

final class Radio28403_TrackInfoLoadedListener implements TrackInfoListener {
    final Radio28403 owner;
    final AudioItem item;

    Radio28403_TrackInfoLoadedListener(Radio28403 radio28403, AudioItem audioitem) {
        owner = radio28403;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.trackInfoTitle = item.title;
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            // A null result still shows the dialog, with only the item's own title and
            // description.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(2);
    }
}
