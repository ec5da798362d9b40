package com.briratec.app.services;

import android.Manifest;
import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Criteria;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.telephony.PhoneStateListener;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.briratec.app.android.DependencyInjector;
import com.briratec.app.android.R;
import com.briratec.app.android.UserPersister;
import com.briratec.app.android.alarm.Alarm;
import com.briratec.app.android.datastructures.ListBuilder;
import com.briratec.app.android.datastructures.Messages;
import com.briratec.app.android.features.settings.BabySettingsListener;
import com.briratec.app.android.receivers.FitReceiver;
import com.briratec.app.android.receivers.HeartRateReceiver;
import com.briratec.app.android.receivers.NotificationReceiver;
import com.briratec.app.api.FitEarningsRetriever;
import com.briratec.app.api.FitParametersRetriever;
import com.briratec.app.api.HeartRateRetriever;
import com.briratec.app.manager.LoggingManager;
import com.briratec.app.offload.FileOffloader;
import com.briratec.app.util.EnabledFeaturesUtil;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.rest.AppUrlResolver;
import com.briratec.rest.Goal;
import com.briratec.rest.User;
import com.briratec.sdk.PairingSearchParams;
import com.briratec.sdk.Peripheral;
import com.briratec.sdk.PeripheralDelegate;
import com.briratec.sdk.BriratecActivityGoal;
import com.briratec.sdk.BriratecAlarm;
import com.briratec.sdk.BriratecBluetoothManager;
import com.briratec.sdk.BriratecUserProfile;
import com.briratec.sdk.data.Language;
import com.briratec.sdk.data.BriratecOperationStatus;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * This service provides a long running, continuous background processing
 */
public class BackgroundService extends Service implements PeripheralDelegate, HeartRateReceiver, DependencyInjector, FitReceiver, BabySettingsListener, FileOffloader.FileOffloadListener {

    /**
     * 15 * 60 * 1000 = 900000 ms.
     */
    private static final int FIFTEEN_MINUTE = 900000;
    /**
     * Same value as Integer.MAX_VALUE.
     */
    private static final int INT_MAX = 2147483647;
    private static final int MUSIC_POLL_MS = 1000;
    private static final int ONE_MINUTE = 60000;
    private static final String TAG = "BackgroundService";
    /**
     * 21 seconds.
     */
    private static final long UPDATE_CHECK_DELAY = 21000L;
    private static final BriratecActivityGoal.GoalType preferredGoal = BriratecActivityGoal.GoalType.BRIRATEC_GOAL_TYPE_STEPS;
    private static final HashMap<String, String> params = new HashMap<>();
    /**
     * Journal reminder alarm types, kept apart from ordinary alarms.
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
     * Static, so ids are shared by every instance of the service in the process.
     */
    private static int wakeLockId = 0;
    private Bundle activityDataBundle;
    private List<Alarm> alarmsSent;
    private List<Alarm> alarmsSyncing;
    private AppUrlResolver appUrlResolver;
    private AudioManager audioManager;
    private boolean connected;
    private PairingSearchParams curPairingParams;
    private ArrayList<Goal> currentGoals;
    private BriratecOperationStatus currentOpStatus;
    private FitEarningsRetriever fitEarningsRetriever;
    private FitParametersRetriever fitParametersRetriever;
    private Notification foregroundServiceNotification;
    private Bundle goalBundle;
    private HeartRateRetriever heartrateRetriever;
    private Handler mHandler;
    private SharedPreferences mPrefs;
    private NotificationReceiver mPushNotificationReceiver;
    private boolean musicPlayingState;
    private PairingSearchParams nearestParams;
    private Runnable onDisconnectFunc;
    private Peripheral peripheralToPair;
    private PairingSearchParams preciseParams;
    private User user;
    private boolean registering = false;
    private boolean requestingWeather = false;
    private final Handler goalHandler = new Handler();
    private boolean isInteractive = false;
    private LoggingManager.LOGEVENT authFailStage = LoggingManager.LOGEVENT.AUTH_FAIL_CONNECTION;
    private int updateProgress = -1;
    private BriratecUserProfile.Builder profileBuilder = null;
    private final ArrayList<Messenger> mClients = new ArrayList<>();
    private BriratecBluetoothManager briratecBluetoothManager = null;
    private LocationManager locationManager = null;
    private Criteria locationCriteria = null;
    /**
     * Stays unknown until the tracker reports a sleep state.
     */
    private BriratecBluetoothManager.SleepTrackingState currentSleepState = BriratecBluetoothManager.SleepTrackingState.BRIRATEC_SLEEP_TRACKING_UNKNOWN;

    private final Runnable musicPlayingPoller = new Runnable() {
        @Override
        public void run() {
            // Only a change between playing and not playing is reported, so listeners do not get a
            // callback every second.
            if (isMusicPlaying() != musicPlayingState) {
                musicPlayingState = isMusicPlaying();
                musicPlayingStateChanged(musicPlayingState);
            }
            // Reschedules itself every MUSIC_POLL_MS for as long as the service runs. Polling
            // stops only if this runnable is removed from mHandler.
            mHandler.postDelayed(musicPlayingPoller, MUSIC_POLL_MS);
        }
    };

    private final Runnable mUpdate = new Runnable() {
        @Override
        public void run() {
            if (currentGoals != null && currentGoals.size() > 0) {
                for (int i = 0; i < currentGoals.size(); i++) {
                    Goal goal = currentGoals.get(i);
                    // Milliseconds until this goal's target, measured on the boot clock so that
                    // changes to the wall clock do not move the deadline.
                    long remaining = goal.getTargetTime() - SystemClock.elapsedRealtime();
                    // An expired goal is reported once and then dropped from the list, so it is
                    // never reported twice.
                    if (remaining <= 0L) {
                        sendGoalExpired(goal);
                        currentGoals.remove(goal);
                        // This cancels every pending run of this runnable, not just the one
                        // scheduled for this goal.
                        goalHandler.removeCallbacks(mUpdate);
                        Log.i(TAG, "turning off interactive goal expired");
                    } else if (remaining < 5000L) {
                        goalHandler.postDelayed(this, Math.min(remaining, 1000L));
                    } else {
                        // Sleeps until five seconds before the target, then switches to fine
                        // polling. For example, with 65000 ms left the next check is in 60000 ms.
                        goalHandler.postDelayed(this, remaining - 5000L);
                    }
                }
            }
        }
    };

    /**
     * Bound clients send their requests through this messenger, and they are handled on the thread
     * that created the service.
     */
    private final Messenger mMessenger = new Messenger(new IncomingHandler(this));

    /**
     * The result code, success and changed flags are ignored. Completion is reported even when
     * loading the backup features failed.
     */
    private final EnabledFeaturesUtil.ServiceResultListener backupFeaturesLoaded = (code, success, changed) -> {
        Log.i(TAG, "backup features loaded");
        notifyUpdateFeatureCompleted();
    };

    private final Runnable saveActivityForUserRunnable = new Runnable() {
        @Override
        public void run() {
            // user must be set before this is posted.
            Log.d(TAG, "saving streaming data:" + user.getMotionState().toString());
            UserPersister.getInstance().saveUser(BackgroundService.this, user);
        }
    };

    private long timeOfNextSave = 0L;

    private final Runnable rolloverCheckTask = new Runnable() {
        @Override
        public void run() {
            checkRollover();
            // The 15-minute chain ends once user is null. Rollover checks resume only when this
            // task is posted again.
            if (user != null) {
                mHandler.postDelayed(rolloverCheckTask, FIFTEEN_MINUTE);
            }
        }
    };

    private long lastScanDelivered = 0L;
    private long lastActivityUpdated = 0L;
    private long lastActivityPost = 0L;
    private boolean bluetoothIsResetting = false;

    private final BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing state extra gives Integer.MIN_VALUE, which matches no case and is
                // ignored.
                switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE)) {
                    case BluetoothAdapter.STATE_OFF: {
                        Log.d(TAG, "Bluetooth off");
                        if (user != null && user.hasTrackerId()) {
                            Peripheral peripheral = briratecBluetoothManager.getPeripheral(user.getTrackerId());
                            briratecBluetoothManager.notifyBluetoothOff(peripheral);
                        }
                        // When a reset is in progress, the adapter is turned straight back on
                        // after reaching OFF. The ON branch below finishes the cycle.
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
                            // The manager must be reinitialized after every adapter restart. With
                            // a paired tracker, its peripheral is passed in so the manager can
                            // reconnect to it.
                            briratecBluetoothManager.reinitialize(BackgroundService.this,
                                    briratecBluetoothManager.getPeripheral(user.getTrackerId()));
                            onSearching();
                            // The connect attempt is queued 250 ms later, so it runs after
                            // reinitialize and onSearching have returned.
                            mHandler.postDelayed(() -> connectToRegisteredDevice(), 250L);
                        } else {
                            briratecBluetoothManager.reinitialize(BackgroundService.this);
                        }
                        // Clearing the flag here keeps a later normal OFF from turning the adapter
                        // back on.
                        if (bluetoothIsResetting) {
                            Log.i(TAG, "Bluetooth was resetting");
                            bluetoothIsResetting = false;
                            briratecBluetoothManager.onBluetoothRestart();
                        }
                        break;
                    }
                    case BluetoothAdapter.STATE_TURNING_OFF: {
                        Log.d(TAG, "Bluetooth is turning off...");
                        Crashlytics.getInstance().core.log("Gatt close from bluetooth off");
                        // The tracker is marked disconnected while the adapter is still turning
                        // off, before the OFF state arrives.
                        if (user != null && user.hasTrackerId()) {
                            Peripheral peripheral = briratecBluetoothManager.getPeripheral(user.getTrackerId());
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

    private final WakefulBroadcastReceiver mSMSReceiver = new WakefulBroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "Receiving SMS message");

            try{
                // Forwarding requires both READ_SMS and READ_CONTACTS, the user toggle and the SMS
                // feature flag. A warning is logged only when the user turned the feature on but a
                // permission is missing.
                boolean readSMSPermission     = checkCallingOrSelfPermission(Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED;
                boolean contactsReadPermission = checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
                boolean smsEnabled            = SharedPreferencesUtil.getTouchSetting(BackgroundService.this, "text_messages_on") && EnabledFeaturesUtil.Feature.SMS_ALERT.isEnabled();
                if(!readSMSPermission || !contactsReadPermission || !smsEnabled){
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
                    // Each PDU becomes its own notification, so a message delivered in several
                    // PDUs reaches the tracker as several notifications.
                    for (Object aPdusObj : (Object[]) pdusObj) {
                        //Message Object;
                        SmsMessage currentMessage = SmsMessage.createFromPdu((byte[]) aPdusObj);
                        //Building the notification
                        String notiFrom    =  getContact(currentMessage.getDisplayOriginatingAddress());
                        String notiMessage = currentMessage.getDisplayMessageBody();
                        if(user.hasTrackerId()){
                            Peripheral peripheral  = briratecBluetoothManager.getPeripheral(user.getTrackerId());
                            // A notification is sent only while the tracker is connected.
                            // Otherwise the message is dropped, not queued.
                            if (peripheral.isConnected()){
                                // The wakelock is taken before handing the notification to the
                                // tracker.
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
                // Any failure is logged and swallowed, so one bad message cannot crash the
                // service.
                Log.e("SmsReceiver", "Uncaught Exception in smsReceiver, "+e+" no notification will be sent");
            }
        }
    };

    private final WakefulBroadcastReceiver mCallReceiver = new WakefulBroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "Receiving phone call state change");
            boolean phoneStatePermission = checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
            boolean contactsReadPermission = checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
            boolean callsEnabled = SharedPreferencesUtil.getTouchSetting(BackgroundService.this, "incoming_calls_on") && EnabledFeaturesUtil.Feature.INCOMING_CALL_ALERT.isEnabled();
            // Call alerts need READ_PHONE_STATE and READ_CONTACTS, plus the user toggle and the
            // feature flag.
            if(phoneStatePermission && contactsReadPermission && callsEnabled) {
                try {

                    Log.i(TAG,"Registering call listener");
                    TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    manager.listen(PhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
                    manager.listen(PhoneListener, PhoneStateListener.LISTEN_NONE);
                } catch (Exception e) {
                    Log.e("Phone Receive Error", " " + e);
                }
            } else if(callsEnabled && !(phoneStatePermission && contactsReadPermission)){
                Log.w(TAG, "Call notifications is enabled, but does not have the proper permissions");
            }
        }

        // One listener instance per receiver, so every registration uses the same object.
        final CallListener PhoneListener = new CallListener();

    };

    private final WakefulBroadcastReceiver mCalendarReceiver = new WakefulBroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean readCalendarPermission = checkCallingOrSelfPermission(Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED;
            boolean eventsEnabled = SharedPreferencesUtil.getTouchSetting(BackgroundService.this, "meetings_on") && EnabledFeaturesUtil.Feature.MEETING_REMINDERS.isEnabled();
            Log.i(TAG,"calendar reminder received");
            // Calendar alerts need READ_CALENDAR, the user toggle, the feature flag and a paired
            // tracker. user must be non-null here.
            if(readCalendarPermission && eventsEnabled && user.hasTrackerId()){
                //The last path segment holds the alarm time of the reminder
                String alarmTime = intent.getData().getLastPathSegment();

                //Define the columns to query
                String[] uri = {
                        CalendarContract.CalendarAlerts.EVENT_ID,
                        CalendarContract.CalendarAlerts.MINUTES
                };

                //Query for the data we want
                ContentResolver resolver = context.getContentResolver();
                // Looks up the alert instance whose alarm time matches the intent. Only the first
                // matching row is used.
                Cursor cursor = resolver.query(CalendarContract.CalendarAlerts.CONTENT_URI_BY_INSTANCE, uri,
                        CalendarContract.CalendarAlerts.ALARM_TIME + "=?", new String[] {alarmTime}, null);
                if(cursor != null && cursor.moveToFirst()){
                    //The first entry in the return should be the eventID of the calendar entry
                    String id = cursor.getString(cursor.getColumnIndex(CalendarContract.CalendarAlerts.EVENT_ID));
                    //The second entry is the minutes before event
                    String minutes = cursor.getString(cursor.getColumnIndex(CalendarContract.CalendarAlerts.MINUTES));
                    Log.i(TAG, "Received calendar alert for event "+id+" with "+minutes+" until event");


                    //Lookup the title of the event given it's Id
                    String[] eventUri = {
                            CalendarContract.Events.TITLE
                    };

                    Cursor eventCursor = resolver.query(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, Long.parseLong(id)), eventUri, null, null, null);
                    //Truncate the event title to fit
                    String eventTitle = "Calendar Event";
                    if(eventCursor != null && eventCursor.moveToFirst()) {
                        eventTitle = eventCursor.getString(eventCursor.getColumnIndex(CalendarContract.Events.TITLE));
                        // Titles are cut to at most 80 characters. For example, a 120-character
                        // title keeps its first 80.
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
                    // A lead time of zero uses the "now" wording with no duration.
                    if(delta == 0){
                        notifMsg.append(String.format(getResources().getString(R.string.event_now), eventTitle));
                    }else{
                        notifMsg.append(String.format(getResources().getString(R.string.event_later), eventTitle));
                        // Splits the lead time into days, hours and minutes. For example, 1565
                        // minutes gives 26 hours with 5 minutes left over, which is 1 day, 2 hours
                        // and 5 minutes. Zero parts are left out.
                        int temp = delta / 60;
                        delta %= 60;
                        int days = temp / 24;
                        int hours = temp % 24;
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

                    Peripheral peripheral = briratecBluetoothManager.getPeripheral(user.getTrackerId());
                    // As with SMS, the meeting notice is dropped if the tracker is not connected.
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

                // The alert cursor is closed on every path that opened it, including when it had
                // no rows.
                if(cursor != null){
                    cursor.close();
                }
            } else if(eventsEnabled && !readCalendarPermission){
                Log.w(TAG, "Event notifications is enabled, but does not have the proper permissions");
            }
        }
    };

    private final BroadcastReceiver mLocaleChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String language = Locale.getDefault().getLanguage();
            String country = Locale.getDefault().getCountry();

            // The profile language follows the device locale. The language and country are mapped
            // together, so regional variants can map to different values.
            user.setProfile(BackgroundService.this, user.getProfile().edit().language(Language.getLanguageFromIso(language, country)).build(), null);
            if (user.hasTrackerId()) {
                Peripheral peripheral = briratecBluetoothManager.getPeripheral(user.getTrackerId());
                if (peripheral.isConnected()) {
                    // The tracker gets the new language only if it is connected now.
                    briratecBluetoothManager.updateUser(peripheral, user);
                }
            }

            // Charts are downloaded again after a locale change.
            Message message = Message.obtain();
            message.obj = Messages.DOWNLOAD_CHARTS;
            sendMessage(message);
        }
    };

    /**
     * This is an object that receives interactions from clients.
     */

    static class IncomingHandler extends Handler { // Handler of incoming messages from clients.
        /**
         * The weak reference keeps queued client messages from holding the service in memory after
         * it is destroyed. Messages that arrive after that are dropped.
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
