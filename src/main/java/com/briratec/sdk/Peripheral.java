/*
 * Holds what the SDK knows about one peripheral: a fixed address, a device ID that may be set
 * later, the last RSSI, connection flags, the GATT handle with a map of its characteristics, and
 * the last operation status. compareTo puts connected peripherals first and then orders by
 * stronger RSSI, so a sorted list begins with the best candidate. The status setter, runIdleAction
 * and setIdleAction share this object's lock. As a result, a queued idle action runs exactly once,
 * as soon as an IDLE status is stored. The characteristic map stays null until
 * setCharacteristicMap supplies one.
 */
package com.briratec.sdk;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.support.annotation.NonNull;
import android.util.Log;

import com.briratec.rest.User;
import com.briratec.sdk.data.PeripheralState;
import com.briratec.sdk.data.BriratecOperationStatus;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * The class that contains the basic information and local BLE state
 * of a BRIRATEC Peripheral.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class Peripheral
        implements Comparable<Peripheral> {
    private final static String TAG = "Peripheral";

    // The address can be null when a device ID was given, because the constructor requires only
    // one of the two.
    private final String address;

    private int rssi;
    private String name;
    private String advertisingName;
    private PeripheralState currentState = PeripheralState.BRIRATEC_PERIPHERAL_STATE_NOT_CONNECTED;
    // Starts at -1 and keeps that value until setCpVersion stores another.
    private int cpVersion = -1;
    private User user;

    // Local BLE object necessities
    private BluetoothGatt gatt;
    private BriratecGattAttributes.BriratecGattService briratecGattService = BriratecGattAttributes.BriratecGattService.MULTIPLE_CHARACTERISTIC;
    // Null until setCharacteristicMap runs, so containsCharacteristicMapKey, getCharacteristic and
    // setCharacteristic throw a NullPointerException if called before it.
    private Map<BriratecGattAttributes.BriratecGattCharacteristic, BluetoothGattCharacteristic> characteristicMap;
    private DeviceInfo deviceInfo;
    private BriratecOperationStatus lastOperationStatus = new BriratecOperationStatus(BriratecOperationStatus.BriratecOperationType.BRIRATEC_OPERATION_UNKNOWN, 0);
    private Runnable idleAction;

    private boolean isConnected = false;
    private boolean isBluetoothConnected = false;
    private boolean syncing = false;
    private boolean reconnect = true;
    // isConnectionStarted counts only positive values as started, so both this -1 and a stored 0
    // mean not started.
    private long connectionStartedTime = -1;
    boolean updating = false;
    boolean hasUpdate;
    Long lastUpdateProgress;

    Peripheral(String deviceId, String address,
               int rssi) {
        // Only the case where both are null is rejected; the device ID is kept in the name field.
        if (deviceId == null && address == null) {
            throw new NullPointerException("One of 'name' and 'address' must be non-null");
        }
        this.name = deviceId;
        this.address = address;
        this.rssi = rssi;
    }

    public String getDeviceId() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public int getRssi() {
        return rssi;
    }

    public String getAdvertisingName() {
        return advertisingName;
    }

    void setAdvertisingName(String advertisingName) {
        this.advertisingName = advertisingName;
    }

    void updateState(PeripheralState state) {
        currentState = state;
    }

    public PeripheralState getState() {
        return currentState;
    }

    public boolean isSyncing() {
        return syncing;
    }

    void setSyncing(boolean syncing) {
        this.syncing = syncing;
    }

    @Override
    public int compareTo(@NonNull Peripheral another) {
        // Example: when neither is connected, this at -60 and another at -50 gives -50 - (-60) =
        // 10, a positive value, so this one sorts after the stronger peripheral.
        if (isConnected == another.isConnected()) {
            // Both are either connected or not connected.  Now determine by RSSI.
            return another.rssi - rssi;
        } else {
            // An unconnected peripheral returns 1 against a connected one and so sorts after it,
            // whatever the RSSI.
            return !isConnected ? 1 : -1;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(name).append(" ").append(address).append(" ");
        // An RSSI of 0 is left out of the text.
        if(rssi != 0) sb.append(rssi).append(" ");
        return sb.toString();
    }

    // ---- LOCAL GETTERS AND SETTERS ----
    BluetoothGatt getGatt() {
        return gatt;
    }

    boolean containsCharacteristicMapKey(BriratecGattAttributes.BriratecGattCharacteristic dfuUserControlPoint) {
        return characteristicMap.containsKey(dfuUserControlPoint);
    }

    BluetoothGattCharacteristic getCharacteristic(BriratecGattAttributes.BriratecGattCharacteristic dfuUserControlPoint) {
        return characteristicMap.get(dfuUserControlPoint);
    }

    void setGatt(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    void setDeviceId(String currentDeviceId) {
        // We shouldn't ever want to set deviceId to null
        if (currentDeviceId == null)
            throw new IllegalArgumentException("Please don't set device ID to null! Should not change once set.");
        // Non-null device IDs replace the current one, including a value set through the
        // constructor.
        this.name = currentDeviceId;
    }

    void setCharacteristic(BriratecGattAttributes.BriratecGattCharacteristic characteristicType, BluetoothGattCharacteristic characteristic) {
        characteristicMap.put(characteristicType, characteristic);
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    void setDeviceInfo(DeviceInfo mPeriphInfo) {
        this.deviceInfo = mPeriphInfo;
    }

    User getUser() {
        return user;
    }

    void setUser(User user) {
        this.user = user;
    }

    public boolean isConnected() {
        return isConnected;
    }

    void setConnected(boolean connected) {
        this.isConnected = connected;
    }

    boolean isBluetoothConnected() {
        return isBluetoothConnected;
    }

    void setBluetoothConnected(boolean connected) {
        this.isBluetoothConnected = connected;
    }

    boolean isConnectionStarted() {
        return connectionStartedTime > 0;
    }

    long getConnectionStartedTime() {
        return connectionStartedTime;
    }

    void setConnectionStartedTime(long connectionStartTime) {
        this.connectionStartedTime = connectionStartTime;
    }

    int getCpVersion() {
        return cpVersion;
    }

    void setCpVersion(int cpVersion) {
        this.cpVersion = cpVersion;
    }

    public boolean isUpdating() {
        return updating;
    }

    void setRSSI(int rssi) {
        this.rssi = rssi;
    }

    void setCharacteristicMap(Map<BriratecGattAttributes.BriratecGattCharacteristic, BluetoothGattCharacteristic> current) {
        this.characteristicMap = current;
    }

    BriratecGattAttributes.BriratecGattService getBriratecGattService() {
        return briratecGattService;
    }

    void setBriratecGattService(BriratecGattAttributes.BriratecGattService service) { this.briratecGattService = service; }

    BriratecOperationStatus getLastOperationStatus() {
        synchronized (this) { // prevent race, want to return a valid status and not one in the middle of being modified
            return lastOperationStatus;
        }
    }

    void setLastOperationStatus(BriratecOperationStatus status) {
        synchronized (this) {
            lastOperationStatus = status;
            // The idle action runs while the lock is still held, so it finishes before any other
            // synchronized call on this peripheral can continue.
            if (status.type() == BriratecOperationStatus.BriratecOperationType.BRIRATEC_OPERATION_IDLE) {
                runIdleAction();
            }
        }
    }

    @SuppressWarnings("WeakerAccess")
    void runIdleAction() {
        synchronized (this) {
            if (idleAction != null) {
                // The field is cleared before the action runs, so it fires only once; if the
                // action calls setIdleAction, the new action waits for the next IDLE status.
                Runnable action = idleAction;
                idleAction = null;
                action.run();
            }
        }
    }

    void setIdleAction(Runnable action) {
        synchronized (this) {
            idleAction = action;
        }
    }

    boolean refreshDeviceServicesCache(BluetoothGatt gatt) {
        try {
            Method refresh;
            // Looks up a public no-argument method called refresh through reflection. If the
            // lookup or the call throws, the exception is logged below and the method returns
            // false.
            if ((refresh = gatt.getClass().getMethod("refresh")) != null) {
                return (Boolean) refresh.invoke(gatt);
            }
        } catch (Exception e) {
            Log.e(TAG, "An exception occurred while refreshing device", e);
        }
        return false;
    }

    boolean getReconnect() {
        return reconnect;
    }

    void setReconnect(boolean active) {
        this.reconnect = active;
    }

    private BriratecBluetoothManager getBle() {
        return BriratecBluetoothManager.getInstance(null);
    }
}
