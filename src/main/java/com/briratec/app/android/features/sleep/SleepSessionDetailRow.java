/*
 * Holds one sleep sample of a session: the session's datetime id, a timestamp string and a state
 * name, all fixed once built. Data from the REST layer is converted through the package-private
 * constructor, while database rows are rebuilt through Builder.
 */
package com.briratec.app.android.features.sleep;

import com.briratec.app.model.database.table.row.Row;
import com.briratec.rest.SleepSessionDetailData;

public class SleepSessionDetailRow extends Row {
    private final String datetimeId;
    private final String timestamp;
    private final String state;

    private SleepSessionDetailRow(Builder builder) {
        this.datetimeId = builder.datetimeId;
        this.timestamp = builder.timestamp;
        this.state = builder.state;
    }

    SleepSessionDetailRow(SleepSessionDetailData sleepSessionDetailData) {
        this.datetimeId = sleepSessionDetailData.getSessionId();
        // The timestamp is kept as text in the session table's date format, and the state as its
        // enum constant name.
        this.timestamp = SleepSessionTable.getSimpleDateFormatParser()
                .format(sleepSessionDetailData.getTimestamp());
        this.state = sleepSessionDetailData.getState().name();
    }

    String getDatetimeId() {
        return datetimeId;
    }

    String getState() {
        return state;
    }

    String getTimestamp() {
        return timestamp;
    }

    /**
     * Fields left unset stay null, but the table declares every column NOT NULL.
     */
    static class Builder {
        private String datetimeId;
        private String timestamp;
        private String state;

        public SleepSessionDetailRow build() {
            return new SleepSessionDetailRow(this);
        }

        Builder setDatetimeId(String datetimeId) {
            this.datetimeId = datetimeId;
            return this;
        }

        Builder setState(String state) {
            this.state = state;
            return this;
        }

        public Builder setTimestamp(String timestamp) {
            this.timestamp = timestamp;
            return this;
        }
    }
}
