package com.mivorio.dev137436.app221868;

/**
 * Listener to receive the metadata lookup result for an audio item.
 */
final class TrackInfoResultListener implements MetadataTask.ResultListener {
    final Radio28406 radio;
    final AudioItem item;

    TrackInfoResultListener(Radio28406 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(final ShoutcastInfo info) {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(final String url, final int errorCode) {
        // Only error codes -3 and -1 record the URL; all other errors are ignored.
        switch (errorCode) {
            case -3:
            case -1:
                radio.lastBadHtml = url;
                break;
        }
    }
}
