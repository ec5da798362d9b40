/*
 * Fetches a user's FIT parameters from the REST service and hands the parsed JSON body to
 * fitReceiver. getFitParameters creates a result receiver on a new Handler, which needs a Looper
 * on the calling thread, and starts the get_fit_parameters request with the user id as path
 * values. Only a 200 reply whose body parses as a JSON object reaches fitReceiver; other codes and
 * parse failures are just logged.
 */
package com.briratec.app.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.briratec.app.android.receivers.ExtendedResultReceiver;
import com.briratec.app.android.receivers.FitReceiver;
import com.briratec.rest.BaseRestService;
import com.briratec.rest.IntentParams;
import com.briratec.rest.BriratecRestService;
import com.briratec.rest.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FitParametersRetriever {
    private static final String TAG = "FitParametersRetriever";
    private final FitReceiver fitReceiver;

    public FitParametersRetriever(FitReceiver fitReceiver) {
        this.fitReceiver = fitReceiver;
    }

    public void getFitParameters(final Context context,
                                 final User user) {
        ExtendedResultReceiver fitParametersReceiver = new ExtendedResultReceiver(new Handler(), context) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle resultData) {

                switch (resultCode) {
                    case 200:
                        try {
                            String response = BaseRestService.getResponseStringFromBundle(resultData);
                            JSONObject result = new JSONObject(response);

                            Log.d(TAG, "response body for getting fit parameters: " + result);

                            //tell everyone
                            fitReceiver.onFitParametersReceived(result);
                        } catch (JSONException e) {
                            Log.e(TAG, "There was a problem getting FIT parameters value.", e);
                        }
                        break;
                    default:
                        Log.e(TAG, "There was a problem getting FIT parameters value from the service with error code: "
                                + resultCode);
                }
            }
        };

        // Ordered values, given as the list argument of urlParams with no named map: the literal
        // user followed by the numeric id.
        List<String> urlParams = new ArrayList<>();
        urlParams.add("user");
        urlParams.add(String.valueOf(user.getBriratecUserId()));

        //noinspection unchecked
        context.startService(BriratecRestService.buildGetIntent(
                new IntentParams.Builder(context, "get_fit_parameters", fitParametersReceiver)
                        .cls(BriratecRestService.class)
                        .urlParams(urlParams, null)
                        .build()));
    }
}
