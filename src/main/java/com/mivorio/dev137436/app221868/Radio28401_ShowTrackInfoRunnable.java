package com.mivorio.dev137436.app221868;

final class Radio28401_ShowTrackInfoRunnable implements Runnable {
    final Radio28401 this$0;
    final AudioItem item;

    Radio28401_ShowTrackInfoRunnable(Radio28401 radio, AudioItem item) {
        this.this$0 = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // This runs the same steps as the null branch of the track-info listener, but it
        // clears the pending item before the fields are set.
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
