/*
 * Passes metadata results to Radio28416.showTrackInfo; on error, only codes -1 and -3 keep the
 * returned HTML in lastBadHtml, and other codes are dropped.
 */
package com.mivorio.dev137436.app221868;

final class Radio28416_TrackInfoResultListener implements MetadataTask.ResultListener {
    final Radio28416 radio;
    final AudioItem item;

    Radio28416_TrackInfoResultListener(Radio28416 r, AudioItem tempItem) {
        radio = r;
        item = tempItem;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int errorCode) {
        switch (errorCode) {
            default:
                break;

            case -1:
            case -3:
                radio.lastBadHtml = html;
                break;
        }
    }
}
