/*
 * Holds one user's activity state: six ActivityData slots chosen by ActivityType, an Energy total,
 * a list of earlier day totals, and a bucket that adds up motion counts for the current minute.
 * The constructors and newDay stamp the daily slot with ServerConstants.ACTIVITY_DATA_VERSION and
 * today's date. updateMinuteData feeds the minute bucket and swaps in a fresh one whenever the
 * clock minute has moved on. The other slots are only read or replaced through getActivityData and
 * setActivityData.
 */
package com.briratec.rest;

import android.util.Log;

import com.briratec.app.model.Energy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Motion implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String TAG = "Motion";

    public enum MotionType {
        MOTION_TYPE_STEPS,
        MOTION_TYPE_WALKING,
        MOTION_TYPE_RUNNING,
        MOTION_TYPE_STAIRS,
        MOTION_TYPE_SECONDS,
        MOTION_TYPE_DISTANCE,
        MOTION_TYPE_CALORIES,
        MOTION_TYPE_UNKNOWN,
        MOTION_TYPE_STATIONARY,
        MOTION_TYPE_CHEATING,
        MOTION_TYPE_CAR,
        MOTION_TYPE_STATIONARY_LOW_POWER
    }

    public enum ActivityType {
        ACTIVITY_TYPE_DAILY,
        ACTIVITY_TYPE_WEEKLY,
        ACTIVITY_TYPE_ALLTIME,
        ACTIVITY_TYPE_PERSONALBEST,
        ACTIVITY_TYPE_PERSONALBEST_WEEKLY,
        ACTIVITY_TYPE_DAILYAVERAGE,
    }

    private ActivityData dailyActivity = new ActivityData();
    private ActivityData weeklyActivity = new ActivityData();
    private ActivityData totalActivity = new ActivityData();
    /**
     * The three statistics slots start out as StatsActivityData, but setActivityData can later
     * replace them with any ActivityData.
     */
    private ActivityData bestActivity = new StatsActivityData();
    private ActivityData bestWeeklyActivity = new StatsActivityData();
    private ActivityData averageActivity = new StatsActivityData();
    private Energy totalEnergy = new Energy();
    /**
     * Stays null until getPreviousActivityTotal first runs, so removePreviousActivityTotal()
     * without an argument needs that call to have happened first.
     */
    private List<ActivityData> dayActivityTotals;
    private MinuteActivity minuteData = new MinuteActivity();

    /**
     * Running totals for a single clock minute; timeCount is minutes since the epoch, so 125000 ms
     * gives 2.
     */
    private class MinuteActivity implements Serializable {

        int walkCount = 0;
        int runCount = 0;
        int stairCount = 0;
        double activitySeconds = 0;
        double calories = 0;
        double distance = 0;
        boolean pebble = false;
        long timeCount;

        public MinuteActivity() {
            timeCount = System.currentTimeMillis()/(60000);
        }

        /**
         * Adds the arguments to the stored totals instead of replacing them, so repeated calls
         * within one minute add up.
         */
        public void updateActivityCounts(int walkCount, int runCount, int stairCount, double activitySeconds, double calories, double distance) {
            this.walkCount += walkCount;
            this.runCount += runCount;
            this.stairCount += stairCount;
            this.activitySeconds += activitySeconds;
            this.calories += calories;
            this.distance += distance;
        }

        public long getTimeCount() {
            return timeCount;
        }

        public void setTimeCount(long timeCount) {
            this.timeCount = timeCount;
        }

        public boolean isPebble() {
            return pebble;
        }

        public void setPebble(boolean pebble) {
            this.pebble = pebble;
        }

        public int getWalkCount() {
            return walkCount;
        }

        public void setWalkCount(int walkCount) {
            this.walkCount = walkCount;
        }
    }

    public Motion() {
        dailyActivity.setDataVersion(ServerConstants.ACTIVITY_DATA_VERSION);
        dailyActivity.setActivityDate(Rest.getCurrentDateAsString());
        totalEnergy.setDataVersion(ServerConstants.ACTIVITY_DATA_VERSION);
        minuteData.setTimeCount(System.currentTimeMillis() / 60000);
    }

    /**
     * Only the dailyActivity entry is read, and its date is then set to today whatever the JSON
     * held. If parsing fails, dailyActivity keeps its default instance, which has no version or
     * date set.
     */
    public Motion(JSONObject obj) {
        if (obj.has("dailyActivity")) {
            try {
                dailyActivity = new ActivityData(obj.getJSONObject("dailyActivity"));
                dailyActivity.setDataVersion(ServerConstants.ACTIVITY_DATA_VERSION);
                dailyActivity.setActivityDate(Rest.getCurrentDateAsString());
            } catch (JSONException e) {
                Log.e(TAG, "Exception in rawMotionState()", e);
            }
        }
    }

    /**
     * Starts a fresh, empty daily record; the old one is dropped here, not saved into the previous
     * totals list.
     */
    public void newDay() {
        dailyActivity = new ActivityData();
        dailyActivity.setDataVersion(ServerConstants.ACTIVITY_DATA_VERSION);
        dailyActivity.setActivityDate(Rest.getCurrentDateAsString());
    }

    /**
     * Set the activity data of a given type
     *
     * @param actData the new activity data
     * @param type    the type of the activity data
     */
    public void setActivityData(ActivityData actData, ActivityType type) {
        switch (type) {
            case ACTIVITY_TYPE_DAILY:
                dailyActivity = actData;
                break;
            case ACTIVITY_TYPE_WEEKLY:
                weeklyActivity = actData;
                break;
            case ACTIVITY_TYPE_ALLTIME:
                totalActivity = actData;
                break;
            case ACTIVITY_TYPE_PERSONALBEST:
                bestActivity = actData;
                break;
            case ACTIVITY_TYPE_PERSONALBEST_WEEKLY:
                bestWeeklyActivity = actData;
                break;
            case ACTIVITY_TYPE_DAILYAVERAGE:
                averageActivity = actData;
                break;
            default:
                break;
        }
    }

    /**
     * Get The activty data given a type
     *
     * @param type the type of activity to get
     */
    public ActivityData getActivityData(ActivityType type) {
        // Every current ActivityType has a case, so the default null only applies if a new enum
        // value is added without a case here.
        switch (type) {
            default:
                return null;
            case ACTIVITY_TYPE_DAILY:
                return dailyActivity;
            case ACTIVITY_TYPE_WEEKLY:
                return weeklyActivity;
            case ACTIVITY_TYPE_ALLTIME:
                return totalActivity;
            case ACTIVITY_TYPE_PERSONALBEST:
                return bestActivity;
            case ACTIVITY_TYPE_PERSONALBEST_WEEKLY:
                return bestWeeklyActivity;
            case ACTIVITY_TYPE_DAILYAVERAGE:
                return averageActivity;
        }
    }

    public void setEnergyData(Energy energyData) {
        this.totalEnergy = energyData;
    }

    public Energy getEnergyData() {
        return totalEnergy;
    }

    /**
     * Returns the list itself, not a copy, only when it has entries. An empty list and the first
     * call both return null, and the first call also creates the empty list.
     */
    public List<ActivityData> getPreviousActivityTotal() {
        if (dayActivityTotals != null) {
            if (dayActivityTotals.size() > 0)
                return dayActivityTotals;
            return null;
        }

        dayActivityTotals = new ArrayList<>();
        return null;
    }

    public void removePreviousActivityTotal() {
        dayActivityTotals.clear();
    }

    /**
     * Removes up to size entries from the front of the list: a size of 0 or less removes nothing,
     * and a size larger than the list empties it. A null list is left alone.
     */
    public void removePreviousActivityTotal(int size) {
        if (dayActivityTotals != null) {
            Iterator<ActivityData> it = dayActivityTotals.iterator();
            int count = 0;
            while (it.hasNext() && count < size) {
                it.next();
                it.remove();
                count++;
            }
        }
    }

    public void updateMinuteData(int walkCount, int runCount, int stairCount, double activitySeconds, double calories, double distance) {
        //check the time and see if it changed from last time
        long newTime = System.currentTimeMillis() / 60000;
        long oldTime = minuteData.getTimeCount();
        // Any change of minute, even a backward clock change, throws away the old bucket after
        // logging it and starts a new one stamped with the new minute.
        if (newTime != oldTime) {
            Log.i(TAG, "time new: " + newTime + " old: " + oldTime + " walking: " + minuteData.getWalkCount());
            Log.i(TAG, "old minute data:" + minuteData);
            minuteData = new MinuteActivity();
            minuteData.setTimeCount(newTime);
            Log.i(TAG, "new minute data:" + minuteData);
        }
        // Runs after the possible reset, so the new counts always go into the bucket for the
        // current minute.
        minuteData.updateActivityCounts(walkCount, runCount, stairCount, activitySeconds, calories, distance);
    }
}
