/*
 * MetadataTask.ResultListener holding a Radio28412 activity and one AudioItem. onResult forwards
 * the info with the item to showTrackInfo, and onError may record html.
 */
package com.mivorio.dev137436.app221868;

/**
 * Passes metadata results for one AudioItem back to the Radio28412 instance.
 */
final class Radio28412_TrackInfoResultListener implements MetadataTask.ResultListener {
    final Radio28412 radio;
    final AudioItem item;

    Radio28412_TrackInfoResultListener(Radio28412 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
    	radio.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String html, int errorCode) {
		// Only codes -1 and -3 keep the html in lastBadHtml; all other codes are ignored.
		switch (errorCode) {
			case -3:
			case -1: {
		        // Replaces any earlier value; codes such as -2 or 0 leave lastBadHtml untouched.
		        radio.lastBadHtml = html;
		        break;
			}
			default:
				break;
		}
    }
}
