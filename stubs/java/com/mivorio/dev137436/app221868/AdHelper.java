// Stand-in for the app's ad service, which is not rebuilt here: it loads and shows no ad.
package com.mivorio.dev137436.app221868;

import android.app.Activity;
import android.view.ViewGroup;

public final class AdHelper {

    private AdHelper() {
    }

    public static void load() {
    }

    public static void loadContentAd(Activity activity, ViewGroup container) {
    }

    public static void refresh() {
    }

    public static void onActivityStop(Activity activity) {
    }
}
