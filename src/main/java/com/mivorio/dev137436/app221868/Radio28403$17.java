package com.mivorio.dev137436.app221868;

final class Radio28403$17 implements Runnable {
    final Radio28403 owner;
    final AudioItem item;

    Radio28403$17(Radio28403 radio28403, AudioItem audioitem) {
        owner = radio28403;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Radio28403.access$5000(owner);
        Radio28403.access$5200(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio28403.access$4800(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
