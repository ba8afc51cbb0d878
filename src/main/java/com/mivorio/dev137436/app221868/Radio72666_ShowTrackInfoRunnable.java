package com.mivorio.dev137436.app221868;

final class Radio72666_ShowTrackInfoRunnable implements Runnable {
	final Radio72666 this$0;
	final  AudioItem val$track;
	
	Radio72666_ShowTrackInfoRunnable(Radio72666 this$0, AudioItem val$track) {
		this.this$0 = this$0;
		this.val$track = val$track;
	}
	
	@Override public final void run() {
		// This fills the same fields as Radio72666_TrackInfoLoadedListener with no track info, but
		// clears the pending item before setting the fields rather than after.
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null;
		this.this$0.pendingTrackInfoItem = null;
		this.this$0.trackInfoTitle = this.val$track.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$track.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
