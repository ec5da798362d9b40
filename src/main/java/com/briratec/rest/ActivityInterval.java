/*
 * Names the time buckets for activity data, each paired with the string key the service uses for
 * it.
 */
package com.briratec.rest;

public enum ActivityInterval {
    MINUTE("minute"),
    TEN_MINUTES("ten_minutes"),
    DAY("day");

    private final String serviceKey;

    ActivityInterval(String serviceKey) {
        this.serviceKey = serviceKey;
    }

    String serviceKey() {
        return this.serviceKey;
    }

    /**
     * Linear scan with case-sensitive equals; an unknown or null key returns null rather than
     * throwing.
     */
    static ActivityInterval fromKey(String serviceKey) {
        ActivityInterval[] intervals;
        int length = (intervals = values()).length;

        for (int i = 0; i < length; ++i) {
            ActivityInterval interval;
            if ((interval = intervals[i]).serviceKey().equals(serviceKey)) {
                return interval;
            }
        }

        return null;
    }
}
