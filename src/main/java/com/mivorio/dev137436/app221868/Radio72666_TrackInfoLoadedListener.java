package com.mivorio.dev137436.app221868;

final class Radio72666_TrackInfoLoadedListener implements TrackInfoListener {
	final Radio72666 this$0;
	final AudioItem val$track;
	
	Radio72666_TrackInfoLoadedListener(Radio72666 this$0, AudioItem val$track) {
		this.this$0 = this$0;
		this.val$track = val$track;
	}
	
	@Override public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown with the track details.
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null;
		this.this$0.trackInfoTitle = this.val$track.title;
		if (info != null) {
			this.this$0.trackInfoArtist = info.artist;
			this.this$0.trackInfoAlbum = info.album;
			this.this$0.trackInfoYear = info.year;
		}
		else {
			// Empty strings replace any values left over from an earlier track.
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$track.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.pendingTrackInfoItem = null;
		this.this$0.showDialog(2);
	}
}
