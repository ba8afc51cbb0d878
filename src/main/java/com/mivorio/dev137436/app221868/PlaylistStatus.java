package com.mivorio.dev137436.app221868;

/**
 * The state of a station's playlist file as its playlist manager last left it; the managers keep
 * its name in SharedPreferences and send it in their broadcasts.
 */
public enum PlaylistStatus {
    /**
     * Stored and sent by name and parsed back with valueOf, so renaming a constant breaks values
     * already saved.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
