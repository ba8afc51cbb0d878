/*
 * Drives AudioService and SoundboardService under Robolectric with ShadowMediaPlayer. Registered
 * media take 100 ms to prepare and then play for DURATION ms, so idling the main looper by set
 * amounts moves playback through time. Each test starts a service the way the screens do and sends
 * commands as start intents with an optional track index. It then checks the service state, the
 * playlist position and the broadcasts that were sent. tearDown resets the static interstitial
 * fields so no test leaves them set for the next.
 */
package com.mivorio.dev137436.app221868;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String PKG = "com.mivorio.dev137436.app221868.";
    /**
     * Every track lasts 3000 ms; the idle times below add the 100 ms preparation and a 100 ms
     * margin to this.
     */
    private static final int DURATION = 3000;

    private Application app;
    private Playlist playlist;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        String[] files = new String[3];
        String[] titles = new String[3];
        for (int n = 0; n < 3; n++) {
            // Each URL is registered with the shadow player, so preparing it succeeds without any
            // network.
            files[n] = "http://localhost/track" + n + ".mp3";
            titles[n] = "Track " + n;
            // 100 ms to prepare, then DURATION ms of audio.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files[n]), new ShadowMediaPlayer.MediaInfo(DURATION, 100));
        }
        playlist = new Playlist.PlaylistBuilder("test", "Test").addTracks(files, titles, new String[0],
                new String[] { "file", "file", "file" }).build();
    }

    @After
    public void tearDown() {
        // Unregisters the receiver and clears both static fields, since later tests read them as
        // unset.
        InterstitialHelperBase.unregisterReceiver(app);
        InterstitialHelperBase.currentItem = null;
        InterstitialHelperBase.awaitingCurrentItem = false;
    }

    /** Starts the service as the screens do: bound with START, then handed the playlist. */
    private <T extends AudioService> ServiceController<T> start(Class<T> type) {
        ServiceController<T> controller = Robolectric.buildService(type).create();
        // Player type 3 is checked later as the value the service echoes in its state broadcasts.
        Intent bind = new Intent(PKG + "audio.action.START").putExtra(PKG + "extra.PLAYER_TYPE", 3);
        controller.get().onBind(bind);
        // The playlist is handed over only after onBind, on the same bound instance.
        controller.get().setPlaylist(playlist);
        return controller;
    }

    private static void send(ServiceController<? extends AudioService> c, String action, int index) {
        Intent intent = new Intent(action);
        // A negative index leaves the extra out, for commands that act on the current track.
        if (index >= 0) intent.putExtra(PKG + "extra.TRACK_INDEX", index);
        c.withIntent(intent).startCommand(0, 1);
    }

    private static void idle(long ms) {
        // idleFor advances the looper clock by ms and runs everything due by then, which also
        // moves the shadow player's position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private List<String> states() {
        List<String> states = new ArrayList<String>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ((PKG + "broadcast.STATE_CHANGED").equals(i.getAction())) states.add(i.getStringExtra(PKG + "extra.STATE"));
        }
        return states;
    }

    private Intent lastBroadcast(String action) {
        Intent last = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) if ((PKG + action).equals(i.getAction())) last = i;
        return last;
    }

    @Test
    public void playOfListItemGoesPreparingThenPlaying() {
        ServiceController<AudioService> c = start(AudioService.class);
        AudioService s = c.get();
        send(c, s.getPlayAction(), 1);
        // Play enters Preparing at once; Playing follows only after the 100 ms preparation.
        assertEquals(AudioService.PlaybackState.Preparing, s.getState());
        assertEquals("Track 1", lastBroadcast("broadcast.NOW_PLAYING_TEXT_CHANGED").getStringExtra(PKG + "extra.NOW_PLAYING_TEXT"));
        assertTrue(lastBroadcast("broadcast.TRACK_CHANGED") != null);
        Intent preparing = lastBroadcast("broadcast.STATE_CHANGED");
        assertEquals(3, preparing.getIntExtra(PKG + "extra.PLAYER_TYPE", 0));
        // The state broadcast carries the player type from the bind intent and the item at index
        // 1.
        assertTrue(playlist.getItem(1).isSameAs((AudioItem) preparing.getParcelableExtra(PKG + "extra.CURRENT_ITEM")));

        idle(100);
        assertEquals(java.util.Arrays.asList("Preparing", "Playing"), states());
        assertTrue(s.isPlaying() && s.isStreaming());
        assertEquals(AudioService.PlaybackState.Playing, playlist.state);
        // After 1000 ms of playing the position reads 1000, and the foreground notification shows
        // the title followed by "(playing)".
        idle(1000);
        assertEquals(1000, s.getPosition());
        assertEquals("Track 1 (playing)",
                shadowOf(shadowOf(s).getLastForegroundNotification()).getContentText().toString());
    }

    @Test
    public void pauseWhilePreparingKeepsTrackFromStarting() {
        ServiceController<AudioService> c = start(AudioService.class);
        send(c, c.get().getPlayAction(), 0);
        send(c, c.get().getPauseAction(), -1);
        // The pause sent during preparation still applies once preparation ends, so playback never
        // starts.
        idle(100);
        assertTrue(c.get().isPaused());
    }

    @Test
    public void trackEndAdvancesByRepeatMode() {
        ServiceController<AudioService> c = start(AudioService.class);
        AudioService s = c.get();
        s.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(c, s.getPlayAction(), 2);
        // Covers the 100 ms to prepare, the whole track and a margin; with ONE_TRACK the same
        // track restarts, so the index stays 2.
        idle(100 + DURATION + 100);
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(s.isPlaying());

        s.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, the end of track 2 wraps around to track 0.
        idle(DURATION + 100);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(s.isPlaying());

        s.setRepeatMode(Playlist.RepeatMode.OFF);
        send(c, s.getPlayAction(), 2);
        // With OFF, playback stops at the end of the last track and the index stays on it.
        idle(100 + DURATION + 100);
        assertTrue(s.isStopped());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void playerErrorBroadcastsError() {
        ServiceController<AudioService> c = start(AudioService.class);
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(DURATION, 100);
        // Schedules an error with codes 1 and -1004 at 500 ms into playback; the error message
        // must contain both codes.
        info.scheduleErrorAtOffset(500, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playlist.getItem(0).uri), info);
        send(c, c.get().getPlayAction(), 0);
        // 700 ms covers the preparation plus the error at 500 ms; afterwards the service is both
        // stopped and inactive.
        idle(100 + 600);
        assertEquals("Playback error (1, -1004)", lastBroadcast("broadcast.ERROR").getStringExtra(PKG + "extra.ERROR_MESSAGE"));
        assertTrue(c.get().isStopped() && !c.get().isActive());
    }

    @Test
    public void soundboardPlayOnPlayingClipSeeksToStart() {
        ServiceController<SoundboardService> c = start(SoundboardService.class);
        String play = PKG + "soundboard.action.PLAY";
        send(c, play, 0);
        idle(100 + 1000);
        assertEquals(1000, c.get().getPosition());
        // The soundboard reports player type 2 in its state broadcasts, not the 3 sent with the
        // bind.
        assertEquals(2, lastBroadcast("broadcast.STATE_CHANGED").getIntExtra(PKG + "extra.PLAYER_TYPE", 0));
        // A second PLAY on the playing clip seeks it to 0 rather than preparing again, so no
        // TRACK_CHANGED is sent.
        send(c, play, 0);
        idle(0);
        assertEquals(0, c.get().getPosition());
        assertTrue(c.get().isPlaying());
        assertNull(lastBroadcast("broadcast.TRACK_CHANGED"));
        // the clip's end stops the soundboard: it does not go on through the list
        idle(DURATION + 100);
        assertTrue(c.get().isStopped());
    }

    @Test
    public void soundboardPauseIfPlayingAndPlayIfPausedActOnlyInTheirState() {
        ServiceController<SoundboardService> c = start(SoundboardService.class);
        SoundboardService s = c.get();
        String action = PKG + "soundboard.action.";
        send(c, action + "PLAY", 0);
        idle(100 + 1000);
        // PLAY_IF_PAUSED does nothing while playing, so the position stays at 1000.
        send(c, action + "PLAY_IF_PAUSED", -1);   // playing: not restarted
        idle(0);
        assertEquals(1000, s.getPosition());

        send(c, action + "PAUSE_IF_PLAYING", -1);
        assertTrue(s.isPaused());
        // Pausing also leaves the foreground state.
        assertTrue(shadowOf(s).isForegroundStopped());   // the notification goes with the pause
        // A second PAUSE_IF_PLAYING on the paused clip changes nothing; after another 500 ms the
        // position is still 1000.
        send(c, action + "PAUSE_IF_PLAYING", -1);
        idle(500);
        assertTrue(s.isPaused());
        assertEquals(1000, s.getPosition());

        send(c, action + "PLAY_IF_PAUSED", -1);
        idle(500);
        assertTrue(s.isPlaying());
        // Playback resumes from 1000, so 500 ms later it reads 1500, and no second Preparing
        // appears in the states.
        assertEquals(1500, s.getPosition());
        assertEquals(java.util.Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states());
    }

    @Test
    public void interstitialCapturesItemOfFirstPausedAfterAsking() {
        // The receiver registered here is what records the item when a pause happens.
        InterstitialHelperBase.registerReceiver(app);
        ServiceController<AudioService> c = start(AudioService.class);
        AudioService s = c.get();
        send(c, s.getPlayAction(), 0);
        idle(100);
        send(c, s.getPauseAction(), -1);
        idle(0);
        assertNull(InterstitialHelperBase.currentItem);   // not asked yet

        // Once this flag is set, the first pause records the playing item, track 1, and clears the
        // flag, so the later pause on track 2 does not replace it.
        InterstitialHelperBase.awaitingCurrentItem = true;
        send(c, s.getPlayAction(), 1);
        idle(100);
        send(c, s.getPauseAction(), -1);
        send(c, s.getPlayAction(), 2);
        idle(100);
        send(c, s.getPauseAction(), -1);
        idle(0);
        assertTrue(playlist.getItem(1).isSameAs(InterstitialHelperBase.currentItem));
        assertFalse(InterstitialHelperBase.awaitingCurrentItem);
    }
}
