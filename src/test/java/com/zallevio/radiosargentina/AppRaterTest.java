/*
 * Exercises the rating prompt through real ActGrilla launches, made by StationListTest.launch
 * after the local radio-list server is running. The tests seed the counter and the first-launch
 * time directly in the preferences AppRater uses, then judge whether the prompt appeared from the
 * latest dialog. Buttons are clicked on that dialog and the main looper is idled so their handlers
 * and commits run.
 */
package com.zallevio.radiosargentina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.RadioListServer;

@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {

    @Before
    public void startServer() throws Exception {
        RadioListServer.start();
    }

    static SharedPreferences prefs() {
        // Same file name as AppRater.PREFS, so values written here are what app_launched reads.
        return RuntimeEnvironment.getApplication().getSharedPreferences("apprater", Context.MODE_PRIVATE);
    }

    /** Six launches counted, the first one long ago: the next launch reaches the threshold. */
    static void almostDue() {
        // A first launch 1 ms after the epoch is far more than three days ago, and the stored 6
        // becomes 7 on the next launch.
        prefs().edit().putLong("launch_count", 6).putLong("date_firstlaunch", 1).commit();
    }

    static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling runs what the click posted to the main looper before the test checks the results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean ratePromptShown() {
        // ActGrilla shows a ProgressDialog while loading; if that is still the latest dialog, no
        // rating dialog followed it.
        return !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
    }

    @Test
    public void noPromptBeforeTheThreshold() throws Exception {
        StationListTest.launch();
        assertFalse(ratePromptShown());

        // the seventh launch, but within three days of the first
        prefs().edit().putLong("launch_count", 6).commit();
        StationListTest.launch();
        assertFalse(ratePromptShown());

        // days enough, but only the sixth launch
        prefs().edit().putLong("launch_count", 5).putLong("date_firstlaunch", 1).commit();
        StationListTest.launch();
        assertFalse(ratePromptShown());
    }

    @Test
    public void promptOnceTheThresholdIsReached() throws Exception {
        almostDue();
        StationListTest.launch();

        assertTrue(ratePromptShown());
        assertEquals("Valorar la app", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void laterAsksAgainButNeverStops() throws Exception {
        almostDue();
        StationListTest.launch();
        // Later leaves dontshowagain unset, so the next launch, with the count now 8, prompts
        // again.
        click(DialogInterface.BUTTON_NEUTRAL);
        StationListTest.launch();
        assertTrue(ratePromptShown());

        // Never sets dontshowagain, so the following launch returns before counting and shows
        // nothing.
        click(DialogInterface.BUTTON_NEGATIVE);
        StationListTest.launch();
        assertFalse(ratePromptShown());
    }

    @Test
    public void rateOpensTheMarketPage() throws Exception {
        almostDue();
        ActGrilla act = StationListTest.launch();

        click(DialogInterface.BUTTON_POSITIVE);

        Intent market = shadowOf(act).getNextStartedActivity();
        // The package in the page address comes from the app_package string resource.
        assertEquals("market://details?id=com.zallevio.radiosargentina", market.getDataString());
        StationListTest.launch();
        assertFalse(ratePromptShown());
    }
}
