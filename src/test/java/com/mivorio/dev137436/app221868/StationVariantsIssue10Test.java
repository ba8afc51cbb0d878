package com.mivorio.dev137436.app221868;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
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

/** What Radio28406, Radio28408 and Radio28409 do otherwise than Radio28401. */
@RunWith(RobolectricTestRunner.class)
public class StationVariantsIssue10Test {
    private static HttpServer server;

    /** Serves the stations' podcast feeds where their track arrays name them (localhost:8000). */
    @BeforeClass
    public static void serveFeeds() throws Exception {
        // Another test's station server may still hold the port for a moment.
        for (int i = 0; server == null; i++) {
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8000), 0);
            } catch (java.net.BindException e) {
                if (i == 30) throw e;
                Thread.sleep(1000);
            }
        }
        server.createContext("/", exchange -> {
            byte[] body = Files.readAllBytes(Paths.get("stubs/station-server/station" + exchange.getRequestURI().getPath()));
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    /** Opens the station from the home screen, runs its playlist manager, taps the feed's episode and shares. */
    private String shareEpisode(Class<? extends Activity> station) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A bind gets the service's own binder, as on a device.
        Intent player = new Intent("com.mivorio.dev137436.app221868.audio.action.START", null, app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(player, player.getComponent(),
                Robolectric.buildService(AudioService.class).create().get().onBind(player));
        Intent cache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
                Robolectric.buildService(AudioCacheService.class).create().get().onBind(cache));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        int position = Arrays.asList(home.getResources().getStringArray(R.array.home_classes)).indexOf(station.getName());
        ((ListView) home.findViewById(R.id.home_list)).performItemClick(null, position, position);
        Activity screen = Robolectric.buildActivity(station, shadowOf(home).getNextStartedActivity()).setup().get();
        Intent intent;
        shadowOf(Looper.getMainLooper()).idle();
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type.getSimpleName().endsWith("_PlaylistManager")) {
                Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        ((PlaylistAdapter.ItemClickListener) screen).onItemClick(1);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void radio28406_sharesTheDetailsAsArtistAlbumYear() throws Exception {
        assertEquals("Listening to Quiet Hour (Sample Host, Sample Podcast, 2026) http://localhost:8000/quiet-hour.mp3",
                shareEpisode(Radio28406.class));
    }

    @Test
    public void radio28408_sharesTheDetailsAsArtistAlbumYear() throws Exception {
        assertEquals("Listening to Quiet Hour (Sample Host, Sample Podcast, 2026) http://localhost:8000/quiet-hour.mp3",
                shareEpisode(Radio28408.class));
    }
}
