package com.briratec.sdk;

import android.util.Log;

import java.util.Calendar;

/**
 * Represents one minute of activity.
 */
public class BriratecActivityMinute {
    private static final String TAG = "BriratecActivityMinute";
    /**
     * Never assigned elsewhere, so every instance reports -1.
     */
    private final int cumulativeIndex = -1;
    /**
     * -1 marks an unset time, so a real epoch value of -1 ms cannot be told apart from unset.
     */
    private long time = -1;
    private BriratecDateTime utcTime;
    private BriratecActivityData activityData;

    @SuppressWarnings("unused")
    private BriratecActivityMinute() {
    }

    public BriratecActivityMinute(long time, BriratecActivityData activityData) {
        this.time = time;
        this.activityData = activityData;
        Log.v(TAG, "created activityMinute with time " + this.time);
    }

    /**
     * Epoch time in milliseconds of the activity minute.
     * @return time
     */
    public long getTime() {
        // Built from utcTime in the default time zone. BriratecDateTime months are treated as
        // 1-based, e.g. 3 becomes Calendar month 2. The result is cached in time.
        if (time == -1 && utcTime != null) {
            Calendar cal = Calendar.getInstance();
            cal.set(utcTime.getYear(), utcTime.getMonth()-1, utcTime.getDay(),
                    utcTime.getHour(), utcTime.getMin(), 0);
            time = cal.getTimeInMillis();
        }
        return time;
    }

    /**
     * Date and time of the activity minute.
     * @return date time
     */
    public BriratecDateTime getUtcTime() {
        // Derived from time on first use and cached.
        if (utcTime == null && time != -1) {
            utcFromMS();
        }
        return utcTime;
    }

    /**
     * Seconds and milliseconds are dropped. Fields are read in the default time zone, and
     * Calendar's 0-based month is shifted to 1-based.
     */
    private void utcFromMS() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        utcTime = new BriratecDateTime(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1,
                cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
    }

    /**
     * Activity data for this minute.
     * @return briratec activity data
     */
    public BriratecActivityData getData() {
        return activityData;
    }

    @Override
    public String toString() {
        if (utcTime == null) {
            if (time != -1) {
                // activity minutes return milliseconds
                utcFromMS();
            } else {
                Log.e(TAG, "Activity minute has no data");
            }
        }
        return String.valueOf(utcTime) + " (Idx: " + cumulativeIndex + ") " + activityData.toString();
    }

    /**
     * Index of the associated cumulative entry; always -1.
     * @return activity minute index
     */
    public int getCumulativeIndex() {
        return cumulativeIndex;
    }
}
