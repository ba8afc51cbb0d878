package com.mivorio.dev137436.app221868;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PreferencesAndStoreLinksTest {

    @Test
    public void playModeChosenInPreferencesIsTheDefaultPlayMode() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(PlayerMode.STREAM, PodcastPreferences.getDefaultPlayMode(home));
        home.onOptionsItemSelected(new RoboMenuItem(R.string.options_menu_preferences));
        Intent started = Shadows.shadowOf(home).getNextStartedActivity();

        PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class, started).setup().get();
        ShadowLooper.idleMainLooper();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) preferences.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", playMode.getSummary().toString());
        playMode.setValue(PlayerMode.DOWNLOAD.name());

        assertEquals(PlayerMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(home));
        assertEquals("Download", playMode.getSummary().toString());
    }

    @Test
    public void storeLinksOpenTheWebPageWhenNoStoreAppTakesThem() {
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
        Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, market), store);
        assertEquals(market, open(R.string.Market54340_title));
    }

    private static Uri open(int titleId) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        int position = Arrays.asList(home.getResources().getStringArray(R.array.home_titles)).indexOf(home.getString(titleId));
        ((ListView) home.findViewById(R.id.home_list)).performItemClick(null, position, position);
        Intent started = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        return started.getData();
    }
}
