/*
 * LinearLayout that, on its first draw, copies the canvas's maximum bitmap width and height into
 * TextureLimits when that canvas is hardware accelerated on API 14 or later.
 */
package com.mivorio.dev137436.app221868;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        	if (canvas.isHardwareAccelerated()) {
        		TextureLimits.maxBitmapWidth = canvas.getMaximumBitmapWidth();
        		TextureLimits.maxBitmapHeight = canvas.getMaximumBitmapHeight();
        	}
        }
        // Drawing is switched off after this pass, so the limits are read on the first draw only,
        // even when that canvas was not accelerated.
        setWillNotDraw(true);
    }
}
