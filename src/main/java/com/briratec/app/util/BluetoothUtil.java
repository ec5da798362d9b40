package com.briratec.app.util;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * State of the phone's Bluetooth, which the tracker needs.
 */
public class BluetoothUtil {

    /**
     * True when the app holds the Bluetooth permissions it needs to connect to and scan for the
     * tracker.
     */
    public static boolean isAuthorized(Context context) {
        return context.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED
                && context.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A phone without a Bluetooth adapter counts as off.
     */
    public static boolean isBluetoothOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }
}
