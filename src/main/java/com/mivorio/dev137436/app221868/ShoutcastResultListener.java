/*
 * Forwards each metadata result for one track to the owner's showTrackInfo.
 */
package com.mivorio.dev137436.app221868;

final class ShoutcastResultListener implements MetadataTask.ResultListener {
    final Radio28415 owner;
    final AudioItem track;

    ShoutcastResultListener(Radio28415 owner, AudioItem track) {
        super();
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        owner.showTrackInfo(track, info);
    }

    @Override
    public final void onError(String message, int errType) {
        // Keep the message for these error types
        switch (errType) {
            // Only error types -3 and -1 store their message in lastBadHtml; any other type leaves
            // it unchanged.
            case -3:
            case -1: {
                owner.lastBadHtml = message;
                break;
            }
        }
    }
}
