/*
 * Drives BLE trackers for the SDK: it scans, either for one tracker id or in a timed pairing
 * search sampled by PairingSearchAlgorithm, opens a GATT link, enables notifications one
 * descriptor at a time, reads the tracker's id, and then gives the tracker a tracking number in
 * PeripheralMap and announces it to the native layer through PeripheralManagerWrapper. Packets the
 * native side sends are queued per address and written one per characteristic write, and incoming
 * notifications go back to it. Public calls turn a Peripheral into its tracking number before
 * calling the wrapper, and the wrapper's callbacks turn tracking numbers back into Peripherals for
 * the PeripheralDelegate. When a link is lost, its queues are cleared and a reconnect is scheduled
 * or a failure is counted.
 */
package com.briratec.sdk;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.briratec.rest.BaseRestService;
import com.briratec.rest.User;
import com.briratec.sdk.BriratecGattAttributes.BriratecGattCharacteristic;
import com.briratec.sdk.BriratecGattAttributes.BriratecGattService;
import com.briratec.sdk.data.BriratecManufacturer;
import com.briratec.sdk.data.BriratecOperationStatus;
import com.briratec.sdk.data.BriratecVendor;
import com.briratec.sdk.data.JournalingState;
import com.briratec.sdk.data.PairResult;
import com.briratec.sdk.data.PeripheralState;
import com.briratec.sdk.data.SyncResult;
import com.briratec.sdk.data.UpdateResult;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's entry point. Finds trackers over Bluetooth LE, keeps their links, carries packets
 * between them and the native SDK core (through PeripheralManagerWrapper), and reports what
 * happens to the PeripheralDelegate set with setListener.
 * <p>
 * Everything runs on the main thread: Bluetooth callbacks are posted there before they are
 * handled, and the wrapper posts the native callbacks there too.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class BriratecBluetoothManager {

    /**
     * Whether the tracker is in sleep mode. The native SDK sends the ordinal.
     */
    public enum SleepTrackingState {
        /**
         * The order of the constants carries their meaning: fromInt takes the native number as an
         * ordinal, so OFF is 0 and ON is 1.
         */
        BRIRATEC_SLEEP_TRACKING_OFF,
        BRIRATEC_SLEEP_TRACKING_ON,
        BRIRATEC_SLEEP_TRACKING_UNKNOWN;

        /**
         * A number outside the enum gives BRIRATEC_SLEEP_TRACKING_UNKNOWN.
         */
        static SleepTrackingState fromInt(int state) {
            // For example 1 gives BRIRATEC_SLEEP_TRACKING_ON, while 5 or -1 give UNKNOWN; 2 also
            // gives UNKNOWN, since it is UNKNOWN's own ordinal.
            if (state < 0 || state >= values().length) {
                return BRIRATEC_SLEEP_TRACKING_UNKNOWN;
            }
            return values()[state];
        }
    }

    /**
     * What a notification on the tracker is about. The native SDK gets the ordinal.
     */
    public enum NotificationType {
        /**
         * addNotification sends type.ordinal(), so reordering these constants changes what the
         * tracker is told: INCOMING_CALL is sent as 1 and MEETING as 3.
         */
        BRIRATEC_NOTIFICATION_TYPE_GENERAL,
        BRIRATEC_NOTIFICATION_TYPE_INCOMING_CALL,
        BRIRATEC_NOTIFICATION_TYPE_SMS_MESSAGE,
        BRIRATEC_NOTIFICATION_TYPE_MEETING
    }

    /**
     * Where a notification or survey sent to the tracker stands. QUEUED is one the tracker holds
     * until its start time, SENT one it has shown.
     */
    public enum NotificationState {
        /**
         * Ordinals match the native state numbers that notificationStateChanged and
         * surveyStateChanged receive, so QUEUED is 0 and FAILED is 2.
         */
        BRIRATEC_NOTIFICATION_STATE_QUEUED,
        BRIRATEC_NOTIFICATION_STATE_SENT,
        BRIRATEC_NOTIFICATION_STATE_FAILED;

        /**
         * A number outside the enum gives BRIRATEC_NOTIFICATION_STATE_FAILED.
         */
        static NotificationState fromInt(int state) {
            if (state < 0 || state >= values().length) {
                return BRIRATEC_NOTIFICATION_STATE_FAILED;
            }
            return values()[state];
        }
    }

    /**
     * Result codes of native calls, by ordinal.
     */
    public enum BriratecErrorCode {
        /**
         * BRIRATEC_OK must stay first: native calls return 0 for it, and every caller compares
         * against BRIRATEC_OK.
         */
        BRIRATEC_OK,
        BRIRATEC_ERROR,
        BRIRATEC_BUSY,
        BRIRATEC_NOT_CONNECTED;

        /**
         * A number outside the enum gives BRIRATEC_ERROR.
         */
        static BriratecErrorCode fromInt(int code) {
            // For example 3 gives BRIRATEC_NOT_CONNECTED, and an unexpected 7 or -1 is read as a
            // plain BRIRATEC_ERROR.
            if (code < 0 || code >= values().length) {
                return BRIRATEC_ERROR;
            }
            return values()[code];
        }
    }

    private static final String TAG = "BriratecBluetoothMgr";

    /**
     * Largest packet one characteristic write carries: the default ATT payload.
     */
    private static final int MAX_PACKET_SIZE = 20;

    /**
     * After this many connection attempts fail in a row, the user is asked to restart Bluetooth.
     */
    private static final int MAX_CONNECT_FAILURES = 3;

    // The same five-second wait is used before reconnecting after a dropped link and before
    // retrying a failed connection.
    private static final long RECONNECT_DELAY_MS = 5 * 1000;

    /**
     * The tracker's music commands, by the number it sends, as the standard music service
     * command.
     */
    private static final String MUSIC_COMMAND_ACTION = "com.android.music.musicservicecommand";
    // The index is the number the tracker sends: 0 play, 1 pause, 2 next, 3 previous; any other
    // number is logged and ignored.
    private static final String[] MUSIC_COMMANDS = {"play", "pause", "next", "previous"};

    // Shared manager, replaced by getInstance whenever a different application context asks.
    private static BriratecBluetoothManager instance;

    // context and adapter are replaced by reinitialize after a Bluetooth restart, so neither may
    // be cached elsewhere.
    private Context context;
    private BluetoothAdapter adapter;
    private PeripheralDelegate listener;

    // Main-looper handler: scan and GATT callbacks, packets from the native side and every delayed
    // task run through it, so the per-address maps are only touched on its thread.
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AdvertisingManager advertisingManager = new AdvertisingManager();
    private final PeripheralMap peripheralMap = new PeripheralMap();
    private final BleRest bleRest = new BleRest();

    // Two indexes of the same Peripheral instances; getPeripheralInstance is the only code that
    // writes them, so it keeps them in step.
    private final Map<String, Peripheral> peripheralsById = new HashMap<>();
    private final Map<String, Peripheral> peripheralsByAddress = new HashMap<>();

    /**
     * The trackers the current pairing search has seen, by address.
     */
    private final Map<String, Peripheral> foundPeripherals = new HashMap<>();

    // True from startScan until stopScan, notifyBluetoothOff or reinitialize; onTrackerSeen
    // ignores results while it is false.
    private boolean searching = false;
    /**
     * The tracker id scanFor looks for; null while no such scan runs.
     */
    private String scanTarget;
    // Set only for the length of a pairing search; searchSampler and searchTimeout do nothing once
    // it is null.
    private PairingCallback pairingCallback;
    private PairingSearchParams searchParams;
    private PairingSearchAlgorithm searchAlgorithm;

    /**
     * Per address: packets waiting for the TX characteristic, whether a write is in flight, and
     * the notification descriptors still to be written while a link is set up.
     */
    private final Map<String, Deque<byte[]>> packetQueues = new HashMap<>();
    // Addresses with a characteristic write in flight; cleared when the write callback arrives,
    // when the platform refuses the write, or when the link is lost.
    private final Set<String> writing = new HashSet<>();
    private final Map<String, Deque<BluetoothGattDescriptor>> pendingDescriptors = new HashMap<>();

    /**
     * Per tracking number, the user files sent with setUserFile that the tracker has not yet
     * confirmed. Any other file the tracker confirms is its alarm table.
     */
    private final Map<Integer, Set<String>> pendingUserFiles = new HashMap<>();

    // A single count over all trackers of connection attempts that failed in a row; linkReady, the
    // third failure and onBluetoothRestart set it back to zero.
    private int connectFailures = 0;

    // Registers with the wrapper so that native callbacks reach this instance, and deletes every
    // stored OTA file, so a firmware file has to be fetched again with checkForUpdate before
    // runUpdate can use it.
    private BriratecBluetoothManager(Context context) {
        this.context = context;
        this.adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        PeripheralManagerWrapper.setListener(this);
        FirmwareUpdateUtil.deleteAllOtaFiles(context);
    }

    /**
     * The manager lives as long as the application; a null context returns the existing one.
     * Another application context, as each test has, gets a new manager.
     */
    public static synchronized BriratecBluetoothManager getInstance(Context context) {
        // The stored context is an application context, so a call from an activity of the same
        // application keeps the manager, while a different application context builds a new one.
        if (instance == null
                || (context != null && instance.context != context.getApplicationContext())) {
            instance = new BriratecBluetoothManager(context.getApplicationContext());
        }
        return instance;
    }

    // Every delegate call is guarded against null, so with no delegate the events are dropped, and
    // a failed connection counts as given up.
    public void setListener(PeripheralDelegate listener) {
        this.listener = listener;
    }

    // ---- PERIPHERALS ----

    public Peripheral getPeripheral(String deviceId) {
        // Looks the tracker up by id alone; the address is filled in later, when a scan or link
        // supplies it.
        return getPeripheralInstance(deviceId, null);
    }

    /**
     * Returns the one instance for this tracker, made on first use, so it is never null. An
     * instance made from the id alone is replaced once the tracker's address is known.
     */
    public synchronized Peripheral getPeripheralInstance(String deviceId, String address) {
        // Lookup order: by address first, then by id. If the id is known at a different address, a
        // new instance is made that keeps the RSSI and user. For example, id X known at address A
        // and now seen at B gives a fresh instance that peripheralsById holds for X and
        // peripheralsByAddress for B, while A's entry stays where it was.
        Peripheral peripheral = address == null ? null : peripheralsByAddress.get(address);
        if (peripheral == null && deviceId != null) {
            peripheral = peripheralsById.get(deviceId);
            if (peripheral != null && address != null && !address.equals(peripheral.getAddress())) {
                Peripheral seen = new Peripheral(deviceId, address, peripheral.getRssi());
                seen.setUser(peripheral.getUser());
                peripheral = seen;
            }
        }
        if (peripheral == null) {
            peripheral = new Peripheral(deviceId, address, 0);
        }
        // An instance first made from an address alone gets its id here once a caller such as
        // onDeviceIdRead passes one.
        if (deviceId != null && peripheral.getDeviceId() == null) {
            peripheral.setDeviceId(deviceId);
        }
        if (peripheral.getDeviceId() != null) {
            // The advertising name is asked from the native side once per instance, as soon as its
            // id is known.
            if (peripheral.getAdvertisingName() == null) {
                peripheral.setAdvertisingName(PeripheralManagerWrapper.getAdvertisingName(peripheral.getDeviceId()));
            }
            peripheralsById.put(peripheral.getDeviceId(), peripheral);
        }
        if (peripheral.getAddress() != null) {
            peripheralsByAddress.put(peripheral.getAddress(), peripheral);
        }
        return peripheral;
    }

    /**
     * The trackers the last pairing search found, by address.
     */
    public Map<String, Peripheral> getFoundPeripherals() {
        // A copy, so the caller cannot change the set that the running search adds to.
        return new HashMap<>(foundPeripherals);
    }

    /**
     * A tracker is tracked while the native SDK holds it, from its first connection until stop().
     */
    public boolean isTracked(String deviceId) {
        return peripheralMap.isTracked(peripheralsById.get(deviceId));
    }

    PeripheralMap getPeripheralMap() {
        return peripheralMap;
    }

    // PeripheralMap is keyed by address, so an instance without an address can never have a
    // tracking number.
    private int trackingNum(Peripheral peripheral) {
        return peripheral.getAddress() == null
                ? PeripheralMap.NOT_TRACKED
                : peripheralMap.getTrackingNum(peripheral.getAddress());
    }

    // ---- SCANNING ----

    /**
     * Scans until the tracker with this id is seen, then reports it through onFoundTargetDevice.
     */
    public void scanFor(String trackerId) {
        // With pairingCallback cleared, onTrackerSeen takes the target branch, and any pending
        // search timers find no callback and return.
        pairingCallback = null;
        scanTarget = trackerId;
        startScan();
    }

    /**
     * Looks for a tracker to pair: the one that stays closest by params, sampled every
     * params.getSampleIntervalMs(), for at most timeoutMs.
     */
    public void findAvailableTrackers(int timeoutMs, PairingSearchParams params, PairingCallback callback) {
        // With Bluetooth off the callback is answered at once with an empty list and is not kept.
        if (!adapter.isEnabled()) {
            callback.onSearchComplete(new ArrayList<Peripheral>(), PairingCallback.SearchResult.BLUETOOTH_DISABLED);
            return;
        }
        // stopScan cancels the timers and the callback of an earlier search before this search's
        // state is set up.
        stopScan();
        foundPeripherals.clear();
        searchParams = params;
        searchAlgorithm = new PairingSearchAlgorithm(params);
        pairingCallback = callback;
        // If no scan starts, the callback is dropped and no timers are set; a missing location
        // permission or service has already gone to onStopScan.
        if (!startScan()) {
            pairingCallback = null;
            return;
        }
        // The sampler repeats itself and the timeout runs once: with a 500 ms interval and a 10000
        // ms limit, about 20 samples are taken before the timeout decides.
        handler.postDelayed(searchSampler, params.getSampleIntervalMs());
        handler.postDelayed(searchTimeout, timeoutMs);
    }

    // Timers and callbacks are cleared even when no scan runs, but onStopScan(null) goes out only
    // when a scan was running.
    public void stopScan() {
        handler.removeCallbacks(searchSampler);
        handler.removeCallbacks(searchTimeout);
        pairingCallback = null;
        scanTarget = null;
        if (searching) {
            searching = false;
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (scanner != null) {
                scanner.stopScan(scanCallback);
            }
            if (listener != null) {
                listener.onStopScan(null);
            }
        }
    }

    public boolean isSearching() {
        return searching;
    }

    /**
     * Scans for trackers offering the services in BriratecGattAttributes. Returns false when no
     * scan could start; a missing location permission or service is reported through onStopScan.
     */
    private boolean startScan() {
        // Location is checked before the searching flag, so a repeated call can return false while
        // an earlier scan keeps running.
        BluetoothResult needed = checkLocation();
        if (needed != null) {
            Log.w(TAG, "Cannot scan: " + needed);
            if (listener != null) {
                listener.onStopScan(needed);
            }
            return false;
        }
        // A running scan is reused, with no second platform scan and no second onSearching.
        if (searching) {
            return true;
        }
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            Log.w(TAG, "Cannot scan: Bluetooth is off");
            return false;
        }
        // One filter per tracker service UUID; the platform reports a result that matches any of
        // the filters.
        List<ScanFilter> filters = new ArrayList<>();
        for (BriratecGattService service : BriratecGattService.values()) {
            filters.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(service.getUuid())).build());
        }
        // onSearching is sent before the platform scan starts; results are posted to the handler,
        // so none is handled before this method returns.
        searching = true;
        if (listener != null) {
            listener.onSearching();
        }
        scanner.startScan(filters,
                new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                scanCallback);
        return true;
    }

    private BluetoothResult checkLocation() {
        // Either the fine or the coarse location permission is enough to scan.
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return BluetoothResult.NEEDS_LOCATION_PERMISSION;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null && !locationManager.isLocationEnabled()) {
            return BluetoothResult.NEEDS_LOCATION_SERVICES;
        }
        return null;
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            // Posted so that the result is handled on the handler's thread together with all other
            // scan and link state.
            handler.post(() -> onTrackerSeen(result));
        }

        @Override
        public void onScanFailed(final int errorCode) {
            // The callback is saved before stopScan clears it, then told NO_DEVICES with an empty
            // list.
            handler.post(() -> {
                Log.e(TAG, "Scan failed with error " + errorCode);
                PairingCallback callback = pairingCallback;
                stopScan();
                if (callback != null) {
                    callback.onSearchComplete(new ArrayList<Peripheral>(), PairingCallback.SearchResult.NO_DEVICES);
                }
            });
        }
    };

    private void onTrackerSeen(ScanResult result) {
        // A result posted before the scan stopped can still arrive here and is dropped.
        if (!searching) {
            return;
        }
        ScanRecord record = result.getScanRecord();
        // The name in the scan record is preferred to the name the platform has cached for the
        // device.
        String name = record != null && record.getDeviceName() != null ? record.getDeviceName() : result.getDevice().getName();
        if (name == null || !advertisingManager.verifyBriratecPeripheral(name)) {
            return;
        }
        String address = result.getDevice().getAddress();
        // The first result whose name matches the target ends the target search; scanTarget is
        // cleared, so later results of the same scan fall through both branches.
        if (scanTarget != null) {
            if (advertisingManager.matchPeripheralNames(name, scanTarget)) {
                Peripheral peripheral = getPeripheralInstance(scanTarget, address);
                peripheral.setAdvertisingName(name);
                peripheral.setRSSI(result.getRssi());
                scanTarget = null;
                if (listener != null) {
                    listener.onFoundTargetDevice(peripheral);
                }
            }
        } else if (pairingCallback != null && !isAlreadyProcessing(record)) {
            // A legacy tracker advertises its whole id; any other gives it once connected.
            Peripheral peripheral = getPeripheralInstance(AdvertisingManager.isLegacyTracker(name) ? name : null, address);
            // A tracker seen again replaces its entry by address, so the found set keeps its
            // latest RSSI.
            peripheral.setAdvertisingName(name);
            peripheral.setRSSI(result.getRssi());
            foundPeripherals.put(address, peripheral);
        }
    }

    /**
     * A tracker flags in its manufacturer data that it is busy with another phone. Advertising
     * without manufacturer data counts as free.
     */
    private boolean isAlreadyProcessing(ScanRecord record) {
        // Only the first manufacturer entry is read. For company id 0x1234 and data {a, b}, the
        // bytes become {0x34, 0x12, a, b}; data that ManufacturerInfo rejects counts as a free
        // tracker.
        SparseArray<byte[]> data = record == null ? null : record.getManufacturerSpecificData();
        if (data == null || data.size() == 0) {
            return false;
        }
        // ManufacturerInfo reads the company id back in front of the data, low byte first.
        int id = data.keyAt(0);
        byte[] value = data.valueAt(0);
        byte[] bytes = new byte[value.length + 2];
        bytes[0] = (byte) id;
        bytes[1] = (byte) (id >> 8);
        System.arraycopy(value, 0, bytes, 2, value.length);
        try {
            return new ManufacturerInfo(bytes).isAlreadyProcessing();
        } catch (IllegalArgumentException e) {
            Log.w(TAG, e.getMessage());
            return false;
        }
    }

    private List<Peripheral> sortedFoundPeripherals() {
        List<Peripheral> found = new ArrayList<>(foundPeripherals.values());
        // Sorted by Peripheral's own ordering; both the sampler and the final result use this
        // order.
        Collections.sort(found);
        return found;
    }

    // Each run gives the sorted sightings to the algorithm. A chosen tracker ends the search with
    // ONE_DEVICE; otherwise an update goes out and the run posts itself again, so removeCallbacks
    // in stopScan cancels the chain.
    private final Runnable searchSampler = new Runnable() {
        @Override
        public void run() {
            // A run left over after stopScan or scanFor has no callback and stops here.
            if (pairingCallback == null) {
                return;
            }
            List<Peripheral> found = sortedFoundPeripherals();
            Peripheral chosen = searchAlgorithm.addSample(found);
            if (chosen != null) {
                finishSearch(Collections.singletonList(chosen), PairingCallback.SearchResult.ONE_DEVICE);
                return;
            }
            pairingCallback.onSearchUpdate(found, searchAlgorithm.getResult());
            handler.postDelayed(this, searchParams.getSampleIntervalMs());
        }
    };

    /**
     * At the time limit, a tracker that is closest but has not yet held out for sustainMs is
     * still the one reported.
     */
    private final Runnable searchTimeout = new Runnable() {
        @Override
        public void run() {
            if (pairingCallback == null) {
                return;
            }
            // When the result is ONE_DEVICE only the current tracker is reported; for any other
            // result the whole sorted list goes out with that result.
            PairingCallback.SearchResult result = searchAlgorithm.getResult();
            finishSearch(result == PairingCallback.SearchResult.ONE_DEVICE
                            ? Collections.singletonList(searchAlgorithm.getCurTracker())
                            : sortedFoundPeripherals(),
                    result);
        }
    };

    private void finishSearch(List<Peripheral> peripherals, PairingCallback.SearchResult result) {
        // The callback is taken before stopScan clears the field, and the scan has stopped before
        // the callback runs.
        PairingCallback callback = pairingCallback;
        stopScan();
        callback.onSearchComplete(peripherals, result);
    }

    // ---- LINK ----

    /**
     * Connects to the tracker. One whose address is not known yet is scanned for first.
     */
    public void connect(Peripheral peripheral, User user) {
        // reconnect is turned on first, so that linkLost and connectFailed may bring this tracker
        // back later.
        peripheral.setUser(user);
        peripheral.setReconnect(true);
        if (peripheral.getAddress() == null) {
            // Nothing here connects after the scan: the delegate gets onFoundTargetDevice with an
            // instance that has the address and has to call connect again with it.
            scanFor(peripheral.getDeviceId());
            return;
        }
        // A set gatt means an attempt or a link already exists, so a second call does nothing.
        if (peripheral.getGatt() != null) {
            return;
        }
        BluetoothDevice device = adapter.getRemoteDevice(peripheral.getAddress());
        // The start time is reset to -1 when the link becomes ready or is lost.
        peripheral.setConnectionStartedTime(System.currentTimeMillis());
        if (listener != null) {
            listener.onConnecting(peripheral);
        }
        // autoConnect false asks for a direct connection instead of a background one, and
        // TRANSPORT_LE keeps a dual-mode device on LE.
        peripheral.setGatt(device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE));
    }

    /**
     * Drops the link and keeps it down.
     */
    public void disconnect(Peripheral peripheral) {
        // reconnect is cleared first, so that the delayed reconnect tasks in linkLost and
        // connectFailed find it false and do nothing.
        peripheral.setReconnect(false);
        BluetoothGatt gatt = peripheral.getGatt();
        if (gatt == null) {
            return;
        }
        if (peripheral.isBluetoothConnected()) {
            // The link is handled as lost when the disconnection is reported.
            gatt.disconnect();
        } else {
            // An attempt that never connected is closed here and the gatt dropped at once;
            // linkLost does not run for it, so no onDisconnect goes out.
            gatt.close();
            peripheral.setGatt(null);
        }
    }

    public void disconnectAndReconnect(final Peripheral peripheral) {
        disconnect(peripheral);
        // If the old link is still set when connect runs, connect only turns reconnect back on and
        // returns, and linkLost's delayed reconnect then brings the link back.
        handler.post(() -> connect(peripheral, peripheral.getUser()));
    }

    // Uses the same lock as getPeripheralInstance and returns the instance now held for the gatt's
    // address.
    private Peripheral peripheralFor(BluetoothGatt gatt) {
        synchronized (this) {
            return peripheralsByAddress.get(gatt.getDevice().getAddress());
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            handler.post(() -> onLinkStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            handler.post(() -> onServicesFound(gatt, status));
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            handler.post(() -> {
                Peripheral peripheral = peripheralFor(gatt);
                // Comparing gatt objects drops callbacks that belong to an older link of the same
                // address.
                if (peripheral != null && peripheral.getGatt() == gatt) {
                    enableNextNotification(peripheral);
                }
            });
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The value is read now, on the callback's thread, because a later callback can set a
            // new value on the same characteristic object before the posted task runs.
            final byte[] value = characteristic.getValue();
            handler.post(() -> onDeviceIdRead(gatt, value));
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            handler.post(() -> {
                Peripheral peripheral = peripheralFor(gatt);
                if (peripheral != null) {
                    // Completing a write frees the address, which lets the next queued packet go
                    // out.
                    writing.remove(peripheral.getAddress());
                    writeNextPacket(peripheral);
                }
            });
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            final byte[] value = characteristic.getValue();
            handler.post(() -> onNotification(gatt, characteristic, value));
        }
    };

    private void onLinkStateChange(BluetoothGatt gatt, int status, int newState) {
        Peripheral peripheral = peripheralFor(gatt);
        // A gatt that is no longer the tracker's current one is closed on any state change.
        if (peripheral == null || peripheral.getGatt() != gatt) {
            // A link this manager no longer follows.
            gatt.close();
            return;
        }
        // bluetoothConnected marks the GATT link only; isConnected becomes true later, in
        // linkReady, after notifications and the id check.
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            peripheral.setBluetoothConnected(true);
            gatt.discoverServices();
        } else if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
            Log.i(TAG, peripheral + "link down, status " + status);
            linkLost(peripheral, true);
        }
    }

    // The first known service that has all its expected TX and RX characteristics is used. A
    // service short of them refreshes the cache and ends the loop, which leads to a disconnect:
    // with 3 expected and only TX and one RX found, 2 < 3 causes a refresh, and because
    // isConnected is still false, linkLost counts the attempt as a failed connection.
    private void onServicesFound(BluetoothGatt gatt, int status) {
        Peripheral peripheral = peripheralFor(gatt);
        if (peripheral == null || peripheral.getGatt() != gatt) {
            return;
        }
        if (status == BluetoothGatt.GATT_SUCCESS) {
            for (BluetoothGattService service : gatt.getServices()) {
                BriratecGattService type = BriratecGattService.getBriratecGattServiceFromUuid(service.getUuid().toString());
                if (type == null) {
                    continue;
                }
                Map<BriratecGattCharacteristic, BluetoothGattCharacteristic> characteristics = new EnumMap<>(BriratecGattCharacteristic.class);
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    BriratecGattCharacteristic known = type.getCharacteristicFromUuid(characteristic.getUuid().toString());
                    if (known != null) {
                        characteristics.put(known, characteristic);
                    }
                }
                // links counts only TX and RX characteristics; the debug and DEVICE_ID
                // characteristics do not add to it.
                int links = 0;
                for (BriratecGattCharacteristic tx : type.getTxCharacteristics()) {
                    if (characteristics.containsKey(tx)) links++;
                }
                for (BriratecGattCharacteristic rx : type.getRxCharacteristics()) {
                    if (characteristics.containsKey(rx)) links++;
                }
                if (links < type.getExpectedCharacteristicCount()) {
                    // A stale services cache can hide characteristics; refreshed, the next
                    // connection discovers them again.
                    Log.w(TAG, peripheral + "has " + links + " of " + type.getExpectedCharacteristicCount() + " characteristics");
                    peripheral.refreshDeviceServicesCache(gatt);
                    break;
                }
                peripheral.setBriratecGattService(type);
                peripheral.setCharacteristicMap(characteristics);

                Deque<BluetoothGattDescriptor> descriptors = new ArrayDeque<>();
                List<BriratecGattCharacteristic> notifying = new ArrayList<>();
                // Notifications are enabled for every RX characteristic and the debug
                // characteristic; one without a client configuration descriptor is only enabled
                // locally, and nothing is written to the tracker for it.
                Collections.addAll(notifying, type.getRxCharacteristics());
                notifying.add(type.getDbCharacteristic());
                for (BriratecGattCharacteristic rx : notifying) {
                    BluetoothGattCharacteristic characteristic = characteristics.get(rx);
                    if (characteristic == null) {
                        continue;
                    }
                    gatt.setCharacteristicNotification(characteristic, true);
                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                            UUID.fromString(BriratecGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
                    if (descriptor != null) {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        descriptors.add(descriptor);
                    }
                }
                // The queue is stored before the first write, so that onDescriptorWrite finds it
                // and writes the next one.
                pendingDescriptors.put(peripheral.getAddress(), descriptors);
                enableNextNotification(peripheral);
                return;
            }
        }
        Log.w(TAG, peripheral + "offers no tracker service");
        gatt.disconnect();
    }

    /**
     * Descriptors are written one at a time; after the last, the tracker's id is read if it has
     * a DEVICE_ID characteristic.
     */
    private void enableNextNotification(Peripheral peripheral) {
        // The platform carries one GATT operation at a time, so each descriptor write starts only
        // from the previous write's callback.
        Deque<BluetoothGattDescriptor> descriptors = pendingDescriptors.get(peripheral.getAddress());
        if (descriptors != null && !descriptors.isEmpty()) {
            peripheral.getGatt().writeDescriptor(descriptors.poll());
            return;
        }
        pendingDescriptors.remove(peripheral.getAddress());
        if (peripheral.containsCharacteristicMapKey(BriratecGattCharacteristic.DEVICE_ID)) {
            peripheral.getGatt().readCharacteristic(peripheral.getCharacteristic(BriratecGattCharacteristic.DEVICE_ID));
        } else {
            linkReady(peripheral);
        }
    }

    private void onDeviceIdRead(BluetoothGatt gatt, byte[] value) {
        Peripheral peripheral = peripheralFor(gatt);
        if (peripheral == null || peripheral.getGatt() != gatt) {
            return;
        }
        // getReadableId may return null, and a null or unreadable value ends the link.
        String deviceId = value == null ? null : advertisingManager.getReadableId(value);
        if (deviceId == null) {
            Log.w(TAG, peripheral + "gave no readable id");
            gatt.disconnect();
            return;
        }
        // An instance found by the pairing search has no id yet; it takes this one, and
        // getPeripheralInstance, finding it by address, also files it under the id.
        if (peripheral.getDeviceId() == null) {
            peripheral.setDeviceId(deviceId);
            getPeripheralInstance(deviceId, peripheral.getAddress());
        } else if (!peripheral.getDeviceId().equalsIgnoreCase(deviceId)) {
            // Another tracker whose advertised code matches the one looked for.
            Log.w(TAG, peripheral + "is " + deviceId);
            gatt.disconnect();
            return;
        }
        linkReady(peripheral);
    }

    private void linkReady(Peripheral peripheral) {
        // Tracked status is read before track, so the native peripheral is created only on the
        // first link, and a reconnect reuses it.
        boolean known = peripheralMap.isTracked(peripheral);
        int trackingNum = peripheralMap.track(peripheral);
        if (!known) {
            PeripheralManagerWrapper.createPeripheral(trackingNum);
        }
        peripheral.setConnected(true);
        peripheral.setConnectionStartedTime(-1);
        connectFailures = 0;
        // The packet size given to the native side is the default ATT payload of 20 bytes.
        PeripheralManagerWrapper.didConnect(trackingNum, MAX_PACKET_SIZE);
        if (listener != null) {
            listener.onConnect(peripheral);
        }
    }

    /**
     * A link that came up is reported through onDisconnect and, unless disconnect() asked for
     * it, brought back after a while; one that never came up is a failed connection.
     */
    private void linkLost(final Peripheral peripheral, boolean mayReconnect) {
        // wasConnected is read before the flags are cleared, because it decides between
        // onDisconnect with a delayed reconnect and a counted connection failure.
        boolean wasConnected = peripheral.isConnected();
        BluetoothGatt gatt = peripheral.getGatt();
        if (gatt != null) {
            gatt.close();
            peripheral.setGatt(null);
        }
        peripheral.setBluetoothConnected(false);
        peripheral.setConnected(false);
        peripheral.setConnectionStartedTime(-1);
        // Queued packets, an in-flight write and pending descriptors belong to the closed gatt, so
        // they are discarded.
        packetQueues.remove(peripheral.getAddress());
        writing.remove(peripheral.getAddress());
        pendingDescriptors.remove(peripheral.getAddress());

        int trackingNum = trackingNum(peripheral);
        if (wasConnected && trackingNum != PeripheralMap.NOT_TRACKED) {
            // The native side only hears of a disconnect for a tracker that reached linkReady and
            // still has a tracking number.
            PeripheralManagerWrapper.didDisconnect(trackingNum);
        }
        // A sync cut off by the lost link is reported as FAILED, before onDisconnect.
        if (peripheral.isSyncing()) {
            peripheral.setSyncing(false);
            if (listener != null) {
                listener.onSyncCompleted(peripheral, SyncResult.FAILED);
            }
        }
        if (wasConnected) {
            if (listener != null) {
                listener.onDisconnect(peripheral);
            }
            if (mayReconnect) {
                handler.postDelayed(() -> {
                    // The task does nothing if disconnect() turned reconnect off, or if a new
                    // connect has already set a gatt.
                    if (peripheral.getReconnect() && peripheral.getGatt() == null) {
                        connect(peripheral, peripheral.getUser());
                    }
                }, RECONNECT_DELAY_MS);
            }
        } else if (mayReconnect) {
            connectFailed(peripheral);
        }
    }

    /**
     * The delegate answers onConnectFail with true to give up on the tracker.
     */
    private void connectFailed(final Peripheral peripheral) {
        connectFailures++;
        // The delegate is asked every time, even on the failure that reaches the limit; no
        // delegate counts as giving up.
        boolean giveUp = listener == null || listener.onConnectFail(peripheral);
        // For example, the third failure in a row zeroes the count and asks for a Bluetooth
        // restart, and schedules no retry even when the delegate wants one.
        if (connectFailures >= MAX_CONNECT_FAILURES) {
            connectFailures = 0;
            if (listener != null) {
                listener.onPromptBluetoothRestart();
            }
        } else if (!giveUp && peripheral.getReconnect()) {
            handler.postDelayed(() -> {
                if (peripheral.getReconnect() && peripheral.getGatt() == null) {
                    connect(peripheral, peripheral.getUser());
                }
            }, RECONNECT_DELAY_MS);
        }
    }

    /**
     * Called by the native SDK, on its own thread, with a packet for the tracker. Packets go out
     * one write at a time, in order.
     */
    void queuePacket(final int deviceID, final byte[] packet) {
        // Posted so that the queue is changed on the handler's thread. A packet is dropped while
        // the tracker is not connected, which includes the time before linkReady.
        handler.post(() -> {
            Peripheral peripheral = peripheralMap.getPeripheral(deviceID);
            if (peripheral == null || peripheral.getGatt() == null || !peripheral.isConnected()) {
                Log.w(TAG, "Dropping packet for tracker " + deviceID + ", not connected");
                return;
            }
            Deque<byte[]> queue = packetQueues.get(peripheral.getAddress());
            if (queue == null) {
                queue = new ArrayDeque<>();
                packetQueues.put(peripheral.getAddress(), queue);
            }
            queue.add(packet);
            writeNextPacket(peripheral);
        });
    }

    // At most one write per address is in flight; the write callback calls this again for the next
    // packet.
    private void writeNextPacket(Peripheral peripheral) {
        Deque<byte[]> queue = packetQueues.get(peripheral.getAddress());
        if (writing.contains(peripheral.getAddress()) || queue == null || queue.isEmpty()
                || peripheral.getGatt() == null) {
            return;
        }
        // Packets always go to the first TX characteristic of the tracker's service.
        BluetoothGattCharacteristic tx = peripheral.getCharacteristic(
                peripheral.getBriratecGattService().getTxCharacteristics()[0]);
        tx.setValue(queue.poll());
        writing.add(peripheral.getAddress());
        if (!peripheral.getGatt().writeCharacteristic(tx)) {
            writing.remove(peripheral.getAddress());
            Log.e(TAG, peripheral + "refused a packet");
        }
    }

    /**
     * Packets from the RX characteristics go to the native SDK; the debug characteristic only
     * logs.
     */
    private void onNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        // Notifications are taken only after linkReady. The characteristic is recognised by its
        // UUID within the tracker's service; the debug characteristic is logged as hex, and an
        // unknown UUID is ignored.
        Peripheral peripheral = peripheralFor(gatt);
        if (peripheral == null || !peripheral.isConnected() || value == null) {
            return;
        }
        BriratecGattService service = peripheral.getBriratecGattService();
        BriratecGattCharacteristic known = service.getCharacteristicFromUuid(characteristic.getUuid().toString());
        if (known == service.getDbCharacteristic()) {
            Log.d(TAG, peripheral + "debug: " + AdvertisingManager.bytesToHex(value));
        } else if (known != null) {
            // The tracking number comes from the address, as for every other call into the native
            // side.
            PeripheralManagerWrapper.receivedPacket(trackingNum(peripheral), value, value.length);
        }
    }

    // ---- BLUETOOTH POWER ----

    public void enableBluetooth() {
        adapter.enable();
    }

    public void disableBluetooth() {
        adapter.disable();
    }

    /**
     * Bluetooth is off: scans have ended, and a pairing search is told so.
     */
    public void notifyBluetoothOff(Peripheral peripheral) {
        // The scan is not stopped on the adapter, which is already off, and no onStopScan goes
        // out; a pairing search gets what it found so far with BLUETOOTH_DISABLED.
        PairingCallback callback = pairingCallback;
        handler.removeCallbacks(searchSampler);
        handler.removeCallbacks(searchTimeout);
        pairingCallback = null;
        scanTarget = null;
        searching = false;
        if (callback != null) {
            callback.onSearchComplete(sortedFoundPeripherals(), PairingCallback.SearchResult.BLUETOOTH_DISABLED);
        }
        onDeviceDisconnected(peripheral);
    }

    /**
     * The link is gone with the adapter; the caller reconnects once Bluetooth is back.
     */
    public void onDeviceDisconnected(Peripheral peripheral) {
        // Does something only when a gatt or link is left, and passes false so that nothing is
        // retried and no failure is counted.
        if (peripheral.getGatt() != null || peripheral.isConnected()) {
            linkLost(peripheral, false);
        }
    }

    /**
     * After Bluetooth restarts, the adapter is fetched again and every link starts over.
     */
    public void reinitialize(Context context) {
        // Both context and adapter are taken again, since the old adapter object belongs to the
        // Bluetooth session that ended.
        this.context = context.getApplicationContext();
        this.adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        searching = false;
        // Only trackers held by PeripheralMap are cleaned up here; an attempt that was never
        // tracked keeps its gatt.
        for (Peripheral peripheral : peripheralMap.getPeripherals()) {
            onDeviceDisconnected(peripheral);
        }
    }

    /**
     * As reinitialize(Context), keeping the tracker to be connected again.
     */
    public void reinitialize(Context context, Peripheral peripheral) {
        reinitialize(context);
        // reconnect is set after the cleanup, so that a later connect for this tracker is retried
        // when it fails.
        peripheral.setReconnect(true);
    }

    /**
     * The Bluetooth restart the user was asked for is done, so failures count from zero again.
     */
    public void onBluetoothRestart() {
        Log.i(TAG, "Bluetooth restarted");
        connectFailures = 0;
    }

    /**
     * Ends every scan and link and lets the native SDK drop its trackers.
     */
    public void stop() {
        // Each tracker is disconnected before it is untracked, and its native peripheral and
        // pending user files are dropped with its tracking number.
        stopScan();
        for (Peripheral peripheral : peripheralMap.getPeripherals()) {
            disconnect(peripheral);
            int trackingNum = peripheralMap.untrack(peripheral);
            if (trackingNum != PeripheralMap.NOT_TRACKED) {
                PeripheralManagerWrapper.removePeripheral(trackingNum);
                pendingUserFiles.remove(trackingNum);
            }
        }
    }

    // ---- REGISTRATION ----

    /**
     * Registers the connected tracker to the user. The native SDK answers with the tracker's
     * auth string (authDeviceWithServer), the server registers it, and onRegistrationComplete
     * reports the result.
     */
    public void beginRegistration(Peripheral peripheral, User user) {
        // The pairing user marks the tracker as registering; registrationComplete clears it, and
        // authDeviceWithServer ignores trackers without one.
        peripheral.setUser(user);
        bleRest.setPairingUser(peripheral, user);
        int trackingNum = trackingNum(peripheral);
        if (trackingNum == PeripheralMap.NOT_TRACKED || !peripheral.isConnected()) {
            registrationComplete(peripheral, PairResult.NO_DEVICE_FOUND);
            return;
        }
        // Any result other than SUCCESS ends the registration at once; SUCCESS means waiting for
        // the native side to call authDeviceWithServer.
        PairResult result = PairResult.fromInt(PeripheralManagerWrapper.beginRegistration(trackingNum));
        if (result != PairResult.SUCCESS) {
            registrationComplete(peripheral, result);
        }
    }

    // deviceID is the tracking number. The ResultReceiver is bound to the handler, so the server's
    // answer is handled on the handler's thread.
    void authDeviceWithServer(final int deviceID, String deviceAuthString) {
        final Peripheral peripheral = peripheralMap.getPeripheral(deviceID);
        if (peripheral == null || bleRest.getPairingUser(peripheral) == null) {
            Log.e(TAG, "Registration info for tracker " + deviceID + " that is not registering");
            return;
        }
        if (!bleRest.isNetworkAvailable(context)) {
            registrationComplete(peripheral, PairResult.INTERNET_DISABLED);
            return;
        }
        boolean sent = bleRest.authTracker(context, peripheral, deviceAuthString, new ResultReceiver(handler) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // 200, 201 and 204 carry on with the cumulative activity request; 0 means no
                // response came, 400 and 406 a token failure, 401 and 403 an auth error, 409 a
                // tracker already registered, and any other code a network error.
                switch (resultCode) {
                    case 200:
                    case 201:
                    case 204:
                        getCumulativeAndFinish(deviceID, peripheral, BaseRestService.getResponseStringFromBundle(resultData));
                        break;
                    case 0:
                        registrationComplete(peripheral, PairResult.INTERNET_DISABLED);
                        break;
                    case 400:
                    case 406:
                        registrationComplete(peripheral, PairResult.TOKEN_FAIL);
                        break;
                    case 401:
                    case 403:
                        registrationComplete(peripheral, PairResult.AUTH_ERROR);
                        break;
                    case 409:
                        registrationComplete(peripheral, PairResult.ALREADY_AUTHORIZED);
                        break;
                    default:
                        registrationComplete(peripheral, PairResult.NETWORK_ERROR);
                        break;
                }
            }
        });
        // A request that could not be sent is reported as a token failure.
        if (!sent) {
            registrationComplete(peripheral, PairResult.TOKEN_FAIL);
        }
    }

    /**
     * The server's latest cumulative activity, when it is today's, lets the tracker carry on the
     * day's totals. Without it the tracker starts from its own.
     */
    private void getCumulativeAndFinish(final int deviceID, final Peripheral peripheral, final String registrationString) {
        // Any failure here, whether a non-200 answer, bad JSON or another day's data, still
        // finishes the registration, with no activity to carry over.
        bleRest.getUserCumulative(context, bleRest.getPairingUser(peripheral), new ResultReceiver(handler) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                BriratecActivityData latest = null;
                String body = BaseRestService.getResponseStringFromBundle(resultData);
                if (resultCode == 200 && body != null) {
                    try {
                        JSONObject day = new JSONObject(body);
                        // "%tF" formats the current time in the default time zone as
                        // year-month-day, which must equal the server's activityDate string
                        // exactly.
                        if (String.format(Locale.US, "%tF", System.currentTimeMillis()).equals(day.optString("activityDate"))) {
                            latest = new BriratecActivityData(day);
                        }
                    } catch (JSONException e) {
                        Log.w(TAG, "No cumulative activity in " + body);
                    }
                }
                finishRegistration(deviceID, peripheral, registrationString, latest);
            }
        });
    }

    private void finishRegistration(int deviceID, Peripheral peripheral, String registrationString, BriratecActivityData latest) {
        User user = bleRest.getPairingUser(peripheral);
        // Registration ends silently if it was completed meanwhile, or if the tracking number now
        // belongs to another instance.
        if (user == null || peripheralMap.getPeripheral(deviceID) != peripheral) {
            Log.e(TAG, peripheral + "stopped registering");
            return;
        }
        PairResult result = PairResult.fromInt(
                PeripheralManagerWrapper.finishRegistration(deviceID, registrationString, null, latest));
        // Only a successful registration tells the user of the new tracker and asks the server for
        // its serial information.
        if (result == PairResult.SUCCESS) {
            user.onTrackerChanged(context, peripheral);
            bleRest.getSerialInfo(context, user, peripheral, null);
        }
        registrationComplete(peripheral, result);
    }

    private void registrationComplete(Peripheral peripheral, PairResult result) {
        Log.i(TAG, peripheral + "registration: " + result);
        // Clearing the pairing user makes late server answers for this tracker find no
        // registration and stop.
        bleRest.setPairingUser(peripheral, null);
        if (listener != null) {
            listener.onRegistrationComplete(peripheral, result);
        }
    }

    // ---- DATA ----

    /**
     * Reads the tracker's activity, cumulative data and files. onSyncCompleted reports the end.
     */
    public void syncData(Peripheral peripheral) {
        int trackingNum = trackingNum(peripheral);
        if (trackingNum == PeripheralMap.NOT_TRACKED || !peripheral.isConnected()) {
            if (listener != null) {
                listener.onSyncCompleted(peripheral, SyncResult.FAILED);
            }
            return;
        }
        // A sync already running is left alone, and no callback goes out for the second call.
        if (peripheral.isSyncing()) {
            return;
        }
        // With no new data, syncing is set and an idle status at 100 is fed through
        // operationStatusChanged, so the delegate gets onOperationStatusChanged and then
        // onSyncCompleted with SUCCESS, just as after a real sync.
        if (!PeripheralManagerWrapper.checkForNewData(trackingNum)) {
            peripheral.setSyncing(true);
            operationStatusChanged(trackingNum,
                    new BriratecOperationStatus(BriratecOperationStatus.BriratecOperationType.BRIRATEC_OPERATION_IDLE, 100));
            return;
        }
        peripheral.setSyncing(true);
        // A download the native side refuses ends the sync at once as FAILED; one it accepts ends
        // when the tracker reports idle.
        if (BriratecErrorCode.fromInt(PeripheralManagerWrapper.downloadAll(trackingNum)) != BriratecErrorCode.BRIRATEC_OK) {
            peripheral.setSyncing(false);
            if (listener != null) {
                listener.onSyncCompleted(peripheral, SyncResult.FAILED);
            }
        }
    }

    public void deleteCumulativeActivityDataList(Peripheral peripheral, BriratecDateTime[] startTimes) {
        int trackingNum = trackingNum(peripheral);
        if (trackingNum != PeripheralMap.NOT_TRACKED) {
            // The native side is given the array together with its length.
            PeripheralManagerWrapper.deleteActivityDataList(trackingNum, startTimes, startTimes.length);
        }
    }

    public void deleteBriratecFile(Peripheral peripheral, BriratecFile file) {
        int trackingNum = trackingNum(peripheral);
        if (trackingNum != PeripheralMap.NOT_TRACKED) {
            PeripheralManagerWrapper.deleteBriratecFile(trackingNum, file);
        }
    }

    /**
     * The file stays on the tracker, so the data still needs a sync.
     */
    public void offloadFileFailed(Peripheral peripheral) {
        // OFFLOAD_FAILED goes out without touching the syncing flag.
        if (listener != null) {
            listener.onSyncCompleted(peripheral, SyncResult.OFFLOAD_FAILED);
        }
    }

    void setFileOffloadWhitelist(Peripheral peripheral, String[] fileNames) {
        int trackingNum = trackingNum(peripheral);
        if (trackingNum != PeripheralMap.NOT_TRACKED) {
            PeripheralManagerWrapper.setFileOffloadWhitelist(trackingNum, fileNames, fileNames.length);
        }
    }

    void failedToRetrieveWhitelist(Peripheral peripheral) {
        Log.w(TAG, peripheral + "keeps its file offload whitelist");
    }

    BriratecErrorCode setUserFile(Peripheral peripheral, String fileName, byte[] fileData) {
        int trackingNum = trackingNum(peripheral);
        if (trackingNum == PeripheralMap.NOT_TRACKED) {
            return BriratecErrorCode.BRIRATEC_NOT_CONNECTED;
        }
        // A file the native side accepts is recorded as pending, so that its confirmation is not
        // taken for an alarm table in userFileStatusUpdated.
        BriratecErrorCode result = BriratecErrorCode.fromInt(
                PeripheralManagerWrapper.setUserFile(trackingNum, fileName, fileData, fileData.length));
        if (result == BriratecErrorCode.BRIRATEC_OK) {
            Set<String> pending = pendingUserFiles.get(trackingNum);
            if (pending == null) {
                pending = new HashSet<>();
                pendingUserFiles.put(trackingNum, pending);
            }
            pending.add(fileName);
        }
        return result;
    }

    // ---- SETTINGS ----

    /**
     * Sends the user's id, profile, milestones and goal to the tracker.
     */
    public void updateUser(Peripheral peripheral, User user) {
        // The user is stored even when the tracker has no tracking number, so that a later connect
        // or registration uses it.
        peripheral.setUser(user);
        int trackingNum = trackingNum(peripheral);
        if (trackingNum == PeripheralMap.NOT_TRACKED) {
            return;
        }
        // The user and profile go first, then every milestone, then the goal of the preferred type
        // if the user has one.
        PeripheralManagerWrapper.updateUser(trackingNum, user.getBriratecUserId(), user.getProfile());
        BriratecMilestoneGroup milestones = user.getMilestones();
        BriratecActivityGoal[] goals = milestones.toArray();
        PeripheralManagerWrapper.setMilestones(trackingNum, goals, goals.length);
        BriratecActivityGoal goal = milestones.getGoal(BriratecActivityGoal.PREFERRED_TYPE);
        if (goal != null) {
            PeripheralManagerWrapper.setActivityGoal(trackingNum, goal);
        }
    }

    /**
     * The tracker confirms the alarms later through onSaveAlarms.
     */
    public BriratecErrorCode setAlarms(Peripheral peripheral, BriratecAlarm[] alarms, int snoozeCycles,
                                       int vibrations, int vibrationSeconds) {
        // The native call takes vibrations before snoozeCycles, the reverse of this method's
        // parameters, and 0 for the screen.
        int trackingNum = trackingNum(peripheral);
        if (trackingNum == PeripheralMap.NOT_TRACKED) {
            return BriratecErrorCode.BRIRATEC_NOT_CONNECTED;
        }
        // No screen of the tracker is tied to these alarms.
        return BriratecErrorCode.fromInt(PeripheralManagerWrapper.setVibratingAlarms(
                trackingNum, alarms, 0, vibrations, snoozeCycles, vibrationSeconds));
    }

    public void addNotification(Peripheral peripheral, int id, NotificationType type, String text, String title) {
        addNotification(peripheral, id, type, text, title, null, null);
    }

    /**
     * The tracker shows the notification from start to end; a null start shows it now.
     */
    public void addNotification(Peripheral peripheral, int id, NotificationType type, String text, String title,
                                BriratecDateTime start, BriratecDateTime end) {
        int trackingNum = trackingNum(peripheral);
        if (trackingNum == PeripheralMap.NOT_TRACKED) {
            Log.w(TAG, "Notification " + id + " dropped, tracker not connected");
            return;
        }
        // The type is sent as its ordinal, and null start and end are passed on unchanged.
        PeripheralManagerWrapper.addNotification(trackingNum, id, type.ordinal(), text, title, start, end);
    }

    /**
     * The answers are offered in order, separated by "|".
     */
    public void addSurvey(Peripheral peripheral, int id, String text, String[] answers,
                          BriratecDateTime start, BriratecDateTime end) {
        int trackingNum = trackingNum(peripheral);
        if (trackingNum == PeripheralMap.NOT_TRACKED) {
            Log.w(TAG, "Survey " + id + " dropped, tracker not connected");
            return;
        }
        // For example answers {"Yes", "No"} are sent as "Yes|No", in front of the question text.
        PeripheralManagerWrapper.addSurvey(trackingNum, id, TextUtils.join("|", answers), text, start, end);
    }

    public void setInteractiveMode(Peripheral peripheral, boolean interactive) {
        int trackingNum = trackingNum(peripheral);
        if (trackingNum == PeripheralMap.NOT_TRACKED) {
            return;
        }
        if (interactive) {
            PeripheralManagerWrapper.enableInteractiveMode(trackingNum);
        } else {
            PeripheralManagerWrapper.disableInteractiveMode(trackingNum);
        }
    }

    public void setCustomActivity(Peripheral peripheral, int activityValue, int progress) {
        int trackingNum = trackingNum(peripheral);
        if (trackingNum != PeripheralMap.NOT_TRACKED) {
            PeripheralManagerWrapper.setCustomActivity(trackingNum, activityValue, progress);
        }
    }

    /**
     * The tracker asks back whether music plays (isMusicPlaying).
     */
    public void musicPlayingStateChanged(Peripheral peripheral) {
        int trackingNum = trackingNum(peripheral);
        if (trackingNum != PeripheralMap.NOT_TRACKED) {
            PeripheralManagerWrapper.musicPlayingStateChanged(trackingNum);
        }
    }

    public void enableSleepTrackingMode(Peripheral peripheral) {
        int trackingNum = trackingNum(peripheral);
        if (trackingNum != PeripheralMap.NOT_TRACKED) {
            PeripheralManagerWrapper.enableSleepTrackingMode(trackingNum);
        }
    }

    public void disableSleepTrackingMode(Peripheral peripheral) {
        int trackingNum = trackingNum(peripheral);
        if (trackingNum != PeripheralMap.NOT_TRACKED) {
            PeripheralManagerWrapper.disableSleepTrackingMode(trackingNum);
        }
    }

    /**
     * The tracker forgets its user and restarts, which drops the link.
     */
    public void reset(Peripheral peripheral) {
        int trackingNum = trackingNum(peripheral);
        if (trackingNum == PeripheralMap.NOT_TRACKED) {
            return;
        }
        // The message log is flushed before the user is removed, since the reset drops the link.
        PeripheralManagerWrapper.flushMessageLog(trackingNum);
        PeripheralManagerWrapper.removeUser(trackingNum);
    }

    // ---- FIRMWARE ----

    /**
     * Asks the server for newer firmware; onUpdateAvailable reports what it found.
     */
    public void checkForUpdate(Peripheral peripheral) {
        // The result reaches the delegate given here; this manager is passed along too.
        bleRest.updateFirmwareFile(context, listener, peripheral, this);
    }

    public boolean hasUpdateAvailable(Peripheral peripheral) {
        // Set by the firmware check and cleared once an update completes.
        return peripheral.hasUpdate;
    }

    /**
     * Installs the firmware checkForUpdate stored. Progress comes through onUpdateProgress and
     * the end through onUpdateComplete, as does a refusal to start.
     */
    public void runUpdate(Peripheral peripheral) {
        // A tracker that is not connected is refused with INTERNAL_ERROR; an update already
        // running makes a second call do nothing.
        int trackingNum = trackingNum(peripheral);
        if (trackingNum == PeripheralMap.NOT_TRACKED || !peripheral.isConnected()) {
            if (listener != null) {
                listener.onUpdateComplete(peripheral, UpdateResult.INTERNAL_ERROR);
            }
            return;
        }
        if (peripheral.isUpdating()) {
            return;
        }
        // The file is the one checkForUpdate stored under this tracker's update file name in the
        // files directory.
        File file = new File(context.getFilesDir(), FirmwareUpdateUtil.getUpdateFilename(peripheral));
        UpdateResult result = UpdateResult.fromInt(
                PeripheralManagerWrapper.runUpdateWithFileName(trackingNum, file.getAbsolutePath(), true));
        // SUCCESS only means the update started; updating stays true until OTAUpdateCompleted or
        // updateFailed.
        if (result == UpdateResult.SUCCESS) {
            peripheral.updating = true;
        } else if (listener != null) {
            listener.onUpdateComplete(peripheral, result);
        }
    }

    String getFirmwareVersion(Peripheral peripheral) {
        int trackingNum = trackingNum(peripheral);
        return trackingNum == PeripheralMap.NOT_TRACKED ? null : PeripheralManagerWrapper.getFirmwareVersion(trackingNum);
    }

    String getFontVersion(Peripheral peripheral) {
        int trackingNum = trackingNum(peripheral);
        return trackingNum == PeripheralMap.NOT_TRACKED ? null : PeripheralManagerWrapper.getFontVersion(trackingNum);
    }

    String getCypressVersion(Peripheral peripheral) {
        int trackingNum = trackingNum(peripheral);
        return trackingNum == PeripheralMap.NOT_TRACKED ? null : PeripheralManagerWrapper.getCypressVersion(trackingNum);
    }

    // ---- STATE ----

    /**
     * -1 for a tracker that is not tracked.
     */
    public int getBattery(Peripheral peripheral) {
        // The battery figure is asked from the native side on each call.
        int trackingNum = trackingNum(peripheral);
        return trackingNum == PeripheralMap.NOT_TRACKED ? -1 : PeripheralManagerWrapper.getBattery(trackingNum);
    }

    public SleepTrackingState getSleepTrackingState(Peripheral peripheral) {
        int trackingNum = trackingNum(peripheral);
        return trackingNum == PeripheralMap.NOT_TRACKED
                ? SleepTrackingState.BRIRATEC_SLEEP_TRACKING_UNKNOWN
                : SleepTrackingState.fromInt(PeripheralManagerWrapper.getSleepTrackingState(trackingNum));
    }

    public BriratecOperationStatus getOperationStatus(Peripheral peripheral) {
        return peripheral.getLastOperationStatus();
    }

    /**
     * Null for a tracker that is not tracked or a vendor id no vendor has.
     */
    public BriratecVendor getVendorID(Peripheral peripheral) {
        int trackingNum = trackingNum(peripheral);
        // BriratecVendor.fromId maps the native number, and a number with no vendor gives null.
        return trackingNum == PeripheralMap.NOT_TRACKED ? null : BriratecVendor.fromId(PeripheralManagerWrapper.getVendorID(trackingNum));
    }

    public BriratecManufacturer getManufacturerID(Peripheral peripheral) {
        int trackingNum = trackingNum(peripheral);
        return trackingNum == PeripheralMap.NOT_TRACKED ? null : BriratecManufacturer.fromId(PeripheralManagerWrapper.getManufacturerID(trackingNum));
    }

    // ---- CALLBACKS FROM THE NATIVE SDK, through PeripheralManagerWrapper ----

    void updateDeviceInfo(int deviceID, DeviceInfo info) {
        // Callbacks from the native side give the tracking number, so each one looks the tracker
        // up in PeripheralMap first and ignores numbers it does not hold.
        Peripheral peripheral = peripheralMap.getPeripheral(deviceID);
        if (peripheral == null) {
            return;
        }
        peripheral.setDeviceInfo(info);
        if (listener != null) {
            listener.onDeviceInfoUpdated(peripheral, info);
        }
        // Device info is posted to the server only for a tracker that has a user.
        if (peripheral.getUser() != null) {
            bleRest.postDeviceInfo(context, info, peripheral);
        }
    }

    void OTAUpdateCompleted(int deviceID) {
        Peripheral peripheral = peripheralMap.getPeripheral(deviceID);
        if (peripheral == null) {
            return;
        }
        // Both flags are cleared and the firmware file is deleted, so hasUpdateAvailable stays
        // false until the next check.
        peripheral.updating = false;
        peripheral.hasUpdate = false;
        FileManager.getInstance(context).deleteFile(FirmwareUpdateUtil.getUpdateFilename(peripheral));
        if (listener != null) {
            listener.onUpdateComplete(peripheral, UpdateResult.SUCCESS);
        }
    }

    void updateFailed(int deviceID, int errCode) {
        Peripheral peripheral = peripheralMap.getPeripheral(deviceID);
        if (peripheral == null) {
            return;
        }
        // hasUpdate stays set after a failure, so runUpdate can be tried again with the same file.
        peripheral.updating = false;
        if (listener != null) {
            listener.onUpdateComplete(peripheral, UpdateResult.fromInt(errCode));
        }
    }

    /**
     * progress runs from 0 to 1.
     */
    void OTAUpdateProgress(int deviceID, double progress) {
        Peripheral peripheral = peripheralMap.getPeripheral(deviceID);
        if (peripheral == null) {
            return;
        }
        // The time of the last progress report is kept on the tracker.
        peripheral.lastUpdateProgress = System.currentTimeMillis();
        if (listener != null) {
            listener.onUpdateProgress(peripheral, progress);
        }
    }

    /**
     * Asked by the native SDK on its own thread.
     */
    boolean isMusicPlaying() {
        // With no delegate, music counts as not playing.
        return listener != null && listener.isMusicPlaying();
    }

    /**
     * Asked by the native SDK on its own thread.
     */
    String getApplicationID() {
        return context.getPackageName();
    }

    void activityUpdated(int deviceID, BriratecActivityData data) {
        Peripheral peripheral = peripheralMap.getPeripheral(deviceID);
        if (peripheral != null && listener != null) {
            listener.onActivityUpdate(peripheral, data);
        }
    }

    void updateCumulativeData(int deviceID, BriratecCumulativeActivityData[] data) {
        Peripheral peripheral = peripheralMap.getPeripheral(deviceID);
        if (peripheral != null && listener != null) {
            listener.updateCumulativeData(peripheral, data);
        }
    }

    void receivedMusicCommand(int deviceID, int command) {
        Peripheral peripheral = peripheralMap.getPeripheral(deviceID);
        if (peripheral == null || listener == null) {
            return;
        }
        // For example command 1 becomes the music service intent with "command" set to "pause".
        if (command < 0 || command >= MUSIC_COMMANDS.length) {
            Log.w(TAG, "Unknown music command " + command);
            return;
        }
        listener.receivedMusicCommand(peripheral, new Intent(MUSIC_COMMAND_ACTION).putExtra("command", MUSIC_COMMANDS[command]));
    }

    void deviceSleepModeChanged(int deviceID, int state) {
        Peripheral peripheral = peripheralMap.getPeripheral(deviceID);
        if (peripheral != null && listener != null) {
            listener.onSleepModeChanged(peripheral, SleepTrackingState.fromInt(state));
        }
    }

    void onBatteryStateChanged(int deviceID, int batteryPercent) {
        Peripheral peripheral = peripheralMap.getPeripheral(deviceID);
        if (peripheral == null) {
            return;
        }
        // The cached DeviceInfo, if the tracker has one, is kept in step with the battery value
        // before the delegate hears of it.
        if (peripheral.getDeviceInfo() != null) {
            peripheral.getDeviceInfo().setBattery(batteryPercent);
        }
        if (listener != null) {
            listener.onBatteryStateChanged(peripheral, batteryPercent);
        }
    }

    void deviceJournalingModeChanged(int deviceID, int state) {
        Peripheral peripheral = peripheralMap.getPeripheral(deviceID);
        if (peripheral != null && listener != null) {
            listener.onJournalingModeChanged(peripheral, JournalingState.fromInt(state));
        }
    }

    void journalLogged(int deviceID, int type, int epochS) {
        Peripheral peripheral = peripheralMap.getPeripheral(deviceID);
        if (peripheral != null && listener != null) {
            listener.onJournalLogged(peripheral, BriratecAlarm.BriratecAlarmType.fromInt(type), epochS);
        }
    }

    /**
     * A tracker that reports Searching waits to be registered.
     */
    void deviceStateUpdated(int deviceID, PeripheralState state) {
        Peripheral peripheral = peripheralMap.getPeripheral(deviceID);
        if (peripheral == null) {
            return;
        }
        // The state is stored before the delegate is called, so the delegate reads the new state.
        peripheral.updateState(state);
        if (listener != null) {
            listener.onDeviceStateUpdated(peripheral, state);
            if (state == PeripheralState.Searching) {
                listener.onReadyForRegistration(peripheral);
            }
        }
    }

    void notificationStateChanged(int deviceID, int id, int state) {
        Peripheral peripheral = peripheralMap.getPeripheral(deviceID);
        if (peripheral != null && listener != null) {
            // An unknown native state number is reported as FAILED.
            listener.onNotificationStateChanged(peripheral, id, NotificationState.fromInt(state));
        }
    }

    void surveyStateChanged(int deviceID, int id, int state) {
        Peripheral peripheral = peripheralMap.getPeripheral(deviceID);
        if (peripheral != null && listener != null) {
            listener.onSurveyStateChanged(peripheral, id, NotificationState.fromInt(state));
        }
    }

    /**
     * A sync ends when the tracker goes back to idle.
     */
    void operationStatusChanged(int deviceID, BriratecOperationStatus status) {
        Peripheral peripheral = peripheralMap.getPeripheral(deviceID);
        if (peripheral == null) {
            return;
        }
        // The status is stored even without a delegate, so getOperationStatus always returns the
        // latest one.
        peripheral.setLastOperationStatus(status);
        if (listener == null) {
            return;
        }
        listener.onOperationStatusChanged(peripheral, status);
        switch (status.type()) {
            case BRIRATEC_OPERATION_SYNC:
                listener.onSyncProgress(peripheral, status.progress());
                break;
            case BRIRATEC_OPERATION_AUTH:
                listener.onRegistrationProgress(peripheral, status.progress());
                break;
            // Idle ends a sync only when one was started through syncData; an idle with no sync
            // running is just passed on as a status.
            case BRIRATEC_OPERATION_IDLE:
                if (peripheral.isSyncing()) {
                    peripheral.setSyncing(false);
                    listener.onSyncCompleted(peripheral, SyncResult.SUCCESS);
                }
                break;
            default:
                break;
        }
    }

    void busyStatusChanged(int deviceID, int cpValue, int sensorValue, long seconds) {
        Log.d(TAG, "Tracker " + deviceID + " busy: cp " + cpValue + ", sensor " + sensorValue + ", " + seconds + " s");
    }

    /**
     * A file sent with setUserFile is only logged; any other file the tracker confirms is its
     * alarm table.
     */
    void userFileStatusUpdated(int deviceID, boolean success, String fileName) {
        Peripheral peripheral = peripheralMap.getPeripheral(deviceID);
        if (peripheral == null) {
            return;
        }
        // remove is true only for a name that setUserFile sent and that has not yet been
        // confirmed: a first confirmation of "a.bin" is logged, while a second one for the same
        // name goes to onSaveAlarms.
        Set<String> pending = pendingUserFiles.get(deviceID);
        if (pending != null && pending.remove(fileName)) {
            Log.i(TAG, peripheral + "user file " + fileName + (success ? " stored" : " not stored"));
            return;
        }
        if (listener != null) {
            listener.onSaveAlarms(peripheral, success);
        }
    }

    /**
     * Files read from the tracker are posted to the server, and deleted from the tracker once it
     * has them.
     */
    void didRetrieveBriratecFile(int deviceID, BriratecFile[] files) {
        Peripheral peripheral = peripheralMap.getPeripheral(deviceID);
        if (peripheral != null) {
            // The offload manager gets this manager, so that it can report back, for example
            // through offloadFileFailed.
            OffloadManager.getInstance(context, this).offloadFile(peripheral, files);
        }
    }

    void didFinishDeletingFile(int deviceID, String fileName, boolean success) {
        Log.i(TAG, "Tracker " + deviceID + (success ? " deleted " : " could not delete ") + fileName);
    }
}
