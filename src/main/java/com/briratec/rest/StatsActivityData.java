/*
 * Holds statistics-style activity figures built from server JSON rather than counted live. Each
 * static factory reads its values with defaults of 0 and calls the private constructor, passing 0
 * for heart rate. The factories differ only in which keys they read and how they divide. Because
 * updateActivityCounts ignores its input, stepCount changes only through the constructors and
 * resetActivity.
 */
package com.briratec.rest;

import org.json.JSONObject;

public class StatsActivityData extends ActivityData {

    private static final String TAG = StatsActivityData.class.getSimpleName();

    /**
     * Kept separately from the walk, run and stair counts that the parent constructor takes.
     */
    private int                 stepCount;

    public StatsActivityData() {
        super();
        this.stepCount = 0;
    }

    private StatsActivityData(int stepCount, int walkCount, int runCount, int stairCount, double activitySeconds, int heartRate, double calories, double distance) {
        super(walkCount, runCount, stairCount, activitySeconds, heartRate, calories, distance);
        this.stepCount = stepCount;
    }

    // Create a StatsActivityData from the total activity counts and the activity totals.
    public static StatsActivityData createStatsActivityData(final JSONObject rawTotalActivityData, final JSONObject activity) {
        int run = rawTotalActivityData.optInt("runCount", 0);
        int walk = rawTotalActivityData.optInt("walkCount", 0);
        int stairs = rawTotalActivityData.optInt("stairCount", 0);
        double calories = activity.optInt("calories", 0);
        double distance = activity.optDouble("distance", 0);
        double activitySeconds = activity.optInt("activitySeconds", 0);

        // The step count is the sum of the three activity counts: walk 100, run 20 and stairs 5
        // give 125.
        return new StatsActivityData(walk+run+stairs, walk, run, stairs, activitySeconds, 0, calories, distance);
    }

    /**
     * Returns 0 when the count is zero or negative instead of dividing; int division truncates, so
     * 7000 steps over 3 days gives 2333.
     */
    private static int getAverage(int total, int count) {
        if (count <= 0) {
            return 0;
        } else {
            return (total / count);
        }
    }

    /**
     * Same guard for doubles, where the division keeps the fraction: 10.0 over 4 days gives 2.5.
     */
    private static double getAverage(double total, int count) {
        if (count <= 0) {
            return 0;
        } else {
            return (total / count);
        }
    }

    // Each total is divided by the day count stored under the same key in the second object.
    public static StatsActivityData createAverageStatsActivityData(final JSONObject rawTotalActivityData, final JSONObject averageActivity) {
        int steps = rawTotalActivityData.optInt("totalSteps", 0);
        int run = rawTotalActivityData.optInt("runCount", 0);
        int walk = rawTotalActivityData.optInt("walkCount", 0);
        int stairs = rawTotalActivityData.optInt("stairCount", 0);
        double calories = rawTotalActivityData.optInt("calories", 0);
        double distance = rawTotalActivityData.optDouble("distance", 0);
        double activitySeconds = rawTotalActivityData.optInt("activitySeconds", 0);

        // For example, a total walkCount of 300 with walkCount 4 here gives an average of 75; a
        // key missing from this object gives a divisor of 0 and so an average of 0.
        int totalDays = averageActivity.optInt("totalSteps", 0);
        int runDays = averageActivity.optInt("runCount", 0);
        int walkDays = averageActivity.optInt("walkCount", 0);
        int stairsDays = averageActivity.optInt("stairCount", 0);
        int caloriesDays = averageActivity.optInt("calories", 0);
        int distanceDays = averageActivity.optInt("distance", 0);
        int activitySecondsDays = averageActivity.optInt("activitySeconds", 0);

        return new StatsActivityData(getAverage(steps, totalDays), getAverage(walk, walkDays), getAverage(run, runDays), getAverage(stairs, stairsDays), getAverage(activitySeconds, activitySecondsDays), 0, getAverage(calories, caloriesDays), getAverage(distance, distanceDays));
    }

    /**
     * Divides every total by the same day count, so a totalFullDays of 0 or less yields all zeros.
     */
    public static StatsActivityData createAverageStatsActivityData(final JSONObject rawTotalActivityData, final int totalFullDays) {
        int steps = rawTotalActivityData.optInt("totalSteps", 0);
        int run = rawTotalActivityData.optInt("runCount", 0);
        int walk = rawTotalActivityData.optInt("walkCount", 0);
        int stairs = rawTotalActivityData.optInt("stairCount", 0);
        double calories = rawTotalActivityData.optInt("calories", 0);
        double distance = rawTotalActivityData.optDouble("distance", 0);
        double activitySeconds = rawTotalActivityData.optInt("activitySeconds", 0);

        return new StatsActivityData(getAverage(steps, totalFullDays), getAverage(walk, totalFullDays), getAverage(run, totalFullDays), getAverage(stairs, totalFullDays), getAverage(activitySeconds, totalFullDays), 0, getAverage(calories, totalFullDays), getAverage(distance, totalFullDays));
    }

    /**
     * Carries only steps, stairs and activity seconds; walk, run, calories and distance are set to
     * 0.
     */
    public static StatsActivityData createBestActivityData(final JSONObject rawPersonalBestActivityData) {
        int bestSteps = rawPersonalBestActivityData.optInt("personalBestSteps", 0);
        int bestStairs = rawPersonalBestActivityData.optInt("personalBestStairs", 0);
        double bestActivitySeconds = rawPersonalBestActivityData.optInt("personalBestActivitySeconds", 0);

        return new StatsActivityData(bestSteps, 0, 0, bestStairs, bestActivitySeconds, 0, 0, 0);
    }

    /**
     * Same shape as the personal-best result, but read from precomputed average keys, with no
     * division done here.
     */
    public static StatsActivityData createAverageActivityData(final JSONObject avgActivityData) {
        int averageSteps = avgActivityData.optInt("averageSteps", 0);
        int averageStairs = avgActivityData.optInt("averageStairs", 0);
        double averageActivitySeconds = avgActivityData.optInt("averageActivitySeconds", 0);

        return new StatsActivityData(averageSteps, 0, 0, averageStairs, averageActivitySeconds, 0, 0, 0);
    }

    @Override
    public ActivityData copyActivityData() {
        // Copies every field, including stepCount, and keeps the copy a StatsActivityData.
        return new StatsActivityData(stepCount, walkCount, runCount, stairCount, activitySeconds, heartRate, calories, distance);
    }

    @Override
    public void updateActivityCounts(int walkCount, int runCount, int stairCount, double activitySeconds, double calories, double distance) {
        // Intentionally empty: stats data is not updated incrementally.
    }

    /**
     * Clears stepCount in addition to whatever the parent reset clears.
     */
    @Override
    public void resetActivity() {
        super.resetActivity();
        this.stepCount = 0;
    }

    @Override
    public int  getStepCount() {
        return stepCount;
    }

    /**
     * Stats objects never count as a full day and carry no date.
     */
    @Override
    public boolean isFullDay() {
        return false;
    }
    @Override
    public String getActivityDate() {
        return null;
    }

}
