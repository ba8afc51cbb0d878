package com.mivorio.dev137436.app221868;

final class ShowTrackInfoFallback implements Runnable 
{
    final Radio28407 radio;
    final AudioItem item;

    ShowTrackInfoFallback(Radio28407 that, AudioItem item)
    {
        radio = that;
        this.item = item;
    }

    @Override public final void run()
    {
        radio.removeDialog(3);
        radio.clearInfoTask();
        // Unlike Radio28407_TrackInfoCallback, the pending item is cleared here before the fields
        // are set, together with the task.
        radio.clearPendingItem();
        radio.trackInfoTitle = item.title;
        // Shows the item's own title and description with the lookup fields blank.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.resetTrackInfoScroll();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
