/*
 * Runs every station screen through the same user-level checks: opening it from the home list,
 * playback buttons, options and context menus, track info, sound settings, downloads and lifecycle
 * changes. The runner repeats each test once per class in stations(), and res() looks up that
 * station's own resources by class name. A local server process on port 8000 is started once per
 * class, and each test begins with open(). After each action that reaches a service, the test
 * calls host.deliver() before checking service state, since the services only see their intents
 * then. ServiceHost, AudioService and AudioCacheService are shared through host, while controller
 * and screen hold the station activity under test.
 */
package com.mivorio.dev137436.app221868;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * A station screen's jobs, run from the home screen as a person would, against the stand-in
 * station server (stubs/station-server) on localhost:8000 that the stations' track arrays name.
 * Each station class that is brought in joins {@link #stations()}.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationScreenTest {
    /**
     * Prefix for names the app builds from its package, such as the preferences file PKG +
     * "AudioActivity" and the extras and actions of its services.
     */
    private static final String PKG = "com.mivorio.dev137436.app221868.";
    /**
     * Set only when this JVM launched the server itself; it stays null when the port already
     * answered, so stopServer then leaves the other process running.
     */
    private static Process server;

    /**
     * The "{0}" pattern puts the station class in each test's name, so a failure shows which
     * station broke.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> stations() {
        // Each class listed here runs every test below, so a station that is left out goes
        // untested.
        return Arrays.asList(new Object[][] { { Radio28400.class }, { Radio28401.class },
                { Radio28402.class }, { Radio28403.class }, { Radio28404.class }, { Radio28405.class },
                { Radio28406.class }, { Radio28407.class }, { Radio28408.class }, { Radio28409.class },
                { Radio28410.class }, { Radio28411.class }, { Radio28412.class }, { Radio28413.class },
                { Radio28414.class }, { Radio28415.class }, { Radio28416.class }, { Radio72666.class } });
    }

    /**
     * Fixed per run: its simple name prefixes resource and file names, and its declared fields are
     * the ones enableMenuSwitches sets.
     */
    private final Class<? extends MivorioActivity> station;
    private Application app;
    /**
     * A new host each test, so services bound or started by one test never carry into the next.
     */
    private ServiceHost host;
    /**
     * Kept so tests can drive pause, stop, restart and recreate; screen must be fetched again
     * after recreate because a new instance is built.
     */
    private ActivityController<? extends MivorioActivity> controller;
    private MivorioActivity screen;

    public StationScreenTest(Class<? extends MivorioActivity> station) {
        this.station = station;
    }

    /**
     * Starts the stand-in server as the README does. The parameterized runner calls this once
     * outside and once inside Robolectric's sandbox: the second call finds the port served.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        // A connection that succeeds means the port is already served, whether by another run or
        // by the earlier call, so nothing is launched.
        try (Socket running = new Socket("127.0.0.1", 8000)) {
            return;
        } catch (IOException notRunning) {
            // Runs the server source file directly with the same JDK's java binary, passing the
            // port and its content directory; stderr is merged so the first line of output can be
            // checked.
            server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                    "stubs/station-server/StationServer.java", "8000", "stubs/station-server/station").redirectErrorStream(true).start();
            // Blocks until the server prints its first line; the assertion message carries that
            // line, so a startup error is shown as it was printed.
            String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            assertTrue(line, line.startsWith("Station server on"));
        }
    }

    @AfterClass
    public static void stopServer() throws InterruptedException {
        // Only a process this JVM started is stopped.
        if (server != null) {
            server.destroy();
            // Waiting for exit frees the port before another test class probes it.
            server.waitFor();
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        host = new ServiceHost();
        // Reset each test because soundMistakesAreRefusedWithAToast unmounts storage partway
        // through.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Builds a resource name from the station, e.g. Radio28400 with "_activity_title" looks up
     * "Radio28400_activity_title"; getIdentifier returns 0 when no such resource exists, so the
     * later lookup fails loudly.
     */
    private int res(String type, String suffix) {
        return app.getResources().getIdentifier(station.getSimpleName() + suffix, type, app.getPackageName());
    }

    /** Opens the station from the home screen and lets its playlist manager load, expand and save. */
    private void open() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The home row is found by matching the station's title string against the home title
        // array; a missing title gives -1 and the click reaches no row.
        int position = Arrays.asList(home.getResources().getStringArray(R.array.home_titles))
                .indexOf(app.getString(res("string", "_activity_title")));
        ((ListView) home.findViewById(R.id.home_list)).performItemClick(null, position, position);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(station.getName(), intent.getComponent().getClassName());
        // Cleared so that later getNextStartedActivity checks see only what the station screen
        // starts.
        shadowOf(home).clearNextStartedActivities();
        // The station is built from the very intent the home screen sent, so it receives whatever
        // extras the click added.
        controller = Robolectric.buildActivity(station, intent).setup();
        screen = controller.get();
        // Delivering here lets the playlist manager load, expand and save before any test looks at
        // the list.
        host.deliver();
    }

    private RecyclerView list() {
        // Measuring and laying out at 1080 by 1600 gives the layout manager attached children;
        // only rows that fit in that height can be returned by findViewByPosition.
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1600);
        return list;
    }

    private String rowText(int index) {
        return ((TextView) list().getLayoutManager().findViewByPosition(index).findViewById(R.id.row_title)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return screen.findViewById(id).getVisibility();
    }

    private void idle(long ms) {
        // The main looper is paused in this runner, so timers, blinking and progress updates
        // advance only through this simulated clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The row's context menu, as its long press builds it. */
    private Menu contextMenu(int index) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // The row's createContextMenu fills the builder through the screen's context-menu
        // callback, as a long press would, without needing a touch.
        list().getLayoutManager().findViewByPosition(index).createContextMenu(menu);
        return menu;
    }

    private MenuItem entry(Menu menu, int titleId) {
        // Matches by displayed title, so it returns null when the screen leaves an entry out;
        // several tests use that null to check that an entry is hidden.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(app.getString(titleId))) return menu.getItem(i);
        }
        return null;
    }

    private static MenuItem groupItem(int group, int index) {
        // The item id is the row index and the group selects the action. In the toast test, group
        // 1 reports the ringtone and group 2 the notification sound, which lets a test choose an
        // action the menu itself would hide.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        return item;
    }

    private Menu optionsMenu() {
        // The options menu lives on the toolbar, so it is taken from there rather than from the
        // activity.
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    /** Turns on the context menu's switches (ringtone, notification, alarm, share...) that the build leaves off. */
    private void enableMenuSwitches() throws Exception {
        // Only fields declared on the station class itself are scanned, not those of its
        // superclasses. Instance booleans whose names contain ringtone, notification, alarm or
        // share, in any case, are set to true on screen, so open() must run first.
        for (Field f : station.getDeclaredFields()) {
            if (f.getType() == boolean.class && f.getName().matches("(?i).*(ringtone|notification|alarm|share).*") && !Modifier.isStatic(f.getModifiers())) {
                f.setAccessible(true);
                f.setBoolean(screen, true);
            }
        }
    }

    private void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Allows 20 seconds of real time. Each pass advances the looper by 10 ms and also sleeps
        // 10 ms, so main-thread work and background network or file threads both move on. The
        // final assertion fails the test if the condition never became true.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            idle(10);
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private int indexOfRow(String title) {
        // A linear scan that lays the list out again on each call and returns -1 when no row has
        // that title.
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            if (title.equals(((PlaylistAdapter) list().getAdapter()).getItem(i).title)) return i;
        }
        return -1;
    }

    /** The first row of each kind: the live stream and a track from the expanded feed. */
    private int live() {
        // The live row is the one titled with the first entry of the station's own track title
        // array.
        return indexOfRow(app.getResources().getStringArray(res("array", "_track_titles"))[0]);
    }

    private int episode() {
        // A track title served by the feed, so a row with it exists only after expansion.
        return indexOfRow("Quiet Hour");
    }

    @Test
    public void opensFromTheHomeScreenWithItsTitleExpandedListAndControls() throws Exception {
        open();
        String title = app.getString(res("string", "_activity_title"));
        assertEquals(title, ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        String[] titles = app.getResources().getStringArray(res("array", "_track_titles"));
        // The row count must match the station's title array exactly, while episode() shows that
        // the expanded feed row is also present.
        assertEquals(titles.length, list().getAdapter().getItemCount());
        assertEquals(titles[0], rowText(live()));
        assertTrue(episode() > 0);
        // The saved playlist file, named after the station, shows that the save step ran during
        // open().
        assertTrue(new File(app.getFilesDir(), station.getSimpleName() + "_playlist.json").exists());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
        assertNotNull(optionsMenu().findItem(R.id.refresh));

        // Up navigation must both start the home screen and finish this one.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void buttonsTapsAndServiceBroadcastsDrivePlayback() throws Exception {
        open();
        AudioService service = host.get(AudioService.class);
        Playlist playlist = service.getPlaylist();
        for (int i = 0; i < playlist.size(); i++) {
            // Each item gets 600000 ms of duration and a 100 ms preparation delay, so prepare
            // completes during the looper idles that follow.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playlist.getItemUri(i)), new ShadowMediaPlayer.MediaInfo(600000, 100));
        }
        list().getLayoutManager().findViewByPosition(episode()).performClick();
        host.deliver();
        // 100 ms of preparation plus about 1100 ms of play puts the elapsed time at one second,
        // shown as "0:01".
        idle(1200);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(service.getNowPlayingText(), text(R.id.track_title));
        assertEquals("0:01", text(R.id.time_current));

        screen.findViewById(R.id.pause).performClick();
        host.deliver();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        // While paused the time display blinks; after 500 ms it is in its hidden phase.
        idle(500);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));

        screen.findViewById(R.id.play).performClick();
        host.deliver();
        assertTrue(service.isPlaying());   // the loaded item resumes without preparing again
        idle(200);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));

        screen.findViewById(R.id.prev).performClick();
        host.deliver();
        idle(200);
        // prev steps from the episode row to the row just above it, and the service must hold that
        // same item object.
        assertEquals(episode() - 1, playlist.getCurrentIndex());
        assertSame(playlist.getItem(episode() - 1), service.getCurrentItem());
        screen.findViewById(R.id.next).performClick();
        host.deliver();
        idle(200);
        assertEquals(episode(), playlist.getCurrentIndex());

        screen.findViewById(R.id.stop).performClick();
        host.deliver();
        // Stop must leave the service neither playing nor active, clear the now-playing text and
        // stop the service itself.
        assertTrue(service.isStopped() && !service.isActive());
        assertEquals("", service.getNowPlayingText());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, visibility(R.id.play));

        // A screen closed while the time blinks leaves it blinking no more.
        screen.findViewById(R.id.play).performClick();
        host.deliver();
        idle(200);
        screen.findViewById(R.id.pause).performClick();
        host.deliver();
        controller.pause().stop().destroy();
        // The visibility at the moment of destroy is recorded and checked again after two blink
        // periods, so any blink still running would show as a change.
        int shown = visibility(R.id.time_current);
        idle(500);
        assertEquals(shown, visibility(R.id.time_current));
        idle(500);
        assertEquals(shown, visibility(R.id.time_current));
    }

    @Test
    public void optionsMenuSetsModesSharesAndStops() throws Exception {
        open();
        enableMenuSwitches();
        // The menu is rebuilt after the switches change, and idle(0) runs the queued rebuild
        // before the menu is read.
        screen.invalidateOptionsMenu();
        idle(0);
        Menu menu = optionsMenu();
        menu.performIdentifierAction(R.id.repeat_mode_all, 0);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.get(AudioService.class).getPlaylist().repeatMode);
        menu.performIdentifierAction(R.id.shuffle_mode_on, 0);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, host.get(AudioService.class).getPlaylistMode());
        // The mode is stored by enum name under PLAYLIST_MODE, so it is kept when the screen opens
        // again.
        assertEquals("SHUFFLE", app.getSharedPreferences(PKG + "AudioActivity", 0).getString("PLAYLIST_MODE", null));
        // The indicators move on from the mode the list has: shuffle goes off, repeat cycles.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, host.get(AudioService.class).getPlaylistMode());
        // Repeat cycles from the mode set by the menu: ALL_TRACKS goes to OFF, then OFF goes to
        // ONE_TRACK.
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.OFF, host.get(AudioService.class).getPlaylist().repeatMode);
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.get(AudioService.class).getPlaylist().repeatMode);

        menu.performIdentifierAction(R.id.share, 0);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Formatting listening_to with an empty argument yields its fixed lead-in, so any track
        // name may follow.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(app.getString(R.string.listening_to, "")));

        menu.performIdentifierAction(R.id.goto_current_track, 0);
        // Nothing has played yet in this test, so going to the current track can only give the
        // toast.
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        // The live stream gets media info before its row is clicked, so there is playback for the
        // menu's stop to end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.get(AudioService.class).getPlaylist().getItemUri(live())),
                new ShadowMediaPlayer.MediaInfo(600000, 100));
        list().getLayoutManager().findViewByPosition(live()).performClick();
        host.deliver();
        idle(200);
        menu.performIdentifierAction(R.id.stop, 0);
        host.deliver();
        assertTrue(host.get(AudioService.class).isStopped());
    }

    @Test
    public void refreshExpandsAgainWithTheSpinnerOnTheAction() throws Exception {
        open();
        MenuItem refresh = optionsMenu().findItem(R.id.refresh);
        optionsMenu().performIdentifierAction(R.id.refresh, 0);
        // The refresh action shows its spinner while the expand request is pending.
        assertTrue(refresh.isActionViewExpanded());
        // peek leaves the intent queued, so host.deliver() below still hands it to the service.
        Intent expand = shadowOf(app).peekNextStartedService();
        assertTrue(expand.getAction().endsWith("PlaylistManager.action.EXPAND"));
        // Once the expand is delivered the spinner collapses and the feed row is back in the list.
        host.deliver();
        assertFalse(refresh.isActionViewExpanded());
        assertTrue(episode() > 0);
    }

    @Test
    public void trackInfoShowsWhatTheStationAndTheFileTell() throws Exception {
        open();
        Menu menu = contextMenu(live());
        screen.onContextItemSelected(entry(menu, R.string.audio_context_menu_track_info));
        // A dialog shows at once; the AlertDialog replaces it only when the station's details
        // arrive over the network, which is why the test waits for it.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) info.findViewById(R.id.title_text)).getText().toString().startsWith(rowText(live())));
        assertTrue(((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString()
                .startsWith(app.getString(R.string.metadata_status_online)));
        // For the live stream the station status is shown and the artist field is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        info.dismiss();
        screen.removeDialog(2);   // Robolectric prepares a managed dialog only when it creates it

        screen.onContextItemSelected(entry(contextMenu(episode()), R.string.audio_context_menu_track_info));
        await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        Dialog tags = ShadowDialog.getLatestDialog();
        // For the episode the dialog shows the file's artist and album tags, and the station
        // status line is hidden.
        assertEquals("Example Test Band", ((TextView) tags.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Stand-in Sessions", ((TextView) tags.findViewById(R.id.album_text)).getText().toString());
        assertEquals(View.GONE, tags.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void soundEntriesWalkThePermissionStepsToSetRingtoneService() throws Exception {
        open();
        enableMenuSwitches();
        Menu menu = contextMenu(episode());
        for (int id : new int[] { R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound, R.string.audio_context_menu_share }) {
            assertNotNull(app.getString(id), entry(menu, id));
        }
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // WRITE_SETTINGS is refused first, so choosing the ringtone entry leads through an
        // explanation dialog whose positive button opens the system write-settings screen for a
        // result.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        screen.onContextItemSelected(entry(menu, R.string.audio_context_menu_ringtone));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle(0);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Allowing it and returning OK moves the screen to the next step: a WRITE_EXTERNAL_STORAGE
        // request.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is passed back with request code 1, which finishes the steps by starting
        // SetRingtoneService.
        screen.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_GRANTED });
        List<Intent> started = host.deliver();
        assertEquals(SetRingtoneService.class.getName(), started.get(0).getComponent().getClassName());
        // The default of 0 is not TYPE_RINGTONE (1), so a missing extra cannot pass this check.
        assertEquals(RingtoneManager.TYPE_RINGTONE, started.get(0).getIntExtra(PKG + "SetRingtoneService.RINGTONE_TYPE", 0));
    }

    /** The stations whose share text names the artist before the album. */
    private static final List<Class<?>> ARTIST_FIRST = Arrays.asList(Radio28402.class, Radio28406.class,
            Radio28408.class, Radio28410.class, Radio28414.class, Radio28416.class, Radio72666.class);

    @Test
    public void contextMenuSharesTheTrackWithItsTags() throws Exception {
        open();
        enableMenuSwitches();
        screen.onContextItemSelected(entry(contextMenu(episode()), R.string.audio_context_menu_share));
        // The share text uses the episode's tags in the station's order, e.g. "Sample Host, Sample
        // Podcast" for stations in ARTIST_FIRST, followed by the year and the track URI.
        String tags = ARTIST_FIRST.contains(station) ? "Sample Host, Sample Podcast" : "Sample Podcast, Sample Host";
        assertEquals("Listening to Quiet Hour (" + tags + ", 2026) http://localhost:8000/quiet-hour.mp3",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void soundMistakesAreRefusedWithAToast() throws Exception {
        open();
        enableMenuSwitches();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Group 1 on the live row is refused, because a stream cannot become a ringtone.
        screen.onContextItemSelected(groupItem(1, live()));
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.ringtone)), ShadowToast.getTextOfLatestToast());

        // With storage unmounted, group 2 on a track is refused with the notification-sound name;
        // storage is mounted again at once so the steps after this see storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        screen.onContextItemSelected(groupItem(2, episode()));
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // With no phone type the ringtone entry is hidden, yet choosing it directly still gives
        // the Wi-Fi toast, and no service is started.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(entry(contextMenu(episode()), R.string.audio_context_menu_ringtone));
        screen.onContextItemSelected(groupItem(1, episode()));
        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertTrue(host.deliver().isEmpty());
    }

    @Test
    public void downloadAndDeleteReachTheBoundCacheService() throws Exception {
        open();
        // Taken from the host, so the test sees the same cache service the screen is bound to.
        AudioCacheService cache = host.get(AudioCacheService.class);
        String uri = ((PlaylistAdapter) list().getAdapter()).getItem(episode()).uri;
        Menu liveMenu = contextMenu(live());
        Menu menu = contextMenu(episode());
        // Download entries appear only for track rows, never for the live stream.
        for (int id : new int[] { R.string.audio_context_menu_download, R.string.audio_context_menu_cancel_download,
                R.string.audio_context_menu_delete_download }) {
            assertNull(app.getString(id), entry(liveMenu, id));
            assertNotNull(app.getString(id), entry(menu, id));
        }
        screen.onContextItemSelected(entry(menu, R.string.audio_context_menu_cancel_download));   // nothing to cancel yet
        screen.onContextItemSelected(entry(menu, R.string.audio_context_menu_download));
        host.deliver();
        // The download runs over the network, so the test waits in real time until the cache
        // reports the URI.
        await(() -> cache.isCached(uri));
        File file = new File(cache.getFilePath(uri));
        assertTrue(file.exists());

        screen.onContextItemSelected(entry(contextMenu(episode()), R.string.audio_context_menu_delete_download));
        // Delete must remove both the cache entry and the file, and leave the URI back in the
        // READY state.
        await(() -> !cache.isCached(uri) && !file.exists() && cache.getStatus(uri) == CacheItem.CacheState.READY);
    }

    @Test
    public void trackInfoAndListSurviveRotationAndRestart() throws Exception {
        open();
        screen.onContextItemSelected(entry(contextMenu(episode()), R.string.audio_context_menu_track_info));
        await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        String shown = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString();

        // Recreate builds a new activity, so screen is fetched again and the dialog must show
        // again with the same title.
        controller.recreate();
        screen = controller.get();
        host.deliver();
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again.isShowing());
        assertEquals(shown, ((TextView) again.findViewById(R.id.title_text)).getText().toString());
        assertTrue(episode() > 0);

        controller.pause().stop();
        controller.restart().start().resume();
        List<String> actions = new java.util.ArrayList<>();
        // String.valueOf keeps started services that have no action from breaking the list.
        for (Intent i : shadowOf(app).getAllStartedServices()) actions.add(String.valueOf(i.getAction()));
        // A restart must send the station's LOAD action, whose name is built from the package and
        // station class name.
        assertTrue(actions.toString(), actions.contains(PKG + station.getSimpleName() + ".PlaylistManager.action.LOAD"));
        host.deliver();
        assertTrue(episode() > 0);
    }
}
