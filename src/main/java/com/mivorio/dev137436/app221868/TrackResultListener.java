/*
 * Routes MetadataTask results to the owning Radio28409: a ShoutcastInfo is passed with the item to
 * showTrackInfo, and error HTML is stored for two result codes.
 */
package com.mivorio.dev137436.app221868;

final class TrackResultListener implements MetadataTask.ResultListener {
	final Radio28409 radio;
	final AudioItem item;

	TrackResultListener(Radio28409 ownerRadio, AudioItem item) {
		radio = ownerRadio;
		this.item = item;
	}

	@Override
	public final void onError(String html, int result) {
		switch (result) {
		// Only results -3 and -1 keep the stream address; other results are ignored.
		case -3:
		case -1:
			// Overwrites any earlier value, so the owner keeps only the most recent error HTML.
			radio.lastBadHtml = html;
			break;
		default:
			break;
		}
	}

	@Override
	public final void onResult(ShoutcastInfo info) {
		radio.showTrackInfo(item, info);
	}
}
