/*
 * Runnable holding a Radio28410 activity and one AudioItem. When run, it removes dialog 3 and
 * drops the task and pending-item references. It then fills the dialog 2 fields from the item
 * alone, leaving the rest blank, and shows dialog 2.
 */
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
		radio.trackInfoTask = null;
		radio.pendingTrackInfoItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Resets the scroll so the new text starts at the top.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
