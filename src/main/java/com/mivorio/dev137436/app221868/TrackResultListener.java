package com.mivorio.dev137436.app221868;

final class TrackResultListener implements ShoutcastInfoRequest.ResultListener {
	final Radio28409 radio;
	final AudioItem item;

	TrackResultListener(Radio28409 ownerRadio, AudioItem item) {
		radio = ownerRadio;
		this.item = item;
	}

	@Override
	public final void onStatus(String html, int result) {
		switch (result) {
		// Only results -3 and -1 keep the returned HTML; other results are ignored.
		case -3:
		case -1:
			radio.lastBadHtml = html;
			break;
		default:
			break;
		}
	}

	@Override
	public final void onInfoLoaded(ShoutcastInfo info) {
		Radio28409.access$2900(radio, item, info);
	}
}
