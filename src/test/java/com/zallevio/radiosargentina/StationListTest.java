/*
 * Tests the station list against the local server's radios.json and the day-based cache in the
 * Utils.APP_SP preferences. The list is fetched, then stored with today's date, and reused while
 * that date matches and the list is non-empty; otherwise it is fetched again. The tests also check
 * the intent a row click builds, and RadiosList parsing. launch() and NAMES are shared with the
 * other test classes.
 */
package com.zallevio.radiosargentina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;

import stubs.RadioListServer;

@RunWith(RobolectricTestRunner.class)
public class StationListTest {

    /**
     * Names in the order served, so row i shows NAMES[i].
     */
    static final String[] NAMES = {"Radio Pampa", "Radio Andina", "Radio Litoral", "Radio Patagonia", "Radio Cuyo"};

    @Before
    public void startServer() throws Exception {
        RadioListServer.start();
        // Cleared so each test can tell whether the list was fetched from the network.
        RadioListServer.requested.clear();
    }

    /** Launches ActGrilla as the launcher does and idles the main looper until the list is bound. */
    static ActGrilla launch() throws InterruptedException {
        ActGrilla act = Robolectric.buildActivity(ActGrilla.class).setup().get();
        // act.list is set only once data is bound; the loop idles the main looper up to 250 times
        // 20 ms so the background result is posted, and it returns even if the list is still
        // unbound.
        for (int i = 0; act.list == null && i < 250; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return act;
    }

    static String rowName(ActGrilla act, int position) {
        // Child index equals position only while the list starts at the top with these rows laid
        // out, as it does after launch.
        return ((TextView) act.list.getChildAt(position).findViewById(R.id.title)).getText().toString();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(Utils.APP_SP, Context.MODE_PRIVATE);
    }

    @Test
    public void listShowsServedRadiosInOrderWithTheirLogos() throws Exception {
        ActGrilla act = launch();

        // The first dialog shown is the loading dialog, which is closed once the list is bound.
        assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
        assertEquals(NAMES.length, act.list.getChildCount());
        for (int i = 0; i < NAMES.length; i++) {
            assertEquals(NAMES[i], rowName(act, i));
        }
        ImageView logo = (ImageView) act.list.getChildAt(0).findViewById(R.id.list_image);
        // The logo starts as no_image; this polls until the downloaded bitmap, 64 wide, has been
        // posted.
        for (int i = 0; logo.getDrawable().getIntrinsicWidth() != 64 && i < 250; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(64, ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void fetchedListIsCachedWithTodaysDate() throws Exception {
        launch();

        assertEquals(new String(Files.readAllBytes(Paths.get("stubs/www/radios.json")), "UTF-8"),
                prefs().getString(Utils.SP_JSON, null));
        // The cache date is today as yyyy-MM-dd, the same format that launch compares against.
        assertEquals(Utils.formatter.format(new Date()), prefs().getString(Utils.SP_JSON_TIMECACHE, null));
    }

    @Test
    public void cacheFromTodayIsUsedWithoutTheNetwork() throws Exception {
        // Seeds a one-radio list dated today.
        prefs().edit().putString(Utils.SP_JSON, "{\"radios\":[{\"id\":9,\"text\":\"Radio Guardada\",\"formats\":\"aac\"}]}")
                .putString(Utils.SP_JSON_TIMECACHE, Utils.formatter.format(new Date())).commit();

        ActGrilla act = launch();

        assertEquals(1, act.list.getChildCount());
        assertEquals("Radio Guardada", rowName(act, 0));
        // No request for radios.json shows that the list came from the cache alone.
        assertFalse(RadioListServer.requested.contains("/radios.json"));
    }

    @Test
    public void olderOrTooShortCacheIsFetchedAgain() throws Exception {
        // A cache dated 2000-01-01 is not today's, so the list is fetched again and the date is
        // refreshed.
        prefs().edit().putString(Utils.SP_JSON, "{\"radios\":[{\"id\":9,\"text\":\"Radio Guardada\",\"formats\":\"aac\"}]}")
                .putString(Utils.SP_JSON_TIMECACHE, "2000-01-01").commit();
        assertEquals(NAMES[0], rowName(launch(), 0));
        assertEquals(Utils.formatter.format(new Date()), prefs().getString(Utils.SP_JSON_TIMECACHE, null));

        // Dated today but with an empty radios array, the cache is still refetched, giving all
        // five rows.
        prefs().edit().putString(Utils.SP_JSON, "{\"radios\":[]}")
                .putString(Utils.SP_JSON_TIMECACHE, Utils.formatter.format(new Date())).commit();
        assertEquals(NAMES.length, launch().list.getChildCount());
    }

    @Test
    public void rowClickOpensPlayerOnThatRadio() throws Exception {
        ActGrilla act = launch();

        act.list.performItemClick(act.list.getChildAt(2), 2, 2);

        Intent intent = shadowOf(act).getNextStartedActivity();
        assertEquals(ActPlayer.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("idradio", -1));
        // thumbimg carries the logo URL of the clicked radio, Radio Litoral at position 2.
        assertEquals("http://localhost:8089/logo3.png", intent.getStringExtra("thumbimg"));
        assertEquals("http://localhost:8089/litoral.aac", intent.getStringExtra("streamradio"));
        assertEquals("aac", intent.getStringExtra("formats"));
        // A player built from that intent shows the radio name both as title and in textslogan.
        ActPlayer player = Robolectric.buildActivity(ActPlayer.class, intent).setup().get();
        assertEquals("Radio Litoral", player.getTitle().toString());
        assertEquals("Radio Litoral", ((TextView) player.findViewById(R.id.textslogan)).getText().toString());
    }

    @Test
    public void parseJsonAndFindRadioById() throws Exception {
        RadiosList radios = RadiosList.parseJson(new String(Files.readAllBytes(Paths.get("stubs/www/radios.json")), "UTF-8"));

        assertEquals(NAMES.length, radios.getRadios().size());
        // Lookup is by the id field, not by position: id 4 is Radio Patagonia, which sits at
        // position 3.
        Radio radio = radios.getRadiosWithId(4);
        assertEquals("Radio Patagonia", radio.getText());
        assertEquals("mediaplayer", radio.getFormats());
        assertTrue(radio.getURL().endsWith("patagonia.mp3"));
        // No radio has id 99, so the lookup gives null.
        assertNull(radios.getRadiosWithId(99));
    }
}
