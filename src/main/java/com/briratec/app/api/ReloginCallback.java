/*
 * Wraps a RestCallback so that an expired session triggers an automatic re-login before the
 * wrapped callback hears about it. On AUTHENTICATION_EXPIRED it passes the original request intent
 * from extras to UserPersister.autoRelogin, and the completion action forwards the same expired
 * result and extras. Every other result goes straight through, and a null realCallback means
 * results are dropped.
 */
package com.briratec.app.api;

import android.content.Context;
import android.content.Intent;

import com.briratec.app.android.UserPersister;
import com.briratec.rest.RestCallback;
import com.briratec.rest.RestResult;

import java.util.Map;

public class ReloginCallback implements RestCallback {

    private final Context context;
    private final RestCallback realCallback;

    public ReloginCallback(Context context, RestCallback realCallback) {
        this.context = context;
        this.realCallback = realCallback;
    }

    @Override
    public final void onResult(RestResult result, Map<Extra, Object> extras) {
        if (result == RestResult.AUTHENTICATION_EXPIRED) {
            Intent originalIntent = (Intent) extras.get(Extra.ORIGINAL_INTENT);
    
            UserPersister
                    .getInstance()
                    .autoRelogin(context, originalIntent, () -> {
                        if (realCallback != null) {
                            realCallback.onResult(result, extras);
                        }
                    });
        } else {
            if (realCallback != null) {
                realCallback.onResult(result, extras);
            }
        }
    }
}
