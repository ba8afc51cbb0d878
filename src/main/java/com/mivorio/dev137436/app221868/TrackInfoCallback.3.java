package com.mivorio.dev137436.app221868;

final class TrackInfoCallback implements TrackInfoListener {
	final Radio28409 radio;
	final AudioItem item;

	TrackInfoCallback(Radio28409 ownerRadio, AudioItem item) {
		radio = ownerRadio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Closes dialog 3 before showing the info dialog 2.
		radio.removeDialog(3);
		Radio28409.access$5000(radio);
		radio.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year blank.
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio28409.access$4800(radio);
		radio.showingTrackInfo = true;
		Radio28409.access$5200(radio);
		radio.showDialog(2);
	}
}
