/*
 * Maps sleep states to the strings the server uses, with DEFAULT standing in for anything else.
 */
package com.briratec.rest;

/**
 * The possible states of the user during sleep.
 */
public enum SleepType {
    LIGHT("light"),
    DEEP("deep"),
    AWAKE("awake"),
    DEFAULT("default"); // Returned for unknown values.

    private final String serverConstant;
    SleepType(String serverConstant) {
        this.serverConstant = serverConstant;
    }
    public String getServerConstant() {
        return serverConstant;
    }
    /**
     * Linear search on exact, case-sensitive text; null and "Deep" both give DEFAULT.
     */
    static SleepType fromString(String text) {
        for (SleepType b : SleepType.values()) {
            if (text != null && text.equals(b.serverConstant)) {
                return b;
            }
        }
        return DEFAULT;
    }
}
