/*
 * Describes each way pairing can fail. Each constant carries the pairing screen it belongs to, the
 * string resource ids for a primary and a secondary message, and a short code.
 * PairingFragment.onError reads these to fill its error panel and formats the code into the
 * pairing_error_code string. The same code is logged as the entry point when the user opens the
 * troubleshooting help after an error.
 */
package com.briratec.app.android.pairing;

import com.briratec.app.android.R;

public enum PairingError {
    /**
     * These six constants belong to the DETECT screen, the step that looks for a device over BLE.
     */
    SCAN_FAILED(PairingScreen.DETECT,
            R.string.pairing_error_msg_scan_failed_primary,
            R.string.pairing_error_msg_scan_failed_secondary, "PF1.1"),
    NO_BLE(PairingScreen.DETECT,
            R.string.pairing_error_msg_ble_not_detected_primary,
            R.string.pairing_error_ble_not_detected_secondary, "PF1.2"),
    BLE_DISABLED(PairingScreen.DETECT,
            R.string.pairing_error_msg_ble_disabled_primary,
            R.string.pairing_error_msg_ble_disabled_secondary, "PF2.1"),
    INTERNET_DISABLED(PairingScreen.DETECT,
            R.string.pairing_error_msg_no_internet_primary,
            R.string.pairing_error_msg_no_internet_secondary, "PF2.2"),
    NO_DEVICE_FOUND(PairingScreen.DETECT,
            R.string.pairing_error_msg_no_tracker_primary,
            R.string.pairing_error_msg_no_tracker_secondary, "PF2.3"),
    MULTIPLE_DEVICES(PairingScreen.DETECT,
            R.string.pairing_error_msg_many_trackers_primary,
            R.string.pairing_error_msg_many_trackers_secondary, "PF2.4"),
    /**
     * The remaining constants belong to the CONNECT screen.
     */
    ALREADY_AUTHORIZED(PairingScreen.CONNECT,
            R.string.pairing_error_msg_tracker_already_authed_primary,
            R.string.pairing_error_msg_tracker_already_authed_secondary, "PF3.2"),
    USER_ALREADY_HAS_PEBBLE(PairingScreen.CONNECT,
            R.string.pairing_error_msg_has_pebble_primary,
            R.string.pairing_error_msg_has_pebble_secondary, "PF3.3"),
    TOKEN_FAIL(PairingScreen.CONNECT,
            R.string.pairing_error_msg_token_fail_primary,
            R.string.pairing_error_msg_token_fail_secondary, "PF3.4"),
    NETWORK_ERROR(PairingScreen.CONNECT,
            R.string.pairing_error_msg_network_error_primary,
            R.string.pairing_error_msg_network_error_secondary, "PF3.5"),
    AUTH_ERROR(PairingScreen.CONNECT,
            R.string.pairing_error_msg_auth_error_primary,
            R.string.pairing_error_msg_auth_error_secondary, "PF3.6"),
    TIMEOUT(PairingScreen.CONNECT,
            R.string.pairing_error_msg_timeout_primary,
            R.string.pairing_error_msg_timeout_secondary, "PF3.7"),
    INCORRECT_BRAND(PairingScreen.CONNECT,
            R.string.pairing_error_msg_invalid_tracker_primary,
            R.string.pairing_error_msg_invalid_tracker_secondary, "PF3.8"),
    /**
     * This constant uses the same two strings as INCORRECT_BRAND, so the user can tell the two
     * apart only by the code. PairingFragment.onError also leaves the flow and switches to the
     * TRACKER_ENTITLED screen when it receives this error.
     */
    DISENTITLED(PairingScreen.CONNECT,
            R.string.pairing_error_msg_invalid_tracker_primary,
            R.string.pairing_error_msg_invalid_tracker_secondary, "PF3.9"),
    PRE_AUTH_OFFLOAD(PairingScreen.CONNECT,
            R.string.pairing_error_msg_pre_auth_offload_primary,
            R.string.pairing_error_msg_pre_auth_offload_secondary, "PF3.10");

    /**
     * The screen this error belongs to, returned by getTargetScreen.
     */
    private final PairingScreen targetScreen;

    /**
     * Both text ids are string resource ids that are passed straight to TextView.setText.
     */
    private final int primaryTextId;
    private final int secondaryTextId;

    /**
     * This is a display string, not a number. It is both formatted into the on-screen error code
     * and sent as the "Entry Point" value of the "CPF: Help" event.
     */
    private final String codeNum;

    PairingError(final PairingScreen targetScreen, final int primaryTextId,
            final int secondaryTextId, final String codeNum) {

        this.targetScreen = targetScreen;
        this.primaryTextId = primaryTextId;
        this.secondaryTextId = secondaryTextId;
        this.codeNum = codeNum;
    }

    public String getCodeNum() {
        return codeNum;
    }

    public int getPrimaryTextId() {
        return primaryTextId;
    }

    public int getSecondaryTextId() {
        return secondaryTextId;
    }

    public PairingScreen getTargetScreen() {
        return targetScreen;
    }
}
