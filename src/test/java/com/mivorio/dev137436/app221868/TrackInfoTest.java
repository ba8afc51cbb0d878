/*
 * Tests of the metadata tasks and SetRingtoneService against local servers. The station server
 * program runs as a child JVM playing the STATION folder, and a JDK HttpServer answers every path
 * with one fixed code and body. Task listeners append to results, and await idles the main looper
 * until a given total of callbacks has arrived. A test with several runs therefore reads each
 * run's entries by index. tearDown stops whichever servers the test started, and setAsSound runs
 * SetRingtoneService in-process and returns the last broadcast.
 */
package com.mivorio.dev137436.app221868;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The station plays and serves this folder. The asset and ringtone tests read its
     * quiet-hour.mp3 straight from disk, so the path is relative to the working directory of the
     * test run.
     */
    private static final String STATION = "stubs/station-server/station";
    private final List<Object> results = new ArrayList<>();
    private Process station;
    /**
     * Each startHttp call replaces this field, so a test that starts a second server must stop the
     * first itself; tearDown stops only the last one.
     */
    private HttpServer http;

    @After
    public void tearDown() {
        if (station != null) station.destroy();
        if (http != null) http.stop(0);
    }

    /** Starts the stand-in station server as its README command does, 5 listeners at most; returns its base address. */
    private String startStation() throws Exception {
        // The server runs from its source file with the current JVM's java launcher, on port 0 so
        // the system picks a free port.
        station = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/station-server/StationServer.java", "0", STATION, "5").redirectErrorStream(true).start();
        // Reading the first output line also waits until the server is listening. Error output is
        // merged in, so if startup fails the replace below matches nothing and returns that line
        // unchanged.
        String line = new BufferedReader(new InputStreamReader(station.getInputStream())).readLine();
        return line.replaceFirst(".*(http://\\S+/).*", "$1");
    }

    private String startHttp(int code, String body) throws Exception {
        return startHttp(code, body.getBytes(StandardCharsets.UTF_8));
    }

    private String startHttp(int code, byte[] bytes) throws Exception {
        // Port 0 picks a free port, and a backlog of 0 leaves the system default.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            // Every path gets the same code and body with an exact Content-Length, and each
            // exchange is closed after one reply.
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        http.start();
        // The address ends in /; like a station stream address; the ringtone test swaps the ; for
        // a file name.
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/;";
    }

    /** Runs the main looper until the task's listener has been called {@code count} times. */
    private void await(int count) throws InterruptedException {
        // The loop allows up to 20 s of wall time, idling the main looper so that anything the
        // tasks post to the main thread runs, and sleeping 10 ms between tries.
        long end = System.currentTimeMillis() + 20000;
        while (results.size() < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The count must be exact, so both a timeout and an extra early callback fail here.
        assertEquals(count, results.size());
    }

    private MetadataTask.ResultListener recorder() {
        return new MetadataTask.ResultListener() {
            @Override
            public void onResult(ShoutcastInfo info) {
                results.add(info);
            }

            @Override
            public void onError(String html, int errorCode) {
                // An error is recorded as one string, the address and then the code, which is the
                // form the error test compares.
                results.add(html + " " + errorCode);
            }
        };
    }

    /** A stream client of the station: connected once the server has answered. */
    private static Socket listen(String base) throws Exception {
        Socket socket = new Socket("localhost", Integer.parseInt(base.replaceAll(".*:(\\d+)/", "$1")));
        OutputStream out = socket.getOutputStream();
        out.write("GET /; HTTP/1.0\r\nIcy-MetaData: 1\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
        // The server sends these headers and adds the client to its listeners in one locked step,
        // so after the blank line the status page counts this client.
        while (!in.readLine().isEmpty()) { }
        return socket;
    }

    /** Waits until the station's status page starts with {@code start} (on air, listeners settled). */
    private static void awaitStatus(String base, String start) throws Exception {
        // Polls every 10 ms for up to 10 s, and the final assertion shows the last page read if it
        // fails.
        long end = System.currentTimeMillis() + 10000;
        String page = "";
        while (!page.contains("<body>" + start) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            try (InputStream in = new URL(base + "7.html").openStream()) {
                page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        assertTrue(page, page.contains("<body>" + start));
    }

    @Test
    public void metadataTaskGivesWhatTheStationServerHas() throws Exception {
        String base = startStation();
        try (Socket first = listen(base); Socket second = listen(base)) {
            // The third client raises the peak to 3, but its hang-up is seen by the server only
            // later, which is why the status wait comes next.
            listen(base).close();   // a third comes and goes: current 2, peak 3
            // The fields after <body> follow status(): 2 current, 1 on air, peak 3, limit 5, 1
            // unique address (every client is local), 32 kbps. The song title after the last comma
            // may be anything.
            awaitStatus(base, "2,1,3,5,1,32,");
            // The task is given the stream address, base followed by ;, not the status page.
            new MetadataTask(recorder()).execute(base + ";");
            // The wait is inside the try, so both listeners stay connected until the result
            // arrives.
            await(1);
        }
        ShoutcastInfo info = (ShoutcastInfo) results.get(0);
        assertEquals(1, info.status);
        assertEquals(2, info.currentListeners);
        assertEquals(1, info.uniqueListeners);
        assertEquals(3, info.peakListeners);
        assertEquals(5, info.maxListeners);
        assertEquals(32, info.bitrate);
        assertEquals("Example Test Band - Quiet Hour", info.getSongTitle());
    }

    @Test
    public void metadataTaskReportsErrorsWithTheAddressThenEmptyInfo() throws Exception {
        // This 200 page carries no station data, and each failing run is expected to give two
        // callbacks: the error, then the empty info.
        String page = startHttp(200, "<html><body>Welcome to our radio</body></html>");
        new MetadataTask(recorder()).execute(page);
        await(2);
        assertEquals(page + " -1", results.get(0));
        // assertSame requires the very instance ShoutcastInfo.empty() returns, not an equal copy.
        assertSame(ShoutcastInfo.empty(), results.get(1));

        // The first server is stopped by hand because startHttp replaces the field. This run adds
        // entries 2 and 3, and only entry 2 is checked.
        http.stop(0);
        String missing = startHttp(404, "Not found");
        new MetadataTask(recorder()).execute(missing);
        await(4);
        assertEquals(missing + " -3", results.get(2));

        http.stop(0);
        // The same address is used after its server has stopped, so the connection itself fails;
        // that run adds entries 4 and 5.
        new MetadataTask(recorder()).execute(missing);
        await(6);
        assertEquals(missing + " -2", results.get(4));
        assertSame(ShoutcastInfo.empty(), results.get(5));
    }

    @Test
    public void httpMetadataTaskReadsTheTagsOfAServedFile() throws Exception {
        String base = startStation();
        // The listener gets one value per run: the tags of the served file, or null for a path the
        // server answers with 404.
        new HttpMetadataTask(results::add).execute(base + "quiet-hour.mp3");
        await(1);
        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals("Example Test Band", info.artist);
        assertEquals("Stand-in Sessions", info.album);
        assertEquals("2024", info.year);

        new HttpMetadataTask(results::add).execute(base + "no-such-file.mp3");
        await(2);
        assertNull(results.get(1));
    }

    @Test
    public void assetInfoTaskReadsTheTagsThroughTheDescriptorsOffset() throws Exception {
        // An asset is a stretch of a bigger file (the APK): put the tagged file after other bytes.
        byte[] tagged = Files.readAllBytes(Paths.get(STATION, "quiet-hour.mp3"));
        File apk = File.createTempFile("assets", ".apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            // The 300 filler bytes put the tag at offset 300. The descriptor covers tagged.length
            // bytes from there, so a reader that ignored its start offset would meet the zeros
            // first.
            out.write(new byte[300]);
            out.write(tagged);
        }
        AssetFileDescriptor fd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(apk, ParcelFileDescriptor.MODE_READ_ONLY), 300, tagged.length);
        new AssetInfoTask(results::add).execute(fd);
        await(1);
        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals("Example Test Band", info.artist);
        assertEquals("Stand-in Sessions", info.album);
        assertEquals("2024", info.year);
    }

    private Intent setAsSound(AudioItem item, int type) {
        // handleIntent hands the intent straight to the service on this thread, so its result
        // broadcast has already been sent on return.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev137436.app221868.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev137436.app221868.SetRingtoneService.AUDIO_FOLDER", "");
        intent.putExtra("com.mivorio.dev137436.app221868.SetRingtoneService.RINGTONE_TYPE", type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).handleIntent();
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Broadcasts pile up over the test, so the last one is this run's result.
        return sent.get(sent.size() - 1);
    }

    @Test
    public void setRingtoneServiceCopiesRegistersAndSetsTheDefaultOfEachType() throws Exception {
        byte[] tagged = Files.readAllBytes(Paths.get(STATION, "quiet-hour.mp3"));
        // The tagged file is served by the local server at the address with ; replaced by its
        // name.
        String address = startHttp(200, tagged).replace(";", "quiet-hour.mp3");
        AudioItem item = new AudioItem("Quiet Hour", "", address, "", "", "", AudioItem.Type.FILE);
        Context context = RuntimeEnvironment.getApplication();
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        // The same item is set once for each type, and each run must add its own MediaStore row.
        for (int i = 0; i < types.length; i++) {
            assertEquals("com.mivorio.dev137436.app221868.SetRingtoneService.RINGTONE_SET", setAsSound(item, types[i]).getAction());
            // The new default for the type must be a content Uri that can be both queried as a row
            // and opened as a stream.
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
            try (Cursor row = context.getContentResolver().query(sound, null, null, null, null);
                 InputStream copy = context.getContentResolver().openInputStream(sound)) {
                row.moveToFirst();
                assertEquals(dirs[i] + "/quiet-hour.mp3", row.getString(row.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH))
                        + "/" + row.getString(row.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)));
                // Exactly one flag is 1, the one for this type; for i = 1 the expected list is 0,
                // 1, 0.
                assertEquals(Arrays.asList(i == 0 ? 1 : 0, i == 1 ? 1 : 0, i == 2 ? 1 : 0), Arrays.asList(
                        row.getInt(row.getColumnIndex(MediaStore.Audio.AudioColumns.IS_RINGTONE)),
                        row.getInt(row.getColumnIndex(MediaStore.Audio.AudioColumns.IS_NOTIFICATION)),
                        row.getInt(row.getColumnIndex(MediaStore.Audio.AudioColumns.IS_ALARM))));
                // The stored copy must match the served file byte for byte.
                assertArrayEquals(tagged, copy.readAllBytes());
            }
        }
    }

    @Test
    public void setRingtoneServiceRefusesALiveItemAndAMissingFile() {
        String error = "com.mivorio.dev137436.app221868.SetRingtoneService.ERROR";
        // Both the LIVE item and the ASSET item naming gone.mp3 must end in the ERROR broadcast.
        assertEquals(error, setAsSound(new AudioItem("Live", "", "http://localhost:8000/;", "", "", "", AudioItem.Type.LIVE),
                RingtoneManager.TYPE_ALARM).getAction());
        assertEquals(error, setAsSound(new AudioItem("Gone", "", "gone.mp3", "", "", "", AudioItem.Type.ASSET),
                RingtoneManager.TYPE_ALARM).getAction());
        // Neither refusal may set an alarm default, which starts out unset in a fresh test.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), RingtoneManager.TYPE_ALARM));
    }
}
