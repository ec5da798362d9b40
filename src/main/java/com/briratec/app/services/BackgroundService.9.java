package com.briratec.app.services;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import com.briratec.app.android.DependencyInjector;
import com.briratec.app.android.R;
import com.briratec.app.android.UserPersister;
import com.briratec.app.android.alarm.Alarm;
import com.briratec.app.android.datastructures.Messages;
import com.briratec.app.android.features.settings.BabySettingsListener;
import com.briratec.app.android.pairing.PairingError;
import com.briratec.app.android.receivers.ExtendedResultReceiver;
import com.briratec.app.android.receivers.FitReceiver;
import com.briratec.app.android.receivers.HeartRateReceiver;
import com.briratec.app.android.receivers.NotificationReceiver;
import com.briratec.app.api.CumulativeDataOffloader;
import com.briratec.app.api.NotificationStatusSubmitter;
import com.briratec.app.manager.LoggingManager;
import com.briratec.app.manager.UpdateManager;
import com.briratec.app.model.database.table.AlarmTable;
import com.briratec.app.offload.FileOffloader;
import com.briratec.app.util.AppLinkUtil;
import com.briratec.app.util.EnabledFeaturesUtil;
import com.briratec.app.util.NetworkUtil;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.rest.Motion;
import com.briratec.rest.RestResult;
import com.briratec.rest.User;
import com.briratec.sdk.BluetoothResult;
import com.briratec.sdk.Peripheral;
import com.briratec.sdk.PeripheralDelegate;
import com.briratec.sdk.BriratecBluetoothManager;
import com.briratec.sdk.BriratecCumulativeActivityData;
import com.briratec.sdk.data.PairResult;
import com.briratec.sdk.data.BriratecOperationStatus;
import com.briratec.sdk.data.SyncResult;
import com.briratec.sdk.data.UpdateResult;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

/**
 * This Service keeps the Briratec SDK data stream active, regardless of what the activities are doing.
 * <p/>
 * Communication with the foreground activities is handled via Message objects.
 */
public class BackgroundService extends Service implements PeripheralDelegate, HeartRateReceiver, DependencyInjector,
        FitReceiver, BabySettingsListener, FileOffloader.FileOffloadListener {

    // Parameters used in logging
    private final static HashMap<String, String> params = new HashMap<String, String>();

    private Handler mHandler;

    private SharedPreferences mPrefs;

    private NotificationReceiver mPushNotificationReceiver;

    // Notification for foregrounding the Service
    private Notification foregroundServiceNotification;

    private User user;

    // Stage of auth fail
    private LoggingManager.LOGEVENT authFailStage = LoggingManager.LOGEVENT.AUTH_FAIL_CONNECTION;

    private Bundle activityDataBundle;

    private BriratecOperationStatus currentOpStatus;

    /**
     * -1 means OTA_UPDATE_BEGIN has not been logged for the current update.
     */
    private int updateProgress = -1;

    // These are used to keep track of what's send to be put on the tracker
    // and are needed in onSaveAlarms()
    private List<Alarm> alarmsSent;
    private List<Alarm> alarmsSyncing;

    private BriratecBluetoothManager briratecBluetoothManager = null;

    // Variables related to location services and getting the weather
    private LocationManager locationManager = null;
    private Criteria locationCriteria = null;

    private BriratecBluetoothManager.SleepTrackingState currentSleepState = BriratecBluetoothManager.SleepTrackingState.BRIRATEC_SLEEP_TRACKING_UNKNOWN;

    @Override
    public void onSyncProgress(Peripheral peripheral, double progress) {
    }

    @Override
    public void onSyncCompleted(Peripheral peripheral, SyncResult result) {
        if (result != SyncResult.SUCCESS) {
            // Any result other than SUCCESS persists the needs-sync flag.
            Log.w("BackgroundService",  "Sync failed, persisting needs sync flag.");
            SharedPreferencesUtil.setNeedsSync(mPrefs);
        } else {
            // Start OTA if necessary
            FileOffloader fileOffloader = FileOffloader.getInstance(BackgroundService.this);
            // Checking and clearing the OTA hold happens under the same lock on the FileOffloader
            // instance that sets it in onUpdateComplete(). A held update therefore starts on only
            // one successful sync.
            synchronized (fileOffloader) {
                if (fileOffloader.isBlockingOta()) {
                    // The flag is cleared before runUpdate() is called, so another successful sync
                    // arriving later does not start the same update again.
                    fileOffloader.setBlockingOta(false);
                    briratecBluetoothManager.runUpdate(peripheral);
                }
            }
        }

        sendSyncResult(result);
    }

    @Override
    public void receivedMusicCommand(Peripheral peripheral, Intent intent) {
        Log.i("BackgroundService", "received music command, music is " +
                (EnabledFeaturesUtil.Feature.MUSIC_CONTROL.isEnabled() ? "enabled" : "disabled"));
        if (EnabledFeaturesUtil.Feature.MUSIC_CONTROL.isEnabled()) {
            sendBroadcast(intent);
        }
        // "play" is matched ignoring case. It schedules checkMusicPlaying after 500 ms even when
        // music control is disabled. Any other command cancels a pending check.
        if (intent.getStringExtra("command").equalsIgnoreCase("play")) {
            mHandler.postDelayed(checkMusicPlaying, 500);
        } else {
            mHandler.removeCallbacks(checkMusicPlaying);
        }
    }

    @Override
    public void onPromptBluetoothRestart() {
        Message m = Message.obtain();
        m.obj = Messages.BLUETOOTH_RESET_POPUP;
        sendMessage(m);
    }

    @Override
    public void updateCumulativeData(final Peripheral peripheral, final BriratecCumulativeActivityData[] data) {

        ExtendedResultReceiver offloadResultReceiver = new ExtendedResultReceiver(mHandler, this) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle resultData) {
                switch (resultCode) {
                    case 200:
                        // Only result code 200 deletes the data from the tracker. On any other
                        // code it stays there.
                        deleteCumulativeData(peripheral, data);

                        break;
                    default:
                        Log.e("BackgroundService", "failed to offload cumulative data, result: "
                                + resultCode);
                }
            }
        };

        CumulativeDataOffloader.offloadCumulativeData(this, data, peripheral.getDeviceInfo(), user, offloadResultReceiver);

    }

    @Override
    public void onReceiveHeartRateData(Bundle info, Bundle data) {
        Message m = Message.obtain();
        m.setData(data);
        m.obj = Messages.HEART_RATE_UPDATE;
        sendMessage(m);
    }

    @Override
    public void onSaveAlarms(Peripheral peripheral, boolean success) {
        if (success) {
            // The current list references are copied before the task runs. A later sync that
            // replaces alarmsSyncing or alarmsSent does not change the batch being saved here.
            final List<Alarm> alarmsSyncingList = alarmsSyncing;
            final List<Alarm> alarmsSentList = alarmsSent;
            // Mark the alarms as synced in the database
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    int i = 0;
                    if (alarmsSyncingList != null) {
                        for (i = 0; i < alarmsSyncingList.size(); i++) {
                            Alarm alarm = alarmsSyncingList.get(i);
                            alarm.setSyncedToDevice(true);
                            AlarmTable.getInstance().setAlarmSyncedToDevice(BackgroundService.this, alarm);
                        }
                        // The counter is shared by both loops. The second loop has no initializer
                        // and starts from this value, so without this reset it would skip entries
                        // of alarmsSentList. When alarmsSyncingList is null, i is still 0 from its
                        // declaration.
                        i = 0;
                    } else {
                        Log.d("BackgroundService", "alarmsSyncingList is null, skipping setting syncedToDevice");
                    }

                    if (alarmsSentList != null) {
                        for (; i < alarmsSentList.size(); i++) {
                            Alarm alarm = alarmsSentList.get(i);
                            AlarmTable.getInstance().setAlarmAndEpoch(BackgroundService.this, alarm);
                        }
                    } else {
                        Log.d("BackgroundService", "alarmsSentList is null, skipping setAlarmAndEpoch");
                    }

                    Intent msg = new Intent("alarms_changed");
                    Bundle extras = new Bundle();
                    extras.putBoolean("alarms_written_to_tracker", true);
                    msg.putExtras(extras);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(msg);

                    // The broadcast is sent from the worker thread before the table is cleaned.
                    // The UI callback in onPostExecute() runs on the main thread only after
                    // clean() has returned.
                    AlarmTable.getInstance().clean(BackgroundService.this);
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    // Once the alarms are saved and the DB is cleaned up, send the callback to the UI
                    sendAlarmsSyncResult(true, 0);
                }

            }.execute();
        } else {
            sendAlarmsSyncResult(false, R.string.alarm_sync_failed);
        }
    }

    @Override
    public void onReadyForRegistration(Peripheral peripheral) {
        briratecBluetoothManager.beginRegistration(peripheral, user);
    }

    @Override
    public void onRegistrationProgress(Peripheral peripheral, double progress) {
    }

    @Override
    public void onRegistrationComplete(Peripheral peripheral, PairResult result) {
        setRegistering(false);

        // The user is saved and the feature list requested on every registration result, whether
        // it succeeded or failed.
        UserPersister.getInstance().saveUser(BackgroundService.this, this.user);

        // whenever we register, reget the server's feature list
        getAllowedFeaturesFromBackend(true);

        Message m = Message.obtain();
        if (result == PairResult.SUCCESS) {
            Log.i("BackgroundService", "Tracker registration complete.");

            LoggingManager.logEvent(LoggingManager.LOGEVENT.AUTH_SUCCESSFUL, "Daily Attempt Number",
                    Integer.toString(SharedPreferencesUtil.getDailyCount(BackgroundService.this,
                            LoggingManager.LOGEVENT.AUTH_SUCCESSFUL.toString())));
            mPushNotificationReceiver.setPeripheralName(this.user.getTrackerId());
            m.obj = Messages.PERIPHERAL_MSG_TYPE_AUTH_COMPLETE;

        } else {
            Log.e("BackgroundService", "Failing auth...");
            LoggingManager.logEvent(authFailStage, params);
            m.obj = Messages.PERIPHERAL_MSG_TYPE_AUTH_FAILED;
            PairingError error;
            // The case labels are positions in the lookup table indexed by result.ordinal(), not
            // the PairResult ordinals themselves. A result missing from this switch throws
            // IllegalArgumentException, so a new PairResult needs a case here.
            switch (_getcom_briratec_sdk_data_PairResultSwitchesValues()[result.ordinal()]) {
                case 1:
                    error = PairingError.ALREADY_AUTHORIZED;
                    break;
                case 2:
                    error = PairingError.USER_ALREADY_HAS_PEBBLE;
                    break;
                case 3:
                    error = PairingError.AUTH_ERROR;
                    break;
                case 4:
                    error = PairingError.INCORRECT_BRAND;
                    break;
                case 5:
                    error = PairingError.INTERNET_DISABLED;
                    break;
                case 6:
                    error = PairingError.NO_DEVICE_FOUND;
                    break;
                case 7:
                    error = PairingError.NETWORK_ERROR;
                    break;
                case 8:
                    error = PairingError.PRE_AUTH_OFFLOAD;
                    break;
                case 9:
                    error = PairingError.SCAN_FAILED;
                    break;
                case 10:
                    error = PairingError.TIMEOUT;
                    break;
                case 11:
                    error = PairingError.TOKEN_FAIL;
                    break;
                default:
                    throw new IllegalArgumentException("Unknown pair result " + result + ", update code.");
            }
            Bundle bundle = new Bundle();
            // The error is sent as its ordinal, so the receiver must decode it with
            // PairingError.values(). Reordering PairingError changes what each sent number means.
            bundle.putInt("integer", error.ordinal());
            m.setData(bundle);
        }
        sendMessage(m);
    }

    @Override
    public void onSearching() {
        Log.i("BackgroundService", "Sending search message to activity");
        Message m = Message.obtain();
        m.obj = Messages.PERIPHERAL_MSG_TYPE_SEARCHING;
        sendMessage(m);
    }

    @Override
    public void onSleepModeChanged(Peripheral peripheral, BriratecBluetoothManager.SleepTrackingState state) {
        // Without a tracker id, sleep events are ignored and currentSleepState keeps its old
        // value.
        if (this.user.hasTrackerId()) {
            // Case 1 reports sleep mode off and case 2 reports it on. The download runs only when
            // the previous state was BRIRATEC_SLEEP_TRACKING_ON, that is, on a transition, not on a
            // repeated event.
            switch (_getcom_briratec_sdk_BriratecBluetoothManager$SleepTrackingStateSwitchesValues()[state.ordinal()]) {
                case 1:
                    if (currentSleepState == BriratecBluetoothManager.SleepTrackingState.BRIRATEC_SLEEP_TRACKING_ON) {
                        downloadIfConnected(peripheral);
                    }
                    sendCurrentSleepMode(false);
                    if (mPrefs.getBoolean("weather_alert_add_notification_on_wake", false)) {
                        String alert = mPrefs.getString("weather_alert_text", null);
                        sendWeatherNotification(alert);
                    }
                    break;
                case 2:
                    sendCurrentSleepMode(true);
                    break;
                default:
                    break;
            }
            // The state is stored after the switch so that case 1 compares against the previous
            // state. Assigning it earlier would stop the download on transitions.
            currentSleepState = state;
        }
    }

    /**
     * This keeps the Service alive on its own, independent of Activities.
     *
     * @param intent  intent to start the Service if not running
     * @param flags   flags
     * @param startId id
     * @return "sticky" if a user is logged in, otherwise "not sticky"
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("BackgroundService", "onStartCommand");

        user = UserPersister.getInstance().getUser(this);

        // With no stored user, the service asks for a kick-out and stops itself. START_NOT_STICKY
        // keeps the system from recreating it.
        if (user != null) {
            // Make sure we have a Bundle object for tracker data.
            if (activityDataBundle == null) {
                activityDataBundle = new Bundle();
            }

            // Foreground mode with notification id 1 is entered only when the preference is set.
            if (SharedPreferencesUtil.getForegroundService(BackgroundService.this))
                startForeground(1, foregroundServiceNotification);

            setRegistering(false);

            // Connect to the user's registered device on launch
            if (user != null) {
                if (user.hasTrackerId()) {
                    final Peripheral peripheral = briratecBluetoothManager.getPeripheral(user.getTrackerId());

                    // A connection attempt is made only when the registered peripheral is not
                    // already connected.
                    if (!peripheral.isConnected()) {
                        connectToRegisteredDevice();
                    }
                }
            }

            final Motion motionState = user.getMotionState();
            Bundle b = motionState.getActivityData(Motion.ActivityType.ACTIVITY_TYPE_DAILY);
            sendActivityData(b);
            user.setMotionState(motionState);
            Log.i("BackgroundService", "User: onStartCommand " + user.getTrackerId());

            // Day rollover checking
            checkRollover();

            if (NetworkUtil.isNetworkAvailable(this)) {
                getAllowedFeaturesFromBackend(false);
                AppLinkUtil.getAllAvailabilities(this, user);
            } else {
                Log.i("BackgroundService", "getting saved feature set");
                // The offline path loads the saved feature set and reports completion immediately
                // after.
                EnabledFeaturesUtil.getFeatureSetFromSharedPrefsImmediate(this);
                notifyUpdateFeatureCompleted();
                AppLinkUtil.loadLinkedAppSettingsFromSharedPrefs(this);
            }

            // START_STICKY asks the system to recreate the service after it is killed while a user
            // is logged in.
            return START_STICKY;
        } else {
            UserPersister.getInstance().sendKickOut(this);

            stopSelf();
            return START_NOT_STICKY;
        }

    }

    @Override
    public void onStopScan(BluetoothResult result) {
        Message m = Message.obtain();
        m.obj = Messages.PERIPHERAL_MSG_TYPE_SCAN_STOPPED;
        sendMessage(m);

        // The scan-stopped message is always sent. A null result adds no second message, and
        // results other than the two handled ones throw.
        if (result != null) {
            Message msg = Message.obtain();
            switch (_getcom_briratec_sdk_BluetoothResultSwitchesValues()[result.ordinal()]) {
                case 1:
                    msg.obj = Messages.TURN_ON_LOCATION_SERVICES_PERMISSION;
                    break;
                case 2:
                    msg.obj = Messages.TURN_ON_LOCATION_SERVICES_POPUP;
                    break;
                default:
                    throw new IllegalArgumentException("Unhandled scan Bluetooth result: " + result);
            }
            sendMessage(msg);
        }

    }

    @Override
    public void onNotificationStateChanged(Peripheral currentPeripheral, int id, BriratecBluetoothManager.NotificationState state) {
        // Only case 1 marks the message as sent. The id is submitted as a one-element string
        // array.
        switch (_getcom_briratec_sdk_BriratecBluetoothManager$NotificationStateSwitchesValues()[state.ordinal()]) {
            case 1:
                NotificationStatusSubmitter.markMessageSent(this, new String[]{String.valueOf(id)}, user);
                break;
            default:
                break;
        }
    }

    @Override
    public void onSurveyStateChanged(Peripheral currentPeripheral, int id, BriratecBluetoothManager.NotificationState state) {
        switch (_getcom_briratec_sdk_BriratecBluetoothManager$NotificationStateSwitchesValues()[state.ordinal()]) {
            case 1:
                NotificationStatusSubmitter.markMessageSent(this, new String[]{String.valueOf(id)}, user);
                break;
            default:
                break;
        }
    }

    @Override
    public void onOperationStatusChanged(Peripheral peripheral, BriratecOperationStatus currentOpStatus) {
        switch (_getcom_briratec_sdk_data_BriratecOperationStatus$BriratecOperationTypeSwitchesValues()[currentOpStatus.type()
                .ordinal()]) {
            // Case 1 pulls data first. A tracker that is not entitled is then reset and
            // disconnected. If an OTA is being held, a download is started to reach the sync that
            // releases it.
            case 1:
                pullData();
                if (!SharedPreferencesUtil.getTrackerEntitled(this)) {
                    resetAndDisconnect(peripheral);
                }
                if (FileOffloader.getInstance(this).isBlockingOta()) {
                    downloadIfConnected(peripheral);
                }
                break;
            default:
                break;
        }
        // The status is stored after the type-specific handling, so those branches run before the
        // field changes.
        this.currentOpStatus = currentOpStatus;
        Message m = Message.obtain();
        m.obj = Messages.PERIPHERAL_MSG_TYPE_OPERATION_STATUS;
        Bundle bundle = new Bundle();
        // The type is sent as its ordinal, and progress is sent alongside it. Receivers must
        // decode the ordinal with the same enum order.
        bundle.putInt("ordinal", currentOpStatus.type().ordinal());
        bundle.putInt("progress", currentOpStatus.progress());
        m.setData(bundle);
        sendMessage(m);
    }

    @Override
    public void onUpdateAvailable(Peripheral peripheral, boolean updateAvailable, boolean immediate, RestResult result) {
        // Results other than SUCCESS are dropped, and no message reaches the activities.
        if (result == RestResult.SUCCESS) {
            sendFirmwareUpdateFound(updateAvailable);
            if (updateAvailable) {
                prepareFirmwareUpdate(immediate);
            }
        }
    }

    @Override
    public void onUpdateComplete(Peripheral peripheral, UpdateResult result) {
        switch (_getcom_briratec_sdk_data_UpdateResultSwitchesValues()[result.ordinal()]) {
            case 1:
                if (NetworkUtil.isNetworkAvailable(this)) {
                    // Hold the update until the next successful sync
                    FileOffloader fileOffloader = FileOffloader.getInstance(this);
                    // With a network available, the "start update" result is held instead of being
                    // passed to UpdateManager. The break skips onStartUpdateResult(). The hold is
                    // released by the next successful sync in onSyncCompleted(). Without a
                    // network, the result goes straight to UpdateManager.
                    synchronized (fileOffloader) {
                        fileOffloader.setBlockingOta(true);
                    }
                    break;
                }
                UpdateManager.getInstance().onStartUpdateResult(result);
                break;
            case 2: {
                UpdateManager.getInstance().onOtaCompleted();
                LoggingManager.logEvent(LoggingManager.LOGEVENT.OTA_UPDATE_SUCCESS, "Daily Attempt Number",
                        Integer.toString(SharedPreferencesUtil.getDailyCount(this,
                                LoggingManager.LOGEVENT.OTA_UPDATE_SUCCESS.toString())));
                // Resetting to -1 makes the next update log OTA_UPDATE_BEGIN again.
                updateProgress = -1;
                Message m = Message.obtain();
                m.obj = Messages.BACKGROUND_MSG_TYPE_INSTALL_UPDATE;
                Bundle bundle = new Bundle();
                bundle.putSerializable("message_install_update_type",
                        Messages.BACKGROUND_MSG_TYPE_INSTALL_UPDATE_FINISHED);
                m.setData(bundle);
                sendMessage(m);
                briratecBluetoothManager.updateUser(peripheral, user);
                break;
            }
            default:
                UpdateManager.getInstance().onStartUpdateResult(result);
                sendFirmwareUpdateFailedMessage("could not update with error: " + result);
                sendErrorMessageToActivity(R.string.update_failed, "Could not update, returned error " + result + ".",
                        true);
                logUpdateFailed(result);
                break;
        }
    }

    @Override
    public void onUpdateProgress(Peripheral peripheral, double progress) {
        // Log the start of the update only once
        if (updateProgress == -1) {
            LoggingManager.logEvent(LoggingManager.LOGEVENT.OTA_UPDATE_BEGIN, "Daily Attempt Number",
                    Integer.toString(SharedPreferencesUtil.getDailyCount(this,
                            LoggingManager.LOGEVENT.OTA_UPDATE_BEGIN.toString())));
        }
        // Progress is truncated to an int, for example 42.9 becomes 42. The begin event is logged
        // only while the value is still -1.
        updateProgress = (int) progress;
        UpdateManager.getInstance().onUpdateProgress(progress);
        Message m = Message.obtain();
        m.obj = Messages.BACKGROUND_MSG_TYPE_INSTALL_UPDATE;
        Bundle bundle = new Bundle();
        bundle.putDouble("message_install_update_progress", progress);
        bundle.putSerializable("message_install_update_type", Messages.BACKGROUND_MSG_TYPE_INSTALL_UPDATE_PROGRESS);
        m.setData(bundle);
        sendMessage(m);
    }

    public void postGeneralNotification(String title, String message) {
        Log.d("BackgroundService", "sending general notification to phone");
        // Nothing is sent, and nothing is logged beyond the line above, when there is no tracker
        // id or the peripheral is not connected.
        if (user.hasTrackerId()) {
            Peripheral peripheral = briratecBluetoothManager.getPeripheral(user.getTrackerId());
            if (peripheral.isConnected()) {
                activateNotificationWakelock();
                briratecBluetoothManager.addNotification(peripheral, getNotificationId(),
                        BriratecBluetoothManager.NotificationType.BRIRATEC_NOTIFICATION_TYPE_GENERAL, title, message);
            }
        }
    }

    private class LocationThread extends Thread implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            Log.i("BackgroundService", String.format("location received, %.3f, %.3f", location.getLatitude(),
                    location.getLongitude()));
            requestForecast(location.getLatitude(), location.getLongitude());
        }

        @Override
        public void onProviderDisabled(String p) {
        }

        @Override
        public void onProviderEnabled(String p) {
        }

        @Override
        public void onStatusChanged(String p, int s, Bundle b) {
        }

        @Override
        public void run() {
            try {
                Log.i("BackgroundService", "requesting location for weather alert");
                // A SecurityException here is caught, so missing location access only skips this
                // weather request.
                locationManager.requestSingleUpdate(locationCriteria, this, Looper.myLooper());
            } catch (SecurityException e) {
                Log.e("BackgroundService", "cannot get weather alert - location services off");
            }
        }
    }

    private class CallListener extends PhoneStateListener {
        /**
         * For example, the timer runs for 10 s and checks every 2 s, giving about five ticks
         * before the number is forgotten.
         */
        static final int RESET_INCOMING_NUMBER_INTERVAL = 10 * 1000;   // The interval at which to reset the
        // lastIncomingNumber
        static final int CHECK_CANCEL_TIMER_INTERVAL = 2 * 1000;       // The interval on which to poll for whether
        // or not we should stop the RESET_INCOMING_NUMBER_INTERVAL timer
        static final String NOT_A_REAL_NUMBER = "NOT_A_REAL_NUMBER";

        String lastIncomingNumber = NOT_A_REAL_NUMBER;

        @Override
        public void onCallStateChanged(int i, String s) {
            if (i == TelephonyManager.CALL_STATE_RINGING) {
                // Rings reported without a number are not forwarded.
                if (s != null) {
                    Log.i("BackgroundService", "Incoming call from number " + s);
                    // On Lollipop and later, a repeat ring from the same number within the timer
                    // window is not forwarded again. On earlier versions every ringing event is
                    // forwarded.
                    if (user.hasTrackerId() && (!lastIncomingNumber.equals(s) || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)) {
                        lastIncomingNumber = s;

                        // The timer clears the remembered number after 10 s. If the number has
                        // already been reset to the marker, the timer cancels itself on the next
                        // tick.
                        new CountDownTimer(RESET_INCOMING_NUMBER_INTERVAL, CHECK_CANCEL_TIMER_INTERVAL) {
                            @Override
                            public void onTick(long l) {
                                if (lastIncomingNumber.equals(NOT_A_REAL_NUMBER)) {
                                    cancel();
                                }
                            }

                            @Override
                            public void onFinish() {
                                lastIncomingNumber = NOT_A_REAL_NUMBER;
                            }
                        }.start();

                        String caller = getContact(s);

                        Log.d("BackgroundService", "Formatting caller as " + caller);

                        Peripheral peripheral = briratecBluetoothManager.getPeripheral(user.getTrackerId());
                        if (peripheral.isConnected()) {
                            // The caller text is sent as the message with an empty title.
                            briratecBluetoothManager.addNotification(peripheral, getNotificationId(),
                                    BriratecBluetoothManager.NotificationType.BRIRATEC_NOTIFICATION_TYPE_INCOMING_CALL,
                                    "", caller);
                        }
                    } else {
                        // Resetting here means a further ring from the same number is forwarded.
                        // It also makes a running timer cancel itself on its next tick.
                        lastIncomingNumber = NOT_A_REAL_NUMBER;
                    }
                }
            }
        }
    }

    /**
     * Only a weak reference to the service is held, so queued messages do not keep it reachable.
     * Messages that arrive after it has been collected are dropped.
     */
    static class IncomingHandler extends Handler {
        private final WeakReference<BackgroundService> mService;

        IncomingHandler(BackgroundService service) {
            mService = new WeakReference<BackgroundService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            final BackgroundService service = mService.get();
            if (service != null) {
                service.handleMessage(msg);
            }
        }
    }

}
