package com.briratec.sdk.data;

/**
 * The outcome of a firmware update. The native SDK reports failures by ordinal.
 */
public enum UpdateResult {
    SUCCESS,
    /**
     * The tracker still holds data that has not been synced.
     */
    NOT_EMPTY,
    INTERNAL_ERROR,
    BUSY,
    LOW_POWER;

    /**
     * A number outside the enum gives INTERNAL_ERROR.
     */
    public static UpdateResult fromInt(int code) {
        if (code < 0 || code >= values().length) {
            return INTERNAL_ERROR;
        }
        return values()[code];
    }
}
