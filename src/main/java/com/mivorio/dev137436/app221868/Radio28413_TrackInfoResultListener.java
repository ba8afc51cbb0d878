/*
 * MetadataTask.ResultListener for one AudioItem of a Radio28413 activity.
 */
package com.mivorio.dev137436.app221868;

/**
 * Receives metadata lookup results for one audio item and passes them back to the activity.
 */
final class Radio28413_TrackInfoResultListener implements MetadataTask.ResultListener {
	final AudioItem audioItem;
	final Radio28413 radio;

	Radio28413_TrackInfoResultListener(Radio28413 radio, AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onResult(ShoutcastInfo shoutcastInfo) {
		// The item is passed along so showTrackInfo knows which track the info was requested for;
		// a null ShoutcastInfo is forwarded unchanged.
		radio.showTrackInfo(audioItem, shoutcastInfo);
	}

	@Override
	public final void onError(String html, int status) {
		switch (status) {
			// For these two status codes the raw HTML response is kept on the activity.
			case -3:
			case -1:
				// mLastBad7Html is overwritten each time; any other status leaves it as it was.
				radio.mLastBad7Html = html;
				break;
			default:
				break;
		}
	}
}
