/*
 * Base for an interstitial ad wrapper that runs a caller's action around showing an ad. Subclasses
 * supply loading, showing and the current AdState, and that state decides when the action runs.
 * show, onAdFailed and onAdCompleted all go through runPendingAction, which clears the action
 * after running it, so it runs at most once per show call; each path then asks AdHelper to load
 * the next ad. Separately, a static receiver, registered at most once until it is unregistered,
 * caches the current AudioItem from playback-state broadcasts into shared static fields.
 */
package com.mivorio.dev137436.app221868;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

    /**
     * Action passed to show; null once it has run or when none is pending.
     */
    private Runnable pendingAction;
    boolean enabled = true;

    protected abstract boolean isAvailable();

    private static AudioServiceReceiver receiver = null;

    protected abstract int getState();

    static Context appContext;
    static boolean ready = false;
    static AudioItem currentItem;
    static boolean awaitingCurrentItem = false;

    /**
     * In BEFORE_SHOW the action runs and a load starts before showAd. In AFTER_SHOW it runs after
     * showAd. A false result from showAd also runs it at once; in other states it waits for an ad
     * callback.
     */
    public final boolean show(Activity activity, Runnable action) {
        pendingAction = action;
        boolean result;
        if (getState() == AdState.BEFORE_SHOW) {
            runPendingAction();
            AdHelper.load();
        }
        result = showAd(activity);
        if (!result || getState() == AdState.AFTER_SHOW) {
            runPendingAction();
            AdHelper.load();
        }
        return result;
    }

    protected abstract boolean showAd(Activity activity);

    protected abstract void loadAd();

    protected abstract boolean canShow(Activity activity);

    protected void onAdClosed() {
    }

    /**
     * Runs the pending action only in the ON_FAILURE or ON_FINISH states, but always requests a
     * new ad load.
     */
    protected final void onAdFailed() {
        if (this.getState() == AdState.ON_FAILURE || this.getState() == AdState.ON_FINISH) {
            runPendingAction();
        }
        AdHelper.load();
    }

    /**
     * Completion runs the pending action only in ON_FINISH; in other states the action stays
     * pending.
     */
    protected final void onAdCompleted() {
        if (this.getState() == AdState.ON_FINISH) {
            runPendingAction();
        }
        AdHelper.load();
    }

    /**
     * The static field guards this, so repeated calls register one receiver; unregisterReceiver
     * clears the field so a later call can register again.
     */
    static void registerReceiver(Context context) {
        if (receiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app221868.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            receiver = new AudioServiceReceiver();
            context.registerReceiver(receiver, filter);
        }
    }

    static void unregisterReceiver(Context context) {
        if (receiver != null) {
            try {
                // Unregistering a receiver that this context did not register throws
                // IllegalArgumentException; the field is cleared either way.
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
                e.printStackTrace();
            }
            receiver = null;
        }
    }

    private void runPendingAction() {
        if (this.pendingAction != null) {
            this.pendingAction.run();
            this.pendingAction = null;
        }
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (action != null) {
                    if ("com.mivorio.dev137436.app221868.broadcast.STATE_CHANGED".equals(action)) {
                        String _state = intent.getStringExtra("com.mivorio.dev137436.app221868.extra.STATE");
                        // Enum.valueOf throws if the STATE extra is missing or names no
                        // PlaybackState.
                        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(_state);
                        switch (state) {
                            case Paused:
                                // Stores the broadcast's current item once per awaitingCurrentItem
                                // request; other states are ignored.
                                if (awaitingCurrentItem) {
                                    currentItem = intent.getParcelableExtra("com.mivorio.dev137436.app221868.extra.CURRENT_ITEM");
                                    awaitingCurrentItem = false;
                                }
                                break;
                        }
                    }
                }
            }
        }
    }
}
