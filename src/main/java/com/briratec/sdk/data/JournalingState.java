package com.briratec.sdk.data;

/**
 * Whether journaling is turned on on the tracker. Default is a tracker on which it was never
 * set, and ComputedFromAlarms one that works it out from its journal alarms.
 */
public enum JournalingState {
    Default,
    Enabled,
    Disabled,
    ComputedFromAlarms;

    /**
     * The native SDK sends the ordinal. A number outside the enum throws.
     */
    public static JournalingState fromInt(int state) {
        if (state < 0 || state >= values().length) {
            throw new IllegalArgumentException("Unknown journaling state " + state + "; check SDK states match.");
        }
        return values()[state];
    }
}
