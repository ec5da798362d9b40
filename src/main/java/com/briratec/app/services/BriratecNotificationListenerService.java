/*
 * Forwards each posted status-bar notification as a broadcast carrying the posting package name
 * and the ticker text, sent only to this app's package and guarded by the app broadcast
 * permission; removals are ignored.
 */
package com.briratec.app.services;

import android.content.Intent;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.briratec.app.constants.IntentConstants;

public class BriratecNotificationListenerService extends NotificationListenerService {
    private static final String TAG = "NotificationService";

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        Log.e(TAG, "notification posted");
        Intent broadcastIntent = new Intent("BRIRATEC_NOTIFICATION_LISTENER_SERVICE");
        broadcastIntent.setPackage(getPackageName());
        broadcastIntent.putExtra("packageId", sbn.getPackageName());
        // A missing notification or ticker text sends an empty string, so receivers always get a
        // non-null "notification" extra.
        if (sbn.getNotification() != null && sbn.getNotification().tickerText != null) {
            broadcastIntent.putExtra("notification", sbn.getNotification().tickerText.toString());
        } else {
            broadcastIntent.putExtra("notification", "");
        }
        sendBroadcast(broadcastIntent, IntentConstants.APP_BROADCAST_PERMISSION);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {

    }
}
