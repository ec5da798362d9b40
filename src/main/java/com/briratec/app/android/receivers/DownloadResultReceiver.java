/*
 * Base receiver for download results that keeps progress codes to itself and stores the ETag of
 * each HTTP 200 response, with its type, in the "user" shared preferences. Every other code, and
 * HTTP 200 once the ETag is saved, goes on to the subclass's onReceiveValidResult. Because
 * onReceiveResult is final, subclasses cannot skip the ETag step.
 */
package com.briratec.app.android.receivers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import com.briratec.app.util.SharedPreferencesUtil;

import java.net.HttpURLConnection;

public abstract class DownloadResultReceiver extends ResultReceiver {

    private final Context context;

    private static final String TAG = "DownloadResultReceiver";

    public DownloadResultReceiver(Handler handler, Context context) {
        super(handler);
        this.context = context;
    }

    @Override
    final public void onReceiveResult(int resultCode, Bundle resultData) {

        // With no context nothing is handled at all, not even delivery to the subclass.
        if (context == null)
            return;

        switch (resultCode) {
            // Progress updates stop here and never reach onReceiveValidResult.
            case 82324123:
                // download progress update
                resultData.getInt("progress");
                break;
            case HttpURLConnection.HTTP_OK:
                String etag = resultData.getString("ETag");
                String etagType = resultData.getString("ETagType");
                Log.d(TAG, "ETag in response = " + etag);
                SharedPreferences preferences =
                        context.getSharedPreferences("user", 0);
                SharedPreferencesUtil.setEtag(preferences, etag, etagType);
                // falls through to deliver the result
            default:
                // Reached both by unlisted codes and by HTTP 200 after its ETag is stored.
                onReceiveValidResult(resultCode, resultData);
                break;
        }
    }
    abstract public void onReceiveValidResult(int resultCode, Bundle resultData);
}
