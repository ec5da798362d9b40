/*
 * Bundles a history query's data points with the activity type, interval, user id, units and
 * offset they belong to.
 */
package com.briratec.rest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class HistoryDataGroup implements Serializable {

    private static final long serialVersionUID = 1936583L;

    private final ActivityType type;
    private final ActivityInterval interval;

    private final long userId;
    private final User.Units units;
    private final double offset;

    private final List<HistoryData> data;

    public HistoryDataGroup(ActivityType type, ActivityInterval interval,
                            long userId, User.Units units, double offset, List<HistoryData> data) {
        this.type = type;
        this.interval = interval;
        this.userId = userId;
        this.units = units;
        this.offset = offset;
        // The caller's list is stored as given, so changes the caller makes to it afterwards are
        // visible here.
        this.data = data;
    }

    public List<HistoryData> getData() {
        // Returns a fresh ArrayList on each call, so callers can edit the result without affecting
        // this group; the HistoryData elements themselves are shared.
        return new ArrayList<HistoryData>(data);
    }

    public double getOffset() {
        return offset;
    }

    public ActivityType getType() {
        return type;
    }

    public ActivityInterval getInterval() {
        return interval;
    }

    public User.Units getUnits() {
        return units;
    }

    public long getUserId() {
        return userId;
    }
}
