/*
 * Builds and updates a friend's profile from server JSON. This covers names, ids, time zone
 * offset, friend status, a profile picture URL kept as an extra, and a Motion holding daily,
 * personal-best and daily-average activity. The constructor reads a full friend object into a
 * fresh Motion, while updateFrom merges a partial object into the current values. Parse errors in
 * the constructor are logged, so a partly filled user keeps whatever was read before the error.
 */
package com.briratec.rest;

import android.util.Log;

import com.briratec.app.model.Extra;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendUser extends DefaultUser {
    private static final String TAG = "FriendUser";

    private String firstName;
    private String lastName;
    private long lastUpdatedTimeStamp;
    private boolean isRequestor;
    private String friendStatus;
    private long timeZoneOffset;

    /**
     * Each key is read only when present and not JSON null, so absent keys leave the Java
     * defaults: null strings and zero numbers.
     */
    public FriendUser(JSONObject obj){

        try {
            if (obj.has("firstName") && !obj.isNull("firstName")) {
                this.firstName = obj.getString("firstName");
            }

            if (obj.has("lastName") && !obj.isNull("lastName")) {
                this.lastName = obj.getString("lastName");
            }

            if (obj.has("facebookId") && !obj.isNull("facebookId") && facebookId == null) {
                facebookId = obj.getString("facebookId");
            }

            // briratecUserId wins over userId when both are present.
            if (obj.has("briratecUserId") && !obj.isNull("briratecUserId")) {
                briratecUserId = obj.getLong("briratecUserId");
            } else if (obj.has("userId") && !obj.isNull("userId")) {
                    // Example: {"userId": 9} alone gives 9, and adding "briratecUserId": 7 gives
                    // 7.
                    briratecUserId = obj.getLong("userId");
            }

            if (obj.has("timeZoneOffset") && !obj.isNull("timeZoneOffset")) {
                timeZoneOffset = obj.getLong("timeZoneOffset");
            }

            // Replaces the Motion made by the superclass constructor, so the stats and activity
            // blocks below write into a new, empty state.
            motionState = new Motion();

            if (obj.has("status") && !obj.isNull("status")) {
                friendStatus = obj.getString("status");
            }

            // One stats object fills two slots: personal best and daily average.
            if (obj.has("stats") && !obj.isNull("stats")) {
                JSONObject stats = obj.getJSONObject("stats");

                motionState.setActivityData(StatsActivityData.createBestActivityData(stats), Motion.ActivityType.ACTIVITY_TYPE_PERSONALBEST);
                motionState.setActivityData(StatsActivityData.createAverageActivityData(stats), Motion.ActivityType.ACTIVITY_TYPE_DAILYAVERAGE);
            }

            if (obj.has("activityData") && !obj.isNull("activityData")) {
                JSONObject activityObject = obj.getJSONObject("activityData");
                // The daily slot comes from activityData, and its timeCounter, when present,
                // becomes the last-updated timestamp; without it the timestamp stays zero.
                motionState.setActivityData(new ActivityData(obj.getJSONObject("activityData")), Motion.ActivityType.ACTIVITY_TYPE_DAILY);
                if (activityObject.has("timeCounter") && !activityObject.isNull("timeCounter")) {
                    lastUpdatedTimeStamp = activityObject.getLong("timeCounter");
                }
            }
            if(obj.has("profile_picture_url") && !obj.isNull("profile_picture_url")){
                Extra e = new Extra();
                e.putValue("profile_picture_url", obj.getString("profile_picture_url"));
                // The URL is stored in an Extra under the same name as its map key, so
                // getExtra("profile_picture_url") returns it.
                this.putExtra("profile_picture_url", e);
            }

        } catch (JSONException ex) {
            Log.e(TAG, "JSONException thrown when trying to parse friend user JSON object.", ex);
        }
    }

    /**
     * Merges a partial update, and absent keys keep their current values. userInfo.userId is
     * applied first, so a top-level briratecUserId overrides it.
     */
    public void updateFrom(JSONObject obj) throws JSONException {
        this.firstName = obj.optString("firstName", this.firstName);
        this.lastName = obj.optString("lastName", this.lastName);
        this.facebookId = obj.optString("facebookId", this.facebookId);

        // Example: {"userInfo":{"userId":9},"briratecUserId":7} first sets 9, then ends at 7.
        if (obj.has("userInfo") && !obj.isNull("userInfo")) {
            JSONObject userInfo = obj.getJSONObject("userInfo");
            this.briratecUserId = userInfo.optLong("userId", this.briratecUserId);
        }

        this.briratecUserId = obj.optLong("briratecUserId", this.briratecUserId);

        if (obj.has("motionState") && !obj.isNull("motionState")) {
            // A motionState key replaces the whole Motion and drops the slots held before. The
            // activityData and stats blocks below then write their slots into the new Motion.
            this.motionState = new Motion(obj.getJSONObject("motionState"));
        }

        if (obj.has("activityData") && !obj.isNull("activityData")) {
            // A Motion is created if none is held, so the daily slot has somewhere to go.
            if (this.motionState == null) {
                this.motionState = new Motion();
            }
            JSONObject activityObject = obj.getJSONObject("activityData");
            motionState.setActivityData(new ActivityData(obj.getJSONObject("activityData")), Motion.ActivityType.ACTIVITY_TYPE_DAILY);
            if (activityObject.has("timeCounter") && !activityObject.isNull("timeCounter")) {
                lastUpdatedTimeStamp = activityObject.getLong("timeCounter");
            }
        }

        this.friendStatus = obj.optString("status", this.friendStatus);

        // Stats are applied last, so they overwrite the personal-best and daily-average slots of a
        // Motion just loaded from motionState.
        if (obj.has("stats") && !obj.isNull("stats")) {
            if (this.motionState == null) {
                this.motionState = new Motion();
            }

            JSONObject stats = obj.getJSONObject("stats");
            motionState.setActivityData(StatsActivityData.createBestActivityData(stats), Motion.ActivityType.ACTIVITY_TYPE_PERSONALBEST);
            motionState.setActivityData(StatsActivityData.createAverageActivityData(stats), Motion.ActivityType.ACTIVITY_TYPE_DAILYAVERAGE);
        }

    }


    /**
     * Reads only the daily slot, filled from activityData by the constructor or updateFrom; the
     * personal-best and average slots are not consulted.
     */
    public int getSteps(){
        ActivityData data = this.motionState.getActivityData(Motion.ActivityType.ACTIVITY_TYPE_DAILY);
        int steps = data.getStepCount();
        return steps;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getFirstName() {
        return this.firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getLastName() {
        return this.lastName;
    }

    public void setLastUpdatedTimeStamp(long lastUpdatedTimeStamp) {
        this.lastUpdatedTimeStamp = lastUpdatedTimeStamp;
    }

    public long getLastUpdatedTimeStamp() {
        return lastUpdatedTimeStamp;
    }

    /**
     * isRequestor is not read from JSON in either parse path, so it stays false unless this setter
     * changes it.
     */
    public void setRequestor(boolean isRequestor) {
        this.isRequestor = isRequestor;
    }

    public String getFriendStatus() {
        return friendStatus;
    }

    public boolean isRequestor() {
        return isRequestor;
    }
}
