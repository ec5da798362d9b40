/*
 * Builds the per-day activity series for charts from a JSON response and keeps a caller-supplied
 * record of best values up to date while doing so. parseChartResponses walks the activityData
 * array. For each kept day it first raises the bests, then looks up that day's sleep minutes in a
 * map keyed by midnight epoch milliseconds and raises the best sleep too. When a user is given,
 * the server's record for today is replaced by the user's live daily data, which is added last.
 */
package com.briratec.app.api;

import android.support.v4.util.LongSparseArray;
import android.util.Log;

import com.briratec.app.util.DateUtil;
import com.briratec.rest.ActivityData;
import com.briratec.rest.Motion;
import com.briratec.rest.User;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ChartResponseParser {
    private static final String TAG = "ChartResponseParser";
    private static final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());


    /**
     * Keeps per-field maxima in bestData: for distance, calories, activity seconds and stair
     * count, a strictly larger value in newData replaces the stored one. The bests across a series
     * may therefore come from different days.
     */
    private static void checkAgainstBests(ActivityData bestData, ActivityData newData) {
        if (newData.getStepCount() > bestData.getStepCount()) {
            bestData.setWalkCount(newData.getStepCount());
        }
        if (newData.getDistance() > bestData.getDistance()) {
            bestData.setDistance(newData.getDistance());
        }
        if (newData.getCalories() > bestData.getCalories()) {
            bestData.setCalories(newData.getCalories());
        }
        if (newData.getActivitySeconds() > bestData.getActivitySeconds()) {
            bestData.setActivitySeconds(newData.getActivitySeconds());
        }
        if (newData.getStairCount() > bestData.getStairCount()) {
            bestData.setStairCount(newData.getStairCount());
        }
    }

    /**
     * Returns null, after logging, when the string cannot be parsed as yyyy-MM-dd, so callers must
     * null-check the result.
     */
    private static Date getDateFromString(String dateStr) {
        try {
            return dateFormatter.parse(dateStr);
        } catch (ParseException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return null;
    }

    /**
     * Strips the time of day by formatting to yyyy-MM-dd and parsing back. For example, 14:30 on a
     * day becomes 00:00 of that day in the default time zone, which is the form the sleep map keys
     * are compared against.
     */
    private static Date getDateNoTimeFromDate(Date input) {
        try {
            return dateFormatter.parse(dateFormatter.format(input));
        } catch (ParseException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return null;
    }

    private static void injectSleepDataIntoActivityData(ActivityData newData,
                                                        ActivityData bestData,
                                                        LongSparseArray<Integer> activityDateToSleepMins) {
        Date activityDate = getDateFromString(newData.getActivityDate());
        if (activityDateToSleepMins != null && activityDate != null) {
            Date thisActivityDate = getDateFromString(newData.getActivityDate());
            if (thisActivityDate != null) {
                thisActivityDate = getDateNoTimeFromDate(thisActivityDate);
                assert thisActivityDate != null;

                // The key is that midnight's epoch milliseconds, so a map built with any other
                // time of day on the same date would not match.
                final Integer mins = activityDateToSleepMins.get(thisActivityDate.getTime());
                // A day absent from the map gets zero sleep minutes rather than keeping whatever
                // value was there.
                newData.setSleepMinutes(mins != null ? mins : 0);

                //then apply to the sleep data to the best, if its high enough.
                if (newData.getSleepMinutes() > bestData.getSleepMinutes()) {
                    bestData.setSleepMinutes(newData.getSleepMinutes());
                }
            }
        }
    }

    static ActivityData[] parseChartResponses(String response,
                                                     ActivityData bests,
                                                     User user,
                                                     LongSparseArray<Integer> activityDateToSleepMins) throws JSONException {

        JSONObject jsonBody = new JSONObject(response);

        // Activity Data
        JSONArray chartData = jsonBody.getJSONArray("activityData");
        ArrayList<ActivityData> data = new ArrayList<>();

        String rightNow = DateUtil.getCurrentDateAsString();

        for (int i = 0; i < chartData.length(); i++) {
            JSONObject dataObj = chartData.getJSONObject(i);
            ActivityData thisActData = new ActivityData(dataObj);
            // With a user present, the server's record dated today (equal to rightNow) is skipped,
            // so the live record added below is the only one for today. With no user, every record
            // is kept.
            if (user == null || !rightNow.equals(thisActData.getActivityDate())) {
                checkAgainstBests(bests, thisActData);
                injectSleepDataIntoActivityData(thisActData, bests, activityDateToSleepMins);
                data.add(thisActData);
            }
        }

        if (user != null) {
            ActivityData activityData = user.getMotionState().getActivityData(Motion.ActivityType.ACTIVITY_TYPE_DAILY);
            // Stamps today's date on the live data so the sleep lookup below finds today's
            // minutes.
            activityData.setActivityDate(DateUtil.getCurrentDateAsString());
            checkAgainstBests(bests, activityData);
            injectSleepDataIntoActivityData(activityData, bests, activityDateToSleepMins);
            data.add(activityData);
        }

        return data.toArray(new ActivityData[data.size()]);

    }
}
