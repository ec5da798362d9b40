/*
 * Location-related conditions reported by the SDK's Bluetooth layer.
 */
package com.briratec.sdk;

public enum BluetoothResult {
    NEEDS_LOCATION_SERVICES,
    NEEDS_LOCATION_PERMISSION
}
