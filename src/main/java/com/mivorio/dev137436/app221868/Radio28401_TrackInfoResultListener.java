/*
 * Listener for a metadata request on one item: a result goes with the item to the radio's
 * showTrackInfo, and an error may record the returned HTML in lastBadHtml without any other
 * change.
 */
package com.mivorio.dev137436.app221868;

final class Radio28401_TrackInfoResultListener implements MetadataTask.ResultListener {
    final Radio28401 radio;
    final AudioItem item;

    Radio28401_TrackInfoResultListener(Radio28401 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the returned HTML in lastBadHtml; every other code is
        // ignored and leaves the previous value unchanged.
        switch (errorCode) {
            case -3:
            case -1:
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
