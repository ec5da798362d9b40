/*
 * Reports a batch of message row ids as sent for a user via APIAccessUtil.postMessageStatus and
 * only logs the outcome. A 200 reply does nothing further and other codes are logged. A
 * JSONException while building the request is caught and logged, so callers never learn of a
 * failure.
 */
package com.briratec.app.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.briratec.app.android.receivers.ExtendedResultReceiver;
import com.briratec.rest.User;

import org.json.JSONException;

public class NotificationStatusSubmitter {

    private final static String TAG = "Notifications";

    public static void markMessageSent(Context ctx, String[] rowIds, User user) {
        ExtendedResultReceiver receiver = new ExtendedResultReceiver(new Handler(), ctx) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle resultData) {
                switch (resultCode) {
                    case 200:
                        //done
                        break;
                    default:
                        Log.e(TAG, "failure to mark message sent, http code:" + resultCode);
                }
            }
        };
        try {
            // A null rowIds array throws NullPointerException here, before any request is made.
            Log.d(TAG, "marking message rows as sent. count:" + rowIds.length);

            APIAccessUtil.postMessageStatus(ctx, String.valueOf(user.getBriratecUserId()), rowIds, receiver);
        } catch (JSONException e) {
            Log.e(TAG, "markMessagesSent()", e);
        }
    }

}
