package com.briratec.sdk.data;

/**
 * The outcome of registering a tracker to a user. The native SDK reports it by ordinal.
 */
public enum PairResult {
    SUCCESS,
    ALREADY_AUTHORIZED,
    USER_ALREADY_HAS_PEBBLE,
    AUTH_ERROR,
    INCORRECT_BRAND,
    INTERNET_DISABLED,
    NO_DEVICE_FOUND,
    NETWORK_ERROR,
    PRE_AUTH_OFFLOAD,
    SCAN_FAILED,
    TIMEOUT,
    TOKEN_FAIL;

    /**
     * A number outside the enum gives AUTH_ERROR.
     */
    public static PairResult fromInt(int code) {
        if (code < 0 || code >= values().length) {
            return AUTH_ERROR;
        }
        return values()[code];
    }
}
