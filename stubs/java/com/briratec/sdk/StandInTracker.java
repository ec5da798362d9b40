/*
 * Stand-in for a tracker band, part of the tracker stand-in (see TrackerStandIn): the device the
 * native SDK core talks to. It advertises and accepts a GATT link through Robolectric's Bluetooth
 * shadows, and keeps the band's own state: registration, user and profile, activity minutes and
 * cumulative data, battery, sleep and journaling modes, alarms, notifications, files and firmware.
 * StandInTrackerCore answers the native calls from this state. The methods marked "as the wearer"
 * let a test or the start act on the band itself.
 */
package com.briratec.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.briratec.sdk.BriratecGattAttributes.BriratecGattCharacteristic;
import com.briratec.sdk.BriratecGattAttributes.BriratecGattService;
import com.briratec.sdk.data.BriratecOperationStatus.BriratecOperationType;
import com.briratec.sdk.data.JournalingState;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

public class StandInTracker {

    /**
     * The file the band keeps its alarm table in; it reports it through userFileStatusUpdated
     * once alarms are written.
     */
    static final String ALARM_FILE = "alarms.dat";

    /**
     * The manufacturer id the band puts in its advertising data.
     */
    private static final int MANUFACTURER_ID = 0x5356;

    private static final int LOW_BATTERY_FOR_UPDATE = 20;

    private static final double CM_PER_INCH = 2.54;
    private static final double INCHES_PER_KM = 63360 / 1.609344;

    private final String address;
    private final String deviceId;
    private final String advertisingName;
    private final String deviceType;
    private final byte[] deviceIdValue;

    private final Handler handler = new Handler(Looper.getMainLooper());

    // ---- link ----
    private BluetoothGatt gatt;
    private BluetoothGattService gattService;
    boolean connected;
    /**
     * The native SDK's number for this band while it is tracked, or -1.
     */
    int trackingNum = -1;
    int packetsReceived;

    // ---- firmware ----
    String firmwareVersion = "1.0.0";
    final String fontVersion = "1";
    final int cpVersion = 1;
    final int vendorId = 0;
    boolean updating;

    // ---- registration and user ----
    boolean registering;
    boolean registered;
    String registrationString;
    long userId;
    BriratecUserProfile profile;
    BriratecActivityGoal goal;
    BriratecActivityGoal[] milestones = new BriratecActivityGoal[0];

    // ---- band state ----
    int battery = 80;
    BriratecBluetoothManager.SleepTrackingState sleepState = BriratecBluetoothManager.SleepTrackingState.BRIRATEC_SLEEP_TRACKING_OFF;
    JournalingState journalingState = JournalingState.Default;
    boolean interactive;
    boolean logging;
    boolean musicPlaying;
    int customActivity;
    int customActivityProgress;
    int resetCount;
    int screenOnCount;
    BriratecOperationType operation = BriratecOperationType.BRIRATEC_OPERATION_IDLE;
    int operationProgress = 100;

    // ---- activity ----
    private String day;
    private final int[] dayTotals = new int[Total.values().length];
    /**
     * Minutes recorded since the last download, by minute start (ms).
     */
    private final TreeMap<Long, int[]> newMinutes = new TreeMap<>();
    /**
     * Downloaded periods the app has not deleted yet.
     */
    final List<BriratecCumulativeActivityData> cumulative = new ArrayList<>();

    // ---- files, alarms, notifications ----
    final Map<String, byte[]> files = new LinkedHashMap<>();
    String[] fileWhitelist;
    final Map<String, byte[]> userFiles = new HashMap<>();
    final Map<String, String> shownFiles = new HashMap<>();
    final List<BriratecAlarm> alarms = new ArrayList<>();
    int alarmVibrations;
    int alarmSnoozeCycles;
    int alarmSeconds;
    final Map<Integer, String[]> notifications = new LinkedHashMap<>();
    final Map<Integer, String[]> surveys = new LinkedHashMap<>();

    /**
     * The values the band counts per minute and per day, with the native SDK's key for each.
     */
    enum Total {
        WALKING("walking steps"),
        RUNNING("running steps"),
        STAIRS("stairs"),
        ACTIVITY_SECONDS("activity seconds"),
        HEART_RATE("heart rate"),
        DISTANCE_INCHES("distance inches"),
        CALORIES("calories");

        final String sdkKey;

        Total(String sdkKey) {
            this.sdkKey = sdkKey;
        }
    }

    /**
     * deviceIdBytes are the 12 bytes behind the id: the id is 'J' and their hex, as the band's
     * DEVICE_ID characteristic gives it.
     */
    StandInTracker(String address, byte[] deviceIdBytes, String deviceType) {
        this.address = address;
        this.deviceType = deviceType;
        this.deviceIdValue = new byte[16];
        deviceIdValue[0] = 'J';
        System.arraycopy(deviceIdBytes, 0, deviceIdValue, 1, 12);
        this.deviceId = new AdvertisingManager().getReadableId(deviceIdValue);
        this.advertisingName = advertisingNameFor(deviceId);
    }

    /**
     * A legacy band advertises its whole id; any other advertises a code from it, the one
     * AdvertisingManager.matchPeripheralNames reads back.
     */
    static String advertisingNameFor(String deviceId) {
        if (AdvertisingManager.isLegacyTracker(deviceId)) {
            return deviceId;
        }
        return "TRK" + deviceId.substring(1, 3) + deviceId.substring(5, 7);
    }

    public String getAddress() {
        return address;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getAdvertisingName() {
        return advertisingName;
    }

    String getDeviceType() {
        return deviceType;
    }

    // ---- what a test or the start reads back ----

    public synchronized boolean isConnected() {
        return connected;
    }

    public synchronized boolean isRegistered() {
        return registered;
    }

    public synchronized long getUserId() {
        return userId;
    }

    public synchronized BriratecUserProfile getProfile() {
        return profile;
    }

    public synchronized String getFirmwareVersion() {
        return firmwareVersion;
    }

    public synchronized int getBattery() {
        return battery;
    }

    public synchronized List<BriratecAlarm> getAlarms() {
        return new ArrayList<>(alarms);
    }

    /**
     * Text of each notification the band was sent, in order.
     */
    public synchronized List<String> getNotificationTexts() {
        List<String> texts = new ArrayList<>();
        for (String[] notification : notifications.values()) {
            texts.add(notification[1]);
        }
        return texts;
    }

    /**
     * The text of a file the phone sent the band to show, such as "not_entitled.txt", or null.
     */
    public synchronized String getShownFile(String name) {
        return shownFiles.get(name);
    }

    public synchronized boolean isSleeping() {
        return sleepState == BriratecBluetoothManager.SleepTrackingState.BRIRATEC_SLEEP_TRACKING_ON;
    }

    public synchronized int getPacketsReceived() {
        return packetsReceived;
    }

    // ---- as the wearer ----

    /**
     * Steps taken in the current minute; the band adds them to the day and to the minutes the next
     * sync reads.
     */
    public synchronized void walk(int walkingSteps, int runningSteps) {
        long now = System.currentTimeMillis();
        rollDay(now);
        long minute = now - now % 60000;
        int[] values = newMinutes.get(minute);
        if (values == null) {
            values = new int[Total.values().length];
            newMinutes.put(minute, values);
        }
        int[] before = values.clone();
        int walking = values[Total.WALKING.ordinal()] += walkingSteps;
        int running = values[Total.RUNNING.ordinal()] += runningSteps;
        // About 120 steps make a fully active minute, and the pulse rises with the pace. A running
        // stride is 1.3 walking strides.
        values[Total.ACTIVITY_SECONDS.ordinal()] = Math.min(60, (walking + running) / 2);
        values[Total.HEART_RATE.ordinal()] = 60 + Math.min(120, (walking + running) / 2);
        values[Total.DISTANCE_INCHES.ordinal()] = (int) Math.round((walking + running * 1.3) * strideCm() / CM_PER_INCH);
        values[Total.CALORIES.ordinal()] = (int) Math.round((walking * 0.04 + running * 0.06) * weightKg() / 70.0);
        for (Total total : Total.values()) {
            if (total == Total.HEART_RATE) {
                dayTotals[total.ordinal()] = values[total.ordinal()];
            } else {
                dayTotals[total.ordinal()] += values[total.ordinal()] - before[total.ordinal()];
            }
        }
    }

    public synchronized void setBattery(int percent) {
        battery = percent;
    }

    /**
     * Sleep mode turned on or off on the band itself.
     */
    public void setSleepMode(boolean on) {
        int number;
        synchronized (this) {
            sleepState = on ? BriratecBluetoothManager.SleepTrackingState.BRIRATEC_SLEEP_TRACKING_ON
                    : BriratecBluetoothManager.SleepTrackingState.BRIRATEC_SLEEP_TRACKING_OFF;
            number = connected ? trackingNum : -1;
        }
        if (number != -1) {
            PeripheralManagerWrapper.sleepTrackingStateChanged(number, on
                    ? BriratecBluetoothManager.SleepTrackingState.BRIRATEC_SLEEP_TRACKING_ON.ordinal()
                    : BriratecBluetoothManager.SleepTrackingState.BRIRATEC_SLEEP_TRACKING_OFF.ordinal());
        }
    }

    /**
     * Journaling turned on or off in the band's menu.
     */
    public void setJournaling(boolean on) {
        int number;
        synchronized (this) {
            journalingState = on ? JournalingState.Enabled : JournalingState.Disabled;
            number = connected ? trackingNum : -1;
        }
        if (number != -1) {
            PeripheralManagerWrapper.journalingStateChanged(number,
                    (on ? JournalingState.Enabled : JournalingState.Disabled).ordinal());
        }
    }

    /**
     * A journal entry of this type logged on the band now.
     */
    public void logJournal(BriratecAlarm.BriratecAlarmType type) {
        int number;
        synchronized (this) {
            number = connected ? trackingNum : -1;
        }
        if (number != -1) {
            PeripheralManagerWrapper.journalLogged(number, type.ordinal(), (int) (System.currentTimeMillis() / 1000));
        }
    }

    /**
     * A music button pressed on the band: 0 play, 1 pause, 2 next, 3 previous.
     */
    public void pressMusicButton(int command) {
        int number;
        synchronized (this) {
            number = connected ? trackingNum : -1;
        }
        if (number != -1) {
            PeripheralManagerWrapper.didReceiveMusicCommand(number, command);
        }
    }

    /**
     * A file the band made, such as a log, that the next sync offers for upload.
     */
    public synchronized void addFile(String name, byte[] data) {
        files.put(name, data);
    }

    // ---- activity, for StandInTrackerCore ----

    private double strideCm() {
        return profile != null && profile.getStrideCm() > 0 ? profile.getStrideCm() : 70;
    }

    private double weightKg() {
        return profile != null && profile.getWeightKg() > 0 ? profile.getWeightKg() : 70;
    }

    /**
     * Day totals start again at local midnight.
     */
    private void rollDay(long now) {
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now);
        if (!today.equals(day)) {
            day = today;
            for (int i = 0; i < dayTotals.length; i++) {
                dayTotals[i] = 0;
            }
        }
    }

    /**
     * The server's latest totals for today, given at registration, become the band's.
     */
    synchronized void carryOnDay(BriratecActivityData latest) {
        rollDay(System.currentTimeMillis());
        dayTotals[Total.WALKING.ordinal()] = Math.max(dayTotals[Total.WALKING.ordinal()], latest.getInt(BriratecActivityData.WALKING, 0));
        dayTotals[Total.RUNNING.ordinal()] = Math.max(dayTotals[Total.RUNNING.ordinal()], latest.getInt(BriratecActivityData.RUNNING, 0));
        dayTotals[Total.ACTIVITY_SECONDS.ordinal()] = Math.max(dayTotals[Total.ACTIVITY_SECONDS.ordinal()], latest.getInt(BriratecActivityData.ACTIVITY_SECONDS, 0));
        dayTotals[Total.DISTANCE_INCHES.ordinal()] = Math.max(dayTotals[Total.DISTANCE_INCHES.ordinal()],
                (int) Math.round(latest.getDouble(BriratecActivityData.DISTANCE, 0) * INCHES_PER_KM));
        dayTotals[Total.CALORIES.ordinal()] = Math.max(dayTotals[Total.CALORIES.ordinal()], latest.getInt(BriratecActivityData.CALORIES, 0));
    }

    synchronized Map<String, Integer> dayTotals() {
        rollDay(System.currentTimeMillis());
        return toSdkMap(dayTotals);
    }

    private static Map<String, Integer> toSdkMap(int[] values) {
        Map<String, Integer> map = new HashMap<>();
        for (Total total : Total.values()) {
            map.put(total.sdkKey, values[total.ordinal()]);
        }
        return map;
    }

    synchronized boolean hasUnsyncedMinutes() {
        return !newMinutes.isEmpty();
    }

    synchronized boolean hasNewData() {
        return !newMinutes.isEmpty() || !files.isEmpty();
    }

    /**
     * The minutes recorded since the last download become one more cumulative period, kept until
     * the app deletes it.
     */
    synchronized void closePeriod() {
        if (newMinutes.isEmpty()) {
            return;
        }
        int[] sum = new int[Total.values().length];
        List<BriratecActivityMinute> minutes = new ArrayList<>();
        for (Map.Entry<Long, int[]> entry : newMinutes.entrySet()) {
            int[] values = entry.getValue();
            for (Total total : Total.values()) {
                if (total == Total.HEART_RATE) {
                    sum[total.ordinal()] = Math.max(sum[total.ordinal()], values[total.ordinal()]);
                } else {
                    sum[total.ordinal()] += values[total.ordinal()];
                }
            }
            minutes.add(new BriratecActivityMinute(entry.getKey(), BriratecActivityData.fromSdk(toSdkMap(values))));
        }
        cumulative.add(new BriratecCumulativeActivityData(BriratecDateTime.fromMs(newMinutes.firstKey()),
                BriratecActivityData.fromSdk(toSdkMap(sum)),
                minutes.toArray(new BriratecActivityMinute[minutes.size()])));
        newMinutes.clear();
    }

    synchronized boolean deleteCumulative(BriratecDateTime[] startTimes, int count) {
        boolean deleted = false;
        for (int i = 0; i < count && i < startTimes.length; i++) {
            for (Iterator<BriratecCumulativeActivityData> it = cumulative.iterator(); it.hasNext(); ) {
                if (it.next().getUtc().toDate().equals(startTimes[i].toDate())) {
                    it.remove();
                    deleted = true;
                }
            }
        }
        return deleted;
    }

    /**
     * Files the whitelist allows, each as a single read with a matching CRC.
     */
    synchronized List<BriratecFile> offloadableFiles() {
        List<BriratecFile> offered = new ArrayList<>();
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            if (fileWhitelist != null) {
                boolean allowed = false;
                for (String pattern : fileWhitelist) {
                    allowed |= file.getKey().matches(pattern);
                }
                if (!allowed) {
                    continue;
                }
            }
            int crc = crc(file.getValue());
            offered.add(new BriratecFile(file.getKey(), file.getValue(), crc, crc, 1,
                    BriratecDateTime.fromMs(System.currentTimeMillis()), timezoneMinutes(), !registered));
        }
        return offered;
    }

    private static int crc(byte[] data) {
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(data);
        return (int) crc.getValue();
    }

    static int timezoneMinutes() {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
    }

    synchronized DeviceInfo deviceInfo() {
        return new DeviceInfo.Builder(firmwareVersion)
                .batteryPercent(battery)
                .userID((int) userId)
                .resetCount(resetCount)
                .hardwareVersion("2")
                .radioHW("1")
                .radioSW("4")
                .hwInfo("0x21")
                .crc(Integer.toHexString(crc(firmwareVersion.getBytes(StandardCharsets.UTF_8))))
                .serialNum(deviceId.substring(1))
                .memAvail(64 * 1024)
                .fileWritesAvail(1000 - files.size())
                .screenOnCount(screenOnCount)
                .apiVer(1)
                .timezone(timezoneMinutes())
                .fontVer(fontVersion)
                .build();
    }

    /**
     * The string the band hands the server to prove itself: its type, auth version 1, and a
     * token of two parts joined by a colon.
     */
    synchronized String authString() {
        return deviceType + ":1:" + android.util.Base64.encodeToString(deviceIdValue, android.util.Base64.NO_WRAP)
                + ":" + Long.toHexString(SystemClock.uptimeMillis());
    }

    /**
     * A firmware image that starts with "FW:" names its version on that line; any other raises the
     * last part of the current version by one.
     */
    synchronized void install(byte[] image) {
        String text = new String(image, 0, Math.min(image.length, 64), StandardCharsets.US_ASCII);
        if (text.startsWith("FW:")) {
            int end = text.indexOf('\n');
            firmwareVersion = (end < 0 ? text.substring(3) : text.substring(3, end)).trim();
        } else {
            int dot = firmwareVersion.lastIndexOf('.');
            firmwareVersion = firmwareVersion.substring(0, dot + 1)
                    + (Integer.parseInt(firmwareVersion.substring(dot + 1)) + 1);
        }
    }

    boolean lowOnPowerForUpdate() {
        return battery < LOW_BATTERY_FOR_UPDATE;
    }

    /**
     * Forgets the user and everything it set, as a reset does.
     */
    synchronized void forgetUser() {
        registered = false;
        registering = false;
        registrationString = null;
        userId = 0;
        profile = null;
        goal = null;
        milestones = new BriratecActivityGoal[0];
        alarms.clear();
        notifications.clear();
        surveys.clear();
        journalingState = JournalingState.Default;
        sleepState = BriratecBluetoothManager.SleepTrackingState.BRIRATEC_SLEEP_TRACKING_OFF;
        resetCount++;
    }

    // ---- Bluetooth LE ----

    /**
     * Makes the band visible to scans on this adapter and answer GATT connections.
     */
    void advertise(BluetoothAdapter adapter) {
        android.bluetooth.BluetoothDevice device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(advertisingName);
        shadowDevice.setGattConnectionInterceptor(this::onNewGattConnection);

        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        scanner.addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(advertisingData()), -50,
                SystemClock.elapsedRealtimeNanos()));
    }

    /**
     * Flags, complete name, the tracker service and manufacturer data saying the band is free.
     */
    private byte[] advertisingData() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);

        byte[] name = advertisingName.getBytes(StandardCharsets.US_ASCII);
        out.write(name.length + 1);
        out.write(0x09);
        out.write(name, 0, name.length);

        UUID uuid = UUID.fromString(BriratecGattService.SINGLE_CHARACTERISTIC.getUuid());
        out.write(17);
        out.write(0x07);
        for (int i = 0; i < 8; i++) {
            out.write((int) (uuid.getLeastSignificantBits() >>> (8 * i)));
        }
        for (int i = 0; i < 8; i++) {
            out.write((int) (uuid.getMostSignificantBits() >>> (8 * i)));
        }

        out.write(4);
        out.write(0xFF);
        out.write(MANUFACTURER_ID & 0xFF);
        out.write(MANUFACTURER_ID >> 8);
        out.write(0x00);
        return out.toByteArray();
    }

    /**
     * The band's GATT service, as BriratecGattAttributes describes the single-characteristic one.
     */
    private BluetoothGattService buildService() {
        BluetoothGattService service = new BluetoothGattService(
                UUID.fromString(BriratecGattService.SINGLE_CHARACTERISTIC.getUuid()), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BriratecGattCharacteristic known : BriratecGattService.SINGLE_CHARACTERISTIC.getCharacteristics()) {
            BluetoothGattCharacteristic characteristic;
            UUID uuid = UUID.fromString(known.getUuid());
            if (known == BriratecGattCharacteristic.TXS) {
                characteristic = new BluetoothGattCharacteristic(uuid,
                        BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                        BluetoothGattCharacteristic.PERMISSION_WRITE);
            } else if (known == BriratecGattCharacteristic.DEVICE_ID) {
                characteristic = new BluetoothGattCharacteristic(uuid,
                        BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
                characteristic.setValue(deviceIdValue);
            } else {
                characteristic = new BluetoothGattCharacteristic(uuid,
                        BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
                characteristic.addDescriptor(new BluetoothGattDescriptor(
                        UUID.fromString(BriratecGattAttributes.CLIENT_CHARACTERISTIC_CONFIG),
                        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            }
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    /**
     * A phone opened a GATT link: the band offers its service and, a moment later, connects.
     */
    private void onNewGattConnection(final BluetoothGatt newGatt) {
        final ShadowBluetoothGatt shadowGatt = Shadow.extract(newGatt);
        BluetoothGattService service = buildService();
        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
            if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                shadowGatt.allowCharacteristicNotification(characteristic);
            }
        }
        shadowGatt.addDiscoverableService(service);
        synchronized (this) {
            gatt = newGatt;
            gattService = service;
        }
        handler.post(() -> shadowGatt.notifyConnection(address));
    }

    /**
     * Sends a packet to the phone on the RX characteristic.
     */
    void notifyPacket(final byte[] packet) {
        final BluetoothGatt link;
        final BluetoothGattCharacteristic rx;
        synchronized (this) {
            link = gatt;
            rx = gattService == null ? null
                    : gattService.getCharacteristic(UUID.fromString(BriratecGattCharacteristic.RXS.getUuid()));
        }
        if (link == null || rx == null) {
            return;
        }
        handler.post(() -> {
            ShadowBluetoothGatt shadowGatt = Shadow.extract(link);
            if (shadowGatt.isConnected() && shadowGatt.getGattCallback() != null) {
                rx.setValue(packet);
                shadowGatt.getGattCallback().onCharacteristicChanged(link, rx);
            }
        });
    }

    /**
     * The band restarts, which drops the link.
     */
    void restart() {
        final BluetoothGatt link;
        synchronized (this) {
            link = gatt;
            gatt = null;
            gattService = null;
        }
        if (link != null) {
            handler.post(() -> ((ShadowBluetoothGatt) Shadow.extract(link)).notifyDisconnection(address));
        }
    }

    @Override
    public String toString() {
        return deviceId + " " + address;
    }
}
