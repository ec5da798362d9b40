/*
 * Turns a raw result from BriratecRestService into a RestResult plus extras for a RestCallback. It
 * reads the response string from the bundle, maps the result code to a RestResult, parses
 * structured errors on failure and attaches the original request intent.
 */
package com.briratec.rest;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Intended to take the results returned from the Intent Service pipeline and return them in the callback
 */
class FrameworkResultReceiver extends ResultReceiver {
    private static final String TAG = "FrameworkResultReceiver";
    private final RestCallback callback;
    private final String logTitle;

    FrameworkResultReceiver(Handler handler, RestCallback callback, String logTitle) {
        super(handler);
        this.callback = callback;
        this.logTitle = logTitle;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);

        String response = BriratecRestService.getResponseStringFromBundle(resultData);
        RestResult restResult = RestResult.getDefaultResult(resultCode, response, logTitle);
        // Errors stay an empty array on success. On failure they are parsed from the body, and the
        // raw body is logged only when that parse finds none.
        RestError[] errors = new RestError[0];
        if (restResult != RestResult.SUCCESS && (errors = RestError.getErrors(response)).length == 0) {
            Log.e(TAG, "Operation " + logTitle + " failed with response body: " + response);
        }

        Map<RestCallback.Extra, Object> extras = new HashMap<>();
        extras.put(RestCallback.Extra.REST_ERRORS, errors);

        // resultData is read here without a null check, so a result must always carry a bundle.
        Intent originalIntent = resultData.getParcelable("originalIntent");
        extras.put(RestCallback.Extra.ORIGINAL_INTENT, originalIntent);

        returnResult(restResult, response, extras);

    }

    /**
     * Passes only the result and extras on, and a null callback drops the result. Being protected,
     * it can be overridden by a subclass that also needs the response string.
     */
    protected void returnResult(RestResult restResult, String response, Map<RestCallback.Extra, Object> extras) {
        if (callback != null) {
            callback.onResult(restResult, extras);
        }
    }
}
