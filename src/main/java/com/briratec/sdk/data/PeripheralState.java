package com.briratec.sdk.data;

/**
 * The state the native SDK reports for a peripheral. A connected tracker that is not registered
 * reports Searching, then Registering while registration runs, and Ready once it is registered.
 */
public enum PeripheralState {
    BRIRATEC_PERIPHERAL_STATE_NOT_CONNECTED,
    Searching,
    Registering,
    Ready,
    Disconnected;

    /**
     * The native SDK sends the ordinal. A number outside the enum throws.
     */
    public static PeripheralState fromInt(int state) {
        if (state < 0 || state >= values().length) {
            throw new IllegalArgumentException("Unknown peripheral state " + state + "; check SDK states match.");
        }
        return values()[state];
    }
}
