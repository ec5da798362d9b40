/*
 * Holds a summary sleep record: an id, a duration for each sleep state and a timezone offset. It
 * is created either through the Builder or directly from a JSON resource object that has meta and
 * attributes sections. getDurations hands out a fresh HashMap, so changes to the returned map do
 * not reach the stored one.
 */
package com.briratec.rest;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class encapsulating summary sleep data: the duration of each sleep state.
 */
public class SleepSummaryData implements Serializable {
    private final String              id;
    private final Map<SleepType,Integer> durations;
    private final float               timezoneOffset;

    private SleepSummaryData(Builder builder) {
        this.id = builder.id;
        // Only id is required here; an offset that was never set stays 0.
        if (this.id == null) {
            throw new NullPointerException("id must be defined");
        }

        this.durations        = builder.durations;
        this.timezoneOffset   = builder.timezoneOffset;
    }

    /**
     * Expects id at the top level, meta.timeZoneOffset and an attributes object. A missing id,
     * meta, attributes or offset throws JSONException, while a missing state count becomes 0.
     */
    SleepSummaryData(JSONObject rootObject) throws JSONException {
        JSONObject metaObject = rootObject.getJSONObject("meta");
        JSONObject attr       = rootObject.getJSONObject("attributes");

        // The durations for each state
        Map<SleepType,Integer> durations = new HashMap<>();
        // Only AWAKE, DEEP and LIGHT get entries, so the map never holds DEFAULT; for example,
        // attributes {deep: 90} give AWAKE 0, DEEP 90 and LIGHT 0.
        durations.put(SleepType.AWAKE, attr.optInt("awake", 0));
        durations.put(SleepType.DEEP,  attr.optInt("deep",  0));
        durations.put(SleepType.LIGHT, attr.optInt("light", 0));

        this.id               = rootObject.getString("id");
        this.durations        = durations;
        this.timezoneOffset   = (float) metaObject.getDouble("timeZoneOffset");
    }

    public String getId() {
        return id;
    }
    public Map<SleepType,Integer> getDurations() {
        Map<SleepType,Integer> durations = new HashMap<>();
        durations.putAll(this.durations);
        return durations;
    }
    public float getTimezoneOffset() {
        return timezoneOffset;
    }

    /**
     * A builder for the {@link SleepSummaryData} class.
     */
    static class Builder {
        private String                id;
        private Map<SleepType,Integer> durations;
        private float                 timezoneOffset;

        Builder id(String id) {
            this.id = id;
            return this;
        }
        Builder durations(Map<SleepType,Integer> durations) {
            this.durations = durations;
            return this;
        }
        Builder timezoneOffset(float timezoneOffset) {
            this.timezoneOffset = timezoneOffset;
            return this;
        }
        SleepSummaryData build() {
            return new SleepSummaryData(this);
        }
    }
}
