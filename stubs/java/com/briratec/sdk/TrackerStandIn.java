/*
 * Stand-in for the tracker: the native SDK core (bledebugcommwrapper, c++_shared), which can't be
 * had, together with the band it talks to. This class installs it. StandInTrackerCore answers
 * PeripheralManagerWrapper's native calls (a Robolectric shadow, listed in robolectric.properties)
 * and StandInTracker is each simulated band, advertising through Robolectric's Bluetooth shadows.
 * The start and the tests call install(context) once the application exists; it also puts the
 * phone in the state a scan needs: Bluetooth on, location on and the app's location and Bluetooth
 * permissions granted.
 */
package com.briratec.sdk;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPackageManager;

public final class TrackerStandIn {

    /**
     * The band install() puts in range: its id is "J0123456789ABCDEF01234567" and it advertises
     * as "TRK0145".
     */
    public static final String DEFAULT_ADDRESS = "02:42:52:54:00:01";
    private static final byte[] DEFAULT_ID_BYTES = {
            0x01, 0x23, 0x45, 0x67, (byte) 0x89, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF, 0x01, 0x23, 0x45, 0x67};

    /**
     * What a band reports as its type when it registers.
     */
    private static final String DEVICE_TYPE = "SH03";

    private static final List<StandInTracker> trackers = new ArrayList<>();

    private TrackerStandIn() {
    }

    /**
     * Starts afresh with one band in range, not registered to anyone, and returns it.
     */
    public static synchronized StandInTracker install(Context context) {
        trackers.clear();
        StandInTrackerCore.reset();

        Context app = context.getApplicationContext();
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        ((ShadowBluetoothAdapter) Shadow.extract(adapter)).setEnabled(true);
        ((ShadowLocationManager) Shadow.extract(app.getSystemService(Context.LOCATION_SERVICE))).setLocationEnabled(true);
        ((ShadowApplication) Shadow.extract(app)).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        ((ShadowPackageManager) Shadow.extract(app.getPackageManager()))
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);

        return add(app, DEFAULT_ADDRESS, DEFAULT_ID_BYTES);
    }

    /**
     * Puts one more band in range, with an id made from its address ("J", then the address's
     * hex twice).
     */
    public static synchronized StandInTracker add(Context context, String address) {
        return add(context.getApplicationContext(), address, idBytesFor(address));
    }

    private static StandInTracker add(Context app, String address, byte[] idBytes) {
        StandInTracker tracker = new StandInTracker(address, idBytes, DEVICE_TYPE);
        tracker.advertise(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter());
        trackers.add(tracker);
        return tracker;
    }

    /**
     * The band install() put in range, or null before install().
     */
    public static synchronized StandInTracker get() {
        return trackers.isEmpty() ? null : trackers.get(0);
    }

    public static synchronized List<StandInTracker> trackers() {
        return new ArrayList<>(trackers);
    }

    static synchronized StandInTracker find(String address) {
        for (StandInTracker tracker : trackers) {
            if (tracker.getAddress().equals(address)) {
                return tracker;
            }
        }
        return null;
    }

    /**
     * A band for a tracker the SDK reached without any stand-in advertising it.
     */
    static synchronized StandInTracker unadvertised(String address) {
        StandInTracker tracker = new StandInTracker(address, idBytesFor(address), DEVICE_TYPE);
        trackers.add(tracker);
        return tracker;
    }

    private static byte[] idBytesFor(String address) {
        byte[] bytes = new byte[12];
        String[] parts = address == null ? new String[0] : address.split(":");
        for (int i = 0; i < parts.length && i < 6; i++) {
            bytes[i] = (byte) Integer.parseInt(parts[i], 16);
            bytes[i + 6] = bytes[i];
        }
        return bytes;
    }
}
