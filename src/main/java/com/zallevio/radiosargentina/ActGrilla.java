/*
 * Loads the radio station list and shows it as a tappable list. A background thread takes the JSON
 * from the SharedPreferences cache, or downloads it when the cache is missing or too old. Gson
 * parses it into the shared response field, and the thread then hands control to returnRes on the
 * UI thread. returnRes binds the list, wires the tap handler that opens ActPlayer with the chosen
 * station's details, and closes the progress dialog shown in onCreate. The activity also reports a
 * screen view, loads a banner ad and offers an options menu to exit, contact, rate or share the
 * app.
 */
package com.zallevio.radiosargentina;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class ActGrilla extends SherlockActivity {

    /**
     * Station list written by the worker thread in runReadAndParseJSON and read afterwards on the
     * UI thread by returnRes and the item click listener; it is null until the parse has finished.
     */
    RadiosList response;
    ArrayList<HashMap<String, String>> songsList;
    ListView list;
    LazyAdapter adapter;
    AdView adView;
    /**
     * Shown in onCreate before the worker starts and dismissed only by returnRes, so the screen
     * stays blocked until the JSON has been loaded and bound.
     */
    private ProgressDialog mProgressDlg;
    private final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
    private final long ONE_DAY = 24 * 60 * 60 * 1000L; // Un Dia en milisegundos

    // XML node keys
    static final String KEY_ITEM = "item"; // parent node
    static final String KEY_ID = "id";
    static final String KEY_TITLE = "title";
    static final String KEY_SLOGAN = "slogan";
    static final String KEY_PLAYER = "player";
    static final String KEY_GUIDE_ID = "guide_id";
    static final String KEY_GENRE_ID = "genre_id";
    static final String KEY_THUMB_URL = "thumb_url";
    static final String KEY_STREAM_URL = "stream_url";
    static final String KEY_TYPE = "type";
    static final String KEY_RELIABILITY = "reliability";
    static final String KEY_BITRATE = "bitrate";
    static final String KEY_FORMATS = "formats";

    private InterstitialAd interstitial;

    /**
     * Runs off the UI thread, so it may do the network read. It chooses between cached and
     * downloaded JSON, parses the result into response and then posts returnRes to the UI thread.
     */
    Runnable runReadAndParseJSON = new Runnable() {
        @Override
        public void run() {

            // obtenemos el json desde Cache o del servidor
            final SharedPreferences save = getSharedPreferences(
                    Utils.APP_SP, Activity.MODE_PRIVATE);
            String sjsonshared = save.getString(Utils.SP_JSON, null);
            String sjsonshared_cache = save.getString(Utils.SP_JSON_TIMECACHE, null);

            // The cache is used only when both a timestamp and a JSON string of at least 20
            // characters are stored. A missing value or a shorter string goes to the else branch
            // and forces a download.
            if (sjsonshared_cache != null && sjsonshared != null && sjsonshared.length() >= 20) {

                Date date1ago = null;

                try {
                    date1ago = Utils.formatter.parse(sjsonshared_cache);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // Age of the cache in milliseconds. A stamp parsed as exactly two days before
                // Utils.DATE_NOW gives 172800000, which is then compared with
                // Utils.RADIOS_JSON_TIMECACHE.
                long millis = Utils.DATE_NOW.getTime() - date1ago.getTime();

                // si el cache es mas antiguo que el tiempo permitido, lo renovamos
                if (millis > Utils.RADIOS_JSON_TIMECACHE) {
                    // obtengo el json de la web
                    sjsonshared = Utils.getJSONFromUrl(Utils.RADIOS_JSON);

                    // guardamos el json en SharedPreference
                    SharedPreferences.Editor editor = save.edit();
                    // Overwrites the cached JSON and stamps it with the current date string, so
                    // the next launch measures the cache's age from this download.
                    editor.putString(Utils.SP_JSON, sjsonshared);
                    editor.putString(Utils.SP_JSON_TIMECACHE, Utils.DATE_NOW_STR);
                    editor.commit();
                }
            } else {

                // obtengo el json de la web
                sjsonshared = Utils.getJSONFromUrl(Utils.RADIOS_JSON);

                // guardamos el json en SharedPreference
                SharedPreferences.Editor editor = save.edit();
                // On a first launch or with an unusable cache, the fresh download is stored the
                // same way as in the refresh branch above.
                editor.putString(Utils.SP_JSON, sjsonshared);
                editor.putString(Utils.SP_JSON_TIMECACHE, Utils.DATE_NOW_STR);
                editor.commit();

            }

            final Gson gson = new Gson();
            // Gson maps the JSON object onto RadiosList. Its radios list is what the adapter and
            // the click handler index by list position.
            response = gson.fromJson(sjsonshared, RadiosList.class);

            // Views may only be touched on the UI thread, so binding the list is handed to
            // returnRes instead of being done here.
            runOnUiThread(returnRes);
        }
    };

    /**
     * Runs on the UI thread once the parse is done. It binds the parsed stations to the ListView,
     * installs the tap handler and then closes the progress dialog.
     */
    private Runnable returnRes = new Runnable() {
        @Override
        public void run() {

            // Fill the list with the parsed radios
            list = (ListView) findViewById(R.id.list);

            LazyAdapter adapter = new LazyAdapter(ActGrilla.this, response);
            list.setAdapter(adapter);

            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // position is the adapter row, and the adapter is built from the same
                    // response, so row 3 maps to response.getRadios().get(3). The same index is
                    // passed on as idradio.
                    Radio radio = response.getRadios().get(position);
                    // Starting new intent
                    Intent myIntent = new Intent(view.getContext(), ActPlayer.class);
                    myIntent.putExtra("idradio", position);
                    myIntent.putExtra("titleradio", radio.getText());
                    myIntent.putExtra("thumbimg", radio.getImage());
                    myIntent.putExtra("streamradio", radio.getURL());
                    myIntent.putExtra("player", radio.getFormats());
                    myIntent.putExtra("formats", radio.getFormats());
                    // ActPlayer reads these extras by the same keys, so a key renamed here must be
                    // renamed there as well.
                    startActivityForResult(myIntent, 0);
                }

            });

            // Dismissal comes last so the dialog covers the screen until the list is ready.
            mProgressDlg.dismiss();
        }

    };

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.listview);

        // Obtain the shared Tracker instance.
        RadiosApplication application = (RadiosApplication) getApplication();
        Tracker t = application.getTracker(RadiosApplication.TrackerName.APP_TRACKER);

        t.setScreenName("Home: " + getString(R.string.title_main_menu));

        t.send(new HitBuilders.AppViewBuilder().build());

        // The dialog must exist and be showing before the worker thread starts, because returnRes
        // calls dismiss on it and the worker could otherwise finish first. It is not cancelable,
        // so the user cannot close it before the list arrives.
        mProgressDlg = new ProgressDialog(ActGrilla.this);
        mProgressDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mProgressDlg.setMessage(getString(R.string.str_cargando));
        mProgressDlg.setCancelable(false);
        mProgressDlg.show();

        // app_launched rating
        AppRater.app_launched(this);

        // No reference to the thread is kept; it ends once it has posted returnRes.
        Thread thread = new Thread(null, runReadAndParseJSON, "newThread");
        thread.start();

        // AdView
        adView = (AdView) this.findViewById(R.id.adView);

        // The emulator and the listed test device receive test ads instead of live ones.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice("TEST_DEVICE_ID")
                .build();

        adView.loadAd(adRequest);

    }

    @Override
    public void onBackPressed() {
        // Back sends the whole task to the background instead of finishing, so the loaded list
        // stays in memory.
        moveTaskToBack(true);
    }

    @Override
    public void onDestroy() {
        // Releases the banner ad before the activity is torn down.
        adView.destroy();
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // The submenu items use ids 1 to 4, which onOptionsItemSelected switches on. The third
        // argument is the sort order, so exit (5) is listed after contact (2), rate (3) and
        // recommend (4).
        SubMenu subMenu1 = menu.addSubMenu(1, 0, 0, "Menu");
        subMenu1.add(1, 1, 5, R.string.menu_salir);
        subMenu1.add(1, 2, 2, R.string.menu_contactenos);
        subMenu1.add(1, 3, 3, R.string.menu_valorar);
        subMenu1.add(1, 4, 4, R.string.menu_recomendar);

        MenuItem subMenu1Item = subMenu1.getItem();
        subMenu1Item.setIcon(R.drawable.nav_icon);
        // The submenu appears as an action bar icon that is always shown, together with its text.
        subMenu1Item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                // cancel all the previous notifications
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Exit clears all of the app's notifications, including the playing notice posted
                // by ActPlayer. It then stops the playback service and kills the app's own
                // process.
                notificationManager.cancelAll();

                stopService(new Intent(ActGrilla.this, SvPlayer.class));
                android.os.Process.killProcess(android.os.Process.myPid());
                return super.onOptionsItemSelected(item);
            case 2:

                // If starting the chooser throws, the exception is logged and the menu call
                // returns normally.
                try {

                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    String[] aEmailList = { getString(R.string.app_emailcontact) };

                    emailIntent.putExtra(Intent.EXTRA_EMAIL, aEmailList);
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Contacto" + " - " + getString(R.string.app_name));

                    emailIntent.setType("text/html");

                    ActGrilla.this.startActivity(Intent.createChooser(emailIntent, getString(R.string.menu_contactenos)));

                } catch (Exception e) {

                    Log.e("email", "chooseEmail() failed to start activity.", e);

                }

                return super.onOptionsItemSelected(item);
            case 3:
                // Opens the store page through a market: URI built from the package name held in
                // resources.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getString(R.string.app_package))));
                return super.onOptionsItemSelected(item);
            case 4:
                // Share sends plain text with the app name and its store link, offered through a
                // chooser.
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.str_share_subject));
                sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.msg_comparte) + " " + getString(R.string.app_name) + " " +
                        "https://play.google.com/store/apps/details?id=" + getString(R.string.app_package));
                startActivity(Intent.createChooser(sharingIntent, getString(R.string.str_share_title)));
                return super.onOptionsItemSelected(item);
            default:
                return super.onOptionsItemSelected(item);
        }

    }

}
