package com.mivorio.dev137436.app221868;

final class Radio28402$17 implements Runnable {
    final AudioItem item;
    private final Radio28402 radio28402;

    Radio28402$17(Radio28402 radio, AudioItem item) {
        this.radio28402 = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // These are the same steps as the null branch of the track-info listener, except that
        // access$5200 is called before the track fields are filled.
        this.radio28402.removeDialog(3);
        Radio28402.access$5000(this.radio28402);
        Radio28402.access$5200(this.radio28402);
        this.radio28402.trackInfoTitle = this.item.title;
        this.radio28402.trackInfoArtist = "";
        this.radio28402.trackInfoAlbum = "";
        this.radio28402.trackInfoYear = "";
        this.radio28402.trackInfoShoutcast = "";
        this.radio28402.trackInfoDescription = this.item.description;
        Radio28402.access$4800(this.radio28402);
        this.radio28402.showingTrackInfo = true;
        this.radio28402.showDialog(2);
    }
}
