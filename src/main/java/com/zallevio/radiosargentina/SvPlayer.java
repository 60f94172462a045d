/*
 * Android service that plays an internet radio stream using either the platform MediaPlayer or the
 * aac-decoder MultiPlayer. A start intent carries url, player and formats extras. onStart keeps
 * the first URL and resolves a PLS or M3U playlist to a stream URL, then picks the player. Every
 * path calls stop() before building a new player, and a cancel action or onDestroy also calls
 * stop(). Bound clients get the service through SvPlayerBinder and the current MultiPlayer through
 * getMediaPlayer.
 */
package com.zallevio.radiosargentina;

import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.spoledge.aacdecoder.IcyURLStreamHandler;
import com.spoledge.aacdecoder.MultiPlayer;

import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.List;

public class SvPlayer extends Service {

    Context c;
    boolean isCanceled;
    private int isplaying = 0;
    private String urls;
    private String formats;
    private String tplayer = "1";
    private MediaPlayer mediaPlayer;
    /**
     * Replaced by each start() and set to null by stop(), so getMediaPlayer returns null after
     * onCreate until a MultiPlayer stream starts.
     */
    private MultiPlayer aacPlayer =  new MultiPlayer();
    private final Binder mBinder = new SvPlayerBinder();
    public ProgressDialog pdialog;


    public MultiPlayer getMediaPlayer(){
        return aacPlayer;
    }

    public class SvPlayerBinder extends Binder {
        public SvPlayer getService() { return SvPlayer.this; }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        // Register a handler so that icy:// stream URLs can be opened
        try{
            // The factory can be set only once per JVM, and later calls throw an Error. The catch
            // lets a recreated service carry on with the handler it already has.
            URL.setURLStreamHandlerFactory( new URLStreamHandlerFactory() {
                public URLStreamHandler createURLStreamHandler( String protocol ) {
                    Log.d( "", "Asking for stream handler for protocol: '" + protocol + "'" );
                    if ( "icy".equals( protocol ) )  return new IcyURLStreamHandler();
                    return null;
                }
            } );
        }
        catch ( Throwable t ) {
            Log.w( "", "Cannot set the ICY URLStreamHandler - maybe already set ? - " + t );
        }

        // Gives stop() a real MediaPlayer to release, so the service begins idle.
        this.mediaPlayer = new MediaPlayer();
        isplaying=1;
        this.stop();
    }

    @Override
    public void onDestroy() {
        this.stop();
        this.stopSelf();
    }


    @Override
    public void onStart(Intent intent, int startid) {
        Toast.makeText(this, this.getString(R.string.msg_abriendo), Toast.LENGTH_LONG).show();
        Bundle bundle = intent.getExtras();
        this.urls = bundle.getString("url");
        this.tplayer = bundle.getString("player");
        this.formats = bundle.getString("formats");
        try {
            // Only the first entry of a comma-separated list is played, so "a.pls,b.mp3" becomes
            // "a.pls".
            this.urls = urls.split(",")[0];
            // Only the exact cases "PLS" and "pls" match. If the playlist has no entries,
            // stream.get(0) throws and the catch below ends the attempt.
            if (urls.contains("PLS") || urls.contains("pls")) {
                Log.w("stream get pls",this.urls);
                PlsParser parser = new PlsParser(this.urls);
                List<String> stream = parser.getUrls();
                Log.w("stream get:", "stream:" + stream.get(0));
                this.urls = stream.get(0);
                Log.w("stream open", this.urls);
            }

            // If the formats extra is missing, contains() throws here, the catch logs it, and
            // nothing plays.
            if (this.urls.contains("m3u") ||
                    this.urls.contains("M3U") ||
                    this.formats.contains("m3u"))
            {
                this.urls = Utils.parsem3u(this.urls);
            }

            // The URL is checked again after M3U parsing, so the player used depends on the
            // resolved URL, not the playlist URL.
            if ( this.formats.contains("mediaplayer") ||
                    this.urls.contains("rtsp") ||
                    this.urls.contains("m3u") ||
                    this.urls.contains("M3U")) {
                // stop() releases the previous MediaPlayer, so a new one must be made before
                // setDataSource.
                this.stop();
                this.mediaPlayer = new MediaPlayer();
                this.mediaPlayer.reset();
                this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                this.mediaPlayer.setOnPreparedListener(mPreparedListener);
                this.mediaPlayer.setOnBufferingUpdateListener(mBufferingUpdateListener);
                this.mediaPlayer.setDataSource(this.urls);
                // Returns at once. mPreparedListener starts playback when buffering is ready.
                this.mediaPlayer.prepareAsync();
                Log.w("stream 2", urls);
            } else {
                Log.w("stream 1", this.urls);
                this.stop();
                this.start(1);
            }
        } catch (Exception e) {
            // Playlist, parsing and data-source failures all end here with only a log entry.
            Log.e("MediaPlayerService", "error setting data source");
        }

    }

    MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            mp.start();
        }
    };

    MediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            Log.d("buffer", "%" + percent);
        }
    };



    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart brings no intent, so there is no stream to open.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // A cancel stops playback but leaves the service running.
        isCanceled = intent.hasExtra("action") && intent.getStringExtra("action").equals("cancel");
        if (isCanceled) {
            this.stop();
            return START_NOT_STICKY;
        }
        // For other intents the default implementation calls onStart above, which opens the
        // stream.
        return super.onStartCommand(intent, flags, startId);
    }

    protected void onHandleIntent(Intent intent) {
        if(intent.hasExtra("action")){
            // This local shadows the isCanceled field, so the field is not updated here.
            boolean isCanceled = intent.getStringExtra("action").equals("cancel");
            if(isCanceled){
                this.stop();
                Log.w("handle action","close");
            }
        }
    }

    private void start(int decoder){
        aacPlayer = new MultiPlayer();
        // Buffers 1500 ms of decoded audio before output.
        aacPlayer.setAudioBufferCapacityMs(1500);
        aacPlayer.playAsync( this.urls );
    }

    public void stop() {
        if(aacPlayer != null)
        {
            aacPlayer.stop();
            aacPlayer = null;
        }
        // The mediaPlayer field keeps the released object. On a second stop, isPlaying throws, and
        // the catch below only logs it.
        try {
            if(this.mediaPlayer.isPlaying()) {
                this.mediaPlayer.stop();
            }
            // Also cancels a stream that is still preparing
            this.mediaPlayer.release();
        } catch (Exception e) {
            Log.e("stream 1 error", "error setting data source");
        }
    }



}
