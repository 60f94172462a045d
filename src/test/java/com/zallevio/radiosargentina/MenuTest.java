/*
 * Checks ActGrilla's options menu, the screen-view hits and ad logs of both screens, and the back
 * key on the list. Each test starts the server and launches the list, then fills a MenuBuilder
 * through onCreatePanelMenu as the system would. It takes the submenu of the first top-level item
 * and selects its items by id through onMenuItemSelected. The tests then read the activity that
 * each selection started. Analytics is checked through log lines under the GAv4 tag, and ads
 * through the Ads tag.
 */
package com.zallevio.radiosargentina;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.view.Menu;
import android.view.SubMenu;
import android.view.Window;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.List;

import stubs.RadioListServer;

/** ActGrilla's menu, the screens' analytics and ads, and back on the list. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /**
     * A fresh activity is made before every test by launch().
     */
    ActGrilla act;

    @Before
    public void launch() throws Exception {
        RadioListServer.start();
        act = StationListTest.launch();
    }

    SubMenu subMenu() {
        // MenuBuilder is the platform's concrete menu, so onCreatePanelMenu fills it exactly as it
        // would fill the options menu.
        Menu menu = new MenuBuilder(act);
        act.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        // All four actions sit in the submenu of the first top-level item.
        return menu.getItem(0).getSubMenu();
    }

    Intent select(int id) {
        act.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, subMenu().findItem(id));
        // Returns null when the selection starts no activity, as with Salir.
        return shadowOf(act).getNextStartedActivity();
    }

    @Test
    public void subMenuHoldsTheFourItems() {
        SubMenu sub = subMenu();
        assertEquals(4, sub.size());
        String[] titles = {"Contáctenos", "Valorar", "Recomendar", "Salir"};
        // Ids differ from the display order: Salir is shown last but has id 1.
        int[] ids = {2, 3, 4, 1};
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], sub.getItem(i).getTitle().toString());
            assertEquals(ids[i], sub.getItem(i).getItemId());
        }
    }

    @Test
    public void salirClearsNotificationsStopsPlayerAndKillsProcess() {
        NotificationManager nm = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification is posted first, so that clearing it can be observed.
        nm.notify(1, new Notification());

        select(1);

        // Salir clears all notifications, stops SvPlayer and kills the app's own process;
        // ShadowProcess records the kill instead of ending the test JVM.
        assertEquals(0, shadowOf(nm).size());
        assertEquals(SvPlayer.class.getName(), shadowOf(act).getNextStoppedService().getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void contactenosOpensEmailChooser() {
        Intent chooser = select(2);

        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual send intent in EXTRA_INTENT.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[] {"contacto@example.com"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Contacto - Radios de Argentina", email.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void valorarOpensMarketPage() {
        Intent market = select(3);

        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.zallevio.radiosargentina", market.getDataString());
    }

    @Test
    public void recomendarOpensShareChooser() {
        Intent chooser = select(4);

        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The shared text is the msg_comparte string followed by the store page address.
        assertTrue(text.startsWith(act.getString(R.string.msg_comparte)));
        assertTrue(text.endsWith("https://play.google.com/store/apps/details?id=com.zallevio.radiosargentina"));
    }

    @Test
    public void eachScreenSendsOneScreenViewAndShowsAds() throws Exception {
        assertEquals("Publicidad", ((TextView) act.findViewById(R.id.adView)).getText().toString());
        // open() launches the list a second time and then the player for position 2.
        ActPlayer player = PlayerTest.open(2);
        assertEquals("Publicidad", ((TextView) player.findViewById(R.id.adView)).getText().toString());

        List<String> hits = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
            // Keeps only the screen name between "screen=" and " {" in each GAv4 log line.
            hits.add(item.msg.replaceAll(".*screen=(.*?) \\{.*", "$1"));
        }
        // launch() above and open() each start the list once, then the player
        assertEquals(List.of("Home: Radios", "Home: Radios", "Player: Radio Litoral"), hits);
        // getTracker creates the tracker once, so two calls return the same instance.
        RadiosApplication app = (RadiosApplication) act.getApplication();
        assertSame(app.getTracker(RadiosApplication.TrackerName.APP_TRACKER),
                app.getTracker(RadiosApplication.TrackerName.APP_TRACKER));
        // Across both screens there is exactly one log line under the Ads tag.
        assertEquals(1, ShadowLog.getLogsForTag("Ads").size());
    }

    @Test
    public void backSendsListTaskToBackground() {
        // Back on the list moves the whole task to the background instead of finishing the
        // activity.
        act.onBackPressed();

        assertTrue(shadowOf(act).isTaskMovedToBack());
        assertFalse(act.isFinishing());
    }
}
