package com.mivorio.dev137436.app221868;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/** Reads colors from the themes that the app's attributes name. */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The theme resource an attribute of the context's theme points at, or 0 when it names none. */
    static int resolveThemeId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so resourceId is the final resource, not an
        // intermediate attribute.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context's theme with the given theme laid over it. */
    static Resources.Theme loadTheme(Context context, int themeId) {
        Resources.Theme theme = context.getResources().newTheme();
        // Copying the context theme first keeps every attribute that the overlay leaves unset.
        theme.setTo(context.getTheme());
        // force=true lets the overlay replace values already set.
        theme.applyStyle(themeId, true);
        return theme;
    }

    static int getTextColor(Resources.Theme theme) {
        // Falls back to 0, a fully transparent color, when the theme has no primary text color.
        return getColor(theme, android.R.attr.textColorPrimary, 0);
    }

    /** The theme's accent color, or the fallback when it has none. */
    static int getHighlightColor(Resources.Theme theme, int fallback) {
        return getColor(theme, R.attr.colorAccent, fallback);
    }

    private static int getColor(Resources.Theme theme, int attr, int fallback) {
        TypedArray a = theme.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, fallback);
        } finally {
            // Recycles the TypedArray even when getColor throws.
            a.recycle();
        }
    }
}
