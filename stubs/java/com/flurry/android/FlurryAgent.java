// Stand-in for Flurry Analytics' FlurryAgent: events and user data go to the Android log (tag "FlurryAgent"); timed events are kept in memory until ended.
package com.flurry.android;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    /** Start times of timed events not yet ended, by event name. */
    private static final Map<String, Long> timedEvents = new HashMap<>();

    private FlurryAgent() {
    }

    /**
     * Only logs whether a key was given in this stub; Flurry starts its agent with that key and
     * sends sessions and events to its servers.
     */
    public static void init(Context context, String apiKey) {
        Log.i(TAG, "init, key " + (apiKey == null || apiKey.isEmpty() ? "missing" : "set"));
    }

    public static void setReportLocation(boolean reportLocation) {
        Log.d(TAG, "report location: " + reportLocation);
    }

    public static void onStartSession(Context context) {
        Log.d(TAG, "session start: " + context.getClass().getSimpleName());
    }

    public static void onEndSession(Context context) {
        Log.d(TAG, "session end: " + context.getClass().getSimpleName());
    }

    public static void logEvent(String eventId) {
        logEvent(eventId, null, false);
    }

    public static void logEvent(String eventId, boolean timed) {
        logEvent(eventId, null, timed);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        logEvent(eventId, parameters, false);
    }

    public static void logEvent(String eventId, Map<String, String> parameters, boolean timed) {
        if (timed) {
            synchronized (timedEvents) {
                timedEvents.put(eventId, SystemClock.elapsedRealtime());
            }
        }
        Log.i(TAG, "event " + eventId + (timed ? " (timed)" : "") + (parameters != null ? " " + parameters : ""));
    }

    public static void endTimedEvent(String eventId) {
        Long start;
        synchronized (timedEvents) {
            start = timedEvents.remove(eventId);
        }
        if (start != null) {
            Log.i(TAG, "event " + eventId + " ended after " + (SystemClock.elapsedRealtime() - start) + " ms");
        } else {
            Log.i(TAG, "event " + eventId + " ended (not started)");
        }
    }

    public static void setUserId(String userId) {
        Log.d(TAG, "user id: " + userId);
    }

    public static void setAge(int age) {
        Log.d(TAG, "age: " + age);
    }

    public static void setGender(byte gender) {
        Log.d(TAG, "gender: " + gender);
    }

    /**
     * A fixed text in this stub, where Flurry returns the version of its SDK.
     */
    public static String getReleaseVersion() {
        return "stand-in";
    }
}
