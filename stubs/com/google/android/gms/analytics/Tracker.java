// Stand-in for the Google Analytics Tracker: hits go to android.util.Log.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private static final String TAG = "Analytics";

    private final String trackingId;
    private boolean exceptionReporting;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    /** Turns exception reporting on or off. */
    public void a(boolean enabled) {
        exceptionReporting = enabled;
    }

    /** Sets the screen name sent with later hits. */
    public void setScreenName(String name) {
        screenName = name;
    }

    public void send(Map<String, String> hit) {
        Log.i(TAG, trackingId + " screen=" + screenName + " exceptions=" + exceptionReporting + " hit=" + hit);
    }
}
