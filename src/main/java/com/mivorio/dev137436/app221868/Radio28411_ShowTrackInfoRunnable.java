package com.mivorio.dev137436.app221868;

/**
 * Shows track info with only the item's title and description, leaving the other fields empty.
 */
final class Radio28411_ShowTrackInfoRunnable implements Runnable {
	final Radio28411 owner;
	
	final AudioItem audioItem;
	
	Radio28411_ShowTrackInfoRunnable(Radio28411 owner, AudioItem audioItem) {
		super();
		
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before dialog 2 is shown, as in the other completion paths.
		owner.removeDialog(3);

		owner.stopRefreshSpin();
		// The pending item is cleared here before the fields are set, while TrackInfoReadyListener
		// clears it after setting them.
		owner.pendingTrackInfoItem = null;

		owner.trackInfoTitle = audioItem.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		// Scroll resets to 0 so the dialog starts at the top.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		
		owner.showDialog(2);
	}
}
