package com.mivorio.dev137436.app221868;

import android.content.Context;
import android.widget.Toast;

/**
* Helper methods to use an intent to open the market app
*/
public class Market54340 {
    /**
     * Reads the store sublink resource and opens it in the store app for the current build flavor,
     * with a web URL fallback passed alongside the intent URL.
     */
    public void runIntent(  Context context ) {
        String market_app_id = context.getApplicationContext().getResources().getString(R.string.Market54340_sublink);
        // We are building an Amazon version
        if (MarketLinks.isAmazonBuild()) {
            String market_id = MarketLinks.getAmazonAppId(market_app_id);
            // An empty Amazon id means no link can be built, so the user only sees a toast.
            if (market_id.length() > 0) {
                // Try to get the best link
                String market_url = "http://www.amazon.com/gp/mas/dl/" + market_id;
                String market_intent_url = "amzn://apps/" + market_id;
                MarketLinks.openMarketLink(context, market_intent_url, market_url);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }

        // We are building a version whose looked-up store URL serves as both intent and fallback
        }  else if (MarketLinks.usesStoreUrlLookup()) {
            String market_url = MarketLinks.getStoreUrl(context, market_app_id);
            String market_intent_url = market_url;
            // A null or empty looked-up URL silently opens nothing; unlike the Amazon branch, no
            // toast is shown.
            if ((market_intent_url != null) && (!market_intent_url.equals(""))) {
                MarketLinks.openMarketLink(context, market_intent_url, market_url);                  
            }
            // We are building a Google Play version
        } else {
            String market_intent_url = "market://" + market_app_id;
            String market_url;
            // The sublink decides the web path: "details?" and "developer?" go under store/apps
            // over http, "dev?" under store/apps over https, anything else directly under store.
            if (market_app_id.startsWith("details?") || market_app_id.startsWith("developer?")) {
                market_url = "http://play.google.com/store/apps/" + market_app_id;
            } else  if (market_app_id.startsWith("dev?")) {
                market_url = "https://play.google.com/store/apps/" + market_app_id;
            }
            else {
                market_url = "http://play.google.com/store/" + market_app_id;
            }
            MarketLinks.openMarketLink(context, market_intent_url, market_url);
        }
    }
}
