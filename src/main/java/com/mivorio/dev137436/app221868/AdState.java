package com.mivorio.dev137436.app221868;

/**
 * When an interstitial helper runs the caller's action: before the ad shows, right after, on a
 * failure, or when the ad finishes.
 */
final class AdState {
    /**
     * Plain int codes rather than an enum.
     */
    static final int BEFORE_SHOW = 0;
    static final int AFTER_SHOW = 1;
    static final int ON_FAILURE = 2;
    static final int ON_FINISH = 3;

    /**
     * No instances: the class only holds the constants.
     */
    private AdState() {
    }
}
