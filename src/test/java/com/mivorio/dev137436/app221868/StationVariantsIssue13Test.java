package com.mivorio.dev137436.app221868;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/**
 * What Radio28416 and Radio72666 do otherwise than Radio28401: a track's share text names the
 * artist before the album.
 */
@RunWith(RobolectricTestRunner.class)
public class StationVariantsIssue13Test {
    private static Process server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/station-server/StationServer.java", "8000", "stubs/station-server/station").redirectErrorStream(true).start();
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    /** Opens the station from the home screen, lets its manager expand the list, shares the feed's episode. */
    private String shareEpisode(String title, String shareSwitch) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The screen binds the playback and cache services: each bind gets that service's binder.
        Intent audio = new Intent("com.mivorio.dev137436.app221868.audio.action.START", null, app, AudioService.class);
        Intent cache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(audio, audio.getComponent(),
                Robolectric.buildService(AudioService.class).create().get().onBind(audio));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
                Robolectric.buildService(AudioCacheService.class).create().get().onBind(cache));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        int position = Arrays.asList(app.getResources().getStringArray(R.array.home_titles)).indexOf(title);
        ((ListView) home.findViewById(R.id.home_list)).performItemClick(null, position, position);
        Intent open = shadowOf(home).getNextStartedActivity();
        MivorioActivity screen = Robolectric.buildActivity(
                Class.forName(open.getComponent().getClassName()).asSubclass(MivorioActivity.class), open).setup().get();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getAction() != null && intent.getComponent().getClassName().endsWith("_PlaylistManager")) {
                Robolectric.buildIntentService(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(android.app.IntentService.class), intent).create().handleIntent();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        java.lang.reflect.Field share = screen.getClass().getDeclaredField(shareSwitch);
        share.setAccessible(true);
        share.setBoolean(screen, true);
        RoboMenuItem item = new RoboMenuItem(1);
        item.setGroupId(4);
        screen.onContextItemSelected(item);
        return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void radio28416_sharedTrackNamesArtistBeforeAlbum() throws Exception {
        assertEquals("Listening to Quiet Hour (Sample Host, Sample Podcast, 2026) http://localhost:8000/quiet-hour.mp3",
                shareEpisode("Radio 28416", "shareEnabled"));
    }

    @Test
    public void radio72666_sharedTrackNamesArtistBeforeAlbum() throws Exception {
        assertEquals("Listening to Quiet Hour (Sample Host, Sample Podcast, 2026) http://localhost:8000/quiet-hour.mp3",
                shareEpisode("Radio 72666", "shareAllowed"));
    }
}
