/*
 * Models a timed activity goal whose remaining amounts live in currentActivityData. The progress
 * methods either overwrite those amounts or subtract from them as new readings arrive, and each
 * reports completion once every tracked amount is zero or below. The target amounts come from a
 * copy of the starting data taken at construction, and getPercentComplete compares remaining
 * against target for challenge goals. The cumulative path needs setInitialActivityData to be
 * called first. The deadline is an elapsed-realtime timestamp fixed at construction.
 */
package com.briratec.rest;

import android.os.SystemClock;
import android.util.Log;

import java.io.Serializable;

public class Goal implements Serializable {

    /**
     * Changing this value makes previously serialized Goal instances fail to deserialize with an
     * InvalidClassException.
     */
    private static final long serialVersionUID = 2L;

    /**
     * Only CHALLENGE goals get a computed fraction in getPercentComplete; MILESTONE goals, and
     * goals with a null type, report 0.
     */
    public enum Type {
        CHALLENGE, MILESTONE,
    }

    /**
     * Each category carries the string passed to its constructor. RUN carries null, so anyone
     * reading getGoalConstant must handle a null result.
     */
    public enum Category {
        STEP("steps"),
        RUN(null),
        STAIR("stairs"),
        DISTANCE("distance"),
        CALORIE("calories"),
        ACTIVITY_MINUTES("activityTime"),
        SLEEP("sleepTime"),
        HYDRATION("hydration"),
        WEIGHT("weight"),
        DIET("diet"),
        MEDICATION("medication"),
        PAIN("pain"),
        ANXIETY("anxiety"),
        SLEEP_QUALITY("sleep_quality"),
        MORNING_STIFFNESS("morning_stiffness"),
        GLOBAL_ASSESSMENT_OF_RA("rheumatoid_arthritis"),
        FATIGUE("fatigue"),
        SLEEP_TIME("sleep_time"),
        PET( "walkPet"),
        EXERCISE("exercise"),
        BLOOD_SUGAR("checkBloodSugar"),
        GLUTEN("glutenAvoidance"),
        AVOID_SUGAR("sugarAvoidance"),
        CHORES("chores"),
        MEDITATION("meditation"),
        GOAL_1("personalGoal1"),
        GOAL_2("personalGoal2")
        ;


        String goalConstant;

        Category(String constant){this.goalConstant = constant;}

        public String getGoalConstant() {
            return goalConstant;
        }

        /**
         * Converts a category to its goal constant string.
         * @param category the category, may be null
         * @return "NONE" for a null category, otherwise the category's goal constant
         */
        public static String getSafeConstant(Category category){

            // A null category maps to the literal "NONE". RUN is a non-null category with a null
            // constant, so getSafeConstant(Category.RUN) still returns null.
            if(category==null){
                return "NONE";
            }

            return category.getGoalConstant();
        }



    }

    /**
     * Baseline reading used only by subtractCumulativeActivityDataProgress. It stays null until
     * setInitialActivityData is called, and it is the one field that is not final.
     */
    private ActivityData initialActivityData;

    /**
     * Holds the amounts still remaining. The caller's object is stored directly, so every progress
     * method below mutates the instance that was passed to the constructor.
     */
    private final ActivityData currentActivityData;
    /**
     * Fixed reference used as the denominator in getPercentComplete and as the target term in the
     * cumulative recomputation.
     */
    private final ActivityData targetActivityData;

    private final int goalId;
    private final String name;
    private final Category category;
    private final Type type;

    /**
     * The duration passed in, in milliseconds; it is never decremented, so it does not count down.
     */
    private final long msRemaining;
    private final long targetTime;

    private final int cost;
    private final int reward;

    public Goal(int goalId, String name, Category category,
                Type type, long msRemaining,
                ActivityData currentActivityData,
                int cost, int reward) {
        this.goalId = goalId;
        this.name = name;
        this.category = category;
        this.type = type;
        this.msRemaining = msRemaining;
        // Deadline on the elapsed-realtime clock. For example, a clock reading of 10,000 plus
        // 60,000 ms remaining gives 70,000, which only means something until the device reboots.
        this.targetTime = android.os.SystemClock.elapsedRealtime() + msRemaining;
        this.currentActivityData = currentActivityData;
        // The target is taken from copyActivityData() on the passed object at construction, while
        // the progress methods write only through currentActivityData.
        this.targetActivityData = currentActivityData.copyActivityData();
        this.cost = cost;
        this.reward = reward;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the constructor's millisecond duration unchanged, despite the getter's name; use
     * getTargetTime for the live deadline.
     */
    public long getSecRemaining() {
        return msRemaining;
    }

    /**
     * Note the targetTime is a timestamp based on
     * {@link SystemClock#elapsedRealtime()}, so don't persist it outside this instance.
     */
    public long getTargetTime() {
        return targetTime;
    }

    public ActivityData getTargetActivityData() { return targetActivityData; }

    public ActivityData getCurrentActivityData() {
        return currentActivityData;
    }

    /**
     * @return the completed fraction of the target for the goal's category, or 0 for
     * non-challenge goals and other categories
     */
    public float getPercentComplete() {

        // Non-challenge goals return before any division, so they never touch the activity data.
        if (this.type != Type.CHALLENGE) {
            return 0;
        }

        if(category == Category.STEP){
            // Computes (target - remaining) / target in float. For example, a target of 1000 steps
            // with 250 remaining gives 750 / 1000 = 0.75.
            return ((float)this.targetActivityData.getStepCount() - (float)this.currentActivityData.getStepCount())/(float)this.targetActivityData.getStepCount();
        } else if(category == Category.STAIR){
            return ((float)this.targetActivityData.getStairCount() - (float)this.currentActivityData.getStairCount())/(float)this.targetActivityData.getStairCount();
        } else if(category == Category.DISTANCE){
            return ((float)this.targetActivityData.getDistance() - (float)this.currentActivityData.getDistance())/(float)this.targetActivityData.getDistance();
        } else if(category ==  Category.CALORIE){
            return ((float)this.targetActivityData.getCalories() - (float)this.currentActivityData.getCalories())/(float)this.targetActivityData.getCalories();
        } else if(category == Category.ACTIVITY_MINUTES) {
            return ((float)this.targetActivityData.getActivitySeconds() - (float)this.currentActivityData.getActivitySeconds())/(float)this.targetActivityData.getActivitySeconds();
        } else {
            // Every category other than the five handled above reports no progress.
            return 0f;
        }
    }

    /**
     * Set the initial activity data, used by
     * {@link #subtractCumulativeActivityDataProgress(ActivityData)}.
     * @param activityData the initial data point
     */
    public void setInitialActivityData(ActivityData activityData) {
        this.initialActivityData = activityData;
    }

    /**
     * Set the remaining values of each category still being tracked from the given data.
     * @param changeInDatum the new data point
     * @return true if complete, false otherwise
     */
    public boolean setActivityDataProgress(ActivityData changeInDatum){

        // Only categories with remaining progress are updated
        if (currentActivityData.getWalkCount() > 0){
            // This overwrites rather than subtracts: the new remaining walk count is the given
            // walk count plus run count. For example, walk 300 and run 100 set it to 400. A field
            // that has already reached zero or below is frozen and is never updated again by this
            // method.
            currentActivityData.setWalkCount(changeInDatum.getWalkCount()+changeInDatum.getRunCount());
        }
        if (currentActivityData.getStairCount() > 0){
            currentActivityData.setStairCount(changeInDatum.getStairCount());
        }
        if (currentActivityData.getCalories() > 0){
            currentActivityData.setCalories(changeInDatum.getCalories());
        }
        if (currentActivityData.getDistance() > 0){
            currentActivityData.setDistance(changeInDatum.getDistance());
        }

        if (currentActivityData.getActivitySeconds() > 0){
            currentActivityData.setActivitySeconds(changeInDatum.getActivitySeconds());
        }

        // Completion requires all five tracked fields to be zero or below; a single positive field
        // keeps the goal open.
        return !(currentActivityData.getWalkCount() > 0 ||
                currentActivityData.getStairCount() > 0 ||
                currentActivityData.getCalories() > 0 ||
                currentActivityData.getDistance() > 0 ||
                currentActivityData.getActivitySeconds() > 0); // Returns true if no progress remains

    }

    /**
     * Recompute the remaining values as initial + target - the given data point.
     * @param dayBeforePreviousDatum the data point to subtract
     * @return true if complete, false otherwise
     */
    public boolean subtractCumulativeActivityDataProgress(ActivityData dayBeforePreviousDatum){

        // Without a baseline the recomputation cannot run, so this returns false, meaning not
        // complete, instead of throwing.
        if(this.initialActivityData == null){
            Log.e("GOAL", "initial activity data is null");
            return false;
        }
        if(this.targetActivityData == null){
            Log.e("GOAL", "target activity data is null");
            return false;
        }

        // Recomputes every field unconditionally as initial + target - given reading, with walk
        // and run summed. For example, stairs with initial 10, target 20 and reading 25 give 10 +
        // 20 - 25 = 5 remaining. Unlike the other two methods, this can move a field back above
        // zero.
        this.currentActivityData.setWalkCount(
                this.initialActivityData.getRunCount()+this.initialActivityData.getWalkCount() +
                        this.targetActivityData.getRunCount()+this.targetActivityData.getWalkCount() -
                        ( dayBeforePreviousDatum.getRunCount()+ dayBeforePreviousDatum.getWalkCount()));
        this.currentActivityData.setStairCount(
                this.initialActivityData.getStairCount() +
                        this.targetActivityData.getStairCount() -
                        dayBeforePreviousDatum.getStairCount());
        this.currentActivityData.setCalories(
                this.initialActivityData.getCalories() +
                        this.targetActivityData.getCalories() -
                        dayBeforePreviousDatum.getCalories());
        this.currentActivityData.setDistance(
                this.initialActivityData.getDistance() +
                        this.targetActivityData.getDistance() -
                        dayBeforePreviousDatum.getDistance());
        this.currentActivityData.setActivitySeconds(
                this.initialActivityData.getActivitySeconds() +
                        this.targetActivityData.getActivitySeconds() -
                        dayBeforePreviousDatum.getActivitySeconds());

        return !(currentActivityData.getWalkCount() > 0 ||
                currentActivityData.getStairCount() > 0 ||
                currentActivityData.getCalories() > 0 ||
                currentActivityData.getDistance() > 0 ||
                currentActivityData.getActivitySeconds() > 0); // Returns true if no progress remains

    }

    /**
     * Subtract the given data from the remaining values of each category still being tracked.
     * @param changeInYesterdayDatum the data to subtract
     * @return True if complete, false otherwise.
     */
    public boolean subtractActivityDataProgress(ActivityData changeInYesterdayDatum){

        // Only categories with remaining progress are updated
        if (currentActivityData.getWalkCount() > 0){
            // Subtracts walk plus run from the remaining walk count. For example, 500 remaining
            // minus (200 + 100) leaves 200. A subtraction can push a field below zero, such as 200
            // calories minus 250 giving -50; that field is then treated as done and left alone.
            currentActivityData.setWalkCount(currentActivityData.getWalkCount() - (changeInYesterdayDatum.getWalkCount()+changeInYesterdayDatum.getRunCount()));
        }
        if (currentActivityData.getStairCount() > 0){
            currentActivityData.setStairCount(currentActivityData.getStairCount()-changeInYesterdayDatum.getStairCount());
        }
        if (currentActivityData.getCalories() > 0){
            currentActivityData.setCalories(currentActivityData.getCalories()-changeInYesterdayDatum.getCalories());
        }
        if (currentActivityData.getDistance() > 0){
            currentActivityData.setDistance(currentActivityData.getDistance()-changeInYesterdayDatum.getDistance());
        }

        if (currentActivityData.getActivitySeconds() > 0){
            currentActivityData.setActivitySeconds(currentActivityData.getActivitySeconds()-changeInYesterdayDatum.getActivitySeconds());
        }

        return !(currentActivityData.getWalkCount() > 0 ||
                currentActivityData.getStairCount() > 0 ||
                currentActivityData.getCalories() > 0 ||
                currentActivityData.getDistance() > 0 ||
                currentActivityData.getActivitySeconds() > 0); // Returns true if no progress remains

    }

    public Category getCategory() {
        return category;
    }

    public Type getType() {
        return type;
    }

    public int getCost() {
        return cost;
    }

    public int getReward() {
        return reward;
    }

    public int getGoalId() {
        return goalId;
    }
}
