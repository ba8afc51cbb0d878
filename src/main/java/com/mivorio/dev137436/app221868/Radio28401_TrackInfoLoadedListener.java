package com.mivorio.dev137436.app221868;

final class Radio28401_TrackInfoLoadedListener implements TrackInfoListener {
    final Radio28401 this$0;
    final AudioItem item;

    Radio28401_TrackInfoLoadedListener(Radio28401 radio, AudioItem item) {
        this.this$0 = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown, so both are never on screen together.
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.trackInfoTitle = item.title;

        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingItem = null;
        this$0.showDialog(2);
    }
}
