/*
 * Tracks, for each linked third-party app, whether the server reports it available and whether the
 * user has linked it, keeping that state in mutable fields of enum constants shared by the whole
 * process. getAllAvailabilities sends one asynchronous request per app flagged for server lookup;
 * each HTTP 200 reply updates its constant, saves all constants to shared preferences as JSON and
 * notifies the single static listener. loadLinkedAppSettingsFromSharedPrefs clears the state and
 * restores it from that JSON. The WALGREENS linked flag is fetched separately by
 * findWalgreensStatus, and the listener must be set beforehand to hear of any result.
 */
package com.briratec.app.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.briratec.app.android.datastructures.Messages;
import com.briratec.app.android.receivers.ExtendedResultReceiver;
import com.briratec.app.api.APIAccessUtil;
import com.briratec.rest.AppUrl;
import com.briratec.rest.BaseRestService;
import com.briratec.rest.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppLinkUtil {

    private static final String TAG = "AppLinkUtil";
    /**
     * JSON key read from each availability reply; a reply without it makes getBoolean throw, which
     * the handlers treat as unavailable.
     */
    private static final String AVAILABLE = "available";

    /**
     * Enum constants are singletons, so available and linked act as global state that any caller
     * in the process sees and changes; tag is the short key used both for lookups and in the saved
     * JSON.
     */
    public static enum LinkedApp {
        MY_FITNESS_PAL("mfp", true, Messages.WHAT_LOAD_MFP_AVAILABLE,
                AppUrl.GET_MFP_AVAILABILITY.key()),
        RUN_KEEPER("rk", true, Messages.WHAT_LOAD_RUNKEEPER_AVAILABLE,
                AppUrl.GET_RK_AVAILABILITY.key()),
        EVERY_MOVE("em", true, Messages.WHAT_LOAD_EVERYMOVE_AVAILABLE,
                AppUrl.GET_EM_AVAILABILITY.key()),
        /**
         * WALGREENS has no message or URL key and is not flagged for server lookup, so
         * getAllAvailabilities skips it; its linked flag comes only from findWalgreensStatus,
         * setLinkedToWalgreens or the saved settings.
         */
        WALGREENS("wg", false, null, null);


        private final String tag;
        private final Messages what;
        private final String availabilityUrlKey;
        /**
         * Not final and has a public setter, so callers can add or drop an app from
         * getAllAvailabilities at runtime; resetAll leaves it untouched and it is never saved.
         */
        private boolean getAvailabilityFromServer;
        private boolean available;
        private boolean linked;

        private LinkedApp(String tag, boolean getAvailabilityFromServer, Messages what,
                          String availabilityUrlKey) {
            this.tag = tag;
            this.what = what;
            setGetAvailabilityFromServer(getAvailabilityFromServer);
            this.available = false;
            this.linked = false;
            this.availabilityUrlKey = availabilityUrlKey;
        }

        /**
         * Clears only the two state flags, giving the all-false baseline that
         * loadLinkedAppSettingsFromSharedPrefs relies on for apps missing from saved data.
         */
        public static void resetAll() {
            for (LinkedApp app : LinkedApp.values()) {
                app.available = false;
                app.linked = false;
            }

        }

        /**
         * Compares against every constant's tag; an unknown or null tag matches nothing and is
         * silently ignored.
         */
        public static void setAppAvailability(String tag, boolean available) {
            for (LinkedApp app : LinkedApp.values()) {
                if (app.tag.equals(tag)) {
                    app.setAvailable(available);
                }
            }
        }

        public static void setAppLinked(String tag, boolean linked) {
            for (LinkedApp app : LinkedApp.values()) {
                if (app.tag.equals(tag)) {
                    app.linked = linked;
                }
            }
        }

        public String getAvailabilityUrlKey() {
            return availabilityUrlKey;
        }

        public String getTag() {
            return tag;
        }

        public Messages getWhat() {
            return what;
        }

        public boolean isAvailable() {
            return available;
        }

        public boolean isLinked() {
            return linked;
        }

        public void setAvailable(boolean available) {
            this.available = available;
        }

        public void setGetAvailabilityFromServer(boolean getAvailabilityFromServer) {
            this.getAvailabilityFromServer = getAvailabilityFromServer;
        }

        public boolean shouldGetAvailabilityFromServer() {
            return getAvailabilityFromServer;
        }

    }

    public interface AppLinkUtilListener {
        public void onLinkedAppsLoaded();
    }

    /**
     * One listener for the whole class, replaced by setListener and held statically; every load
     * path calls it with no arguments, so listeners must read the enum state themselves.
     */
    private static AppLinkUtilListener mListener;

    /**
     * Only HTTP 200 changes state: a reply without "linked" keeps the previous value, an
     * unparseable body sets it false, and either way the listener is notified. Other codes are
     * only logged, with no notification. Nothing here saves to shared preferences.
     */
    public static void findWalgreensStatus(Context context) {
        ExtendedResultReceiver receiver =
                new ExtendedResultReceiver(new Handler(), context) {
                    @Override
                    public void onReceiveValidResult(int resultCode, Bundle resultData) {
                        switch (resultCode) {
                            case 200:
                                String response = BaseRestService.getResponseStringFromBundle
                                        (resultData);
                                JSONObject responseJson = null;
                                try {
                                    responseJson = new JSONObject(response);
                                    if (responseJson.has("linked")) {
                                        LinkedApp.WALGREENS.linked = responseJson.getBoolean(
                                                "linked");
                                    }
                                } catch (JSONException e) {
                                    LinkedApp.WALGREENS.linked = false;
                                }
                                if (mListener != null) {
                                    mListener.onLinkedAppsLoaded();
                                }
                                break;

                            default:
                                Log.e(TAG, "failure to get wg status, http code:" + resultCode);
                                break;
                        }
                    }

                };
        APIAccessUtil.getWalgreensAvailability(context, receiver);
    }

    /**
     * Each flagged app gets its own request and reply, so the listener may fire once per reply and
     * in any order; with the default flags that means three requests, one each for MY_FITNESS_PAL,
     * RUN_KEEPER and EVERY_MOVE.
     */
    public static void getAllAvailabilities(Context context, User user) {
        for (LinkedApp app : LinkedApp.values()) {
            if (app.shouldGetAvailabilityFromServer()) {
                Log.i(TAG, "requesting availability of " + app.getTag());
                AppLinkUtil.getAvailability(context, user, app);
            }
        }
    }

    /**
     * The reply handler picks which constant to update from app's message value rather than from
     * app itself, so each flagged constant needs a message listed in the switch below to have its
     * reply applied.
     */
    private static void getAvailability(final Context context, User user, final LinkedApp app) {
        ExtendedResultReceiver receiver = new ExtendedResultReceiver(new Handler(), context) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle resultData) {
                switch (resultCode) {
                    case 200:
                        String stringResults = BaseRestService.getResponseStringFromBundle
                                (resultData);
                        Messages what = app.getWhat();
                        // A null message, which only WALGREENS has, skips parsing but still saves
                        // and notifies, in case that app is flagged for lookup at runtime.
                        if (what != null) {
                            switch (what) {
                                case WHAT_LOAD_MFP_AVAILABLE:
                                    try {
                                        // Any parse failure, such as a non-JSON body or a missing
                                        // or non-boolean "available", lands in the catch and marks
                                        // the app unavailable rather than keeping its old value.
                                        JSONObject jsonObject = new JSONObject(stringResults);
                                        LinkedApp.MY_FITNESS_PAL.setAvailable(jsonObject
                                                        .getBoolean(AVAILABLE)
                                        );
                                        Log.i(TAG, LinkedApp.MY_FITNESS_PAL.getTag()
                                                + " available?: " +
                                                Boolean.toString(jsonObject.getBoolean(AVAILABLE))
                                        );
                                    } catch (JSONException e) {
                                        LinkedApp.MY_FITNESS_PAL.setAvailable(false);
                                        Log.e(TAG, "problem with mfp available response:" +
                                                stringResults, e);
                                    }
                                    break;

                                case WHAT_LOAD_EVERYMOVE_AVAILABLE:
                                    try {
                                        JSONObject jsonObject = new JSONObject(stringResults);
                                        LinkedApp.EVERY_MOVE.setAvailable(
                                                jsonObject.getBoolean(AVAILABLE));
                                        Log.i(TAG, LinkedApp.EVERY_MOVE.getTag()
                                                + " available?: " + Boolean.toString(jsonObject
                                                .getBoolean(AVAILABLE)));
                                    } catch (JSONException e) {
                                        LinkedApp.EVERY_MOVE.setAvailable(false);
                                        Log.e(TAG, "problem with every move available response:"
                                                + stringResults, e);
                                    }
                                    break;

                                case WHAT_LOAD_RUNKEEPER_AVAILABLE:
                                    try {
                                        JSONObject jsonObject = new JSONObject(stringResults);
                                        LinkedApp.RUN_KEEPER.setAvailable(
                                                jsonObject.getBoolean(AVAILABLE));
                                        Log.i(TAG, LinkedApp.RUN_KEEPER.getTag() + " available?: "
                                                + Boolean.toString(
                                                jsonObject.getBoolean(AVAILABLE)
                                        ));
                                    } catch (JSONException e) {
                                        LinkedApp.RUN_KEEPER.setAvailable(false);
                                        Log.e(TAG, "problem with runkeeper available response:" +
                                                stringResults, e);
                                    }
                                    break;
                            }
                        }
                        // Saving after every reply writes all constants, so the stored snapshot
                        // holds whatever has arrived so far; replies still pending keep their
                        // earlier values.
                        saveLinkedAppSettings(context);
                        if (mListener != null) {
                            mListener.onLinkedAppsLoaded();
                        }
                        break;

                    default:
                        // Non-200 replies leave the app's flags unchanged and do not notify the
                        // listener.
                        Log.e(TAG, "failure to get linkedapp " + app.getTag() + " availability, " +
                                "http code:" + resultCode);
                        break;
                }
            }
        };

        APIAccessUtil.getAppLinkAvailability(context, user, receiver, app);
    }

    public static boolean isLinkedToWalgreens() {
        return LinkedApp.WALGREENS.linked;
    }

    /**
     * Starts from resetAll, so any app absent from the saved array ends up neither available nor
     * linked.
     */
    public static void loadLinkedAppSettingsFromSharedPrefs(Context context) {
        Log.i(TAG, "Loading linked app settings from sharedPrefs");
        LinkedApp.resetAll();
        JSONObject json = null;
        try {
            json = new JSONObject(SharedPreferencesUtil.getAppLinkSettings(context));
        } catch (JSONException ex) {
            Log.e(TAG, "No saved linked app settings, somehow?");

        }

        // When the saved string does not parse, the method returns here without notifying the
        // listener.
        if (json == null) {
            return;
        }

        try {
            // Expected shape, as written by saveLinkedAppSettings:
            // {"linked_app_settings":[{"linked_app_tag":"mfp","available":true,"linked":false},
            // ...]}. A bad entry stops the loop; entries before it stay applied, later ones stay
            // reset, and the listener is still notified.
            JSONArray linkedAppSettings = json.getJSONArray("linked_app_settings");
            for (int i = 0; i < linkedAppSettings.length(); i++) {
                JSONObject linkedAppSetting = linkedAppSettings.getJSONObject(i);
                String tag = linkedAppSetting.getString("linked_app_tag");
                LinkedApp.setAppAvailability(tag,
                        linkedAppSetting.optBoolean("available", false));
                LinkedApp.setAppLinked(tag, linkedAppSetting.optBoolean("linked", false));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (mListener != null) {
            mListener.onLinkedAppsLoaded();
        }
    }

    /**
     * Builds one entry per enum constant, WALGREENS included, in the format
     * loadLinkedAppSettingsFromSharedPrefs reads; the getAvailabilityFromServer flag is not
     * stored.
     */
    private static void saveLinkedAppSettings(Context context) {

        JSONObject jsonSettings = new JSONObject();
        JSONArray linkedAppSettings = new JSONArray();
        JSONObject linkedAppSetting;
        try {
            for (LinkedApp app : LinkedApp.values()) {
                linkedAppSetting = new JSONObject();
                linkedAppSetting.put("linked_app_tag", app.getTag());
                linkedAppSetting.put("available", app.available);
                linkedAppSetting.put("linked", app.linked);
                linkedAppSettings.put(linkedAppSetting);
            }
            jsonSettings.put("linked_app_settings", linkedAppSettings);
        } catch (JSONException e) {
            // After this catch the method still saves whatever JSON was built so far.
            Log.e(TAG, "JSONException " + e.getMessage());
        }
        Log.v(TAG, jsonSettings.toString());
        SharedPreferencesUtil.saveAppLinkSettings(context, jsonSettings.toString());
    }

    /**
     * Only changes memory: it does not save to shared preferences or notify the listener, so the
     * change persists only after a later saveLinkedAppSettings, which runs when an availability
     * reply arrives.
     */
    public static void setLinkedToWalgreens(boolean linkedToWalgreens) {
        AppLinkUtil.LinkedApp.WALGREENS.linked = linkedToWalgreens;
    }

    /**
     * Passing null turns off all notifications, since every call site checks for null first.
     */
    public static void setListener(AppLinkUtilListener listener) {
        AppLinkUtil.mListener = listener;
    }
}
