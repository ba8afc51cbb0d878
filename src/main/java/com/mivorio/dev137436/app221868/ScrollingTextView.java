/*
 * A TextView that always reports itself focused and ignores focus-loss events, so focus-dependent
 * behaviour such as marquee scrolling keeps running after another view or window takes focus.
 */
package com.mivorio.dev137436.app221868;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

  public ScrollingTextView(final Context context) {
    super(context);
  }

  public ScrollingTextView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
  }

  public ScrollingTextView(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected void onFocusChanged(final boolean focused, final int direction,
      final Rect previouslyFocusedRect) {
    // Only a gain of focus reaches TextView; a loss is dropped.
    if (focused) {
      super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }
  }

  @Override
  public void onWindowFocusChanged(final boolean focused) {
    // A loss of window focus is likewise never passed on.
    if (focused) {
      super.onWindowFocusChanged(focused);
    }
  }

  @Override
  public boolean isFocused() {
    // Always true, so every focus check in TextView succeeds.
    return true;
  }

}
