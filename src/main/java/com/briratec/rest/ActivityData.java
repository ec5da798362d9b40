/*
 * Holds one record's activity counters and moves them between server JSON, the SDK's
 * BriratecActivityData and plain setters. The JSONObject constructor reads JSON.
 * getActivityDataJSONObject and getMinuteActivityJSONObject write it, both starting from
 * getBasicJSONObject. setActivityData and toSdkActivityData convert to and from the SDK type.
 * Setting the date, from JSON or through setActivityDate, recomputes dayOfWeek via
 * extractDateValues. updateActivityCounts adds deltas onto the counters and resetActivity zeroes
 * them; neither touches heartRate or the date.
 */
package com.briratec.rest;

import android.util.Log;

import com.briratec.sdk.BriratecActivityData;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity totals for one record: walk, run and stair counts, active seconds, heart rate, calories
 * and distance, plus an optional yyyy-MM-dd date. Converts to and from server JSON and the SDK's
 * BriratecActivityData.
 */
public class ActivityData implements Serializable {
    private static final String TAG = "ActivityData";
    private static final long serialVersionUID = 1;
    /**
     * Written only by extractDateValues; null until a parseable date has been set.
     */
    private String dayOfWeek;
    private boolean fullDay;
    /**
     * Settable only through its setter; neither JSON output nor toSdkActivityData includes it.
     */
    private int sleepMinutes;
    /**
     * Exposed through the getter and setter only; getBasicJSONObject writes its own fixed
     * "dataVersion" value, not this field.
     */
    private String dataVersion = ServerConstants.ACTIVITY_DATA_VERSION;
    /**
     * Protected so subclasses can adjust the counters directly.
     */
    protected int walkCount;
    protected int runCount;
    protected int stairCount;
    protected double activitySeconds;
    protected int heartRate;
    protected double calories;
    protected double distance;
    private String activityDate;

    public ActivityData() {
        this.walkCount = 0;
        this.runCount = 0;
        this.stairCount = 0;
        this.activitySeconds = 0.0d;
        this.heartRate = 0;
        this.calories = 0.0d;
        this.distance = 0.0d;
    }

    public ActivityData(int walkCount, int runCount, int stairCount, double activitySeconds, int heartRate, double calories, double distance) {
        this.walkCount = walkCount;
        this.runCount = runCount;
        this.stairCount = stairCount;
        this.activitySeconds = activitySeconds;
        this.heartRate = heartRate;
        this.calories = calories;
        this.distance = distance;
    }

    /**
     * Missing keys keep the zeros set by this(). A JSONException, such as a key holding the wrong
     * type, is logged and stops reading, so fields parsed earlier keep their values and later ones
     * stay zero. heartRate, fullDay and sleepMinutes are never read here.
     */
    public ActivityData(JSONObject jsonObject) {
        this();
        try {
            if (jsonObject.has("runCount")) {
                this.runCount = jsonObject.getInt("runCount");
            }

            if (jsonObject.has("walkCount")) {
                this.walkCount = jsonObject.getInt("walkCount");
            }

            if (jsonObject.has("stairCount")) {
                this.stairCount = jsonObject.getInt("stairCount");
            }

            if (jsonObject.has("calories")) {
                // Read through getInt, so calories arrive as a whole number widened to double.
                this.calories = (double) jsonObject.getInt("calories");
            }

            if (jsonObject.has("distance")) {
                this.distance = jsonObject.getDouble("distance");
            }

            if (jsonObject.has("activityDate")) {
                this.activityDate = jsonObject.getString("activityDate");
                // Derives dayOfWeek right after the date is stored; an unparseable date leaves
                // dayOfWeek unset.
                this.extractDateValues();
            }

            if (jsonObject.has("activitySeconds")) {
                this.activitySeconds = (double) jsonObject.getInt("activitySeconds");
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

    }

    private void extractDateValues() {
        // Locale.US fixes English weekday abbreviations such as "Tue" whatever the device locale
        // is. A ParseException is swallowed and dayOfWeek keeps its previous value.
        DateFormat dateFormatIso8601 = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        SimpleDateFormat weekDayFormat = new SimpleDateFormat("EEE", Locale.US);
        Date activityDateObj = null;

        try {
            activityDateObj = dateFormatIso8601.parse(this.activityDate);
            this.dayOfWeek = weekDayFormat.format(activityDateObj);
        } catch (ParseException e) {
            ;
        }

    }

    public String getDayOfWeek() {
        return this.dayOfWeek;
    }

    public Date getActivityDateObject() throws ParseException {
        // Builds a new formatter per call rather than sharing one. An unparseable activityDate
        // surfaces as ParseException to the caller.
        DateFormat dateFormatIso8601 = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Date activityDateObj = dateFormatIso8601.parse(this.activityDate);
        return activityDateObj;

    }

    /**
     * Adds deltas rather than replacing values: walkCount 100 plus 20 gives 120. Heart rate has no
     * parameter and stays as it was.
     */
    public void updateActivityCounts(int walkCount, int runCount, int stairCount, double activitySeconds, double calories, double distance) {
        this.walkCount += walkCount;
        this.runCount += runCount;
        this.stairCount += stairCount;
        this.activitySeconds += activitySeconds;
        this.calories += calories;
        this.distance += distance;
    }

    /**
     * Zeroes the six accumulated counters only; heartRate, the date, fullDay and sleepMinutes are
     * kept.
     */
    public void resetActivity() {
        this.walkCount = 0;
        this.runCount = 0;
        this.stairCount = 0;
        this.activitySeconds = 0.0d;
        this.calories = 0.0d;
        this.distance = 0.0d;
    }

    /**
     * Does not chain to this(), but setActivityData assigns all seven counters; date, dayOfWeek
     * and fullDay start unset.
     */
    public ActivityData(BriratecActivityData activityData) {
        this.setActivityData(activityData);
    }

    /**
     * Copies only the seven counters; date, dayOfWeek, fullDay, sleepMinutes and dataVersion take
     * their defaults in the copy.
     */
    public ActivityData copyActivityData() {
        return new ActivityData(this.walkCount, this.runCount, this.stairCount, this.activitySeconds, this.heartRate, this.calories, this.distance);
    }

    public void setActivityData(BriratecActivityData activityData) {
        // Each count is cast to int, and distance is taken from the SDK's miles value.
        this.walkCount = (int) activityData.getWalking();
        this.runCount = (int) activityData.getRunning();
        this.stairCount = (int) activityData.getStairs();
        this.activitySeconds = activityData.getActivitySeconds();
        this.heartRate = (int) activityData.getContinuousHeartRate();
        this.calories = activityData.getCalories();
        this.distance = activityData.getDistanceMiles();
    }

    /**
     * Sums the three movement counts: walk 100, run 20, stairs 5 gives 125.
     */
    public int getStepCount() {
        return this.runCount + this.walkCount + this.stairCount;
    }

    public String getActivityDate() {
        return this.activityDate;
    }

    public void setActivityDate(String activityDate) {
        // Keeps dayOfWeek in step with the new date.
        this.activityDate = activityDate;
        this.extractDateValues();
    }

    public boolean isFullDay() {
        return this.fullDay;
    }

    public void setFullDay(boolean fullDay) {
        this.fullDay = fullDay;
    }

    public int getWalkCount() {
        return this.walkCount;
    }

    public void setWalkCount(int walkCount) {
        this.walkCount = walkCount;
    }

    public int getRunCount() {
        return this.runCount;
    }

    public void setRunCount(int runCount) {
        this.runCount = runCount;
    }

    public int getStairCount() {
        return this.stairCount;
    }

    public void setStairCount(int stairCount) {
        this.stairCount = stairCount;
    }

    public double getActivitySeconds() {
        return this.activitySeconds;
    }

    public void setActivitySeconds(double activitySeconds) {
        this.activitySeconds = activitySeconds;
    }

    public int getHeartRate() {
        return this.heartRate;
    }

    public void setHeartRate(int heartRate) {
        this.heartRate = heartRate;
    }

    public double getCalories() {
        return this.calories;
    }

    public void setCalories(double calories) {
        this.calories = calories;
    }

    public double getDistance() {
        return this.distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public int getSleepMinutes() {
        return this.sleepMinutes;
    }

    public void setSleepMinutes(int sleepMinutes) {
        this.sleepMinutes = sleepMinutes;
    }

    public JSONObject getActivityDataJSONObject() throws JSONException {
        JSONObject data = this.getBasicJSONObject();
        data.put("activityDate", this.activityDate);
        data.put("fullDay", this.fullDay);
        // Stamps the current epoch time in seconds, dropping the sub-second part of the
        // millisecond clock.
        data.put("timeCounter", System.currentTimeMillis() / 1000L);
        return data;
    }

    /**
     * Unlike getActivityDataJSONObject, the caller supplies timeCounter, and no date or fullDay is
     * written; instead it adds the "pebble" flag.
     */
    public JSONObject getMinuteActivityJSONObject(long timeCounterSeconds) throws JSONException {
        JSONObject data = this.getBasicJSONObject();
        data.put("timeCounter", timeCounterSeconds);
        data.put("pebble", true);
        return data;
    }

    /**
     * Uses the same keys the JSON constructor reads, so a round trip restores walk, run and stair
     * counts and distance. heartRate is not written, and calories and activitySeconds come back
     * truncated to whole numbers.
     */
    private JSONObject getBasicJSONObject() throws JSONException {
        JSONObject data = new JSONObject();
        data.put("calories", this.calories);
        data.put("dataVersion", "v1");
        data.put("distance", this.distance);
        data.put("activitySeconds", this.activitySeconds);
        data.put("runCount", this.runCount);
        data.put("walkCount", this.walkCount);
        data.put("stairCount", this.stairCount);
        return data;
    }

    /**
     * The SDK map uses its own key names ("walking", not "walkCount"). activitySeconds is
     * truncated to whole seconds, so 59.9 becomes 59.
     */
    public BriratecActivityData toSdkActivityData() {
        Map<String, Number> data = new HashMap<>();
        data.put("walking", this.walkCount);
        data.put("running", this.runCount);
        data.put("activity_seconds", (long) this.activitySeconds);
        data.put("heartrate", this.heartRate);
        data.put("distance", this.distance);
        data.put("calories", this.calories);
        data.put("stairs", this.stairCount);
        return new BriratecActivityData(data);
    }

    public String getDataVersion() {
        return this.dataVersion;
    }

    public void setDataVersion(String dataVersion) {
        this.dataVersion = dataVersion;
    }

    /**
     * Lists the counters and the date only; fullDay, sleepMinutes, dayOfWeek and dataVersion are
     * omitted.
     */
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("walking: ").append(this.walkCount).append(", ");
        buf.append("runCount: ").append(this.runCount).append(", ");
        buf.append("stairCount: ").append(this.stairCount).append(", ");
        buf.append("activitySeconds: ").append(this.activitySeconds).append(", ");
        buf.append("heartRate: ").append(this.heartRate).append(", ");
        buf.append("calories: ").append(this.calories).append(", ");
        buf.append("distance: ").append(this.distance).append(", ");
        buf.append("activityDate: ").append(this.activityDate);
        return buf.toString();
    }
}
