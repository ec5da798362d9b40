/*
 * Holds one sleep session from the REST service: its id, UTC start and end, per-stage durations,
 * number of awakenings and timezone offset in hours. An instance is made either by parsing a
 * response's "data" object, reading "id", "meta", "attributes" and "attributes"/"totals", or
 * through the package-private Builder. All fields are final, and getDurations returns a fresh map,
 * so callers cannot change the stored durations through it.
 */
package com.briratec.rest;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sleep Session Data directly from REST
 */
public class SleepSessionData implements Serializable {

    private final String id;
    private final Date start;
    private final Date end;
    private final Map<SleepType, Integer> durations;
    private final int awakenings;
    private final float timezoneOffset;

    private SleepSessionData(Builder builder) {
        id = builder.id;
        start = builder.start;
        end = builder.end;
        durations = builder.durations;

        // This check runs before awakenings and timezoneOffset are copied; those two are
        // primitives, so they are 0 when the builder never set them.
        if (id == null || start == null || end == null || durations == null) {
            throw new NullPointerException("id, start, end, and durations must be defined");
        }

        awakenings = builder.awakenings;
        timezoneOffset = builder.timezoneOffset;
    }

    /**
     * Creates a SleepSessionData object from a JSONObject
     *
     * @param object JSONObject
     * @throws JSONException
     */
    SleepSessionData(JSONObject object) throws JSONException, ParseException {
        JSONObject meta = object.getJSONObject("meta");
        JSONObject attributes = object.getJSONObject("attributes");
        JSONObject totals = attributes.getJSONObject("totals");

        // Only AWAKE, DEEP and LIGHT are keyed. A stage missing from "totals" counts as 0, whereas
        // a missing "awakenings" or "timeZoneOffset" throws JSONException.
        Map<SleepType, Integer> durations = new HashMap<>();
        durations.put(SleepType.AWAKE, totals.optInt("awake", 0));
        durations.put(SleepType.DEEP, totals.optInt("deep", 0));
        durations.put(SleepType.LIGHT, totals.optInt("light", 0));

        id = object.getString("id");
        // Start and end must be UTC "yyyy-MM-dd'T'HH:mm:ss" strings, the same format SleepManager
        // sends; any other text raises ParseException.
        SimpleDateFormat sdf = SleepManager.getDatetimeFormatParser();
        start = sdf.parse(attributes.getString("start"));
        end = sdf.parse(attributes.getString("end"));
        this.durations = durations;
        awakenings = attributes.getInt("awakenings");
        // The double is narrowed to float, so a +05:30 zone arrives as 5.5.
        timezoneOffset = (float) meta.getDouble("timeZoneOffset");
    }

    public String getId() {
        return id;
    }

    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }

    /**
     * @return copy of the map of Deep, Light, and Awake durations
     */
    public Map<SleepType, Integer> getDurations() {
        Map<SleepType, Integer> durationCopy = new HashMap<>();
        durationCopy.putAll(durations);
        return durationCopy;
    }

    /**
     * @return number of awakenings
     */
    public int getAwakenings() {
        return awakenings;
    }

    /**
     * @return timezone offset in hours
     */
    public float getTimezoneOffset() {
        return timezoneOffset;
    }

    // builder pattern
    static class Builder {
        private String id;
        private Date start;
        private Date end;
        private Map<SleepType, Integer> durations;
        private int awakenings;
        private float timezoneOffset;

        Builder id(String id) {
            this.id = id;
            return this;
        }

        Builder start(Date start) {
            this.start = start;
            return this;
        }

        Builder end(Date end) {
            this.end = end;
            return this;
        }

        Builder durations(Map<SleepType, Integer> durations) {
            this.durations = durations;
            return this;
        }

        Builder awakenings(int awakenings) {
            this.awakenings = awakenings;
            return this;
        }

        Builder timezoneOffset(float timezoneOffset) {
            this.timezoneOffset = timezoneOffset;
            return this;
        }

        /**
         * Throws NullPointerException unless id, start, end and durations were all set. The
         * durations map is stored as given, not copied.
         */
        SleepSessionData build() {
            return new SleepSessionData(this);
        }
    }
}
