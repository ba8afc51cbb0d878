package com.mivorio.dev137436.app221868;

/**
 * Receives the tags read by {@link AssetInfoTask} or {@link HttpMetadataTask}; null when they
 * could not be read.
 */
public interface TrackInfoListener {
    /**
     * Implementations must handle a null argument as well as a filled one.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
