/*
 * Hand-run checks of the sleep tables against a device Context. Each failed check throws a
 * RuntimeException with the count it got. test() covers the summary table: range queries, the
 * total row count, and re-inserting an existing date id. testSleepSessions covers inserting,
 * querying by range and replacing session rows, then linked detail rows, then deleting a session
 * and its details. The counts checked are absolute totals, so the tables must start empty.
 */
package com.briratec.app.android.features.sleep;

import android.content.Context;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;

public class SleepTests {
    public void test(Context context) {
        // Two summary rows about a year apart, so only one falls in the January 2016 range queried
        // below.
        SleepSummaryTable table = SleepSummaryTable.getInstance();

        table.addEntry(context, new SleepSummaryRow.Builder()
                .setDateId("2016-01-26")
                .setAwake(5)
                .setLight(5)
                .setDeep(5)
                .setTimezoneOffset(1)
                .build());

        table.addEntry(context, new SleepSummaryRow.Builder()
                .setDateId("2015-02-26")
                .setAwake(5)
                .setLight(5)
                .setDeep(5)
                .setTimezoneOffset(2.3)
                .build());

        // Months are zero-based, so 0 is January. set leaves the current time of day in place, and
        // the range runs from 1 to 30 January 2016.
        Calendar cal = Calendar.getInstance();
        cal.set(2016, 0, 1);
        Date startDate = cal.getTime();
        cal.set(2016, 0, 30);
        Date endDate = cal.getTime();

        SleepSummaryRow[] rows = table.getEntriesForRange(context, startDate, endDate);
        for (SleepSummaryRow row : rows) {
            Log.d("sleepTest", row.getId() + "," + row.getAwake());
        }

        if (rows.length != 1) {
            throw new RuntimeException("incorrect number of sleep summary rows " + rows.length);
        }

        // Both inserted rows must be stored, even though the range returned only one.
        int rowCount = table.getRowCount(context);
        if (rowCount != 2) {
            throw new RuntimeException("incorrect number of sleep summary rows " + rowCount);
        }

        Log.d("sleepTest", rows[0].getDateId());

        // Adds the same date id again with new values. The range must still return a single row.
        table.addEntry(context, new SleepSummaryRow.Builder()
                .setDateId("2016-01-26")
                .setAwake(6)
                .setLight(6)
                .setDeep(6)
                .setTimezoneOffset(5.5)
                .build());
        rows = table.getEntriesForRange(context, startDate, endDate);
        for (SleepSummaryRow row : rows) {
            Log.d("sleepTest", row.getId() + "," + row.getAwake());
        }

        if (rows.length != 1) {
            throw new RuntimeException("incorrect number of sleep summary rows " + rows.length);
        }
    }

    /**
     * Exercises sessions, then detail rows, then deletion. Each stage depends on the rows left by
     * the one before.
     */
    public void testSleepSessions(Context context) {
        // Test n rows are inserted correctly
        SleepSessionTable sleepSessionTable = SleepSessionTable.getInstance();

        sleepSessionTable.addEntry(context, new SleepSessionRow.Builder()
                .setDatetimeId("2017-04-15T06:50:00")
                .setDatetimeStart("2017-04-15T06:50:00")
                .setDatetimeEnd("2017-04-15T13:30:00")
                .setAwake(60)
                .setLight(40)
                .setDeep(30)
                .setOther(15)
                .setAwakenings(1)
                .setTimezoneOffset(-7)
                .build());

        sleepSessionTable.addEntry(context, new SleepSessionRow.Builder()
                .setDatetimeId("2017-04-16T07:00:00")
                .setDatetimeStart("2017-04-16T08:00:00")
                .setDatetimeEnd("2017-04-16T14:30:00")
                .setAwake(61)
                .setLight(41)
                .setDeep(31)
                .setOther(16)
                .setAwakenings(2)
                .setTimezoneOffset(-7)
                .build());

        int rowCount = sleepSessionTable.getRowCount(context);
        if (rowCount != 2) {
            throw new RuntimeException("incorrect row count: " + rowCount);
        }

        // Test n rows are retrieved correctly
        Calendar cal = Calendar.getInstance();
        // A 1999 month and an April 2020 month (month index 3) both lie outside the stored
        // sessions, so each must return no rows. April 2017 must return both sessions.
        cal.set(1999, 0, 1);
        Date startDate = cal.getTime();
        cal.add(Calendar.MONTH, 1);
        Date endDate = cal.getTime();

        SleepSessionRow[] rows = SleepSessionTable.getInstance().getEntriesForRange(context,
                startDate, endDate);
        if (rows.length != 0) {
            throw new RuntimeException("incorrect row count: " + rowCount);
        }

        cal.set(2020, 3, 1);
        startDate = cal.getTime();
        cal.add(Calendar.MONTH, 1);
        endDate = cal.getTime();

        rows = SleepSessionTable.getInstance().getEntriesForRange(context, startDate, endDate);
        if (rows.length != 0) {
            throw new RuntimeException("incorrect row count: " + rowCount);
        }

        cal.set(2017, 3, 1);
        startDate = cal.getTime();
        cal.add(Calendar.MONTH, 1);
        endDate = cal.getTime();

        rows = SleepSessionTable.getInstance().getEntriesForRange(context, startDate, endDate);
        if (rows.length != 2) {
            throw new RuntimeException("incorrect row count: " + rowCount);
        }

        // Test 1 row is replaced with an insert of the same data id correctly
        sleepSessionTable.addEntry(context, new SleepSessionRow.Builder()
                .setDatetimeId("2017-04-15T06:50:00")
                .setDatetimeStart("2017-04-15T06:50:00")
                .setDatetimeEnd("2017-04-15T13:30:00")
                .setAwake(60)
                .setLight(40)
                .setDeep(30)
                .setOther(17)
                .setAwakenings(3)
                .setTimezoneOffset(-7)
                .build());

        rowCount = sleepSessionTable.getRowCount(context);
        if (rowCount != 2) {
            throw new RuntimeException("incorrect row count: " + rowCount);
        }

        // The end bound is 06:50:00 on 15 April 2017, the first session's start time. The query
        // must return exactly one row, which is then checked field by field against the
        // replacement values.
        cal.set(2017, 3, 1);
        startDate = cal.getTime();
        cal.set(2017, 3, 15, 6, 50, 0);
        endDate = cal.getTime();

        rows = SleepSessionTable.getInstance().getEntriesForRange(context, startDate, endDate);
        if (rows.length != 1) {
            throw new RuntimeException("incorrect row count: " + rows.length);
        }

        SleepSessionRow row = rows[0];
        if (!row.getDatetimeId().equals("2017-04-15T06:50:00") ||
                !row.getDatetimeStart().equals("2017-04-15T06:50:00") ||
                !row.getDatetimeEnd().equals("2017-04-15T13:30:00") ||
                row.getAwake() != 60 ||
                row.getLight() != 40 ||
                row.getDeep() != 30 ||
                row.getOther() != 17 ||
                row.getAwakenings() != 3 ||
                row.getTimezoneOffset() != -7) {
            throw new RuntimeException("sleep session row retrieval failed");
        }

        // Test n rows are inserted correctly into session detail table
        SleepSessionDetailTable sleepSessionDetailTable =
                SleepSessionDetailTable.getInstance();

        // Two detail rows tied to the first session through its datetime id. Querying by that id
        // must give both, and querying by the second session's id must give none.
        sleepSessionDetailTable.addEntries(context, new SleepSessionDetailRow[] {
                new SleepSessionDetailRow.Builder()
                        .setDatetimeId("2017-04-15T06:50:00")
                        .setTimestamp("2017-05-01T07:30:00")
                        .setState("light")
                        .build(),
                new SleepSessionDetailRow.Builder()
                        .setDatetimeId("2017-04-15T06:50:00")
                        .setTimestamp("2017-05-01T08:05:00")
                        .setState("awake")
                        .build()
        });

        rowCount = sleepSessionDetailTable.getRowCount(context);
        if (rowCount != 2) {
            throw new RuntimeException("incorrect row count: " + rowCount);
        }

        SleepSessionDetailRow[] detailRows = sleepSessionDetailTable.getEntriesForSleepSession(
                context, row.getDatetimeId());
        if (detailRows.length != 2) {
            throw new RuntimeException("incorrect row count: " + detailRows.length);
        }

        detailRows = sleepSessionDetailTable.getEntriesForSleepSession(
                context, "2017-04-16T07:00:00");
        if (detailRows.length != 0) {
            throw new RuntimeException("incorrect row count: " + detailRows.length);
        }

        // Test session is deleted correctly and detail rows are cascade deleted
        if (!sleepSessionTable.deleteSession(context, row.getDatetimeId())) {
            throw new RuntimeException("not deleted");
        }

        rowCount = sleepSessionTable.getRowCount(context);
        if (rowCount != 1) {
            throw new RuntimeException("incorrect row count: " + rowCount);
        }

        rowCount = sleepSessionDetailTable.getRowCount(context);
        if (rowCount != 0) {
            throw new RuntimeException("incorrect row count: " + rowCount);
        }
    }
}
