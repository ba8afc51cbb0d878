/*
 * Receives the looked-up info for one AudioItem and copies the item's title and description, plus
 * artist, album and year when given, into the owning Radio28409's track-info fields, then removes
 * dialog 3 and shows dialog 2.
 */
package com.mivorio.dev137436.app221868;

final class Radio28409_TrackInfoCallback implements TrackInfoListener {
	final Radio28409 radio;
	final AudioItem item;

	Radio28409_TrackInfoCallback(Radio28409 ownerRadio, AudioItem item) {
		radio = ownerRadio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackInfoTitle = item.title;
		// With no info the artist, album and year are blanked, so only the item's title and
		// description are shown.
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
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.pendingTrackInfoItem = null;
		radio.showDialog(2);
	}
}
