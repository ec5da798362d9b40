package com.briratec.app.util;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.charts.ChartActivityType;
import com.briratec.app.android.datastructures.Messages;
import com.briratec.app.android.features.journal.JournalType;
import com.briratec.app.constants.SharedPrefsConstants;
import com.briratec.app.tiles.DraggableTileView.TileSaveType;
import com.briratec.rest.ActivityData;
import com.briratec.rest.Goal;
import com.briratec.rest.User;
import com.briratec.sdk.DeviceInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class which includes all methods used to modify shared preferences
 */
public class SharedPreferencesUtil {
    private final static String    TAG                       = "SharedPreferencesUtil";

    private static final String    PREF_HOME_TAG             = "pref_home_tag";

    private static final String    SHOW_ASPIRATIONAL_SLIDES  = "show_aspirational_slides";

    /**
     * Turn off wearable weather alerts
     * @param preferences The preferences to store the setting in.
     */
    public static void cancelWeatherAlertValues(final SharedPreferences preferences) {
        preferences.edit().putBoolean("check_weather_steps", false).apply();
    }

    /**
     * Given a full activity object retrieve all the goals in the list and create a message that
     * carries them as a save-goals request
     * @param user User to pull goal values from
     * @return Message holding the goal values
     */
    public static Message createMessageToPushChangesToServer(final User user) {
        // this is a name/value bundle of what's been changed
        final Bundle bundle = new Bundle();

        bundle.putLong("steps", user.getGoal(Goal.Category.STEP).longValue());
        bundle.putDouble("distance",
                WeightsAndMeasuresUtil.convertToImperialMiles(user.getGoal(Goal.Category.DISTANCE)));
        bundle.putDouble("activityTime", user.getGoal(Goal.Category.ACTIVITY_MINUTES));
        bundle.putDouble("calories", user.getGoal(Goal.Category.CALORIE));
        bundle.putDouble("sleepTime", user.getGoal(Goal.Category.SLEEP));
        bundle.putLong("stairs", user.getGoal(Goal.Category.STAIR).longValue());
        bundle.putDouble("hydration", user.getGoal(Goal.Category.HYDRATION));
        bundle.putLong("weight", user.getGoal(Goal.Category.WEIGHT).longValue());
        bundle.putLong("diet", user.getGoal(Goal.Category.DIET).longValue());
        bundle.putLong("medication", user.getGoal(Goal.Category.MEDICATION).longValue());
        bundle.putLong("exercise", user.getGoal(Goal.Category.EXERCISE).longValue());
        bundle.putLong("sugarAvoidance", user.getGoal(Goal.Category.AVOID_SUGAR).longValue());
        bundle.putLong("glutenAvoidance", user.getGoal(Goal.Category.GLUTEN).longValue());
        bundle.putLong("checkBloodSugar", user.getGoal(Goal.Category.BLOOD_SUGAR).longValue());
        bundle.putLong("walkPet", user.getGoal(Goal.Category.PET).longValue());
        bundle.putLong("chores", user.getGoal(Goal.Category.CHORES).longValue());
        bundle.putLong("meditation", user.getGoal(Goal.Category.MEDITATION).longValue());
        bundle.putLong("personalGoal1", user.getGoal(Goal.Category.GOAL_1).longValue());
        bundle.putLong("personalGoal2", user.getGoal(Goal.Category.GOAL_2).longValue());

        // convert all of the goals to the proper message to send off
        final Message message = Message.obtain();
        // The request type travels in obj rather than what, so the handler has to dispatch on obj.
        message.obj = Messages.SAVE_GOALS;
        message.setData(bundle);

        return message;
    }

    public static void eraseSleepStartTime(final SharedPreferences preferences) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.remove("sleep_start");
        editor.apply();
    }

    /**
     * Pulls the ActivityData fields out of a string
     * @param jsonString this is a string that is in JSON format
     *                   which contains flattened ActivityData fields
     * @return new ActivityData object if fields were filled in or null if it fails
     */
    public static ActivityData getActivityData(final String jsonString) {
        final ActivityData activityData;
        try {
            // create a JSON
            final JSONObject json          = new JSONObject(jsonString);
            final JSONArray  activityArray = json.getJSONArray("activityData");
            if (activityArray.length() == 0) {
                activityData = new ActivityData();
            } else if (activityArray.length() == 1) {
                final JSONObject jsonObject = activityArray.getJSONObject(0);
                activityData = new ActivityData(jsonObject);
            } else {
                // Thrown on purpose so the count error is reported and logged like a parse error.
                throw new JSONException("unexpected count in activityArray: " + activityArray.length());
            }
        } catch (JSONException e) {
            Crashlytics.getInstance().core.logException(e);
            Log.e(TAG, e.getMessage() + '\n' + "Raw json was: " + jsonString);
            return null;
        }
        return activityData;
    }

    /**
     * Check if all ChartActivityType values are populated in shared prefs.
     *
     * @param context the context.
     * @return true if all ChartActivityType values are populated in shared prefs.
     */

    public static boolean getAllChartsAvailable(final Context context) {

        // Types without an app URL key are skipped entirely. Types with a feature flag are checked
        // only while that feature is enabled, so with nothing left to check the method returns
        // true.
        for (ChartActivityType chartActivityType : ChartActivityType.values()) {
            if ((chartActivityType.getAppUrlKey() != null) && (chartActivityType.getFeature() != null)) {
                //If the feature is enabled, check if chart availability is set or not.
                if (chartActivityType.getFeature().isEnabled()) {
                    if (!getChartAvailableByType(context, chartActivityType)) {
                        Log.d(TAG, chartActivityType.name() + " charts not available");
                        return false;
                    }
                }
            } else if ((chartActivityType.getAppUrlKey() != null) && (chartActivityType.getFeature() == null)) {
                //Without a feature flag the chart is always expected to be available
                if (!getChartAvailableByType(context, chartActivityType)) {
                    Log.d(TAG, chartActivityType.name() + " chart not available");
                    return false;
                }
            }
        }
        return true;
    }

    public static String getAppLinkSettings(final Context context) {
        return getUserPrefs(context).getString("linked_app_settings", "");
    }

    /**
     * Returns the stored number and saves the next one, so consecutive calls yield 0, 1, 2, ...
     * until the wrap below.
     */
    public static int getAvailableLogFilenameNumber(final Context context) {
        final SharedPreferences userPrefs = getUserPrefs(context);
        int nextLogFilenameCount = userPrefs.getInt("log_file_name_count", 0);
        int currentLogFilenameCount = nextLogFilenameCount;
        ++nextLogFilenameCount;
        // The counter wraps before ++ can overflow. Stored values stay within 0..MAX_VALUE-5, so
        // returned numbers do too. Example: stored 7 returns 7 and stores 8; stored MAX_VALUE-5
        // returns MAX_VALUE-5 and stores 0.
        if (nextLogFilenameCount > (Integer.MAX_VALUE - 5)) {
            nextLogFilenameCount = 0;
        }
        userPrefs.edit().putInt("log_file_name_count", nextLogFilenameCount).apply();
        return currentLogFilenameCount;
    }

    public static long getBatteryLevelReminderTime(final SharedPreferences preferences) {
        return preferences.getLong("battery_level_reminder_time", 0L);
    }

    public static String getCachedNotificationMessage(final Context context) {
        return getUserPrefs(context).getString("cached_notification_message", null);
    }

    public static long getCachedNotificationTimestamp(final Context context) {
        return getUserPrefs(context).getLong("cached_notification_timestamp", 0);
    }

    public static String getCachedNotificationTitle(final Context context) {
        return getUserPrefs(context).getString("cached_notification_title", null);
    }

    /**
     * Missing availability flags read as false. A type without a shared-pref constant is reported
     * and also reads as false, which makes getAllChartsAvailable fail for it.
     */
    public static boolean getChartAvailableByType(final Context context, final ChartActivityType type) {
        final SharedPreferences userPrefs = getUserPrefs(context);
        if (type.getSharedPrefConstant() != null) {
            return userPrefs.getBoolean(type.getSharedPrefConstant(), false);
        } else {
            Crashlytics.getInstance().core.logException(new IllegalArgumentException("Invalid chart type" + ':' +
                    type));
            return false;
        }
    }

    public static int getChrChartsAgeGroup(final SharedPreferences preferences) {
        return preferences.getInt("webcharts_chr_age_group", 0);
    }

    /**
     * Increments and returns a per-key counter that restarts at 1 on a new day. Example: three
     * calls on the same day return 1, 2, 3, and the first call on the next day returns 1. A single
     * "DailyCountKey" day marker is shared by every key.
     */
    public static int getDailyCount(final Context context, final String key) {
        int dailyCount;
        final SharedPreferences      userPrefs = getUserPrefs(context);
        final SharedPreferences.Editor editor    = userPrefs.edit();
        // The -1 default never equals a DAY_OF_YEAR value (1..366), so the first call ever takes
        // the reset branch.
        final int                    countDay  = userPrefs.getInt("DailyCountKey", -1);
        final int                    today     = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        if (countDay == today) {
            dailyCount = userPrefs.getInt(key, 0);
            ++dailyCount;
        }
        else {
            dailyCount = 1;
            editor.putInt("DailyCountKey", today);
        }

        editor.putInt(key, dailyCount).apply();
        return dailyCount;
    }

    /**
     * Returns the device info stored as JSON in the user preferences
     * @return the stored device info, or null if there are no user preferences
     */
    public static DeviceInfo getDeviceInfo(final Context context) {
        final SharedPreferences preferences = getUserPrefs(context);

        // getUserPrefs returns null only for a null context.
        if (preferences == null) {
            return null;
        }

        final Gson gson = new Gson();
        final String deviceInfosJson = preferences.getString("device_info", "");
        return gson.fromJson(deviceInfosJson, DeviceInfo.class);
    }

    /**
     * Holds the string form of the JSONArray written by setDisabledJournalReminderCategories, or
     * null if never set.
     */
    public static String getDisabledJournalReminderCategories(final Context context) {
        return getUserPrefs(context).getString("journal_reminder_category_disabled", null);
    }

    public static boolean getDontShowUpdate(final Context context) {
        return getUserPrefs(context).getBoolean("dont_show_update", false);
    }

    public static String getEntitlementAcknowledgedTransactionId(final Context context) {
        return getUserPrefs(context).getString("tracker_entitlement_acknowledge_transaction_id", null);
    }

    /**
     * The stored key is the given key plus "_etag". setEtag takes its arguments as (preferences,
     * etag, key), in a different order from this method.
     */
    public static String getEtag(SharedPreferences preferences, String key) {
        return preferences.getString(key + "_etag", "");
    }

    public static String getFcmPushToken(final Context context) {
        return getUserPrefs(context).getString("fcm_push_token", "");
    }

    public static int getFitEarningsCurrentYearData(final Context context) {
        return getUserPrefs(context).getInt("fit_earnings_current_month_data", -1);
    }

    public static int getFitEarningsLastMonthData(final Context context) {
        return getUserPrefs(context).getInt("fit_earnings_last_month_data", -1);
    }

    public static String getFitParameters(final Context context) {
        return getUserPrefs(context).getString("fit_parameters", null);
    }

    public static boolean getForceUpdate(final Context context) {
        return getUserPrefs(context).getBoolean("force_update", false);
    }

    public static boolean getForegroundService(final Context context) {
        return getUserPrefs(context).getBoolean("foreground_service", false);
    }

    public static boolean getGeneratingReport(final Context context) {
        return getUserPrefs(context).getBoolean("generating_report", false);
    }

    public static boolean getHasReportOnService(final Context context) {
        return getUserPrefs(context).getBoolean("has_report_on_service", false);
    }

    public static long getHeartRateLastUpdated(final SharedPreferences preferences) {
        return preferences.getLong("heart_rate_last_updated", 0L);
    }

    /**
     * Falls back to the tag of the default home fragment type when no tag is stored.
     */
    public static String getHomeFragmentTag(final SharedPreferences preferences) {
        return preferences.getString(PREF_HOME_TAG, BriratecMainActivity.FragmentType.getDefaultHomeType().getTag());
    }

    /**
     * The key is "journal_best_streak" joined to the journal key with no separator. -1 means no
     * streak stored.
     */
    public static int getJournalBestStreak(final Context context, final JournalType journalType) {
        return getUserPrefs(context).getInt("journal_best_streak" + journalType.getKey(), -1);
    }

    /**
     * Same key scheme as the best streak; -1 means no streak stored.
     */
    public static int getJournalCurrentStreak(final Context context, final JournalType journalType) {
        return getUserPrefs(context).getInt("journal_current_streak" + journalType.getKey(), -1);
    }

    public static String getLast500DailyStepsDate(final SharedPreferences preferences) {
        return preferences.getString("last500DailyStepsDate", "");
    }

    /**
     * Pull the last known app version out of the shared preferences.  This version is used
     * in order to determine whether the app has been updated.
     * @param preferences container for all the shared preferences for this user
     * @return the last app version stored
     */
    public static String getLastAppVersion(final SharedPreferences preferences, String defaultValue) {
        final String currentVersion = preferences.getString("last_app_version", null);

        if (currentVersion == null) {
            updateLastAppVersion(preferences, defaultValue);

        } else {
            defaultValue = currentVersion;
        }

        return defaultValue;
    }

    /**
     * Returns the last firmware version stored in shared preferences
     * @param preferences container for all the shared preferences for this user
     * @return last firmware version
     */
    public static String getLastFirmwareVersion(final SharedPreferences preferences, String defaultValue) {
        final String currentVersion = preferences.getString("last_firmware_version", null);
        if (currentVersion == null) {
            updateLastFirmwareVersion(preferences, defaultValue);
        } else {
            defaultValue = currentVersion;
        }

        return defaultValue;
    }

    public static long getLastReportEnd(final Context context) {
        return getUserPrefs(context).getLong("last_report_end", -1L);
    }

    public static long getLastReportStart(final Context context) {
        return getUserPrefs(context).getLong("last_report_start", -1L);
    }

    public static long getLastSync(final Context context) {
        return getUserPrefs(context).getLong("last_sync", 0);
    }

    /**
     * Uses its own key and a -1 sentinel, unlike getLastSync, which defaults to 0.
     */
    public static long getLastSyncTime(final Context context) {
        return getUserPrefs(context).getLong("last_sync_time", -1L);
    }

    public static int getMedianHeartRateValue(final SharedPreferences preferences) {
        return preferences.getInt("median_heart_rate", 0);
    }

    public static boolean getNewAppInstalled(final Context context) {
        return getUserPrefs(context).getBoolean("new_app_installed", false);
    }

    /**
     * Produces {"notification_settings": {key: boolean, ...}}, the shape
     * saveNotificationSettingsFromJSON reads back. If a put fails, the string holds whatever was
     * added before the failure, at least "{}".
     */
    public static String getNotificationSettingsJSON(final Context context) {
        final SharedPreferences userPrefs = getUserPrefs(context);
        final JSONObject jsonParent = new JSONObject();
        final JSONObject jsonNotification = new JSONObject();

        String[] notificationPrefKeys = {
                "incoming_calls_on",
                "text_messages_on",
                "meetings_on",
                "weather_alerts_on"};

        try {
            for (String key : notificationPrefKeys) {
                jsonNotification.put(key, getTouchSetting(context, key));
            }
            jsonParent.put("notification_settings", jsonNotification);
        } catch (JSONException e) {
            Crashlytics.getInstance().core.logException(e);
        }
        return jsonParent.toString();
    }

    public static boolean getReportDownloading(final Context context) {
        return getUserPrefs(context).getBoolean("downloading_report", false);
    }

    public static String getReportPdfId(final Context context) {
        return getUserPrefs(context).getString("pdf_id_key", null);
    }

    public static boolean getShowTrackerEntitled(final Context context) {
        return getUserPrefs(context).getBoolean("show_tracker_entitled", false);
    }

    public static int getSleepMinutes(final SharedPreferences preferences) {
        return preferences.getInt("sleep_minutes", 0);
    }

    /**
     * -1 means no sleep start is recorded; eraseSleepStartTime brings this back.
     */
    public static long getSleepStartTime(final SharedPreferences preferences) {
        return preferences.getLong("sleep_start", -1);
    }

    public static String getSleepTypeMinutes(final SharedPreferences preferences) {
        return preferences.getString("sleep_type_minutes", "[0, 0, 0]");
    }

    /**
     * Loop through the json string pulled from shared prefs and convert each string to a tile type.
     * @param preferences The preferences to get the tiles config from.
     * @return List of tiles in the order from the preferences, or an empty list in case of invalid prefs.
     */
    public static List<TileSaveType> getTileConfiguration(final SharedPreferences preferences) {
        final List<TileSaveType> tiles = new ArrayList<>();
        try {
            // read the JSONArray from shared prefs
            final JSONArray configuration = new JSONArray(preferences.getString("tiles_configuration", ""));

            // loop through the array and convert back to DraggableTileView.TileSaveType
            for (int location = 0; location < configuration.length(); location++) {
                final TileSaveType conversion = TileSaveType.getTileSaveTypeFromName(configuration.getString(location));

                if (conversion != null) {
                    tiles.add(conversion);
                }
            }
        } catch (JSONException e) {
            // shared prefs were empty or invalid
            Log.e(TAG, e.getMessage());
            Crashlytics.getInstance().core.logException(e);
        }

        return tiles;
    }

    /**
     * The key is used as given; a missing key reads as not tracked, and setTileStateTracked only
     * ever writes true.
     */
    public static boolean getTileStateTracked(final Context context, final String key) {
        final SharedPreferences userPrefs = getUserPrefs(context);
        return userPrefs.getBoolean(key, false);
    }

    /**
     * A value stored for the key always wins. Only when nothing is stored does the default apply:
     * true if every permission the key needs is granted, or if it needs none (null), otherwise
     * false.
     */
    public static boolean getTouchSetting(final Context context, final String key) {
        String[] permissions = SharedPrefsConstants.getPermissionsForSwitch(key);
        boolean isPermissionGranted = true;

        if (permissions != null) {
            for (String permission : permissions) {
                final int permitted = context.checkCallingOrSelfPermission(permission);
                if (permitted != PackageManager.PERMISSION_GRANTED) {
                    isPermissionGranted = false;
                }
            }
        }

        // If the permission has been granted then default to true
        final SharedPreferences userPrefs = getUserPrefs(context);
        return userPrefs.getBoolean(key, isPermissionGranted);
    }

    /**
     * Entitlement defaults to true when nothing has been stored.
     */
    public static boolean getTrackerEntitled(final Context context) {
        return getUserPrefs(context).getBoolean("tracker_entitled", true);
    }

    /**
     * This returns the shared preferences container used by the activity.  The shared preferences
     * can be updated with the basic get and set methods.
     *
     * @return the shared preferences container
     */
    public static SharedPreferences getUserPrefs(final Context context) {
        // Methods that chain .getX() or .edit() on this result need a non-null context.
        if (context == null) {
            return null;
        }

        return context.getSharedPreferences("user", Context.MODE_PRIVATE);
    }

    /**
     * This is how shared preferences are used to determine whether 'you did this many more steps'
     * alerts are brought up.
     *
     * @param preferences the container for all the shared preferences for this user
     * @param steps       the step value from the current activity data data pulled from the Wearable
     * @return the number of steps since this feature was activated
     */
    public static int getWeatherStepDelta(final SharedPreferences preferences, final int steps) {
        final int   startingSteps = preferences.getInt("weather_start_step_count", 0);

        return steps - startingSteps;
    }

    /**
     * This pulls yesterday's activity data from the shared preferences storage and converts
     * the json values into an ActivityData object.
     *
     * @param context the context from which to get a preferences object
     * @return the Activity Data object with the values from yesterday and null if they activity wasn't stored
     */
    public static ActivityData getYesterdayData(final Context context) {
        ActivityData yesterdayActivityData;
        final String jsonString = getUserPrefs(context).getString("yesterday_activity", null);

        if (null == jsonString) {
            yesterdayActivityData = null;
        } else {
            // Create the activity data and fill it with yesterday's stored json values
            yesterdayActivityData = getActivityData(jsonString);
        }

        return yesterdayActivityData;
    }

    public static int getYesterdaySleepMinutes(final Context context) {
        return getUserPrefs(context).getInt("yesterday_sleep_minutes", 0);
    }

    /**
     * Returns whether or not a user has seen the tutorial on the app. This is used to make sure
     * the app doesn't bring up the tutorial every time.
     */
    public static boolean hasSeenTutorial(final Context context) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean("has_seen_tutorial", false);
    }

    public static boolean isJournalingEnabled(final Context context) {
        return getUserPrefs(context).getBoolean("journaling_enabled", false);
    }

    /**
     * Tiles count as expanded until explicitly collapsed. The key is used as given, so it shares a
     * namespace with every other key in the file.
     */
    public static boolean isTileExpanded(final SharedPreferences preferences, final String key) {
        return preferences.getBoolean(key, true);
    }

    public static String loadFeatures(final Context context) {
        return getUserPrefs(context).getString("features", null);
    }

    /**
     * Defaults to true, so the slides show until setAspirationalSlidesSeen writes false.
     */
    public static boolean needsShowAspirationalSlides(final Context context) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean(SHOW_ASPIRATIONAL_SLIDES, true);
    }

    public static boolean needsSync(final SharedPreferences preferences) {
        return preferences.getBoolean("needs_sync", false);
    }

    /**
     * Writes name() of each tile, so renaming a TileSaveType constant orphans entries saved under
     * the old name when they are read back.
     */
    public static void putTileConfiguration(final SharedPreferences preferences, final List<TileSaveType> configuration) {
        final JSONArray stringArray = new JSONArray();

        for (TileSaveType tile : configuration) {
            stringArray.put(tile.name());
        }

        putTileConfiguration(preferences, stringArray);
    }

    public static void putTileConfiguration(final SharedPreferences preferences, final JSONArray jsonArray) {
        // update the configuration in shared preferences
        preferences.edit().putString("tiles_configuration", jsonArray.toString()).apply();
    }

    public static void reached500DailySteps(final SharedPreferences preferences, final String currentDate) {

        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString("last500DailyStepsDate", currentDate);
        editor.apply();
    }

    /**
     * This is how the shared preferences are reset to prepare for tracking whether 'you did this many more steps'
     * alerts are brought up.
     *
     * @param preferences the container for all the shared preferences for this user
     * @param steps       the step value from the current activity data data pulled from the Wearable
     */
    public static void resetWeatherAlertValues(final SharedPreferences preferences, final int steps) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("check_weather_steps", true);
        editor.putInt("weather_start_step_count", steps);
        editor.putBoolean("weather_alert_sent", false);
        editor.apply();
    }

    public static void saveAppLinkSettings(final Context context, final String appList) {
        getUserPrefs(context).edit().putString("linked_app_settings", appList).apply();
    }

    public static void saveDeviceInfo(final Context context, final DeviceInfo deviceInfo) {
        final Gson gson = new Gson();
        getUserPrefs(context).edit().putString("device_info", gson.toJson(deviceInfo)).apply();
    }

    public static void saveFeatures(final Context context, final String featureJson) {
        getUserPrefs(context).edit().putString("features", featureJson).apply();
    }

    /**
     * Save sharedPref values from received JSON notification settings. This method uses the most
     * restrictive setting for each notification. If either the previously saved local setting or
     * the setting recently received are set to false, then that permission will be turned off.
     * In all cases, if the app does NOT have system permission for any of these touch/call
     * filters, then that filter will be disabled. If the app does NOT have system permissions for
     * READ_CONTACTS, then the incoming calls filter will be disabled.
     *
     * @param context the context from which to get the user preferences
     * @param JSONString json object received recently for requested notification settings
     */
    public static void saveNotificationSettingsFromJSON(final Context context, final String JSONString) {
        SharedPreferences userPrefs = SharedPreferencesUtil.getUserPrefs(context);
        JSONObject jsonNotification = null;
        try {
            // Unparseable input, or input without a "notification_settings" object, is logged and
            // leaves every stored setting unchanged.
            jsonNotification = new JSONObject(JSONString).getJSONObject("notification_settings");
        } catch (JSONException exception) {
            Crashlytics.getInstance().core.logException(exception);
        }

        if (jsonNotification != null) {
            // Use the following map to determine which JSON filters to pull then check with
            // the appropriate sharedPref key (same as preference key) and then set the appropriate
            // notification permission in Android.
            HashMap<String, String> settingsMap = new HashMap<>();
            settingsMap.put("incoming_calls_on", Manifest.permission.READ_PHONE_STATE);
            settingsMap.put("text_messages_on", Manifest.permission.READ_SMS);
            settingsMap.put("meetings_on", Manifest.permission.READ_CALENDAR);
            settingsMap.put("weather_alerts_on", Manifest.permission.ACCESS_COARSE_LOCATION);

            try {
                // Each key must match a key written by getNotificationSettingsJSON and read by
                // getTouchSetting, or the stored setting and the exchanged JSON drift apart.
                for (String key : settingsMap.keySet()) {
                    boolean isTurnedOn;
                    final int permitted = context.checkCallingOrSelfPermission(settingsMap.get(key));

                    // if the system permission isn't granted for this setting, then set it to off regardless
                    if (permitted == PackageManager.PERMISSION_GRANTED) {
                        isTurnedOn = true;
                    } else {
                        isTurnedOn = false;
                    }

                    // Determine whether the setting has already been stored locally.
                    // If so, it is combined with the received setting; otherwise the received setting is used.
                    // Either way it is combined with the system permission check above, so the
                    // setting is only on if both allow it.
                    if (userPrefs.contains(key)) {
                        // A value already stored for this key is combined with the received one,
                        // which counts as on when absent; getTouchSetting's default is not used here because
                        // contains() was just checked.
                        isTurnedOn &= getTouchSetting(context, key) && jsonNotification.optBoolean(key, true);
                    } else {
                        // A key missing from the received object makes getBoolean throw, which
                        // ends the whole loop. Keys not yet reached keep their old values, and
                        // HashMap iteration order decides which keys those are.
                        isTurnedOn &= jsonNotification.getBoolean(key);
                    }

                    // Incoming-call filtering needs both READ_PHONE_STATE from the map and
                    // READ_CONTACTS, so it is stored as on only when both are granted.
                    if (key.equals("incoming_calls_on")) {
                        // Special case for incoming call filters: must have READ_CONTACTS to
                        // identify incoming calls, so that must be added to the permission check
                        final int contactsCheck = context.checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS);
                        isTurnedOn &= contactsCheck == PackageManager.PERMISSION_GRANTED;
                    }

                    SharedPreferencesUtil.setTouchSetting(userPrefs, key, isTurnedOn);
                }

            } catch (JSONException exception) {
                Crashlytics.getInstance().core.logException(exception);
            }
        }
    }

    /**
     * Save the peripheral activity totals so that we can compare change over time.
     * @param preferences Shared preferences in which the saved data will live
     * @param perpheralActivity JSON object containing the peripheral activity data
     */
    public static void savePeripheralActivityTotals(final SharedPreferences preferences, final JSONObject perpheralActivity) {
        preferences.edit().putString("peripheral_activity_totals", perpheralActivity.toString()).apply();
    }

    public static void saveYesterdayData(final Context context, final String activityData) {
        getUserPrefs(context).edit().putString("yesterday_activity", activityData).apply();
    }

    public static void setAspirationalSlidesSeen(final Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(
                SHOW_ASPIRATIONAL_SLIDES, false).apply();
    }

    public static void setBatteryLevelReminderTime(final SharedPreferences preferences, final long timestamp) {
        preferences.edit().putLong("battery_level_reminder_time", timestamp).apply();
    }

    /**
     * Each field is applied through its own editor, so the three values are not written as one
     * edit.
     */
    public static void setCachedNotification(final Context context, final String title, final String message, final long timestamp) {
        final SharedPreferences userPrefs = getUserPrefs(context);
        userPrefs.edit().putString("cached_notification_title", title).apply();
        userPrefs.edit().putString("cached_notification_message", message).apply();
        userPrefs.edit().putLong("cached_notification_timestamp", timestamp).apply();
    }

    public static void setChartAvailableByType(final Context context, final ChartActivityType type, final boolean isAvailable) {
        SharedPreferences userPrefs = getUserPrefs(context);
        if (type.getSharedPrefConstant() != null) {
            userPrefs.edit().putBoolean(type.getSharedPrefConstant(), isAvailable).apply();
        } else {
            Crashlytics.getInstance().core.logException(new IllegalArgumentException("Invalid chart type" + ':' +
                    type));
        }
    }

    public static void setChrChartsAgeGroup(final SharedPreferences preferences, final int ageGroup) {
        preferences.edit().putInt("webcharts_chr_age_group", ageGroup).apply();
    }

    public static void setDisabledJournalReminderCategories(final Context context, final JSONArray disabledCategories) {
        getUserPrefs(context).edit().putString("journal_reminder_category_disabled", disabledCategories.toString()).apply();
    }

    public static void setDontShowUpdate(final Context context, final boolean value) {
        Log.v(TAG, "setting dontShowUpdate to " + value);
        getUserPrefs(context).edit().putBoolean("dont_show_update", value).apply();
    }

    public static void setEntitlementAcknowledgedTransactionId(final Context context, final String transactionId) {
        getUserPrefs(context).edit().putString("tracker_entitlement_acknowledge_transaction_id", transactionId).apply();
    }

    /**
     * Entitlement is written before the transaction id, in two separate edits.
     */
    public static void setEntitlementTransactionIdAndEntitled(final Context context, final String transactionId, final boolean entitled) {
        setTrackerEntitled(context, entitled);
        setEntitlementAcknowledgedTransactionId(context, transactionId);
    }

    public static void setEtag(SharedPreferences preferences, String etag, String key) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key + "_etag", etag);
        editor.apply();
    }

    public static void setFcmPushToken(final Context context, final String pushToken) {
        getUserPrefs(context).edit().putString("fcm_push_token", pushToken).apply();
    }

    public static void setFitEarningsCurrentYearData(final Context context, final int data) {
        getUserPrefs(context).edit().putInt("fit_earnings_current_month_data", data).apply();
    }

    public static void setFitEarningsLastMonthData(final Context context, final int data) {
        getUserPrefs(context).edit().putInt("fit_earnings_last_month_data", data).apply();
    }

    public static void setFitParameters(final Context context, final String featureJson) {
        getUserPrefs(context).edit().putString("fit_parameters", featureJson).apply();
    }

    public static void setForceUpdate(final Context context, final boolean value) {
        getUserPrefs(context).edit().putBoolean("force_update", value).apply();
    }

    public static void setForegroundService(final Context context, final boolean value) {
        getUserPrefs(context).edit().putBoolean("foreground_service", value).apply();
    }

    public static void setGeneratingReport(final Context context, final boolean value) {
        getUserPrefs(context).edit().putBoolean("generating_report", value).apply();
    }

    public static void setHasReportOnService(final Context context, final boolean value) {
        getUserPrefs(context).edit().putBoolean("has_report_on_service", value).apply();
    }

    /**
     * Shorthand for setHasSeenTutorial(context, true).
     */
    public static void setHasSeenTutorial(final Context context) {
        setHasSeenTutorial(context, true);
    }

    /**
     * Method to set if a user has seen the tutorial.
     *
     * @param context Context.
     * @param hasSeenTutorial True if a user has seen the tutorial or else false.
     */
    public static void setHasSeenTutorial(final Context context, final boolean hasSeenTutorial) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putBoolean("has_seen_tutorial", hasSeenTutorial).apply();
    }

    public static void setHeartRateLastUpdated(final SharedPreferences preferences, final long heartRateLastUpdated) {
        preferences.edit().putLong("heart_rate_last_updated", heartRateLastUpdated).apply();
    }

    public static void setHomeFragmentTag(final SharedPreferences preferences, final String tag) {
        preferences.edit().putString(PREF_HOME_TAG, tag).apply();
    }

    public static void setIsTileExpanded(final SharedPreferences preferences, final String featureName, final boolean isExpanded) {
        preferences.edit().putBoolean(featureName, isExpanded).apply();
    }

    public static void setJournalBestStreak(final Context context, final JournalType journalType, final int value) {
        getUserPrefs(context).edit().putInt("journal_best_streak" + journalType.getKey(), value).apply();
    }

    public static void setJournalCurrentStreak(final Context context, final JournalType journalType, final int value) {
        getUserPrefs(context).edit().putInt("journal_current_streak" + journalType.getKey(), value).apply();
    }

    public static void setJournalingEnabled(final Context context, final boolean status) {
        getUserPrefs(context).edit().putBoolean("journaling_enabled", status).apply();
    }

    public static void setLastReportEnd(final Context context, final long value) {
        getUserPrefs(context).edit().putLong("last_report_end", value).apply();
    }

    public static void setLastReportStart(final Context context, final long value) {
        getUserPrefs(context).edit().putLong("last_report_start", value).apply();
    }

    public static void setLastSync(final Context context, final long lastSync) {
        getUserPrefs(context).edit().putLong("last_sync", lastSync).apply();
    }

    public static void setLastSyncTime(final Context context, final long value) {
        getUserPrefs(context).edit().putLong("last_sync_time", value).apply();
    }

    public static void setMedianHeartRateValue(final SharedPreferences preferences, final int medianHeartRate) {
        preferences.edit().putInt("median_heart_rate", medianHeartRate).apply();
    }

    /**
     * This is for setting the app as needs sync with the wearable.  This will tell the
     * communication thread to update with the latest data.
     *
     * @param preferences the container for all the shared preferences for this user
     */
    public static void setNeedsSync(final SharedPreferences preferences) {
        preferences.edit().putBoolean("needs_sync", true).apply();
    }

    public static void setNeedsSync(final SharedPreferences preferences, final boolean needsSync) {
        preferences.edit().putBoolean("needs_sync", needsSync).apply();
    }

    public static void setNewAppInstalled(final Context context, final boolean value) {
        getUserPrefs(context).edit().putBoolean("new_app_installed", value).apply();
    }

    public static void setReportDownloading(final Context context, final boolean value) {
        getUserPrefs(context).edit().putBoolean("downloading_report", value).apply();
    }

    public static void setReportPdfId(final Context context, final String value) {
        getUserPrefs(context).edit().putString("pdf_id_key", value).apply();
    }

    public static void setShowTrackerEntitled(final Context context, final boolean value) {
        getUserPrefs(context).edit().putBoolean("show_tracker_entitled", value).apply();
    }

    public static void setSleepMinutes(final SharedPreferences preferences, final int minutes) {
        preferences.edit().putInt("sleep_minutes", minutes).apply();
    }

    public static void setSleepStartTime(final SharedPreferences preferences, final long startTime) {
        preferences.edit().putLong("sleep_start", startTime).apply();
    }

    /**
     * Requires at least three elements; any beyond the third are not stored, and fewer throw
     * ArrayIndexOutOfBoundsException. The result has the same three-element form as
     * getSleepTypeMinutes' "[0, 0, 0]" default.
     */
    public static void setSleepTypeMinutes(final SharedPreferences preferences, final int[] minutes) throws JSONException {
        final JSONArray jsonArray = new JSONArray();
        if (minutes != null) {
            jsonArray.put(0, minutes[0]);
            jsonArray.put(1, minutes[1]);
            jsonArray.put(2, minutes[2]);
        } else {
            // Null is rejected before anything is written, so the previously stored minutes
            // remain.
            throw new JSONException("Tried to set sleep minutes but array is null.");
        }
        preferences.edit().putString("sleep_type_minutes", jsonArray.toString()).apply();
    }

    public static void setTileStateTracked(final Context context, final String featureName) {
        final SharedPreferences userPrefs = getUserPrefs(context);
        userPrefs.edit().putBoolean(featureName, true).apply();
    }

    public static void setTouchSetting(final SharedPreferences preferences, final String name, final boolean value) {
        preferences.edit().putBoolean(name, value).apply();
    }

    public static void setTrackerEntitled(final Context context, final boolean value) {
        getUserPrefs(context).edit().putBoolean("tracker_entitled", value).apply();
    }

    public static void setYesterdaySleepMinutes(final Context context, final int minutes) {
        getUserPrefs(context).edit().putInt("yesterday_sleep_minutes", minutes).apply();
    }

    /**
     * Store the last version info as the one supplied.  This is for saving whether an update was
     * supplied or not for this application version.
     * @param preferences shared preferences for this user
     * @param versionName version to store as the last
     */
    public static void updateLastAppVersion(final SharedPreferences preferences, final String versionName) {
        preferences.edit().putString("last_app_version", versionName).apply();
    }

    /**
     * Update the last firmware version stored in shared preferences
     * @param preferences container for all the shared preferences for this user
     * @param version version supplied by the application to store as last firmware version
     */
    public static void updateLastFirmwareVersion(final SharedPreferences preferences, final String version) {
        preferences.edit().putString("last_firmware_version", version).apply();
    }
}
