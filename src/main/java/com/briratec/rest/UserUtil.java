/*
 * Copies a server "userState" JSON reply into a User and into local storage, returning false when
 * the user is null or any required JSON field is missing or of the wrong type.
 * updateUserFromUserState handles the sections in a fixed order: the myland save file, the basic
 * user fields and profile, the Motion statistics, the goals, the tile configuration and the
 * profile picture. Each section writes straight into the shared User, its Motion state, an
 * internal file or the "user" shared preferences. clearMyLandData is the helper that resets the
 * myland file when the reply carries no myland object.
 */
package com.briratec.rest;

import android.content.Context;
import android.util.Log;

import com.briratec.app.model.Energy;
import com.briratec.app.model.Extra;
import com.briratec.sdk.BriratecActivityData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class UserUtil {

    private static final String TAG = "UserUtil";

    /**
     * Fields are written into user as each section is parsed, so a JSONException thrown partway
     * leaves the earlier updates in place even though false is returned. activityDate is stamped
     * only on the daily activity data.
     */
    static boolean updateUserFromUserState(Context context, User user, JSONObject jsonObject, String activityDate) {
        Context mContext = context;
        User mUser = user;
        JSONObject mUserJSONObject = jsonObject;
        String mActivityDate = activityDate;

        // Only the user is checked here. A null jsonObject is not caught by the JSONException
        // handler below.
        if(mUser == null) {
            Log.e(TAG, "user is null in updateUserFromUserState");
            return false;
        }

        try {
            // Validate that this JSON object contains all the information relevant to this operation

            JSONObject userStateJSONObject;
            if((userStateJSONObject = mUserJSONObject.getJSONObject("userState")) != null) {

                // Process myland data
                JSONObject mylandJSONObject;
                // optJSONObject returns null both when "myland" is absent and when it is not an
                // object, and either case resets the saved file.
                if ((mylandJSONObject = userStateJSONObject.optJSONObject("myland")) == null) {
                    clearMyLandData(mContext);
                } else {
                    // Save myland data
                    InternalStorageUtil.storeStringToFile(mContext, "mylandsave.json",
                            mylandJSONObject.getString("myland"));
                }

                // Get user information (Always included)
                JSONObject userJsonObject = userStateJSONObject.getJSONObject("user");
                // The username is taken from the "email" field, and getString throws if that field
                // is missing, which ends the whole update with false.
                mUser.setUsername(userJsonObject.getString("email"));
                // has() alone is not enough, because a JSON null would otherwise be stored as a
                // string, so an absent or null birthday leaves the previous value untouched.
                if(userJsonObject.has("birthday") && !userJsonObject.isNull("birthday")) {
                    mUser.setBirthday(userJsonObject.getString("birthday"));
                }
                // parseProfile is given the whole userState object, not just the nested "user"
                // object.
                mUser.parseProfile(mContext, userStateJSONObject);

                // ------ Begin Motion ------
                Motion mMotion = mUser.getMotionState();

                // With no "stats" key, all seven Motion slots are reset to empty objects. When
                // "stats" is present, each slot is replaced only if its keys appear, so a missing
                // key keeps whatever the slot held before.
                if(!userStateJSONObject.has("stats")) {
                    mMotion.setActivityData( new ActivityData(), Motion.ActivityType.ACTIVITY_TYPE_DAILY);
                    mMotion.setActivityData( new ActivityData(), Motion.ActivityType.ACTIVITY_TYPE_WEEKLY);
                    mMotion.setActivityData( new ActivityData(), Motion.ActivityType.ACTIVITY_TYPE_ALLTIME);
                    mMotion.setEnergyData( new Energy());
                    mMotion.setActivityData( new StatsActivityData(), Motion.ActivityType.ACTIVITY_TYPE_PERSONALBEST );
                    mMotion.setActivityData( new StatsActivityData(), Motion.ActivityType.ACTIVITY_TYPE_PERSONALBEST_WEEKLY );
                    mMotion.setActivityData( new StatsActivityData(), Motion.ActivityType.ACTIVITY_TYPE_DAILYAVERAGE );
                } else {
                    // Get stats information
                    JSONObject statsJSONObject = userStateJSONObject.getJSONObject("stats");

                    // Parse daily data
                    if(statsJSONObject.has("dailyMotions")) {
                        JSONObject dailyMotionsJSONObject = statsJSONObject.getJSONObject("dailyMotions");
                        ActivityData activityData = new ActivityData(dailyMotionsJSONObject);
                        // Only the daily data gets a data version and an activity date. The
                        // weekly, all-time and stats slots are stored exactly as parsed.
                        activityData.setDataVersion(ServerConstants.ACTIVITY_DATA_VERSION);
                        activityData.setActivityDate(mActivityDate);
                        mMotion.setActivityData(activityData, Motion.ActivityType.ACTIVITY_TYPE_DAILY);
                    }

                    // Parse weekly data
                    if(statsJSONObject.has("weeklyMotions")) {
                        JSONObject weeklyMotionsJSONObject = statsJSONObject.getJSONObject("weeklyMotions");
                        ActivityData activityData = new ActivityData(weeklyMotionsJSONObject);
                        mMotion.setActivityData(activityData, Motion.ActivityType.ACTIVITY_TYPE_WEEKLY);
                    }

                    // Parse all time data
                    if(statsJSONObject.has("totalMotions")) {
                        JSONObject totalMotionsJSONObject = statsJSONObject.getJSONObject("totalMotions");
                        ActivityData activityData = new ActivityData(totalMotionsJSONObject);
                        mMotion.setActivityData(activityData, Motion.ActivityType.ACTIVITY_TYPE_ALLTIME);
                    }

                    // Parse energy data
                    if(statsJSONObject.has("energyCreated") || statsJSONObject.has("energyEarned")
                            || statsJSONObject.has("energyConsumed")) {
                        // Energy is built from the whole stats object as soon as any one of the
                        // three energy keys is present.
                        Energy energy = new Energy(statsJSONObject);
                        mMotion.setEnergyData(energy);
                    }

                    // Parse stats personal best data
                    if(statsJSONObject.has("bestMotions") && statsJSONObject.has("bestIndividualMotions")) {

                        JSONObject bestMotionsJSON 			   = statsJSONObject.getJSONObject("bestMotions");
                        JSONObject bestIndividualMotionsJSON   = statsJSONObject.getJSONObject("bestIndividualMotions");

                        ActivityData activityData = StatsActivityData.createStatsActivityData(bestMotionsJSON,
                                bestIndividualMotionsJSON);

                        mMotion.setActivityData(activityData, Motion.ActivityType.ACTIVITY_TYPE_PERSONALBEST);
                    }

                    // Parse stats personal best weekly data
                    if (statsJSONObject.has( "bestWeeklyMotions" ) && statsJSONObject.has( "bestIndividualWeeklyMotions" ) ) {

                        JSONObject bestWeeklyMotionsJSON 			   = statsJSONObject.getJSONObject("bestWeeklyMotions");
                        JSONObject bestIndividualWeeklyMotionsJSON 	   = statsJSONObject.getJSONObject("bestIndividualWeeklyMotions");

                        ActivityData activityData = StatsActivityData.createStatsActivityData(bestWeeklyMotionsJSON,
                                bestIndividualWeeklyMotionsJSON);

                        mMotion.setActivityData(activityData, Motion.ActivityType.ACTIVITY_TYPE_PERSONALBEST_WEEKLY);
                    }

                    // Parse stats personal daily average total
                    if (statsJSONObject.has( "totalMotionsForAverage" ) && statsJSONObject.has( "numAvgDays" ) ) {

                        JSONObject totalMotionsForAverageJson 	= statsJSONObject.getJSONObject("totalMotionsForAverage");

                        // has() was checked above, but optInt still falls back to 0 if
                        // "numAvgDays" is not numeric.
                        ActivityData activityData = StatsActivityData.createAverageStatsActivityData(totalMotionsForAverageJson,
                                statsJSONObject.optInt("numAvgDays", 0));

                        mMotion.setActivityData(activityData, Motion.ActivityType.ACTIVITY_TYPE_DAILYAVERAGE);
                    }
                }
                // ------ End Motion ------

                /* **********************************************************
                 * If the reply included goal information, extract and save it
                */
                if(userStateJSONObject.has("goalsv2")) {
                    JSONObject goalsJsonObject = userStateJSONObject.getJSONObject("goalsv2");
                    // STAIR and RUN are skipped in this loop. STAIR is set from the separate
                    // "goals" object below, and RUN is not set by this method at all.
                    for(Goal.Category category: Goal.Category.values()) {
                        if(category == Goal.Category.STAIR) {
                            continue;
                        }
                        if(category == Goal.Category.RUN) {
                            continue;
                        }
                        if(goalsJsonObject.has(category.getGoalConstant())) {
                            // the distance goal is converted from miles; non-positive values are rejected
                            if(category == Goal.Category.DISTANCE
                                    && goalsJsonObject.has(category.getGoalConstant())) {
                                // A missing or non-numeric distance defaults to -1.0, so it falls
                                // into the warning branch and keeps the old goal. For example, a
                                // value of 3.1 is stored as 3.1 / MI_PER_KM.
                                double dgoal = goalsJsonObject.optDouble(category.getGoalConstant(), -1.0);
                                if(dgoal > 0.0) {
                                    mUser.setGoal(category, (dgoal / BriratecActivityData.MI_PER_KM));
                                } else {
                                    Log.w(TAG, "Synchronization error in User JSON Goals v2.");
                                }
                            } else {
                                // optDouble falls back to the user's current goal, so a
                                // non-numeric value keeps the existing goal rather than failing.
                                mUser.setGoal(category, goalsJsonObject.optDouble(category.getGoalConstant(),
                                        mUser.getGoal(category)));
                            }
                        }
                    }
                }

                /* **********************************************************
                 * Check to see if the reply included sub goal information, extract and save it
                 */
                if(userStateJSONObject.has("goals")) {
                    JSONObject goalsJSONObject = userStateJSONObject.getJSONObject("goals");
                    // When "goals" is present, getDouble requires "stairs", and its absence makes
                    // the method return false after all the earlier updates have already been
                    // applied.
                    mUser.setGoal(Goal.Category.STAIR, goalsJSONObject.getDouble("stairs"));
                }

                /* **********************************************************
                 * If the reply included tile configuration information, extract and save it
                */
                if(userStateJSONObject.has("tiles_configuration")) {
                    JSONArray tilesJSONArray = userStateJSONObject.getJSONArray("tiles_configuration");
                    // The array is stored as its raw JSON text under "tiles_configuration".
                    // apply() writes asynchronously, so the method can return before the value is
                    // on disk.
                    mContext.getSharedPreferences("user", Context.MODE_PRIVATE).edit()
                            .putString("tiles_configuration", tilesJSONArray.toString()).apply();
                }

                /* **********************************************************
                 * If the reply included a profile picture url, extract and save it
                 */
                if(userJsonObject.has("profile_picture_url") && !userJsonObject.isNull("profile_picture_url")) {
                    // The URL is wrapped in an Extra holding a single entry, and both the Extra
                    // key and the inner key are "profile_picture_url".
                    Extra profilePictureUrl = new Extra();
                    profilePictureUrl.putValue("profile_picture_url", userJsonObject.getString("profile_picture_url"));
                    mUser.putExtra("profile_picture_url", profilePictureUrl);
                }

                /* **********************************************************
                 * Leaderboard data is read but not stored
                 */
                if( userStateJSONObject.has("leaderBoard") ) {
                    // The value is discarded, but getJSONArray still throws if "leaderBoard" is
                    // not an array, which makes the method return false.
                    userStateJSONObject.getJSONArray("leaderBoard");
                }
            }
        } catch (JSONException e) {
            // Any JSONException from any section lands here, so there is no partial success
            // result, only true or false.
            Log.e(TAG, "problem in updateUserFromUserState", e);
            return false;
        }
        return true;
    }

    /**
     * Writes the text of an empty JSONObject, "{}", so the file still holds valid JSON instead of
     * being deleted.
     */
    static void clearMyLandData(Context context) {
        InternalStorageUtil.storeStringToFile(context, "mylandsave.json", new JSONObject().toString());
    }
}
