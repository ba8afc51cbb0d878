/*
 * Opens the store page named by the Market207302_sublink string resource, choosing by build type.
 * Amazon builds use the Amazon app id, store-lookup builds use a URL resolved by MarketLinks, and
 * other builds use a market URI with a Play web link.
 */
package com.mivorio.dev137436.app221868;

import android.content.Context;
import android.widget.Toast;

public class Market207302
{
    public void runIntent (Context context)
    {
        String link = context.getApplicationContext().getResources().getString(R.string.Market207302_sublink);
        if (MarketLinks.isAmazonBuild()) {
            String linkId = MarketLinks.getAmazonAppId(link);
            // An empty id shows a toast instead of opening anything.
            if (linkId.length() > 0) {
                MarketLinks.openMarketLink(context, "amzn://apps/" + linkId, "http://www.amazon.com/gp/mas/dl/" + linkId);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketLinks.usesStoreUrlLookup()) {
            String storeUrl = MarketLinks.getStoreUrl(context, link);
            // Nothing opens when the lookup yields null or an empty string.
            if (storeUrl != null && !storeUrl.equals("")) {
                MarketLinks.openMarketLink(context, storeUrl, storeUrl);
            }
        } else {
            // For example, "details?id=x" and "developer?id=y" go under store/apps/ over http,
            // "dev?id=1" under store/apps/ over https, and anything else directly under store/.
            boolean isDesktopLink = link.startsWith("details?") || link.startsWith("developer?");
            String desktopLink = "http://play.google.com/store/" + link;
            if (isDesktopLink) {
                desktopLink = "http://play.google.com/store/apps/" + link;
            } else if (link.startsWith("dev?")) {
                desktopLink = "https://play.google.com/store/apps/" + link;
            }
            MarketLinks.openMarketLink(context, "market://" + link, desktopLink);
        }
    }
}
