/*
 * Reacts to the weather alert alarm by starting WeatherAlertResetIntentService through
 * WakefulBroadcastReceiver. That class holds a wake lock until the service calls
 * completeWakefulIntent with this intent.
 */
package com.briratec.app.android.receivers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.briratec.app.services.WeatherAlertResetIntentService;

public class WeatherAlertAlarmReceiver extends WakefulBroadcastReceiver {

    private static final String TAG = "WeatherAlertReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "weather alert alarm received");

        // The service intent carries no extras from the alarm.
        Intent stopServiceIntent = new Intent(context, WeatherAlertResetIntentService.class);

        // Start the service, keeping the device awake while it is launching.
        startWakefulService(context, stopServiceIntent);
    }
}
