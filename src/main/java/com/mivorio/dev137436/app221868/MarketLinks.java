package com.mivorio.dev137436.app221868;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

// Opens store pages. This is the Google Play build: the Amazon and looked-up store branches
// don't apply.
public final class MarketLinks {

    private MarketLinks() {
    }

    /**
     * Always false in this build.
     */
    public static boolean isAmazonBuild() {
        return false;
    }

    /**
     * Always false in this build.
     */
    public static boolean usesStoreUrlLookup() {
        return false;
    }

    // "details?id=<package>" becomes Amazon's "android?p=<package>"; other sublinks have no id.
    public static String getAmazonAppId(String sublink) {
        // 11 is the length of "details?id=". For example, "details?id=a.b" gives "android?p=a.b".
        return sublink.startsWith("details?id=") ? "android?p=" + sublink.substring(11) : "";
    }

    // No store URL lookup in this build.
    public static String getStoreUrl(Context context, String sublink) {
        return null;
    }

    // Opens the store app's URL, or the web URL when no app handles it.
    public static void openMarketLink(Context context, String intentUrl, String webUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(intentUrl));
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent.setData(Uri.parse(webUrl));
        }
        // NEW_TASK lets a context that is not an activity start the page.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
