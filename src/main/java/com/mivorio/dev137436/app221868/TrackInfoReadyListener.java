/*
 * Listener that, when track info arrives, removes dialog 3 and stops the refresh spin. It copies
 * the audio item's title and description and the info's artist, album and year into the owner's
 * fields, using blanks when the info is null, and then shows dialog 2.
 */
package com.mivorio.dev137436.app221868;

final class TrackInfoReadyListener implements TrackInfoListener {
	final Radio28411 owner;
	
	final AudioItem audioItem;

	TrackInfoReadyListener(Radio28411 owner, AudioItem audioItem) {
		super();
		
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.stopRefreshSpin();

		owner.trackInfoTitle = audioItem.title;
		if (trackInfo != null) { 
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;

		owner.pendingTrackInfoItem = null;
		
		owner.showDialog(2);
	}
}
