/*
 * Holds the app's process-wide feature flags, vendor, device type, tags and tutorial slides, and
 * fills them from a backend feature-set response or from the copy of that response cached in
 * shared preferences. The two public fetch methods build query parameters and hand them to
 * getFeatureSetFromBackend. That method starts BriratecRestService and, when a result arrives,
 * first clears every feature and re-enables purchased ones. It then parses the JSON into features,
 * vendor and device type, the entitlement state and the tags, and finally tells the listener.
 * getFeatureSetFromSharedPrefsImmediate replays the cached response synchronously, so features can
 * be restored before a network reply, but it only adds flags and never clears them first.
 */
package com.briratec.app.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.briratec.app.android.alarm.AlarmUtil;
import com.briratec.app.android.features.journal.JournalType;
import com.briratec.app.android.fragments.InAppPurchasesFragment;
import com.briratec.app.android.receivers.ExtendedResultReceiver;
import com.briratec.rest.BaseRestService;
import com.briratec.rest.IntentParams;
import com.briratec.rest.BriratecRestService;
import com.briratec.rest.User;
import com.briratec.sdk.data.DeviceType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EnabledFeaturesUtil {

    private static final String TAG = "EnabledFeaturesUtil";
    /**
     * Resolves to BRIRATEC; this string is also sent to the backend as the vendor_id when no device
     * is registered.
     */
    private static final Vendor DEFAULT_VENDOR = getVendorFromString("briratec");

    /**
     * Starts true and becomes false the first time an allowed feature set is parsed; nothing in
     * this class sets it back to true.
     */
    private static boolean defaultDevice = true;
    /**
     * Keeps this default until an allowed response names a device type that matches a DeviceType.
     */
    private static DeviceType deviceType  = DeviceType.SH02;
    /**
     * Keeps this default until an allowed response is parsed; a response with allowed false leaves
     * it unchanged.
     */
    private static Vendor vendor = Vendor.BRIRATEC;

    /**
     * Replaced only when an allowed response contains tutorial_slides; otherwise the previous
     * array, or null, is kept.
     */
    private static JSONArray tutorialSlidesArray = null;

    /**
     * Tags from the last 200 response whose parsing got as far as parseTags.
     */
    private static Set<String> tags = new HashSet<String>();

    /**
     * Receives the HTTP code (or -1 when the body could not be parsed), whether an allowed feature
     * set was applied, and whether the user is still entitled.
     */
    public interface ServiceResultListener {
        public void onServiceResultReceived(int resultCode, boolean featureSetFound, boolean enableUSNotifications);
    }

    /**
     * Maps the backend's disentitlement state string to whether the user is still entitled.
     * RESOLVED has no string, so parseDisentitlementStatus never matches it and only reads its
     * entitled value of true as the fallback.
     */
    private enum EntitlementStatus {
        ACKNOWLEDGED("acknowledged", false),
        UNACKNOWLEDGED("unacknowledged", false),
        REENTITLED("reentitled", true),
        RESOLVED(null, true);
        
        private String statusString;
        private boolean entitled;
        private EntitlementStatus(String string, boolean entitled) {
            this.statusString = string;
            this.entitled = entitled;
        }
    }
    
    /**
     * Each constant pairs the name the backend uses in its features array with a mutable enabled
     * flag that is shared across the whole process; every flag starts disabled.
     */
    public enum Feature {
        TEAM_UP              ("team up"),
        CHAT_TILE            ("chat"),
        LEADERBOARD_TILE     ("leaderboard"),
        FIND_FRIENDS         ("find friends"),
        APP_GALLERY          ("app gallery"),
        WALGREENS_REWARDS    ("walgreens rewards"), 
        MYLAND               ("myland"),
        SMS_ALERT            ("sms alert"),
        INCOMING_CALL_ALERT  ("incoming call alert"),
        MEETING_REMINDERS    ("meeting reminders"), 
        GENERAL_NOTIFICATIONS("general notifications"),    
        MUSIC_CONTROL        ("music control"),
        WEATHER              ("weather"),
        HEART_RATE           ("heartrate"),
        VIBRATING_ALARM      ("vibrating alarm"),
        SLEEP_JOURNAL        ("sleep journal"),
        SLEEP_TIME_JOURNAL   ("????"),
        
        PAIN_JOURNAL(                      "pain journal"),
        ANXIETY_JOURNAL(                   "anxiety journal"),
        SLEEP_QUALITY_JOURNAL(             "sleep quality journal"),
        MORNING_STIFFNESS_JOURNAL(         "morning stiffness journal"),
        FATIGUE_JOURNAL(                   "fatigue journal"),
        GLOBAL_ASSESSMENT_OF_RA_JOURNAL(   "rheumatoid arthritis journal"),
        SLEEP_HEADERS(                     "sleep headers"),
        
        HYDRATION_JOURNAL(     "hydration journal"),
        DIET_JOURNAL(          "diet journal"),
        WEIGHT_JOURNAL(        "weight journal"),
        MEDICATION_JOURNAL(    "medication journal"),
        
        /** Premium Journal Features **/
        PET_JOURNAL(           "walk pet journal"),
        EXERCISE_JOURNAL(      "exercise journal"),
        BLOOD_SUGAR_JOURNAL(   "check blood sugar journal"),        
        AVOID_GLUTEN_JOURNAL(  "gluten avoidance journal"),
        MEDITATION_JOURNAL(    "meditation journal"),
        SUGAR_AVOIDANCE_JOURNAL("sugar avoidance journal"),
        PERSONAL_1_JOURNAL(    "personal goal 1 journal"),
        PERSONAL_2_JOURNAL(    "personal goal 2 journal"),
        
        BOTTLE_FEEDING_JOURNAL(   "bottle feeding journal"),
        NURSING_JOURNAL(          "breast feeding journal"),
        BREAST_PUMPING_JOURNAL(   "breast pumping journal"),
        NAPS_JOURNAL(             "child naps journal"),
        CHILD_WEIGHT_JOURNAL(     "child weight journal"),
        DIAPER_JOURNAL(           "diaper change journal"),
        FETAL_MOVEMENT(           "fetal movement journal"),
        
        /** Premium Journal Features **/
        CHORES_JOURNAL(        "chores journal"),
        
        SUPPORT_TILE("support tile"),
        
        CONTINUOUS_HEARTRATE("continuous heartrate"),
        HSN_IAP("hsn iap");

        private final String serverString;
        /**
         * Changed only by disableAllFeatures, enableFeature and enableFeaturesFromPurchases in
         * this class.
         */
        private boolean isEnabled;
        
        private Feature(String serverString) {
            this.serverString = serverString;
            isEnabled = false;
        }
        
        public boolean isEnabled() {
            return isEnabled;
        }
        
        /**
         * Resets every flag and then re-enables what the user has bought, so purchased features
         * survive a backend refresh whose list omits them.
         */
        public static void disableAllFeatures() {
            for (Feature feature : Feature.values()) {
                feature.isEnabled = false;
            }
            
            enableFeaturesFromPurchases();
        }
        
        /**
         * Compares against serverString exactly, so matching is case-sensitive and an unknown name
         * changes nothing.
         */
        public static void enableFeature(String name) {
            for (Feature feature : Feature.values()) {
                if (feature.serverString.equals(name)) {
                    feature.isEnabled = true;
                }
            }
        }
        
        /**
         * True only when all nine premium journals are enabled, which is exactly the set that the
         * PREMIUM_JOURNALS purchase switches on.
         */
        public static boolean hasPremiumJournals() {
        	return MEDITATION_JOURNAL.isEnabled && AVOID_GLUTEN_JOURNAL.isEnabled &&
        			SUGAR_AVOIDANCE_JOURNAL.isEnabled && CHORES_JOURNAL.isEnabled &&
        			PET_JOURNAL.isEnabled && EXERCISE_JOURNAL.isEnabled && 
        			PERSONAL_1_JOURNAL.isEnabled && PERSONAL_2_JOURNAL.isEnabled &&
        			BLOOD_SUGAR_JOURNAL.isEnabled;
        }
        
        /**
         * Checks the Feature that each JournalType maps to and stops at the first enabled one;
         * returns false when none is enabled.
         */
        public static boolean hasAnyJournal() {
        	for (JournalType type : JournalType.values()) {
        		if (type.getFeature().isEnabled()) {
        			return true;
        		}
        	}
        	
        	return false;
        }
    }
    
    /**
     * Each name is the id the backend sends as vendor_id, and getVendorFromString matches against
     * it exactly.
     */
    public enum Vendor {
        BRIRATEC          ("briratec"),
        WALGREENS       ("walgreens"), 
        THREE_PLUS      ("3plus"),  
        THREE_SIXTY     ("3sixt"),
        ACER            ("acer"),
        SBW             ("sbw"),
        E3              ("e3"),
        PFIZER          ("pfizer"),
        BELIVE          ("belive"),
        BEU             ("beu"),
        HITEC			("hitec"),
        THREE_PLUS_DEMO_ONE ("3plus_demo_1"),
        THREE_PLUS_DEMO_TWO ("3plus_demo_2"),
        DEFAULT 		("default"),
        NURSERY         ("nursery");
        
        private final String name;
        private Vendor(String name) {
            this.name = name;
        }
        public String getName() {
            return name;
        }
    }

    /**
     * Attempts to get the feature set by querying the backend, and enables features as necessary
     * @param version - firmware version of watch to check. null will not include firmware check
     */
    public static void getFeatureSetForSerial(Context context, User user, String serial, String version, ServiceResultListener listener) {
        // The serial is always sent, but version is added only when given, so with a null version
        // the query holds just device_serial.
        HashMap<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("device_serial", serial);
        if (version != null) {
            queryParams.put("version", version);
        }
        getFeatureSetFromBackend(context, user, listener, "get_serial", queryParams);
    }

    /**
     * Attempts to get the feature set by querying the backend, and enables features as necessary
     */
    public static void getFeatureSetForVendor(Context context, User user, String vendorId, ServiceResultListener listener) {
        HashMap<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("vendor_id", vendorId);
        getFeatureSetFromBackend(context, user, listener, "get_enabled_features", queryParams);
    }

    /**
     * Runs the request asynchronously and reports back through the listener. The receiver's
     * Handler is bound to the calling thread's Looper, so the callback runs on that thread and the
     * caller must have a Looper.
     */
    private static void getFeatureSetFromBackend(final Context context,
                                                 User user,
                                                 final ServiceResultListener listener,
                                                 String action,
                                                 Map<String,Object> urlParams) {
        ExtendedResultReceiver receiver = new ExtendedResultReceiver(new Handler(), context) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle resultData) {
                String responseString = BaseRestService.getResponseStringFromBundle(resultData);
                boolean gotFeatures = false;
                boolean enableUSNotifications = true;

                // Features are cleared before the result code is checked, so even a failed request
                // leaves only purchased features enabled until the cache or a later response
                // restores the rest.
                Feature.disableAllFeatures();

                switch (resultCode) {
                    case 200:
                        Log.d(TAG, "Got enabled features, result code: " + resultCode
                                + ", and features: " + responseString);
                        try {
                            JSONObject jsonObject = new JSONObject(responseString);
                            // If a later step in this try throws, the flags enabled here stay
                            // enabled.
                            gotFeatures = enableFeaturesFromJSONObject(jsonObject);
                            if (gotFeatures) {
                                // The only save of a non-null response in this class, and it runs
                                // only for allowed feature sets.
                                SharedPreferencesUtil.saveFeatures(context, jsonObject.toString());
                            }

                            // Runs after features are applied and cached, so a malformed
                            // disentitlement or tags section still leaves the new features in
                            // place but reports -1.
                            enableUSNotifications = parseDisentitlementStatus(context, jsonObject);
                            parseTags(jsonObject);

                        } catch (JSONException e) {
                            Crashlytics.getInstance().core.logException(e);
                            Log.e(TAG, "json exception getting enabled features", e);
                            if (listener != null) {
                                // -1 tells a malformed or incomplete body apart from an HTTP
                                // failure; gotFeatures can already be true when only a later step
                                // failed.
                                listener.onServiceResultReceived(-1, gotFeatures, enableUSNotifications);
                            }
                            return;
                        } catch (RuntimeException | Error e) {
                            // The listener still hears back with the real code before the
                            // exception propagates.
                            if(listener != null) {
                                listener.onServiceResultReceived(resultCode, gotFeatures, enableUSNotifications);
                            }
                            throw e;
                        }
                        if(listener != null) {
                            listener.onServiceResultReceived(resultCode, gotFeatures, enableUSNotifications);
                        }
                        break;
                    default:
                        Log.e(TAG, "failure to get feature set, http code:" + resultCode
                                + ", body: " + responseString);
                        if(listener != null) {
                            // On any non-200 code no features are reported, entitlement is
                            // reported as true, and the cache and stored entitlement are left
                            // untouched.
                            listener.onServiceResultReceived(resultCode, false, true);
                        }
                        break;
                }
            }
        };
        // Sends the request as a GET intent to BriratecRestService, carrying the action, the query
        // parameters, the user and the receiver above.
        context.startService(BriratecRestService.buildGetIntent(new IntentParams.Builder(context, action, receiver)
                .cls(BriratecRestService.class).urlParams(null, urlParams).user(user).build()));
    }

    /**
     * Without a disentitlement object the user counts as entitled and the stored transaction id is
     * cleared. With one, state is required, and a missing state throws JSONException. Acknowledged
     * and unacknowledged give false, reentitled gives true, and the transaction id and result are
     * then stored. Any other state gives true and leaves the stored values unchanged.
     */
    private static boolean parseDisentitlementStatus(Context context, JSONObject jsonObject) throws JSONException {

        boolean enableUSNotifications;
        JSONObject disentitlementObject = jsonObject.optJSONObject("disentitlement");
        if (disentitlementObject != null) {
            String state = disentitlementObject.getString("state");
            String transactionId = disentitlementObject.optString("transactionId", null);
            enableUSNotifications = EntitlementStatus.RESOLVED.entitled;
            for (EntitlementStatus status : EntitlementStatus.values()) {
                if (state.equals(status.statusString)) {
                    enableUSNotifications = status.entitled;
                    SharedPreferencesUtil.setEntitlementTransactionIdAndEntitled(context, transactionId, enableUSNotifications);
                }
            }
        } else {
            enableUSNotifications = EntitlementStatus.RESOLVED.entitled;
            SharedPreferencesUtil.setEntitlementTransactionIdAndEntitled(context, null, enableUSNotifications);
        }
        return enableUSNotifications;
    }

    /**
     * Replaces rather than merges, so tags from the previous response are dropped even when this
     * one has no tags key.
     */
    private static void parseTags(JSONObject jsonObject) throws JSONException {
        tags.clear();
        if (jsonObject.has("tags")) {
            JSONArray tagsArray = jsonObject.getJSONArray("tags");
            for (int i = 0; i < tagsArray.length(); ++i) {
                tags.add(tagsArray.getString(i));
            }
        }
    }

    /**
     * Call when user doesn't have a device registered. Signal as such to backend and get corresponding feature set
     */
    public static void onNoDeviceRegistered(Context context, User user, ServiceResultListener listener) {
        getFeatureSetForVendor(context, user, DEFAULT_VENDOR.getName(), listener);
    }

    /**
     * Exact, case-sensitive match against the tags stored by the last parseTags call.
     */
    public static boolean hasTag(String tag) {
        if (tags != null) {
            return tags.contains(tag);
        } else {
            return false;
        }
    }

    /**
     * Enables the cached features, vendor, device type, alarm settings and slides synchronously
     * without clearing the current flags first. A cached string that fails to parse is deleted, so
     * later calls find nothing to load.
     */
    public static void getFeatureSetFromSharedPrefsImmediate(Context context) {
        String jsonString = SharedPreferencesUtil.loadFeatures(context);
        if (jsonString != null) {
            try {
                enableFeaturesFromJSONObject(new JSONObject(jsonString));
            } catch (JSONException e) {
                SharedPreferencesUtil.saveFeatures(context, null);
                Crashlytics.getInstance().core.logException(e);
            }
        }
    }
    
    /**
     * Returns null when nothing is cached, when the JSON fails to parse, or when vendor_serial is
     * absent, because getString throws in that case.
     */
    public static String getVendorSerialFromSharedPrefs(Context context) {
        String responseString = SharedPreferencesUtil.loadFeatures(context);    
        
        if (responseString != null) {
            try {
                JSONObject jsonObject = new JSONObject(responseString);
                String vendorSerial = jsonObject.getString("vendor_serial");
                Log.d(TAG, "vendorSerial: " + vendorSerial);
                return vendorSerial;
            } catch (JSONException e) {
                Log.e(TAG, "problem getting feature set from shared prefs", e);
                Crashlytics.getInstance().core.logException(e);
            }
        }
        
        return null;
    }

    /**
     * vendor_id is read before the allowed check, so a response without it throws even when
     * allowed is false. allowed defaults to true; when it is false nothing is changed and false is
     * returned. The features array is required, device_type falls back to SH02's name, and
     * tutorial_slides is optional.
     */
    private static boolean enableFeaturesFromJSONObject(JSONObject jsonObject) throws JSONException {
        Vendor loadedVendor = getVendorFromString(jsonObject.getString("vendor_id"));

        boolean allowed = jsonObject.optBoolean("allowed", true);
        if (allowed) {
            vendor = loadedVendor;
            setDeviceType(jsonObject.optString("device_type", DeviceType.SH02.getName()));

            JSONArray features = jsonObject.getJSONArray("features");
            for (int i = 0; i < features.length(); i++) {
                Feature.enableFeature(features.getString(i));
            }

            // Alarm settings are read from the same response object, and only when it is allowed.
            AlarmUtil.setAlarmSettingsFromJSON(jsonObject);
            if (jsonObject.has("tutorial_slides"))
                tutorialSlidesArray = jsonObject.getJSONArray("tutorial_slides");
            return true;
        }
        return false;
    }

    /**
     * Unknown ids are logged as non-fatal and map to DEFAULT, not BRIRATEC.
     */
    private static Vendor getVendorFromString(String vendorString) {
        // Matching is exact and case-sensitive, so an id that differs only in capitalisation also
        // ends up as DEFAULT.
        for (Vendor vendorType : Vendor.values()) {
            if (vendorType.getName().equals(vendorString)) {
                return vendorType;
            }
        }
        IllegalStateException e = new IllegalStateException("Invalid vendor ID: " + vendorString);
        Log.e(TAG, "Invalid vendor id", e);
        Crashlytics.getInstance().core.logException(e);
        return Vendor.DEFAULT;
    }

    /**
     * Marks the device as no longer default even when no DeviceType matches, in which case the
     * previous deviceType is kept. Matching ignores case, so a lower-case copy of a type's name
     * still matches.
     */
    private static void setDeviceType(String deviceString) {
        defaultDevice = false;
        for (DeviceType device : DeviceType.values()) {
            if (device.getName().equalsIgnoreCase(deviceString))
                deviceType = device;
        }
    }

    /**
     * Enables the features of every purchased product.
     */
    public static void enableFeaturesFromPurchases() {
        for (InAppPurchasesFragment.Product product : InAppPurchasesFragment.Product.values()) {
            if (product.isPurchased()) {
                switch (product) {
					// This bundle unlocks all nine premium journals at once, which makes
					// hasPremiumJournals true.
					case PREMIUM_JOURNALS:
						Feature.PET_JOURNAL.isEnabled = true;
				        Feature.EXERCISE_JOURNAL.isEnabled = true;
				        Feature.BLOOD_SUGAR_JOURNAL.isEnabled = true;
				        Feature.AVOID_GLUTEN_JOURNAL.isEnabled = true;
				        Feature.MEDITATION_JOURNAL.isEnabled = true;
				        Feature.SUGAR_AVOIDANCE_JOURNAL.isEnabled = true;
				        Feature.PERSONAL_1_JOURNAL.isEnabled = true;
				        Feature.PERSONAL_2_JOURNAL.isEnabled = true;
						Feature.CHORES_JOURNAL.isEnabled = true;    
				        break;
					default:
						// Every other purchased product enables the single Feature it maps to;
						// purchases only ever set flags and never clear them.
						Feature feature = product.getFeature();
				        if (!feature.isEnabled) {
				            feature.isEnabled = true;
				        }
				        break;
                }
            }
        }
    }
    
    /**
     * True until an allowed feature set has been parsed.
     */
    public static boolean isDefaultDevice() {
        return defaultDevice;
    }
    
    public static DeviceType getDeviceType() {
        return deviceType;
    }
    
    public static Vendor getVendor() {
        return vendor;
    }   
    
    /**
     * Null if no parsed, allowed response has included tutorial_slides yet.
     */
    public static JSONArray getTutorialSlidesArray () {
        return tutorialSlidesArray;
    }
}
