package com.briratec.app.services;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.briratec.app.android.DependencyInjector;
import com.briratec.app.android.UserPersister;
import com.briratec.app.android.alarm.Alarm;
import com.briratec.app.android.alarm.AlarmUtil;
import com.briratec.app.android.datastructures.Messages;
import com.briratec.app.android.features.settings.BabySettingsListener;
import com.briratec.app.android.receivers.ExtendedResultReceiver;
import com.briratec.app.android.receivers.FitReceiver;
import com.briratec.app.android.receivers.HeartRateReceiver;
import com.briratec.app.android.weather.WeatherAlert;
import com.briratec.app.android.weather.WeatherAlertBuilder;
import com.briratec.app.api.APIAccessUtil;
import com.briratec.app.api.FitEarningsRetriever;
import com.briratec.app.api.FitParametersRetriever;
import com.briratec.app.api.HeartRateRetriever;
import com.briratec.app.manager.UpdateManager;
import com.briratec.app.model.Energy;
import com.briratec.app.offload.FileOffloader;
import com.briratec.app.util.EnabledFeaturesUtil;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.app.util.StreamingActivityUtil;
import com.briratec.app.util.WeightsAndMeasuresUtil;
import com.briratec.proto.scmp.NewDataAvailableMessage;
import com.briratec.rest.ActivityData;
import com.briratec.rest.AppUrl;
import com.briratec.rest.BaseRestService;
import com.briratec.rest.Goal;
import com.briratec.rest.IntentParams;
import com.briratec.rest.Motion;
import com.briratec.rest.BriratecRestService;
import com.briratec.rest.User;
import com.briratec.rest.data.ChildUser;
import com.briratec.sdk.Peripheral;
import com.briratec.sdk.PeripheralDelegate;
import com.briratec.sdk.BriratecBluetoothManager;
import com.briratec.sdk.BriratecUserProfile;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Long-running service that links the tracker over Bluetooth, the REST calls and the UI. Results
 * go back to the UI as Message objects whose obj is a Messages constant and whose payload is in
 * the data Bundle.
 */
public class BackgroundService extends Service implements
        PeripheralDelegate, HeartRateReceiver, DependencyInjector, FitReceiver,
        BabySettingsListener, FileOffloader.FileOffloadListener {

    private User user;

    private boolean requestingWeather = false;

    private FitParametersRetriever fitParametersRetriever;

    private FitEarningsRetriever fitEarningsRetriever;
    private HeartRateRetriever heartrateRetriever;

    /**
     * Both lists are set back to null by sendAlarmsSyncResult once a sync finishes, whatever its
     * outcome.
     */
    private List<Alarm> alarmsSyncing;
    private List<Alarm> alarmsSent;

    private Runnable onDisconnectFunc;

    private Handler mHandler;

    private ArrayList<Goal> currentGoals;

    private final Handler goalHandler = new Handler();

    private SharedPreferences mPrefs;

    private Bundle activityDataBundle;

    /**
     * Zero means no activity update has been recorded yet. Readers then fall back to the last sync
     * time stored in preferences.
     */
    private long lastActivityUpdated = 0L;

    private Criteria locationCriteria = null;

    private BriratecBluetoothManager briratecBluetoothManager = null;

    private boolean connected;


    /**
     * Despite the name, this is posted to mHandler rather than started as a thread. So run() and
     * the location callbacks execute on mHandler's looper.
     */
    private class LocationThread extends Thread implements LocationListener {

        @Override
        public void run() {
            try {
                Log.i("BackgroundService", "requesting location for weather alert");
                // Asks for a single fix, so the listener receives at most one onLocationChanged
                // and no more updates after it. A missing location permission surfaces here as
                // SecurityException, and no forecast is requested.
                locationManager.requestSingleUpdate(locationCriteria, this, Looper.myLooper());
            } catch (SecurityException e) {
                Log.e("BackgroundService", "cannot get weather alert - location services off");
            }
        }

        @Override
        public void onLocationChanged(Location location) {
            Log.i("BackgroundService", String.format("location received, %.3f, %.3f", location.getLatitude(), location.getLongitude()));
            requestForecast(location.getLatitude(), location.getLongitude());
        }

        @Override
        public void onProviderDisabled(String provider) {}

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    }

    private void persistGoals() {
        Message message = Message.obtain();
        Bundle bundle = new Bundle();

        // Steps and stairs go out as longs and the rest as doubles. All six getGoal results are
        // unboxed, so each must be non-null.
        bundle.putLong("tile_goal_steps", user.getGoal(Goal.Category.STEP).longValue());
        bundle.putDouble("tile_goal_calories", user.getGoal(Goal.Category.CALORIE));
        bundle.putDouble("tile_goal_distance", user.getGoal(Goal.Category.DISTANCE));
        bundle.putDouble("tile_goal_time", user.getGoal(Goal.Category.ACTIVITY_MINUTES));
        bundle.putDouble("tile_goal_sleep", user.getGoal(Goal.Category.SLEEP));
        bundle.putLong("tile_goal_stairs", user.getGoal(Goal.Category.STAIR).longValue());

        message.obj = Messages.PERSIST_GOALS;
        message.setData(bundle);
        sendMessage(message);
    }


    private void postActivityData(final ActivityData data, Energy energy) {
        ExtendedResultReceiver activityDataResultReceiver = new ExtendedResultReceiver(mHandler, this) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle resultData) {
                switch (resultCode) {
                    case 200:
                        Log.v("BackgroundService", "ActivityData post successful");
                        // Stats are refreshed only after the server accepts the data.
                        getUpdatedStats();
                        break;
                    default:
                        Log.e("BackgroundService", "ActivityData post failed with error code " + resultCode + " and response body " + BriratecRestService.getResponseStringFromBundle(resultData));
                }
            }
        };

        try {
            // If building the JSON throws, nothing is posted and nothing is logged as sent.
            JSONObject jobj = StreamingActivityUtil.makeStreamingDataJson(data, energy);

            APIAccessUtil.sendActivityDataUpdate(this, user, activityDataResultReceiver, jobj);
            // This logs the payload right after the request is handed off, before any result is
            // known.
            logActivityData(jobj.toString());
        } catch (JSONException e) {
            Log.e("BackgroundService", "problem sending activity data " + e.getMessage(), e);
            Crashlytics.getInstance().core.logException(e);
        }
    }

    private void postGeneralNotificationSettingsRequest(String request) {
        Log.i("BackgroundService", request);
        ExtendedResultReceiver generalNotificationResultReceiver = new ExtendedResultReceiver(mHandler, this) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle resultData) {
                switch (resultCode) {
                    case 200:
                        String response = BriratecRestService.getResponseStringFromBundle(resultData);
                        Log.i("BackgroundService", "posted general notification settings");
                        Log.i("BackgroundService", response);
                        break;
                    default:
                        Log.e("BackgroundService", "error posting general notification settings, resultCode: " + resultCode);
                }
            }
        };
        APIAccessUtil.postGeneralNotificationSettingsRequest(this, user, generalNotificationResultReceiver, request);
    }

    private void prepareFirmwareUpdate(boolean forced) {
        Log.d("BackgroundService", "Firmware update file available, checking preconditions");

        sendFirmwareUpdateReadyNotification(forced);
    }

    /**
     * pull sleep and heartRate data after a delay of one hour
     */
    private void pullData() {
        // Each call schedules its own delayed run. Calling this twice queues two reloads.
        mHandler.postDelayed(() -> {
            APIAccessUtil.loadTodaySleepData(BackgroundService.this, user, mPrefs);
            if (EnabledFeaturesUtil.Feature.HEART_RATE.isEnabled()) {
                new HeartRateRetriever(BackgroundService.this).loadTodayHeartRateData(BackgroundService.this, user, mPrefs);
            }

            getUpdatedStats();
            if (EnabledFeaturesUtil.Feature.hasAnyJournal()) {
                Message msg = Message.obtain();
                msg = Message.obtain();

                Bundle bundle = new Bundle();
                bundle.putSerializable("new_data_type", NewDataAvailableMessage.DataType.JOURNAL);
                msg.obj = Messages.NEW_DATA;
                msg.setData(bundle);
                sendMessage(msg);
            }

            Message tileMessage = Message.obtain();
            tileMessage.obj = Messages.DATA_CHANGED;
            sendMessage(tileMessage);
        }, 3600000);

    }

    private void removeGoal(Goal goal) {
        // Callbacks are removed only if no other goal still has seconds remaining. Goals with
        // nothing left are dropped from the list along the way. A null or empty list leaves the
        // update callbacks untouched.
        Boolean shouldRemoveUpdateCallbacks = true;

        if (currentGoals != null && currentGoals.size() > 0) {
            for (int i = 0; i < currentGoals.size(); i++) {
                Goal activeGoal = currentGoals.get(i);
                if (activeGoal.getGoalId() == goal.getGoalId()) {
                    currentGoals.remove(activeGoal);
                } else if (activeGoal.getSecRemaining() > 0) {
                    shouldRemoveUpdateCallbacks = false;
                } else {
                    currentGoals.remove(activeGoal);
                }
            }

            if (shouldRemoveUpdateCallbacks) {
                goalHandler.removeCallbacks(mUpdate);
            }
        }
    }


    private void requestForecast(final double lat, final double lon) {
        ExtendedResultReceiver forecastResultReceiver = new ExtendedResultReceiver(mHandler, this) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle resultData) {
                switch (resultCode) {
                    case 200:
                        try {
                            String response = BriratecRestService.getResponseStringFromBundle(resultData);
                            JSONObject json = new JSONObject(response);
                            WeatherAlert weatherAlert = WeatherAlertBuilder.build(json, user.getProfile().getDisplayUnits());
                            sendWeatherNotification(weatherAlert.toString(getResources()));
                            // requestingWeather is cleared only after a forecast parses and the
                            // notification is sent. On a JSON error or a non-200 result it stays
                            // set and tryWeatherAgain() is called.
                            requestingWeather = false;
                        } catch (JSONException e) {
                            Crashlytics.getInstance().core.logException(e);
                            tryWeatherAgain();
                        }
                        break;
                    default:
                        Log.e("BackgroundService", "Weather Underground error, result: " + resultCode);
                        tryWeatherAgain();
                }
            }
        };

        List<String> urlParts = new ArrayList<>();
        urlParts.add("api");
        urlParts.add("YOUR_WEATHER_API_KEY");
        urlParts.add("forecast");
        urlParts.add("q");
        // Locale.US keeps a decimal point whatever the device locale is. For example, 37.7749 and
        // -122.4194 become "37.774900,-122.419400.json".
        urlParts.add(String.format(Locale.US, "%.6f,%.6f.json", lat, lon));

        Intent getWeatherIntent = BriratecRestService.buildGetIntent(
                new IntentParams.Builder(this, AppUrl.GET_WEATHER.key(), forecastResultReceiver)
                        .user(user)
                        .urlParams(urlParts, null)
                        .cls(BriratecRestService.class)
                        .build());
        startService(getWeatherIntent);
    }

    private void requestLocationForForecast() {
        if (EnabledFeaturesUtil.Feature.WEATHER.isEnabled()) {
            locationCriteria = new Criteria();
            locationCriteria.setAccuracy(Criteria.ACCURACY_COARSE);
            // Posting instead of calling run() directly makes Looper.myLooper() inside run()
            // return mHandler's looper, which is where the fix will be delivered.
            mHandler.post(new LocationThread());
        }
    }

    private void resetAndDisconnect(final Peripheral peripheral) {
        // Disconnecting is deferred until the reset has been handled. The runnable clears itself
        // under the Peripheral.class lock before disconnecting.
        onDisconnectFunc = () -> {
            synchronized (Peripheral.class) {
                onDisconnectFunc = null;
                briratecBluetoothManager.disconnect(peripheral);
            }
        };

        // onDisconnectFunc is assigned before reset() is issued, so it is already in place
        // whenever the reset completes.
        briratecBluetoothManager.reset(peripheral);
    }

    private void resetWeatherAlerts() {
        Log.i("BackgroundService", "resetting weather alerts");
        int steps = user.getMotionState().getActivityData(Motion.ActivityType.ACTIVITY_TYPE_DAILY).getStepCount();
        // The stored weather alert values are rebased on today's current daily step count.
        SharedPreferencesUtil.resetWeatherAlertValues(mPrefs, steps);
    }

    private void rollover(Motion motionState) {
        // start a new day
        motionState.newDay();
        Log.i("BackgroundService", "-- new day --");

        // activity data
        ActivityData dailyData = motionState.getActivityData(Motion.ActivityType.ACTIVITY_TYPE_DAILY);
        sendActivityData(dailyData);

        // save user data
        UserPersister.getInstance().saveUser(this, user);

        // load today's sleep data
        APIAccessUtil.loadTodaySleepData(BackgroundService.this, user, mPrefs);

        if ("briratec".equals("savvysherpa")) {
            fitEarningsRetriever.getFitEarnings(BackgroundService.this, user);
            fitParametersRetriever.getFitParameters(this, user);
        }

        // load today's heart rate data
        heartrateRetriever.loadTodayHeartRateData(BackgroundService.this, user, mPrefs);

        // Run on every rollover, so an age change takes effect from the first day it applies.
        checkAgeChange();

        if (! SharedPreferencesUtil.getTrackerEntitled(this)) {
            SharedPreferencesUtil.setShowTrackerEntitled(this, true);
        }
    }

    private void saveAndPersistUser() {
        UserPersister.getInstance().saveUser(this, user);
    }

    private void saveBabySettings(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONArray dataArray;
            dataArray = jsonObject.getJSONArray("data");

            for (int i = 0; i < dataArray.length(); i++) {
                // Entries are cast directly, so a non-object element throws ClassCastException,
                // which this catch does not handle.
                JSONObject childJson = (JSONObject) dataArray.get(i);
                ChildUser childUser = ChildUser.jsonToChildUser(childJson);
                user.addChildUser(childUser);
            }

            // Children are added one at a time. If a later entry fails to parse, the earlier ones
            // stay on user, but the user is not persisted.
            saveAndPersistUser();
        } catch (JSONException e) {
            Crashlytics.getInstance().core.logException(e);
            Log.e("BackgroundService", "There was a problem saving child user.", e);
        }

    }

    private void saveGoals(final Bundle goals) {
        Log.i("BackgroundService", "Saving goals and milestones");

        // Goals are read into finals before the post, so the callback applies what was sent. A
        // missing key yields -1 here, while the extra categories below default to 0.
        final long stepGoal = goals.getLong("steps", -1);
        final double timeGoal = goals.getDouble("activityTime", -1d);
        final double caloriesGoal = goals.getDouble("calories", -1d);
        final double distanceGoal = goals.getDouble("distance", -1d);
        final double sleepGoal = goals.getDouble("sleepTime", -1d);
        final long stairsGoal = goals.getLong("stairs", -1);

        ExtendedResultReceiver receiver = new ExtendedResultReceiver(mHandler, this) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle resultBundle) {
                switch (resultCode) {
                    // The local user is updated only on 204 No Content. Any other code leaves
                    // every goal as it was and only logs the response.
                    case HttpURLConnection.HTTP_NO_CONTENT:
                        user.setGoal(Goal.Category.STEP, stepGoal);
                        user.setGoal(Goal.Category.ACTIVITY_MINUTES, timeGoal);
                        user.setGoal(Goal.Category.CALORIE, caloriesGoal);
                        // The incoming distance is converted by convertToMetricKm before it is
                        // stored.
                        user.setGoal(Goal.Category.DISTANCE, WeightsAndMeasuresUtil.convertToMetricKm(distanceGoal));
                        user.setGoal(Goal.Category.SLEEP, sleepGoal);
                        user.setGoal(Goal.Category.STAIR, stairsGoal);
                        user.setGoal(Goal.Category.HYDRATION, goals.getDouble("hydration"));
                        user.setGoal(Goal.Category.WEIGHT, goals.getLong("weight"));
                        user.setGoal(Goal.Category.DIET, goals.getLong("diet"));
                        user.setGoal(Goal.Category.MEDICATION, goals.getLong("medication"));
                        user.setGoal(Goal.Category.EXERCISE, goals.getLong("exercise"));
                        user.setGoal(Goal.Category.AVOID_SUGAR, goals.getLong("sugarAvoidance"));
                        user.setGoal(Goal.Category.BLOOD_SUGAR, goals.getLong("checkBloodSugar"));
                        user.setGoal(Goal.Category.GLUTEN, goals.getLong("glutenAvoidance"));
                        user.setGoal(Goal.Category.PET, goals.getLong("walkPet"));
                        user.setGoal(Goal.Category.CHORES, goals.getLong("chores"));
                        user.setGoal(Goal.Category.MEDITATION, goals.getLong("meditation"));
                        user.setGoal(Goal.Category.GOAL_1, goals.getLong("personalGoal1"));
                        user.setGoal(Goal.Category.GOAL_2, goals.getLong("personalGoal2"));

                        // Order matters. persistGoals() reads the goals back from user, so it must
                        // run after all setGoal calls. The tracker gets the new values only at the
                        // end, through setPeripheralUserData().
                        saveAndPersistUser();
                        persistGoals();

                        Message chartDownloadMessage = Message.obtain();
                        chartDownloadMessage.obj = Messages.DOWNLOAD_CHARTS;
                        sendMessage(chartDownloadMessage);

                        setPeripheralUserData();
                        break;
                    default:
                        String responseString = BaseRestService.getResponseStringFromBundle(resultBundle);
                        Log.e("BackgroundService", "problem saving goals, result code " + resultCode + " response string " + responseString);
                }
            }
        };
        APIAccessUtil.postGoals(BackgroundService.this, user, receiver, goals);
    }

    private void sendActivityData(ActivityData activityDate) {
        if (activityDate != null) {
            Message msg = Message.obtain();

            msg.obj = Messages.PEDOMETER_MSG_TYPE_ACTIVITY_DATA;

            // A single Bundle is reused for every activity message. It is cleared so only the
            // "activityData" key is carried.
            if (activityDataBundle != null) {
                activityDataBundle.clear();
            } else {
                activityDataBundle = new Bundle();
            }

            activityDataBundle.putSerializable("activityData", activityDate);

            msg.setData(activityDataBundle);
            Log.v("BackgroundService", "sending activity data to activity");

            sendMessage(msg);
        }
        else {
            Log.w("BackgroundService", "activity data is null when sending to activity");
        }
    }

    private void sendAlarmsSyncResult(boolean updateUiPreviously, int result) {
        // The in-progress flag is read before it is cleared below. The UI is told only if a sync
        // was actually running.
        boolean updateUi = AlarmUtil.isSyncInProgress();
        // The timeout is cancelled so it cannot fire after a result has already been reported.
        mHandler.removeCallbacks(alarmTimeoutRunnable);
        alarmsSyncing = null;
        alarmsSent = null;
        AlarmUtil.setDeviceSyncInProgress(false);
        if (updateUi) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("boolean", updateUiPreviously);
            bundle.putInt("integer", result);

            Message msg = Message.obtain();
            msg.obj = Messages.SYNC_ALARMS;
            msg.setData(bundle);
            sendMessage(msg);
        }
    }

    private void sendBatteryPercent(int battery) {
        Message message = Message.obtain();
        message.obj = Messages.BACKGROUND_BATTERY_PERCENT_RESULT;
        message.arg1 = battery;
        sendMessage(message);
    }

    private void sendCurrentSleepMode(boolean currentSleeping) {
        if (currentSleeping) {
            long start = SharedPreferencesUtil.getSleepStartTime(mPrefs);

            // Only the first "sleeping" report records a start time. Repeated reports keep the
            // original start until waking erases it.
            if (start <= 0) {
                SharedPreferencesUtil.setSleepStartTime(mPrefs, System.currentTimeMillis());
            }
        } else {
            SharedPreferencesUtil.eraseSleepStartTime(mPrefs);
        }

        Message sleepStateMessage = Message.obtain();
        sleepStateMessage.obj = Messages.SLEEP_STATE;
        Bundle bundle = new Bundle();
        bundle.putBoolean("boolean", currentSleeping);
        sleepStateMessage.setData(bundle);
        sendMessage(sleepStateMessage);
    }

    private void sendDeviceInfo() {
        // Returns without sending anything when there is no user, no tracker, or the tracker is
        // not connected.
        if (user == null || !user.hasTrackerId()) {
            return;
        }

        Bundle dataBundle = new Bundle();

        Peripheral peripheral = briratecBluetoothManager.getPeripheral(user.getTrackerId());
        if (!peripheral.isConnected()) return;

        dataBundle.putInt("bundle_battery_level", briratecBluetoothManager.getBattery(peripheral));
        dataBundle.putString("bundle_peripheral", user.getTrackerId());
        if (lastActivityUpdated > 0) {
            dataBundle.putLong("bundle_last_sync", lastActivityUpdated);
        } else {
            dataBundle.putLong("bundle_last_sync", SharedPreferencesUtil.getLastSync(this));
        }

        Message msg = Message.obtain();
        msg.setData(dataBundle);
        msg.obj = Messages.DEVICE_INFO_RESULT;
        sendMessage(msg);
    }

    private void sendDeviceStatus() {
        if (user.hasTrackerId()) {
            Message msg = Message.obtain();
            msg.obj = Messages.DEVICE_STATUS_RESPONSE;

            Peripheral peripheral = briratecBluetoothManager.getPeripheral(user.getTrackerId());

            Bundle bundle = new Bundle();
            bundle.putBoolean("connection_status", connected);
            // A non-zero lastActivityUpdated is also written back to preferences here, so it
            // outlives the service.
            if (lastActivityUpdated == 0) {
                bundle.putLong("last_sync", SharedPreferencesUtil.getLastSync(this));
            } else {
                SharedPreferencesUtil.setLastSync(this, lastActivityUpdated);
                bundle.putLong("last_sync", lastActivityUpdated);
            }

            // battery_level is present only while connected, so receivers must handle the key
            // being absent.
            if (peripheral.isConnected()) {
                bundle.putInt("battery_level", briratecBluetoothManager.getBattery(peripheral));
            }

            msg.setData(bundle);
            sendMessage(msg);
        }
    }

    private void sendErrorMessageToActivity(int messageType, String errorMessage, boolean showToast) {
        Log.e("BackgroundService", "ErrorMessage: " + errorMessage);

        Message msg = Message.obtain();
        msg.obj = Messages.BRIRATEC_ERROR;
        msg.arg1 = messageType;

        Bundle errorMessageBundle = new Bundle();
        errorMessageBundle.putString("string", errorMessage);
        errorMessageBundle.putBoolean("boolean", showToast);

        msg.setData(errorMessageBundle);
        sendMessage(msg);
    }

    private void sendFirmwareUpdateFailedMessage(String error) {
        Message msg = Message.obtain();
        msg.obj = Messages.BACKGROUND_MSG_TYPE_INSTALL_UPDATE;

        Bundle errorMessageBundle = new Bundle();
        errorMessageBundle.putString("string", error);
        errorMessageBundle.putSerializable("message_install_update_type", Messages.BACKGROUND_MSG_TYPE_INSTALL_UPDATE_FAILED);

        msg.setData(errorMessageBundle);
        sendMessage(msg);
    }

    private void sendFirmwareUpdateFound(boolean hasFirmwareUpdate) {
        UpdateManager.getInstance().setHasUpdate(hasFirmwareUpdate);
        Log.d("BackgroundService", "Sending has update = " + hasFirmwareUpdate + " to activity");

        Message msg = Message.obtain();
        Bundle updateFoundBundle = new Bundle();
        updateFoundBundle.putBoolean("boolean", hasFirmwareUpdate);
        msg.obj = Messages.BACKGROUND_MSG_TYPE_INSTALL_UPDATE;
        updateFoundBundle.putSerializable("message_install_update_type", Messages.BACKGROUND_MSG_TYPE_INSTALL_UPDATE_FOUND);

        msg.setData(updateFoundBundle);
        sendMessage(msg);
    }

    private void sendFirmwareUpdateReadyNotification(boolean forced) {
        Log.d("BackgroundService", "Sending firmware update notification to activity");
        Message msg = Message.obtain();
        Bundle updateBundle = new Bundle();
        updateBundle.putBoolean("connected", connected);
        updateBundle.putBoolean("forced_update", forced);
        msg.obj = Messages.BACKGROUND_MSG_TYPE_INSTALL_UPDATE;
        // All firmware messages share the same obj. The "message_install_update_type" value tells
        // apart found, failed and ready.
        updateBundle.putSerializable("message_install_update_type", Messages.BACKGROUND_MSG_TYPE_INSTALL_UPDATE);

        msg.setData(updateBundle);
        sendMessage(msg);
    }

    private void sendFitEarningsData(Peripheral peripheral) {
        if (user != null && user.getExtra("fit_earnings_value") != null) {
            // The same key names both the extra Bundle and the int inside it. The value defaults
            // to 0 when the inner key is missing.
            int activityId = user.getExtra("fit_earnings_value").getInt("fit_earnings_value", 0);

            briratecBluetoothManager.setCustomActivity(peripheral, activityId, 0);
        }
    }

    private void sendFitParameters(Peripheral peripheral) {
        String fitParameters = SharedPreferencesUtil.getFitParameters(this);

        // Nothing is applied when there is no user or no stored fit parameters. A malformed JSON
        // string is reported and the profile is left unchanged.
        if (user != null && fitParameters != null) {
            try {
                BriratecUserProfile networkProfile = user.getProfile()
                        .edit()
                        .fitSettings(new JSONObject(fitParameters))
                        .build();

                user.setProfile(BackgroundService.this, networkProfile, null);
            } catch (JSONException e) {
                Crashlytics.getInstance().core.logException(e);
            }
        }
    }

    private void sendGoalExpired(Goal goal) {
        Message message = Message.obtain();
        message.obj = Messages.PEDOMETER_MSG_TYPE_GOAL_EXPIRED;
        Bundle bundle = new Bundle();
        bundle.putSerializable("goal", goal);
        message.setData(bundle);
        sendMessage(message);
    }

}
