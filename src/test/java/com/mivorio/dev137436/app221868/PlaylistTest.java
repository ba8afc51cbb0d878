/*
 * Robolectric tests for the Radio28401 playlist manager service and the Playlist and AudioItem
 * types. Each service test builds a manager whose resources return the station arrays held in
 * ARRAYS. It sends action intents through run(), which idles the service's worker looper so each
 * intent is handled before the asserts. It then checks the broadcasts recorded by the application
 * shadow and the static current playlist. A local HTTP server, started for each test, serves the
 * RSS feed that EXPAND fetches. The last three tests use Playlist directly for navigation, shuffle
 * and lookups.
 */
package com.mivorio.dev137436.app221868;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Prefix of the manager's action and broadcast names; intent() and the asserts append
     * "action." or "broadcast." and a name.
     */
    private static final String P = "com.mivorio.dev137436.app221868.Radio28401.PlaylistManager.";
    /**
     * Prefix of every extra key the manager reads or sends, such as FILENAME, STATUS or
     * PLAYLIST_ID.
     */
    private static final String X = "com.mivorio.dev137436.app221868.PlaylistManager.extra.";
    /**
     * File name passed with every command, so SAVE, EXPAND and LOAD in one test all use the same
     * stored file.
     */
    private static final String FILE = "Radio28401_playlist.json";
    /**
     * Ids the test uses for the four station arrays; Manager answers them from ARRAYS, and
     * expand() passes them to the service.
     */
    private static final int FILES = 0x7f990001, TITLES = 0x7f990002, DESCRIPTIONS = 0x7f990003, TYPES = 0x7f990004;
    /** The station's track arrays for a test, served by the manager's resources. */
    static final Map<Integer, String[]> ARRAYS = new HashMap<Integer, String[]>();

    /** The station's manager, with the test's track arrays in its resources. */
    public static class Manager extends Radio28401_PlaylistManager {
        @Override
        public Resources getResources() {
            Resources res = super.getResources();
            // Wraps the real resources in a new Resources built from the same assets, metrics and
            // configuration, so only getStringArray behaves differently.
            return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    // Ids present in ARRAYS get the test's arrays; any other id falls through to
                    // the real lookup.
                    return ARRAYS.containsKey(id) ? ARRAYS.get(id) : super.getStringArray(id);
                }
            };
        }
    }

    private HttpServer server;
    private String base;
    private Application app;
    /**
     * Start id handed to onStartCommand; run() increments it so each command gets a new one, as
     * the host would give.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port on the loopback interface; base is built from
        // the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/feed.xml", exchange -> {
            // The feed has three items: Ep 2 and Ep 1 carry audio enclosures, and No audio has
            // none. The channel's title, link, description, author and image supply the list and
            // album details the tests check.
            byte[] body = ("<rss version=\"2.0\"><channel><title>Night Show</title><link>" + base + "/show</link>"
                    + "<description>Talk at night</description><itunes:author>Ann Host</itunes:author>"
                    + "<image><url>" + base + "/art.png</url><title>Night Show</title></image>"
                    + "<item><title>Ep 2</title><description>Second</description>"
                    + "<pubDate>Tue, 03 Mar 2015 10:00:00 GMT</pubDate>"
                    + "<enclosure url=\"" + base + "/ep2.mp3\" type=\"audio/mpeg\"/></item>"
                    + "<item><title>Ep 1</title><itunes:author>Guest</itunes:author>"
                    + "<pubDate>Sun, 02 Mar 2014 10:00:00 GMT</pubDate>"
                    + "<enclosure url=\"" + base + "/ep1.mp3\" type=\"audio/mpeg\"/></item>"
                    + "<item><title>No audio</title></item></channel></rss>").getBytes("UTF-8");
            // Sends a fixed Content-Length equal to the body size; closing the response stream in
            // the try block ends the exchange.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Points the feed row of the station at this run's server URL.
        stationArrays(base + "/feed.xml");
        // The current playlist is static, so it is cleared here to keep a previous test's list out
        // of this one.
        Radio28401_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        // Stops at once, with no delay for open exchanges.
        server.stop(0);
    }

    private static void stationArrays(String feed) {
        // Row 0 is a live stream and row 1 a feed; after EXPAND the feed row is replaced by the
        // feed's episodes.
        ARRAYS.put(FILES, new String[] { "http://localhost:8000/live", feed });
        ARRAYS.put(TITLES, new String[] { "Live", "Podcast" });
        ARRAYS.put(DESCRIPTIONS, new String[] { "On air", "" });
        ARRAYS.put(TYPES, new String[] { "live", "feed" });
    }

    /** An empty list as the screen hands it to the manager before EXPAND. */
    private Playlist screenList() {
        // Builds from a Context with only name and owner set; the resulting id is what EXPAND
        // reports in PLAYLIST_ID.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.name = "Radio28401/radio_playlist_221868_137436_28401";
        builder.owner = "com.mivorio.dev137436.app221868.Radio28401";
        return builder.build();
    }

    private static Playlist list(String name, String... uris) {
        // The id is "id-" plus the name; the uris double as titles, no descriptions are given and
        // every track has type file. For example, list("l", "a", "b", "c") gives three tracks
        // titled a, b and c.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id-" + name, name);
        String[] types = new String[uris.length];
        java.util.Arrays.fill(types, "file");
        return builder.addTracks(uris, uris, new String[0], types).build();
    }

    private static Intent intent(String action) {
        // Every command names the same FILE, so the file one command saves is the one a later LOAD
        // reads.
        return new Intent(P + "action." + action).putExtra(X + "FILENAME", FILE);
    }

    private static Intent expand() {
        // Passes the four array ids and asks for a save after expanding, which is why the expand
        // test sees PLAYLIST_SAVED right after PLAYLIST_EXPANDED.
        return intent("EXPAND").putExtra(X + "FILES_RES_ID", FILES).putExtra(X + "TITLES_RES_ID", TITLES)
                .putExtra(X + "DESCRIPTIONS_RES_ID", DESCRIPTIONS).putExtra(X + "TRACK_TYPES_RES_ID", TYPES)
                .putExtra(X + "SAVE_AFTER_EXPANDING", true);
    }

    /** Delivers the intent as the host does and waits for the manager's worker to handle it. */
    private void run(Radio28401_PlaylistManager service, Intent intent) {
        // The IntentService only queues the intent here; the handling runs later on its worker
        // looper.
        service.onStartCommand(intent, 0, ++startId);
        try {
            // mServiceLooper is the IntentService's private worker looper; reading it by
            // reflection lets the test idle that looper, so the queued intent runs before run()
            // returns.
            Field looper = IntentService.class.getDeclaredField("mServiceLooper");
            looper.setAccessible(true);
            shadowOf((Looper) looper.get(service)).idle();
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test rather than letting it pass with the intent
            // unhandled.
            throw new AssertionError(e);
        }
    }

    private Manager manager() {
        // A fresh service with create() already called, built with a null intent.
        return Robolectric.buildIntentService(Manager.class, null).create().get();
    }

    private Intent lastBroadcast() {
        // Broadcasts recorded for the current test; with none sent, get(-1) throws.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    private void assertSameList(Playlist expected, Playlist actual) {
        // isSameAs is checked first, then each list field and every item, so a load that keeps the
        // list's identity but loses its details still fails.
        assertTrue(expected.isSameAs(actual));
        assertEquals(expected.name, actual.name);
        assertEquals(expected.description, actual.description);
        assertEquals(expected.link, actual.link);
        assertEquals(expected.author, actual.author);
        assertEquals(expected.imageUrl, actual.imageUrl);
        assertEquals(expected.size(), actual.size());
        for (int i = 0; i < expected.size(); i++) {
            assertTrue(expected.getItem(i).isSameAs(actual.getItem(i)));
        }
    }

    @Test
    public void expandFetchesTheFeedBroadcastsExpandedSavesAndLoadsBack() {
        Manager manager = manager();
        // The station arrays include a feed row, and they are reported as expandable.
        assertTrue(Playlist.isExpandable(manager, TYPES, FILES));
        Playlist screen = screenList();
        // The screen's empty list is made current before EXPAND, as the screen does.
        Radio28401_PlaylistManager.setCurrentPlaylist(screen);

        run(manager, expand());

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Broadcast 0 is the expansion and carries the screen list's id; broadcast 1 is the save
        // requested by SAVE_AFTER_EXPANDING.
        assertEquals(P + "broadcast.PLAYLIST_EXPANDED", sent.get(0).getAction());
        assertEquals(screen.id, sent.get(0).getStringExtra(X + "PLAYLIST_ID"));
        assertEquals(P + "broadcast.PLAYLIST_SAVED", sent.get(1).getAction());
        assertEquals(PlaylistStatus.SAVED, Radio28401_PlaylistManager.getStatus(app));

        Playlist expanded = Radio28401_PlaylistManager.getCurrentPlaylist();
        assertTrue(expanded.isSameAs(screen));
        // Two station rows become three items: the live row, then Ep 2 and Ep 1. The No audio item
        // has no enclosure and is not added.
        assertEquals(3, expanded.size());
        assertTrue(expanded.getItem(0).type.isLive());
        AudioItem ep2 = expanded.getItem(1);
        assertEquals("Ep 2", ep2.title);
        assertEquals(base + "/ep2.mp3", ep2.uri);
        // Episode album, artist and year come from the channel title, the channel author and the
        // pubDate; for example Tue, 03 Mar 2015 gives 2015.
        assertEquals("Night Show", ep2.album);
        assertEquals("Ann Host", ep2.artist);
        assertEquals("2015", ep2.year);
        assertTrue(ep2.isDownloadable());
        // Ep 1 has its own itunes:author, which takes the place of the channel author.
        assertEquals("Guest", expanded.getItem(2).artist);
        // The channel description, link, author and image URL end up on the playlist itself.
        assertEquals("Talk at night", expanded.description);
        assertEquals(base + "/show", expanded.link);
        assertEquals("Ann Host", expanded.author);
        assertEquals(base + "/art.png", expanded.imageUrl);

        // The static list is cleared and a new manager is used, so the check shows the data came
        // back from the saved file.
        Radio28401_PlaylistManager.setCurrentPlaylist(null);
        run(manager(), intent("LOAD"));
        assertEquals(P + "broadcast.PLAYLIST_LOADED", lastBroadcast().getAction());
        // FRESH for a file just written, as against the SAVED status seen right after the save.
        assertEquals(PlaylistStatus.FRESH, Radio28401_PlaylistManager.getStatus(app));
        assertSameList(expanded, Radio28401_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void saveWritesAFileThatLoadReadsBackUntilItIsStale() throws Exception {
        // b.mp3 is a relative uri, checked here to survive save and load unchanged.
        Playlist saved = list("saved", "http://localhost/a.mp3", "b.mp3");
        Radio28401_PlaylistManager.setCurrentPlaylist(saved);
        run(manager(), intent("SAVE"));
        assertEquals(P + "broadcast.PLAYLIST_SAVED", lastBroadcast().getAction());

        Radio28401_PlaylistManager.setCurrentPlaylist(null);
        run(manager(), intent("LOAD"));
        assertEquals(P + "broadcast.PLAYLIST_LOADED", lastBroadcast().getAction());
        assertSameList(saved, Radio28401_PlaylistManager.getCurrentPlaylist());

        // A file written 25 hours ago is older than the default maximum age of 24 hours.
        File file = app.getFileStreamPath(FILE);
        String json = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        // The saved JSON keeps its creation time under created. 25 * 3600 * 1000 = 90,000,000 ms
        // back from now, and the L on the last factor makes the final multiplication long.
        JSONObject old = new JSONObject(json).put("created", System.currentTimeMillis() - 25 * 3600 * 1000L);
        Files.write(file.toPath(), old.toString().getBytes("UTF-8"));
        run(manager(), intent("LOAD"));
        assertEquals(P + "broadcast.PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
        assertEquals("STALE", lastBroadcast().getStringExtra(X + "STATUS"));
        // A maximum age of 0 takes the file at any age.
        run(manager(), intent("LOAD").putExtra(X + "MAX_AGE_MILLISECS", 0L));
        assertEquals(P + "broadcast.PLAYLIST_LOADED", lastBroadcast().getAction());
    }

    @Test
    public void loadOfAMissingOrBrokenFileIsNotLoaded() throws Exception {
        // Nothing has been written to this test's file yet, so LOAD reports NOT_FOUND.
        run(manager(), intent("LOAD"));
        assertEquals(P + "broadcast.PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
        assertEquals("NOT_FOUND", lastBroadcast().getStringExtra(X + "STATUS"));

        // Mode 0 is private and replaces any existing file.
        try (OutputStream out = app.openFileOutput(FILE, 0)) {
            // A JSON object cut off after its first key, which LOAD reports as ERROR_LOADING.
            out.write("{\"created\":".getBytes("UTF-8"));
        }
        run(manager(), intent("LOAD"));
        assertEquals("ERROR_LOADING", lastBroadcast().getStringExtra(X + "STATUS"));
    }

    @Test
    public void cancelGivesTheCancelledStatuses() {
        Radio28401_PlaylistManager.setCurrentPlaylist(screenList());
        Manager manager = manager();
        // The same manager instance gets every command in this test, because the cancelled state
        // is checked on its later commands.
        run(manager, intent("CANCEL"));

        run(manager, intent("LOAD"));
        // After CANCEL, LOAD broadcasts ERROR with CANCELLED_LOADING instead of loading.
        assertEquals(P + "broadcast.ERROR", lastBroadcast().getAction());
        assertEquals("CANCELLED_LOADING", lastBroadcast().getStringExtra(X + "STATUS"));
        // Counts the broadcasts so far, so the next assert can show that EXPAND adds exactly one.
        int sent = shadowOf(app).getBroadcastIntents().size();
        run(manager, expand());
        // The manager's EXPAND reports CANCELLED_EXPANDING once and stops there.
        assertEquals(sent + 1, shadowOf(app).getBroadcastIntents().size());
        assertEquals("CANCELLED_EXPANDING", lastBroadcast().getStringExtra(X + "STATUS"));
    }

    @Test
    public void aFeedThatCannotBeFetchedGivesErrorExpanding() {
        // The server has no handler for this path and answers 404, so the feed fetch fails.
        stationArrays(base + "/missing.xml");
        Playlist screen = screenList();
        Radio28401_PlaylistManager.setCurrentPlaylist(screen);
        run(manager(), expand());
        assertEquals(P + "broadcast.ERROR", lastBroadcast().getAction());
        assertEquals("ERROR_EXPANDING", lastBroadcast().getStringExtra(X + "STATUS"));
        assertEquals(screen.id, lastBroadcast().getStringExtra(X + "PLAYLIST_ID"));
        // Reference equality: on failure the current playlist is still the very object set before
        // EXPAND.
        assertTrue(Radio28401_PlaylistManager.getCurrentPlaylist() == screen);
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist p = list("l", "a", "b", "c");
        assertEquals(0, p.getCurrentIndex());
        // At index 0 with the default repeat mode there is no previous track.
        assertFalse(p.moveToPrevious());
        p.advance(Playlist.AdvanceType.MANUAL);
        p.advance(Playlist.AdvanceType.MANUAL);
        assertEquals("c", p.getCurrentItem().uri);
        // An automatic advance past the last track fails and leaves the index at 2.
        assertFalse(p.advance(Playlist.AdvanceType.AUTOMATIC));
        assertTrue(p.isCurrentIndex(2));

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS the index wraps from 2 to 0, and moveToPrevious then wraps from 0 back
        // to 2.
        assertTrue(p.advance(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.moveToPrevious());
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps an automatic advance on track 2, while a manual advance moves on, here
        // wrapping to 0.
        p.advance(Playlist.AdvanceType.AUTOMATIC);
        assertEquals(2, p.getCurrentIndex());
        p.advance(Playlist.AdvanceType.MANUAL);
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceAndGoesBackTheSameWay() {
        Playlist p = list("s", "a", "b", "c", "d", "e");
        p.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        // Shuffle starts from index 2, so visited[0] is 2.
        p.setCurrentIndex(2);
        int[] visited = new int[5];
        Set<Integer> seen = new HashSet<Integer>();
        // Five visits over five tracks; the set of five distinct indices shows that no track
        // repeats.
        for (int i = 0; i < 5; i++) {
            visited[i] = p.getCurrentIndex();
            seen.add(visited[i]);
            p.advance(Playlist.AdvanceType.MANUAL);
        }
        assertEquals(5, seen.size());
        // The shuffle order is used up, so without repeat another manual advance fails.
        assertFalse(p.advance(Playlist.AdvanceType.MANUAL));
        p.moveToPrevious();
        // Going back retraces the shuffle order, from visited[4] to visited[3].
        assertEquals(visited[3], p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(visited[4]);
        p.advance(Playlist.AdvanceType.AUTOMATIC);
        // With ALL_TRACKS, advancing from the last shuffled track wraps to the first one,
        // visited[0], which is 2.
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void lookupsAndSameness() {
        Playlist p = list("l", "a", "b", "a");
        assertEquals(1, p.indexOfUri("b"));
        assertEquals(-1, p.indexOfUri("z"));
        // Item 2 has the same uri as item 0, and indexOfItem returns the first match, 0, rather
        // than its own position 2.
        assertEquals(0, p.indexOfItem(p.getItem(2)));
        assertEquals(1, p.indexOfItem(p.getItem(1)));
        // Out-of-range index 3 and negative index -1 give null instead of throwing.
        assertNull(p.getItem(3));
        assertNull(p.getItemUri(-1));
        assertFalse(p.isValidIndex(3));

        Playlist again = screenList();
        // Two separately built screen lists are the same by isSameAs, yet matches holds only
        // between a list and itself.
        assertTrue(again.isSameAs(screenList()));
        assertFalse(again.matches(screenList()));
        assertTrue(again.matches(again));
        assertFalse(again.isSameAs(p));

        AudioItem a = p.getItem(0);
        // Two nulls count as the same; an item and null do not.
        assertTrue(AudioItem.areSame(null, null));
        assertFalse(AudioItem.areSame(a, null));
        // An item differs from AudioItem.empty() and from an item with another uri.
        assertFalse(a.isSameAs(AudioItem.empty()));
        assertFalse(a.isSameAs(p.getItem(1)));
    }
}
