/*
 * Drives the player as a user would: it launches the list, clicks a row, and builds ActPlayer from
 * the intent the list started. SvPlayer is then built from the service intent the player started.
 * Stream handling is verified by the paths the local server saw requested, or by the MediaPlayer
 * state read from SvPlayer by reflection. The tests use position 0 as a pls radio, 1 as m3u, 3 as
 * the mediaplayer format and 4 as icy. Position 2, Radio Litoral, covers controls, notification,
 * volume and calls.
 */
package com.zallevio.radiosargentina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.ImageButton;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

import stubs.RadioListServer;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    @Before
    public void startServer() throws Exception {
        RadioListServer.start();
        // requested keeps growing across tests in one JVM; clearing it makes requested() see only
        // this test's traffic.
        RadioListServer.requested.clear();
    }

    /** Opens the player from the list row at position, as a tap on it does. */
    static ActPlayer open(int position) throws InterruptedException {
        // setup() runs create, start and resume, so the player is showing and has already asked
        // for the service.
        return player(position).get();
    }

    static ActivityController<ActPlayer> player(int position) throws InterruptedException {
        ActGrilla list = StationListTest.launch();
        // View, position and id are all the position, because the adapter's ids are positions.
        list.list.performItemClick(list.list.getChildAt(position), position, position);
        // Robolectric does not launch the next activity itself, so it is built from the captured
        // intent.
        return Robolectric.buildActivity(ActPlayer.class, shadowOf(list).getNextStartedActivity()).setup();
    }

    /** Runs the SvPlayer start that the player asked for, as the system does. */
    static SvPlayer play() {
        // Consumes the start intent; a test that also needs it must peek at it first.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // create() then startCommand with flags 0 and startId 1, as the system would deliver the
        // first start.
        return Robolectric.buildService(SvPlayer.class, start).create().startCommand(0, 1).get();
    }

    static boolean requested(String path) throws InterruptedException {
        // The stream is opened off the main thread, so this polls up to 250 times 20 ms, about 5
        // s, before giving up.
        for (int i = 0; !RadioListServer.requested.contains(path) && i < 250; i++) {
            Thread.sleep(20);
        }
        return RadioListServer.requested.contains(path);
    }

    static int icon(ImageButton button) {
        // Compares icons by the drawable resource each one was created from.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void plsRadioPlaysItsFirstStream() throws Exception {
        open(0);
        play();
        assertTrue(requested("/pampa.aac"));
    }

    @Test
    public void m3uRadioPlaysItsFirstAddress() throws Exception {
        open(1);
        play();
        assertTrue(requested("/andina.aac"));
    }

    @Test
    public void mediaplayerFormatGoesToMediaPlayer() throws Exception {
        // Registers the patagonia address with a duration of 1000 ms and no preparation delay, so
        // the shadow player can prepare it at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8089/patagonia.mp3"),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        open(3);
        SvPlayer svc = play();
        // Idling delivers the prepared callback, after which the player is STARTED.
        shadowOf(Looper.getMainLooper()).idle();

        // mediaPlayer is private, so it is read by reflection.
        MediaPlayer mp = ReflectionHelpers.getField(svc, "mediaPlayer");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mp).getState());
    }

    @Test
    public void stoppingOrReopeningReleasesTheMediaPlayer() throws Exception {
        // A 100 ms preparation delay here; the one-second idle after onDestroy covers it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8089/patagonia.mp3"),
                new ShadowMediaPlayer.MediaInfo(1000, 100));
        open(3);
        // Keeps the start intent without consuming it, so the same command can be delivered again
        // below.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        SvPlayer svc = play();
        MediaPlayer first = ReflectionHelpers.getField(svc, "mediaPlayer");

        // A second start with startId 2 replaces the player, and the first one must reach END,
        // meaning released.
        svc.onStartCommand(start, 0, 2);
        MediaPlayer second = ReflectionHelpers.getField(svc, "mediaPlayer");
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());

        svc.onDestroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
    }

    @Test
    public void cancelActionStopsPlaybackAndEmptyRestartStopsTheService() throws Exception {
        open(2);
        SvPlayer svc = play();
        // The "cancel" action extra stops playback and drops the player.
        svc.onStartCommand(new Intent(svc, SvPlayer.class).putExtra("action", "cancel"), 0, 2);
        assertNull(svc.getMediaPlayer());

        // A null intent with START_FLAG_RETRY is what the system redelivers after a restart; with
        // nothing to play, the service stops itself.
        svc.onStartCommand(null, Service.START_FLAG_RETRY, 3);
        assertTrue(shadowOf(svc).isStoppedBySelf());
    }

    @Test
    public void icyRadioOpensThroughIcyHandler() throws Exception {
        open(4);
        play();
        assertTrue(requested("/cuyo.aac"));
    }

    @Test
    public void playStopButtonTogglesPlayback() throws Exception {
        ActPlayer act = open(2);
        ImageButton button = (ImageButton) act.findViewById(R.id.startPlayerBtn);
        // The player starts playing on open, so the button shows stop.
        assertEquals(R.drawable.av_stop, icon(button));

        button.performClick();
        assertEquals(R.drawable.av_play, icon(button));
        assertEquals(SvPlayer.class.getName(),
                shadowOf(act).getNextStoppedService().getComponent().getClassName());
        // Stopping also removes the now-playing notification.
        assertEquals(0, shadowOf(notifications()).size());

        // Discards the start intent from opening, so the next one read is the one from the click.
        shadowOf(act).getNextStartedService();
        button.performClick();
        assertEquals(R.drawable.av_stop, icon(button));
        assertEquals("http://localhost:8089/litoral.aac", shadowOf(act).getNextStartedService().getStringExtra("url"));
    }

    @Test
    public void nowPlayingNotificationReopensTheStation() throws Exception {
        open(2);

        // The now-playing notification uses id 1.
        Notification n = shadowOf(notifications()).getNotification(1);
        assertEquals("Radio Litoral", shadowOf(n).getContentTitle().toString());
        assertEquals("Escuchando", shadowOf(n).getContentText().toString());
        // The notification's intent reopens ActPlayer with the same station extras.
        Intent reopen = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ActPlayer.class.getName(), reopen.getComponent().getClassName());
        assertEquals(2, reopen.getIntExtra("idradio", -1));
        assertEquals("Radio Litoral", reopen.getStringExtra("titleradio"));
        assertEquals("http://localhost:8089/litoral.aac", reopen.getStringExtra("streamradio"));
        assertEquals("aac", reopen.getStringExtra("formats"));
    }

    @Test
    public void seekBarSetsVolumeAndVolumeKeysResyncIt() throws Exception {
        ActPlayer act = open(2);
        AudioManager am = (AudioManager) act.getSystemService(Context.AUDIO_SERVICE);
        SeekBar sb = (SeekBar) act.findViewById(R.id.SeekBar01);

        // Progress maps directly to the STREAM_MUSIC volume index: 3 gives 3.
        sb.setProgress(3);
        assertEquals(3, am.getStreamVolume(AudioManager.STREAM_MUSIC));

        am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // Releasing a volume key makes the player re-read the volume into the bar: 5 gives 5.
        act.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(5, sb.getProgress());
    }

    @Test
    public void ringingCallStopsAndNextTapPlaysAgain() throws Exception {
        ActPlayer act = open(2);
        ImageButton button = (ImageButton) act.findViewById(R.id.startPlayerBtn);
        // Discards the start from opening, so the later check sees only the start made by the tap.
        shadowOf(act).getNextStartedService();

        shadowOf((TelephonyManager) act.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(R.drawable.av_play, icon(button));
        assertNotNull(shadowOf(act).getNextStoppedService());

        button.performClick();
        assertEquals(R.drawable.av_stop, icon(button));
        assertNotNull(shadowOf(act).getNextStartedService());
    }

    @Test
    public void closedPlayerNoLongerReactsToCalls() throws Exception {
        // Runs the full lifecycle through destroy; afterwards a ringing call must stop nothing.
        ActPlayer act = player(2).pause().stop().destroy().get();

        shadowOf((TelephonyManager) act.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertNull(shadowOf(act).getNextStoppedService());
    }

    @Test
    public void backAndUpFinishThePlayer() throws Exception {
        ActPlayer act = open(2);
        act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(act.isFinishing());

        act = open(2);
        // The up button arrives as a menu item with android.R.id.home.
        act.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
        assertTrue(act.isFinishing());
    }

    @Test
    public void plsParserSkipsLinesWithoutHttp() throws Exception {
        // Both http lines come back in file order; every other line is dropped.
        assertEquals(Arrays.asList("http://localhost:8089/pampa.aac", "http://localhost:8089/pampa-backup.aac"),
                new PlsParser("http://localhost:8089/pampa.pls").getUrls());
    }
}
