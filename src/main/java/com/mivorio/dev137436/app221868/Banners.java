/*
 * Holds banner placement constants and one resource lookup, and it cannot be instantiated.
 */
package com.mivorio.dev137436.app221868;

import android.content.Context;

public final class Banners {

    private Banners() {
    }

    public static final class Placement {
        public static final int TOP = 0;
        public static final int BOTTOM = 1;

        private Placement() {
        }
    }

    public static final class AutoHide {

        private AutoHide() {
        }

        /**
         * Reads the banners_auto_hide boolean resource on each call, so the value always comes
         * from the app's resources.
         */
        public static boolean isEnabled(Context context) {
            return context.getResources().getBoolean(R.bool.banners_auto_hide);
        }
    }
}
