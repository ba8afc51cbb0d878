/*
 * WebView that acts as a nested-scrolling child, so a scrolling parent can take part of each
 * vertical drag. Every NestedScrollingChild method delegates to the NestedScrollingChildHelper
 * built in initialize, using touch-type scrolling. onTouchEvent starts a nested scroll on down,
 * offers each move's delta to the parent before and after the page scrolls, and stops the nested
 * scroll on up, cancel or a second pointer.
 */
package com.mivorio.dev137436.app221868;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {
	private int lastMotionY;
	private NestedScrollingChildHelper childHelper;
	private final int[] scrollOffset = new int[2];
	private final int[] scrollConsumed = new int[2];
	/**
	 * Total vertical shift the parent has applied since the last down event; added to each copied
	 * event so its coordinates stay in one frame while the view moves.
	 */
	private int nestedOffsetY;

	public static final String TAG = NestedScrollWebView.class.getSimpleName();

	public NestedScrollWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public NestedScrollWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	private void initialize() {
		childHelper = new NestedScrollingChildHelper(this);
		setNestedScrollingEnabled(true);
	}

	// v4
	@Override
	public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
		return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
	}

	@Override
	public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
		return childHelper.dispatchNestedPreFling(velocityX, velocityY);
	}

	@Override
	public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
		return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
	}

	@Override
	public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
		return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
	}

	public boolean hasNestedScrollingParent() {
		return childHelper.hasNestedScrollingParent(ViewCompat.TYPE_TOUCH);
	}

	public boolean isNestedScrollingEnabled() {
		return childHelper.isNestedScrollingEnabled();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// For moves, a shifted copy is handed to the WebView, so the caller's event is left
		// unchanged.
		MotionEvent vtev = MotionEvent.obtain(event);
		int action = event.getActionMasked();

		if (action == MotionEvent.ACTION_DOWN) {
			nestedOffsetY = 0;
		}
		int y = (int) event.getY();
		vtev.offsetLocation(0, nestedOffsetY);
		boolean returnValue = false;

		switch (action) {
			case MotionEvent.ACTION_DOWN:
				lastMotionY = y;
				startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
				returnValue = super.onTouchEvent(event);
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				stopNestedScroll();
				returnValue = super.onTouchEvent(event);
				break;
			case MotionEvent.ACTION_MOVE:
				// Positive deltaY means the finger moved up: lastMotionY 500 and y 480 give 20
				// pixels of upward scroll.
				int deltaY = lastMotionY - y;
				if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
					// The parent already took scrollConsumed[1]; only the rest is left for this
					// view.
					deltaY -= scrollConsumed[1];
					vtev.offsetLocation(0, scrollOffset[1]);
					nestedOffsetY += scrollOffset[1];
				}

				int oldY = getScrollY();
				// The parent's shift of this view is taken out so the next delta measures finger
				// movement only.
				lastMotionY = y - scrollOffset[1];
				// Scroll cannot go below 0: at scrollY 10 with deltaY -30, newScrollY is 0,
				// dyConsumed -10 and dyUnconsumed -20, which is offered to the parent.
				int newScrollY = Math.max(0, oldY + deltaY);
				int dyConsumed = newScrollY - oldY;
				int dyUnconsumed = deltaY - dyConsumed;

				if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollOffset)) {
					lastMotionY -= scrollOffset[1];
					vtev.offsetLocation(0, scrollOffset[1]);
					nestedOffsetY += scrollOffset[1];
				}

				returnValue = super.onTouchEvent(vtev);
				vtev.recycle();
				break;
			default:
				break;
		}

		return returnValue;
	}

	public void setNestedScrollingEnabled(boolean enabled) {
		childHelper.setNestedScrollingEnabled(enabled);
	}

	public boolean startNestedScroll(int axes) {
		return childHelper.startNestedScroll(axes, ViewCompat.TYPE_TOUCH);
	}

	public void stopNestedScroll() {
		childHelper.stopNestedScroll(ViewCompat.TYPE_TOUCH);
	}
}
