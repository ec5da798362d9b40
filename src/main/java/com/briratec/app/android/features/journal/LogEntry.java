/*
 * Holds one journal measurement: a timestamp in epoch seconds, a numeric value and its journal
 * type. An entry is built either directly or from a JSON record. groupIntoDays splits a
 * time-ordered array into one list per day.
 */
package com.briratec.app.android.features.journal;

import com.briratec.app.model.database.table.row.Row;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class LogEntry extends Row {
    private long epochSeconds;
    private double value;
    private JournalType type;

    public LogEntry(long epochSeconds, double value, JournalType type) {
        this.epochSeconds = epochSeconds;
        this.value = value;
        this.type = type;
    }

    /**
     * Expects an object with an id and an attributes object holding timestamp and value; a missing
     * key throws JSONException. For boolean types, true is stored as 1.0 and false as 0.0.
     */
    public LogEntry(String json, JournalType journalType) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        setId(jsonObject.getLong("id"));
        JSONObject attributes = jsonObject.getJSONObject("attributes");
        this.epochSeconds = attributes.getLong("timestamp");
        if (!journalType.isBoolean()) {
            this.value = attributes.getDouble("value");
        } else if (attributes.getBoolean("value")) {
            this.value = 1.0d;
        } else {
            this.value = 0.0d;
        }
        this.type = journalType;
    }

    /**
     * Returns null for null input and an empty list for an empty array. A new group starts
     * whenever an entry's day of month or month differs from the previous entry's. So Mar 3, Mar
     * 3, Mar 4 gives [[a, b], [c]], while Mar 3, Mar 4, Mar 3 gives three groups.
     */
    public static ArrayList<ArrayList<LogEntry>> groupIntoDays(LogEntry[] logEntries) {
        if (logEntries == null) {
            return null;
        }
        if (logEntries.length <= 0) {
            return new ArrayList<>();
        }
        ArrayList<ArrayList<LogEntry>> days = new ArrayList<>();
        Calendar instance = Calendar.getInstance();
        instance.setTimeInMillis(TimeUnit.SECONDS.toMillis(logEntries[0].getEpochSeconds()));
        int day = instance.get(5);
        int month = instance.get(2);
        ArrayList<LogEntry> currentDay = new ArrayList<>();
        currentDay.add(logEntries[0]);
        for (int index = 1; index < logEntries.length; index++) {
            instance.setTimeInMillis(TimeUnit.SECONDS.toMillis(logEntries[index].getEpochSeconds()));
            int entryDay = instance.get(5);
            int entryMonth = instance.get(2);
            if (!(entryDay == day && entryMonth == month)) {
                days.add(currentDay);
                currentDay = new ArrayList<>();
                day = entryDay;
                month = entryMonth;
            }
            currentDay.add(logEntries[index]);
        }
        days.add(currentDay);
        return days;
    }

    public long getEpochSeconds() {
        return this.epochSeconds;
    }

    public JournalType getType() {
        return this.type;
    }

    public double getValue() {
        return this.value;
    }

    public void setEpochSeconds(long epochSeconds) {
        this.epochSeconds = epochSeconds;
    }

    void setValue(double value) {
        this.value = value;
    }
}
