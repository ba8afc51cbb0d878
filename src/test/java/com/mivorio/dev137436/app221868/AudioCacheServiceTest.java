/*
 * Tests AudioCacheService against a local HTTP server that serves a small audio body, an HTML page
 * and a 500 error. Each test starts downloads or file selections through the service, then runs
 * each queued service by hand until none are left, waiting up to 10 s for each to stop itself. It
 * then checks the cache state, the files on disk and the broadcast actions in order.
 * cacheBroadcasts reads and clears those broadcasts, so each call sees only what was sent since
 * the previous call.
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
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The cached file is compared byte for byte with this body; its content is not real audio.
     */
    private static final byte[] AUDIO = "ID3 not really an mp3, but bytes all the same".getBytes();

    private HttpServer server;
    private String base;
    private Application app;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/song.mp3", 200, "audio/mpeg", AUDIO);
        serve("/page.mp3", 200, "text/html; charset=utf-8", "<html></html>".getBytes());
        serve("/broken.mp3", 500, "audio/mpeg", "oops".getBytes());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        app = RuntimeEnvironment.getApplication();
        // One cache service is created per test, and its methods are called directly rather than
        // through binding.
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void serve(String path, final int code, final String type, final byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // The declared length equals the body length, so each answer carries a fixed
            // Content-Length.
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    /** Runs each service the code started, as the host would, until none is left. */
    private void runStartedServices() throws Exception {
        Intent intent;
        // Idling first queues services started from posted work. Idling after each service stops
        // delivers its broadcasts, which may queue further services; the loop then runs those too.
        shadowOf(Looper.getMainLooper()).idle();
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends IntentService> type = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
            // Each intent gets a fresh IntentService; startCommand passes it to the worker thread,
            // and the wait below ends when the service stops itself.
            IntentService service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
            long end = System.currentTimeMillis() + 10000;
            while (!shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < end)
                Thread.sleep(5);
            assertTrue(shadowOf(service).isStoppedBySelf());
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private List<String> cacheBroadcasts() {
        List<String> actions = new ArrayList<String>();
        // Keeps only actions under the cache broadcast prefix, cut after its 53 characters, and
        // appends ":" plus the STATUS extra when present, e.g. "STATUS_CHANGE:QUEUED".
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if (i.getAction().startsWith("com.mivorio.dev137436.app221868.AudioCache.broadcast."))
                actions.add(i.getAction().substring(53) + (i.hasExtra(AudioCacheService.EXTRA.STATUS) ? ":" + i.getStringExtra(AudioCacheService.EXTRA.STATUS) : ""));
        // Clearing makes the next call return only broadcasts sent after this one.
        shadowOf(app).clearBroadcastIntents();
        return actions;
    }

    /** Waits, the main looper running, until the condition holds, at most 10 s. */
    private static void await(BooleanSupplier condition) throws Exception {
        // Idles the main looper between checks so work posted from worker threads is run; the
        // final assert fails the test on timeout.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void downloadLandsTheFileAndASecondDownloadFindsItInTheCache() throws Exception {
        String uri = base + "/song.mp3";
        Intent intent = new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA.FROM_URI, uri);
        // Passes the download intent straight to onStartCommand; the worker service it queues is
        // then run to its end.
        cache.onStartCommand(intent, 0, 1);
        runStartedServices();

        File file = new File(cache.getFilePath(uri));
        assertTrue(file.getPath().startsWith(cache.getCachePath()));
        assertEquals(new String(AUDIO), new String(java.nio.file.Files.readAllBytes(file.toPath())));
        assertTrue(cache.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(uri));
        // The expected order is queued, then downloading with progress, then downloaded, each
        // state change followed by its own action.
        assertEquals("[STATUS_CHANGE:QUEUED, STATUS_CHANGE:DOWNLOADING, DOWNLOADING, STATUS_CHANGE:DOWNLOADED, DOWNLOADED]",
                cacheBroadcasts().toString());

        // The second request finds the file cached: it answers READY and ALREADY_IN_CACHE at once
        // and starts no service.
        assertTrue(cache.download(uri, false, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[STATUS_CHANGE:READY, ALREADY_IN_CACHE]", cacheBroadcasts().toString());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void anHtmlAnswerOrAServerErrorEndsInError() throws Exception {
        // Both a text/html answer and a 500 status must end in ERROR, with no cached entry and no
        // file on disk.
        for (String path : new String[] {"/page.mp3", "/broken.mp3"}) {
            String uri = base + path;
            cache.download(uri, false, false);
            runStartedServices();

            assertEquals(CacheItem.CacheState.ERROR, cache.getStatus(uri));
            assertFalse(cache.isCached(uri));
            assertFalse(new File(cache.getFilePath(uri)).exists());
            List<String> actions = cacheBroadcasts();
            assertEquals(path, "ERROR", actions.get(actions.size() - 1));
        }
    }

    @Test
    public void selectingAnotherFileSavesTheFirstThenLoadsTheSecond() throws Exception {
        // The items set afterwards belong to this first file.
        cache.selectFile("Radio28401_cache.dat");
        runStartedServices();
        cache.setItem("http://a/1.mp3", 42, CacheItem.CacheState.PAUSED);
        cache.setFilePath("http://a/1.mp3", "/x/1.mp3");
        cache.setCompleted("http://a/1.mp3", true);
        cacheBroadcasts();

        cache.selectFile("Radio28402_cache.dat");
        runStartedServices();
        // Switching files saves the current file before loading the other, and the other file does
        // not contain the item.
        assertEquals("[SAVED, LOADED]", cacheBroadcasts().toString());
        assertFalse(cache.hasItem("http://a/1.mp3"));

        // Selecting the first file again reloads all four values stored for the item.
        cache.selectFile("Radio28401_cache.dat");
        runStartedServices();
        CacheItem item = cache.getItem("http://a/1.mp3");
        assertEquals(42, item.progress);
        assertEquals(CacheItem.CacheState.PAUSED, item.state);
        assertEquals("/x/1.mp3", item.filePath);
        assertTrue(item.completed);
    }

    @Test
    public void cancelWhileDownloadingStopsTheDownloaderAndLeavesNoFile() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // Sends one body of the declared two, then blocks on the latch, so the download stays
        // mid-transfer with exactly one body written.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 2 * AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
                out.flush();
                release.await(10, TimeUnit.SECONDS);
                out.write(AUDIO);
            } catch (InterruptedException e) {
                throw new java.io.IOException(e);
            }
        });
        String uri = base + "/slow.mp3";
        cache.download(uri, false, false);
        File file = new File(cache.getFilePath(uri));
        try {
            // The worker is built by hand so the test can pass it the cancel intent that
            // cancelDownload queues.
            ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
                    shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
            await(() -> cache.getStatus(uri) == CacheItem.CacheState.DOWNLOADING && file.length() == AUDIO.length);
            cache.cancelDownload(uri);
            // The cancel intent reaches the same worker instance as a second start, which makes it
            // stop itself.
            downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
            assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
            downloader.destroy();   // as the host does once the service stopped itself
        } finally {
            // Releasing the latch in finally lets the server handler finish even when an assertion
            // above failed.
            release.countDown();
        }
        // the transfer ends at its next chunk and the worker reports CANCELLED as well
        await(() -> new ArrayList<Intent>(shadowOf(app).getBroadcastIntents()).stream()
                .filter(i -> FileDownloader.ACTION_CANCELLED.equals(i.getAction())).count() == 2);
        // After the cancel, the partly written file is removed and the item ends CANCELLED, with
        // no DOWNLOADED broadcast.
        assertFalse(file.exists());
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getStatus(uri));
        assertEquals("[STATUS_CHANGE:QUEUED, STATUS_CHANGE:DOWNLOADING, DOWNLOADING, STATUS_CHANGE:CANCELLED]",
                cacheBroadcasts().toString());
    }
}
