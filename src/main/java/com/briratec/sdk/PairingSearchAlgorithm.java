/*
 * Decides, one scan sample at a time, whether a single peripheral has stayed clearly the strongest
 * for long enough to be chosen for pairing. Each call to addSample treats element 0 of the list as
 * the strongest signal and element 1 as its nearest rival, so callers must pass the list sorted
 * strongest first. The tracked peripheral, its start time and the last result are shared state.
 * The start time is reset whenever the leader changes or the sample fails a check, and a non-null
 * peripheral is returned once it has held the lead for sustainMs.
 */
package com.briratec.sdk;

import android.util.Log;

import java.util.List;

class PairingSearchAlgorithm {

    private final static String TAG = "PairingSearchAlgorithm";

    private final int threshold;
    private final int delta;
    private final int sustainMs;

    private Peripheral curTracker;
    private PairingCallback.SearchResult curResult;
    private long successStartTime;

    PairingSearchAlgorithm(PairingSearchParams params) {
        curResult = PairingCallback.SearchResult.NO_DEVICES;
        this.threshold = params.threshold();
        this.delta = params.delta();
        this.sustainMs = params.sustainMs();
    }

    /*
     * If the return value is non-null, then that means that curTracker has
     * successfully sustained from threshold for sustainMs time units
     */
    public Peripheral addSample(List<Peripheral> peripherals) {
        Log.d(TAG, "peripherals size: " + peripherals.size());
        if (peripherals.isEmpty()) {
            clear(PairingCallback.SearchResult.NO_DEVICES);
        } else {
            Peripheral closestPeripheral = peripherals.get(0);
            Log.d(TAG, "closestPeripheral: " + closestPeripheral + " threshold: " + threshold);
            // A reading equal to the threshold also fails; with threshold -70, a closest RSSI of
            // exactly -70 clears the tracker.
            if (closestPeripheral.getRssi()<=threshold) {
                clear(PairingCallback.SearchResult.NO_DEVICES);
            } else {
                if (peripherals.size()>1) {
                    Log.d(TAG, "DELTA: "+(closestPeripheral.getRssi()-peripherals.get(1).getRssi()));
                }
                // Example with delta 10: closest -55 and runner-up -68 differ by 13, which passes,
                // but a runner-up at -60 (difference 5) clears the tracker as MULTIPLE_DEVICES.
                if (peripherals.size()==1 || Math.abs(closestPeripheral.getRssi()-peripherals.get(1).getRssi())>=delta) {
                    // If the same address is still leading, the start time is kept so the sustain
                    // period keeps counting.
                    if (curTracker == null || !closestPeripheral.getAddress().equals(curTracker.getAddress())) {
                        // A new closest peripheral without a delta competitor starts a new sustain period
                        keepPeripheral(closestPeripheral);
                    }
                } else {
                    clear(PairingCallback.SearchResult.MULTIPLE_DEVICES);
                }
            }
        }
        if (curTracker!=null) {
            Log.d(TAG, "curTracker: "+curTracker+" successStartTime: "+successStartTime+" elapsed time: "+(System.currentTimeMillis()-successStartTime)+" sustainMs: "+sustainMs);
            // Example with sustainMs 3000: a tracker kept at time t is returned by the first
            // sample taken at t+3000 or later, and on each later sample until something clears it.
            boolean stillSustaining = System.currentTimeMillis()-successStartTime<sustainMs;
            if (!stillSustaining) {
                return curTracker;
            }
        }
        return null;
    }

    private void keepPeripheral(Peripheral peripheral) {
        successStartTime = System.currentTimeMillis();
        curResult = PairingCallback.SearchResult.ONE_DEVICE;
        curTracker = peripheral;
    }

    public void clear(PairingCallback.SearchResult result) {
        curResult = result;
        // Zero here is only a reset value, because a new start time is always written when a
        // peripheral is kept.
        successStartTime = 0;
        curTracker = null;
    }

    public PairingCallback.SearchResult getResult() {
        return curResult;
    }

    Peripheral getCurTracker() {
        return curTracker;
    }

}
