package com.mivorio.dev137436.app221868;

final class Radio28413$16 implements TrackInfoListener {
	final AudioItem audioItem;
	final Radio28413 radio;

	Radio28413$16(Radio28413 radio, AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}
	
	/**
	 * Dialog 3 is closed before dialog 2 is shown with the new details.
	 */
	@Override
	public final void onTrackDetails(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.trackInfoTitle = audioItem.title;
		// With no track info, artist, album and year are cleared, leaving title and description
		// from the audio item.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;
		radio.updateTrackInfo();
		// The flag is set before dismissAfterTrackInfo and showDialog run, so both see it as true.
		radio.showingTrackInfo = true;
		radio.dismissAfterTrackInfo();
		radio.showDialog(2);
	}
}
