package com.zallevio.radiosargentina;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.RadioListServer;

/**
 * The start, with Robolectric as the app's host: runs the radio-list stand-in server, launches
 * ActGrilla as the launcher does and prints the name on each list row.
 * Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        RadioListServer.start();
        ActGrilla act = Robolectric.buildActivity(ActGrilla.class).setup().get();
        Dialog progress = ShadowDialog.getLatestDialog();
        while (progress.isShowing()) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ListView list = (ListView) act.findViewById(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText());
        }
    }
}
