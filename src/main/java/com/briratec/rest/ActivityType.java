/*
 * Names the kinds of activity measurements, each paired with the string key the service uses for
 * it.
 */
package com.briratec.rest;

public enum ActivityType {
    STEP("steps"),
    DISTANCE("distance"),
    ACTIVITY_SECONDS("activity_seconds"),
    CALORIES("calories"),
    SLEEP("sleep"),
    CONTINUOUS_HEART_RATE("heartrate"),
    EPISODIC_HEART_RATE("resting_heartrate"),
    SLEEP_QUALITY("sleep_quality");

    private final String serviceKey;

    ActivityType(String s) {
        this.serviceKey = s;
    }

    String serviceKey() {
        return this.serviceKey;
    }

    /**
     * Case-sensitive match on the service key, so "Steps" does not find STEP; no match, including
     * a null key, returns null.
     */
    static ActivityType fromKey(String key) {
        ActivityType[] types;
        int length = (types = values()).length;

        for (int i = 0; i < length; ++i) {
            ActivityType type;
            if ((type = types[i]).serviceKey().equals(key)) {
                return type;
            }
        }

        return null;
    }
}
