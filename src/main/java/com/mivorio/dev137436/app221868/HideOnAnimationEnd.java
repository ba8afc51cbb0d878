/*
 * An animation listener bound to one view, where only the end callback does anything.
 */
package com.mivorio.dev137436.app221868;

import android.view.View;
import android.view.animation.Animation;

// Hides a view once its animation ends.
public class HideOnAnimationEnd implements Animation.AnimationListener {
    private final View view;

    public HideOnAnimationEnd(View view) {
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // GONE rather than INVISIBLE, so the view also stops taking up space in its layout. Start
        // and repeat do nothing.
        view.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
