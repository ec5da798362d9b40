/*
 * Receives Firebase Cloud Messaging messages and, when a message carries a data payload,
 * rebroadcasts its "message" entry inside this app under the "fcmMessage" action, guarded by the
 * app broadcast permission. A notification payload is only logged. sendNotification builds a local
 * notification that opens BriratecMainActivity and shows the given text.
 */
package com.briratec.app.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.constants.IntentConstants;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            Intent pushIntent = new Intent("fcmMessage");
            pushIntent.setPackage(getPackageName());
            // Only the "message" key is forwarded; other data keys are dropped, and the extra is
            // null when that key is absent.
            pushIntent.putExtra("data", remoteMessage.getData().get("message"));
            sendBroadcast(pushIntent, IntentConstants.APP_BROADCAST_PERMISSION);
        }

        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    private void sendNotification(String messageBody) {
        Intent intent = new Intent(this, BriratecMainActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing BriratecMainActivity forward and finishes the
        // activities above it in its task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets the pending intent be used once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setContentTitle("FCM Message")
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 0 means each notification posted here replaces the previous one from this
        // method.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
