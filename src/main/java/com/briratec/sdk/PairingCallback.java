package com.briratec.sdk;

import java.util.List;

/**
 * The callback interface for reporting on the results of the scan for devices.
 *
 */
public interface PairingCallback {

    /**
     * The first three values describe how many devices were found. Callers switching on this must
     * also handle BLUETOOTH_DISABLED.
     */
    enum SearchResult {
        NO_DEVICES,
        ONE_DEVICE,
        MULTIPLE_DEVICES,
        BLUETOOTH_DISABLED
    }

    /**
     * Invoked as the list of discovered devices changes.
     *
     * @param devices        List of discovered devices.
     * @param searchResult   The current status of the scan.
     */
    void onSearchUpdate(List<Peripheral> devices, SearchResult searchResult);

    /**
     * Invoked when the search is complete.
     *
     * @param devices        List of discovered devices.
     * @param searchResult   The status of the scan.
     */
    void onSearchComplete(List<Peripheral> devices, SearchResult searchResult);

}
