package com.mivorio.dev137436.app221868;

/**
 * How the track cache behaves: caching is on, a completed file is checked on disk before it is
 * taken as gone, and queued items are downloaded.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    /**
     * Fixed values; nothing here reads a stored setting.
     */
    public static boolean isEnabled() {
        return true;
    }

    public static boolean isDeleteOnLowSpace() {
        return true;
    }

    public static boolean isDownloadEnabled() {
        return true;
    }
}
