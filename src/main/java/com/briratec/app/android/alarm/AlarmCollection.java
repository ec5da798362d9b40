/*
 * Holds vibrating alarms and per-journal-type reminder lists; the constructor copies its inputs
 * and turns null into empty containers. Getters return fresh outer containers, but the Alarm
 * objects, and in getReminderTypes the inner lists too, are shared with the holder.
 */
package com.briratec.app.android.alarm;

import com.briratec.app.android.features.journal.JournalType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AlarmCollection {

    private final List<Alarm> mVibAlarms;
    private final Map<JournalType, List<Alarm>> mReminders;

    public AlarmCollection(List<Alarm> vibAlarms, Map<JournalType, List<Alarm>> reminders) {

        if (vibAlarms != null) {
            mVibAlarms = new ArrayList<>(vibAlarms);
        } else {
            mVibAlarms = new ArrayList<>();
        }

        if (reminders != null) {
            mReminders = new HashMap<>(reminders);
        } else {
            mReminders = new HashMap<>();
        }
    }

    public List<Alarm> getAlarms() {
        return new ArrayList<>(mVibAlarms);
    }

    public Map<JournalType, List<Alarm>> getReminderTypes ()
    {
        return new HashMap<>(mReminders);
    }

    /**
     * A type with no entry yields a new empty list rather than null.
     */
    public List<Alarm> getReminders(JournalType type) {
        if (mReminders.get(type) != null) {
            return new ArrayList<>(mReminders.get(type));
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * putAll replaces the whole list for any type present in both maps rather than joining lists;
     * a null argument throws NullPointerException.
     */
    public void mergeReminders(Map<JournalType, List<Alarm>> reminders) {
        mReminders.putAll(reminders);
    }
}
