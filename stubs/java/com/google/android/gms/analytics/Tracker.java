/*
 * Stand-in for the Google Analytics tracker: a hit is logged under the tag "GAv4", with the
 * tracking id and the screen name, and goes nowhere.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Log.i("GAv4", "hit " + trackingId + " screen=" + screenName + " " + params);
    }
}
