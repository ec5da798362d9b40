/*
 * Sends analytics events to Flurry by turning each LOGEVENT constant into the fixed name that
 * Flurry receives, and writes one debug log line per event. All logEvent overloads lead into the
 * map version. That version looks up the name, first emits any grouped summary event, and then
 * sends the event with or without parameters. LOGSESSION values are sent as timed Flurry events:
 * logSessionStart opens one and logSessionEnd closes the one with the same name, so each start
 * needs an end with the same constant. The class holds no mutable state, and every member is
 * static.
 */
package com.briratec.app.manager;

import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class LoggingManager {
    private static final String TAG = "LoggingManager";

    /**
     * Parameter key for the aggregate AUTH_FAIL event, whose value is the failing stage "1" to
     * "4". It is also part of that event's own name, "AUTH: Auth Fail Stage".
     */
    private static final String AUTH_FAIL_STAGE_TAG = "Auth Fail Stage";

    public static final String DAILY_ATTEMPT_NUMBER_TAG = "Daily Attempt Number";

    // Add to this as necessary
    public enum LOGEVENT {
        REG_EMAIL_START_SIGNUP,
        REG_EMAIL_SIGNUP,
        REG_FB_START_LOGIN,
        REG_FB_SIGNUP,
        TUTORIAL_COMPLETED,
        HOMESCREEN_COUNTER_SWIPE,
        HAS_500_STEPS_ALLTIME,
        HAS_500_STEPS_TODAY,
        MENU_SCREEN,
        TROPHIES_LAUNCH,
        APP_GALLERY,
        CHALLENGE_CLICK,
        CHALLENGE_END,
        CHALLENGE_TRY_AGAIN,
        USER_OBJECT_DESTROYED,
        AUTO_RELOGIN,
        AUTO_LOGOUT,
        REST_ERROR,
        MISSING_PROFILE,
        ERROR_NO_ACCEL_DATA,
        BT_CONNECTION_SUCCESS,
        BT_FAIL_BLUETOOTH_CONNECT,
        BT_FAIL_SERVICE_DISCOVERY,
        BT_FAIL_SDK_CONNECT,
        BT_FAIL_DESCRIPTOR_WRITE,
        BT_BLUETOOTH_CONNECT,
        BT_SERVICES_DISCOVERED,
        AUTH_BEGIN,
        AUTH_FAIL,
        AUTH_FAIL_CONNECTION,
        AUTH_FAIL_BEGIN_REGISTRATION,
        AUTH_FAIL_SEND_AUTH_INFO,
        AUTH_FAIL_RECEIVED_TOKEN,
        AUTH_SUCCESSFUL,
        BT_CONNECTION_ATTEMPT_RESULT,
        BT_CONNECTION_CALL_RESULT,
        OTA_UPDATE_BEGIN,
        OTA_UPDATE_FAIL,
        OTA_UPDATE_SUCCESS,
        WEATHER_ALERTS_TOGGLE_ON,
        WEATHER_ALERTS_TOGGLE_OFF,
        WEATHER_ALERT_SENT_IN_LAST_DAY
    }

    // Sessions are logged as timed events; logSessionEnd() ends the timed event.
    public enum LOGSESSION {
        CHALLENGE, // Session of a user participating in a challenge
        CONNECTION // Session of attempting to connect to the device
    }

    /**
     * Passing null makes the map overload use the parameterless Flurry call instead of sending an
     * empty map.
     */
    public static void logEvent(LOGEVENT eventId) {
        logEvent(eventId, null);
    }

    /**
     * Wraps the single pair in a new one-entry map, so the event always carries exactly one
     * parameter. HashMap accepts a null key or value, so neither is rejected here.
     */
    public static void logEvent(LOGEVENT eventId, String key, String value) {
        Map<String, String> params = new HashMap<>();
        params.put(key, value);

        logEvent(eventId, params);
    }

    /**
     * The name comes from getFlurryEventName. Any constant without a case there still gets a name
     * from its enum name, so no event is dropped.
     */
    public static void logEvent(LOGEVENT eventId, Map<String, String> parameters) {
        final String eventString = getFlurryEventName(eventId);

        // Runs before the event itself is sent, so for a stage failure Flurry first receives the
        // AUTH_FAIL summary and then the stage event. AUTH_FAIL has no case in checkGroupEvents,
        // so the recursive call ends after one level.
        checkGroupEvents(eventId);

        Log.d(TAG, "Logging Flurry event " + eventString);

        if (parameters != null) {
            FlurryAgent.logEvent(eventString, parameters);
        } else {
            FlurryAgent.logEvent(eventString);
        }
    }

    public static void logSessionStart(LOGSESSION sessionId) {
        logSessionStart(sessionId, null);
    }

    /**
     * The trailing true marks the Flurry event as timed, so its duration runs until endTimedEvent
     * is called with the same name.
     */
    public static void logSessionStart(LOGSESSION sessionId, Map<String, String> parameters) {
        final String eventString = getFlurrySessionName(sessionId);

        // getFlurrySessionName returns null for a constant with no case. The start is then
        // silently skipped instead of opening a timed event with no name.
        if (eventString == null) {
            return;
        }

        if (parameters != null) {
            FlurryAgent.logEvent(eventString, parameters, true);
        } else {
            FlurryAgent.logEvent(eventString, true);
        }
    }

    /**
     * Needs the same LOGSESSION that was passed to logSessionStart, because the timed event is
     * matched only by its name, for example "Challenge".
     */
    public static void logSessionEnd(LOGSESSION sessionId) {
        final String eventString = getFlurrySessionName(sessionId);

        // Same null guard as the start, so an unmapped session neither starts nor ends.
        if (eventString == null) {
            return;
        }

        FlurryAgent.endTimedEvent(eventString);
    }

    /**
     * Maps each of the four stage-specific auth failures to one shared AUTH_FAIL event tagged with
     * its stage number. This lets all failures be counted under one name and split by stage. For
     * example, AUTH_FAIL_SEND_AUTH_INFO emits AUTH_FAIL with {"Auth Fail Stage": "3"}. Any other
     * constant adds nothing.
     */
    private static void checkGroupEvents(LOGEVENT eventId) {
        switch (eventId) {
            case AUTH_FAIL_CONNECTION:
                logEvent(LOGEVENT.AUTH_FAIL, AUTH_FAIL_STAGE_TAG, "1");
                break;
            case AUTH_FAIL_BEGIN_REGISTRATION:
                logEvent(LOGEVENT.AUTH_FAIL, AUTH_FAIL_STAGE_TAG, "2");
                break;
            case AUTH_FAIL_SEND_AUTH_INFO:
                logEvent(LOGEVENT.AUTH_FAIL, AUTH_FAIL_STAGE_TAG, "3");
                break;
            case AUTH_FAIL_RECEIVED_TOKEN:
                logEvent(LOGEVENT.AUTH_FAIL, AUTH_FAIL_STAGE_TAG, "4");
                break;
        }
    }

    /**
     * Gives each constant the exact string sent to Flurry. Changing a string here starts a new
     * event name in the analytics data instead of continuing the old one.
     */
    private static String getFlurryEventName(LOGEVENT eventId) {
        String eventString;

        switch (eventId) {
            case REG_EMAIL_START_SIGNUP:
                eventString = "email reg 1 login page";
                break;
            case REG_EMAIL_SIGNUP:
                eventString = "email reg 2 signup page";
                break;
            case REG_FB_START_LOGIN:
                eventString = "fb reg 1 login page";
                break;
            case REG_FB_SIGNUP:
                eventString = "fb reg 2 signup page";
                break;
            case TUTORIAL_COMPLETED:
                eventString = "complete swipe tutorial";
                break;
            case HOMESCREEN_COUNTER_SWIPE:
                eventString = "Swipe banner";
                break;
            case HAS_500_STEPS_ALLTIME:
                eventString = "500 steps all time";
                break;
            case HAS_500_STEPS_TODAY:
                eventString = "500 steps today";
                break;
            case MENU_SCREEN:
                eventString = "Menu Screen";
                break;
            case TROPHIES_LAUNCH:
                eventString = "Trophy Launch";
                break;
            case APP_GALLERY:
                eventString = "App Gallery";
                break;
            case CHALLENGE_CLICK:
                eventString = "Challenge next";
                break;
            case CHALLENGE_END:
                eventString = "Challenge finished";
                break;
            case CHALLENGE_TRY_AGAIN:
                eventString = "Challenge Try Again";
                break;
            case USER_OBJECT_DESTROYED:
                eventString = "DEBUG: User Object Destroyed";
                break;
            case AUTO_RELOGIN:
                eventString = "DEBUG: Auto Relogin";
                break;
            case AUTO_LOGOUT:
                eventString = "DEBUG: Auto Logout";
                break;
            case REST_ERROR:
                eventString = "DEBUG: Rest Error";
                break;
            case MISSING_PROFILE:
                eventString = "DEBUG: Missing Profile";
                break;
            case ERROR_NO_ACCEL_DATA:
                eventString = "ERROR: No Accelerometer Data";
                break;
            case BT_CONNECTION_SUCCESS:
                eventString = "BT: Connect successful";
                break;
            case BT_FAIL_BLUETOOTH_CONNECT:
                eventString = "BTFAIL: Device not found";
                break;
            case BT_FAIL_SERVICE_DISCOVERY:
                eventString = "BTFAIL: Service discovery failed";
                break;
            case BT_FAIL_SDK_CONNECT:
                eventString = "BTFAIL: SDK didn't return";
                break;
            case BT_FAIL_DESCRIPTOR_WRITE:
                eventString = "BTFAIL: descriptor write failed";
                break;
            case BT_BLUETOOTH_CONNECT:
                eventString = "BT: Bluetooth connected";
                break;
            case BT_SERVICES_DISCOVERED:
                eventString = "BT: Services discovered";
                break;
            case AUTH_BEGIN:
                eventString = "AUTH: Begin Auth";
                break;
            case AUTH_FAIL:
                // Built from the stage tag, so this name is "AUTH: Auth Fail Stage".
                eventString = "AUTH: " + AUTH_FAIL_STAGE_TAG;
                break;
            case AUTH_FAIL_CONNECTION:
                eventString = "AUTH FAIL: Stage 1 (Connection)";
                break;
            case AUTH_FAIL_BEGIN_REGISTRATION:
                eventString = "AUTH FAIL: Stage 2 (Begin Registration)";
                break;
            case AUTH_FAIL_SEND_AUTH_INFO:
                eventString = "AUTH FAIL: Stage 3 (Send Auth Info)";
                break;
            case AUTH_FAIL_RECEIVED_TOKEN:
                eventString = "AUTH FAIL: Stage 4 (Finishing Registration)";
                break;
            case AUTH_SUCCESSFUL:
                eventString = "AUTH: success";
                break;
            case BT_CONNECTION_ATTEMPT_RESULT:
                eventString = "BT: Connection Attempt Result";
                break;
            case BT_CONNECTION_CALL_RESULT:
                eventString = "BT: Connection Call Result";
                break;
            case OTA_UPDATE_BEGIN:
                eventString = "OTA: Begin OTA";
                break;
            case OTA_UPDATE_FAIL:
                eventString = "OTA: Fail OTA";
                break;
            case OTA_UPDATE_SUCCESS:
                eventString = "OTA: Success";
                break;
            case WEATHER_ALERTS_TOGGLE_ON:
                eventString = "WEATHER: On";
                break;
            case WEATHER_ALERTS_TOGGLE_OFF:
                eventString = "WEATHER: Off";
                break;
            case WEATHER_ALERT_SENT_IN_LAST_DAY:
                eventString = "WEATHER: Sent Alert In Last Day";
                break;
            // Fallback for a constant added without its own case: underscores become spaces, so a
            // constant NEW_EVENT would be sent as "NEW EVENT".
            default:
                eventString = eventId.name().replace('_', ' ');
                break;
        }

        return eventString;
    }

    /**
     * Unlike event names, a session with no case gets null instead of a fallback, and both session
     * methods then do nothing.
     */
    private static String getFlurrySessionName(LOGSESSION sessionId) {
        String sessionString;

        switch (sessionId) {
            case CHALLENGE:
                sessionString = "Challenge";
                break;
            case CONNECTION:
                sessionString = "Connection Attempt";
                break;
            default:
                sessionString = null;
        }

        return sessionString;
    }
}
