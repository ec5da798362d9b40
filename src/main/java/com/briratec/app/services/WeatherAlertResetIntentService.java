/*
 * Runs on the IntentService worker thread for intents delivered through WeatherAlertAlarmReceiver:
 * it logs an event when the "weather_alert_sent" preference is true, then, if weather alerts are
 * switched on and a user is stored, resets the weather alert values in the "user" preferences with
 * that user's current daily step count. It finishes by releasing the wake lock held for the
 * intent.
 */
package com.briratec.app.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.briratec.app.android.UserPersister;
import com.briratec.app.android.receivers.WeatherAlertAlarmReceiver;
import com.briratec.app.manager.LoggingManager;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.rest.Motion;
import com.briratec.rest.User;

public class WeatherAlertResetIntentService extends IntentService {
    private static final String TAG = "WeatherAlertReset";

    public WeatherAlertResetIntentService() {
        super(TAG);
    }

    /**
     * Lets a caller name the worker thread; the no-argument form uses TAG.
     */
    public WeatherAlertResetIntentService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = getSharedPreferences("user", Context.MODE_PRIVATE);
        // log if weather alert sent in the last day
        if (sharedPreferences.getBoolean("weather_alert_sent", false)) {
            LoggingManager.logEvent(LoggingManager.LOGEVENT.WEATHER_ALERT_SENT_IN_LAST_DAY);
        }

        boolean turnWeatherAlertOn =
                SharedPreferencesUtil.getTouchSetting(this, "weather_alerts_on");
        if (turnWeatherAlertOn) {
            Log.i(TAG, "resetting weather alerts");
            User user = UserPersister.getInstance().getUser(this);
            if (user != null) {
                // The daily step count is read through getMotionState and getActivityData with no
                // null checks, so a stored user needs both present.
                SharedPreferencesUtil.resetWeatherAlertValues(
                        sharedPreferences,
                        user.getMotionState().getActivityData(Motion.ActivityType.ACTIVITY_TYPE_DAILY).getStepCount());
            }
        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        WeatherAlertAlarmReceiver.completeWakefulIntent(intent);
    }
}
