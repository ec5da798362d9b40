package com.briratec.app.services;
import android.app.Notification;
import android.app.Service;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.briratec.app.android.DependencyInjector;
import com.briratec.app.android.R;
import com.briratec.app.android.UserPersister;
import com.briratec.app.android.alarm.Alarm;
import com.briratec.app.android.alarm.AlarmUtil;
import com.briratec.app.android.datastructures.Messages;
import com.briratec.app.android.features.journal.JournalManager;
import com.briratec.app.android.features.journal.JournalType;
import com.briratec.app.android.features.settings.BabySettingsListener;
import com.briratec.app.android.receivers.FitReceiver;
import com.briratec.app.android.receivers.HeartRateReceiver;
import com.briratec.app.android.receivers.NotificationReceiver;
import com.briratec.app.api.APIAccessUtil;
import com.briratec.app.api.ReloginCallback;
import com.briratec.app.manager.LoggingManager;
import com.briratec.app.model.GemsData;
import com.briratec.app.model.StrideType;
import com.briratec.app.model.database.table.AlarmTable;
import com.briratec.app.offload.FileOffloader;
import com.briratec.app.tiles.DraggableTileView;
import com.briratec.app.util.AppLinkUtil;
import com.briratec.app.util.DateUtil;
import com.briratec.app.util.NetworkUtil;
import com.briratec.app.util.PeripheralUtil;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.rest.ActivityData;
import com.briratec.rest.Goal;
import com.briratec.rest.RestCallback;
import com.briratec.rest.RestResult;
import com.briratec.rest.BriratecLogoutBuilder;
import com.briratec.rest.User;
import com.briratec.rest.data.ChildUser;
import com.briratec.sdk.PairingCallback;
import com.briratec.sdk.PairingSearchParams;
import com.briratec.sdk.Peripheral;
import com.briratec.sdk.PeripheralDelegate;
import com.briratec.sdk.BriratecAlarm;
import com.briratec.sdk.BriratecBluetoothManager;
import com.briratec.sdk.BriratecDateTime;
import com.briratec.sdk.BriratecUserProfile;
import com.briratec.sdk.data.HeartRateMode;
import com.briratec.sdk.data.UpdateResult;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

/**Central point for all SDK / API communication, handles background jobs*/
public class BackgroundService extends Service implements PeripheralDelegate, HeartRateReceiver,
        DependencyInjector, FitReceiver, BabySettingsListener, FileOffloader.FileOffloadListener {

    private static final String TAG = "BackgroundService";

    // Analytics parameters collected during pairing and firmware updates.
    private static final HashMap<String, String> params = new HashMap<>();

    private static final int SEARCH_TIMEOUT = 12 * 1000;

    private User user;

    private PairingSearchParams nearestParams; //Pairing parameters for the nearest-device search
    private PairingSearchParams preciseParams; //Pairing parameters for the precise search

    //Variable to check if the band is actually connected with the device or not.
    private boolean connected;

    // a signal that the app is currently registering/linking
    private boolean registering = false;
    /**
     * Stays AUTH_FAIL_CONNECTION until some stage sets a later value. It is logged only while
     * registering.
     */
    private LoggingManager.LOGEVENT authFailStage = LoggingManager.LOGEVENT.AUTH_FAIL_CONNECTION;

    private SharedPreferences mPrefs;

    private BriratecUserProfile.Builder profileBuilder = null;

    private final ArrayList<Messenger> mClients = new ArrayList<>();
    private BriratecBluetoothManager briratecBluetoothManager = null;
    private Peripheral peripheralToPair; //Peripheral object store for the pairing process operations.

    private boolean bluetoothIsResetting = false;

    private NotificationReceiver mPushNotificationReceiver;

    private PairingSearchParams curPairingParams;

    private Notification foregroundServiceNotification;

   private void handleMessage(Message msg) {

        // Message.getData() creates an empty Bundle when none was set, so data is never null.
        // Missing keys read as false, 0.0 or null.
        final Bundle data = msg.getData();
        // msg.obj must hold a Messages constant. Any other object type throws ClassCastException
        // before the switch is reached.
        Messages messageType = (Messages) msg.obj;

        // The case numbers come from the lookup table that maps each Messages constant to its case.
        switch (getMessagesSwitchValues()[messageType.ordinal()]) {
            // -1 stands for an unknown level. It is used when there is no tracker or it is
            // disconnected, and both the reply and the evaluation receive it.
            case 1: {
                int batteryPercent = -1;
                if (user.hasTrackerId()) {
                    final Peripheral p1 = briratecBluetoothManager.getPeripheral(user.getTrackerId());
                    if (p1.isConnected()) {
                        batteryPercent = briratecBluetoothManager.getBattery(p1);
                    }
                }
                sendBatteryPercent(batteryPercent);
                evaluateBatteryPercent(batteryPercent);

                break;
            }
            case 2: {
                Log.i(TAG, "Resetting bluetooth at user request");
                if (briratecBluetoothManager != null) {
                    // The flag is set before disabling, so it already holds when the radio goes
                    // down.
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
                if (user == null || !user.hasTrackerId()) {
                    break;
                }
                final Peripheral p = briratecBluetoothManager.getPeripheral(user.getTrackerId());
                if (p.isConnected()) {
                    downloadIfConnected(p);
                } else {
                    // A null result tells clients no download took place because the tracker is
                    // not connected.
                    sendSyncResult(null);
                }
                break;
            }
            case 6: {
                if (briratecBluetoothManager != null)
                    sendDeviceInfo();
                break;
            }
            case 7:
            {
                if (user != null && user.hasTrackerId()) {
                    // User must have a tracker before requesting device settings config
                    sendDeviceStatus();
                    BriratecBluetoothManager.SleepTrackingState state =
                            BriratecBluetoothManager.SleepTrackingState.BRIRATEC_SLEEP_TRACKING_UNKNOWN;
                    final Peripheral peripheral = briratecBluetoothManager.getPeripheral(user.getTrackerId());
                    if (peripheral.isConnected()) {
                        state = briratecBluetoothManager.getSleepTrackingState(peripheral);
                    }

                    // A client that binds mid-search is told the scan is already running.
                    if (briratecBluetoothManager.isSearching()) {
                        Log.d(TAG,
                                "Bound while searching, sending searching message");
                        onSearching();
                    }

                    // Only the two known states produce a reply. The unknown state, which is also
                    // used for a disconnected tracker, sends nothing.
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

            // This break ends case 7; it sits outside the block.
            break;

            case 8: {
                beginUpdate();
                break;
            }
            case 9: {
                // A missing "boolean" key reads as false and takes the service out of the
                // foreground.
                boolean runAsForeground = data.getBoolean("boolean");
                if(runAsForeground) {
                    // Android requires a non-zero notification id for startForeground.
                    // foregroundServiceNotification must already be built when this runs.
                    startForeground(1, foregroundServiceNotification);
                } else {
                    // true also removes the notification.
                    stopForeground(true);
                }
                break;
            }
            case 10:
                getGeneralNotificationSettingsRequest();
                break;
            case 11:
                // Registration needs a reply Messenger. Messages without one are dropped silently.
                if (msg.replyTo == null) {
                    break;
                }
                // mClients is a plain list, so registering the same Messenger twice adds it twice.
                // Case 12 then removes one copy per call.
                mClients.add(msg.replyTo);
                updateClients();
                break;
            case 12:
                if (msg.replyTo == null) {
                    break;
                }
                // Messenger equality compares the underlying binder, so a new Messenger for the
                // same target still matches here.
                mClients.remove(msg.replyTo);
                break;
            case 13: {
                // A missing IGNORE_DELTA key reads as false, which selects the precise parameters.
                if(data.getBoolean("IGNORE_DELTA")) {
                    // second part of first exchange
                    curPairingParams = nearestParams;
                } else {
                    // first scan, most precise delta
                    curPairingParams = preciseParams;
                }

                // SEARCH_TIMEOUT is 12 * 1000 = 12,000 ms. curPairingParams keeps the chosen
                // parameters after the search ends.
                briratecBluetoothManager.findAvailableTrackers(SEARCH_TIMEOUT,
                        curPairingParams, new PairingCallback() {
                            @Override
                            public void onSearchUpdate(List<Peripheral> list,
                                                       SearchResult searchResult) {

                            }

                            @Override
                            public void onSearchComplete(List<Peripheral> list,
                                                         SearchResult searchResult) {
                                // Analytics read the list from sortFoundDevices(), not the list
                                // passed in. Index 0 is logged as the strongest signal and index 1
                                // as the second strongest.
                                final List<Peripheral> sortedPeripherals =
                                        sortFoundDevices();

                                // params is static and is not cleared here. A key from an earlier
                                // search, such as "2nd Strongest RSSI", stays in the map when this
                                // search finds fewer devices.
                                params.put("API Level", "" + Build.VERSION.SDK_INT);
                                params.put("Devices Found", "" + sortedPeripherals.size());
                                if (sortedPeripherals.size() > 0 &&
                                        sortedPeripherals.get(0) != null) {
                                    params.put("Strongest RSSI", ""
                                            + sortedPeripherals.get(0).getRssi());
                                    if (sortedPeripherals.size() > 1 &&
                                            sortedPeripherals.get(1) != null) {
                                        params.put("2nd Strongest RSSI", "" +
                                                sortedPeripherals.get(1).getRssi());
                                    }
                                }

                                if (searchResult == SearchResult.ONE_DEVICE) {
                                    FlurryAgent.logEvent("CPF: 3 Coupling", params);
                                    // peripheralToPair is set only when exactly one device is
                                    // found. Otherwise it keeps whatever an earlier search left,
                                    // which case 31 then uses.
                                    peripheralToPair = list.get(0);
                                } else {
                                    FlurryAgent.logEvent("CPF: Device Selection Fail", params);
                                    if(searchResult == SearchResult.MULTIPLE_DEVICES) {
                                        FlurryAgent.logEvent("CPF: More Than 1", params);
                                    }
                                }
                                // The pairing result goes to clients for every outcome, including
                                // no device and multiple devices.
                                sendPairingResult(searchResult);
                            }
                        });
                break;
            }
            case 14: {
                // profileBuilder is created once from the current profile and shared by cases 14
                // and 23 to 27. Edits from separate messages pile up in the same builder, and
                // nothing in this method builds or clears it.
                if (profileBuilder == null) {
                    profileBuilder = user.getProfile().edit();
                }
                // msg.arg1 indexes User.Units.values(), so it depends on the enum's declaration
                // order. A value outside 0 to size-1 throws ArrayIndexOutOfBoundsException.
                profileBuilder.units(User.Units.values()[msg.arg1]);
                break;
            }
            case 15:
                addGoal((Goal) data.getSerializable("goal"));
                break;
            case 16: {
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
                // Energy is consumed first, and the updated totals are then sent back.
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
                // Mode 0 is Context.MODE_PRIVATE. Case 28 writes GEMS_DATA to the same "user"
                // file.
                final SharedPreferences prefs = getSharedPreferences("user", 0);
                final Gson gson = new Gson();
                GemsData gData = null;
                final String temp = prefs.getString("GEMS_DATA", null);
                // A missing or empty GEMS_DATA string yields a fresh GemsData, so the reply always
                // carries an object.
                if (temp == null || temp.length() <= 0) {
                    gData = new GemsData();
                } else {
                    gData = gson.fromJson(temp, GemsData.class);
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
                // msg.arg1 indexes User.Gender.values() in declaration order. An out-of-range
                // value throws.
                profileBuilder.gender(User.Gender.values()[msg.arg1]);
                break;
            }
            case 24: {
                double height = data.getDouble("height");
                if (profileBuilder == null) {
                    profileBuilder = user.getProfile().edit();
                }
                profileBuilder.weight(height);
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
                GemsData gems = (GemsData) msg.getData().getSerializable("gems");
                if (gems != null) {
                    final SharedPreferences userPrefs = getSharedPreferences("user", 0);
                    String gemsJson = new Gson().toJson(gems);
                    userPrefs.edit().putString("GEMS_DATA", gemsJson).apply();
                }
                break;
            }
            case 29:
                connectToRegisteredDevice();
                break;
            case 30: {
                // Deregistering with no tracker throws rather than replying. The exception leaves
                // handleMessage, and no PERIPHERAL_MSG_TYPE_DEREGISTERED reply is sent.
                if (!user.hasTrackerId()) {
                    throw new IllegalArgumentException("Attempted to deregister tracker when unpaired.");
                }
                // The peripheral is looked up while the tracker id is known to be set, so the
                // callback can disconnect this same object later.
                final Peripheral p = briratecBluetoothManager.getPeripheral(user.getTrackerId());
                user.removeTracker(this, new ReloginCallback(this, new RestCallback() {
                    @Override
                    public void onResult(RestResult result, Map<Extra, Object> extras) {
                        final Message rMsg = Message.obtain();
                        rMsg.obj = Messages.PERIPHERAL_MSG_TYPE_DEREGISTERED;
                        final Bundle b = new Bundle();
                        // On failure nothing local changes; only the false flag is reported.
                        b.putBoolean("bundle_deregister_success", result == RestResult.SUCCESS);
                        if (result == RestResult.SUCCESS) {
                            AppLinkUtil.setLinkedToWalgreens(false);
                            mPushNotificationReceiver.setPeripheralName(user.getTrackerId());
                            saveAndPersistUser();
                            if (p.isConnected()) {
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
                // Register depends on an earlier search in case 13 having ended with ONE_DEVICE.
                // Without one, this throws on the handler's thread.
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
                // 0 stops interactive mode; any other value starts it.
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

                // Offline requests are answered right away with BABY_SETTINGS_ERROR and result
                // code 0. Online results come back through this service as the listener.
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

                saveGoals(data);
                break;
            }
            case 38: {
                // arg1 0 means no coordinates are supplied yet. Otherwise a missing latitude or
                // longitude reads as 0.0.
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
                    if(data != null) {
                        profile = (BriratecUserProfile) data.getSerializable("serializable");
                    }
                    logOut(profile);
                break;
            }
            case 40: {
                HeartRateMode hrmBundleMode = (HeartRateMode) msg.getData().getSerializable("firmwareSettings");
                BriratecUserProfile.Builder builder = user.getProfile().edit();
                BriratecUserProfile updatedProfile = builder.heartRateMode(hrmBundleMode).build();
                // The server result is ignored. The local save and the push to the peripheral
                // below happen at once, whatever the request's outcome.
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
                        // With the tracker disconnected, clients are told sleep mode is off
                        // instead of waiting.
                        sendCurrentSleepMode(false);
                    }
                }
                break;
            }
            case 43:
                // Alarms go to the server even when no tracker is connected. Only the device sync
                // depends on connected.
                AlarmUtil.pushUnsyncedAlarmsToServer(this);
                if (connected) {
                    syncAlarmsToDevice();
                } else {
                    sendAlarmsSyncResult(false, R.string.alarm_disconnected);
                }
                break;
            case 44: {
                // Checks getTrackerId() for null directly instead of hasTrackerId().
                if (user.getTrackerId() != null) {
                    final List<BriratecAlarm.BriratecAlarmType> journalAlarmTypes = new ArrayList<>();
                    for (JournalType type : JournalType.values()) {
                        if (type.getFeature().isEnabled()) {
                            journalAlarmTypes.add(type.getAlarmType());
                        }
                    }
                    // Enabled journal alarms are sorted into firmware order after filtering. Each
                    // one carries the current time and null in its other fields.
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
                // Only 1 turns alerts on; every other value turns them off.
                if (msg.arg1 == 1) {
                    resetWeatherAlerts();
                    LoggingManager.logEvent(LoggingManager.LOGEVENT.WEATHER_ALERTS_TOGGLE_ON);
                } else {
                    cancelWeatherAlerts();
                    LoggingManager.logEvent(LoggingManager.LOGEVENT.WEATHER_ALERTS_TOGGLE_OFF);
                }
                break;
            // Handled on purpose with no action, so this type does not reach the warning in
            // default.
            case 46:
                break;
            default:
                Log.w(TAG, "Background service received unknown message type " + messageType.name());
                break;
        }
    }

    private void logActivityData(String message) {

        // The tag embeds the current UTC time, so each call logs under a different tag.
        String logTag = "ActivityData:" + DateUtil.getCurrentTimeUTC();
        String logPrefix = "";

        if (user != null && user.hasTrackerId()) {
            Peripheral p1 = briratecBluetoothManager.getPeripheral(user.getTrackerId());

            logPrefix += "device id:" + user.getTrackerId() + "\n";
            logPrefix += "device type:" + PeripheralUtil.getDeviceFromPeripheralName(user.getTrackerId()) + "\n";

            // The firmware line is added only when the peripheral has device info.
            if (p1.getDeviceInfo() != null) {
                logPrefix += "fw version:" + p1.getDeviceInfo().getFirmwareVersion() + "\n";
            }
        }
        Log.v(logTag, logPrefix + message);
    }

    /**
     * Final profile, alarms, energy and tile layout travel with the logout request.
     */
    private void logOut(BriratecUserProfile profile) {
        final BriratecLogoutBuilder userBuilder = new BriratecLogoutBuilder();

        // add in final updates to the profile.
        userBuilder.profile(profile);

        try {
            final List<Alarm> alarms = AlarmTable.getInstance().getAllAlarms(this);
            // An empty alarm table gives an empty array, not null.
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
        // Tile configuration is left out of the request when none is stored.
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
                // On success the service stops, clears local state and stores a null user. On
                // failure only an offline error is shown.
                if (result == RestResult.SUCCESS) {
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
                // Clients receive the finish message in both outcomes; the flag tells which.
                b.putBoolean("boolean", result == RestResult.SUCCESS);
                rMsg.setData(b);
                sendMessage(rMsg);
            }
        }), userBuilder);
    }

    private void notifyConnectionFailed() {
        // The auth-failure event is logged only during registration, and registration ends after
        // any failure.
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
        final Message rMsg = Message.obtain();
        rMsg.obj = Messages.JOURNAL_STATE_CHANGED;
        sendMessage(rMsg);
    }

    private void notifyUpdateFeatureCompleted() {
        final Message rMsg = Message.obtain();
        rMsg.obj = Messages.UPDATE_FEATURE_COMPLETE;
        sendMessage(rMsg);
    }

    private void logUpdateFailed(UpdateResult updateResult) {
        // The shared params are copied so the "error" key never enters the static map.
        HashMap<String, String> params = new HashMap<>(BackgroundService.params);
        params.put("error", updateResult.toString());
        LoggingManager.logEvent(LoggingManager.LOGEVENT.OTA_UPDATE_FAIL, params);
        Crashlytics.getInstance().core.logException(new IllegalStateException
                ("problem with OTA: " + updateResult));
    }

    private void musicPlayingStateChanged(boolean playingMusic) {
        // Only a connected tracker is told. playingMusic is used only in the log line.
        if (user.hasTrackerId()) {
            Log.d(TAG, "Musicplayingstatechanged to " + playingMusic);
            Peripheral p = briratecBluetoothManager.getPeripheral(user.getTrackerId());

            if (p.isConnected()) {
                briratecBluetoothManager.musicPlayingStateChanged(p);
            }
        }
    }

}
