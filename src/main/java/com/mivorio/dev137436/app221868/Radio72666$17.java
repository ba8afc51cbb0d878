package com.mivorio.dev137436.app221868;

final class Radio72666$17 implements Runnable {
	final Radio72666 this$0;
	final  AudioItem val$track;
	
	Radio72666$17(Radio72666 this$0, AudioItem val$track) {
		this.this$0 = this$0;
		this.val$track = val$track;
	}
	
	@Override public final void run() {
		// This fills the same fields as Radio72666$16 with no track info, but calls access$5200
		// before setting the fields rather than after.
		this.this$0.removeDialog(3);
		Radio72666.access$5000(this.this$0);
		Radio72666.access$5200(this.this$0);
		this.this$0.trackInfoTitle = this.val$track.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$track.description;
		Radio72666.access$4800(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
