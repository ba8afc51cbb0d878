/*
 * Connects a MetadataTask to a Radio28411 activity for one AudioItem. A result is forwarded to
 * showTrackInfo with that item, and an error only updates lastBadHtml for codes -3 and -1.
 */
package com.mivorio.dev137436.app221868;

/**
 * Handles Shoutcast lookup results for one audio item on behalf of the owning Radio28411.
 */
final class Radio28411_TrackInfoResultListener implements MetadataTask.ResultListener {
	final Radio28411 owner;
	
	final AudioItem audioItem;

	Radio28411_TrackInfoResultListener(final Radio28411 owner, final AudioItem audioItem) {
		super();
		
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void onResult(ShoutcastInfo shoutcastInfo) {
		// No null check here: a null ShoutcastInfo is passed on unchanged.
		owner.showTrackInfo(audioItem, shoutcastInfo);
	}

	@Override
	public final void onError(final String html, final int result) {

		// keep the stream address for these two failure codes
		switch (result) {
		// For these codes the stream address is stored on the owner; other codes are ignored.
		case -3:
		case -1:
			// Stores the html as given, replacing any earlier value; for example result -2 leaves
			// the old value in place.
			owner.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
