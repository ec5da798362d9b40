package com.briratec.app.services;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.google.protobuf.InvalidProtocolBufferException;
import com.briratec.BriratecFramework;
import com.briratec.app.android.DependencyInjector;
import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.UserPersister;
import com.briratec.app.android.alarm.Alarm;
import com.briratec.app.android.alarm.AlarmUtil;
import com.briratec.app.android.charts.ChartUtil;
import com.briratec.app.android.datastructures.ListBuilder;
import com.briratec.app.android.datastructures.Messages;
import com.briratec.app.android.features.journal.JournalManager;
import com.briratec.app.android.features.journal.JournalType;
import com.briratec.app.android.features.settings.BabySettingsListener;
import com.briratec.app.android.notifications.GeneralNotificationSettings;
import com.briratec.app.android.notifications.GeneralNotificationSettingsUtil;
import com.briratec.app.android.pairing.PairingError;
import com.briratec.app.android.pairing.PairingManager;
import com.briratec.app.android.receivers.ExtendedResultReceiver;
import com.briratec.app.android.receivers.FitReceiver;
import com.briratec.app.android.receivers.HeartRateReceiver;
import com.briratec.app.android.receivers.NotificationReceiver;
import com.briratec.app.android.receivers.WeatherAlertAlarmReceiver;
import com.briratec.app.android.weather.WeatherAlert;
import com.briratec.app.android.weather.WeatherAlertBuilder;
import com.briratec.app.api.APIAccessUtil;
import com.briratec.app.api.CumulativeDataOffloader;
import com.briratec.app.api.FitEarningsRetriever;
import com.briratec.app.api.FitParametersRetriever;
import com.briratec.app.api.HeartRateRetriever;
import com.briratec.app.api.NotificationStatusSubmitter;
import com.briratec.app.api.ReloginCallback;
import com.briratec.app.constants.AndroidConstants;
import com.briratec.app.constants.IntentConstants;
import com.briratec.app.feedback.Feedback;
import com.briratec.app.manager.LoggingManager;
import com.briratec.app.manager.UpdateManager;
import com.briratec.app.model.Energy;
import com.briratec.app.model.GemsData;
import com.briratec.app.model.StrideType;
import com.briratec.app.model.database.DatabaseHelper;
import com.briratec.app.model.database.table.AlarmTable;
import com.briratec.app.model.database.table.GeneralNotificationSettingsTable;
import com.briratec.app.offload.FileOffloader;
import com.briratec.app.tiles.DraggableTileView;
import com.briratec.app.util.AppLinkUtil;
import com.briratec.app.util.BluetoothUtil;
import com.briratec.app.util.DateUtil;
import com.briratec.app.util.EnabledFeaturesUtil;
import com.briratec.app.util.NetworkUtil;
import com.briratec.app.util.PeripheralUtil;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.app.util.StreamingActivityUtil;
import com.briratec.app.util.WeightsAndMeasuresUtil;
import com.briratec.proto.scmp.ApiMessageNotificationOuterClass;
import com.briratec.proto.scmp.ChangeEntitlementStatusMessage;
import com.briratec.proto.scmp.NewDataAvailableMessage;
import com.briratec.proto.scmp.ScmpEnvelopeMessage;
import com.briratec.rest.ActivityData;
import com.briratec.rest.AppUrl;
import com.briratec.rest.AppUrlResolver;
import com.briratec.rest.BaseRestService;
import com.briratec.rest.GaeApi;
import com.briratec.rest.Goal;
import com.briratec.rest.IntentParams;
import com.briratec.rest.Motion;
import com.briratec.rest.RestCallback;
import com.briratec.rest.RestResult;
import com.briratec.rest.BriratecLogoutBuilder;
import com.briratec.rest.BriratecRestService;
import com.briratec.rest.StatsActivityData;
import com.briratec.rest.User;
import com.briratec.rest.data.ChildUser;
import com.briratec.sdk.BluetoothResult;
import com.briratec.sdk.DeviceInfo;
import com.briratec.sdk.InternalBle;
import com.briratec.sdk.PairingCallback;
import com.briratec.sdk.PairingSearchParams;
import com.briratec.sdk.Peripheral;
import com.briratec.sdk.PeripheralDelegate;
import com.briratec.sdk.BriratecActivityData;
import com.briratec.sdk.BriratecActivityGoal;
import com.briratec.sdk.BriratecAlarm;
import com.briratec.sdk.BriratecBluetoothManager;
import com.briratec.sdk.BriratecCumulativeActivityData;
import com.briratec.sdk.BriratecDateTime;
import com.briratec.sdk.BriratecUserProfile;
import com.briratec.sdk.data.HeartRateMode;
import com.briratec.sdk.data.JournalingState;
import com.briratec.sdk.data.Language;
import com.briratec.sdk.data.PairResult;
import com.briratec.sdk.data.PeripheralState;
import com.briratec.sdk.data.BriratecOperationStatus;
import com.briratec.sdk.data.SyncResult;
import com.briratec.sdk.data.UpdateResult;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This service provides a long running, continuous background processing
 * <p/>
 * This Service keeps the Briratec SDK data stream active, regardless of what the activities are doing.
 * <p/>
 * Communication with the foreground activities is handled via Message objects.
 * <p/>
 * Long-running service that links the tracker over Bluetooth, the REST calls and the UI. Results
 * go back to the UI as Message objects whose obj is a Messages constant and whose payload is in
 * the data Bundle.
 * <p/>
 * An Android Service that is also each of these listener and receiver types, so it can be passed
 * wherever one is expected.
 * <p/>
 * Central point for all SDK / API communication, handles background jobs
 */
public class BackgroundService extends Service implements PeripheralDelegate, HeartRateReceiver, DependencyInjector, FitReceiver, BabySettingsListener, FileOffloader.FileOffloadListener {

    /**
     * 900000 ms is 15 × 60 × 1000. It spaces the rollover checks, limits postActivityData to one
     * post per 15 minutes in onActivityUpdate, and sets the delay of the weather retry in
     * tryWeatherAgain.
     */
    private static final int FIFTEEN_MINUTE = 900000;
    private static final int INT_MAX = 2147483647;
    /**
     * Interval of musicPlayingPoller, so the music state is sampled once per second.
     */
    private static final int MUSIC_POLL_MS = 1000;
    /**
     * 60000 ms. It is the delay before the first rollover check after onCreate and the minimum gap
     * between scheduled user saves in updatePedoActivity.
     */
    private static final int ONE_MINUTE = 60000;
    private static final String TAG = "BackgroundService";
    /**
     * 21 seconds. onDeviceInfoUpdated waits this long before asking the SDK whether a firmware
     * update exists.
     */
    private static final long UPDATE_CHECK_DELAY = 21000L;
    private static final BriratecActivityGoal.GoalType preferredGoal = BriratecActivityGoal.GoalType.BRIRATEC_GOAL_TYPE_STEPS;
    // Analytics parameters collected during pairing and firmware updates.
    private static final HashMap<String, String> params = new HashMap<>();
    /**
     * 12 seconds, passed as the search duration to findAvailableTrackers when a pairing search
     * starts.
     */
    private static final int SEARCH_TIMEOUT = 12 * 1000;
    /**
     * Journal alarm types that are not sent to the tracker as themselves. syncAlarmsToDevice sends
     * an alarm of any of these types as BRIRATEC_ALARM_REMINDER and keeps its message and time.
     */
    private static final List<BriratecAlarm.BriratecAlarmType> actionReminderTypes = new ListBuilder<BriratecAlarm.BriratecAlarmType>()
            .add(BriratecAlarm.BriratecAlarmType.BRIRATEC_ALARM_JOURNAL_BOTTLE_FEEDING)
            .add(BriratecAlarm.BriratecAlarmType.BRIRATEC_ALARM_JOURNAL_BREAST_FEEDING)
            .add(BriratecAlarm.BriratecAlarmType.BRIRATEC_ALARM_JOURNAL_BREAST_PUMPING)
            .add(BriratecAlarm.BriratecAlarmType.BRIRATEC_ALARM_JOURNAL_CHILD_NAP)
            .add(BriratecAlarm.BriratecAlarmType.BRIRATEC_ALARM_JOURNAL_FETAL_KICKS)
            .add(BriratecAlarm.BriratecAlarmType.BRIRATEC_ALARM_JOURNAL_CHILD_WEIGHT)
            .add(BriratecAlarm.BriratecAlarmType.BRIRATEC_ALARM_JOURNAL_DIAPER_CHANGE)
            .add(BriratecAlarm.BriratecAlarmType.BRIRATEC_ALARM_JOURNAL_HYDRATION).build();
    /**
     * Static counter used only to make each notification wake-lock tag distinct. It is incremented
     * after being read into the tag, so the logged number is the one the next tag will use.
     */
    private static int wakeLockId = 0;
    /**
     * Reused for every activity-data message. sendActivityData clears and refills it instead of
     * allocating a new one, and onStartCommand makes sure it exists.
     */
    private Bundle activityDataBundle;
    // These are used to keep track of what's send to be put on the tracker
    // and are needed in onSaveAlarms()
    private List<Alarm> alarmsSent;
    /**
     * Complete alarm list read for the sync in flight, including alarms that are off or deleted.
     * onSaveAlarms marks each of them as synced, and sendAlarmsSyncResult sets the field back to
     * null.
     */
    private List<Alarm> alarmsSyncing;
    /**
     * Created on the first call to getUrlResolver and reused after that.
     */
    private AppUrlResolver appUrlResolver;
    /**
     * Set in onCreate only when a user is stored. isMusicPlaying reads it, so the music poll
     * depends on that setup having run.
     */
    private AudioManager audioManager;
    //Variable to check if the band is actually connected with the device or not.
    private boolean connected;
    /**
     * Pairing parameters for the search in progress, chosen per search from nearestParams or
     * preciseParams by the IGNORE_DELTA flag.
     */
    private PairingSearchParams curPairingParams;
    /**
     * Timed goals watched by mUpdate. It stays null until the first addGoal, and expired or
     * removed goals are taken out of the list.
     */
    private ArrayList<Goal> currentGoals;
    /**
     * Last operation status the tracker reported through onOperationStatusChanged.
     */
    private BriratecOperationStatus currentOpStatus;
    private FitEarningsRetriever fitEarningsRetriever;
    private FitParametersRetriever fitParametersRetriever;
    // Notification for foregrounding the Service
    private Notification foregroundServiceNotification;
    /** Bundle used to send goals to client UI. */
    private Bundle goalBundle;
    /**
     * Created in onCreate and used at startup and on each day rollover to load today's heart-rate
     * data.
     */
    private HeartRateRetriever heartrateRetriever;
    /**
     * Main-thread handler created in onCreate only when a user is stored. It runs the rollover
     * check, the music poll, the delayed saves, the alarm timeout and the weather retry, and
     * onDestroy clears all of its callbacks.
     */
    private Handler mHandler;
    /**
     * The private SharedPreferences file named user. It holds the weather-alert flags, the battery
     * reminder time, the sleep start time and other state read across restarts.
     */
    private SharedPreferences mPrefs;
    /**
     * Receiver for local push-notification broadcasts. It is given the tracker id at startup,
     * after a registration and after a deregistration.
     */
    private NotificationReceiver mPushNotificationReceiver;
    /**
     * Last music state seen by musicPlayingPoller. The tracker is told only when a new sample
     * differs from it.
     */
    private boolean musicPlayingState;
    private PairingSearchParams nearestParams; //Pairing parameters for the nearest-device search
    /**
     * Deferred action set by resetAndDisconnect and posted from onDisconnect. Both sides access it
     * under the Peripheral.class lock, and the action sets the field back to null, so it runs
     * once.
     */
    private Runnable onDisconnectFunc;
    private Peripheral peripheralToPair; //Peripheral object store for the pairing process operations.
    private PairingSearchParams preciseParams; //Pairing parameters for the precise search
    /** Project specific reference to User. */
    private User user;
    // a signal that the app is currently registering/linking
    private boolean registering = false;
    /**
     * True while a forecast request is in flight, and updatePedoActivity starts no new weather
     * request while it is set. It is cleared when a forecast is parsed, or by tryWeatherAgain 15
     * minutes after a failure.
     */
    private boolean requestingWeather = false;
    /**
     * Separate handler for mUpdate, so removeCallbacks(mUpdate) cancels goal checks without
     * touching anything queued on mHandler.
     */
    private final Handler goalHandler = new Handler();
    /**
     * Interactive mode the app wants on the tracker. startInteractive and stopInteractive flip it,
     * and setPeripheralUserData applies it again each time the profile is pushed.
     */
    private boolean isInteractive = false;
    /**
     * Analytics event logged when a registration attempt fails. setRegistering resets it to the
     * connection stage on every change of registering, and a Searching state during registration
     * moves it to the begin-registration stage.
     */
    private LoggingManager.LOGEVENT authFailStage = LoggingManager.LOGEVENT.AUTH_FAIL_CONNECTION;
    /**
     * Holds -1 while no firmware update is running. onUpdateProgress logs OTA_UPDATE_BEGIN only on
     * the first progress after the value was -1, and a connection failure or a finished update
     * sets it back to -1.
     */
    private int updateProgress = -1;
    /**
     * Collects profile edits from the set-units, gender, height, name, stride and weight messages.
     * The first such message seeds it from the current profile, and later messages edit the same
     * builder.
     */
    private BriratecUserProfile.Builder profileBuilder = null;
    /** Keeps track of all current registered clients. */
    private final ArrayList<Messenger> mClients = new ArrayList<>();
    /**
     * Null until onCreate finds a stored user. onStartCommand treats null as the sign that setup
     * has not run yet.
     */
    private BriratecBluetoothManager briratecBluetoothManager = null;
    // Variables related to location services and getting the weather
    private LocationManager locationManager = null;
    /**
     * Coarse-accuracy criteria built in requestLocationForForecast and read by LocationThread.
     */
    private Criteria locationCriteria = null;
    /**
     * Sleep state from the previous onSleepModeChanged call, used to detect a change from on to
     * off.
     */
    private BriratecBluetoothManager.SleepTrackingState currentSleepState = BriratecBluetoothManager.SleepTrackingState.BRIRATEC_SLEEP_TRACKING_UNKNOWN;

    /**
     * Samples isMusicPlaying every MUSIC_POLL_MS and tells the tracker only when the state
     * changes. It posts itself again on every run, so it keeps running until onDestroy clears
     * mHandler's callbacks.
     */
    private final Runnable musicPlayingPoller = new Runnable() {
        @Override
        public void run() {
            if (isMusicPlaying() != musicPlayingState) {
                musicPlayingState = isMusicPlaying();
                musicPlayingStateChanged(musicPlayingState);
            }
            mHandler.postDelayed(musicPlayingPoller, MUSIC_POLL_MS);
        }
    };

    /**
     * Goal timer. Each run checks how much time every goal has left and schedules the next run 5
     * seconds before expiry, then once a second. Example: a goal ending in 12000 ms posts a run
     * after 7000 ms. At exactly 5000 ms left it posts with no delay. Below that it runs every 1000
     * ms, or sooner when less than a second remains, until the time left is zero or less; the goal
     * is then reported expired and removed.
     */
    private final Runnable mUpdate = new Runnable() {
        @Override
        public void run() {
            if (currentGoals != null && currentGoals.size() > 0) {
                // This cancels every pending run of this runnable, so each remaining goal below
                // schedules its own next check.
                goalHandler.removeCallbacks(mUpdate);
                for (int i = 0; i < currentGoals.size(); i++) {
                    Goal goal = currentGoals.get(i);
                    long remaining = goal.getTargetTime() - SystemClock.elapsedRealtime();
                    // Removing at i and then decrementing keeps the loop on the element that
                    // shifted into slot i.
                    if (remaining <= 0L) {
                        sendGoalExpired(goal);
                        currentGoals.remove(i--);
                        Log.i(TAG, "turning off interactive goal expired");
                    } else if (remaining < 5000L) {
                        // Less than 5 s left, so check again after at most one second.
                        goalHandler.postDelayed(this, Math.min(remaining, 1000L));
                    } else {
                        // Otherwise wait until 5 s before expiry.
                        goalHandler.postDelayed(this, remaining - 5000L);
                    }
                }
            }
        }
    };

    /**
     * Binder endpoint returned by onBind. IncomingHandler is created on the thread that builds the
     * service and holds only a weak reference to it, so each client message runs handleMessage on
     * that thread.
     */
    private final Messenger mMessenger = new Messenger(new IncomingHandler(this));

    /**
     * Shared listener for feature sets loaded for the default vendor or for the case with no
     * registered device. It ignores its arguments and only tells clients that the feature update
     * finished.
     */
    private final EnabledFeaturesUtil.ServiceResultListener backupFeaturesLoaded = (code, success, changed) -> {
        Log.i(TAG, "backup features loaded");
        notifyUpdateFeatureCompleted();
    };

    /** Because this asynchronous task happens every time we get updated step counts, lets define it here instead of 
     *  creating a new Runnable every time. */
    private final Runnable saveActivityForUserRunnable = new Runnable() {
        @Override
        public void run() {
            // Persists the whole user, including today's motion state. updatePedoActivity
            // schedules it at most once a minute.
            Log.d("BackgroundService", "saving streaming data:" + user.getMotionState().toString());
            UserPersister.getInstance().saveUser(BackgroundService.this, user);
        }
    };

    /**
     * Wall-clock time before which updatePedoActivity schedules no further save. Example: an
     * update at time T posts a save for T+60 s and sets this field to T+60 s, so updates at T+10 s
     * and T+30 s schedule nothing.
     */
    private long timeOfNextSave = 0L;

    /**
     * Every 15 minutes, checks whether the day has rolled over, while a user is logged in.
     */
    private final Runnable rolloverCheckTask = new Runnable() {
        @Override
        public void run() {
            // Rolls the day over if the stored daily activity is dated before today. The task
            // schedules itself again only while a user is loaded.
            checkRollover();
            if (user != null) {
                mHandler.postDelayed(rolloverCheckTask, FIFTEEN_MINUTE);
            }
        }
    };

    private long lastScanDelivered = 0L;
    /**
     * Wall-clock time of the last activity update from the tracker. 0 means none has arrived since
     * the service started, and the status and info replies then use the stored last-sync time
     * instead.
     */
    private long lastActivityUpdated = 0L;
    /**
     * Wall-clock time of the last activity post to the server, used to keep posts at least 15
     * minutes apart.
     */
    private long lastActivityPost = 0L;
    /**
     * Set when a Bluetooth reset is requested. On STATE_OFF the receiver then turns Bluetooth back
     * on, and on the following STATE_ON it clears the flag and tells the SDK the restart finished.
     */
    private boolean bluetoothIsResetting = false;

    /**
     * Follows the adapter's power state. Off and turning-off tell the SDK the tracker is gone, and
     * on reinitializes the SDK and starts a scan for the registered tracker.
     */
    private final BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing state extra yields Integer.MIN_VALUE, which matches no case and is
                // ignored.
                switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE)) {
                    case BluetoothAdapter.STATE_OFF: {
                        Log.d(TAG, "Bluetooth off");
                        if (user != null && user.hasTrackerId()) {
                            Peripheral peripheral = briratecBluetoothManager.getPeripheral(user.getTrackerId());
                            briratecBluetoothManager.notifyBluetoothOff(peripheral);
                        }
                        // Second half of a user-requested reset: power Bluetooth back on as soon
                        // as the adapter reports off.
                        if (bluetoothIsResetting) {
                            briratecBluetoothManager.enableBluetooth();
                        }
                        break;
                    }
                    case BluetoothAdapter.STATE_TURNING_ON: {
                        Log.d(TAG, "Bluetooth is turning on");
                        break;
                    }
                    case BluetoothAdapter.STATE_ON: {
                        Log.d(TAG, "Bluetooth is on");
                        if (user != null && user.hasTrackerId()) {
                            // With a registered tracker, reinitialize around that peripheral, tell
                            // clients a search is under way, and start the scan 250 ms later.
                            briratecBluetoothManager.reinitialize(BackgroundService.this,
                                    briratecBluetoothManager.getPeripheral(user.getTrackerId()));
                            onSearching();
                            mHandler.postDelayed(() -> connectToRegisteredDevice(), 250L);
                        } else {
                            // Without a registered tracker the SDK is reinitialized with no
                            // peripheral, and no scan starts.
                            briratecBluetoothManager.reinitialize(BackgroundService.this);
                        }
                        if (bluetoothIsResetting) {
                            Log.i(TAG, "Bluetooth was resetting");
                            bluetoothIsResetting = false;
                            briratecBluetoothManager.onBluetoothRestart();
                        }
                        break;
                    }
                    case BluetoothAdapter.STATE_TURNING_OFF: {
                        Log.d(TAG, "Bluetooth is turning off...");
                        // Leaves a breadcrumb in the crash log before the connection is torn down.
                        Crashlytics.getInstance().core.log("Gatt close from bluetooth off");
                        if (user != null && user.hasTrackerId()) {
                            Peripheral peripheral = briratecBluetoothManager.getPeripheral(user.getTrackerId());
                            // Turning off is handled as a disconnect, so the SDK drops the
                            // connection before the adapter is fully off.
                            briratecBluetoothManager.onDeviceDisconnected(peripheral);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Forwards each incoming SMS to the tracker as an SMS notification, with the sender shown as a
     * contact name when one is found.
     */
    private final WakefulBroadcastReceiver mSMSReceiver = new WakefulBroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "Receiving SMS message");

            try{
                boolean readSMSPermission     = checkCallingOrSelfPermission(Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED;
                boolean contactsReadPermission = checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
                boolean smsEnabled            = SharedPreferencesUtil.getTouchSetting(BackgroundService.this, "text_messages_on") && EnabledFeaturesUtil.Feature.SMS_ALERT.isEnabled();
                // All three conditions must hold: SMS read permission, contacts read permission,
                // and both the user's text_messages_on switch and the SMS_ALERT feature.
                if(!readSMSPermission || !contactsReadPermission || !smsEnabled){
                    // A warning is logged only when the user turned the alert on but a permission
                    // is missing; a disabled alert returns without logging.
                    if(smsEnabled && (!readSMSPermission || !contactsReadPermission)){
                        Log.w(TAG, "SMS notifications is enabled, but does not have the proper permissions");
                    }
                    return;
                }


                Bundle bundle = intent.getExtras();
                if (null == bundle) {
                    return;
                }
                // Extract the PDUs from the bundle.
                Object pdusObj = bundle.get("pdus");
                if (pdusObj != null) {
                    // The standard pdus extra holds one PDU byte array per message part, so a
                    // message split into several parts becomes several tracker notifications.
                    for (Object aPdusObj : (Object[]) pdusObj) {
                        //Message Object;
                        SmsMessage currentMessage = SmsMessage.createFromPdu((byte[]) aPdusObj);
                        //Building the notification
                        String notiFrom    =  getContact(currentMessage.getDisplayOriginatingAddress());
                        String notiMessage = currentMessage.getDisplayMessageBody();
                        // Notifications are sent only while the tracker is connected. Messages
                        // received at other times are dropped, not queued.
                        if(user.hasTrackerId()){
                            Peripheral peripheral  = briratecBluetoothManager.getPeripheral(user.getTrackerId());
                            if (peripheral.isConnected()){
                                activateNotificationWakelock();
                                briratecBluetoothManager.addNotification(peripheral, getNotificationId(), BriratecBluetoothManager.NotificationType.BRIRATEC_NOTIFICATION_TYPE_SMS_MESSAGE, notiMessage, notiFrom);
                            }
                        }
                    }
                }else{
                    NullPointerException exception = new NullPointerException("pdusObj is null when receiving an SMS message");
                    Crashlytics.getInstance().core.logException(exception);
                    Log.e(TAG,"pdusObj is null when receiving an SMS message", exception);
                }
            }catch(Exception e){
                // Any failure while decoding or sending is logged and swallowed, so one bad
                // message does not crash the service.
                Log.e("SmsReceiver", "Uncaught Exception in smsReceiver, "+e+" no notification will be sent");
            }
        }
    };

    /**
     * On each phone-state broadcast, hooks the shared CallListener to the telephony service. This
     * happens only when both permissions are held and both the incoming_calls_on switch and the
     * INCOMING_CALL_ALERT feature are on.
     */
    private final WakefulBroadcastReceiver mCallReceiver = new WakefulBroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "Receiving phone call state change");
            boolean phoneStatePermission = checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
            boolean contactsReadPermission = checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
            boolean callsEnabled = SharedPreferencesUtil.getTouchSetting(BackgroundService.this, "incoming_calls_on") && EnabledFeaturesUtil.Feature.INCOMING_CALL_ALERT.isEnabled();
            if(phoneStatePermission && contactsReadPermission && callsEnabled) {
                try {

                    Log.i(TAG,"Registering call listener");
                    TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    manager.listen(PhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
                    // The listener is registered for call-state changes and then set to
                    // LISTEN_NONE right away, so it is not left subscribed between broadcasts;
                    // each broadcast repeats the pair.
                    manager.listen(PhoneListener, PhoneStateListener.LISTEN_NONE);
                } catch (Exception e) {
                    Log.e("Phone Receive Error", " " + e);
                }
            } else if(callsEnabled && !(phoneStatePermission && contactsReadPermission)){
                Log.w(TAG, "Call notifications is enabled, but does not have the proper permissions");
            }
        }

        // One listener per receiver instance, so lastIncomingNumber survives from one broadcast to
        // the next.
        final CallListener PhoneListener = new CallListener();

    };

    /**
     * Turns a calendar reminder into a meeting notification on the tracker, built from the event
     * title and the minutes left before the event.
     */
    private final WakefulBroadcastReceiver mCalendarReceiver = new WakefulBroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean readCalendarPermission = checkCallingOrSelfPermission(Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED;
            boolean eventsEnabled = SharedPreferencesUtil.getTouchSetting(BackgroundService.this, "meetings_on") && EnabledFeaturesUtil.Feature.MEETING_REMINDERS.isEnabled();
            Log.i(TAG,"calendar reminder received");
            // Requires calendar permission, the meetings_on switch with MEETING_REMINDERS enabled,
            // and a registered tracker.
            if(readCalendarPermission && eventsEnabled && user.hasTrackerId()){
                //The last path segment holds the alarm time of the reminder
                String alarmTime = intent.getData().getLastPathSegment();

                //Define the columns to query
                String[] alertProjection = {
                        CalendarContract.CalendarAlerts.EVENT_ID,
                        CalendarContract.CalendarAlerts.MINUTES
                };

                //Query for the data we want
                ContentResolver resolver = context.getContentResolver();
                // Looks up the alert rows whose alarm time equals the reminder's. Only the first
                // row is used, and it gives the event id and the minutes-before setting.
                Cursor cursor = resolver.query(CalendarContract.CalendarAlerts.CONTENT_URI_BY_INSTANCE, alertProjection,
                        CalendarContract.CalendarAlerts.ALARM_TIME + "=?", new String[] {alarmTime}, null);
                if(cursor != null && cursor.moveToFirst()){
                    //The first entry in the return should be the eventID of the calendar entry
                    String id = cursor.getString(cursor.getColumnIndex(CalendarContract.CalendarAlerts.EVENT_ID));
                    //The second entry is the minutes before event
                    String minutes = cursor.getString(cursor.getColumnIndex(CalendarContract.CalendarAlerts.MINUTES));
                    Log.i(TAG, "Received calendar alert for event "+id+" with "+minutes+" until event");


                    //Lookup the title of the event given it's Id
                    String[] eventProjection = {
                            CalendarContract.Events.TITLE
                    };

                    // The event id from the alert row selects one event. If that row is missing,
                    // the title stays the fallback text.
                    Cursor eventCursor = resolver.query(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, Long.parseLong(id)), eventProjection, null, null, null);
                    //Truncate the event title to fit
                    String eventTitle = "Calendar Event";
                    if(eventCursor != null && eventCursor.moveToFirst()) {
                        eventTitle = eventCursor.getString(eventCursor.getColumnIndex(CalendarContract.Events.TITLE));
                        // Titles longer than 80 characters are cut to their first 80.
                        eventTitle = eventTitle.substring(0, Math.min(eventTitle.length(), 80));
                    }else{
                        NullPointerException exception = new NullPointerException("eventCursor is null when receiving a calendar event.");
                        Crashlytics.getInstance().core.logException(exception);
                        Log.e(TAG, "eventCursor is null when receiving a calendar event." ,exception);
                    }
                    if(eventCursor != null){
                        eventCursor.close();
                    }

                    //Build the message to be sent to the tracker
                    int delta =  Integer.parseInt(minutes);
                    StringBuilder notifMsg = new StringBuilder();
                    // Zero minutes means the event starts now, so the event_now text is used and
                    // no duration is appended.
                    if(delta == 0){
                        notifMsg.append(String.format(getResources().getString(R.string.event_now), eventTitle));
                    }else{
                        notifMsg.append(String.format(getResources().getString(R.string.event_later), eventTitle));
                        int totalHours = delta / 60;
                        delta %= 60;
                        int days = totalHours / 24;
                        int hours = totalHours % 24;
                        if(days >= 1){
                            notifMsg.append(getResources().getQuantityString(R.plurals.days, days, days));
                        }
                        if(hours >= 1){
                            notifMsg.append(getResources().getQuantityString(R.plurals.hours, hours, hours));
                        }
                        if(delta >= 1){
                            notifMsg.append(getResources().getQuantityString(R.plurals.minutes, delta, delta));
                        }
                    }

                    // Sent only while the tracker is connected; otherwise the reminder is dropped.
                    Peripheral peripheral = briratecBluetoothManager.getPeripheral(user.getTrackerId());
                    if(peripheral.isConnected()){
                        activateNotificationWakelock();
                        briratecBluetoothManager.addNotification(peripheral, getNotificationId(), BriratecBluetoothManager.NotificationType.BRIRATEC_NOTIFICATION_TYPE_MEETING, notifMsg.toString(), null);
                    }

                }else if (cursor == null){
                    NullPointerException exception = new NullPointerException("cursor is null when receiving a calendar event.");
                    Crashlytics.getInstance().core.logException(exception);
                    Log.e(TAG, "cursor is null when receiving a calendar event." ,exception);
                }else{
                    Log.e(TAG, "Calendar Reminder has no information attached, cannot send peripheral notification.");
                }

                // The alert cursor is closed on both the found path and the empty path; the event
                // cursor was already closed above.
                if(cursor != null){
                    cursor.close();
                }
            } else if(eventsEnabled && !readCalendarPermission){
                Log.w(TAG, "Event notifications is enabled, but does not have the proper permissions");
            }
        }
    };

    /**
     * On a locale change, stores the new language in the profile, pushes the profile to a
     * connected tracker, and asks clients to download charts again.
     */
    private final BroadcastReceiver mLocaleChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String language = Locale.getDefault().getLanguage();
            String country = Locale.getDefault().getCountry();

            // The language comes from both the language and the country of the default locale, and
            // the profile is saved with no result callback.
            user.setProfile(BackgroundService.this, user.getProfile().edit().language(Language.getLanguageFromIso(language, country)).build(), null);
            if (user.hasTrackerId()) {
                Peripheral peripheral = briratecBluetoothManager.getPeripheral(user.getTrackerId());
                if (peripheral.isConnected()) {
                    briratecBluetoothManager.updateUser(peripheral, user);
                }
            }

            Message message = Message.obtain();
            message.obj = Messages.DOWNLOAD_CHARTS;
            sendMessage(message);
        }
    };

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
                if (settings != null && settings.getToggleState() == AndroidConstants.TOGGLE_STATE_ON) {
                    Log.i("BackgroundService", "app enabled. building general notification.");

                    // buildGeneralNotification returns the app name at index 0 and the text to
                    // show at index 1.
                    String[] contentInfo = GeneralNotificationSettingsUtil.buildGeneralNotification(settings, notificationText);
                    String appName = contentInfo[0];
                    notificationText = contentInfo[1];
                    // The text goes in the first text slot and the app name in the second, the
                    // same order the SMS path uses for message body and sender.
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
                // The intent must carry the data extra. A string that decodes to an invalid
                // envelope raises InvalidProtocolBufferException, which is caught below.
                ScmpEnvelopeMessage.ScmpEnvelope envelope = ScmpEnvelopeMessage.ScmpEnvelope.parseFrom(Base64.decodeBase64(intent.getStringExtra("data").getBytes()));
                // Check the envelope message type
                switch (envelope.getIncomingMessageCase()) {
                    // Tells clients which data type changed and from which timestamp, so they can
                    // fetch it again.
                    case NEW_DATA_AVAILABLE:
                        NewDataAvailableMessage.NewDataAvailable newDataMessage = envelope.getNewDataAvailable();
                        NewDataAvailableMessage.DataType dataType = newDataMessage.getDataType();
                        long dataStartTimestamp = newDataMessage.getDataStartTimestamp();
                        Log.d(RECEIVER_TAG, String.format("New %s data available.",dataType.name()));
                        Message message = Message.obtain();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("new_data_type",dataType);
                        bundle.putLong("startDate", dataStartTimestamp);
                        message.obj = Messages.NEW_DATA;
                        message.setData(bundle);
                        sendMessage(message);
                        break;

                    // A ping is shown on a connected tracker as a general notification and is
                    // dropped while the tracker is disconnected.
                    case PING_MESSAGE:
                        String messageText = envelope.getPingMessage().getText();
                        Log.i(RECEIVER_TAG, "Found hello world message - " + messageText);
                        if(user.hasTrackerId()) {
                            Peripheral device = briratecBluetoothManager.getPeripheral(user.getTrackerId());
                            if (device.isConnected()) {
                                activateNotificationWakelock();
                                briratecBluetoothManager.addNotification(device, getNotificationId(), BriratecBluetoothManager.NotificationType.BRIRATEC_NOTIFICATION_TYPE_GENERAL, messageText, "Briratec");
                            }
                        }
                        break;

                    // The transaction id is stored first, so the Ready and Searching handlers can
                    // acknowledge the new entitlement state to the server.
                    case CHANGE_ENTITLEMENT_STATUS_MESSAGE:
                        ChangeEntitlementStatusMessage.ChangeEntitlementStatus
                                changeEntitlementStatus = envelope.getChangeEntitlementStatusMessage();
                        ChangeEntitlementStatusMessage.ChangeEntitlementStatus.TrackerEntitlementStatus
                                entitlementStatus = changeEntitlementStatus.getTrackerEntitlementStatus();
                        boolean isEntitled = entitlementStatus ==
                                ChangeEntitlementStatusMessage.ChangeEntitlementStatus.TrackerEntitlementStatus.ENTITLED;
                        Log.d("BackgroundService", "Found entitled status message - " + isEntitled);
                        SharedPreferencesUtil.setEntitlementAcknowledgedTransactionId(BackgroundService.this, changeEntitlementStatus.getTransactionId());
                        if(isEntitled) {
                            SharedPreferencesUtil.setTrackerEntitled(BackgroundService.this, true);
                            SharedPreferencesUtil.setShowTrackerEntitled(BackgroundService.this, false);
                            // An entitled tracker is disconnected and scanned for again, so the
                            // reconnect passes through the Ready handling with the new flag set.
                            Peripheral device = briratecBluetoothManager.getPeripheral(user.getTrackerId());
                            if (device.isConnected()) {
                                briratecBluetoothManager.disconnect(device);
                                briratecBluetoothManager.scanFor(user.getTrackerId());
                            }
                        } else {
                            SharedPreferencesUtil.setTrackerEntitled(BackgroundService.this, false);
                            SharedPreferencesUtil.setShowTrackerEntitled(BackgroundService.this, true);
                            // A tracker that is not entitled is synced right away.
                            downloadIfConnected();
                        }
                        break;

                    // A server notification is shown at once while the tracker is connected.
                    // Otherwise it is cached in preferences, and onConnect delivers it if it is
                    // less than a day old.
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
                                SharedPreferencesUtil.setCachedNotification(BackgroundService.this, notifTitle, notifText, new Date().getTime());
                            }
                        }
                        break;
                    // Marks the report as ready: clients are told, the generating flag is cleared,
                    // and the has-report flag is set.
                    case PDF_DATA_EXPORT_COMPLETE_MESSAGE:
                        Log.d("BackgroundService", "Data export complete message received");
                        Message dataExported = Message.obtain();
                        dataExported.obj = Messages.PDF_READY;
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

            if (!replacing) {
                // For package broadcasts, the scheme-specific part of the data URI is the package
                // name.
                String packageName =
                        intent.getData().getSchemeSpecificPart();

                try {
                    GeneralNotificationSettingsUtil.onPackageAdded(BackgroundService.this, packageName);
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e("BackgroundService", "no package name found", e);
                    Crashlytics.getInstance().core.logException(e);
                }
            }
        }
    };

    /**
     * Drops the settings row of an uninstalled app; a removal that is part of an update is
     * skipped.
     */
    private final BroadcastReceiver mPackageRemovedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean replacing =
                    intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);

            if (!replacing) {
                String packageName =
                        intent.getData().getSchemeSpecificPart();

                GeneralNotificationSettingsUtil.onPackageRemoved(BackgroundService.this, packageName);
            }
        }
    };

    /**
     * On any connectivity change, tries a sync, which runs only when the tracker is connected and
     * a network is available.
     */
    private final BroadcastReceiver mInternetChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            downloadIfConnected();
        }
    };

    // region notification

    private final Runnable checkMusicPlaying = () -> {
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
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
            notifManager.notify(0, notification);
        }
    };

    /**
     * Posted 30 seconds after alarms are sent. If the device sync is still marked in progress, the
     * tracker connection is restarted and the sync is reported as failed with the timeout text.
     * sendAlarmsSyncResult removes this callback when a result arrives first.
     */
    private final Runnable alarmTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if(AlarmUtil.isDeviceSyncInProgress()) {
                briratecBluetoothManager.disconnectAndReconnect(briratecBluetoothManager.getPeripheral(user.getTrackerId()));
                sendAlarmsSyncResult(false, R.string.alarm_timeout);
            }
        }
    };

    private void activateNotificationWakelock() {
        // A partial wake lock held for 3000 ms keeps the CPU running while the notification goes
        // to the tracker. The timed acquire releases it without any further call.
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "notification wakeLock #" + wakeLockId++)
                .acquire(3000L);
        Log.i("BackgroundService", "aquired notification wakelock #" + wakeLockId);
    }

    private void alertBluetoothOff() {
        // Type 0 means the error has no title resource. Passing null to onStopScan reports that
        // the scan stopped, with no location prompt.
        sendErrorMessageToActivity(0, getString(R.string.error_bluetooth_off_two), false);
        onStopScan(null);
    }

    /**
     * Starts tracking a timed goal. It logs a challenge session and, when a tracker and a motion
     * state exist, records today's daily activity as the goal's baseline. The goal timer starts
     * only if the goal has seconds left.
     */
    private void addGoal(Goal goal) {

        if (currentGoals == null) {
            currentGoals = new ArrayList<Goal>();
        }

        HashMap<String, String> logMap = new HashMap<>();
        logMap.put("challengeID", String.valueOf(goal.getGoalId()));
        LoggingManager.logSessionStart(LoggingManager.LOGSESSION.CHALLENGE, logMap);

        if (user != null && user.hasTrackerId() && user.getMotionState() != null) {
            Log.i("BackgroundService", "setting initial activity data");
            goal.setInitialActivityData(user.getMotionState().getActivityData(Motion.ActivityType.ACTIVITY_TYPE_DAILY));
        } else {
            Log.i("BackgroundService", " not setting initial activity data");
        }

        currentGoals.add(goal);

        if (goal.getSecRemaining() > 0) {
            // Posting mUpdate right away lets it compute the first delay. A goal with no time left
            // is added but never timed.
            goalHandler.post(mUpdate);
        }

    }

    private void checkRollover() {
        // Rolls over only when the date string of the daily record differs from today's date
        // string.
        if (user != null) {
            Motion motion = user.getMotionState();
            if (motion != null) {
                ActivityData actData = motion.getActivityData(Motion.ActivityType.ACTIVITY_TYPE_DAILY);
                if (!DateUtil.getCurrentDateAsString().equals(actData.getActivityDate())) {
                    rollover(motion);
                }
            }
        }
    }

    /**
     * Rolls the day over without the date check that checkRollover makes.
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
     * Wipes local data after a successful logout. A separate service deletes the push token, the
     * database tables are cleared, and the cached charts and both copies of the shared report file
     * are removed. A failed file delete is only logged.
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
        // Clears the stored weather-alert values, so the next check starts fresh.
        SharedPreferencesUtil.cancelWeatherAlertValues(mPrefs);
    }

    private void cancelWeatherResetTrigger() {
        final Intent alarmIntent = new Intent(this, WeatherAlertAlarmReceiver.class);
        // FLAG_NO_CREATE returns null when no matching alarm was ever set, and then there is
        // nothing to cancel.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(this, AndroidConstants.WEATHER_ALARM_REQUEST_CODE, alarmIntent, PendingIntent.FLAG_NO_CREATE);
        final AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (pendingIntent != null) {
            alarmManager.cancel(pendingIntent);
        }
    }

    /**
     * Requests a chart download when the user's age reaches a new five-year band from 30 to 70 and
     * the stored chart age group is below that age. Example: at 45 with a stored group of 40, a
     * download is requested. At 46, or at 45 with a stored group of 45, nothing happens.
     */
    private void checkAgeChange() {
        final String birthdayString;

        try {
            if ((birthdayString = user.getBirthday()) != null) {
                // Birthdays are stored as yyyy-MM-dd and parsed with an English locale, so the
                // result does not depend on the device language.
                final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                final Date birthday = dateFormat.parse(birthdayString);
                final int age = DateUtil.getAge(birthday);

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

    /**
     * The stored reminder time works like this: -1 disables warnings, 0 warns on the next low
     * reading, and any other value is the earliest time of the next warning. Example: a low
     * reading at 10:00 with 0 stored warns and stores 14:00, so low readings before 14:00 stay
     * silent.
     */
    private void evaluateBatteryPercent(final int percent) {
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

                        // Four hours is 4 × 60 × 60 × 1000 = 14400000 ms after now.
                        SharedPreferencesUtil.setBatteryLevelReminderTime(mPrefs, timeOfWarning);

                        //pop up friendly message.
                        Message msg = Message.obtain();
                        msg.obj = Messages.BATTERY_SHOW_WARNING;
                        sendMessage(msg);
                        // Tapping the notification opens the main activity. Id 0 is shared with
                        // the music-off notification.
                        Notification notification = new NotificationCompat.Builder(BackgroundService.this)
                                .setContentTitle(getString(R.string.battery_warning))
                                .setContentText(getString(R.string.EVENT_MESSAGE_DEVICE_LOWBATTERY))
                                .setSmallIcon(R.drawable.icon_notification)
                                .setContentIntent(PendingIntent.getActivity(BackgroundService.this, 0, new Intent(BackgroundService.this, BriratecMainActivity.class), 0)).build();//0 means without flags

                        // Get the notification manager
                        NotificationManager notificationManager = (NotificationManager) BackgroundService.this.getSystemService(Context.NOTIFICATION_SERVICE);
                        notification.flags |= Notification.FLAG_AUTO_CANCEL;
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
        // The answer comes back asynchronously in onUpdateAvailable.
        if (user.hasTrackerId()) {
            briratecBluetoothManager.checkForUpdate(briratecBluetoothManager.getPeripheral(user.getTrackerId()));
        } else {
            Log.w("BackgroundService", "Skipping firmware update check; no user pebbleId");
        }
    }

    /**
     * Starts a firmware install and throws when no tracker is registered. A sync is requested
     * first when the tracker is connected and online, and the update is started after it.
     */
    private void beginUpdate() {
        Log.d("BackgroundService", "BackgroundService received install firmware update message");

        if (!user.hasTrackerId()) {
            throw new IllegalArgumentException("Attempted to OTA update without paired tracker.");
        }

        Peripheral peripheral = briratecBluetoothManager.getPeripheral(user.getTrackerId());

        downloadIfConnected(peripheral);

        briratecBluetoothManager.runUpdate(peripheral);
    }

    /**
     * Looks up the registered tracker and passes it on. Does nothing when there is no user, no
     * tracker id or no peripheral.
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
     * Syncs only when the tracker is connected and a network is available; otherwise nothing
     * happens and no result is sent.
     */
    private void downloadIfConnected(Peripheral p) {
        if (p.isConnected()) {
            if (NetworkUtil.isNetworkAvailable(this)) {
                briratecBluetoothManager.syncData(p);
            }
        }
    }

    /**
     * Deletes from the tracker exactly the cumulative records that were uploaded, identified by
     * their UTC timestamps. It is called only after the upload succeeds.
     */
    private void deleteCumulativeData(Peripheral p, BriratecCumulativeActivityData[] cumulatives) {
        BriratecDateTime[] times = new BriratecDateTime[cumulatives.length];

        for (int i = 0; i < cumulatives.length; i++) {
            times[i] = cumulatives[i].getUtc();
        }

        briratecBluetoothManager.deleteCumulativeActivityDataList(p, times);
    }

    /**
     * Fetches the user's aggregate stats and passes a 200 response body to updateStats; other
     * codes are only logged.
     */
    private void getUpdatedStats() {
        final ExtendedResultReceiver backendStatsReceiver = new ExtendedResultReceiver(mHandler, this) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle data) {
                switch (resultCode) {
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


    /**
     * Fetches which apps may send notifications to the tracker and fills the local table from the
     * response. On any failure, the table is populated from a null response instead.
     */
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

                        GeneralNotificationSettingsUtil.populateGeneralNotificationTable(BackgroundService.this, null);
                        break;
                }
            }
        };

        APIAccessUtil.getGeneralNotificationSettingsRequest(this, user, backendGeneralNotificationReceiver);
    }


    /**
     * Starts a scan for the registered tracker by id when Bluetooth is on, and the SDK's
     * onFoundTargetDevice callback then connects. With Bluetooth off, clients get the
     * Bluetooth-off error and a scan-stopped message.
     */
    private void connectToRegisteredDevice() {

        if (BluetoothUtil.isBluetoothOn()) {
            Log.i("BackgroundService", "BTSTATE Attempting to connect to registered device " + (user != null ? user.getTrackerId() : null) + ".");

            if (user != null && user.hasTrackerId() && briratecBluetoothManager != null) {
                Log.i("BackgroundService", "BTSTATE Address unknown, scanning for device...");
                briratecBluetoothManager.scanFor(user.getTrackerId());
            } else {
                Log.e("BackgroundService", "Intransient error in connectToRegisteredDevice, something is null: " + user + " " + briratecBluetoothManager);
            }
        } else {
            alertBluetoothOff();
        }
    }

    /**
     * Loads the feature set allowed for the registered tracker's serial. A 200 that allows the
     * tracker notifies clients and, if asked, requests a chart download. A 200 that refuses the
     * tracker, or any other code, falls back to the default vendor's features, and a refusal also
     * shows the device-not-recognized error. Without a tracker, the feature set for an
     * unregistered device is loaded.
     */
    private void getAllowedFeaturesFromBackend(final boolean shouldDownloadCharts) {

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
                            Log.i("BackgroundService", "not allowed, getting default features");
                            getDefaultFeatures();
                            sendErrorMessageToActivity(R.string.DEVICE_NOT_RECOGNIZED_TITLE, getString(R.string.DEVICE_NOT_RECOGNIZED_TEXT), false);
                        }
                        break;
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

    /**
     * Loads the default vendor's feature set and notifies clients through backupFeaturesLoaded.
     */
    private void getDefaultFeatures() {
        final EnabledFeaturesUtil.ServiceResultListener listener = backupFeaturesLoaded;

        final EnabledFeaturesUtil.Vendor defaultVendor = EnabledFeaturesUtil.Vendor.DEFAULT;

        EnabledFeaturesUtil.getFeatureSetForVendor(this, user, defaultVendor.getName(), listener);

    }

    /**
     * Every id handed out by getNotificationId, kept for the life of the service, so no id
     * repeats.
     */
    private final Set<Integer> usedIds = new HashSet<Integer>();

    /**
     * Picks a random id in [0, Integer.MAX_VALUE) and tries again on a collision, so each call
     * returns an id this instance has not returned before.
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
     * Returns the contact display name for a number. An empty or null number is returned as given,
     * and a lookup that finds no row returns the raw number. Only a null cursor leads to the
     * number being formatted with PhoneNumberUtils.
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

   /**
    * Runs on the handler's thread for each client message. msg.obj must be a Messages constant;
    * the switch-map array turns its ordinal into a case number, and constants without a case reach
    * the default branch and are logged. Most cases read their arguments from the data Bundle or
    * from arg1.
    */
   private void handleMessage(Message msg) {

        final Bundle data = msg.getData();
        Messages messageType = (Messages) msg.obj;

        // The case numbers come from the lookup table that maps each Messages constant to its case.
        switch (getMessagesSwitchValues()[messageType.ordinal()]) {
            case 1: {
                // -1 is sent when no tracker is registered or the tracker is not connected.
                int batteryPercent = -1;
                if (user.hasTrackerId()) {
                    final Peripheral peripheral = briratecBluetoothManager.getPeripheral(user.getTrackerId());
                    if (peripheral.isConnected()) {
                        batteryPercent = briratecBluetoothManager.getBattery(peripheral);
                    }
                }
                sendBatteryPercent(batteryPercent);
                evaluateBatteryPercent(batteryPercent);

                break;
            }
            case 2: {
                Log.i(TAG, "Resetting bluetooth at user request");
                if (briratecBluetoothManager != null) {
                    // The flag makes mBluetoothReceiver re-enable the adapter when it reports off,
                    // so this turns Bluetooth off and back on.
                    bluetoothIsResetting = true;
                    briratecBluetoothManager.disableBluetooth();
                }
                break;
            }
            // Same reset as case 2, but briratecBluetoothManager is assumed non-null and nothing is
            // logged.
            case 3:
                bluetoothIsResetting = true;
                briratecBluetoothManager.disableBluetooth();
                break;
            case 4: {
                Log.d(TAG, "Activity requesting firmware update.");
                checkFirmwareFile();
                break;
            }
            case 5: {
                // Without a user or a tracker, the request is ignored and no result is sent.
                if (user == null || !user.hasTrackerId()) {
                    break;
                }
                final Peripheral p = briratecBluetoothManager.getPeripheral(user.getTrackerId());
                if (p.isConnected()) {
                    downloadIfConnected(p);
                } else {
                    // A disconnected tracker gets an immediate null result, so the client stops
                    // waiting.
                    sendSyncResult(null);
                }
                break;
            }
            case 6: {
                // Requires the Bluetooth manager; sendDeviceInfo also skips when there is no
                // connected tracker.
                if (briratecBluetoothManager != null)
                    sendDeviceInfo();
                break;
            }
            case 7:
            {
                if (user != null && user.hasTrackerId()) {
                    // User must have a tracker before requesting device settings config
                    sendDeviceStatus();
                    // The state stays UNKNOWN when the tracker is not connected, which matches
                    // neither case below, so no sleep state is sent.
                    BriratecBluetoothManager.SleepTrackingState state =
                            BriratecBluetoothManager.SleepTrackingState.BRIRATEC_SLEEP_TRACKING_UNKNOWN;
                    final Peripheral peripheral = briratecBluetoothManager.getPeripheral(user.getTrackerId());
                    if (peripheral.isConnected()) {
                        state = briratecBluetoothManager.getSleepTrackingState(peripheral);
                    }

                    if (briratecBluetoothManager.isSearching()) {
                        Log.d(TAG,
                                "Bound while searching, sending searching message");
                        onSearching();
                    }

                    switch (getSleepTrackingStateSwitchValues()[state.ordinal()]) {
                        case 1:
                            sendCurrentSleepMode(false);
                            break;
                        case 2:
                            sendCurrentSleepMode(true);
                            break;
                        default:
                            break;
                    }
                }
            }

            break;

            case 8: {
                beginUpdate();
                break;
            }
            case 9: {
                // The boolean extra chooses between running in the foreground with the
                // notification built in onCreate and leaving the foreground with that notification
                // removed.
                boolean runAsForeground = data.getBoolean("boolean");
                if(runAsForeground) {
                    startForeground(AndroidConstants.FOREGROUND_SERVICE_NOTIFICATION_ID, foregroundServiceNotification);
                } else {
                    stopForeground(true);
                }
                break;
            }
            case 10:
                getGeneralNotificationSettingsRequest();
                break;
            case 11:
                if (msg.replyTo == null) {
                    break;
                }
                // A new client gets the current daily activity and goals right away.
                mClients.add(msg.replyTo);
                updateClients();
                break;
            case 12:
                if (msg.replyTo == null) {
                    break;
                }
                mClients.remove(msg.replyTo);
                break;
            case 13: {
                // Two-step pairing search. The first search uses preciseParams, which include the
                // RSSI delta; a repeat with IGNORE_DELTA uses nearestParams, whose delta is 0.
                if(data.getBoolean("IGNORE_DELTA")) {
                    // second part of first exchange
                    curPairingParams = nearestParams;
                } else {
                    // first scan, most precise delta
                    curPairingParams = preciseParams;
                }

                briratecBluetoothManager.findAvailableTrackers(SEARCH_TIMEOUT,
                        curPairingParams, new PairingCallback() {
                            @Override
                            public void onSearchUpdate(List<Peripheral> list,
                                                       SearchResult searchResult) {

                            }

                            @Override
                            public void onSearchComplete(List<Peripheral> list,
                                                         SearchResult searchResult) {
                                // Builds a list of every peripheral seen in the search, in
                                // Peripheral's natural order, for the analytics below.
                                final List<Peripheral> sortedPeripherals =
                                        sortFoundDevices();

                                params.put("API Level", "" + Build.VERSION.SDK_INT);
                                params.put("Devices Found", "" + sortedPeripherals.size());
                                if (sortedPeripherals.size() > 0 &&
                                        sortedPeripherals.get(0) != null) {
                                    // The first and second entries of the sorted list are logged
                                    // under the strongest and second-strongest RSSI keys.
                                    params.put("Strongest RSSI", ""
                                            + sortedPeripherals.get(0).getRssi());
                                    if (sortedPeripherals.size() > 1 &&
                                            sortedPeripherals.get(1) != null) {
                                        params.put("2nd Strongest RSSI", "" +
                                                sortedPeripherals.get(1).getRssi());
                                    }
                                }

                                // A device is stored for pairing only when exactly one was found.
                                // With none or several, peripheralToPair keeps its previous value
                                // and the client decides from the result.
                                if (searchResult == SearchResult.ONE_DEVICE) {
                                    FlurryAgent.logEvent("CPF: 3 Coupling", params);
                                    peripheralToPair = list.get(0);
                                } else {
                                    FlurryAgent.logEvent("CPF: Device Selection Fail", params);
                                    if(searchResult == SearchResult.MULTIPLE_DEVICES) {
                                        FlurryAgent.logEvent("CPF: More Than 1", params);
                                    }
                                }
                                sendPairingResult(searchResult);
                            }
                        });
                break;
            }
            case 14: {
                if (profileBuilder == null) {
                    profileBuilder = user.getProfile().edit();
                }
                // arg1 is the ordinal of the chosen User.Units value.
                profileBuilder.units(User.Units.values()[msg.arg1]);
                break;
            }
            case 15:
                addGoal((Goal) data.getSerializable("goal"));
                break;
            case 16: {
                // Feeds activity data supplied by a client through the same path as tracker
                // updates.
                ActivityData activityData = (ActivityData) data.getSerializable(
                        "activityData");

                if (activityData != null) {
                    updatePedoActivity(activityData.toSdkActivityData());
                } else {
                    final NullPointerException npe = new NullPointerException(
                            "Activity data is null for PEDOMETER_MST_TYPE_CHEAT");
                    Crashlytics.getInstance().core.logException(npe);
                    Log.e(TAG, "Activity data is null for PEDOMETER_MST_TYPE_CHEAT", npe);
                }
                break;
            }
            case 17: {
                int energyConsumed = msg.arg1;
                // The energy given in arg1 is consumed from the user's energy, and clients get the
                // new total.
                user.getMotionState().getEnergyData().consumeEnergy(energyConsumed);
                sendUpdatedEnergy(user.getMotionState().getEnergyData());
                break;
            }
            case 18:
                forceRollOver();
                break;
            case 19:
                removeGoal((Goal) data.getSerializable("goal"));
                break;
            case 20:
                sendUpdatedEnergy(user.getMotionState().getEnergyData());
                break;
            case 21: {
                // Case 28 writes GEMS_DATA to the same "user" file.
                final SharedPreferences prefs = getSharedPreferences("user", Context.MODE_PRIVATE);
                final Gson gson = new Gson();
                GemsData gData = null;
                final String storedGemsJson = prefs.getString("GEMS_DATA", null);
                // When no gems are stored, or the stored string is empty, a new GemsData is used
                // instead of parsing.
                if (storedGemsJson == null || storedGemsJson.length() <= 0) {
                    gData = new GemsData();
                } else {
                    gData = gson.fromJson(storedGemsJson, GemsData.class);
                }

                // update anything with gems subscription
                final Message gMsg = Message.obtain();
                gMsg.obj = Messages.PEDOMETER_MSG_TYPE_GEMS_UPDATE;
                final Bundle bd = new Bundle();
                bd.putSerializable("gems", gData);
                gMsg.setData(bd);
                sendMessage(gMsg);
                break;
            }
            case 22:
                updateClients();
                break;
            case 23: {
                if (profileBuilder == null) {
                    profileBuilder = user.getProfile().edit();
                }
                // arg1 is the ordinal of a User.Gender value.
                profileBuilder.gender(User.Gender.values()[msg.arg1]);
                break;
            }
            case 24: {
                double height = data.getDouble("height");
                if (profileBuilder == null) {
                    profileBuilder = user.getProfile().edit();
                }
                profileBuilder.height(height);
                break;
            }
            case 25: {
                String firstName = data.getString("first");
                String lastName = data.getString("last");
                if (profileBuilder == null) {
                    profileBuilder = user.getProfile().edit();
                }
                profileBuilder.firstName(firstName);
                profileBuilder.lastName(lastName);
                break;
            }
            case 26: {
                StrideType strideType = (StrideType) data.getSerializable("strideType");
                double stride = data.getDouble("stride");
                if (profileBuilder == null) {
                    profileBuilder = user.getProfile().edit();
                }
                profileBuilder.strideLength(stride);
                break;
            }
            case 27: {
                double weight = data.getDouble("weight");
                if (profileBuilder == null) {
                    profileBuilder = user.getProfile().edit();
                }
                profileBuilder.weight(weight);
                break;
            }
            case 28: {
                Log.d(TAG, "Updating gems data.");
                // Stores the gems as JSON under GEMS_DATA in the user preferences; a null payload
                // changes nothing.
                GemsData gems = (GemsData) msg.getData().getSerializable("gems");
                if (gems != null) {
                    final SharedPreferences userPrefs = getSharedPreferences("user", Context.MODE_PRIVATE);
                    String gemsJson = new Gson().toJson(gems);
                    userPrefs.edit().putString("GEMS_DATA", gemsJson).apply();
                }
                break;
            }
            case 29:
                connectToRegisteredDevice();
                break;
            case 30: {
                // Throws when no tracker is registered. The server removal runs first, and the
                // tracker is reset and disconnected only on success.
                if (!user.hasTrackerId()) {
                    throw new IllegalArgumentException("Attempted to deregister tracker when unpaired.");
                }
                final Peripheral p = briratecBluetoothManager.getPeripheral(user.getTrackerId());
                user.removeTracker(this, new ReloginCallback(this, new RestCallback() {
                    @Override
                    public void onResult(RestResult result, Map<Extra, Object> extras) {
                        final Message rMsg = Message.obtain();
                        rMsg.obj = Messages.PERIPHERAL_MSG_TYPE_DEREGISTERED;
                        final Bundle b = new Bundle();
                        b.putBoolean("bundle_deregister_success", result == RestResult.SUCCESS);
                        if (result == RestResult.SUCCESS) {
                            AppLinkUtil.setLinkedToWalgreens(false);
                            // The push receiver gets the tracker id as it stands after the
                            // removal.
                            mPushNotificationReceiver.setPeripheralName(user.getTrackerId());
                            saveAndPersistUser();
                            if (p.isConnected()) {
                                // The reset goes out first, and the disconnect follows in
                                // onDisconnect through onDisconnectFunc.
                                resetAndDisconnect(p);
                            }
                        }
                        rMsg.setData(b);
                        sendMessage(rMsg);
                    }
                }));
                break;
            }
            case 31: {
                Log.d(TAG, "Register has been called (register)");
                // peripheralToPair is set only by a search that found exactly one device;
                // registering without one throws.
                if (peripheralToPair == null) {
                    throw new NullPointerException("peripheralToPair was null when trying to connect");
                }
                onFoundTargetDevice(peripheralToPair);
                break;
            }
            case 32:
                if (briratecBluetoothManager != null)
                    briratecBluetoothManager.stopScan();
                break;
            case 33: {
                final String childJson = data.getString("child_user");
                saveBabySettings(childJson);
                break;
            }
            case 34: {
                // arg1 of 0 turns interactive mode off, and any other value turns it on.
                if (msg.arg1 == 0) {
                    stopInteractive();
                } else {
                    startInteractive();
                }
                break;
            }
            case 35:
                postGeneralNotificationSettingsRequest(data.getString("message_enabled_app_json"));
                break;
            case 36: {
                final ChildUser c = (ChildUser) data.getSerializable("child_user");
                final boolean isEdit = data.getBoolean("child_exists");

                // Offline pushes fail at once with result code 0. Online results arrive later in
                // onBabySettingsPushed.
                if(NetworkUtil.isNetworkAvailable(this)) {
                    APIAccessUtil.pushBabyProfileToService(this, user, c, isEdit, this);
                } else {
                    Message rMsg = Message.obtain();
                    rMsg.obj = Messages.BABY_SETTINGS_ERROR;
                    Bundle rBundle = new Bundle();
                    rBundle.putInt("result_code", 0);
                    rMsg.setData(rBundle);
                    sendMessage(rMsg);
                }

                break;
            }
            case 37: {

                // Goals are posted to the server and applied locally only after a 204 answer.
                saveGoals(data);
                break;
            }
            case 38: {
                // arg1 of 0 asks for the phone's location first; otherwise latitude and longitude
                // come in the data Bundle.
                if(msg.arg1 == 0) {
                    requestLocationForForecast();
                } else {
                    double latitude = msg.getData().getDouble("latitude");
                    double longitude = msg.getData().getDouble("longitude");
                    requestForecast(latitude, longitude);
                }
                break;
            }
            case 39: {
                    BriratecUserProfile profile = null;
                    // The profile is optional; with null, the logout is sent without final profile
                    // changes.
                    if(data != null) {
                        profile = (BriratecUserProfile) data.getSerializable("serializable");
                    }
                    logOut(profile);
                break;
            }
            case 40: {
                // The new heart-rate mode is saved to the server profile with the result ignored,
                // then persisted locally and pushed to the tracker.
                HeartRateMode hrmBundleMode = (HeartRateMode) msg.getData().getSerializable("firmwareSettings");
                BriratecUserProfile.Builder builder = user.getProfile().edit();
                BriratecUserProfile updatedProfile = builder.heartRateMode(hrmBundleMode).build();
                user.setProfile(BackgroundService.this, updatedProfile, new ReloginCallback(BackgroundService.this,
                        new RestCallback() {
                            @Override
                            public void onResult(RestResult result, Map<Extra, Object> extras) {
                                // The result is ignored
                            }
                        }));
                saveAndPersistUser();
                setPeripheralUserData();
                break;
            }
            case 41: {
                if (user.hasTrackerId()) {
                    briratecBluetoothManager.disableSleepTrackingMode(briratecBluetoothManager
                            .getPeripheral(user.getTrackerId()));
                }
                break;
            }
            case 42: {
                if (user.hasTrackerId()) {
                    Peripheral peripheral = briratecBluetoothManager.getPeripheral(user
                            .getTrackerId());

                    if (peripheral.isConnected()) {
                        briratecBluetoothManager.enableSleepTrackingMode(peripheral);
                    } else {
                        // A disconnected tracker cannot start sleep tracking, so clients are told
                        // that sleep mode is off.
                        sendCurrentSleepMode(false);
                    }
                }
                break;
            }
            case 43:
                // Unsynced alarms go to the server whether or not the tracker is connected. The
                // device sync needs a connection and fails at once without one.
                AlarmUtil.pushUnsyncedAlarmsToServer(this);
                if (connected) {
                    syncAlarmsToDevice();
                } else {
                    sendAlarmsSyncResult(false, R.string.alarm_disconnected);
                }
                break;
            case 44: {
                // Rebuilds the tracker's journal list from every enabled journal type, in firmware
                // order, each stamped with the current time. The list is saved to the profile with
                // a callback that does nothing.
                if (user.getTrackerId() != null) {
                    final List<BriratecAlarm.BriratecAlarmType> journalAlarmTypes = new ArrayList<>();
                    for (JournalType type : JournalType.values()) {
                        if (type.getFeature().isEnabled()) {
                            journalAlarmTypes.add(type.getAlarmType());
                        }
                    }
                    Collections.sort(journalAlarmTypes, JournalManager.getFirmwareOrder());
                    final List<BriratecAlarm> journalAlarms = new ArrayList<>();
                    BriratecDateTime now = DateUtil.getBriratecDateTimeFromDate(Calendar.getInstance().getTime());
                    for (BriratecAlarm.BriratecAlarmType type : journalAlarmTypes) {
                        journalAlarms.add(new BriratecAlarm(now, null, null, type));
                    }
                    user.setProfile(this,
                            user.getProfile().edit()
                                    .enabledJournals(journalAlarms.toArray(new BriratecAlarm[journalAlarms.size()]))
                                    .build(),
                            (result, extras) -> {});
                    saveAndPersistUser();
                }
                break;
            }
            case 45:
                // arg1 of 1 turns weather alerts on and resets the step baseline; any other value
                // clears the stored alert values.
                if (msg.arg1 == 1) {
                    resetWeatherAlerts();
                    LoggingManager.logEvent(LoggingManager.LOGEVENT.WEATHER_ALERTS_TOGGLE_ON);
                } else {
                    cancelWeatherAlerts();
                    LoggingManager.logEvent(LoggingManager.LOGEVENT.WEATHER_ALERTS_TOGGLE_OFF);
                }
                break;
            case 46:
                // Accepted and ignored.
                break;
            default:
                Log.w(TAG, "Background service received unknown message type " + messageType.name());
                break;
        }
    }

    private void logActivityData(String message) {

        // The tag carries the current UTC time. When a tracker is registered, the body is prefixed
        // with the tracker id, the device type and, when known, the firmware version.
        String logTag = "ActivityData:" + DateUtil.getCurrentTimeUTC();
        String logPrefix = "";

        if (user != null && user.hasTrackerId()) {
            Peripheral peripheral = briratecBluetoothManager.getPeripheral(user.getTrackerId());

            logPrefix += "device id:" + user.getTrackerId() + "\n";
            logPrefix += "device type:" + PeripheralUtil.getDeviceFromPeripheralName(user.getTrackerId()) + "\n";

            if (peripheral.getDeviceInfo() != null) {
                logPrefix += "fw version:" + peripheral.getDeviceInfo().getFirmwareVersion() + "\n";
            }
        }
        Log.v(logTag, logPrefix + message);
    }

    /**
     * Collects the state the server keeps across logins and sends the logout: profile changes,
     * every alarm as JSON, energy and tile order. A JSON error stops before any request is made.
     * On success the service stops, local data is wiped and the persisted user is cleared; on
     * failure an offline error is shown. Clients always get FINISH_LOGOUT with the outcome.
     */
    private void logOut(BriratecUserProfile profile) {
        final BriratecLogoutBuilder userBuilder = new BriratecLogoutBuilder();

        // add in final updates to the profile.
        userBuilder.profile(profile);

        try {
            final List<Alarm> alarms = AlarmTable.getInstance().getAllAlarms(this);
            final JSONObject[] objects = new JSONObject[alarms.size()];
            for (int i = 0; i < alarms.size(); i++) {
                objects[i] = alarms.get(i).toJsonObject();
            }
            userBuilder.alarms(objects);


        } catch (final JSONException e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            Crashlytics.getInstance().core.logException(e);
            sendErrorMessageToActivity(R.string.error, getString(R.string.server_error), false);
            return;
        }

        if (user.getMotionState() != null) {
            userBuilder.energy(user.getMotionState().getEnergyData());
        }

        final List<DraggableTileView.TileSaveType> tileTypes = SharedPreferencesUtil.getTileConfiguration(mPrefs);
        if (tileTypes != null) {
            final String[] tiles = new String[tileTypes.size()];
            for (int i = 0; i < tileTypes.size(); i++) {
                tiles[i] = tileTypes.get(i).name();
            }
            userBuilder.tileConfiguration(tiles);
        }

        user.logout(this, new ReloginCallback(this, new RestCallback() {
            @Override
            public void onResult(RestResult result, Map<Extra, Object> extras) {
                if (result == RestResult.SUCCESS) {
                    // stopSelf only schedules the stop, so cleanHouse and the user reset below
                    // still run in this callback.
                    BackgroundService.this.stopSelf();
                    cleanHouse();
                    UserPersister.getInstance().saveUser(BackgroundService.this, null);
                } else {
                    sendErrorMessageToActivity(R.string.error,
                            getString(R.string.error_offline), false);
                }

                // update any other clients - only used now to notify that the logout is done
                final Message rMsg = Message.obtain();
                rMsg.obj = Messages.BACKGROUND_MSG_FINISH_LOGOUT;
                final Bundle b = new Bundle();
                b.putBoolean("boolean", result == RestResult.SUCCESS);
                rMsg.setData(b);
                sendMessage(rMsg);
            }
        }), userBuilder);
    }

    /**
     * The failure stage is logged only when the connection attempt was part of a registration.
     * Registering is then cleared and clients get CONNECTION_FAILURE.
     */
    private void notifyConnectionFailed() {
        if(registering) {
            LoggingManager.logEvent(authFailStage, params);
        }
        setRegistering(false);
        Bundle data = new Bundle();
        Message msg = Message.obtain();
        msg.obj = Messages.CONNECTION_FAILURE;
        msg.setData(data);
        sendMessage(msg);
    }

    // Called when the state of journaling changes for any reason with the tracker
    private void notifyJournalingStateChanged() {
        // Carries no payload; clients read the journaling setting themselves.
        final Message rMsg = Message.obtain();
        rMsg.obj = Messages.JOURNAL_STATE_CHANGED;
        sendMessage(rMsg);
    }

    private void notifyUpdateFeatureCompleted() {
        final Message rMsg = Message.obtain();
        rMsg.obj = Messages.UPDATE_FEATURE_COMPLETE;
        sendMessage(rMsg);
    }

    /**
     * The shared analytics map is copied, so the error key added here does not stay in it for
     * later events.
     */
    private void logUpdateFailed(UpdateResult updateResult) {
        HashMap<String, String> params = new HashMap<>(BackgroundService.params);
        params.put("error", updateResult.toString());
        LoggingManager.logEvent(LoggingManager.LOGEVENT.OTA_UPDATE_FAIL, params);
        Crashlytics.getInstance().core.logException(new IllegalStateException
                ("problem with OTA: " + updateResult));
    }

    /**
     * The SDK is only told that the state changed; the new value is not passed to it.
     */
    private void musicPlayingStateChanged(boolean playingMusic) {
        if (user.hasTrackerId()) {
            Log.d(TAG, "Musicplayingstatechanged to " + playingMusic);
            Peripheral p = briratecBluetoothManager.getPeripheral(user.getTrackerId());

            if (p.isConnected()) {
                briratecBluetoothManager.musicPlayingStateChanged(p);
            }
        }
    }

    /**
     * Requests one coarse location fix and asks for a forecast at that location. Although it
     * extends Thread, it is posted to mHandler and never started, so run executes on the handler's
     * thread, and Looper.myLooper() is that thread's looper, where the fix is delivered.
     */
    private class LocationThread extends Thread implements LocationListener {

        @Override
        public void run() {
            try {
                Log.i("BackgroundService", "requesting location for weather alert");
                // Throws SecurityException when location permission is not held, and the request
                // is then dropped.
                locationManager.requestSingleUpdate(locationCriteria, this, Looper.myLooper());
            } catch (SecurityException e) {
                Log.e("BackgroundService", "cannot get weather alert - location services off");
            }
        }

        @Override
        public void onLocationChanged(Location location) {
            Log.i("BackgroundService", String.format("location received, %.3f, %.3f", location.getLatitude(), location.getLongitude()));
            requestForecast(location.getLatitude(), location.getLongitude());
        }

        @Override
        public void onProviderDisabled(String provider) {}

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    }

    /**
     * Sends the current step, calorie, distance, activity-minutes, sleep and stair goals to
     * clients so they can persist them. Steps and stairs are sent as longs and the rest as
     * doubles.
     */
    private void persistGoals() {
        Message message = Message.obtain();
        Bundle bundle = new Bundle();

        bundle.putLong("tile_goal_steps", user.getGoal(Goal.Category.STEP).longValue());
        bundle.putDouble("tile_goal_calories", user.getGoal(Goal.Category.CALORIE));
        bundle.putDouble("tile_goal_distance", user.getGoal(Goal.Category.DISTANCE));
        bundle.putDouble("tile_goal_time", user.getGoal(Goal.Category.ACTIVITY_MINUTES));
        bundle.putDouble("tile_goal_sleep", user.getGoal(Goal.Category.SLEEP));
        bundle.putLong("tile_goal_stairs", user.getGoal(Goal.Category.STAIR).longValue());

        message.obj = Messages.PERSIST_GOALS;
        message.setData(bundle);
        sendMessage(message);
    }


    /**
     * Uploads one daily activity snapshot together with energy. On a 200 answer the stats are
     * fetched again, so the weekly and all-time figures include it.
     */
    private void postActivityData(final ActivityData data, Energy energy) {
        ExtendedResultReceiver activityDataResultReceiver = new ExtendedResultReceiver(mHandler, this) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle resultData) {
                switch (resultCode) {
                    case 200:
                        Log.v("BackgroundService", "ActivityData post successful");
                        getUpdatedStats();
                        break;
                    default:
                        Log.e("BackgroundService", "ActivityData post failed with error code " + resultCode + " and response body " + BriratecRestService.getResponseStringFromBundle(resultData));
                }
            }
        };

        try {
            JSONObject jobj = StreamingActivityUtil.makeStreamingDataJson(data, energy);

            // The JSON sent is also logged at verbose level.
            APIAccessUtil.sendActivityDataUpdate(this, user, activityDataResultReceiver, jobj);
            logActivityData(jobj.toString());
        } catch (JSONException e) {
            Log.e("BackgroundService", "problem sending activity data " + e.getMessage(), e);
            Crashlytics.getInstance().core.logException(e);
        }
    }

    private void postGeneralNotificationSettingsRequest(String request) {
        Log.i("BackgroundService", request);
        ExtendedResultReceiver generalNotificationResultReceiver = new ExtendedResultReceiver(mHandler, this) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle resultData) {
                switch (resultCode) {
                    case 200:
                        String response = BriratecRestService.getResponseStringFromBundle(resultData);
                        Log.i("BackgroundService", "posted general notification settings");
                        Log.i("BackgroundService", response);
                        break;
                    default:
                        Log.e("BackgroundService", "error posting general notification settings, resultCode: " + resultCode);
                }
            }
        };
        APIAccessUtil.postGeneralNotificationSettingsRequest(this, user, generalNotificationResultReceiver, request);
    }

    private void prepareFirmwareUpdate(boolean forced) {
        Log.d("BackgroundService", "Firmware update file available, checking preconditions");

        // Clients receive the update-ready message with the forced flag and the current connected
        // state.
        sendFirmwareUpdateReadyNotification(forced);
    }

    /**
     * pull sleep and heartRate data after a delay of one hour
     */
    private void pullData() {
        // Runs one hour (3600000 ms) after each call. Every call posts its own run, and earlier
        // runs are not cancelled. The delayed run reloads today's sleep data, heart rate when that
        // feature is enabled and stats, tells journal clients new data exists, and asks the tiles
        // to refresh.
        mHandler.postDelayed(() -> {
            APIAccessUtil.loadTodaySleepData(BackgroundService.this, user, mPrefs);
            if (EnabledFeaturesUtil.Feature.HEART_RATE.isEnabled()) {
                new HeartRateRetriever(BackgroundService.this).loadTodayHeartRateData(BackgroundService.this, user, mPrefs);
            }

            getUpdatedStats();
            if (EnabledFeaturesUtil.Feature.hasAnyJournal()) {
                Message msg = Message.obtain();
                msg = Message.obtain();

                Bundle bundle = new Bundle();
                bundle.putSerializable("new_data_type", NewDataAvailableMessage.DataType.JOURNAL);
                msg.obj = Messages.NEW_DATA;
                msg.setData(bundle);
                sendMessage(msg);
            }

            Message tileMessage = Message.obtain();
            tileMessage.obj = Messages.DATA_CHANGED;
            sendMessage(tileMessage);
        }, 3600000);

    }

    /**
     * Removes the given goal and any other goal with no seconds left. The goal timer is cancelled
     * only when no remaining goal has time left. Example: removing C from A (expired), B (60 s
     * left) and C leaves only B, and the timer keeps running.
     */
    private void removeGoal(Goal goal) {
        Boolean shouldRemoveUpdateCallbacks = true;

        if (currentGoals != null && currentGoals.size() > 0) {
            for (int i = 0; i < currentGoals.size(); i++) {
                Goal activeGoal = currentGoals.get(i);
                if (activeGoal.getGoalId() == goal.getGoalId()) {
                    currentGoals.remove(i--);
                } else if (activeGoal.getSecRemaining() > 0) {
                    shouldRemoveUpdateCallbacks = false;
                } else {
                    currentGoals.remove(i--);
                }
            }

            if (shouldRemoveUpdateCallbacks) {
                goalHandler.removeCallbacks(mUpdate);
            }
        }
    }


    /**
     * Asks the REST service for a forecast at the given coordinates. A parsed 200 sends the alert
     * text toward the tracker and clears requestingWeather; a JSON error or any other code
     * schedules tryWeatherAgain.
     */
    private void requestForecast(final double lat, final double lon) {
        ExtendedResultReceiver forecastResultReceiver = new ExtendedResultReceiver(mHandler, this) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle resultData) {
                switch (resultCode) {
                    case 200:
                        try {
                            String response = BriratecRestService.getResponseStringFromBundle(resultData);
                            JSONObject json = new JSONObject(response);
                            WeatherAlert weatherAlert = WeatherAlertBuilder.build(json, user.getProfile().getDisplayUnits());
                            sendWeatherNotification(weatherAlert.toString(getResources()));
                            requestingWeather = false;
                        } catch (JSONException e) {
                            Crashlytics.getInstance().core.logException(e);
                            tryWeatherAgain();
                        }
                        break;
                    default:
                        Log.e("BackgroundService", "Weather Underground error, result: " + resultCode);
                        tryWeatherAgain();
                }
            }
        };

        List<String> urlParts = new ArrayList<>();
        urlParts.add("api");
        urlParts.add("YOUR_WEATHER_API_KEY");
        urlParts.add("forecast");
        urlParts.add("q");
        // Coordinates are formatted with six decimals in the US locale, so the decimal separator
        // is always a point. Example: 47.1234567 and -122.5 become 47.123457,-122.500000.json.
        urlParts.add(String.format(Locale.US, "%.6f,%.6f.json", lat, lon));

        Intent getWeatherIntent = BriratecRestService.buildGetIntent(
                new IntentParams.Builder(this, AppUrl.GET_WEATHER.key(), forecastResultReceiver)
                        .user(user)
                        .urlParams(urlParts, null)
                        .cls(BriratecRestService.class)
                        .build());
        startService(getWeatherIntent);
    }

    private void requestLocationForForecast() {
        // Does nothing when the weather feature is off.
        if (EnabledFeaturesUtil.Feature.WEATHER.isEnabled()) {
            locationCriteria = new Criteria();
            locationCriteria.setAccuracy(Criteria.ACCURACY_COARSE);
            mHandler.post(new LocationThread());
        }
    }

    private void resetAndDisconnect(final Peripheral peripheral) {
        // Resets the tracker and disconnects only after the tracker drops the link. The disconnect
        // is stored in onDisconnectFunc, which onDisconnect posts.
        onDisconnectFunc = () -> {
            synchronized (Peripheral.class) {
                onDisconnectFunc = null;
                briratecBluetoothManager.disconnect(peripheral);
            }
        };

        briratecBluetoothManager.reset(peripheral);
    }

    private void resetWeatherAlerts() {
        Log.i("BackgroundService", "resetting weather alerts");
        // Stores today's current step count as the new baseline for the weather step check.
        int steps = user.getMotionState().getActivityData(Motion.ActivityType.ACTIVITY_TYPE_DAILY).getStepCount();
        SharedPreferencesUtil.resetWeatherAlertValues(mPrefs, steps);
    }

    private void rollover(Motion motionState) {
        // start a new day
        motionState.newDay();
        Log.i("BackgroundService", "-- new day --");

        // activity data
        ActivityData dailyData = motionState.getActivityData(Motion.ActivityType.ACTIVITY_TYPE_DAILY);
        sendActivityData(dailyData);

        // save user data
        UserPersister.getInstance().saveUser(this, user);

        // load today's sleep data
        APIAccessUtil.loadTodaySleepData(BackgroundService.this, user, mPrefs);

        if ("briratec".equals("savvysherpa")) {
            fitEarningsRetriever.getFitEarnings(BackgroundService.this, user);
            fitParametersRetriever.getFitParameters(this, user);
        }

        // load today's heart rate data
        heartrateRetriever.loadTodayHeartRateData(BackgroundService.this, user, mPrefs);

        checkAgeChange();

        if (! SharedPreferencesUtil.getTrackerEntitled(this)) {
            SharedPreferencesUtil.setShowTrackerEntitled(this, true);
        }
    }

    private void saveAndPersistUser() {
        UserPersister.getInstance().saveUser(this, user);
    }

    private void saveBabySettings(String response) {
        // Parses a response with a data array of child profiles, adds each one to the user, and
        // saves once at the end. A JSON error stops the parsing and skips the save.
        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONArray dataArray;
            dataArray = jsonObject.getJSONArray("data");

            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject childJson = (JSONObject) dataArray.get(i);
                ChildUser childUser = ChildUser.jsonToChildUser(childJson);
                user.addChildUser(childUser);
            }

            saveAndPersistUser();
        } catch (JSONException e) {
            Crashlytics.getInstance().core.logException(e);
            Log.e("BackgroundService", "There was a problem saving child user.", e);
        }

    }

    private void saveGoals(final Bundle goals) {
        // Posts the goals to the server and applies them locally only on a 204 answer. The first
        // six keys read -1 when absent, and the rest read 0 through the Bundle getters' defaults.
        // After the goals are stored, the user is saved, clients get the goals, charts are
        // requested again and the profile goes to the tracker.
        Log.i("BackgroundService", "Saving goals and milestones");

        final long stepGoal = goals.getLong("steps", -1);
        final double timeGoal = goals.getDouble("activityTime", -1d);
        final double caloriesGoal = goals.getDouble("calories", -1d);
        final double distanceGoal = goals.getDouble("distance", -1d);
        final double sleepGoal = goals.getDouble("sleepTime", -1d);
        final long stairsGoal = goals.getLong("stairs", -1);

        ExtendedResultReceiver receiver = new ExtendedResultReceiver(mHandler, this) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle resultBundle) {
                switch (resultCode) {
                    case HttpURLConnection.HTTP_NO_CONTENT:
                        user.setGoal(Goal.Category.STEP, (double) stepGoal);
                        user.setGoal(Goal.Category.ACTIVITY_MINUTES, timeGoal);
                        user.setGoal(Goal.Category.CALORIE, caloriesGoal);
                        // The distance arrives in display units and is stored in metric
                        // kilometres.
                        user.setGoal(Goal.Category.DISTANCE, WeightsAndMeasuresUtil.convertToMetricKm(distanceGoal));
                        user.setGoal(Goal.Category.SLEEP, sleepGoal);
                        user.setGoal(Goal.Category.STAIR, (double) stairsGoal);
                        user.setGoal(Goal.Category.HYDRATION, goals.getDouble("hydration"));
                        user.setGoal(Goal.Category.WEIGHT, (double) goals.getLong("weight"));
                        user.setGoal(Goal.Category.DIET, (double) goals.getLong("diet"));
                        user.setGoal(Goal.Category.MEDICATION, (double) goals.getLong("medication"));
                        user.setGoal(Goal.Category.EXERCISE, (double) goals.getLong("exercise"));
                        user.setGoal(Goal.Category.AVOID_SUGAR, (double) goals.getLong("sugarAvoidance"));
                        user.setGoal(Goal.Category.BLOOD_SUGAR, (double) goals.getLong("checkBloodSugar"));
                        user.setGoal(Goal.Category.GLUTEN, (double) goals.getLong("glutenAvoidance"));
                        user.setGoal(Goal.Category.PET, (double) goals.getLong("walkPet"));
                        user.setGoal(Goal.Category.CHORES, (double) goals.getLong("chores"));
                        user.setGoal(Goal.Category.MEDITATION, (double) goals.getLong("meditation"));
                        user.setGoal(Goal.Category.GOAL_1, (double) goals.getLong("personalGoal1"));
                        user.setGoal(Goal.Category.GOAL_2, (double) goals.getLong("personalGoal2"));

                        saveAndPersistUser();
                        persistGoals();

                        Message chartDownloadMessage = Message.obtain();
                        chartDownloadMessage.obj = Messages.DOWNLOAD_CHARTS;
                        sendMessage(chartDownloadMessage);

                        setPeripheralUserData();
                        break;
                    default:
                        String responseString = BaseRestService.getResponseStringFromBundle(resultBundle);
                        Log.e("BackgroundService", "problem saving goals, result code " + resultCode + " response string " + responseString);
                }
            }
        };
        APIAccessUtil.postGoals(BackgroundService.this, user, receiver, goals);
    }

    private void sendActivityData(ActivityData activityData) {
        // A null record is only logged, and nothing is sent.
        if (activityData != null) {
            Message msg = Message.obtain();

            msg.obj = Messages.PEDOMETER_MSG_TYPE_ACTIVITY_DATA;

            if (activityDataBundle != null) {
                activityDataBundle.clear();
            } else {
                activityDataBundle = new Bundle();
            }

            activityDataBundle.putSerializable("activityData", activityData);

            msg.setData(activityDataBundle);
            Log.v("BackgroundService", "sending activity data to activity");

            sendMessage(msg);
        }
        else {
            Log.w("BackgroundService", "activity data is null when sending to activity");
        }
    }

    private void sendAlarmsSyncResult(boolean updateUiPreviously, int result) {
        // Ends an alarm sync. Whether the UI asked for the sync is read before the device flag is
        // cleared, the timeout is cancelled and both tracking lists are dropped. Only a UI-started
        // sync gets SYNC_ALARMS, with the first argument under boolean and the outcome's string
        // resource under integer, 0 on success.
        boolean updateUi = AlarmUtil.isSyncInProgress();
        mHandler.removeCallbacks(alarmTimeoutRunnable);
        alarmsSyncing = null;
        alarmsSent = null;
        AlarmUtil.setDeviceSyncInProgress(false);
        if (updateUi) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("boolean", updateUiPreviously);
            bundle.putInt("integer", result);

            Message msg = Message.obtain();
            msg.obj = Messages.SYNC_ALARMS;
            msg.setData(bundle);
            sendMessage(msg);
        }
    }

    private void sendBatteryPercent(int battery) {
        Message message = Message.obtain();
        message.obj = Messages.BACKGROUND_BATTERY_PERCENT_RESULT;
        message.arg1 = battery;
        sendMessage(message);
    }

    private void sendCurrentSleepMode(boolean currentSleeping) {
        // Entering sleep records the start time only if none is stored, so a repeated on keeps the
        // original start. Leaving sleep erases it, and clients get the state either way.
        if (currentSleeping) {
            long start = SharedPreferencesUtil.getSleepStartTime(mPrefs);

            if (start <= 0) {
                SharedPreferencesUtil.setSleepStartTime(mPrefs, System.currentTimeMillis());
            }
        } else {
            SharedPreferencesUtil.eraseSleepStartTime(mPrefs);
        }

        Message sleepStateMessage = Message.obtain();
        sleepStateMessage.obj = Messages.SLEEP_STATE;
        Bundle bundle = new Bundle();
        bundle.putBoolean("boolean", currentSleeping);
        sleepStateMessage.setData(bundle);
        sendMessage(sleepStateMessage);
    }

    private void sendDeviceInfo() {
        // Sends the battery level, the tracker id and the last sync time, and returns without
        // sending when there is no user, no tracker or no connection. The last sync is this
        // session's last activity update, or the stored value if none has arrived yet.
        if (user == null || !user.hasTrackerId()) {
            return;
        }

        Bundle dataBundle = new Bundle();

        Peripheral peripheral = briratecBluetoothManager.getPeripheral(user.getTrackerId());
        if (!peripheral.isConnected()) return;

        dataBundle.putInt("bundle_battery_level", briratecBluetoothManager.getBattery(peripheral));
        dataBundle.putString("bundle_peripheral", user.getTrackerId());
        if (lastActivityUpdated > 0) {
            dataBundle.putLong("bundle_last_sync", lastActivityUpdated);
        } else {
            dataBundle.putLong("bundle_last_sync", SharedPreferencesUtil.getLastSync(this));
        }

        Message msg = Message.obtain();
        msg.setData(dataBundle);
        msg.obj = Messages.DEVICE_INFO_RESULT;
        sendMessage(msg);
    }

    private void sendDeviceStatus() {
        // Sends the connection state, the last sync and, while connected, the battery level. A
        // nonzero lastActivityUpdated is also written back as the stored last sync, so the value
        // survives a restart.
        if (user.hasTrackerId()) {
            Message msg = Message.obtain();
            msg.obj = Messages.DEVICE_STATUS_RESPONSE;

            Peripheral peripheral = briratecBluetoothManager.getPeripheral(user.getTrackerId());

            Bundle bundle = new Bundle();
            bundle.putBoolean("connection_status", connected);
            if (lastActivityUpdated == 0) {
                bundle.putLong("last_sync", SharedPreferencesUtil.getLastSync(this));
            } else {
                SharedPreferencesUtil.setLastSync(this, lastActivityUpdated);
                bundle.putLong("last_sync", lastActivityUpdated);
            }

            if (peripheral.isConnected()) {
                bundle.putInt("battery_level", briratecBluetoothManager.getBattery(peripheral));
            }

            msg.setData(bundle);
            sendMessage(msg);
        }
    }

    private void sendErrorMessageToActivity(int messageType, String errorMessage, boolean showToast) {
        // messageType is a title string resource or 0, and showToast asks the client to show a
        // toast.
        Log.e("BackgroundService", "ErrorMessage: " + errorMessage);

        Message msg = Message.obtain();
        msg.obj = Messages.BRIRATEC_ERROR;
        msg.arg1 = messageType;

        Bundle errorMessageBundle = new Bundle();
        errorMessageBundle.putString("string", errorMessage);
        errorMessageBundle.putBoolean("boolean", showToast);

        msg.setData(errorMessageBundle);
        sendMessage(msg);
    }

    private void sendFirmwareUpdateFailedMessage(String error) {
        // All firmware messages share BACKGROUND_MSG_TYPE_INSTALL_UPDATE as obj; the subtype under
        // message_install_update_type tells them apart.
        Message msg = Message.obtain();
        msg.obj = Messages.BACKGROUND_MSG_TYPE_INSTALL_UPDATE;

        Bundle errorMessageBundle = new Bundle();
        errorMessageBundle.putString("string", error);
        errorMessageBundle.putSerializable("message_install_update_type", Messages.BACKGROUND_MSG_TYPE_INSTALL_UPDATE_FAILED);

        msg.setData(errorMessageBundle);
        sendMessage(msg);
    }

    private void sendFirmwareUpdateFound(boolean hasFirmwareUpdate) {
        // The result is recorded in UpdateManager before clients are told.
        UpdateManager.getInstance().setHasUpdate(hasFirmwareUpdate);
        Log.d("BackgroundService", "Sending has update = " + hasFirmwareUpdate + " to activity");

        Message msg = Message.obtain();
        Bundle updateFoundBundle = new Bundle();
        updateFoundBundle.putBoolean("boolean", hasFirmwareUpdate);
        msg.obj = Messages.BACKGROUND_MSG_TYPE_INSTALL_UPDATE;
        updateFoundBundle.putSerializable("message_install_update_type", Messages.BACKGROUND_MSG_TYPE_INSTALL_UPDATE_FOUND);

        msg.setData(updateFoundBundle);
        sendMessage(msg);
    }

    private void sendFirmwareUpdateReadyNotification(boolean forced) {
        Log.d("BackgroundService", "Sending firmware update notification to activity");
        Message msg = Message.obtain();
        Bundle updateBundle = new Bundle();
        updateBundle.putBoolean("connected", connected);
        updateBundle.putBoolean("forced_update", forced);
        msg.obj = Messages.BACKGROUND_MSG_TYPE_INSTALL_UPDATE;
        updateBundle.putSerializable("message_install_update_type", Messages.BACKGROUND_MSG_TYPE_INSTALL_UPDATE);

        msg.setData(updateBundle);
        sendMessage(msg);
    }

    private void sendFitEarningsData(Peripheral peripheral) {
        // Shows the stored earnings value on the tracker as a custom activity with progress 0, and
        // is skipped when the extra is absent.
        if (user != null && user.getExtra("fit_earnings_value") != null) {
            int activityId = user.getExtra("fit_earnings_value").getInt("fit_earnings_value", 0);

            briratecBluetoothManager.setCustomActivity(peripheral, activityId, 0);
        }
    }

    private void sendFitParameters(Peripheral peripheral) {
        // Merges the stored fit-parameters JSON into the profile's fit settings and saves the
        // profile with no callback. A malformed stored JSON is reported to Crashlytics, and the
        // profile is left unchanged.
        String fitParameters = SharedPreferencesUtil.getFitParameters(this);

        if (user != null && fitParameters != null) {
            try {
                BriratecUserProfile networkProfile = user.getProfile()
                        .edit()
                        .fitSettings(new JSONObject(fitParameters))
                        .build();

                user.setProfile(BackgroundService.this, networkProfile, null);
            } catch (JSONException e) {
                Crashlytics.getInstance().core.logException(e);
            }
        }
    }

    private void sendGoalExpired(Goal goal) {
        Message message = Message.obtain();
        message.obj = Messages.PEDOMETER_MSG_TYPE_GOAL_EXPIRED;
        Bundle bundle = new Bundle();
        bundle.putSerializable("goal", goal);
        message.setData(bundle);
        sendMessage(message);
    }

    @Override
    public void doOffload() {
        // Called through FileOffloader's listener; syncs when the tracker is connected and online.
        downloadIfConnected();
    }

    private void sendGoals(ArrayList<Goal> goals) {
        // The goal list is put into a Bundle reused across calls; a null list sends nothing.
        if (goals != null) {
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
        // Each client gets its own copy, because one Message object can be queued only once.
        // Iterating from the end lets a dead client be removed without skipping the next one.
        for (int i = mClients.size() - 1; i >= 0; i--) {
            try {
                Message fwdMsg = Message.obtain();
                fwdMsg.copyFrom(msg);
                mClients.get(i).send(fwdMsg);
            } catch (RemoteException e) {
                // The client is dead.  Remove it from the list; we are going
                // through the list from back to front so this is safe to do
                // inside the loop.
                Log.e("BackgroundService", "Exception in sendMessage()", e);
                Crashlytics.getInstance().core.logException(e);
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
        // Sends the earned points and the percent progress between the current and next
        // thresholds. Example: earned 1500, current 1000 and next 2000 give 100 × 500 / 1000 = 50.
        // Equal thresholds make the double division infinite or NaN, which the int cast turns into
        // Integer.MAX_VALUE or 0.
        if (this.user == null || this.user.getExtra("sonicStatus") == null) {
            return;
        }

        com.briratec.app.model.Extra sonicStatus = this.user.getExtra("sonicStatus");
        int machLevel = sonicStatus.getInt("earnedPoints", 0);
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
        // Sends a weather alert to an awake, connected tracker with an expiry of tomorrow at the
        // configured hour and minute, and marks it as sent. For a disconnected tracker the text is
        // stored for onConnect, and for a sleeping tracker it is stored for the wake handling in
        // onSleepModeChanged. Null text or no tracker does nothing.
        Log.i("BackgroundService", "sending weather notification");
        if (weatherAlertText != null && user.hasTrackerId()) {
            Peripheral p = briratecBluetoothManager.getPeripheral(user.getTrackerId());
            if (p.isConnected() && briratecBluetoothManager.getSleepTrackingState(p) != BriratecBluetoothManager.SleepTrackingState.BRIRATEC_SLEEP_TRACKING_ON) {
                // add notification for 4:59AM tomorrow
                Calendar c = Calendar.getInstance();
                c.setTime(new Date());
                c.add(Calendar.DAY_OF_YEAR, 1);
                BriratecDateTime briratecDateTime = new BriratecDateTime(c.get(Calendar.YEAR),
                        c.get(Calendar.MONTH) + 1, //java.util.Calendar months are based off of zero, BriratecDateTime is not
                        c.get(Calendar.DAY_OF_MONTH), AndroidConstants.WEATHER_ALERT_EXPIRATION_HOUR, AndroidConstants.WEATHER_ALERT_EXPIRATION_MINUTE);
                briratecBluetoothManager.addNotification(p, getNotificationId(), BriratecBluetoothManager.NotificationType.BRIRATEC_NOTIFICATION_TYPE_GENERAL, weatherAlertText,
                        "", null, briratecDateTime);

                Log.i("BackgroundService", "Weather Alert Sent to Device " + weatherAlertText);

                // store sent status in prefs so that we'll make sure we don't do it again
                SharedPreferences.Editor edit = mPrefs.edit();
                // Clearing both pending flags and the stored text keeps onConnect and the wake
                // handler from sending the alert a second time.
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
        // Pushes the profile and the interactive flag only to a tracker the SDK is tracking;
        // otherwise it logs and does nothing.
        if( this.user != null && this.user.getProfile() != null && user.hasTrackerId() &&
            briratecBluetoothManager.isTracked(user.getTrackerId())) {
            Log.i("BackgroundService", "setting user profile on tracker");
            Peripheral p = briratecBluetoothManager.getPeripheral(user.getTrackerId());
            briratecBluetoothManager.updateUser(p, this.user);
            briratecBluetoothManager.setInteractiveMode(p, this.isInteractive);
        } else {
            Log.w("BackgroundService", "No user or paired tracker on profile update.");
        }
    }

    private synchronized void setRegistering(boolean r) {
        // Synchronized, so concurrent callers see one change at a time. Any change of value resets
        // the failure stage, and AUTH_BEGIN is logged with today's attempt count only when
        // registration begins.
        Log.i("BackgroundService", "Setting registering from " + registering + " to " + r);
        if (registering != r) {
            // Reset the authFailStage to the minimum stage.
            authFailStage = LoggingManager.LOGEVENT.AUTH_FAIL_CONNECTION;
            if (r) {
                LoggingManager.logEvent(LoggingManager.LOGEVENT.AUTH_BEGIN, LoggingManager.DAILY_ATTEMPT_NUMBER_TAG,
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
        // Fetches the RSSI pairing settings from the server and rebuilds both parameter sets with
        // the same threshold and sustained time: nearest with delta 0 and precise with the
        // server's delta. Any failure keeps the defaults set in onCreate (-70, delta 0 or 10, 3000
        // ms).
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
        // Schedules a daily RTC wakeup for WeatherAlertAlarmReceiver at the configured reset hour
        // and minute. FLAG_CANCEL_CURRENT replaces any existing pending intent with the same
        // request code, so repeated calls leave one alarm.
        try {
            // create a daily repeating alarm at 5 AM local time
            Log.i("BackgroundService", "setting up weather reset triggers");
            PendingIntent weatherAlertAlarmIntent = PendingIntent.getBroadcast(this, AndroidConstants.WEATHER_ALARM_REQUEST_CODE, new Intent(this,
                    WeatherAlertAlarmReceiver.class), PendingIntent.FLAG_CANCEL_CURRENT);

            AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(System.currentTimeMillis());
            c.set(Calendar.HOUR_OF_DAY, AndroidConstants.WEATHER_STEP_COUNT_RESET_HOUR);
            c.set(Calendar.MINUTE, AndroidConstants.WEATHER_STEP_COUNT_RESET_MINUTE);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            // The first trigger is the next 5:00: at 03:00 on the 10th it is 05:00 on the 10th, at
            // 06:00 on the 10th it is 05:00 on the 11th.
            if (c.getTimeInMillis() <= System.currentTimeMillis()) {
                c.add(Calendar.DAY_OF_MONTH, 1);
            }

            // repeat daily
            alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), AlarmManager.INTERVAL_DAY, weatherAlertAlarmIntent);

            // When alerts are on and today's alert has not been sent, the step baseline is reset,
            // so the threshold counts from now.
            if (SharedPreferencesUtil.getTouchSetting(this, "weather_alerts_on") && !mPrefs.getBoolean("weather_alert_sent", false)) {
                resetWeatherAlerts();
            }
        } catch (SecurityException e) {
            // A SecurityException from the alarm service is reported, and the trigger is not set.
            Crashlytics.getInstance().core.logException(e);
        }
    }

    private List<Peripheral> sortFoundDevices() {
        // Copies the SDK's found peripherals into a list sorted by Peripheral's natural order.
        List<Peripheral> sortedList = new ArrayList<>();
        for (Map.Entry<String, Peripheral> e : briratecBluetoothManager.getFoundPeripherals().entrySet()) {
            sortedList.add(e.getValue());
        }
        Collections.sort(sortedList);
        return sortedList;
    }

    /**
     * Enables interactive mode on the tracker.
     */
    private void startInteractive() {
        // Loads the user if needed and sets the flag only when a tracker is registered. A
        // disconnected tracker receives the mode later through setPeripheralUserData.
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
                isInteractive = true;
            }
        } else {
            Log.i("BackgroundService", "interactive mode already on");
        }
    }

    private void stopInteractive() {
        // The flag is cleared even without a tracker, but the tracker is told only while it is
        // connected.
        if (isInteractive) {
            if (user.hasTrackerId()) {
                Log.d("BackgroundService", "disabling interactive mode");
                Peripheral trackedPebble = briratecBluetoothManager.getPeripheral(user.getTrackerId());
                if (trackedPebble.isConnected()) {
                    briratecBluetoothManager.setInteractiveMode(trackedPebble, false);
                }
            }
            isInteractive = false;
        } else {
            Log.i("BackgroundService", "interactive mode already off");
        }
    }

    /**
     * Gets all alarms and sends them to the tracker.
     */
    private void syncAlarmsToDevice() {
        // Reads every alarm in the background, then on the main thread sends the enabled,
        // non-deleted ones to a connected tracker and starts the 30-second timeout. The full list
        // and the sent list are kept for onSaveAlarms. A null read reports the sync done at once,
        // and a tracker that is gone by then reports failure.
        if (user.hasTrackerId()) {
            new AsyncTask<Void, Void, List<Alarm>>() {

                @Override
                protected List<Alarm> doInBackground(Void... voids) {
                    return AlarmTable.getInstance().getAllAlarms(BackgroundService.this);
                }

                @Override
                protected void onPostExecute(List<Alarm> alarms) {
                    if (alarms != null) {
                        if (user.hasTrackerId()) {
                            alarmsSyncing = alarms;
                            alarmsSent = new ArrayList<>();

                            for (Alarm a : alarms) {
                                if (a.isOn() && !a.isDeleted()) {
                                    alarmsSent.add(a);
                                }
                            }

                            BriratecAlarm[] briratecAlarms = new BriratecAlarm[alarmsSent.size()];

                            for (int i = 0; i < alarmsSent.size(); i++) {
                                Alarm a = alarmsSent.get(i);

                                Calendar calendar = Calendar.getInstance();
                                // Each alarm's hour and minute are set on today's date and moved
                                // to tomorrow if that time has passed. Example: at 14:00, an alarm
                                // for 07:30 is scheduled for 07:30 tomorrow and one for 18:00 for
                                // today.
                                calendar.set(Calendar.HOUR_OF_DAY, a.getHour());
                                calendar.set(Calendar.MINUTE, a.getMinute());

                                // If the calendar time is before the current time, assume that it's meant to occur on the next day.
                                if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
                                    calendar.add(Calendar.DAY_OF_YEAR, 1);
                                }
                                BriratecDateTime dateTime = DateUtil.getBriratecDateTimeFromDate(calendar.getTime());
                                List<BriratecAlarm.DayOfWeek> daysOfWeek = DateUtil.getListDayOfWeekFromAlarm(a);

                                BriratecAlarm.BriratecAlarmType alarmType = a.getBriratecAlarmType();
                                if (actionReminderTypes.contains(alarmType)) {
                                    alarmType = BriratecAlarm.BriratecAlarmType.BRIRATEC_ALARM_REMINDER;
                                }

                                briratecAlarms[i] = new BriratecAlarm(dateTime, daysOfWeek, a.getMessage(), alarmType);

                                // Recurring alarms get epoch 0. One-off alarms store their trigger
                                // time in seconds, so the alarm table can follow them without the
                                // tracker.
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
            // FIFTEEN_MINUTE is 900000 ms. Until this runs, updatePedoActivity makes no new weather
            // request; then the failed one no longer counts as today's check.
            mHandler.postDelayed(() -> {
                requestingWeather = false;
                mPrefs.edit().putBoolean("check_weather_steps", true).apply();
            }, FIFTEEN_MINUTE); //allow a new weather request after 15min
        }
    }

    private void unregisterReceiverUtil(BroadcastReceiver receiver, String receiverName) {
        // Unregistering a receiver that was never registered, as when onCreate skipped its setup,
        // throws IllegalArgumentException, which is logged and reported here.
        try {
            unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            Log.e("BackgroundService", "Cannot unregister " + receiverName + ", because receiver was not registered", e);
            Crashlytics.logException(e);
        }
    }

    /**
     * Sends the current daily activity and goals to the clients.
     */
    private void updateClients() {
        // Sends the daily activity when a user is loaded, and the goals only when at least one
        // goal is active.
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
        // A missing in-memory user is reloaded from storage. If none is stored, the app is told to
        // kick the user out and the update is dropped.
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
        // A record dated before today triggers a rollover first, so the new data is written into
        // today's fresh record.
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
        // Energy is recomputed from today's walk, run and stair counts as reported by the tracker.
        userEnergy.updatePebbleCreatedEnergy(currentDailyActivity.getWalkCount(), currentDailyActivity.getRunCount(), currentDailyActivity.getStairCount());

        // If we haven't recorded the first, 500+ step in a day, check it now
        if (currentDailyActivity.getStepCount() >= 500) {
            SharedPreferences prefs = getSharedPreferences("user", Context.MODE_PRIVATE);
            final String last500Day = SharedPreferencesUtil.getLast500DailyStepsDate(prefs);
            final String today = DateUtil.getCurrentDateAsString();
            // The first update at or above 500 steps on a date logs the event and stores that
            // date, so later updates on the same day skip it.
            if (!last500Day.equals(today)) {
                LoggingManager.logEvent(LoggingManager.LOGEVENT.HAS_500_STEPS_TODAY);
                SharedPreferencesUtil.reached500DailySteps(prefs, today);
            }
        }

        if (SharedPreferencesUtil.getTouchSetting(this, "weather_alerts_on")) {
            // Weather is checked only when no request is in flight, the check flag allows it and
            // the reset hour has passed. It is also checked only if the step figure derived from
            // the stored weather values reaches the threshold.
            if (mPrefs.getBoolean("check_weather_steps", true) && !requestingWeather) {
                Calendar c = Calendar.getInstance();

                if (c.get(Calendar.HOUR_OF_DAY) >= AndroidConstants.WEATHER_STEP_COUNT_RESET_HOUR) {
                    final int lastWeatherSteps = SharedPreferencesUtil.getWeatherStepDelta(mPrefs, currentDailyActivity.getStepCount());
                    if (lastWeatherSteps >= AndroidConstants.WEATHER_STEP_COUNT_THRESHOLD) {
                        Log.i("BackgroundService", "requesting weather alert");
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
            // Schedules one save a minute ahead; updates that arrive before then schedule no other
            // save.
            this.timeOfNextSave = System.currentTimeMillis() + ONE_MINUTE;
            mHandler.postDelayed(saveActivityForUserRunnable, ONE_MINUTE);
        }
    }

    /**
     * Parses and persists new stats. Includes the response body if any relevant data needs to be persisted.
     */
    private void updateStats(String responseBody) {
        // Loads the user if needed, then replaces only the motion sections present in the stats
        // object. totalMotions also resets the created energy from all-time walk, run and stair
        // counts and sends it to clients. The user is saved even when no section was present. A
        // JSON error, such as a missing stats key, skips the save.
        Log.d("BackgroundService", "update stats response body: " + responseBody);
        if (this.user == null) {
            this.user = UserPersister.getInstance().getUser(this);
        }
        try {
            JSONObject mainJson = new JSONObject(responseBody);
            JSONObject statsJson = mainJson.getJSONObject("stats");
            if (statsJson != null) {
                Motion motionState = this.user.getMotionState();
                // A user without a motion state gets a new Motion, which the sections below fill
                // in.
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
                    if (userEnergy == null) {
                        userEnergy = new Energy();
                        motionState.setEnergyData(userEnergy);
                    }
                    userEnergy.setCreatedEnergy(data.getWalkCount(), data.getRunCount(), data.getStairCount());
                    sendUpdatedEnergy(userEnergy);
                }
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
            saveAndPersistUser();
        } catch (JSONException e) {
            Crashlytics.getInstance().core.logException(e);
            Log.e("BackgroundService", "problem with updateStats", e);
        }
    }

    @Override
    public ChartUtil getChartUtil() {
        // This service supplies no ChartUtil, so callers through DependencyInjector get null.
        return null;
    }

    @Override
    public Feedback getFeedback() {
        // No Feedback is supplied, so callers get null.
        return null;
    }

    @Override
    public JournalManager getJournalManager() {
        // No JournalManager is supplied, so callers get null.
        return null;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Every client binds to the same Messenger. Results reach a client only after it sends
        // MSG_REGISTER_CLIENT with replyTo set.
        return mMessenger.getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("BackgroundService", "onCreate");

        // The SDK framework starts before the Bluetooth manager is obtained below.
        BriratecFramework.startFramework("YOUR_BRIRATEC_FRAMEWORK_KEY", this);


        mPrefs = getSharedPreferences("user", MODE_PRIVATE);
        // Without a stored user nothing below is set up: fields such as mHandler and
        // briratecBluetoothManager stay null, and the app is told to kick the user out.
        user = UserPersister.getInstance().getUser(this);

        if (user != null) {


            mHandler = new Handler();
            // Default pairing parameters are a threshold of -70 with delta 0 for the nearest
            // search and delta 10 for the precise one, both sustained for 3000 ms. setRssiSettings
            // replaces them when the server answers.
            nearestParams = new PairingSearchParams(
                    -70,
                    0,
                    3000);

            preciseParams = new PairingSearchParams(
                    -70,
                    10,
                    3000);


            setRssiSettings();

            // The foreground notification is only built here. startForeground shows it when the
            // foreground preference is set or the toggle message asks for it, and tapping it opens
            // the app settings screen.
            String title = getString(R.string.foreground_notification_title, getString(R.string.app_name));
            String message = getString(R.string.foreground_notification_message, getString(R.string.app_name));

            Notification.Builder notificationBuilder = new Notification.Builder(this).setContentTitle(title)
                    .setContentText(message).setOngoing(true);

            Intent notificationIntent = new Intent(this, BriratecMainActivity.class);
            notificationIntent.putExtra("starting_fragment_type_intent", BriratecMainActivity.FragmentType.APP_SETTINGS);

            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            notificationBuilder.setContentIntent(pendingIntent);

            foregroundServiceNotification = notificationBuilder.build();



            // Device details are added to the static analytics map used by the pairing and update
            // events.
            params.put("model", Build.MODEL);
            params.put("osVersion", Build.VERSION.RELEASE);
            params.put("apiLevel", Integer.toString(Build.VERSION.SDK_INT));

            briratecBluetoothManager = BriratecBluetoothManager.getInstance(this);
            // The service becomes the SDK's delegate, so every tracker callback below arrives
            // here.
            briratecBluetoothManager.setListener(this);

            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);


            registerReceiver(mBluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            registerReceiver(mSMSReceiver, new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
            registerReceiver(mCallReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));

            IntentFilter calfilter = new IntentFilter(CalendarContract.ACTION_EVENT_REMINDER);
            calfilter.addDataScheme("content");
            calfilter.addDataAuthority(CalendarContract.AUTHORITY, null);
            registerReceiver(mCalendarReceiver, calfilter);
            registerReceiver(mLocaleChangeReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
            // Only senders holding the app's signature permission reach these two.
            registerReceiver(mIncomingNotificationReceiver, new IntentFilter("BRIRATEC_NOTIFICATION_LISTENER_SERVICE"),
                    IntentConstants.APP_BROADCAST_PERMISSION, null);
            registerReceiver(mFcmMessageReceiver, new IntentFilter("fcmMessage"), IntentConstants.APP_BROADCAST_PERMISSION, null);

            mPushNotificationReceiver = new NotificationReceiver(briratecBluetoothManager);

            IntentFilter packageAddedFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            packageAddedFilter.addDataScheme("package");

            IntentFilter packageRemovedFilter = new IntentFilter(Intent.ACTION_PACKAGE_REMOVED);
            packageRemovedFilter.addDataScheme("package");

            registerReceiver(mPackageAddedReceiver, packageAddedFilter);
            registerReceiver(mPackageRemovedReceiver, packageRemovedFilter);

           IntentFilter internetFilter = new IntentFilter();
            // The connectivity action is given as a string, and each change triggers a sync
            // attempt.
            internetFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            registerReceiver(mInternetChangedReceiver, internetFilter);


            FileOffloader.getInstance(this).restartOffloadLoop();

            // The first rollover check runs one minute after setup and then every 15 minutes; the
            // music poll starts after one second.
            mHandler.postDelayed(rolloverCheckTask, ONE_MINUTE);

            audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
            mHandler.postDelayed(musicPlayingPoller, MUSIC_POLL_MS);

            // Registers the daily weather reset alarm.
            setUpWeatherResetTriggers();

            final String myVersionName;
            try {
                myVersionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

            } catch (PackageManager.NameNotFoundException ex) {
                Log.e("BackgroundService", "no package name found", ex);
                Crashlytics.getInstance().core.logException(ex);
            }

            heartrateRetriever = new HeartRateRetriever(this);
            fitEarningsRetriever = new FitEarningsRetriever(this);
            fitParametersRetriever = new FitParametersRetriever(this);

            Log.d("BackgroundService", "pebbleid " + user.getTrackerId());
            mPushNotificationReceiver.setPeripheralName(user.getTrackerId());
            // Push notifications arrive as local broadcasts inside the app.
            LocalBroadcastManager.getInstance(this).registerReceiver(mPushNotificationReceiver, new IntentFilter("BRIRATEC_PUSH_NOTIFICATION"));

            // Today's sleep and heart-rate data are loaded once at startup, and rollover loads
            // them again on each new day.
            APIAccessUtil.loadTodaySleepData(this, user, mPrefs);
            heartrateRetriever.loadTodayHeartRateData(this, user, mPrefs);
            if ("briratec".equals("savvysherpa")) {
                fitEarningsRetriever.getFitEarnings(this, user);
                fitParametersRetriever.getFitParameters(this, user);
            }

            // Child profiles from the server response are added to the user one by one, with a
            // save after each.
            final ExtendedResultReceiver babyProfileReceiver = new ExtendedResultReceiver(new Handler(),getApplicationContext()) {

                @Override
                public void onReceiveValidResult(int resultCode, Bundle resultData) {
                    String responseData = BriratecRestService.getResponseStringFromBundle(resultData);
                    switch (resultCode) {
                        case 200:
                            try {
                                JSONObject jsonResponseBody = new JSONObject(responseData);
                                JSONArray childrenJsonArray = jsonResponseBody.getJSONArray("data");
                                for (int i = 0 ; i < childrenJsonArray.length() ; i++) {
                                    user.addChildUser(ChildUser.jsonToChildUser((JSONObject)childrenJsonArray.get(i)));
                                    saveAndPersistUser();
                                }
                            } catch (JSONException e) {
                                Crashlytics.getInstance().core.logException(e);
                                Log.e("BackgroundService","There was a problem parsing json from response body.",e);
                            }
                            break;
                        default:
                            Log.e("BackgroundService","Problem getting baby profile with result code: "+resultCode);
                            break;
                    }
                }
            };

            if ("briratec".equals("nursery")) {
                APIAccessUtil.getBabyProfile(getApplicationContext(),user,babyProfileReceiver);
            }
        } else {
            UserPersister.getInstance().sendKickOut(this);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Tears down roughly in reverse of onCreate: the offload hook and the SDK framework, every
        // receiver (missing ones are tolerated), all mHandler callbacks, the clients, the scan and
        // the tracker connection, and finally the weather alarm.
        Log.i("BackgroundService", "onDestroy");

        FileOffloader.getInstance(this).unhook();

        BriratecFramework.stopFramework(this);
        unregisterReceiverUtil(mPackageAddedReceiver, "mPackageAddedReceiver");
        unregisterReceiverUtil(mPackageRemovedReceiver, "mPackageRemovedReceiver");
        unregisterReceiverUtil(mBluetoothReceiver, "mBluetoothReceiver");
        unregisterReceiverUtil(mSMSReceiver, "mSMSReceiver");
        unregisterReceiverUtil(mCalendarReceiver, "mCalendarReceiver");
        unregisterReceiverUtil(mCallReceiver, "mCallReceiver");
        unregisterReceiverUtil(mLocaleChangeReceiver, "mLocaleChangeReceiver");
        unregisterReceiverUtil(mIncomingNotificationReceiver, "mIncomingNotificationReceiver");
        unregisterReceiverUtil(mFcmMessageReceiver, "mFcmMessageReceiver");
        unregisterReceiverUtil(mInternetChangedReceiver, "mInternetChangedReceiver");

        //Throws exception if unregistering a receiver that wasn't registered.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mPushNotificationReceiver);
        } catch (IllegalArgumentException e) {
            Log.e("BackgroundService", "Cannot unregister mPushNotificationReceiver, because receiver was not registered", e);
        }
        // Clears every pending delayed task, including the rollover check and the music poll,
        // which schedule themselves again.
        if (mHandler != null) mHandler.removeCallbacksAndMessages(null);
        mClients.clear();
        if (briratecBluetoothManager != null) {
            briratecBluetoothManager.stopScan();
        }

        if (user != null && user.hasTrackerId()) {
            Peripheral peripheral = briratecBluetoothManager.getPeripheral(user.getTrackerId());
            briratecBluetoothManager.disconnect(peripheral);
        }

        cancelWeatherResetTrigger();
    }

    @Override
    public void onDeviceInfoUpdated(Peripheral peripheral, final DeviceInfo deviceInfo) {
        // With a registered tracker, the arrival of device info counts as connected, and clients
        // get the firmware version and a status. The device info is then saved, the battery is
        // checked, and a firmware check is scheduled 21 seconds later.
        if (user != null && user.hasTrackerId()) {
            final Message msg = Message.obtain();
            final Bundle b = new Bundle();
            msg.obj = (Messages.PERIPHERAL_MSG_TYPE_DEVICE_INFO_RECEIVED);
            b.putString("string", deviceInfo.getFirmwareVersion());
            Log.d("vendor", "got device info:" + b.toString());
            msg.setData(b);

            sendMessage(msg);
            connected = true;

            sendDeviceStatus();
        }

        SharedPreferencesUtil.saveDeviceInfo(this, deviceInfo);

        if (deviceInfo != null)
            evaluateBatteryPercent(deviceInfo.getBatteryPercent());

        mHandler.postDelayed( () -> checkFirmwareFile(), UPDATE_CHECK_DELAY);
    }

    @Override
    public void onActivityUpdate(Peripheral peripheral, final BriratecActivityData activityData) {
        // Only updates from the user's own tracker count. Each one updates the daily record and
        // the clients, and a server post is made when 15 minutes have passed since the last one.
        if (user != null && peripheral.getDeviceId().equals(user.getTrackerId())) {
            updatePedoActivity(activityData);
            if ((lastActivityPost + FIFTEEN_MINUTE) < System.currentTimeMillis()) {
                Log.d("BackgroundService", "postActivityData called from onActivityUpdate");
                // The posted copy is stamped with today's date string.
                ActivityData activityDataToStore = new ActivityData(activityData);
                activityDataToStore.setActivityDate(DateUtil.getCurrentDateAsString());
                postActivityData(activityDataToStore, user.getMotionState().getEnergyData());
                lastActivityPost = System.currentTimeMillis();
            }
            lastActivityUpdated = System.currentTimeMillis();
            // The continuous heart rate is truncated to an int and kept in preferences.
            mPrefs.edit().putInt("heart_rate_active", (int) activityData.getContinuousHeartRate()).apply();
        }
    }

    @Override
    public void onJournalingModeChanged(Peripheral peripheral, JournalingState state) {
        // Enabled and Disabled store the new setting, notify clients only on an actual change, and
        // sync the alarms again; Default and ComputedFromAlarms do nothing.
        switch (state) {
            case Enabled:
                boolean wasEnabled = SharedPreferencesUtil.isJournalingEnabled(this);

                SharedPreferencesUtil.setJournalingEnabled(this, true);

                if (!wasEnabled) {

                    notifyJournalingStateChanged();
                }
                syncAlarmsToDevice();

                break;

            case Disabled:
                wasEnabled = SharedPreferencesUtil.isJournalingEnabled(this);

                SharedPreferencesUtil.setJournalingEnabled(this, false);

                if (wasEnabled) {

                    notifyJournalingStateChanged();
                }
                syncAlarmsToDevice();
                break;

            case Default:
            case ComputedFromAlarms:
        }
    }


    @Override
    public void onJournalLogged(final Peripheral peripheral, BriratecAlarm.BriratecAlarmType type, int number) {

        // A journal entry on the tracker triggers a sync, so the server receives it.
        downloadIfConnected(peripheral);
    }

    @Override
    public void onBatteryStateChanged(Peripheral peripheral, int percent) {
    }

    @Override
    public boolean onConnectFail(Peripheral peripheral) {
        // Resets the update progress and the registration state and tells clients. Returns true
        // only when a user is loaded but has no tracker yet; otherwise registering is cleared and
        // false is returned.
        Log.d("BackgroundService","Background service is failing connection");
        UpdateManager.getInstance().onConnectionFailed();
        updateProgress = -1;
        notifyConnectionFailed();
        if (user != null && !user.hasTrackerId())
        {
            return true;
        }
        setRegistering(false);
        return false;
    }

    @Override
    public void onDeviceStateUpdated(final Peripheral peripheral, PeripheralState state) {
        // Updates the flags for the state, then always forwards the state's ordinal in arg1 and a
        // fresh status to clients.
        switch (state) {
            case Registering: {
                setRegistering(true);
            }
            break;
            case Searching:
                // In Searching, registering is turned on only for an entitled tracker, and a
                // failure during registration is then logged at the begin-registration stage.
                if (SharedPreferencesUtil.getTrackerEntitled(this)) {
                    setRegistering(true);
                }
                if (registering) {
                    authFailStage = LoggingManager.LOGEVENT.AUTH_FAIL_BEGIN_REGISTRATION;
                }

                // A tracker that is not entitled gets a not_entitled.txt file with the message,
                // and a stored transaction id is acknowledged to the server as not entitled.
                if (!SharedPreferencesUtil.getTrackerEntitled(this)) {
                    try {
                        String notEntitledMessage = getString(R.string.not_entitled_tracker_message);
                        InternalBle.getInstance(this).sendFile(peripheral, "not_entitled.txt", notEntitledMessage);
                        if (SharedPreferencesUtil.getEntitlementAcknowledgedTransactionId(this) != null) {
                            APIAccessUtil.postEntitlementAcknowledgment(this,user,false);
                        }
                    } catch (UnsupportedEncodingException e) {
                        Crashlytics.getInstance().core.logException(e);
                        Log.e("BackgroundService","There was a problem getting the number of bytes in the not entitled message.",e);
                    }
                }
                break;
            case Ready:
                // Ready marks the link as usable: the profile and the alarms are pushed, an
                // entitled tracker's stored transaction is acknowledged, and only a tracker that
                // is not entitled is synced here.
                connected = true;

                setPeripheralUserData();

                syncAlarmsToDevice();

                if (SharedPreferencesUtil.getTrackerEntitled(this) && SharedPreferencesUtil.getEntitlementAcknowledgedTransactionId(this) != null) {
                    APIAccessUtil.postEntitlementAcknowledgment(this,user,true);
                }
                if (!SharedPreferencesUtil.getTrackerEntitled(this)) {  //Only download if they're NOT entitled
                    downloadIfConnected(peripheral);
                }

                break;
            case Disconnected:
                connected = false;
                break;
            default:
        }

        final Message msg = Message.obtain();
        msg.obj = (Messages.PERIPHERAL_MSG_TYPE_DEVICE_STATE_UPDATED);
        msg.arg1 = state.ordinal();

        sendMessage(msg);

        Log.d("BackgroundService", "onDeviceStateUpdated:" + state);

        sendDeviceStatus();
    }

    @Override
    public void onConnect(final Peripheral peripheral) {
        Log.i("BackgroundService", "BTSTATE connected");

        // The connection counts only with a registered tracker. Clients are told, the custom
        // activity and fit data are pushed, and a cached server notification is delivered if it is
        // at most one day old. Example: a notification cached Monday at 09:00 is delivered by a
        // connect on Tuesday at 08:59 and discarded by one on Tuesday at 09:01.
        UpdateManager.getInstance().onConnected();

        if (user != null) {
            if (user.hasTrackerId()) {
                connected = true;

                Message msg = Message.obtain();
                msg.obj = Messages.PERIPHERAL_MSG_TYPE_CONNECTED;

                sendMessage(msg);
                sendSonicStatus(peripheral);
                sendFitEarningsData(peripheral);
                sendFitParameters(peripheral);

                String cachedTitle = SharedPreferencesUtil.getCachedNotificationTitle(this);
                String cachedNotification = SharedPreferencesUtil.getCachedNotificationMessage(this);
                long cachedNotificationTimestamp = SharedPreferencesUtil.getCachedNotificationTimestamp(this);

                Calendar cachedNotificationExpiration = Calendar.getInstance();
                cachedNotificationExpiration.setTimeInMillis(cachedNotificationTimestamp);
                // The expiry is one calendar day after the cache timestamp.
                cachedNotificationExpiration.add(Calendar.DATE, 1);
                long expirationtimeInMillis = cachedNotificationExpiration.getTimeInMillis();

                if (cachedNotification != null) {
                    // if the cached notification is old (more than a day) we abandon it.
                    if ((new Date().getTime() > expirationtimeInMillis)) {
                        Log.d("BackgroundService", "found notification message, deleting cached notification because it's expired");
                        SharedPreferencesUtil.setCachedNotification(this, null, null, 0);
                    } else {
                        if (peripheral.isConnected()) {
                            Log.d("BackgroundService", "found notification message, sending cached notification");
                            activateNotificationWakelock();
                            briratecBluetoothManager.addNotification(peripheral, getNotificationId(), BriratecBluetoothManager.NotificationType.BRIRATEC_NOTIFICATION_TYPE_GENERAL, cachedNotification, cachedTitle);
                            SharedPreferencesUtil.setCachedNotification(this, null, null, 0);
                        }
                    }

                }
            } else {
                Log.w("BackgroundService", "User connected to device but has no pebble ID.");
            }
        } else {
            Log.w("BackgroundService", "onConnectedReceived but user is null");
        }

        sendDeviceStatus();

        // A weather alert stored while the tracker was disconnected is sent now.
        if (mPrefs.getBoolean("weather_alert_add_notification_on_connect", false)) {
            Log.i("BackgroundService", "device connected, weather alert ready");
            sendWeatherNotification(mPrefs.getString("weather_alert_text", null));
        }

    }

    @Override
    public void onDisconnect(Peripheral peripheral) {
        Log.i("BackgroundService", "BTSTATE disconnected");
        // Clients get the disconnect and a status. An alarm sync in progress fails with the
        // disconnected text, and a pending onDisconnectFunc is posted to run once.
        connected = false;

        UpdateManager.getInstance().onDisconnected();

        Message msg = Message.obtain();
        msg.obj = Messages.PERIPHERAL_MSG_TYPE_DISCONNECTED;

        sendMessage(msg);

        sendDeviceStatus();

        if (AlarmUtil.isDeviceSyncInProgress()) {
            sendAlarmsSyncResult(false, R.string.alarm_disconnected);
        }

        synchronized (Peripheral.class) {
            if (onDisconnectFunc != null) {
                mHandler.post(onDisconnectFunc);
            }
        }

    }

    @Override
    public void onConnecting(Peripheral peripheral) {
        Log.i("BackgroundService", "BTSTATE connecting");

        UpdateManager.getInstance().onConnecting();

        Message msg = Message.obtain();
        msg.obj = Messages.PERIPHERAL_MSG_TYPE_CONNECTING;

        sendMessage(msg);
    }

    @Override
    public void onFoundTargetDevice(Peripheral peripheral) {
        // Scanning is stopped before connecting to the found tracker.
        briratecBluetoothManager.stopScan();
        briratecBluetoothManager.connect(peripheral, user);
    }

    @Override
    public void onBabySettingsPushed(int resultCode, String response){
        // 200 and 201 store the returned child profiles. 409 and 500 send BABY_SETTINGS_ERROR with
        // the code, and any other code is only logged.
        switch (resultCode) {
            case HttpURLConnection.HTTP_OK:
            case HttpURLConnection.HTTP_CREATED:

                saveBabySettings(response);
                break;

            case HttpURLConnection.HTTP_CONFLICT:
            case HttpURLConnection.HTTP_INTERNAL_ERROR:

                Message msg = Message.obtain();
                msg.obj = Messages.BABY_SETTINGS_ERROR;
                Bundle b = new Bundle();
                b.putInt("result_code", resultCode);
                msg.setData(b);
                sendMessage(msg);
                break;
            default:

                Log.d("BackgroundService", "Push baby settings returned http status code: " + resultCode);
        }

    }

    @Override
    public PairingManager getPairingManager() {
        return null;
    }

    @Override
    public AppUrlResolver getUrlResolver() {
        // Created on the first call and reused after that.
        if (appUrlResolver == null) {
            appUrlResolver = new AppUrlResolver();
        }

        return appUrlResolver;
    }

    @Override
    public boolean isMusicPlaying() {
        // Needs audioManager, which onCreate sets only when a user is stored.
        return audioManager.isMusicActive();
    }

    @Override
    public void onFitEarningsReceived(){

        // Stores the current year's earnings as a user extra, saves the user, pushes the value to
        // a tracked tracker and tells clients.
        com.briratec.app.model.Extra earningsExtra = new com.briratec.app.model.Extra();
        earningsExtra.putValue("fit_earnings_value", SharedPreferencesUtil.getFitEarningsCurrentYearData(this));
        user.putExtra("fit_earnings_value", earningsExtra);
        saveAndPersistUser();

        if (user.hasTrackerId() && briratecBluetoothManager.isTracked(user.getTrackerId())) {
            sendFitEarningsData(briratecBluetoothManager.getPeripheral(user.getTrackerId()));
        }

        Message msg = Message.obtain();
        msg.obj = Messages.FIT_EARNINGS_RECEIVED;

        sendMessage(msg);

    }


    @Override
    public void onFitParametersReceived(JSONObject fitParameters) {
        // The parameters are stored as JSON text first, so sendFitParameters can read them back.
        SharedPreferencesUtil.setFitParameters(this, fitParameters.toString());

        if (user.hasTrackerId() && briratecBluetoothManager.isTracked(user.getTrackerId())) {
            sendFitParameters(briratecBluetoothManager.getPeripheral(user.getTrackerId()));
        }
    }

    @Override
    public void onSyncProgress(Peripheral peripheral, double progress) {
    }

    @Override
    public void onSyncCompleted(Peripheral peripheral, SyncResult result) {
        // A failed sync sets the needs-sync flag. A successful one starts an update that
        // onUpdateComplete held back, under the offloader's lock.
        if (result != SyncResult.SUCCESS) {
            Log.w("BackgroundService",  "Sync failed, persisting needs sync flag.");
            SharedPreferencesUtil.setNeedsSync(mPrefs);
        } else {
            // Start OTA if necessary
            FileOffloader fileOffloader = FileOffloader.getInstance(BackgroundService.this);
            synchronized (fileOffloader) {
                if (fileOffloader.isBlockingOta()) {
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
        // The tracker's intent is broadcast again only when music control is enabled.
        if (EnabledFeaturesUtil.Feature.MUSIC_CONTROL.isEnabled()) {
            sendBroadcast(intent);
        }
        // The command extra must be present. A play command schedules the music check in 500 ms,
        // and any other command cancels a pending one.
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

        // Uploads the records and deletes them from the tracker only after a 200, so a failed
        // upload leaves them on the tracker.
        ExtendedResultReceiver offloadResultReceiver = new ExtendedResultReceiver(mHandler, this) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle resultData) {
                switch (resultCode) {
                    case 200:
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
        // The heart-rate data Bundle is forwarded to clients as it is.
        Message m = Message.obtain();
        m.setData(data);
        m.obj = Messages.HEART_RATE_UPDATE;
        sendMessage(m);
    }

    @Override
    public void onSaveAlarms(Peripheral peripheral, boolean success) {
        // The lists are read into locals before the background task because sendAlarmsSyncResult
        // sets the fields to null.
        if (success) {
            final List<Alarm> alarmsSyncingList = alarmsSyncing;
            final List<Alarm> alarmsSentList = alarmsSent;
            // Mark the alarms as synced in the database
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    // i is shared by both loops and reset to 0 between them, so the second loop
                    // covers the whole sent list.
                    int i = 0;
                    if (alarmsSyncingList != null) {
                        for (i = 0; i < alarmsSyncingList.size(); i++) {
                            Alarm alarm = alarmsSyncingList.get(i);
                            alarm.setSyncedToDevice(true);
                            AlarmTable.getInstance().setAlarmSyncedToDevice(BackgroundService.this, alarm);
                        }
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

                    // Local listeners learn that the alarms were written to the tracker, and the
                    // table is cleaned after that.
                    Intent msg = new Intent("alarms_changed");
                    Bundle extras = new Bundle();
                    extras.putBoolean("alarms_written_to_tracker", true);
                    msg.putExtras(extras);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(msg);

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
            // A failed write ends the sync with the sync-failed text.
            sendAlarmsSyncResult(false, R.string.alarm_sync_failed);
        }
    }

    @Override
    public void onReadyForRegistration(Peripheral peripheral) {
        // The SDK asks to register, and the current user is passed to it.
        briratecBluetoothManager.beginRegistration(peripheral, user);
    }

    @Override
    public void onRegistrationProgress(Peripheral peripheral, double progress) {
    }

    @Override
    public void onRegistrationComplete(Peripheral peripheral, PairResult result) {
        // Registering ends whatever the result. The user is saved and the features are loaded
        // again with a chart download. Success notifies clients and updates the push receiver;
        // failure logs the stage and sends AUTH_FAILED with the PairingError ordinal under
        // integer. A result with no mapping throws.
        setRegistering(false);

        UserPersister.getInstance().saveUser(BackgroundService.this, this.user);

        // whenever we register, reget the server's feature list
        getAllowedFeaturesFromBackend(true);

        Message m = Message.obtain();
        if (result == PairResult.SUCCESS) {
            Log.i("BackgroundService", "Tracker registration complete.");

            LoggingManager.logEvent(LoggingManager.LOGEVENT.AUTH_SUCCESSFUL, LoggingManager.DAILY_ATTEMPT_NUMBER_TAG,
                    Integer.toString(SharedPreferencesUtil.getDailyCount(BackgroundService.this,
                            LoggingManager.LOGEVENT.AUTH_SUCCESSFUL.toString())));
            mPushNotificationReceiver.setPeripheralName(this.user.getTrackerId());
            m.obj = Messages.PERIPHERAL_MSG_TYPE_AUTH_COMPLETE;

        } else {
            Log.e("BackgroundService", "Failing auth...");
            LoggingManager.logEvent(authFailStage, params);
            m.obj = Messages.PERIPHERAL_MSG_TYPE_AUTH_FAILED;
            PairingError error;
            switch (getPairResultSwitchValues()[result.ordinal()]) {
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
            bundle.putInt("integer", error.ordinal());
            m.setData(bundle);
        }
        sendMessage(m);
    }

    @Override
    public void onSearching() {
        // Tells clients a scan for the tracker is under way.
        Log.i("BackgroundService", "Sending search message to activity");
        Message m = Message.obtain();
        m.obj = Messages.PERIPHERAL_MSG_TYPE_SEARCHING;
        sendMessage(m);
    }

    @Override
    public void onSleepModeChanged(Peripheral peripheral, BriratecBluetoothManager.SleepTrackingState state) {
        // Handled only with a registered tracker, and the state is stored after the switch for the
        // next call.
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
                    // Waking up sends a weather alert that was stored while the tracker slept.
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
        // Reloads the user on every start. With a user, setup runs if it is missing, the
        // foreground preference is applied, registration is cleared, a disconnected tracker is
        // scanned for, clients get the daily data, and features load from the server or, offline,
        // from preferences. START_STICKY asks the system to restart the service if it is killed.
        // With no user, the app kicks the user out and the service stops without being sticky.
        Log.i("BackgroundService", "onStartCommand");

        user = UserPersister.getInstance().getUser(this);

        if (user != null) {
            // onCreate skips its setup when no user was stored at that time, so run it now.
            if (briratecBluetoothManager == null) {
                onCreate();
            }
            // Make sure we have a Bundle object for tracker data.
            if (activityDataBundle == null) {
                activityDataBundle = new Bundle();
            }

            // Foreground mode is entered only when the preference is set.
            if (SharedPreferencesUtil.getForegroundService(BackgroundService.this))
                startForeground(AndroidConstants.FOREGROUND_SERVICE_NOTIFICATION_ID, foregroundServiceNotification);

            // A fresh start never continues a registration.
            setRegistering(false);

            // Connect to the user's registered device on launch
            if (user != null) {
                if (user.hasTrackerId()) {
                    final Peripheral peripheral = briratecBluetoothManager.getPeripheral(user.getTrackerId());

                    if (!peripheral.isConnected()) {
                        connectToRegisteredDevice();
                    }
                }
            }

            final Motion motionState = user.getMotionState();
            ActivityData b = motionState.getActivityData(Motion.ActivityType.ACTIVITY_TYPE_DAILY);
            sendActivityData(b);
            // The same motion state object is set back on the user.
            user.setMotionState(motionState);
            Log.i("BackgroundService", "User: onStartCommand " + user.getTrackerId());

            // Day rollover checking
            checkRollover();

            if (NetworkUtil.isNetworkAvailable(this)) {
                getAllowedFeaturesFromBackend(false);
                AppLinkUtil.getAllAvailabilities(this, user);
            } else {
                Log.i("BackgroundService", "getting saved feature set");
                EnabledFeaturesUtil.getFeatureSetFromSharedPrefsImmediate(this);
                notifyUpdateFeatureCompleted();
                AppLinkUtil.loadLinkedAppSettingsFromSharedPrefs(this);
            }

            return START_STICKY;
        } else {
            UserPersister.getInstance().sendKickOut(this);

            stopSelf();
            return START_NOT_STICKY;
        }

    }

    @Override
    public void onStopScan(BluetoothResult result) {
        // Clients always get SCAN_STOPPED. A result adds a location-permission or
        // location-services prompt, and any other result throws.
        Message m = Message.obtain();
        m.obj = Messages.PERIPHERAL_MSG_TYPE_SCAN_STOPPED;
        sendMessage(m);

        if (result != null) {
            Message msg = Message.obtain();
            switch (getBluetoothResultSwitchValues()[result.ordinal()]) {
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
        // Only the SENT state is reported to the server, with the notification id as a string.
        switch (getNotificationStateSwitchValues()[state.ordinal()]) {
            case 1:
                NotificationStatusSubmitter.markMessageSent(this, new String[]{String.valueOf(id)}, user);
                break;
            default:
                break;
        }
    }

    @Override
    public void onSurveyStateChanged(Peripheral currentPeripheral, int id, BriratecBluetoothManager.NotificationState state) {
        // Survey states are handled the same way as notification states.
        switch (getNotificationStateSwitchValues()[state.ordinal()]) {
            case 1:
                NotificationStatusSubmitter.markMessageSent(this, new String[]{String.valueOf(id)}, user);
                break;
            default:
                break;
        }
    }

    @Override
    public void onOperationStatusChanged(Peripheral peripheral, BriratecOperationStatus currentOpStatus) {
        // Going idle pulls server data an hour later, resets and disconnects a tracker that is not
        // entitled, and syncs when an update is waiting for a sync. Every status is then stored
        // and forwarded as its type ordinal and progress.
        switch (getOperationTypeSwitchValues()[currentOpStatus.type()
                .ordinal()]) {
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
        this.currentOpStatus = currentOpStatus;
        Message m = Message.obtain();
        m.obj = Messages.PERIPHERAL_MSG_TYPE_OPERATION_STATUS;
        Bundle bundle = new Bundle();
        bundle.putInt("ordinal", currentOpStatus.type().ordinal());
        bundle.putInt("progress", currentOpStatus.progress());
        m.setData(bundle);
        sendMessage(m);
    }

    @Override
    public void onUpdateAvailable(Peripheral peripheral, boolean updateAvailable, boolean immediate, RestResult result) {
        // Only a successful check reaches clients, and an available update then gets the ready
        // message with the immediate flag.
        if (result == RestResult.SUCCESS) {
            sendFirmwareUpdateFound(updateAvailable);
            if (updateAvailable) {
                prepareFirmwareUpdate(immediate);
            }
        }
    }

    @Override
    public void onUpdateComplete(Peripheral peripheral, UpdateResult result) {
        // NOT_EMPTY with a network holds the update until the next successful sync, which
        // onSyncCompleted uses to start it again; without a network it is reported to
        // UpdateManager. SUCCESS finishes the update, sends the finished message and pushes the
        // profile again. Any other result is reported as failed, shown as a toast and logged.
        switch (getUpdateResultSwitchValues()[result.ordinal()]) {
            case 1:
                if (NetworkUtil.isNetworkAvailable(this)) {
                    // Hold the update until the next successful sync
                    FileOffloader fileOffloader = FileOffloader.getInstance(this);
                    synchronized (fileOffloader) {
                        fileOffloader.setBlockingOta(true);
                    }
                    break;
                }
                UpdateManager.getInstance().onStartUpdateResult(result);
                break;
            case 2: {
                UpdateManager.getInstance().onOtaCompleted();
                LoggingManager.logEvent(LoggingManager.LOGEVENT.OTA_UPDATE_SUCCESS, LoggingManager.DAILY_ATTEMPT_NUMBER_TAG,
                        Integer.toString(SharedPreferencesUtil.getDailyCount(this,
                                LoggingManager.LOGEVENT.OTA_UPDATE_SUCCESS.toString())));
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
            // Logged once per update, on the first progress after updateProgress was reset to -1.
            LoggingManager.logEvent(LoggingManager.LOGEVENT.OTA_UPDATE_BEGIN, LoggingManager.DAILY_ATTEMPT_NUMBER_TAG,
                    Integer.toString(SharedPreferencesUtil.getDailyCount(this,
                            LoggingManager.LOGEVENT.OTA_UPDATE_BEGIN.toString())));
        }
        // The progress is truncated to an int for the marker and passed on unchanged to
        // UpdateManager and the clients.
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
        // Sends only to a registered, connected tracker; nothing is queued otherwise.
        if (user.hasTrackerId()) {
            Peripheral peripheral = briratecBluetoothManager.getPeripheral(user.getTrackerId());
            if (peripheral.isConnected()) {
                activateNotificationWakelock();
                briratecBluetoothManager.addNotification(peripheral, getNotificationId(),
                        BriratecBluetoothManager.NotificationType.BRIRATEC_NOTIFICATION_TYPE_GENERAL, title, message);
            }
        }
    }

    /**
     * Switch maps: each array is indexed by ordinal() and holds the case number the matching
     * switch above uses for that constant; constants the switch does not name stay 0 (default).
     */
    private static int[] getMessagesSwitchValues() {
        // Builds a new array on each call. Constants that are not listed stay 0 and fall to the
        // default branch.
        int[] values = new int[Messages.values().length];
        values[Messages.BACKGROUND_REQUEST_BATTERY_PERCENT.ordinal()] = 1;
        values[Messages.BLUETOOTH_RESET_USER_REQUEST.ordinal()] = 2;
        values[Messages.BLUETOOTH_RESTART.ordinal()] = 3;
        values[Messages.CHECK_FIRMWARE_FILE.ordinal()] = 4;
        values[Messages.DEVICE_DOWNLOAD.ordinal()] = 5;
        values[Messages.DEVICE_INFO_REQUEST.ordinal()] = 6;
        values[Messages.DEVICE_STATUS_REQUEST.ordinal()] = 7;
        values[Messages.FIRMWARE_MSG_TYPE_INSTALL_UPDATE.ordinal()] = 8;
        values[Messages.FOREGROUND_SERVICE_TOGGLE.ordinal()] = 9;
        values[Messages.GET_GENERAL_NOTIFICATION_SETTINGS.ordinal()] = 10;
        values[Messages.MSG_REGISTER_CLIENT.ordinal()] = 11;
        values[Messages.MSG_UNREGISTER_CLIENT.ordinal()] = 12;
        values[Messages.PAIRING_START_SEARCH.ordinal()] = 13;
        values[Messages.PEDOEMTER_MSG_TYPE_SET_UNITS.ordinal()] = 14;
        values[Messages.PEDOMETER_MSG_TYPE_ADD_GOAL.ordinal()] = 15;
        values[Messages.PEDOMETER_MSG_TYPE_CHEAT.ordinal()] = 16;
        values[Messages.PEDOMETER_MSG_TYPE_CONSUME_ENERGY.ordinal()] = 17;
        values[Messages.PEDOMETER_MSG_TYPE_FORCE_ROLLOVER.ordinal()] = 18;
        values[Messages.PEDOMETER_MSG_TYPE_REMOVE_GOAL.ordinal()] = 19;
        values[Messages.PEDOMETER_MSG_TYPE_REQUEST_ENERGY_UPDATE.ordinal()] = 20;
        values[Messages.PEDOMETER_MSG_TYPE_REQUEST_GEMS_UPDATE.ordinal()] = 21;
        values[Messages.PEDOMETER_MSG_TYPE_REQUEST_UPDATE.ordinal()] = 22;
        values[Messages.PEDOMETER_MSG_TYPE_SET_GENDER.ordinal()] = 23;
        values[Messages.PEDOMETER_MSG_TYPE_SET_HEIGHT.ordinal()] = 24;
        values[Messages.PEDOMETER_MSG_TYPE_SET_NAME.ordinal()] = 25;
        values[Messages.PEDOMETER_MSG_TYPE_SET_STRIDE.ordinal()] = 26;
        values[Messages.PEDOMETER_MSG_TYPE_SET_WEIGHT.ordinal()] = 27;
        values[Messages.PEDOMETER_MSG_TYPE_UPDATE_GEMS.ordinal()] = 28;
        values[Messages.PERIPHERAL_MSG_TYPE_CONNECT_REGISTERED_DEVICE.ordinal()] = 29;
        values[Messages.PERIPHERAL_MSG_TYPE_DEREG.ordinal()] = 30;
        values[Messages.PERIPHERAL_MSG_TYPE_REGISTER_DEVICE.ordinal()] = 31;
        values[Messages.PERIPHERAL_MSG_TYPE_STOP_SCAN.ordinal()] = 32;
        values[Messages.PERSIST_BABY_SETTINGS.ordinal()] = 33;
        values[Messages.PLAY_MSG_TYPE_START_INTERACTIVE.ordinal()] = 34;
        values[Messages.POST_GENERAL_NOTIFICATION_SETTINGS.ordinal()] = 35;
        values[Messages.PUSH_BABY_SETTINGS.ordinal()] = 36;
        values[Messages.SAVE_GOALS.ordinal()] = 37;
        values[Messages.SEND_WEATHER.ordinal()] = 38;
        values[Messages.SETTINGS_MSG_LOGOUT.ordinal()] = 39;
        values[Messages.SET_FW_SETTINGS.ordinal()] = 40;
        values[Messages.SLEEP_MODE_MSG_END.ordinal()] = 41;
        values[Messages.SLEEP_MODE_MSG_START.ordinal()] = 42;
        values[Messages.SYNC_ALARMS.ordinal()] = 43;
        values[Messages.UPDATE_PREMIUM_JOURNALS.ordinal()] = 44;
        values[Messages.WEATHER_SETTINGS_TOGGLE_MSG.ordinal()] = 45;
        values[Messages.WHAT_SEND_DEVICE_INFO.ordinal()] = 46;
        return values;
    }

    private static int[] getSleepTrackingStateSwitchValues() {
        int[] values = new int[BriratecBluetoothManager.SleepTrackingState.values().length];
        values[BriratecBluetoothManager.SleepTrackingState.BRIRATEC_SLEEP_TRACKING_OFF.ordinal()] = 1;
        values[BriratecBluetoothManager.SleepTrackingState.BRIRATEC_SLEEP_TRACKING_ON.ordinal()] = 2;
        return values;
    }

    private static int[] _getcom_briratec_sdk_BriratecBluetoothManager$SleepTrackingStateSwitchesValues() {
        // Same mapping as getSleepTrackingStateSwitchValues; onSleepModeChanged uses this copy.
        int[] values = new int[BriratecBluetoothManager.SleepTrackingState.values().length];
        values[BriratecBluetoothManager.SleepTrackingState.BRIRATEC_SLEEP_TRACKING_OFF.ordinal()] = 1;
        values[BriratecBluetoothManager.SleepTrackingState.BRIRATEC_SLEEP_TRACKING_ON.ordinal()] = 2;
        return values;
    }

    private static int[] getPairResultSwitchValues() {
        // SUCCESS is not listed. onRegistrationComplete uses this map only after a result that is
        // not SUCCESS, and any unlisted value throws there.
        int[] values = new int[PairResult.values().length];
        values[PairResult.ALREADY_AUTHORIZED.ordinal()] = 1;
        values[PairResult.USER_ALREADY_HAS_PEBBLE.ordinal()] = 2;
        values[PairResult.AUTH_ERROR.ordinal()] = 3;
        values[PairResult.INCORRECT_BRAND.ordinal()] = 4;
        values[PairResult.INTERNET_DISABLED.ordinal()] = 5;
        values[PairResult.NO_DEVICE_FOUND.ordinal()] = 6;
        values[PairResult.NETWORK_ERROR.ordinal()] = 7;
        values[PairResult.PRE_AUTH_OFFLOAD.ordinal()] = 8;
        values[PairResult.SCAN_FAILED.ordinal()] = 9;
        values[PairResult.TIMEOUT.ordinal()] = 10;
        values[PairResult.TOKEN_FAIL.ordinal()] = 11;
        return values;
    }

    private static int[] getBluetoothResultSwitchValues() {
        int[] values = new int[BluetoothResult.values().length];
        values[BluetoothResult.NEEDS_LOCATION_PERMISSION.ordinal()] = 1;
        values[BluetoothResult.NEEDS_LOCATION_SERVICES.ordinal()] = 2;
        return values;
    }

    private static int[] getNotificationStateSwitchValues() {
        int[] values = new int[BriratecBluetoothManager.NotificationState.values().length];
        values[BriratecBluetoothManager.NotificationState.BRIRATEC_NOTIFICATION_STATE_SENT.ordinal()] = 1;
        return values;
    }

    private static int[] getOperationTypeSwitchValues() {
        int[] values = new int[BriratecOperationStatus.BriratecOperationType.values().length];
        // Only the idle operation type has a case.
        values[BriratecOperationStatus.BriratecOperationType.BRIRATEC_OPERATION_IDLE.ordinal()] = 1;
        return values;
    }

    private static int[] getUpdateResultSwitchValues() {
        int[] values = new int[UpdateResult.values().length];
        // NOT_EMPTY and SUCCESS have cases, and every other result is treated as a failure.
        values[UpdateResult.NOT_EMPTY.ordinal()] = 1;
        values[UpdateResult.SUCCESS.ordinal()] = 2;
        return values;
    }

    /**
     * Sends one incoming-call notification per ringing number. lastIncomingNumber remembers the
     * number for 10 seconds, and a 2-second tick cancels that timer once the number has been
     * reset. On API levels below Lollipop, every ringing callback notifies.
     */
    private class CallListener extends PhoneStateListener {
        static final int RESET_INCOMING_NUMBER_INTERVAL = 10 * 1000;   // The interval at which to reset the
        // lastIncomingNumber
        static final int CHECK_CANCEL_TIMER_INTERVAL = 2 * 1000;       // The interval on which to poll for whether
        // or not we should stop the RESET_INCOMING_NUMBER_INTERVAL timer
        static final String NOT_A_REAL_NUMBER = "NOT_A_REAL_NUMBER";

        String lastIncomingNumber = NOT_A_REAL_NUMBER;

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                if (incomingNumber != null) {
                    Log.i("BackgroundService", "Incoming call from number " + incomingNumber);
                    // Example on newer API levels: a first RINGING from a number notifies and
                    // stores the number. A second RINGING from the same number within 10 s takes
                    // the else branch, which only resets the stored number, so a third one would
                    // notify again.
                    if (user.hasTrackerId() && (!lastIncomingNumber.equals(incomingNumber) || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)) {
                        lastIncomingNumber = incomingNumber;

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

                        // The caller is shown as a contact name or as the number, and the
                        // notification text is empty.
                        String caller = getContact(incomingNumber);

                        Log.d("BackgroundService", "Formatting caller as " + caller);

                        Peripheral peripheral = briratecBluetoothManager.getPeripheral(user.getTrackerId());
                        if (peripheral.isConnected()) {
                            briratecBluetoothManager.addNotification(peripheral, getNotificationId(),
                                    BriratecBluetoothManager.NotificationType.BRIRATEC_NOTIFICATION_TYPE_INCOMING_CALL,
                                    "", caller);
                        }
                    } else {
                        lastIncomingNumber = NOT_A_REAL_NUMBER;
                    }
                }
            }
        }
    }

    /**
     * This is an object that receives interactions from clients.
     */

    static class IncomingHandler extends Handler { // Handler of incoming messages from clients.
        /**
         * Held weakly, so once the service is collected, incoming messages are dropped instead of
         * handled.
         */
        private final WeakReference<BackgroundService> mService;

        IncomingHandler(BackgroundService service) {
            mService = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            BackgroundService service = mService.get();
            if (service != null) {
                service.handleMessage(msg);
            }
        }
    }

}
