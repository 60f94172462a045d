/*
 * Plays one station chosen in the list and controls its playback. onCreate reads the station
 * details from the launching intent, shows ads and the station image, and starts playback at once
 * through playAudio. playAudio starts the SvPlayer service and posts an ongoing notification that
 * reopens this screen. The play/stop button, the phone call listener and killMediaPlayer all work
 * on the shared isplaying flag, which is kept in step with the button icon. A seek bar mirrors the
 * music stream volume and is resynced when the hardware volume keys are used.
 */
package com.zallevio.radiosargentina;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.spoledge.aacdecoder.MultiPlayer;

public class ActPlayer extends SherlockActivity {
    String streamradio,tplayer,sloganradio;
    String webradio,titleradio,formats;
    private ImageView imgView;
    String thumbimg;
    /**
     * 1 while the stream is meant to be playing and the stop icon is shown; 0 when stopped and the
     * play icon is shown. The button and the call listener always change it together with the
     * icon.
     */
    private int isplaying=1;
    int idradio,curVolume,maxVolume;
    private SeekBar sb;
    private AudioManager audioManager;
    TelephonyManager tm;
    PhoneStateListener listener;
    Context context;
    NotificationManager mNotificationManager;
    Notification notification;
    private MultiPlayer aacPlayer;
    /**
     * Id of the single playback notification; posting again with the same id replaces the earlier
     * one.
     */
    private static final int HELLO_ID = 1;
    private ServiceConnection conn;
    ImageButton startPlayerBtn;
    private InterstitialAd interstitial;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }

        // The interstitial starts loading here and is shown from onAdLoaded as soon as it arrives.
        // A failed load is ignored.
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(getString(R.string.admob_interstitial_id));
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (interstitial.isLoaded()) {
                    interstitial.show();
                } else {
                    Log.d("LOG_TAG", "Interstitial ad was not ready to be shown.");
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // nothing...
            }
        });

        AdRequest adRequest = new AdRequest.Builder().build();
        interstitial.loadAd(adRequest);


        AdView adView = (AdView) this.findViewById(R.id.adView);

        AdRequest adRequest2 = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice("TEST_DEVICE_ID")
                .build();

        adView.loadAd(adRequest2);


        tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        // Stop playback when a call rings or is answered
        listener = new PhoneStateListener() {
            public void onCallStateChanged(int state, String incomingNumber) {
                int isplayingtmp=isplaying;
                switch (state) {
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                    case TelephonyManager.CALL_STATE_RINGING:
                        if (isplayingtmp==1){
                            isplaying=0;
                            startPlayerBtn.setImageResource(R.drawable.av_play);
                            try {
                                killMediaPlayer();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                        break;

                    default:break;
                }
            }
        };
        // This registration is undone in onDestroy with LISTEN_NONE.
        tm.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // These are the keys put by ActGrilla and by the notification intent in playAudio.
        // sloganradio is put only by the notification intent, so it is null when the screen is
        // first opened from the list.
        Bundle bundle = getIntent().getExtras();
        idradio = bundle.getInt("idradio");
        titleradio = bundle.getString("titleradio");
        sloganradio = bundle.getString("sloganradio");
        thumbimg = bundle.getString("thumbimg");
        streamradio = bundle.getString("streamradio");
        tplayer = bundle.getString("player");
        formats = bundle.getString("formats");

        setTitle(titleradio);

        // A single Notification object is built here and then refreshed by each playAudio call.
        notification= new Notification(R.drawable.no_image, titleradio, System.currentTimeMillis());
        notification.defaults = Notification.DEFAULT_LIGHTS;

        context = getApplicationContext();

        startPlayerBtn = (ImageButton) findViewById(R.id.startPlayerBtn);
        RelativeLayout layout = (RelativeLayout)findViewById(R.id.playerLY);

        TextView txtslogan = (TextView) findViewById(R.id.textslogan);
        txtslogan.setText(titleradio);

        ImageLoader imageLoader = new ImageLoader(getApplicationContext(), 300);
        ImageView thumb_image = (ImageView) findViewById(R.id.list_image); // thumb image

        // Imagen de la radio
        imageLoader.DisplayImage(thumbimg, thumb_image);

        // Obtain the shared Tracker instance.
        RadiosApplication application = (RadiosApplication) getApplication();
        Tracker t = application.getTracker(RadiosApplication.TrackerName.APP_TRACKER);

        t.setScreenName("Player: " + titleradio );

        t.send(new HitBuilders.AppViewBuilder().build());

        startPlayerBtn.setBackgroundResource(0);
        startPlayerBtn.setAdjustViewBounds(true);

        try {

            // Playback starts automatically on opening. The flag and icon are set before
            // playAudio, so they already show playing even if playAudio throws.
            isplaying = 1;
            startPlayerBtn.setImageResource(R.drawable.av_stop);
            playAudio(streamradio);

        } catch (Exception e) {
            e.printStackTrace();
        }

        startPlayerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                try {
                    // From stopped, this restarts the same stream; otherwise it stops the service
                    // and clears the notification.
                    if(isplaying==0){

                        isplaying=1;
                        startPlayerBtn.setImageResource(R.drawable.av_stop);
                        playAudio(streamradio);


                    } else {
                        isplaying=0;
                        startPlayerBtn.setImageResource(R.drawable.av_play);
                        killMediaPlayer();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });


        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        // The seek bar range equals the music stream's volume steps, one to one.
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        // Configuracion del SeekBar
        sb = (SeekBar) findViewById(R.id.SeekBar01);
        sb.setMax(maxVolume);
        sb.setProgress(curVolume);

        sb
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {

                        // With a maximum of 15, dragging to 7 sets the music volume to 7, and flag
                        // 0 shows no system volume panel. setProgress from onKeyUp also arrives
                        // here, with fromUser false, and writes back the volume it has just read.
                        audioManager.setStreamVolume(
                                AudioManager.STREAM_MUSIC, progress, 0);

                    }
                });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Comprobamos qué botón fue pulsado
        switch (item.getItemId()) {
            // The up arrow in the action bar closes the player and returns to the screen beneath
            // it.
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Starts SvPlayer with the stream URL and the player and formats values. It then posts the
     * ongoing notification, whose tap reopens this screen with the same station extras.
     */
    private void playAudio(String url) throws Exception {

        Bundle bundle= new Bundle();
        bundle.putString("url", url);
        bundle.putString("player", tplayer);
        bundle.putString("formats", formats);

        Intent myIntent = new Intent(ActPlayer.this, SvPlayer.class);
        myIntent.putExtras(bundle);
        startService(myIntent);

        CharSequence contentTitle = titleradio; // expanded message title
        CharSequence contentText = "Escuchando"; // expanded message text

        Intent notificationIntent = new Intent(context, ActPlayer.class);
        // CLEAR_TOP together with SINGLE_TOP reuses an ActPlayer already at the top of the stack
        // instead of stacking a new one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        Bundle mBundle= new Bundle();
        mBundle.putInt("idradio", idradio);
        mBundle.putString("titleradio", titleradio);
        mBundle.putString("sloganradio", sloganradio);
        mBundle.putString("thumbimg", thumbimg);
        mBundle.putString("streamradio", streamradio);
        mBundle.putString("formats", formats);
        mBundle.putString("player", tplayer);

        notificationIntent.putExtras(mBundle);

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                Intent.FLAG_ACTIVITY_NEW_TASK);

        notification.setLatestEventInfo(context, contentTitle, contentText,contentIntent);

        mNotificationManager.notify(HELLO_ID, notification);

    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // Volume keys are left for the system to handle (return false), and the slider is then
        // resynced to the new volume. Every other key-up event is reported as handled.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            sb.setProgress(curVolume);
            return false;

        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            sb.setProgress(curVolume);
            return false;
        }

        return true;

    }


    @Override
    protected void onDestroy() {
        // Stops the phone state callbacks. The playback service is not stopped here, so audio
        // continues after this screen closes.
        tm.listen(listener, PhoneStateListener.LISTEN_NONE);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back finishes the activity on its first key-down. The matching tracked key-up is
        // consumed so it is not handled a second time, and all other keys go to the default
        // dispatch.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN
                    && event.getRepeatCount() == 0) {
                finish();
                return true;

            } else if (event.getAction() == KeyEvent.ACTION_UP
                    && event.isTracking() && !event.isCanceled()) {

                // Consume the event
                return true;

            } else {
                return super.dispatchKeyEvent(event);
            }
        } else {

            return super.dispatchKeyEvent(event);

        }

    }


    /**
     * Stops the playback service and removes all of the app's notifications, which includes the
     * HELLO_ID notice.
     */
    private void killMediaPlayer() throws Exception {

        stopService(new Intent(ActPlayer.this, SvPlayer.class));


        mNotificationManager.cancelAll();

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    private SvPlayer svplayer;
    /**
     * onServiceConnected casts the binder to SvPlayer.SvPlayerBinder to keep a direct reference to
     * the service in svplayer.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,   IBinder iservice) {

            Log.w("mainly", "MainActivity service connected");

            SvPlayer.SvPlayerBinder serviceBinder = (SvPlayer.SvPlayerBinder) iservice;

            svplayer = serviceBinder.getService();

        }

        public void onServiceDisconnected(ComponentName arg0) {}

    };

    /**
     * Scans every running service and returns true on the first whose class name equals the given
     * string, or false when none matches.
     */
    private boolean MediaPlayerServiceRunning() {
        ActivityManager manager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("com.appmob.hiphopradios.SvPlayer".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

}
