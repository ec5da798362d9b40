// Stand-in for Google Analytics' Tracker: keeps the screen name and writes each hit to the Android log (tag "GATracker").
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private static final String TAG = "GATracker";

    private final int configResId;
    private String screenName;

    Tracker(int configResId) {
        this.configResId = configResId;
    }

    public void enableAutoActivityTracking(boolean enabled) {
        Log.d(TAG, "auto activity tracking: " + enabled);
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /** Sends one hit, built with HitBuilders; the current screen name is added as "&cd". */
    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        if (screenName != null) {
            hit.put("&cd", screenName);
        }
        Log.i(TAG, "hit (config " + configResId + "): " + hit);
    }
}
