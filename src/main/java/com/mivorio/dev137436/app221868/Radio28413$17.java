package com.mivorio.dev137436.app221868;

/**
 * Fallback that shows dialog 2 using only the audio item's own title and description.
 */
final class Radio28413$17 implements Runnable {
	final AudioItem audioItem;
	final Radio28413 radio;

	Radio28413$17(Radio28413 radio, AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.resetTrackInfo();
		// Unlike the track info listener, this calls dismissAfterTrackInfo before setting the
		// fields and before showingTrackInfo is set.
		radio.dismissAfterTrackInfo();
		radio.trackInfoTitle = audioItem.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;
		radio.updateTrackInfo();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
