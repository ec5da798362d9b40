package com.briratec.app.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.protobuf.InvalidProtocolBufferException;
import com.briratec.app.android.DependencyInjector;
import com.briratec.app.android.R;
import com.briratec.app.android.alarm.AlarmUtil;
import com.briratec.app.android.datastructures.Messages;
import com.briratec.app.android.features.settings.BabySettingsListener;
import com.briratec.app.android.notifications.GeneralNotificationSettings;
import com.briratec.app.android.notifications.GeneralNotificationSettingsUtil;
import com.briratec.app.android.receivers.FitReceiver;
import com.briratec.app.android.receivers.HeartRateReceiver;
import com.briratec.app.model.database.table.GeneralNotificationSettingsTable;
import com.briratec.app.offload.FileOffloader;
import com.briratec.app.util.EnabledFeaturesUtil;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.proto.scmp.ApiMessageNotificationOuterClass;
import com.briratec.proto.scmp.ChangeEntitlementStatusMessage;
import com.briratec.proto.scmp.NewDataAvailableMessage;
import com.briratec.proto.scmp.ScmpEnvelopeMessage;
import com.briratec.rest.User;
import com.briratec.sdk.Peripheral;
import com.briratec.sdk.PeripheralDelegate;
import com.briratec.sdk.BriratecBluetoothManager;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;

public class BackgroundService extends Service implements PeripheralDelegate, HeartRateReceiver, DependencyInjector, FitReceiver, BabySettingsListener, FileOffloader.FileOffloadListener  {

    private User user;
    private BriratecBluetoothManager briratecBluetoothManager = null;

    // External package communication

    private final WakefulBroadcastReceiver mIncomingNotificationReceiver = new WakefulBroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // handle incoming intent
            if (EnabledFeaturesUtil.Feature.GENERAL_NOTIFICATIONS.isEnabled()) {
                String packageId = intent.getStringExtra("packageId");
                String notificationText = intent.getStringExtra("notification");
                Log.i("GeneralNotifications", "incoming notification caught: " + packageId);
                GeneralNotificationSettings settings = GeneralNotificationSettingsTable.getSettingsFromPackageId(context, packageId);
                // A null result means the package has no stored settings. Only a toggle state of 1
                // posts a notification.
                if (settings != null && settings.getToggleState() == 1) {
                    Log.i("BackgroundService", "app enabled. building general notification.");

                    // The returned array holds the app name at index 0 and the notification text
                    // at index 1.
                    String[] contentInfo = GeneralNotificationSettingsUtil.buildGeneralNotification(settings, notificationText);
                    String appName = contentInfo[0];
                    notificationText = contentInfo[1];
                    postGeneralNotification(notificationText, appName);
                } else {
                    Log.i("BackgroundService", "app not enabled.  no notification sent.");
                }
            }
        }
    };

    // Firebase messaging

    private final WakefulBroadcastReceiver mFcmMessageReceiver = new WakefulBroadcastReceiver() {

        private static final String RECEIVER_TAG = "FirebaseMsgReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.d(RECEIVER_TAG, (intent.getStringExtra("data")));

            try {
                // The "data" extra holds a Base64-encoded ScmpEnvelope. Only a protobuf parse
                // failure is caught here: it is logged and the message is dropped.
                ScmpEnvelopeMessage.ScmpEnvelope envelope = ScmpEnvelopeMessage.ScmpEnvelope.parseFrom(Base64.decodeBase64(intent.getStringExtra("data").getBytes()));
                // Check the envelope message type
                switch (envelope.getIncomingMessageCase()) {
                    case NEW_DATA_AVAILABLE:
                        NewDataAvailableMessage.NewDataAvailable newDataMessage = envelope.getNewDataAvailable();
                        NewDataAvailableMessage.DataType dataType = newDataMessage.getDataType();
                        long dataStartTimestamp = newDataMessage.getDataStartTimestamp();
                        Log.d(RECEIVER_TAG, String.format("New %s data available.",dataType.name()));
                        // The message type travels in obj. The data type and start timestamp
                        // travel in the bundle under "new_data_type" and "startDate".
                        Message message = Message.obtain();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("new_data_type",dataType);
                        bundle.putLong("startDate", dataStartTimestamp);
                        message.obj = Messages.NEW_DATA;
                        message.setData(bundle);
                        sendMessage(message);
                        break;

                    case PING_MESSAGE:
                        String messageText = envelope.getPingMessage().getText();
                        Log.i(RECEIVER_TAG, "Found hello world message - " + messageText);
                        // A ping goes to the tracker only when the user has one and it is
                        // connected. Otherwise the text is dropped, unlike API notifications,
                        // which are cached.
                        if(user.hasTrackerId()) {
                            Peripheral device = briratecBluetoothManager.getPeripheral(user.getTrackerId());
                            if (device.isConnected()) {
                                // The wakelock is taken before queueing the notification so the
                                // device stays awake while it is delivered.
                                activateNotificationWakelock();
                                briratecBluetoothManager.addNotification(device, getNotificationId(), BriratecBluetoothManager.NotificationType.BRIRATEC_NOTIFICATION_TYPE_GENERAL, messageText, "Briratec");
                            }
                        }
                        break;

                    case CHANGE_ENTITLEMENT_STATUS_MESSAGE:
                        ChangeEntitlementStatusMessage.ChangeEntitlementStatus
                                changeEntitlementStatus = envelope.getChangeEntitlementStatusMessage();
                        ChangeEntitlementStatusMessage.ChangeEntitlementStatus.TrackerEntitlementStatus
                                entitlementStatus = changeEntitlementStatus.getTrackerEntitlementStatus();
                        boolean isEntitled = entitlementStatus ==
                                ChangeEntitlementStatusMessage.ChangeEntitlementStatus.TrackerEntitlementStatus.ENTITLED;
                        Log.d("BackgroundService", "Found entitled status message - " + isEntitled);
                        // The transaction id is stored for both outcomes, before the entitlement
                        // flags change.
                        SharedPreferencesUtil.setEntitlementAcknowledgedTransactionId(BackgroundService.this, changeEntitlementStatus.getTransactionId());
                        if(isEntitled) {
                            SharedPreferencesUtil.setTrackerEntitled(BackgroundService.this, true);
                            SharedPreferencesUtil.setShowTrackerEntitled(BackgroundService.this, false);
                            Peripheral device = briratecBluetoothManager.getPeripheral(user.getTrackerId());
                            // Disconnecting and then scanning again forces a fresh connection, so
                            // the tracker picks up the new entitled state.
                            if (device.isConnected()) {
                                briratecBluetoothManager.disconnect(device);
                                briratecBluetoothManager.scanFor(user.getTrackerId());
                            }
                        } else {
                            // When not entitled, the flag to show the entitlement notice is set
                            // and a download is tried right away.
                            SharedPreferencesUtil.setTrackerEntitled(BackgroundService.this, false);
                            SharedPreferencesUtil.setShowTrackerEntitled(BackgroundService.this, true);
                            downloadIfConnected();
                        }
                        break;

                    case API_MESSAGE_NOTIFICATION:
                        ApiMessageNotificationOuterClass.ApiMessageNotification notification = envelope.getApiMessageNotification();
                        String notifText = notification.getText();
                        String notifTitle = notification.getTitle();

                        Log.i(RECEIVER_TAG, "Found notification message");

                        if(user.hasTrackerId()) {
                            Peripheral device = briratecBluetoothManager.getPeripheral(user.getTrackerId());
                            if (device.isConnected()) {
                                activateNotificationWakelock();
                                briratecBluetoothManager.addNotification(device, getNotificationId(), BriratecBluetoothManager.NotificationType.BRIRATEC_NOTIFICATION_TYPE_GENERAL, notifText, notifTitle);
                            } else {
                                // When the tracker is offline, the title, text and receive time in
                                // milliseconds are kept for later delivery.
                                SharedPreferencesUtil.setCachedNotification(BackgroundService.this, notifTitle, notifText, new Date().getTime());
                            }
                        }
                        break;
                    case PDF_DATA_EXPORT_COMPLETE_MESSAGE:
                        Log.d("BackgroundService", "Data export complete message received");
                        Message dataExported = Message.obtain();
                        dataExported.obj = Messages.PDF_READY;
                        // PDF_READY is sent first. Then the report flags change: generation has
                        // finished and a report now exists on the service.
                        sendMessage(dataExported);
                        SharedPreferencesUtil.setGeneratingReport(BackgroundService.this, false);
                        SharedPreferencesUtil.setHasReportOnService(BackgroundService.this, true);
                        break;
                    default:
                        Log.w(RECEIVER_TAG, "Unknown message case found.");
                }
            } catch(InvalidProtocolBufferException error) {
                Log.e(RECEIVER_TAG, "Could not parse envelope from message contents.");
            }
        }
    };

    //package install/remove

    private final BroadcastReceiver mPackageAddedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean replacing =
                    intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);

            // Updates send removed/added broadcasts with EXTRA_REPLACING set. Skipping them keeps
            // per-app notification settings across app updates.
            if (!replacing) {
                // For a "package:" data URI, the scheme-specific part is the package name.
                String packageName =
                        intent.getData().getSchemeSpecificPart();

                try {
                    GeneralNotificationSettingsUtil.onPackageAdded(BackgroundService.this, packageName);
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e("BackgroundService", "no package name found", e);
                    // The failure is reported and swallowed, so one bad package does not stop the
                    // receiver.
                    Crashlytics.getInstance().core.logException(e);
                }
            }
        }
    };

    private final BroadcastReceiver mPackageRemovedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean replacing =
                    intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);

            // As with added packages, removals caused by an update are ignored.
            if (!replacing) {
                String packageName =
                        intent.getData().getSchemeSpecificPart();

                GeneralNotificationSettingsUtil.onPackageRemoved(BackgroundService.this, packageName);
            }
        }
    };

    private final BroadcastReceiver mInternetChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every connectivity change triggers a download attempt. downloadIfConnected decides
            // whether one actually runs.
            downloadIfConnected();
        }
    };

    // region notification

    private final Runnable checkMusicPlaying = () -> {
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        // The warning is posted only when no music is playing.
        if (!am.isMusicActive()) {
            Notification notification = new NotificationCompat.Builder(BackgroundService.this)
                    .setContentTitle(getString(R.string.music_off_title))
                    .setContentText(getString(R.string.music_off_desc))
                    .setSmallIcon(R.drawable.icon_notification)
                    .setVibrate(new long[]{1000L, 1000L, 1000L, 1000L, 1000L})
                    .build();
            NotificationManager notifManager =
                    (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.defaults |= Notification.DEFAULT_VIBRATE;
            // Id 0 is fixed, so a repeat warning replaces the earlier one instead of stacking.
            notifManager.notify(0, notification);
        }
    };

    private final Runnable alarmTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // This acts only if the alarm sync is still running when the timeout fires. The
            // tracker is reconnected and the sync reported as failed.
            if(AlarmUtil.isDeviceSyncInProgress()) {
                briratecBluetoothManager.disconnectAndReconnect(briratecBluetoothManager.getPeripheral(user.getTrackerId()));
                sendAlarmsSyncResult(false, R.string.alarm_timeout);
            }
        }
    };

    private final Set<Integer> usedIds = new HashSet<>();

}
