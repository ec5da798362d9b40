/*
 * Holds goals in a map keyed by goal type, which allows at most one goal per type. A group starts
 * empty, wraps a caller's map, or is built from numeric targets that the private setGoal helpers
 * turn into BriratecActivityGoal objects. Reads go through getGoal, and toArray copies the current
 * goals out.
 */
package com.briratec.sdk;

import static com.briratec.sdk.BriratecActivityGoal.GoalType.BRIRATEC_GOAL_TYPE_ACTIVITY_MIN;
import static com.briratec.sdk.BriratecActivityGoal.GoalType.BRIRATEC_GOAL_TYPE_CALORIES;
import static com.briratec.sdk.BriratecActivityGoal.GoalType.BRIRATEC_GOAL_TYPE_DISTANCE;
import static com.briratec.sdk.BriratecActivityGoal.GoalType.BRIRATEC_GOAL_TYPE_STEPS;

import java.util.HashMap;
import java.util.Map;

/**
 * User-created group of BriratecActivityGoal objects
 * Maps user-chosen GoalType values to matching BriratecActivityGoal objects for constant lookup
 */
public class BriratecMilestoneGroup {

    /** Map of activity goals, mapped to goal type.  It should contain one goal per type. */
    private final Map<BriratecActivityGoal.GoalType, BriratecActivityGoal> goalMap;

    public BriratecMilestoneGroup(){
        this.goalMap = new HashMap<>();
    }

    /**
     * Keeps the given map itself rather than a copy, so later changes to it show through getGoal
     * and toArray; a null map is stored as is.
     */
    public BriratecMilestoneGroup(Map<BriratecActivityGoal.GoalType, BriratecActivityGoal> goalMap) {
        this.goalMap = goalMap;
    }

    public BriratecMilestoneGroup(double stepCount, double distance, double activeMinutes, double calories) {
        // Instantiate the map.
        goalMap = new HashMap<BriratecActivityGoal.GoalType, BriratecActivityGoal>();

        // Each call adds one entry keyed by the new goal's getType(), giving one goal for each of
        // these four types.
        setGoal(BRIRATEC_GOAL_TYPE_STEPS, stepCount);
        setGoal(BRIRATEC_GOAL_TYPE_DISTANCE, distance);
        setGoal(BRIRATEC_GOAL_TYPE_ACTIVITY_MIN, activeMinutes);
        setGoal(BRIRATEC_GOAL_TYPE_CALORIES, calories);
    }

    public BriratecMilestoneGroup(double stepCount, double distance, double activeMinutes, double calories,
                                double sleepDuration, double inactiveMinutes) {
        // Only the first four values are stored; the last two are ignored.
        // Instantiate the map.
        goalMap = new HashMap<BriratecActivityGoal.GoalType, BriratecActivityGoal>();

        setGoal(BRIRATEC_GOAL_TYPE_STEPS, stepCount);
        setGoal(BRIRATEC_GOAL_TYPE_DISTANCE, distance);
        setGoal(BRIRATEC_GOAL_TYPE_ACTIVITY_MIN, activeMinutes);
        setGoal(BRIRATEC_GOAL_TYPE_CALORIES, calories);
    }

    /**
     * Keys by the goal's own type, so a second goal of the same type replaces the first instead of
     * adding an entry.
     */
    private void setGoal(BriratecActivityGoal activityGoal) {
        goalMap.put(activityGoal.getType(), activityGoal);
    }

    private void setGoal(BriratecActivityGoal.GoalType type, double value) {
        BriratecActivityGoal activityGoal = new BriratecActivityGoal(type, value);
        setGoal(activityGoal);
    }

    /**
     * Returns null when no goal has been stored for the type.
     */
    public BriratecActivityGoal getGoal(BriratecActivityGoal.GoalType type) {
        return goalMap.get(type);
    }

    Map<BriratecActivityGoal.GoalType, BriratecActivityGoal> getMap() {
        return goalMap;
    }

    /**
     * The array is sized to the map, so values().toArray fills and returns that same array. An
     * empty group gives a zero-length array. Element order follows the map's iteration order,
     * which for the HashMap built here is not insertion order.
     */
    public BriratecActivityGoal[] toArray() {
        BriratecActivityGoal[] arrayGoals = new BriratecActivityGoal[goalMap.size()];
        return goalMap.values().toArray(arrayGoals);
    }
}
