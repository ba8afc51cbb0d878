/*
 * MetadataTask.ResultListener for one AudioItem of a Radio72666 activity. onResult forwards the
 * info with the item to showTrackInfo.
 */
package com.mivorio.dev137436.app221868;

final class Radio72666_TrackInfoResultListener implements MetadataTask.ResultListener {
	final Radio72666 owner;
	final AudioItem track;
	
	Radio72666_TrackInfoResultListener(Radio72666 owner, AudioItem track) {
		this.owner = owner;
		this.track = track;
	}
	
	@Override public final void onResult(ShoutcastInfo shoutcastInfo) {
		this.owner.showTrackInfo(this.track, shoutcastInfo);
	}
	
	@Override public final void onError(String badHtml, int reason) {
		// The bad HTML is kept only for reasons -3 and -1. Any other reason is ignored.
		switch (reason) {
			case -3:
			case -1:
				// Replaces the previous value; for example reason -2 leaves lastBadHtml as it was.
				this.owner.lastBadHtml = badHtml;
				break;
			default:
				break;
		}
	}
}
