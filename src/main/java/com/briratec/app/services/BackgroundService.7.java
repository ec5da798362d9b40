package com.briratec.app.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.briratec.app.android.DependencyInjector;
import com.briratec.app.android.UserPersister;
import com.briratec.app.android.alarm.Alarm;
import com.briratec.app.android.alarm.AlarmUtil;
import com.briratec.app.android.charts.ChartUtil;
import com.briratec.app.android.datastructures.Messages;
import com.briratec.app.android.features.journal.JournalManager;
import com.briratec.app.android.features.settings.BabySettingsListener;
import com.briratec.app.android.receivers.ExtendedResultReceiver;
import com.briratec.app.android.receivers.FitReceiver;
import com.briratec.app.android.receivers.HeartRateReceiver;
import com.briratec.app.android.receivers.WeatherAlertAlarmReceiver;
import com.briratec.app.feedback.Feedback;
import com.briratec.app.manager.LoggingManager;
import com.briratec.app.model.Energy;
import com.briratec.app.model.database.table.AlarmTable;
import com.briratec.app.offload.FileOffloader;
import com.briratec.app.util.DateUtil;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.rest.ActivityData;
import com.briratec.rest.BaseRestService;
import com.briratec.rest.GaeApi;
import com.briratec.rest.Goal;
import com.briratec.rest.Motion;
import com.briratec.rest.StatsActivityData;
import com.briratec.rest.User;
import com.briratec.sdk.PairingCallback;
import com.briratec.sdk.PairingSearchParams;
import com.briratec.sdk.Peripheral;
import com.briratec.sdk.PeripheralDelegate;
import com.briratec.sdk.BriratecActivityData;
import com.briratec.sdk.BriratecAlarm;
import com.briratec.sdk.BriratecBluetoothManager;
import com.briratec.sdk.BriratecDateTime;
import com.briratec.sdk.data.SyncResult;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundService extends Service implements PeripheralDelegate,
                                                           HeartRateReceiver,
                                                           DependencyInjector,
                                                           FitReceiver,
                                                           BabySettingsListener,
                                                           FileOffloader.FileOffloadListener
{
    private boolean registering = false;
    private boolean requestingWeather = false;
    private boolean isInteractive = false;
    private LoggingManager.LOGEVENT authFailStage = LoggingManager.LOGEVENT.AUTH_FAIL_CONNECTION;

    /** Keeps track of all current registered clients. */
    private final ArrayList<Messenger> mClients = new ArrayList<>();

    private SharedPreferences mPrefs;

    /** Project specific reference to User. */
    private User user;

    private ArrayList<Goal> currentGoals;
    /** Bundle used to send goals to client UI. */
    private Bundle goalBundle;

    private List<Alarm> alarmsSyncing;
    private List<Alarm> alarmsSent;

    private BriratecBluetoothManager briratecBluetoothManager = null;
    private Handler mHandler;

    private PairingSearchParams nearestParams;
    private PairingSearchParams preciseParams;

    /** Because this asynchronous task happens every time we get updated step counts, lets define it here instead of 
     *  creating a new Runnable every time. */
    private final Runnable saveActivityForUserRunnable = new Runnable() {
        @Override
        public void run() {
            // Saves whatever user holds at run time, not the state at the time of posting.
            Log.d("BackgroundService", "saving streaming data:" + user.getMotionState().toString());
            UserPersister.getInstance().saveUser(BackgroundService.this, user);
        }
    };
    private long timeOfNextSave = 0;

    @Override
    public void doOffload() {
        // An offload request starts a download only if a tracker is connected.
        downloadIfConnected();
    }

    private void sendGoals(ArrayList<Goal> goals) {
        if (goals != null) {
            // The bundle is reused for every goal send, and the "goals" entry is overwritten each
            // time. A null list sends nothing.
            if (goalBundle == null) {
                goalBundle = new Bundle();
            }
            goalBundle.putSerializable("goals", goals);
            Message msg = Message.obtain();
            msg.obj = Messages.PEDOMETER_MSG_TYPE_GOAL_DATA;
            msg.setData(goalBundle);
            Log.i("BackgroundService", "sending goal data to activity");
            sendMessage(msg);
        }
    }

    private void sendMessage(Message msg) {
        for (int i = mClients.size() - 1; i >= 0; i--) {
            try {
                // Each client gets its own copy, because a Message handed to Messenger.send cannot
                // be sent a second time.
                Message fwdMsg = Message.obtain();
                fwdMsg.copyFrom(msg);
                mClients.get(i).send(fwdMsg);
            } catch (RemoteException e) {
                // The client is dead.  Remove it from the list; we are going
                // through the list from back to front so this is safe to do
                // inside the loop.
                Log.e("BackgroundService", "Exception in sendMessage()", e);
                Crashlytics.getInstance().core.logException(e);
                // Removing index i only shifts entries that were already visited, so the backward
                // loop still reaches every remaining client.
                mClients.remove(i);
            }
        }
    }

    private void sendPairingResult(PairingCallback.SearchResult result) {
        Message msg = Message.obtain();
        msg.obj = Messages.PAIRING_SEARCH_RESULT;
        Bundle b = new Bundle();
        b.putSerializable("pairing_get_result", result);
        msg.setData(b);
        sendMessage(msg);
    }

    private void sendSonicStatus(Peripheral p) {
        if (this.user == null || this.user.getExtra("sonicStatus") == null) {
            return;
        }

        com.briratec.app.model.Extra sonicStatus = this.user.getExtra("sonicStatus");
        int machLevel = sonicStatus.getInt("earnedPoints", 0);
        // Percentage of the way from the current mach threshold to the next one. For example,
        // earned 150, current 100 and next 200 give (150 - 100) / (200 - 100) = 0.5, sent as 50.
        int levelProgress = (int) (100.0 * ((double) (sonicStatus.getLong("earnedPoints", 0) - sonicStatus.getLong("currentMachPointsRequired", 0)) /
                        (double) (sonicStatus.getLong("nextMachPointsRequired", 0) - sonicStatus.getLong("currentMachPointsRequired", 0))));
        this.briratecBluetoothManager.setCustomActivity(p, machLevel, levelProgress);
    }

    private void sendSyncResult(SyncResult result) {
        Message msg = Message.obtain();
        msg.obj = Messages.DEVICE_DOWNLOAD_RESULT;
        Bundle b = new Bundle();
        b.putSerializable("serializable", result);
        msg.setData(b);
        sendMessage(msg);
    }

    private void sendUpdatedEnergy(Energy energy) {
        Message msg = Message.obtain();
        msg.obj = Messages.PEDOMETER_MSG_TYPE_ENERGY_UPDATE;
        Bundle b = new Bundle();
        b.putSerializable("energy", energy);
        msg.setData(b);
        sendMessage(msg);
    }

    private void sendWeatherNotification(String weatherAlertText) {
        Log.i("BackgroundService", "sending weather notification");
        // With no alert text or no tracker ID, nothing is sent and nothing is stored.
        if (weatherAlertText != null && user.hasTrackerId()) {
            Peripheral p = briratecBluetoothManager.getPeripheral(user.getTrackerId());
            // There are three outcomes. Connected and awake sends the alert now. Disconnected
            // stores it to send on connect. Connected but sleep tracking stores it to send on
            // wake.
            if (p.isConnected() && briratecBluetoothManager.getSleepTrackingState(p) != BriratecBluetoothManager.SleepTrackingState.BRIRATEC_SLEEP_TRACKING_ON) {
                // add notification for 4:59AM tomorrow
                Calendar c = Calendar.getInstance();
                c.setTime(new Date());
                // Calendar carries the month and year over, so Dec 31 becomes Jan 1 of the next
                // year.
                c.add(Calendar.DAY_OF_YEAR, 1);
                BriratecDateTime briratecDateTime = new BriratecDateTime(c.get(Calendar.YEAR),
                        c.get(Calendar.MONTH) + 1, //java.util.Calendar months are based off of zero, BriratecDateTime is not
                        c.get(Calendar.DAY_OF_MONTH), 4, 59);
                briratecBluetoothManager.addNotification(p, getNotificationId(), BriratecBluetoothManager.NotificationType.BRIRATEC_NOTIFICATION_TYPE_GENERAL, weatherAlertText,
                        "", null, briratecDateTime);

                Log.i("BackgroundService", "Weather Alert Sent to Device " + weatherAlertText);

                // store sent status in prefs so that we'll make sure we don't do it again
                SharedPreferences.Editor edit = mPrefs.edit();
                edit.putBoolean("weather_alert_sent", true);
                edit.putBoolean("weather_alert_add_notification_on_connect", false);
                edit.putBoolean("weather_alert_add_notification_on_wake", false);
                edit.remove("weather_alert_text");
                edit.apply();
            } else if (!p.isConnected()) {
                Log.i("BackgroundService", "device not connected, weather alert stored");
                SharedPreferences.Editor edit = mPrefs.edit();
                edit.putBoolean("weather_alert_add_notification_on_connect", true);
                edit.putString("weather_alert_text", weatherAlertText);
                edit.apply();
            } else if (p.isConnected() && briratecBluetoothManager.getSleepTrackingState(p) == BriratecBluetoothManager.SleepTrackingState.BRIRATEC_SLEEP_TRACKING_ON) {
                Log.i("BackgroundService", "device is asleep, weather alert stored");
                SharedPreferences.Editor edit = mPrefs.edit();
                edit.putBoolean("weather_alert_add_notification_on_wake", true);
                edit.putString("weather_alert_text", weatherAlertText);
                edit.apply();
            }
        }
    }

    private void setPeripheralUserData() {
        if( this.user != null && this.user.getProfile() != null && user.hasTrackerId() &&
            briratecBluetoothManager.isTracked(user.getTrackerId())) {
            Log.i("BackgroundService", "setting user profile on tracker");
            Peripheral p = briratecBluetoothManager.getPeripheral(user.getTrackerId());
            briratecBluetoothManager.updateUser(p, this.user);
            // Reapplies the service's interactive flag, because updating the user profile on the
            // tracker is done separately from interactive mode.
            briratecBluetoothManager.setInteractiveMode(p, this.isInteractive);
        } else {
            Log.w("BackgroundService", "No user or paired tracker on profile update.");
        }
    }

    private synchronized void setRegistering(boolean r) {
        Log.i("BackgroundService", "Setting registering from " + registering + " to " + r);
        // authFailStage is reset and AUTH_BEGIN is logged only on an actual change. A repeated
        // setRegistering(true) logs nothing more.
        if (registering != r) {
            // Reset the authFailStage to the minimum stage.
            authFailStage = LoggingManager.LOGEVENT.AUTH_FAIL_CONNECTION;
            if (r) {
                LoggingManager.logEvent(LoggingManager.LOGEVENT.AUTH_BEGIN, "Daily Attempt Number",
                        Integer.toString(SharedPreferencesUtil.getDailyCount(
                                this, LoggingManager.LOGEVENT.AUTH_BEGIN.toString())));
            }
        }
        registering = r;
    }

    /**
     * The current RSSI settings will be updated as nearest and precise params.
     */
    private void setRssiSettings() {
        ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(mHandler, this) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle resultData) {
                switch (resultCode) {
                    case 200: {
                        try {
                            JSONObject rssiSettingsResponse = new JSONObject(BaseRestService.getResponseStringFromBundle(resultData));
                            int threshold = rssiSettingsResponse.getInt("threshold");
                            int delta = rssiSettingsResponse.getInt("delta");
                            int duration = rssiSettingsResponse.getInt("sustained_ms");
                            Log.d("BackgroundService", "RSSI Settings: threshold: " + threshold + " delta: " + delta
                                    + " sustained_ms: " + duration);
                            // Both params are assigned only after all three fields parse. A
                            // missing field or a non-200 result keeps the previous params. The
                            // nearest search uses a delta of 0, and the precise search uses the
                            // server's delta.
                            nearestParams = new PairingSearchParams(threshold, 0, duration);
                            preciseParams = new PairingSearchParams(threshold, delta, duration);
                        } catch (JSONException e) {
                            Log.e("BackgroundService", "There was a problem getting RSSI settings.", e);
                        }
                        break;
                    }
                    default: {
                        Log.e("BackgroundService", "There was a problem getting RSSI settings from the service with error code: " + resultCode);
                        break;
                    }
                }
            }
        };

        GaeApi.getRssiSettings(this, resultReceiver);
    }

    /**
     * Sets up a daily repeating alarm at 5 AM local time so we can reset the weather alert setting stored in Shared Prefs.
     */
    private void setUpWeatherResetTriggers() {
        try {
            // create a daily repeating alarm at 5 AM local time
            Log.i("BackgroundService", "setting up weather reset triggers");
            // FLAG_CANCEL_CURRENT cancels any earlier intent with request code 1000, so repeated
            // calls leave a single repeating alarm firing.
            PendingIntent weatherAlertAlarmIntent = PendingIntent.getBroadcast(this, 1000, new Intent(this,
                    WeatherAlertAlarmReceiver.class), PendingIntent.FLAG_CANCEL_CURRENT);

            AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(System.currentTimeMillis());
            // The first trigger is always 5:00 the next day, even when it is still before 5 AM
            // today. At 03:00 on the 10th, the first trigger is 05:00 on the 11th.
            c.add(Calendar.DAY_OF_MONTH, 1);
            c.set(Calendar.HOUR_OF_DAY, 5);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);

            // repeat daily
            alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), AlarmManager.INTERVAL_DAY, weatherAlertAlarmIntent);

            // If alerts are on and none has been sent yet, reset now rather than waiting for the
            // first 5 AM trigger.
            if (SharedPreferencesUtil.getTouchSetting(this, "weather_alerts_on") && !mPrefs.getBoolean("weather_alert_sent", false)) {
                resetWeatherAlerts();
            }
        } catch (SecurityException e) {
            Crashlytics.getInstance().core.logException(e);
        }
    }

    private List<Peripheral> sortFoundDevices() {
        List<Peripheral> sortedList = new ArrayList<>();
        for (Map.Entry<String, Peripheral> e : briratecBluetoothManager.getFoundPeripherals().entrySet()) {
            sortedList.add(e.getValue());
        }
        // The order comes from Peripheral's natural ordering.
        Collections.sort(sortedList);
        return sortedList;
    }

    /**
     * Enables interactive mode on the tracker.
     */
    private void startInteractive() {
        if (!isInteractive) {
            if (this.user == null) {
                this.user = UserPersister.getInstance().getUser(this);
            }
            if (this.user != null && this.user.hasTrackerId()) {
                Log.d("BackgroundService", "enabling interactive mode");
                Peripheral trackedPebble = briratecBluetoothManager.getPeripheral(user.getTrackerId());
                if (trackedPebble.isConnected()) {
                    briratecBluetoothManager.setInteractiveMode(trackedPebble, true);
                }
                // The flag is set even when the tracker is disconnected, so setPeripheralUserData
                // applies it on the next profile update.
                isInteractive = true;
            }
        } else {
            Log.i("BackgroundService", "interactive mode already on");
        }
    }

    private void stopInteractive() {
        if (isInteractive) {
            if (user.hasTrackerId()) {
                Log.d("BackgroundService", "disabling interactive mode");
                Peripheral trackedPebble = briratecBluetoothManager.getPeripheral(user.getTrackerId());
                if (trackedPebble.isConnected()) {
                    briratecBluetoothManager.setInteractiveMode(trackedPebble, false);
                }
            }
            // The flag is cleared even without a tracker ID, so the service's state always ends up
            // off.
            isInteractive = false;
        } else {
            Log.i("BackgroundService", "interactive mode already off");
        }
    }

    /**
     * Gets all alarms and sends them to the tracker.
     */
    private void syncAlarmsToDevice() {
        // Without a tracker ID no task runs and no sync result is sent to clients.
        if (user.hasTrackerId()) {
            new AsyncTask<Void, Void, List<Alarm>>() {

                @Override
                protected List<Alarm> doInBackground(Void... voids) {
                    return AlarmTable.getInstance().getAllAlarms(BackgroundService.this);
                }

                @Override
                protected void onPostExecute(List<Alarm> alarms) {
                    if (alarms != null) {
                        // Checked again after the background read, because the tracker ID may have
                        // been removed in the meantime.
                        if (user.hasTrackerId()) {
                            alarmsSyncing = alarms;
                            // alarmsSyncing keeps every alarm read from the table, while
                            // alarmsSent holds only the ones that are on and not deleted, in the
                            // order sent.
                            alarmsSent = new ArrayList<>();

                            for (Alarm a : alarms) {
                                if (a.isOn() && !a.isDeleted()) {
                                    alarmsSent.add(a);
                                }
                            }

                            BriratecAlarm[] briratecAlarms = new BriratecAlarm[alarmsSent.size()];

                            for (int i = 0; i < alarmsSent.size(); i++) {
                                Alarm a = alarmsSent.get(i);

                                // Only hour and minute are replaced, so the date is today and the
                                // seconds are those of now. At 08:30, a 07:00 alarm is moved to
                                // 07:00 tomorrow.
                                Calendar calendar = Calendar.getInstance();
                                calendar.set(Calendar.HOUR_OF_DAY, a.getHour());
                                calendar.set(Calendar.MINUTE, a.getMinute());

                                // If the calendar time is before the current time, assume that it's meant to occur on the next day.
                                if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
                                    calendar.add(Calendar.DAY_OF_YEAR, 1);
                                }
                                BriratecDateTime dateTime = DateUtil.getBriratecDateTimeFromDate(calendar.getTime());
                                List<BriratecAlarm.DayOfWeek> daysOfWeek = DateUtil.getListDayOfWeekFromAlarm(a);

                                BriratecAlarm.BriratecAlarmType alarmType = a.getBriratecAlarmType();
                                // Types in actionReminderTypes are sent to the tracker as plain
                                // reminders.
                                if (actionReminderTypes.contains(alarmType)) {
                                    alarmType = BriratecAlarm.BriratecAlarmType.BRIRATEC_ALARM_REMINDER;
                                }

                                briratecAlarms[i] = new BriratecAlarm(dateTime, daysOfWeek, a.getMessage(), alarmType);

                                // A recurring alarm gets epoch 0. A one-shot alarm stores its fire
                                // time in epoch seconds.
                                if (daysOfWeek.size() > 0) {
                                    // Invalidate the epoch for recurring alarms
                                    a.setEpoch(0);
                                } else {
                                    // update alarm table epoch to track this alarm without tracker's help
                                    long epoch = TimeUnit.MILLISECONDS.toSeconds(DateUtil.getDateFromBriratecDateTime(dateTime).getTime());
                                    a.setEpoch(epoch);
                                }
                            }

                            Peripheral trackedPebble = briratecBluetoothManager.getPeripheral(user.getTrackerId());
                            if (trackedPebble.isConnected()) {
                                Log.i("BackgroundService", "alarm sync attempt result: "
                                        + briratecBluetoothManager.setAlarms(trackedPebble, briratecAlarms, AlarmUtil.getNumberOfSnoozeCycles(),
                                        AlarmUtil.getNumberOfVibrations(), AlarmUtil.getVibrationDurationInSeconds()));
                            }

                            // Start the 30 second sync timeout.
                            mHandler.postDelayed(alarmTimeoutRunnable, TimeUnit.SECONDS.toMillis(30));
                        } else {
                            Log.w("BackgroundService", "attempting to sync alarms when user has no pebble ID");
                            Crashlytics.getInstance().core.logException(new IllegalStateException("no pebble ID when syncing alarms"));
                            sendAlarmsSyncResult(false, 0);
                        }
                    } else {
                        // A null alarm list is reported as success with a count of 0.
                        sendAlarmsSyncResult(true, 0);
                    }
                }
            }.execute();
        } else {
            Log.i("BackgroundService", "Did not sync alarm, because user did not have a pebble ID");
        }
    }

    private void tryWeatherAgain() {
        if (mHandler != null) {
            // 1000 * 60 * 15 = 900000 ms. Until this runs, updatePedoActivity makes no new weather
            // request.
            mHandler.postDelayed(() -> requestingWeather = false, 1000 * 60 * 15); //allow a new weather request after 15min
        }
    }

    private void unregisterReceiverUtil(BroadcastReceiver receiver, String receiverName) {
        try {
            unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // Unregistering a receiver that is not registered throws, so the error is logged and
            // shutdown continues.
            Log.e("BackgroundService", "Cannot unregister " + receiverName + ", because receiver was not registered", e);
            Crashlytics.logException(e);
        }
    }

    /**
     * Sends the current daily activity and goals to the clients.
     */
    private void updateClients() {
        if (this.user != null) {
            sendActivityData(this.user.getMotionState().getActivityData(Motion.ActivityType.ACTIVITY_TYPE_DAILY));
        }
        if (this.currentGoals != null && this.currentGoals.size() > 0) {
            sendGoals(this.currentGoals);
        }
    }

    /**
     * Updates saved activity with pebble data and returns the user to a client.
     *
     * @param data Pebble Activity data that will be added to the user's current activity.
     */
    private void updatePedoActivity(BriratecActivityData data) {
        if (this.user == null) {
            UserPersister persister = UserPersister.getInstance();
            this.user = persister.getUser(this);

            if (this.user == null) {
                Log.e("BackgroundService", "no user available in updatePedoActivity");
                persister.sendKickOut(this);
                return;
            }
        }

        // Roll the day over if the stored daily activity is not from today.
        Motion motionState = this.user.getMotionState();
        ActivityData currentDailyActivity = motionState.getActivityData(Motion.ActivityType.ACTIVITY_TYPE_DAILY);
        // Roll over before applying the tracker data, so today's counts are never written onto
        // yesterday's record.
        if (!DateUtil.getCurrentDateAsString().equals(currentDailyActivity.getActivityDate())) {
            Log.d("BackgroundService", "new day detected in updatePedoActivity, calling newDay");
            rollover(motionState);

            // re-query, since it has been updated
            currentDailyActivity = motionState.getActivityData(Motion.ActivityType.ACTIVITY_TYPE_DAILY);
        }

        // Update stats on the user object
        currentDailyActivity.setActivityData(data);

        // Update energy using the created energy calculation from the device.
        Energy userEnergy = motionState.getEnergyData();
        userEnergy.updatePebbleCreatedEnergy(currentDailyActivity.getWalkCount(), currentDailyActivity.getRunCount(), currentDailyActivity.getStairCount());

        // If we haven't recorded the first, 500+ step in a day, check it now
        if (currentDailyActivity.getStepCount() >= 500) {
            SharedPreferences prefs = getSharedPreferences("user", Context.MODE_PRIVATE);
            final String last500Day = SharedPreferencesUtil.getLast500DailyStepsDate(prefs);
            final String today = DateUtil.getCurrentDateAsString();
            if (!last500Day.equals(today)) {
                LoggingManager.logEvent(LoggingManager.LOGEVENT.HAS_500_STEPS_TODAY);
                SharedPreferencesUtil.reached500DailySteps(prefs, today);
            }
        }

        if (SharedPreferencesUtil.getTouchSetting(this, "weather_alerts_on")) {
            if (mPrefs.getBoolean("check_weather_steps", true) && !requestingWeather) {
                Calendar c = Calendar.getInstance();

                // No weather request is made before 5 AM, the same hour the reset alarm fires.
                if (c.get(Calendar.HOUR_OF_DAY) >= 5) {
                    final int lastWeatherSteps = SharedPreferencesUtil.getWeatherStepDelta(mPrefs, currentDailyActivity.getStepCount());
                    // A request needs at least 100 steps since the last weather check.
                    if (lastWeatherSteps >= 100) {
                        Log.i("BackgroundService", "requesting weather alert");
                        // Set before the request so that step updates arriving meanwhile do not
                        // start a second one.
                        requestingWeather = true;
                        cancelWeatherAlerts();
                        requestLocationForForecast();
                    }
                }
            }
        }

        // send the daily activity to the clients
        sendActivityData(currentDailyActivity);

        // send the updated energy to the clients
        sendUpdatedEnergy(this.user.getMotionState().getEnergyData());

        // then save the user periodically, at most once a minute
        if (System.currentTimeMillis() > this.timeOfNextSave) {
            this.timeOfNextSave = System.currentTimeMillis() + 60000L;
            mHandler.postDelayed(saveActivityForUserRunnable, 60000L);
        }
    }

    /**
     * Parses and persists new stats. Includes the response body if any relevant data needs to be persisted.
     */
    private void updateStats(String responseBody) {
        Log.d("BackgroundService", "update stats response body: " + responseBody);
        if (this.user == null) {
            this.user = UserPersister.getInstance().getUser(this);
        }
        try {
            JSONObject mainJson = new JSONObject(responseBody);
            // A response without "stats" throws here, and the user is not saved.
            JSONObject statsJson = mainJson.getJSONObject("stats");
            if (statsJson != null) {
                Motion motionState = this.user.getMotionState();
                // Without a stored motion state a fresh one is built, so the parsed stats still
                // have somewhere to go.
                if (motionState == null) {
                    motionState = new Motion();
                }

                if (statsJson.has("weeklyMotions")) {
                    JSONObject weeklyJson = statsJson.getJSONObject("weeklyMotions");
                    motionState.setActivityData(new ActivityData(weeklyJson), Motion.ActivityType.ACTIVITY_TYPE_WEEKLY);
                }
                if (statsJson.has("totalMotions")) {
                    JSONObject totalJson = statsJson.getJSONObject("totalMotions");
                    ActivityData data = new ActivityData(totalJson);
                    motionState.setActivityData(data, Motion.ActivityType.ACTIVITY_TYPE_ALLTIME);

                    Energy userEnergy = motionState.getEnergyData();
                    // Energy is created on demand, so the first all-time stats can set created
                    // energy.
                    if (userEnergy == null) {
                        userEnergy = new Energy();
                        motionState.setEnergyData(userEnergy);
                    }
                    userEnergy.setCreatedEnergy(data.getWalkCount(), data.getRunCount(), data.getStairCount());
                    sendUpdatedEnergy(userEnergy);
                }
                // Personal bests are replaced only when both the totals and the individual bests
                // are present. The same applies to the weekly and average blocks below.
                if (statsJson.has("bestMotions") && statsJson.has("bestIndividualMotions")) {
                    motionState.setActivityData(StatsActivityData.createStatsActivityData(statsJson.getJSONObject("bestMotions"),
                            statsJson.getJSONObject("bestIndividualMotions")),
                            Motion.ActivityType.ACTIVITY_TYPE_PERSONALBEST);
                }
                if (statsJson.has("bestWeeklyMotions") && statsJson.has("bestIndividualWeeklyMotions")) {
                    motionState.setActivityData(StatsActivityData.createStatsActivityData(statsJson.getJSONObject("bestWeeklyMotions"),
                            statsJson.getJSONObject("bestIndividualWeeklyMotions")),
                            Motion.ActivityType.ACTIVITY_TYPE_PERSONALBEST_WEEKLY);
                }
                if (statsJson.has("totalMotionsForAverage") && statsJson.has("numAvgDays")) {
                    motionState.setActivityData(StatsActivityData.createAverageStatsActivityData(statsJson.getJSONObject("totalMotionsForAverage"),
                            statsJson.getInt("numAvgDays")),
                            Motion.ActivityType.ACTIVITY_TYPE_DAILYAVERAGE);
                }
                this.user.setMotionState(motionState);
            }
            // Persisting happens only after the whole response has parsed. Any JSONException skips
            // the save.
            saveAndPersistUser();
        } catch (JSONException e) {
            Crashlytics.getInstance().core.logException(e);
            Log.e("BackgroundService", "problem with updateStats", e);
        }
    }

    @Override
    public ChartUtil getChartUtil() {
        // This service supplies no ChartUtil, Feedback or JournalManager, so callers that inject
        // from it receive null.
        return null;
    }

    @Override
    public Feedback getFeedback() {
        return null;
    }

    @Override
    public JournalManager getJournalManager() {
        return null;
    }

}
