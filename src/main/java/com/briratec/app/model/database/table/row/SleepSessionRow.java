/*
 * Mutable record of one session's start and end times, total minutes, a per-type minute array, a
 * String user id and two independent State values, kept as plain fields behind getters and setters
 * on top of Row.
 */
package com.briratec.app.model.database.table.row;

public class SleepSessionRow extends Row {

    /**
     * Used by both parseState and anState; each field holds one of these values, or null until its
     * setter is called.
     */
    public enum State {
        NOT_POSTED,
        SYNCED_TO_SERVER,
        DELETED_FROM_DEVICE,
        SYNCING
    }

    private long startTime;
    private long endTime;
    private int totalMinutes;
    private int[] typeMin;
    private State parseState;
    private String userId;
    private State anState;

    public State getAnState() {
        return anState;
    }

    public long getEndTime() {
        return endTime;
    }

    public State getParseState() {
        return parseState;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getTotalMinutes() {
        return totalMinutes;
    }

    /**
     * Returns the stored array itself, so a caller's changes show in this row; setTypeMin likewise
     * keeps the array it is given.
     */
    public int[] getTypeMin() {
        return typeMin;
    }

    public String getUserId() {
        return userId;
    }

    public void setAnState(State anState) {
        this.anState = anState;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setParseState(State parseState) {
        this.parseState = parseState;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setTotalMinutes(int totalMinutes) {
        this.totalMinutes = totalMinutes;
    }

    public void setTypeMin(int[] typeMin) {
        this.typeMin = typeMin;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
