/*
 * Counts launches in the "apprater" preferences and offers a three-button rating dialog once both
 * thresholds below are met. app_launched reads the stored count and first-launch time, writes the
 * new values through one editor and passes that same editor to showRateDialog. The Rate and Never
 * buttons set dontshowagain through that editor, which makes later calls to app_launched return
 * before counting. Later only closes the dialog, so the next launch past the thresholds asks
 * again.
 */
package com.zallevio.radiosargentina;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Cuenta los inicios de la app y, pasados LAUNCHES_UNTIL_PROMPT inicios y DAYS_UNTIL_PROMPT dias
 * desde el primero, ofrece valorarla en el market.
 */
public class AppRater {

    /**
     * Both limits must hold: at least 7 counted launches and at least 3 days (259,200,000 ms)
     * since the first one.
     */
    private static final int DAYS_UNTIL_PROMPT = 3;
    private static final int LAUNCHES_UNTIL_PROMPT = 7;
    /**
     * Same preferences name that the tests open to seed the counter and the first-launch time.
     */
    private static final String PREFS = "apprater";

    /**
     * Call on each launch; once dontshowagain is set it returns at once, so the count stops
     * growing.
     */
    public static void app_launched(Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getBoolean("dontshowagain", false)) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();

        // Incremented before the check, so a stored 6 becomes 7 and this seventh call is the first
        // that can reach the threshold.
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);

        // 0 means nothing is stored yet, so the first counted launch records the current time and
        // the three-day window starts there.
        long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }

        // The trailing 1000L makes the product long: 3*24*60*60 = 259,200 seconds, times 1000 ms.
        if (launch_count >= LAUNCHES_UNTIL_PROMPT
                && System.currentTimeMillis() >= date_firstLaunch + DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000L) {
            showRateDialog(mContext, editor);
        }

        // show() returns without waiting for a button, so the new count and first-launch time are
        // written on every counted launch, whether or not the dialog appears.
        editor.commit();
    }

    /**
     * The editor may still hold app_launched's pending values; each commit made from a button
     * writes those as well.
     */
    public static void showRateDialog(final Context mContext, final SharedPreferences.Editor editor) {
        new AlertDialog.Builder(mContext)
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mContext.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + mContext.getString(R.string.app_package))));
                        // Once the store page has been opened, no further prompt is shown.
                        editor.putBoolean("dontshowagain", true).commit();
                    }
                })
                // "Mas tarde" solo cierra el dialogo: vuelve a preguntar en otro inicio
                .setNeutralButton(R.string.rate_later, null)
                .setNegativeButton(R.string.rate_never, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Never writes the same flag as Rate, so neither answer is ever asked
                        // again.
                        editor.putBoolean("dontshowagain", true).commit();
                    }
                })
                .show();
    }
}
