package com.mivorio.dev137436.app221868;

/**
 * Passes stream metadata to the radio screen. Error codes -1 and -3 keep the returned HTML on the
 * radio; other codes are ignored.
 */
final class TrackInfoResultListener implements MetadataTask.ResultListener {
    final Radio28416 radio;
    final AudioItem item;

    TrackInfoResultListener(Radio28416 r, AudioItem tempItem) {
        radio = r;
        item = tempItem;
    }

    @Override
    public final void onInfoReceived(ShoutcastInfo info) {
        Radio28416.access$2900(radio, item, info);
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
