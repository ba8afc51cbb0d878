package com.mivorio.dev137436.app221868;

/**
 * Shows track info with only the item's title and description, leaving the other fields empty.
 */
final class ShowTrackInfoRunnable implements Runnable {
	final Radio28411 owner;
	
	final AudioItem audioItem;
	
	ShowTrackInfoRunnable(Radio28411 owner, AudioItem audioItem) {
		super();
		
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);

		Radio28411.stopRefreshSpin(owner);
		// Controls are refreshed here before the fields are set, while TrackInfoReadyListener
		// refreshes after setting them.
		Radio28411.refreshTrackInfoControls(owner);

		owner.trackInfoTitle = audioItem.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		Radio28411.prepareTrackInfo(owner);
		owner.showingTrackInfo = true;
		
		owner.showDialog(2);
	}
}
