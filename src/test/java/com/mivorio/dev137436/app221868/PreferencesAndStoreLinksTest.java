/*
 * Robolectric checks of two paths from the home screen. First, the options menu opens the
 * preferences screen, where the play-mode ListPreference both sets what
 * PodcastPreferences.getDefaultPlayMode reads and shows the chosen mode as its summary. Second,
 * the store entries start a view intent for the market address when the package manager resolves
 * one, and for the web address otherwise. open taps an entry by its title and returns the data of
 * the intent that was started. openSublink runs a Market action directly, with a context whose
 * every string lookup returns the given sublink.
 */
package com.mivorio.dev137436.app221868;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PreferencesAndStoreLinksTest {

    @Test
    public void playModeChosenInPreferencesIsTheDefaultPlayMode() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // With fresh preferences the default is STREAM.
        assertEquals(PlayerMode.STREAM, PodcastPreferences.getDefaultPlayMode(home));
        // The item's id is the string resource id R.string.options_menu_preferences, which is the
        // id the activity's menu handler must match to open the preferences.
        home.onOptionsItemSelected(new RoboMenuItem(R.string.options_menu_preferences));
        Intent started = Shadows.shadowOf(home).getNextStartedActivity();

        // The preferences activity is built from the intent the home screen actually started.
        PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class, started).setup().get();
        // Idling runs any work posted during setup before the fragment is looked up.
        ShadowLooper.idleMainLooper();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) preferences.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", playMode.getSummary().toString());
        // ListPreference.setValue persists the enum name. The next check reads it through
        // getDefaultPlayMode with the home activity as context, so the value must reach storage
        // and not only the widget.
        playMode.setValue(PlayerMode.DOWNLOAD.name());

        assertEquals(PlayerMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(home));
        // The summary follows the value, Stream before and Download after.
        assertEquals("Download", playMode.getSummary().toString());
    }

    @Test
    public void storeLinksOpenTheWebPageWhenNoStoreAppTakesThem() {
        // With nothing registered, the package manager resolves no market intent. Both entries
        // therefore open their web pages: a developer page over https for Market207302, and the
        // app's details page over http for Market54340.
        assertEquals("https://play.google.com/store/apps/dev?id=137436", open(R.string.Market207302_title).toString());
        assertEquals("http://play.google.com/store/apps/details?id=com.mivorio.dev137436.app221868",
                open(R.string.Market54340_title).toString());
    }

    @Test
    public void storeLinksOpenTheStoreAppWhenOneTakesThem() {
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store";
        store.activityInfo.name = "store.Main";
        Uri market = Uri.parse("market://details?id=com.mivorio.dev137436.app221868");
        // Registering an activity for exactly this view intent makes the market address
        // resolvable, so the entry must open it in place of the web page.
        Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, market), store);
        assertEquals(market, open(R.string.Market54340_title));
    }

    @Test
    public void storeLinksMakeTheWebAddressFromTheSublinksForm() {
        // The web address is a fixed web prefix followed by the sublink unchanged. Market207302
        // adds store/apps/ before it and Market54340 adds only store/, so search?q=radio ends up
        // right after store/.
        assertEquals("http://play.google.com/store/apps/developer?id=Someone", openSublink("developer?id=Someone", true).toString());
        assertEquals("http://play.google.com/store/search?q=radio", openSublink("search?q=radio", false).toString());
    }

    /** Runs a store link whose sublink resource reads as given, and returns the address it opens. */
    private static Uri openSublink(String sublink, boolean viaMarket207302) {
        Application app = RuntimeEnvironment.getApplication();
        // getApplicationContext returns the wrapper itself, so code that switches to the
        // application context still gets the overridden resources.
        ContextWrapper context = new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public Resources getResources() {
                Resources res = super.getResources();
                // Every getString(int) on these resources returns sublink whatever the id, so any
                // string the action reads by id comes back as that text.
                return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        return sublink;
                    }
                };
            }
        };
        if (viaMarket207302) {
            new Market207302().runIntent(context);
        } else {
            new Market54340().runIntent(context);
        }
        // The start is read from the application's shadow, since the action started it through the
        // wrapper, which passes to the application context.
        return Shadows.shadowOf(app).getNextStartedActivity().getData();
    }

    private static Uri open(int titleId) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // position is the index of the entry's title in home_titles; a title not in the array
        // gives -1.
        int position = Arrays.asList(home.getResources().getStringArray(R.array.home_titles)).indexOf(home.getString(titleId));
        ((ListView) home.findViewById(R.id.home_list)).performItemClick(null, position, position);
        Intent started = Shadows.shadowOf(home).getNextStartedActivity();
        // Every store entry must start ACTION_VIEW, and its data is the address the tests compare.
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        return started.getData();
    }
}
