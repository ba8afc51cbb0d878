/*
 * Runnable holding a Radio72666 activity and one AudioItem. It shows dialog 2 with details taken
 * from the item alone, after removing dialog 3 and dropping the task and pending-item references.
 */
package com.mivorio.dev137436.app221868;

final class Radio72666_ShowTrackInfoRunnable implements Runnable {
	final Radio72666 owner;
	final  AudioItem track;
	
	Radio72666_ShowTrackInfoRunnable(Radio72666 owner, AudioItem track) {
		this.owner = owner;
		this.track = track;
	}
	
	@Override public final void run() {
		// This fills the same fields as Radio72666_TrackInfoLoadedListener with no track info, but
		// clears the pending item before setting the fields rather than after.
		this.owner.removeDialog(3);
		this.owner.trackInfoTask = null;
		this.owner.pendingTrackInfoItem = null;
		this.owner.trackInfoTitle = this.track.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.track.description;
		// Scroll restarts at the top for the new track.
		this.owner.trackInfoScrollY = 0;
		// Set before showDialog(2), so code run while the dialog is built already sees it as true.
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
