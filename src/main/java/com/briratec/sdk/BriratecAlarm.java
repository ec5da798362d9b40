package com.briratec.sdk;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An object representing a Briratec alarm.
 */
public class BriratecAlarm implements Serializable {

    /* Simple container for an alarm date & time */
    BriratecDateTime datetime;
    /* Bitfield buffer indicating which days of the week the alarm should repeat */
    private boolean[] repeatDays = {false, false, false, false, false, false, false};
    /* Custom alarm message */
    private String message;
    /* Label for what type of alarm this is */
    private BriratecAlarmType type = BriratecAlarmType.BRIRATEC_ALARM_NORMAL;

    /* All days of the week */
    private static final List<DayOfWeek> ALL_DAYS = new ArrayList<DayOfWeek>();

    static {
        // Filled in enum declaration order, so the list runs SUNDAY to SATURDAY.
        Collections.addAll(ALL_DAYS, BriratecAlarm.DayOfWeek.values());
    }

    /**
     * Just to block default constructor.
     */
    private BriratecAlarm() {
    }

    /**
     * Creates a new 1 time alarm.
     *
     * @param datetime the time at which the alarm is to be set off.
     */
    public BriratecAlarm(BriratecDateTime datetime, String message) {
        // Repeat days stay all false and type stays BRIRATEC_ALARM_NORMAL, so this alarm never
        // repeats.
        setDatetime(datetime);
        setMessage(message);
    }

    /**
     * Creates a new repeating alarm.
     *
     * @param datetime      the time at which the alarm is to be set off.
     * @param repeatingDays a List of days of the week indicating which days to repeat on, or null
     *                      if the alarm is to be a 1 time alarm. Duplicates and order are
     *                      irrelevant.
     */
    public BriratecAlarm(BriratecDateTime datetime, List<DayOfWeek> repeatingDays, String message, BriratecAlarmType type) {
        // A null datetime throws here, before any other field is set.
        setDatetime(datetime);
        setRepeatingDays(repeatingDays);
        setMessage(message);
        // Stores the given type as is, including null, in place of the NORMAL default.
        setType(type);
    }

    /**
     * Returns datetime when this alarm is set to go off.
     *
     * @return datetime for this alarm.
     */
    public BriratecDateTime getDatetime() {
        return datetime;
    }

    /**
     * Returns whether this alarm repeats on a particular day. If this alarm does not repeat, this
     * will always return false.
     *
     * @param day the DayOfWeek to check.
     * @return true if this alarm repeats on the specified day, false otherwise.
     */
    public boolean isDayRepeating(DayOfWeek day) {
        // Any non-null day is in range: indexes run 0 to 6 and the array always has 7 entries.
        return repeatDays[day.getIndex()];
    }

    /**
     * @return user generated alarm message
     */
    public String getMessage() {
        return message;
    }

    /**
     * REMINDER is sent as 192 rather than its ordinal 28. Every other type is sent as its ordinal,
     * e.g. JOURNAL_WEIGHT gives 2.
     */
    private int getTypeIndex() {
        switch (type) {
            case BRIRATEC_ALARM_REMINDER: {
                return 192; // 0xC0
            }
            default: {
                return type.ordinal();
            }
        }
    }

    public BriratecAlarmType getType() {
        return type;
    }


    /**
     * Sets case-specific alarm datetime.
     *
     * @param datetime BriratecDateTime object from which to construct alarm date.
     */
    private void setDatetime(BriratecDateTime datetime) {
        if (datetime == null) {
            throw new NullPointerException("Received null parameter 'datetime'");
        }
        this.datetime = datetime;
    }

    /**
     * Sets repeat days for a new alarm.
     *
     * @param repeatingDays List of DayOfWeek indicating which days to repeat on.
     */
    private void setRepeatingDays(List<DayOfWeek> repeatingDays) {
        // A null list means no repeat days, which makes this a one-time alarm.
        if (repeatingDays == null) {
            repeatingDays = new ArrayList<DayOfWeek>();
        }
        // Sized from the enum, so it always has 7 entries. Duplicate days set the same flag again
        // and list order has no effect.
        boolean[] repeatingDayBfr = new boolean[BriratecAlarm.DayOfWeek.values().length];
        for (DayOfWeek day : repeatingDays) {
            repeatingDayBfr[day.getIndex()] = true;
        }
        // Replaces the previous flags rather than merging with them.
        this.repeatDays = repeatingDayBfr;
    }

    /**
     * Sets message to display with this alarm. Sets to empty string if passed null.
     *
     * @param message String for UI client to display corresponding to this alarm. OPTIONAL.
     */
    private void setMessage(String message) {
        if (message == null) {
            // Null is stored as "", so getMessage never returns null.
            message = "";
        }
        this.message = message;
    }

    /**
     * Sets type of alarm.
     *
     * @param type the type of this alarm.
     */
    private void setType(BriratecAlarmType type) {
        this.type = type;
    }

    /**
     * An enum representing a day of the week.
     */
    public enum DayOfWeek {

        // Helper to create alarm repeat BFs: SUN => SAT
        SUNDAY(0), MONDAY(1), TUESDAY(2), WEDNESDAY(3), THURSDAY(4), FRIDAY(5), SATURDAY(6);

        /**
         * Matches the ordinal and the slot in the repeat buffer: SUNDAY is 0 and SATURDAY is 6.
         */
        private final int index;

        private DayOfWeek(int index) {
            this.index = index;
        }

        int getIndex() {
            return index;
        }
    }

    /**
     * Ordinals are the numbers used by getTypeIndex and fromInt. Inserting or reordering constants
     * changes the number of every constant after that point.
     */
    public enum BriratecAlarmType {
        BRIRATEC_ALARM_NORMAL,
        BRIRATEC_ALARM_JOURNAL_DIET,
        BRIRATEC_ALARM_JOURNAL_WEIGHT,
        BRIRATEC_ALARM_JOURNAL_HYDRATION,
        BRIRATEC_ALARM_JOURNAL_MEDICATION,
        BRIRATEC_ALARM_JOURNAL_PAIN,
        BRIRATEC_ALARM_JOURNAL_MORNING_STIFFNESS,
        BRIRATEC_ALARM_JOURNAL_EMOTIONAL_WELLBEING,
        BRIRATEC_ALARM_JOURNAL_FATIGUE,
        BRIRATEC_ALARM_JOURNAL_ANXIETY,
        BRIRATEC_ALARM_JOURNAL_SLEEP_QUALITY,
        BRIRATEC_ALARM_JOURNAL_EXERCISE,
        BRIRATEC_ALARM_JOURNAL_BOTTLE_FEEDING,
        BRIRATEC_ALARM_JOURNAL_BREAST_FEEDING,
        BRIRATEC_ALARM_JOURNAL_BREAST_PUMPING,
        BRIRATEC_ALARM_JOURNAL_DIAPER_CHANGE,
        BRIRATEC_ALARM_JOURNAL_CHILD_NAP,
        BRIRATEC_ALARM_JOURNAL_CHILD_WEIGHT,
        BRIRATEC_ALARM_JOURNAL_FETAL_KICKS,
        BRIRATEC_ALARM_JOURNAL_WALK_PET,
        BRIRATEC_ALARM_JOURNAL_CHORES,
        BRIRATEC_ALARM_JOURNAL_AVOID_SUGAR,
        BRIRATEC_ALARM_JOURNAL_AVOID_GLUTEN,
        BRIRATEC_ALARM_JOURNAL_MEDITATION,
        BRIRATEC_ALARM_JOURNAL_BLOOD_SUGAR,
        BRIRATEC_ALARM_JOURNAL_PERSONAL_GOAL_1,
        BRIRATEC_ALARM_JOURNAL_PERSONAL_GOAL_2,
        BRIRATEC_ALARM_JOURNAL_RHEUMATOID_ARTHRITIS,
        BRIRATEC_ALARM_REMINDER,
        BRIRATEC_ALARM_TYPE_NUM;

        static BriratecAlarmType fromInt(int ordinal) {
            // Only the upper bound is checked. A negative value fails at the array access instead.
            // 28 maps back to REMINDER but 192 throws, and 29 returns BRIRATEC_ALARM_TYPE_NUM.
            if (ordinal >= BriratecAlarmType.values().length) {
                throw new IndexOutOfBoundsException("Unknown alarm type at index " + ordinal + "; check SDK types match.");
            } else {
                return BriratecAlarmType.values()[ordinal];
            }
        }
    }
}
