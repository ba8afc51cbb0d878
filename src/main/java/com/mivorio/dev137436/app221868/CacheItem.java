package com.mivorio.dev137436.app221868;

import java.io.Serializable;

/**
 * The cache entry of one playlist item: its state, whether its file is completely downloaded,
 * its progress and the path of its file.
 */
public class CacheItem implements Serializable {
    /**
     * Kept fixed so that cache files written earlier still deserialize.
     */
    private static final long serialVersionUID = 1L;

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, STOPPED, STREAMING, PLAYING, PAUSED
    }

    public boolean completed;
    public CacheState state = CacheState.NONE;
    public int progress;
    public String filePath = "";

    /**
     * Returns a new object each time, so a caller may change it without affecting others.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
