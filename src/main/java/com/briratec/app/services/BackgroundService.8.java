package com.briratec.app.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.provider.CalendarContract;
import android.provider.Telephony;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.briratec.BriratecFramework;
import com.briratec.app.android.DependencyInjector;
import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.UserPersister;
import com.briratec.app.android.alarm.AlarmUtil;
import com.briratec.app.android.datastructures.Messages;
import com.briratec.app.android.features.settings.BabySettingsListener;
import com.briratec.app.android.pairing.PairingManager;
import com.briratec.app.android.receivers.ExtendedResultReceiver;
import com.briratec.app.android.receivers.FitReceiver;
import com.briratec.app.android.receivers.HeartRateReceiver;
import com.briratec.app.android.receivers.NotificationReceiver;
import com.briratec.app.api.APIAccessUtil;
import com.briratec.app.api.FitEarningsRetriever;
import com.briratec.app.api.FitParametersRetriever;
import com.briratec.app.api.HeartRateRetriever;
import com.briratec.app.manager.LoggingManager;
import com.briratec.app.manager.UpdateManager;
import com.briratec.app.offload.FileOffloader;
import com.briratec.app.util.DateUtil;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.rest.ActivityData;
import com.briratec.rest.AppUrlResolver;
import com.briratec.rest.BriratecRestService;
import com.briratec.rest.User;
import com.briratec.rest.data.ChildUser;
import com.briratec.sdk.DeviceInfo;
import com.briratec.sdk.InternalBle;
import com.briratec.sdk.PairingSearchParams;
import com.briratec.sdk.Peripheral;
import com.briratec.sdk.PeripheralDelegate;
import com.briratec.sdk.BriratecActivityData;
import com.briratec.sdk.BriratecAlarm;
import com.briratec.sdk.BriratecBluetoothManager;
import com.briratec.sdk.data.JournalingState;
import com.briratec.sdk.data.PeripheralState;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundService extends Service implements PeripheralDelegate, HeartRateReceiver, DependencyInjector, FitReceiver, BabySettingsListener, FileOffloader.FileOffloadListener {

    @Override
    public IBinder onBind(final Intent intent) {
        return mMessenger.getBinder();
    }
    private boolean connected;
    private boolean registering = false;
    private LoggingManager.LOGEVENT authFailStage = LoggingManager.LOGEVENT.AUTH_FAIL_CONNECTION;
    private PairingSearchParams nearestParams;
    private PairingSearchParams preciseParams;
    private User user;
    private Runnable onDisconnectFunc;
    private Handler mHandler;
    private SharedPreferences mPrefs;
    private NotificationReceiver mPushNotificationReceiver;
    private final static HashMap<String, String> params = new HashMap<>();
    private HeartRateRetriever heartrateRetriever;
    private FitEarningsRetriever fitEarningsRetriever;
    private FitParametersRetriever fitParametersRetriever;
    private Notification foregroundServiceNotification;
    private LocationManager locationManager = null;
    private int updateProgress = -1;
    private final ArrayList<Messenger> mClients = new ArrayList<>();
    private BriratecBluetoothManager briratecBluetoothManager = null;
    private final Messenger mMessenger = new Messenger(new IncomingHandler(this));
    private AudioManager audioManager;
    private AppUrlResolver appUrlResolver;

    private final BroadcastReceiver mInternetChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            downloadIfConnected();
        }
    };


    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("BackgroundService", "onCreate");

        BriratecFramework.startFramework("YOUR_BRIRATEC_FRAMEWORK_KEY", this);


        mPrefs = getSharedPreferences("user", MODE_PRIVATE);
        user = UserPersister.getInstance().getUser(this);

        if (user != null) {


            mHandler = new Handler();
            nearestParams = new PairingSearchParams(
                    -70,
                    0,
                    3000);

            preciseParams = new PairingSearchParams(
                    -70,
                    10,
                    3000);


            setRssiSettings();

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



            params.put("model", Build.MODEL);
            params.put("osVersion", Build.VERSION.RELEASE);
            params.put("apiLevel", Integer.toString(Build.VERSION.SDK_INT));

            briratecBluetoothManager = BriratecBluetoothManager.getInstance(this);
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
            registerReceiver(mIncomingNotificationReceiver, new IntentFilter("BRIRATEC_NOTIFICATION_LISTENER_SERVICE"));
            registerReceiver(mFcmMessageReceiver, new IntentFilter("fcmMessage"));

            mPushNotificationReceiver = new NotificationReceiver(briratecBluetoothManager);

            IntentFilter packageAddedFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            packageAddedFilter.addDataScheme("package");

            IntentFilter packageRemovedFilter = new IntentFilter(Intent.ACTION_PACKAGE_REMOVED);
            packageRemovedFilter.addDataScheme("package");

            registerReceiver(mPackageAddedReceiver, packageAddedFilter);
            registerReceiver(mPackageRemovedReceiver, packageRemovedFilter);

           IntentFilter internetFilter = new IntentFilter();
            internetFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            registerReceiver(mInternetChangedReceiver, internetFilter);


            FileOffloader.getInstance(this).restartOffloadLoop();

            mHandler.postDelayed(rolloverCheckTask, 1000 * 60);

            audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
            mHandler.postDelayed(musicPlayingPoller, 1000);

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
            LocalBroadcastManager.getInstance(this).registerReceiver(mPushNotificationReceiver, new IntentFilter("BRIRATEC_PUSH_NOTIFICATION"));

            APIAccessUtil.loadTodaySleepData(this, user, mPrefs);
            heartrateRetriever.loadTodayHeartRateData(this, user, mPrefs);
            if ("briratec".equals("savvysherpa")) {
                fitEarningsRetriever.getFitEarnings(this, user);
                fitParametersRetriever.getFitParameters(this, user);
            }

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

        mHandler.postDelayed( () -> checkFirmwareFile(), 21*1000);
    }


    /**
     * Every 15 minutes, checks whether the day has rolled over, while a user is logged in.
     */
    private final Runnable rolloverCheckTask = new Runnable() {
        @Override
        public void run() {
            checkRollover();

            if (user != null) {
                mHandler.postDelayed(rolloverCheckTask, 15 * 60 * 1000L);
            }
        }
    };


    private long lastActivityUpdated = 0;
    private long lastActivityPost = 0;

    @Override
    public void onActivityUpdate(Peripheral peripheral, final BriratecActivityData activityData) {
        if (user != null && peripheral.getDeviceId().equals(user.getTrackerId())) {
            updatePedoActivity(activityData);
            if ((lastActivityPost + 900000L) < System.currentTimeMillis()) {
                Log.d("BackgroundService", "postActivityData called from onActivityUpdate");
                ActivityData activityDataToStore = new ActivityData(activityData);
                activityDataToStore.setActivityDate(DateUtil.getCurrentDateAsString());
                postActivityData(activityDataToStore, user.getMotionState().getEnergyData());
                lastActivityPost = System.currentTimeMillis();
            }
            lastActivityUpdated = System.currentTimeMillis();
            mPrefs.edit().putInt("heart_rate_active", (int) activityData.getContinuousHeartRate()).apply();
        }
    }

    @Override
    public void onJournalingModeChanged(Peripheral peripheral, JournalingState state) {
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

        downloadIfConnected(peripheral);
    }

    @Override
    public void onBatteryStateChanged(Peripheral peripheral, int percent) {
    }

    @Override
    public boolean onConnectFail(Peripheral peripheral) {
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
        switch (state) {
            case Registering: {
                setRegistering(true);
            }
            break;
            case Searching:
                if (SharedPreferencesUtil.getTrackerEntitled(this)) {
                    setRegistering(true);
                }
                if (registering) {
                    authFailStage = LoggingManager.LOGEVENT.AUTH_FAIL_BEGIN_REGISTRATION;
                }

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

        if (mPrefs.getBoolean("weather_alert_add_notification_on_connect", false)) {
            Log.i("BackgroundService", "device connected, weather alert ready");
            sendWeatherNotification(mPrefs.getString("weather_alert_text", null));
        }

    }

    @Override
    public void onDisconnect(Peripheral peripheral) {
        Log.i("BackgroundService", "BTSTATE disconnected");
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
        briratecBluetoothManager.stopScan();
        briratecBluetoothManager.connect(peripheral, user);
    }

    @Override
    public void onBabySettingsPushed(int resultCode, String response){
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
        if (appUrlResolver == null) {
            appUrlResolver = new AppUrlResolver();
        }

        return appUrlResolver;
    }

    @Override
    public boolean isMusicPlaying() {
        return audioManager.isMusicActive();
    }

    @Override
    public void onFitEarningsReceived(){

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
        SharedPreferencesUtil.setFitParameters(this, fitParameters.toString());

        if (user.hasTrackerId() && briratecBluetoothManager.isTracked(user.getTrackerId())) {
            sendFitParameters(briratecBluetoothManager.getPeripheral(user.getTrackerId()));
        }
    }
}
