package com.briratec.sdk;

/**
 * Value object helper class used to contain Briratec activity goal and milestone measurements.
 */
public class BriratecActivityGoal {

    /***
     * Goal type preferred for activity milestones.
     */
    final static GoalType PREFERRED_TYPE = GoalType.BRIRATEC_GOAL_TYPE_STEPS;

    /***
     * Enumeration used for Briratec activity tracking goals.  Defines Briratec activity tracking fitness
     * metrics to report to the SDK.
     */
    public enum GoalType {
        /*******************************************************************************************
         *                                                                                         *
         * IMPORTANT: The order of the GoalType options below should not be changed, as the        *
         *            ordinal is passed to the native SDK.                                         *
         *                                                                                         *
         *******************************************************************************************/

        BRIRATEC_GOAL_TYPE_STEPS,        // Fitness metric is steps taken
        BRIRATEC_GOAL_TYPE_WALKING,      // Fitness metric is strictly walking steps taken
        BRIRATEC_GOAL_TYPE_RUNNING,      // Fitness metric is running steps taken
        BRIRATEC_GOAL_TYPE_STAIRS,       // Fitness metric is stairs walked up/down
        BRIRATEC_GOAL_TYPE_ACTIVITY_MIN, // Fitness metric is amount of activity minutes
        BRIRATEC_GOAL_TYPE_DISTANCE,     // Fitness metric is distance traveled by steps taken
        BRIRATEC_GOAL_TYPE_CALORIES,     // Fitness metric is calories burned
        BRIRATEC_GOAL_TYPE_NONE          // Fitness metric is currently not set
    }

    /// Fitness metric being tracked by activity goal
    private GoalType type = GoalType.BRIRATEC_GOAL_TYPE_NONE;

    /// Activity metric counter for this goal object,
    private double goal;

    // Don't allow instantiation without at least a goal type
    private BriratecActivityGoal() {}

    /***
     * Constructor setting the activity goal type and value.
     * @param inType Activity fitness metric being tracked
     * @param inGoal Goal value for the fitness metric
     */
    public BriratecActivityGoal(GoalType inType, double inGoal) {
        // Neither value is checked; getTypeIndex needs a non-null type.
        type = inType;
        goal = inGoal;
    }

    public GoalType getType() {
        return type;
    }

    public double getGoal() { return goal; }

    /**
     * Index of the goal type being tracked.
     * @return ordinal of the goal type
     */
    public int getTypeIndex() {
        // The ordinal is what the native SDK receives, e.g. STEPS is 0, CALORIES 6 and NONE 7.
        return type.ordinal();
    }
}
