package com.mivorio.dev137436.app221868;

import android.content.Context;

/** The app's theme color and the name that goes with it. */
final class ColorUtils {

    private ColorUtils() {
    }

    /** The primary color of the context's theme, or 0 when the theme sets none. */
    static int getColor(Context context) {
        // A TypedArray must be recycled after use, so the finally block recycles it even when
        // getColor throws.
        android.content.res.TypedArray a = context.obtainStyledAttributes(new int[] { R.attr.colorPrimary });
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** The name shown for the app in the given theme color: the app's label. */
    static String getLabel(Context context, int color) {
        // The color is not used, so every color gives the same label.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
