/*
 * Ties a metadata lookup to one audio item of Radio28403. A result goes to showTrackInfo together
 * with that stored item, and an error never shows anything to the user.
 */
package com.mivorio.dev137436.app221868;

/**
 * Listener for a metadata lookup on one audio item; a finished track goes back to the owner
 * through its showTrackInfo.
 */
final class Radio28403_TrackInfoResultListener implements MetadataTask.ResultListener {
    final Radio28403 owner;
    final AudioItem item;

    Radio28403_TrackInfoResultListener(Radio28403 radio28403, AudioItem audioitem) {
        owner = radio28403;
        item = audioitem;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        owner.showTrackInfo(item, info);
    }

    // Keeps the stream address only for the error codes -3 and -1
    @Override
    public final void onError(String html, int errorCode) {
        // Both codes fall through to the same assignment, and the last error with either code
        // overwrites any earlier value.
        switch (errorCode) {
        case -3:
        case -1:
            owner.lastBadHtml = html;
            return;
        default:
            return;
        }
    }
}
