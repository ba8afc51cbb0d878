package com.mivorio.dev137436.app221868;

final class Radio28410$17 implements Runnable {
	
	final Radio28410 radio;
	
	final AudioItem item;
	
	Radio28410$17(Radio28410 radio28410, AudioItem audioItem) {
		this.radio = radio28410;
		this.item = audioItem;
	}
	
	@Override
	public final void run() {
		// This is the fallback used when no track info is available: only the item's title and
		// description are shown.
		radio.removeDialog(3);
		Radio28410.access$5000(radio);
		Radio28410.access$5200(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio28410.access$4800(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
