/*
 * Shows track info for an item without any lookup, filling the owner's fields with the item's
 * title and description and blanking the rest, as Radio28409_TrackInfoCallback does for null info.
 */
package com.mivorio.dev137436.app221868;

final class ShowTrackInfoTask implements Runnable {
	final Radio28409 radio;
	final AudioItem item;

	ShowTrackInfoTask(Radio28409 ownerRadio, AudioItem item) {
		radio = ownerRadio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingTrackInfoItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
