/*
 * Requests this year's FIT earnings for a user through the REST service and stores two derived
 * totals in shared preferences. getFitEarnings builds a result receiver, then starts the
 * get_fit_earnings request with the user id and January 1 of the current year as named parameters.
 * The reply is handled later on the Handler created here, so the calling thread needs a Looper. On
 * success the receiver saves the yearly sum and last month's figure, then notifies fitReceiver; on
 * failure it only logs.
 */
package com.briratec.app.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.briratec.app.android.receivers.ExtendedResultReceiver;
import com.briratec.app.android.receivers.FitReceiver;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.rest.BaseRestService;
import com.briratec.rest.IntentParams;
import com.briratec.rest.BriratecRestService;
import com.briratec.rest.User;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FitEarningsRetriever {
    private static final String TAG = "FitEarningsRetriever";
    private final FitReceiver fitReceiver;

    public FitEarningsRetriever(FitReceiver fitReceiver) {
        this.fitReceiver = fitReceiver;
    }

    public void getFitEarnings(final Context context,
                               final User user) {
        ExtendedResultReceiver fitEarningsReceiver = new ExtendedResultReceiver(new Handler(), context) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle resultData) {
                int earningsCurrentYear = 0;
                int earningsLastMonth = 0;

                switch (resultCode) {
                    case 200:
                        try {

                            String response = BaseRestService.getResponseStringFromBundle(resultData);
                            JSONArray responseData = (new JSONObject(response)).getJSONArray("data");
                            // Sums earnings across every entry in data. A missing attributes or
                            // earnings key throws, which skips all saving and notification.
                            for (int i = 0; i < responseData.length(); i++) {
                                JSONObject monthlyActivityData = responseData.getJSONObject(i);
                                earningsCurrentYear += monthlyActivityData.getJSONObject("attributes").getInt("earnings");
                            }

                            // save current year range earnings in Shared Preferences
                            SharedPreferencesUtil.setFitEarningsCurrentYearData(context,
                                    earningsCurrentYear);
                            // get earnings for the last previous month
                            int responseDataLastMonthPosition = responseData.length() > 1 ? (responseData.length() - 2) : 0;

                            earningsLastMonth = responseData.length() > 1 ?
                                    responseData.getJSONObject(responseDataLastMonthPosition).getJSONObject("attributes").getInt("earnings")
                                    : earningsLastMonth;
                            // save last previous month FIT earnings in Shared Preferences
                            SharedPreferencesUtil.setFitEarningsLastMonthData(context, earningsLastMonth);

                            //tell everyone
                            fitReceiver.onFitEarningsReceived();
                        } catch (JSONException e) {
                            Log.e("APIAccessUtil", "There was a problem getting FIT earnings value.", e);
                        }
                        break;
                    // Non-200 codes leave the stored values unchanged, and fitReceiver is not
                    // called.
                    default:
                        Log.e(TAG, "There was a problem getting FIT earnings value from the service with error code: "
                                + resultCode);
                }
            }
        };

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-DD", Locale.US);

        // first day of the current year
        Calendar cal = Calendar.getInstance();
        // Moves to January 1 of the current year; only the date part reaches the request.
        cal.set(Calendar.DAY_OF_YEAR, 1);

        String startDate = df.format(cal.getTime());

        HashMap<String, Object> urlParams = new HashMap<>();
        urlParams.put("user_id", String.valueOf(user.getBriratecUserId()));
        urlParams.put("start_date", startDate);

        //noinspection unchecked
        context.startService(BriratecRestService.buildGetIntent(
                new IntentParams.Builder(context, "get_fit_earnings", fitEarningsReceiver)
                        .urlParams(null, urlParams)
                        .cls(BriratecRestService.class)
                        .build()));
    }
}
