/*
 * Loads today's median heart rate for a user and records it both in the given SharedPreferences
 * and through heartRateReceiver. loadTodayHeartRateData starts a get_heart_rate request whose path
 * values carry the user id and today's date. The anonymous receiver reads bpm and the record date
 * from the data object of the reply. One yyyy-MM-dd formatter in the US locale both writes the
 * requested date and parses the returned id, so the two share one pattern.
 */
package com.briratec.app.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.briratec.app.android.receivers.ExtendedResultReceiver;
import com.briratec.app.android.receivers.HeartRateReceiver;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.rest.IntentParams;
import com.briratec.rest.BriratecRestService;
import com.briratec.rest.User;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class HeartRateRetriever {
    private final HeartRateReceiver heartRateReceiver;
    private static final String TAG = "HeartRateRetriever";

    public HeartRateRetriever(HeartRateReceiver heartRateReceiver) {
        this.heartRateReceiver = heartRateReceiver;
    }

    public void loadTodayHeartRateData(final Context context,
                                       final User user,
                                       final SharedPreferences mPrefs) {
        SimpleDateFormat dateParamFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        ExtendedResultReceiver heartRateResultReceiver = new ExtendedResultReceiver(new Handler(), context) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle resultData) {
                // Read before the switch so the failure branch can log the body too.
                String response = BriratecRestService.getResponseStringFromBundle(resultData);
                switch (resultCode) {
                    case 200:
                        try {
                            JSONObject responseData = new JSONObject(response);
                            JSONObject hrUpdate = responseData.getJSONObject("data");
                            // A missing bpm gives 0, but a missing data, attributes or id throws
                            // and is caught below.
                            int bpm = hrUpdate.getJSONObject("attributes").optInt("bpm", 0);
                            Date hrDate = dateParamFormatter.parse(hrUpdate.getString("id"));
                            // Preferences are written only after both values are parsed and before
                            // the receiver is called, so a bad reply leaves the stored values as
                            // they were.
                            SharedPreferencesUtil.setHeartRateLastUpdated(mPrefs, hrDate.getTime());
                            SharedPreferencesUtil.setMedianHeartRateValue(mPrefs, bpm);

                            Bundle hrData = new Bundle();
                            hrData.putLong("lastupdate", hrDate.getTime());
                            hrData.putInt("value", bpm);

                            // The receiver gets the raw service bundle plus hrData, which holds
                            // lastupdate in epoch milliseconds and value as the bpm.
                            HeartRateRetriever.this.heartRateReceiver.onReceiveHeartRateData(resultData, hrData);
                        } catch (JSONException | ParseException e) {
                            Log.d(TAG, "exception thrown in HeartRateRetriever", e);
                            Crashlytics.getInstance().core.logException(e);
                        }
                        break;
                    default:
                        Log.d(TAG, "Did not get heart rate values. Result code: " + resultCode);
                        Log.e("HeartRateRetriever", response);
                }
            }
        };

        List<String> urlParams = new ArrayList<>();
        urlParams.add("user");
        urlParams.add(String.valueOf(user.getBriratecUserId()));
        urlParams.add("daily");
        urlParams.add("date");
        // Today's date in the device's default time zone, formatted the same way the reply id is
        // parsed.
        urlParams.add(dateParamFormatter.format(new Date()));

        //noinspection unchecked
        context.startService(BriratecRestService.buildGetIntent(
                new IntentParams.Builder(context, "get_heart_rate", heartRateResultReceiver)
                        .cls(BriratecRestService.class)
                        .user(user)
                        .urlParams(urlParams, null)
                        .build()));
    }
}
