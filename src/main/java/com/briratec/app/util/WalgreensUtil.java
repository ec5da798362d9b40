/*
 * Turns a user's daily activity distance into points at 20 per whole mile, and into progress
 * toward a 100-point daily goal.
 */
package com.briratec.app.util;

import com.briratec.rest.ActivityData;
import com.briratec.rest.Motion;
import com.briratec.rest.User;

public class WalgreensUtil {
    private static final int STEPS_PER_MILE = 2000;
    private static final int POINTS_PER_MILE = 20;

    // Daily points goal
    public static final int POINTS_GOAL_DAILY = 100;

    public static double getPercentCompleteForActivity(ActivityData activity) {
        if (activity == null) {
            return 0;
        }

        // Distance times 20, divided by 100, so 5 miles gives 1, the goal reached.
        return activity.getDistance() * POINTS_PER_MILE / POINTS_GOAL_DAILY;
    }

    /**
     * The cast applies to the distance before multiplying, so any fractional part is dropped
     * first; a null activity earns 0.
     */
    public static int getPointsForActivity(ActivityData activity) {
        if (activity == null) {
            return 0;
        }

       // Only whole miles earn points
       return (int) activity.getDistance() * POINTS_PER_MILE;
    }

    public static int getPointsForUser(User user) {
        if (user == null) {
            return 0;
        }

        if (user.getMotionState() == null) {
            return 0;
        }

        // Only the daily activity counts; a missing user or motion state gives 0.
        ActivityData dailyActivity = user.getMotionState().getActivityData(Motion.ActivityType.ACTIVITY_TYPE_DAILY);

        return getPointsForActivity(dailyActivity);
    }
}
