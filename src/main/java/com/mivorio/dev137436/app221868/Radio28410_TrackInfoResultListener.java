/*
 * MetadataTask.ResultListener bound to one AudioItem of a Radio28410 activity. Results go to
 * showTrackInfo, and two error codes leave their HTML in lastBadHtml.
 */
package com.mivorio.dev137436.app221868;

final class Radio28410$15 implements MetadataTask.ResultListener {
	
	final Radio28410 radio;
	
	final AudioItem item;
	
	Radio28410$15(Radio28410 radio28410, AudioItem audioItem) {
		this.radio = radio28410;
		this.item = audioItem;
	}
	
	@Override
	public final void onResult(ShoutcastInfo shoutcastInfo) {
		// The received info is passed back to the activity together with the item it was requested
		// for.
		radio.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only codes -3 and -1 keep the stream address in lastBadHtml; all other codes are ignored.
		switch (errorCode) {
		case -3:
		case -1:
			// A later -3 or -1 replaces the earlier html; a null html is stored as is.
			radio.lastBadHtml = html;
			break;
		default:
			break;
		}
	}

}
