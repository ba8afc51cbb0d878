/*
 * Result listener for a metadata request on one item. A ShoutcastInfo result is passed with the
 * item to the radio's showTrackInfo; an error does nothing except, for two codes, keep the HTML in
 * the radio's lastBadHtml.
 */
package com.mivorio.dev137436.app221868;

final class Radio28402_TrackInfoResultListener implements MetadataTask.ResultListener {
    final AudioItem item;
    private final Radio28402 radio28402;

    Radio28402_TrackInfoResultListener(Radio28402 radio, AudioItem item) {
        this.radio28402 = radio;
        this.item = item;
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 store the HTML in lastBadHtml; every other code leaves the
        // earlier value in place.
        switch (errorCode) {
            case -3:
            case -1:
                this.radio28402.lastBadHtml = html;
                break;
            default:
                break;
        }
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        this.radio28402.showTrackInfo(this.item, info);
    }
}
