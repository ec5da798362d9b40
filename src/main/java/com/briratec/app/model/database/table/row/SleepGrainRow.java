/*
 * Mutable record tying one grain, found by its index, to a session id, with an int sleep type and
 * a minute count; all fields start at zero and change only through the setters.
 */
package com.briratec.app.model.database.table.row;

public class SleepGrainRow extends Row {
    private long sessionId;
    private int grainIndex;
    private int sleepType;
    private int minutes;

    public int getGrainIndex() {
        return grainIndex;
    }

    public int getMinutes() {
        return minutes;
    }

    public long getSessionId() {
        return sessionId;
    }

    public int getSleepType() {
        return sleepType;
    }

    public void setGrainIndex(int grainIndex) {
        this.grainIndex = grainIndex;
    }

    public void setMinutes(int minutes) {
        this.minutes = minutes;
    }

    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    public void setSleepType(int sleepType) {
        this.sleepType = sleepType;
    }
}
