/*
 * Holds a view and an animation fixed at construction, and starts that animation on that view each
 * time run is called.
 */
package com.mivorio.dev137436.app221868;

import android.view.View;
import android.view.animation.Animation;

// Starts an animation on a view when run.
public class StartAnimationRunnable implements Runnable {
    private final View view;
    private final Animation animation;

    public StartAnimationRunnable(View view, Animation animation) {
        this.view = view;
        this.animation = animation;
    }

    @Override
    public void run() {
        view.startAnimation(animation);
    }
}
