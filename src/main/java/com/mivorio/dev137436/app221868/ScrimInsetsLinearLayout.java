/*
 * Draws a drawable from the first styled attribute into the window-inset edge strips, over the
 * LinearLayout's children. fitSystemWindows stores a copy of the insets and enables drawing only
 * when a drawable exists. draw paints full-width top and bottom strips, then left and right strips
 * in the space between them, all shifted by the scroll offset. The drawable's callback is set on
 * attach and cleared on detach.
 */
package com.mivorio.dev137436.app221868;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout that draws a drawable into the insets areas, for the case
 * that the window does not fill the whole screen (e.g. when
 * windowTranslucentStatus is set).
 */
public class ScrimInsetsLinearLayout extends LinearLayout {
    /**
     * Callback interface.
     */
    public interface InsetsCallback {
    }

    /**
     * Scrim from the first styleable attribute; when it is null, nothing is painted and the view
     * stays marked as not drawing.
     */
    private Drawable backgroundDrawable;
    /**
     * Copy of the last insets passed to fitSystemWindows; until that first call it is null and no
     * scrim is drawn.
     */
    private Rect insets;
    /**
     * One rectangle reused for all four strips to avoid allocating in draw.
     */
    private Rect drawBounds = new Rect();
    private InsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyleAttr, 0);
        if (a != null) {
            backgroundDrawable = a.getDrawable(0);
            a.recycle();
            // Drawing stays off until insets arrive through fitSystemWindows.
            setWillNotDraw(true);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // Children are drawn before the scrim, which covers them along the edges.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && backgroundDrawable != null) {
            int sc = canvas.save();
            // Translating by the scroll offset pins the strips to the visible edges; the canvas is
            // restored to its saved state afterwards.
            canvas.translate(getScrollX(), getScrollY());
            // Top
            drawBounds.set(0, 0, width, insets.top);
            backgroundDrawable.setBounds(drawBounds);
            backgroundDrawable.draw(canvas);
            // Bottom
            drawBounds.set(0, height - insets.bottom, width, height);
            backgroundDrawable.setBounds(drawBounds);
            backgroundDrawable.draw(canvas);
            // Left
            drawBounds.set(0, insets.top, insets.left, height - insets.bottom);
            // Side strips span from insets.top to height - insets.bottom, leaving the corners to
            // the top and bottom strips. For example, with width 1080 and insets left 0 and right
            // 48, the right strip covers 1032–1080 and the left strip is empty.
            backgroundDrawable.setBounds(drawBounds);
            backgroundDrawable.draw(canvas);
            // Right
            drawBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            backgroundDrawable.setBounds(drawBounds);
            backgroundDrawable.draw(canvas);
            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Keep the insets to draw the scrim into
        this.insets = new Rect(insets);
        // Drawing is turned on only if there is a drawable to paint.
        setWillNotDraw(backgroundDrawable == null);
        // Schedules a redraw on the next animation frame with the new insets.
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Without the call to super the insets do not become padding, so the children extend under
        // the scrim; true reports the insets as consumed.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (backgroundDrawable != null) {
            // Registering as callback lets a changing drawable invalidate this view; clearing it
            // on detach drops the drawable's reference to the view.
            backgroundDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (backgroundDrawable != null) {
            backgroundDrawable.setCallback(null);
        }
    }

    /**
     * Sets the insets callback.
     *
     * @param listener The callback listener.
     */
    public void setOnInsetsCallback(InsetsCallback listener) {
        insetsCallback = listener;
    }
}
