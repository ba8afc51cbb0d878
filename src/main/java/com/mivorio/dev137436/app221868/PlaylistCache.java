package com.mivorio.dev137436.app221868;

/**
 * The cache state of a playlist's items, keyed by the item's uri.
 */
public interface PlaylistCache {

    /**
     * Told the new state each time an item's cache state changes; the string is the item's uri.
     */
    interface AudioCacheListener {
        void onStatusChanged(String item, CacheItem.CacheState status);
    }

    void setListener(AudioCacheListener listener);

    void setProgress(String item, int value);

    /**
     * Sets the value and the state in one call, where setProgress and setStatus set them one at a
     * time.
     */
    void setItem(String item, int value, CacheItem.CacheState status);

    void setStatus(String item, CacheItem.CacheState status);

    void setFilePath(String item, String filePath);

    void setCompleted(String item, boolean value);

    CacheItem getItem(String item);

    /**
     * The cache-status walk calls this before getItem for every uri.
     */
    boolean hasItem(String item);

    /** True when the item's file is completely downloaded. */
    boolean isCached(String item);

    CacheItem.CacheState getStatus(String item);

    String getFilePath(String item);

    String getFileName(String item);

    /** The folder the cached files are downloaded to. */
    String getCachePath();

    /** The path in the cache folder that the item's file is downloaded to. */
    String createFilePath(String item);
}
