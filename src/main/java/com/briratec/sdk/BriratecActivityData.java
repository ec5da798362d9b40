package com.briratec.sdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents general day to day device activity.
 */
public final class BriratecActivityData {

    private static final String TAG = "BriratecActivityData";
    /**
     * 12 inches x 5280 feet = 63360 inches per statute mile.
     */
    private static final double INCHES_IN_MILE = 12.0 * 5280;

    /**
     * Multiplying kilometres by this gives miles, e.g. 10 km x 0.621371 = 6.21371 mi.
     */
    public static final double MI_PER_KM = 0.621371;

    /**
     * WALKING
     * Device step count while the user is walking <br/>
     * Purely walking steps, no running steps. <br/>
     */
    public final static String WALKING = "walking";
    /**
     * STAIRS
     * Device detected stair step count <br/>
     *
     * @deprecated
     */
    @Deprecated
    public final static String STAIRS = "stairs";
    /**
     * RUNNING
     * Device step count while the user is running <br/>
     */
    public final static String RUNNING = "running";

    /**
     * HEART_RATE
     * Heart rate as detected in the last active minute <br/>
     */
    public final static String HEART_RATE = "heartrate";

    /**
     * LQ_HEART_RATE
     * Heart rate as reported by the LifeQ measurement engine <br/>
     */
    public final static String LQ_HEART_RATE = "lq_heartrate";

    /**
     * LQ_CALORIES
     * Calories burn as reported by the LifeQ measurement engine <br/>
     */
    public final static String LQ_CALORIES = "lq_calories";

    /**
     * ACTIVITY_SECONDS
     * Auto-detected seconds of activity within the minute of update <br/>
     */
    public final static String ACTIVITY_SECONDS = "activity_seconds";

    /**
     * DISTANCE
     * Distance in kilometers for today's activity
     */
    public final static String DISTANCE = "distance";

    /**
     * CALORIES
     * Calories burned for today's activity
     */
    public final static String CALORIES = "calories";

    /**
     * TIME_STAMP
     * Unix timestamp of the activity minute
     */
    public final static String TIME_STAMP = "timestamp";

    /**
     * HEART_RATE_CONFIDENCE
     * A LifeQ specific value indicating confidence in the reported heart rate
     */
    public final static String HEART_RATE_CONFIDENCE = "heart_rate_confidence";

    /**
     * HEART_RATE_CADENCE
     * A LifeQ specific heart rate cadence value
     */
    public final static String HEART_RATE_CADENCE = "heart_rate_cadence";

    /**
     * BLOOD_LACTATE
     * A LifeQ specific value indicating blood lactate level
     */
    public final static String BLOOD_LACTATE = "blood_lactate";

    /**
     * OXYGEN_UPTAKE
     * Oxygen uptake (VO2)
     */
    public final static String OXYGEN_UPTAKE = "vo2";

    /**
     * AFTERBURN
     * Excess Post-exercise Oxygen Consumption (EPOC)
     */
    public final static String AFTERBURN = "epoc";


    /**
     * Values are Long, Integer or Double depending on which constructor filled the map, so readers
     * go through Number. A key may also be absent.
     */
    private final Map<String, Number> dataMap;

    /**
     * All seven keys are stored, zeros included, so getInt and getDouble never fall back for them.
     */
    @Deprecated
    public BriratecActivityData(long walking, long stairs, long running, long activitySeconds,
                              long steadyStateHeartRate, double distance, double calories) {
        dataMap = new HashMap<>();
        dataMap.put(WALKING, walking);
        dataMap.put(STAIRS, stairs);
        dataMap.put(RUNNING, running);
        dataMap.put(ACTIVITY_SECONDS, activitySeconds);
        dataMap.put(HEART_RATE, steadyStateHeartRate);
        dataMap.put(DISTANCE, distance);
        dataMap.put(CALORIES, calories);
    }

    public BriratecActivityData(@NonNull Map<String, Number> data) {
        // Copied so later changes to the caller's map do not show through; a null map throws
        // NullPointerException.
        dataMap = new HashMap<>(data);
    }

    /**
     * The four cumulative keys are required and throw JSONException when missing. The three
     * activity keys default to 0, so an absent value reads as zero. JSON names differ from the
     * framework keys, e.g. "stairCount" is stored under STAIRS.
     */
    BriratecActivityData(JSONObject jb) throws JSONException {
        dataMap = new HashMap<>();

        //cumulative data
        dataMap.put(BriratecActivityData.RUNNING, jb.getInt("running"));
        dataMap.put(BriratecActivityData.WALKING, jb.getInt("walking"));
        dataMap.put(BriratecActivityData.DISTANCE, jb.getDouble("distance")); //km
        // getInt truncates a fractional value, e.g. 120.8 calories becomes 120.
        dataMap.put(BriratecActivityData.CALORIES, jb.getInt("calories"));

        //activity data (integers)
        dataMap.put(BriratecActivityData.ACTIVITY_SECONDS, jb.optInt("activitySeconds"));
        dataMap.put(BriratecActivityData.STAIRS, jb.optInt("stairCount"));
        dataMap.put(BriratecActivityData.HEART_RATE, jb.optInt("heartrate"));

    }

    @NonNull
    public Map<String, Number> getData() {
        // Returns a copy; changes to it never reach this object.
        return new HashMap<>(dataMap);
    }

    /**
     * For a given activity type, like {@link BriratecActivityData#HEART_RATE}, returns the value of the
     * activity, undefined if not set. To guard against undefined values, see {@link #getInt(String, int)}
     * and {@link #getDouble(String, double)}. Acceptable activity types are described
     * here: {@link BriratecActivityData}
     * @param type The activity type
     * @return The value set for activity type
     */
    @Nullable
    public Number getTypeData(String type){
        // Null when the key is absent.
        return dataMap.get(type);
    }

    /**
     * For a given activity type, like {@link BriratecActivityData#HEART_RATE}, returns the value of the
     * activity or fallback if it was not set. Acceptable activity types are described here:
     * {@link BriratecActivityData}
     * @param type The activity type, such as {@link BriratecActivityData#CALORIES}
     * @param fallback The value to return if the activity type isn't set
     * @return The value set for activity type, or fallback if not set
     */
    public int getInt(String type, int fallback){
        // intValue truncates, so a Double DISTANCE of 2.7 gives 2, and a Long beyond the int range
        // wraps.
        return dataMap.get(type)==null? fallback: dataMap.get(type).intValue();
    }

    /**
     * For a given activity type, like {@link BriratecActivityData#DISTANCE}, returns the value of the
     * activity or fallback if it was not set. Acceptable activity types are described here:
     * {@link BriratecActivityData}
     * @param type The activity type, such as {@link BriratecActivityData#DISTANCE}
     * @param fallback The value to return if the activity type isn't set
     * @return The value set for activity type, or fallback if not set
     */
    public double getDouble(String type, double fallback){
        return dataMap.get(type)==null? fallback: dataMap.get(type).doubleValue();
    }

    /**
     * The number of walking and running steps within
     * the current day.
     * @return walking and running steps
     * @deprecated use {@link #getWalking()} and/or {@link #getRunning()} instead
     */
    @Deprecated
    public long getSteps() {
        // Both parts are widened to long before adding, so the sum cannot overflow int.
        return getWalking() + getRunning();
    }

    /**
     * The number of walking steps in the current day.
     * @return walking steps
     * @deprecated use {@link #getInt(String, int)} with a type of {@link #WALKING} instead
     */
    @Deprecated
    public long getWalking() {
        return getInt(WALKING, 0);
    }

    /**
     * The number of stair steps during the current day.
     * @return stair steps
     * @deprecated use {@link #getInt(String, int)} with a type of {@link #STAIRS} instead
     */
    @Deprecated
    public long getStairs() {
        return getInt(STAIRS, 0);
    }

    /**
     * The number of running steps during the current day.
     * @return running steps
     * @deprecated use {@link #getInt(String, int)} with a type of {@link #RUNNING} instead
     */
    @Deprecated
    public long getRunning() {
        return getInt(RUNNING, 0);
    }


    /**
     * The number of seconds of activity within the last minute.
     * @return seconds of activity
     * @deprecated use {@link #getInt(String, int)} with a type of {@link #ACTIVITY_SECONDS} instead
     */
    @Deprecated
    public long getActivitySeconds() {
        return getInt(ACTIVITY_SECONDS, 0);
    }

    /**
     * Average of steady state instantaneous heart rates over the last minute.
     * A zero value indicates an invalid reading.
     * @return Heart rate or zero
     * @deprecated use {@link #getInt(String, int)} with a type of {@link #HEART_RATE} instead
     */
    @Deprecated
    public long getContinuousHeartRate() {
        return getInt(HEART_RATE, 0);
    }

    /**
     * Total calculated distance in kilometers.
     * @return distance travelled
     * @deprecated use {@link #getDouble(String, double)} with a type of {@link #DISTANCE} instead
     */
    @SuppressWarnings("unused")
    @Deprecated
    public double getDistanceKm() {
        return getDouble(DISTANCE, 0.0);
    }

    /**
     * Total calculated distance in statute miles.
     * @return distance travelled
     * @deprecated use {@link #getDouble(String, double)} with a type of {@link #DISTANCE} instead
     */
    @SuppressWarnings("unused")
    @Deprecated
    public double getDistanceMiles() {
        // A missing distance gives 0.0 miles.
        return getDistanceKm() * MI_PER_KM;
    }

    /**
     * Calories burned today.
     * @return calories burned
     * @deprecated use {@link #getDouble(String, double)} with a type of {@link #CALORIES} instead
     */
    @Deprecated
    public double getCalories() {
        return getDouble(CALORIES, 0.0);
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder().append("{");
        // Sorted so the text does not depend on HashMap order, e.g. {calories:120,distance:1.5}.
        String[] keys = dataMap.keySet().toArray(new String[dataMap.size()]);
        Arrays.sort(keys);
        for(String key: keys){
            // The builder already holds "{", so a length above 1 means a pair has been written.
            if(stringBuilder.length() > 1){
                stringBuilder.append(",");
            }
            stringBuilder.append(key).append(":").append(dataMap.get(key));
        }
        stringBuilder.append("}");
        return stringBuilder.toString();
    }

    /**
     * Maps native SDK keys to framework keys and converts their values. Keys with no
     * SdkActivityType are logged and left out; an empty input gives empty data.
     */
    static BriratecActivityData fromSdk(Map<String, Integer> data){
        Set<String> extraKeys = new HashSet<>(data.keySet());
        Map<String, Number> activityData = new HashMap<>();
        // Runs in declaration order, so when two SDK keys share a framework key the later constant
        // overwrites the earlier.
        for(SdkActivityType type: SdkActivityType.values()){
            if(data.containsKey(type.sdkKey)){
                activityData.put(
                        type.frameworkKey,
                        type.convertValue(data.get(type.sdkKey))
                );
                extraKeys.remove(type.sdkKey);
            }
        }
        StringBuilder extraKeyBuilder = new StringBuilder();
        for(String extraKey: extraKeys){
            if(extraKeyBuilder.length() > 0){
                extraKeyBuilder.append(", ");
            }
            extraKeyBuilder.append(extraKey);
        }
        if(extraKeyBuilder.length() > 0){
            Log.e(TAG, "SDK returned unknown streaming types: " + extraKeyBuilder.toString());
        }
        return new BriratecActivityData(activityData);
    }

    enum SdkActivityType {
        ACTIVITY_WALK("walking steps", BriratecActivityData.WALKING),
        ACTIVITY_RUN("running steps", BriratecActivityData.RUNNING),
        ACTIVITY_STAIRS("stairs", BriratecActivityData.STAIRS),
        SDK_ACTIVITY_SECONDS("activity seconds", BriratecActivityData.ACTIVITY_SECONDS),
        ACTIVITY_HEART_RATE("heart rate", BriratecActivityData.HEART_RATE),
        ACTIVITY_DISTANCE_INCHES("distance inches", BriratecActivityData.DISTANCE) {
            @Override
            Number convertValue(Integer value) {
                // Inches to miles, then miles to kilometres: 63360 in / 63360 = 1 mi, and 1 /
                // 0.621371 ≈ 1.609 km.
                return value.doubleValue() / INCHES_IN_MILE / MI_PER_KM;
            }
        },
        ACTIVITY_CALORIES("calories", BriratecActivityData.CALORIES),
        LIFEQ_TIME_STAMP("unix timestamp", BriratecActivityData.TIME_STAMP),
        LIFEQ_HEART_RATE("Life Q heart rate", BriratecActivityData.LQ_HEART_RATE),
        LIFEQ_HEART_RATE_CONFIDENCE("heart rate confidence", BriratecActivityData.HEART_RATE_CONFIDENCE),
        LIFEQ_HEART_RATE_CADENCE("heart rate cadence", BriratecActivityData.HEART_RATE_CADENCE),
        LIFEQ_BLOOD_LACTATE("blood lactate", BriratecActivityData.BLOOD_LACTATE),
        LIFEQ_CALORIES("LifeQ calories", BriratecActivityData.LQ_CALORIES),
        /**
         * This differs from the previous key only by a trailing space. Both land on LQ_CALORIES,
         * and if both arrive this one wins.
         */
        LIFEQ_CALORIES_EXTRA_SPACE("LifeQ calories ", BriratecActivityData.LQ_CALORIES),
        LIFEQ_OXYGEN_UPTAKE("VO2", BriratecActivityData.OXYGEN_UPTAKE),
        LIFEQ_AFTERBURN("EPOC", BriratecActivityData.AFTERBURN);

        final String sdkKey;
        final String frameworkKey;


        SdkActivityType(String sdkKey, String frameworkKey){
            this.sdkKey = sdkKey;
            this.frameworkKey = frameworkKey;
        }

        /**
         * By default the SDK value passes through unchanged as an Integer.
         */
        Number convertValue(Integer sdkValue){
            return sdkValue;
        }
    }
}
