/*
 * TrackInfoListener tied to one AudioItem of a Radio72666 activity. It turns a lookup result into
 * the trackInfo fields and opens dialog 2, using the item's own title and description.
 */
package com.mivorio.dev137436.app221868;

final class Radio72666_TrackInfoLoadedListener implements TrackInfoListener {
	final Radio72666 owner;
	final AudioItem track;
	
	Radio72666_TrackInfoLoadedListener(Radio72666 owner, AudioItem track) {
		this.owner = owner;
		this.track = track;
	}
	
	@Override public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown with the track details.
		this.owner.removeDialog(3);
		// Drops the finished task reference before the fields are written.
		this.owner.trackInfoTask = null;
		this.owner.trackInfoTitle = this.track.title;
		if (info != null) {
			this.owner.trackInfoArtist = info.artist;
			this.owner.trackInfoAlbum = info.album;
			this.owner.trackInfoYear = info.year;
		}
		else {
			// Empty strings replace any values left over from an earlier track.
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		// Blanked on every call, with or without info.
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.track.description;
		this.owner.trackInfoScrollY = 0;
		// The flag is set and the pending item cleared only after all fields are written, just
		// before showDialog(2).
		this.owner.showingTrackInfo = true;
		this.owner.pendingTrackInfoItem = null;
		this.owner.showDialog(2);
	}
}
