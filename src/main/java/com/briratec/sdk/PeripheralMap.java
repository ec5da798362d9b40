package com.briratec.sdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tracks the peripherals the native SDK knows. Each gets a tracking number, the deviceID every
 * native call and callback carries, keyed by its Bluetooth address.
 */
class PeripheralMap {

    /**
     * Returned by getTrackingNum for an address that is not tracked.
     */
    static final int NOT_TRACKED = -1;

    private final Map<String, Integer> trackingNums = new HashMap<>();
    private final Map<Integer, Peripheral> peripherals = new HashMap<>();

    /**
     * Numbers start at 1 and are never reused, so a late callback for a removed peripheral cannot
     * reach a new one.
     */
    private int nextTrackingNum = 1;

    /**
     * Gives the peripheral a tracking number, or returns the one it already has. The peripheral
     * needs an address.
     */
    synchronized int track(Peripheral peripheral) {
        Integer trackingNum = trackingNums.get(peripheral.getAddress());
        if (trackingNum == null) {
            trackingNum = nextTrackingNum++;
            trackingNums.put(peripheral.getAddress(), trackingNum);
        }
        // A newer instance for the same address replaces the old one.
        peripherals.put(trackingNum, peripheral);
        return trackingNum;
    }

    /**
     * Returns the number that was removed, or NOT_TRACKED.
     */
    synchronized int untrack(Peripheral peripheral) {
        Integer trackingNum = trackingNums.remove(peripheral.getAddress());
        if (trackingNum == null) {
            return NOT_TRACKED;
        }
        peripherals.remove(trackingNum);
        return trackingNum;
    }

    synchronized boolean isTracked(Peripheral peripheral) {
        return peripheral != null && peripheral.getAddress() != null
                && trackingNums.containsKey(peripheral.getAddress());
    }

    synchronized int getTrackingNum(String address) {
        Integer trackingNum = trackingNums.get(address);
        return trackingNum == null ? NOT_TRACKED : trackingNum;
    }

    /**
     * Null for a number that is not tracked.
     */
    synchronized Peripheral getPeripheral(int trackingNum) {
        return peripherals.get(trackingNum);
    }

    synchronized List<Peripheral> getPeripherals() {
        return new ArrayList<>(peripherals.values());
    }
}
