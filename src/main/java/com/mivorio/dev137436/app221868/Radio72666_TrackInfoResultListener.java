package com.mivorio.dev137436.app221868;

final class Radio72666_TrackInfoResultListener implements MetadataTask.ResultListener {
	final Radio72666 this$0;
	final AudioItem val$track;
	
	Radio72666_TrackInfoResultListener(Radio72666 this$0, AudioItem val$track) {
		this.this$0 = this$0;
		this.val$track = val$track;
	}
	
	@Override public final void onResult(ShoutcastInfo shoutcastInfo) {
		this.this$0.showTrackInfo(this.val$track, shoutcastInfo);
	}
	
	@Override public final void onError(String badHtml, int reason) {
		// The bad HTML is kept only for reasons -3 and -1. Any other reason is ignored.
		switch (reason) {
			case -3:
			case -1:
				this.this$0.lastBadHtml = badHtml;
				break;
			default:
				break;
		}
	}
}
