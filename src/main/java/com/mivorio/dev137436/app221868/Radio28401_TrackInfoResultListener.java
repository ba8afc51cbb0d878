package com.mivorio.dev137436.app221868;

final class Radio28401_TrackInfoResultListener implements MetadataTask.ResultListener {
    final Radio28401 this$0;
    final AudioItem item;

    Radio28401_TrackInfoResultListener(Radio28401 radio, AudioItem item) {
        this.this$0 = radio;
        this.item = item;
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the returned HTML in lastBadHtml; every other code is
        // ignored and leaves the previous value unchanged.
        switch (errorCode) {
            case -3:
            case -1:
                this$0.lastBadHtml = html;
                break;
            default:
                break;
        }
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        this$0.showTrackInfo(item, info);
    }
}
