/*
 * Inflates a layout chosen by a subclass into a container and, for top or bottom placement with
 * auto-hide enabled, slides it out of view after a delay. Subclasses supply the layout id, decide
 * through shouldShow whether to inflate, and fill in the view in bindView.
 */
package com.mivorio.dev137436.app221868;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public abstract class SlideBanner {
	protected void onAttach(Activity context) {}
	protected void onHide(Activity context) {}
	protected void onDismiss(Activity context) {}
	protected abstract int getLayoutId();
	protected abstract boolean shouldShow();
	protected abstract boolean bindView(Activity context, View view);
	
	public boolean show(Activity context, ViewGroup container, int placement) {
		// A null activity or container returns false before anything is inflated.
		if (context == null || container == null) return false;
		LayoutInflater inflater = context.getLayoutInflater();
		int id = this.getLayoutId();
		View view = null;
		
		if (this.shouldShow() && inflater != null) {
			view = inflater.inflate(id, null);
			// The result of bindView is not checked, so the view is still added.
			if (view != null) this.bindView(context, view);
		}
		
		if (view != null) {
			container.addView(view);

			// after 20 seconds, slide the banner out of view
			if (placement == Banners.Placement.BOTTOM) {
				if (Banners.AutoHide.isEnabled(context)) {
					Handler h = new Handler();
					// Y moves from 0 to 1.0 of the view's own height, so a bottom banner leaves
					// downward over 500 ms and speeds up as it goes.
					TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
							Animation.RELATIVE_TO_SELF, 0.0f,
							Animation.RELATIVE_TO_SELF, 0.0f,
							Animation.RELATIVE_TO_SELF, 1.0f);
					anim.setDuration(500);
					anim.setInterpolator(new AccelerateInterpolator(1));
					anim.setAnimationListener(new HideOnAnimationEnd(view));
					StartAnimationRunnable hideTask = new StartAnimationRunnable(view, anim);
					// The delayed slide is posted to a Handler on the calling thread, so show must
					// run on a thread with a Looper, such as the UI thread.
					h.postDelayed(hideTask, 20000);
				}
			} else if (placement == Banners.Placement.TOP) {
				if (Banners.AutoHide.isEnabled(context)) {
					Handler h = new Handler();
					// Here Y goes to -1.0, which moves a top banner up by its full height.
					TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
							Animation.RELATIVE_TO_SELF, 0.0f,
							Animation.RELATIVE_TO_SELF, 0.0f,
							Animation.RELATIVE_TO_SELF, -1.0f);
					anim.setDuration(500);
					anim.setInterpolator(new AccelerateInterpolator(1));
					anim.setAnimationListener(new HideOnAnimationEnd(view));
					StartAnimationRunnable hideTask = new StartAnimationRunnable(view, anim);
					h.postDelayed(hideTask, 20000);
				}
			}
			// True whenever a view was added, whether or not auto-hide applies.
			return true;
		}
		else return false;
	}
	
	boolean shown = false;
	BannerCallback callback;
	private boolean dismissed = false;	
}
