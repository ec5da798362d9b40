package com.briratec.app.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.briratec.app.android.DependencyInjector;
import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.charts.ChartUtil;
import com.briratec.app.android.datastructures.Messages;
import com.briratec.app.android.features.settings.BabySettingsListener;
import com.briratec.app.android.notifications.GeneralNotificationSettingsUtil;
import com.briratec.app.android.receivers.ExtendedResultReceiver;
import com.briratec.app.android.receivers.FitReceiver;
import com.briratec.app.android.receivers.HeartRateReceiver;
import com.briratec.app.android.receivers.WeatherAlertAlarmReceiver;
import com.briratec.app.api.APIAccessUtil;
import com.briratec.app.manager.LoggingManager;
import com.briratec.app.model.database.DatabaseHelper;
import com.briratec.app.offload.FileOffloader;
import com.briratec.app.util.BluetoothUtil;
import com.briratec.app.util.DateUtil;
import com.briratec.app.util.EnabledFeaturesUtil;
import com.briratec.app.util.NetworkUtil;
import com.briratec.app.util.PeripheralUtil;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.rest.ActivityData;
import com.briratec.rest.Goal;
import com.briratec.rest.Motion;
import com.briratec.rest.BriratecRestService;
import com.briratec.rest.User;
import com.briratec.sdk.Peripheral;
import com.briratec.sdk.PeripheralDelegate;
import com.briratec.sdk.BriratecBluetoothManager;
import com.briratec.sdk.BriratecCumulativeActivityData;
import com.briratec.sdk.BriratecDateTime;
import com.briratec.sdk.data.PairResult;
import com.briratec.sdk.data.PeripheralState;
import com.briratec.sdk.data.BriratecOperationStatus;
import com.briratec.sdk.data.UpdateResult;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

public class BackgroundService extends Service implements PeripheralDelegate, HeartRateReceiver, DependencyInjector,
        FitReceiver, BabySettingsListener, FileOffloader.FileOffloadListener {

    private static int wakeLockId = 0;

    private Handler mHandler;

    private SharedPreferences mPrefs;

    private User user;

    private ArrayList<Goal> currentGoals;

    private final Handler goalHandler = new Handler();

    private BriratecBluetoothManager briratecBluetoothManager = null;

    private void activateNotificationWakelock() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The lock releases itself after 3000 ms, so no release call is needed. The static counter
        // only makes each lock's tag distinct.
        powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "notification wakeLock #" + wakeLockId++)
                .acquire(3000L);
        Log.i("BackgroundService", "aquired notification wakelock #" + wakeLockId);
    }

    private void alertBluetoothOff() {
        sendErrorMessageToActivity(0, getString(R.string.error_bluetooth_off_two), false);
        // Passing null stops any scan that is in progress once Bluetooth is found to be off.
        onStopScan(null);
    }

    private void addGoal(Goal goal) {

        // The list is created on first use, so it stays null until a goal arrives.
        if (currentGoals == null) {
            currentGoals = new ArrayList<Goal>();
        }

        HashMap<String, String> logMap = new HashMap<>();
        logMap.put("challengeID", String.valueOf(goal.getGoalId()));
        LoggingManager.logSessionStart(LoggingManager.LOGSESSION.CHALLENGE, logMap);

        // The goal's starting point is the user's daily activity at the moment it is added.
        // Without a tracker or motion state, the goal starts with no initial data.
        if (user != null && user.hasTrackerId() && user.getMotionState() != null) {
            Log.i("BackgroundService", "setting initial activity data");
            goal.setInitialActivityData(user.getMotionState().getActivityData(Motion.ActivityType.ACTIVITY_TYPE_DAILY));
        } else {
            Log.i("BackgroundService", " not setting initial activity data");
        }

        currentGoals.add(goal);

        // The goal handler is only posted for goals that still have seconds remaining. Expired
        // goals are kept in the list but not scheduled.
        if (goal.getSecRemaining() > 0) {
            goalHandler.post(mUpdate);
        }

    }

    private void checkRollover() {
        if (user != null) {
            Motion motion = user.getMotionState();
            if (motion != null) {
                ActivityData actData = motion.getActivityData(Motion.ActivityType.ACTIVITY_TYPE_DAILY);
                // A rollover happens only when today's date string differs from the date on the
                // daily activity data.
                if (!DateUtil.getCurrentDateAsString().equals(actData.getActivityDate())) {
                    rollover(motion);
                }
            }
        }
    }

    /**
     * Rolls over even when the date has not changed; it needs only a user and a motion state.
     */
    private void forceRollOver() {

        Log.i("BackgroundService", "forcing roll over");
        if (user != null) {
            Log.i("BackgroundService", "forcing roll over user not null");
            if (user.getMotionState() != null) {
                Log.i("BackgroundService", "forcing roll over motion state not null");
                rollover(user.getMotionState());
            }
        }

    }

    /**
     * Sign-out cleanup runs in this order: push token, database tables, charts cache, then share
     * report files. File deletion failures are only logged.
     */
    private void cleanHouse() {

        // delete token
        Intent deleteTokenIntent = new Intent(this, DeletePushTokenService.class);
        startService(deleteTokenIntent);

        // delete all tables in database;
        DatabaseHelper.getInstance(this).onSignOut(this);

        // delete charts cache
        ChartUtil.removeChartsCache(this.getFilesDir());

        // delete share report data files:
        String fileName = getString(R.string.share_my_data_file_name);
        File internalFile = DownloadService.getDownloadedFile(this, fileName);
        // The same file name is checked in both internal and external app storage, because the
        // report may exist in either place.
        File publicFile = new File(getExternalFilesDir(null), fileName);

        if (internalFile.exists()) {
            Log.d("BackgroundService", "delete internal share report file: " + internalFile.getPath());

            if (!internalFile.delete()) {
                Log.w("BackgroundService", "failed to delete internal report file");
            }
        }

        if (publicFile.exists()) {
            Log.d("BackgroundService", "delete external share report file: " + publicFile.getPath());

            if (!publicFile.delete()) {
                Log.w("BackgroundService", "failed to delete external report file");
            }
        }
    }

    private void cancelWeatherAlerts() {
        SharedPreferencesUtil.cancelWeatherAlertValues(mPrefs);
    }

    private void cancelWeatherResetTrigger() {
        final Intent alarmIntent = new Intent(this, WeatherAlertAlarmReceiver.class);
        // Request code 1000 and the receiver class must match the call that scheduled the alarm.
        // FLAG_NO_CREATE looks up the existing PendingIntent instead of making a new one.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 1000, alarmIntent, PendingIntent.FLAG_NO_CREATE);
        final AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    private void checkAgeChange() {
        final String birthdayString;

        try {
            // The user must be non-null here; only a missing birthday or a ParseException is
            // handled.
            if ((birthdayString = user.getBirthday()) != null) {
                // The birthday must be "yyyy-MM-dd", for example "1980-04-07". Any other shape
                // throws ParseException, which is logged rather than rethrown.
                final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                final Date birthday = dateFormat.parse(birthdayString);
                final int age = DateUtil.getAge(birthday);

                // Charts are only re-requested at ages 30 to 70 that are multiples of 5. For
                // example, at age 35 with a stored group of 30, a download is queued; at age 36
                // nothing happens.
                if (age >= 30 && age <= 70 && age % 5 == 0) {
                    final int chrAgeGroup = SharedPreferencesUtil.getChrChartsAgeGroup(mPrefs);
                    if (chrAgeGroup < age) {
                        final Message msg = Message.obtain();
                        msg.obj = Messages.DOWNLOAD_CHARTS;
                        sendMessage(msg);
                    }
                }
            } else {
                final IllegalArgumentException iae = new IllegalArgumentException("No birthday was found for user.");
                Crashlytics.getInstance().core.logException(iae);
                Log.e("BackgroundService", "No birthday was found for user");
            }
        } catch (ParseException e) {
            Crashlytics.getInstance().core.logException(e);
            Log.e("BackgroundService", "ParseException thrown when trying to parse birthday.", e);
        }
    }

    private void evaluateBatteryPercent(final int percent) {
        // The user must be non-null with a tracker id, because the device type comes from the
        // tracker name.
        if (PeripheralUtil.hasLowBattery(percent, PeripheralUtil.getDeviceFromPeripheralName(user.getTrackerId()))) {
            new AsyncTask<Void, Void, Boolean>() {

                @Override
                protected Boolean doInBackground(Void... voids) {
                    //compare times now.
                    Long lastReminderTime = SharedPreferencesUtil.getBatteryLevelReminderTime(mPrefs);

                    //-1 means reminders are disabled.
                    if (lastReminderTime != -1 && (lastReminderTime == 0 || lastReminderTime <= System.currentTimeMillis())) {
                        return true;
                    } else {
                        return false;
                    }
                }

                @Override
                protected void onPostExecute(Boolean aBoolean) {
                    if (aBoolean) {
                        //we do realert, so store a new current time from which to send this again.
                        long timeOfWarning = System.currentTimeMillis() + 4 * 60 * 60 * 1000;

                        SharedPreferencesUtil.setBatteryLevelReminderTime(mPrefs, timeOfWarning);

                        //pop up friendly message.
                        Message msg = Message.obtain();
                        msg.obj = Messages.BATTERY_SHOW_WARNING;
                        sendMessage(msg);
                        Notification notification = new NotificationCompat.Builder(BackgroundService.this)
                                .setContentTitle(getString(R.string.battery_warning))
                                .setContentText(getString(R.string.EVENT_MESSAGE_DEVICE_LOWBATTERY))
                                .setSmallIcon(R.drawable.icon_notification)
                                .setContentIntent(PendingIntent.getActivity(BackgroundService.this, 0, new Intent(BackgroundService.this, BriratecMainActivity.class), 0)).build();//0 means without flags

                        // Get the notification manager
                        NotificationManager notificationManager = (NotificationManager) BackgroundService.this.getSystemService(Context.NOTIFICATION_SERVICE);
                        notification.flags |= Notification.FLAG_AUTO_CANCEL;
                        // A fixed id of 0 makes each new low-battery warning replace the previous
                        // one instead of stacking.
                        notificationManager.notify(0, notification);
                    }
                }
            }.execute();

        } else {
            //interpret as we are charged now; store a zero so the next time battery is low, it will notify immediately.
            SharedPreferencesUtil.setBatteryLevelReminderTime(mPrefs, 0);
        }

    }

    private void checkFirmwareFile() {
        if (user.hasTrackerId()) {
            briratecBluetoothManager.checkForUpdate(briratecBluetoothManager.getPeripheral(user.getTrackerId()));
        } else {
            Log.w("BackgroundService", "Skipping firmware update check; no user pebbleId");
        }
    }

    private void beginUpdate() {
        Log.d("BackgroundService", "BackgroundService received install firmware update message");

        // An OTA update requires a paired tracker. Without one this throws instead of returning
        // quietly.
        if (!user.hasTrackerId()) {
            throw new IllegalArgumentException("Attempted to OTA update without paired tracker.");
        }

        Peripheral peripheral = briratecBluetoothManager.getPeripheral(user.getTrackerId());

        // Data is synced before the update starts, but only if the peripheral is connected and the
        // network is up.
        downloadIfConnected(peripheral);

        briratecBluetoothManager.runUpdate(peripheral);
    }

    /**
     * This overload guards against a null user, a missing tracker id and an unknown peripheral
     * before syncing.
     */
    private void downloadIfConnected() {
        if (user != null && user.hasTrackerId()) {
            Peripheral p = briratecBluetoothManager.getPeripheral(user.getTrackerId());
            if (p != null) {
                downloadIfConnected(p);
            }
        }
    }

    /**
     * Syncing needs both a live Bluetooth connection and a network; if either is missing, this
     * does nothing.
     */
    private void downloadIfConnected(Peripheral p) {
        if (p.isConnected()) {
            if (NetworkUtil.isNetworkAvailable(this)) {
                briratecBluetoothManager.syncData(p);
            }
        }
    }

    /**
     * Entries are deleted by their UTC timestamps, in the same order as the array. An empty array
     * sends an empty list.
     */
    private void deleteCumulativeData(Peripheral p, BriratecCumulativeActivityData[] cumulatives) {
        BriratecDateTime[] times = new BriratecDateTime[cumulatives.length];

        for (int i = 0; i < cumulatives.length; i++) {
            times[i] = cumulatives[i].getUtc();
        }

        briratecBluetoothManager.deleteCumulativeActivityDataList(p, times);
    }

    private void getUpdatedStats() {
        final ExtendedResultReceiver backendStatsReceiver = new ExtendedResultReceiver(mHandler, this) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle data) {
                switch (resultCode) {
                    // Only HTTP 200 with a non-null body updates stats; every other code is logged
                    // and dropped.
                    case 200:
                        String responseString = BriratecRestService.getResponseStringFromBundle(data);
                        if (responseString != null) {
                            updateStats(responseString);
                        }
                        break;
                    default:
                        Log.e("BackgroundService", "failure to get updated stats, http code:" + resultCode);
                        break;

                }
            }
        };

        APIAccessUtil.getUpdatedStats(this, user, backendStatsReceiver);
    }


    private void getGeneralNotificationSettingsRequest() {

        final ExtendedResultReceiver backendGeneralNotificationReceiver = new ExtendedResultReceiver(mHandler, this) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle data) {

                switch (resultCode) {
                    case 200:
                        String responseString = BriratecRestService.getResponseStringFromBundle(data);
                        Log.i("BackgroundService", "got general notification settings");
                        Log.i("BackgroundService", "general: " + responseString);
                        GeneralNotificationSettingsUtil.populateGeneralNotificationTable(BackgroundService.this, responseString);
                        break;
                    default:
                        Log.e("BackgroundService", "error fetching general notification settings, resultCode: " + resultCode);

                        // On failure the table is still populated, with null passed in place of a
                        // response.
                        GeneralNotificationSettingsUtil.populateGeneralNotificationTable(BackgroundService.this, null);
                        break;
                }
            }
        };

        APIAccessUtil.getGeneralNotificationSettingsRequest(this, user, backendGeneralNotificationReceiver);
    }


    private void connectToRegisteredDevice() {

        if (BluetoothUtil.isBluetoothOn()) {
            Log.i("BackgroundService", "BTSTATE Attempting to connect to registered device " + (user != null ? user.getTrackerId() : null) + ".");

            // The tracker is found by scanning for its id; no stored address is used.
            if (user != null && user.hasTrackerId() && briratecBluetoothManager != null) {
                Log.i("BackgroundService", "BTSTATE Address unknown, scanning for device...");
                briratecBluetoothManager.scanFor(user.getTrackerId());
            } else {
                Log.e("BackgroundService", "Intransient error in connectToRegisteredDevice, something is null: " + user + " " + briratecBluetoothManager);
            }
        } else {
            // When Bluetooth is off the user is told, and any scan is stopped.
            alertBluetoothOff();
        }
    }

    private void getAllowedFeaturesFromBackend(final boolean shouldDownloadCharts) {

        // The user must be non-null. The tracker id decides between a serial-based lookup and the
        // no-device fallback.
        if (user.hasTrackerId()) {

            final EnabledFeaturesUtil.ServiceResultListener listener = (resultCode, isAllowed, e) -> {
                switch (resultCode) {
                    case 200:
                        if (isAllowed) {
                            Log.i("BackgroundService", "allowed, features loaded");

                            notifyUpdateFeatureCompleted();

                            if (shouldDownloadCharts) {
                                final Message msg = Message.obtain();
                                msg.obj = Messages.DOWNLOAD_CHARTS;
                                sendMessage(msg);
                            }
                        } else {
                            // An unrecognized device falls back to the default vendor's features
                            // and shows the not-recognized error.
                            Log.i("BackgroundService", "not allowed, getting default features");
                            getDefaultFeatures();
                            sendErrorMessageToActivity(R.string.DEVICE_NOT_RECOGNIZED_TITLE, getString(R.string.DEVICE_NOT_RECOGNIZED_TEXT), false);
                        }
                        break;
                    // Any non-200 result also falls back to default features, but with no message
                    // to the user.
                    default:
                        Log.i("BackgroundService", "failed to get appropriate response, getting default features");
                        getDefaultFeatures();
                        break;
                }
            };

            EnabledFeaturesUtil.getFeatureSetForSerial(this, user, user.getTrackerId(), null, listener);
        } else {
            //we didn't pair yet, assume standard features.
            Log.i("BackgroundService", "no device for loading features, getting standard feature set");
            EnabledFeaturesUtil.onNoDeviceRegistered(this, user, backupFeaturesLoaded);
        }
    }

    private void getDefaultFeatures() {
        final EnabledFeaturesUtil.ServiceResultListener listener = backupFeaturesLoaded;

        final EnabledFeaturesUtil.Vendor defaultVendor = EnabledFeaturesUtil.Vendor.DEFAULT;

        EnabledFeaturesUtil.getFeatureSetForVendor(this, user, defaultVendor.getName(), listener);

    }

    /**
     * This listener ignores its result code, so the completion notice goes out even if the backup
     * request failed.
     */
    private final EnabledFeaturesUtil.ServiceResultListener backupFeaturesLoaded =
            (resultCode, isAllowed, e) -> {
                Log.i("BackgroundService", "backup features loaded");
                notifyUpdateFeatureCompleted();
            };

    private final Set<Integer> usedIds = new HashSet<Integer>();

    /**
     * Ids are drawn from [0, Integer.MAX_VALUE) and redrawn until unused. Every id returned stays
     * in usedIds, so none repeats for the life of this service.
     */
    private int getNotificationId() {
        int i = new Random().nextInt(Integer.MAX_VALUE);
        if (!usedIds.contains(i)) {
            usedIds.add(i);
            return i;
        } else {
            return getNotificationId();
        }
    }

    /**
     * Returns the input unchanged when it is null or empty, or when the lookup finds no row. Only
     * a null cursor leads to the formatted number.
     */
    private String getContact(String fromNumber) {
        String toReturn = fromNumber;
        if (fromNumber != null && fromNumber.length() > 0) {
            Uri uri = Uri.withAppendedPath(
                    ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(fromNumber));

            String[] projection = new String[]
                    {
                            ContactsContract.PhoneLookup.DISPLAY_NAME
                    };

            Cursor cursor = getContentResolver().query(uri, projection, null, null, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    Log.d("BackgroundService", "Contact name found");
                    toReturn = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                }

                // The cursor is closed whether or not a row was found.
                cursor.close();
            } else {
                Log.d("BackgroundService", "No contact found for phone number");
                toReturn = PhoneNumberUtils.formatNumber(fromNumber);
                Log.v("BackgroundService", "formatted number is " + toReturn);
            }
        } else {
            Log.w("BackgroundService", "Received invalid phone number");
        }

        return toReturn;
    }

}
