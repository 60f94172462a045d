/*
 * Stand-in for the AAC decoder library's MultiPlayer, which no registry serves. It opens the
 * stream through java.net.URL (so icy:// goes through the registered handler) and reads it on its
 * own thread until stop(). Decoding to a sound device is the device's part and is not rebuilt.
 */
package com.spoledge.aacdecoder;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class MultiPlayer {

    private volatile boolean stopped;

    public void setAudioBufferCapacityMs(int ms) {
        // the audio buffer belongs to the decoder, which is not rebuilt
    }

    public void playAsync(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream in = new URL(url).openStream();
                    byte[] buffer = new byte[4096];
                    while (!stopped && in.read(buffer) != -1) {
                        // the decoder would play these bytes
                    }
                    in.close();
                } catch (IOException e) {
                    Log.e("MultiPlayer", "Cannot play " + url, e);
                }
            }
        }, "MultiPlayer").start();
    }

    public void stop() {
        stopped = true;
    }
}
