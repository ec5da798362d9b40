/*
 * Stores the LogEntry rows of one journal type in its own SQLite table, named from the type key
 * plus "Journal", with _id, epochSeconds and value columns. getInstance caches one object per type
 * key, so every caller of a type shares it. Static helpers build the create and drop statements
 * for all types. Writes use replace inside transactions, so a row with an existing _id is
 * overwritten. Reads select inclusive epoch-second ranges worked out from a Calendar, and the day,
 * week and month helpers change the Calendar they are given.
 */
package com.briratec.app.android.features.journal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

import com.briratec.app.model.database.DatabaseHelper;
import com.briratec.app.model.database.table.DatabaseTable;
import com.briratec.app.util.DateUtil;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class JournalTable extends DatabaseTable<LogEntry> {

    private static final String EPOCH_SECONDS = "epochSeconds";
    private static final String VALUE = "value";
    /**
     * Extra columns: epochSeconds as INTEGER and value as REAL defaulting to 0.
     * getCreateTableStatement puts the _id primary key before them.
     */
    private final static String[] fields = new String[]{
            makeField(EPOCH_SECONDS, "INTEGER"),
            makeField(VALUE, "REAL") + " DEFAULT 0"};
    /**
     * Created on first getInstance call and keyed by the type's key string, not by the enum.
     */
    private static Map<String, JournalTable> instances;

    private final JournalType journalType;

    public JournalTable(JournalType type) {
        super(type.getKey() + "Journal", fields);
        journalType = type;
    }

    private static ContentValues getContentValues(LogEntry entry) {
        ContentValues values = new ContentValues();

        // The entry's id is written as _id, so a replace with the same id overwrites the existing
        // row.
        values.put(BaseColumns._ID, entry.getId());
        values.put(EPOCH_SECONDS, entry.getEpochSeconds());
        values.put(VALUE, entry.getValue());

        return values;
    }

    public static String[] getCreateTablesCommands() {
        String[] commands = new String[JournalType.values().length];

        for (int i = 0; i < JournalType.values().length; ++i) {
            commands[i] = getInstance(JournalType.values()[i]).getCreateTableStatement();
        }

        return commands;
    }

    public static String[] getDropTablesCommands() {
        // One slot more than there are types; the last slot drops a table named "Journal".
        String[] commands = new String[JournalType.values().length + 1];

        for (int i = 0; i < JournalType.values().length; ++i) {
            commands[i] = "DROP TABLE IF EXISTS " + getInstance(JournalType.values()[i]).getTableName();
        }

        commands[commands.length - 1] = "DROP TABLE IF EXISTS Journal";

        return commands;
    }

    /**
     * Lazily creates and caches the table for the type key; later calls for the same key return
     * the same object.
     */
    public static JournalTable getInstance(JournalType type) {
        if (instances == null) {
            instances = new HashMap<>();
        }

        JournalTable instance = instances.get(type.getKey());
        if (instance == null) {
            instance = new JournalTable(type);
            instances.put(type.getKey(), instance);
        }

        return instance;
    }

    public static void removeAll(Context context) {
        for (JournalType type : JournalType.values()) {
            getInstance(type).removeAllRows(context);
        }
    }

    /**
     * All entries go in one transaction: if an exception escapes the loop, endTransaction runs
     * without setTransactionSuccessful and none of the rows are kept.
     */
    public void addNewEntries(Context context, LogEntry[] logs) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();

        try {
            db.beginTransaction();
            for (LogEntry log : logs) {
                insertIntoTable(db, log);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void addNewEntry(Context context, LogEntry log) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();

        try {
            db.beginTransaction();
            long id = insertIntoTable(db, log);
            Log.d(getTableName(), "Entered new entry id: " + id);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public LogEntry createFromRow(Cursor c) {
        // Reads columns by position: 0 is _id, 1 is epochSeconds and 2 is value, matching the
        // create statement order, which the null column list in the queries returns.
        LogEntry entry = new LogEntry(getLong(c, 1), getDouble(c, 2), journalType);
        entry.setId(c.getLong(0));
        return entry;
    }

    @Override
    public String getCreateTableStatement() {
        return "CREATE TABLE " + getTableName() + "(" + BaseColumns._ID + " INTEGER PRIMARY KEY" + createFields() + ")";
    }

    /**
     * Get all the log statements for the week calender is on.
     */
    public LogEntry[] getEntriesForCurrentWeek(final Context context, final Calendar calendar) {
        // go to start of the day.
        DateUtil.setToStartOfDay(calendar);
        // Example: a Wednesday with Sunday as the first day becomes Sunday 00:00; then the end of
        // that Sunday plus 6 days gives the end of Saturday.
        int epochSeconds;

        // set it to the start of the week then get the epoch seconds for the start.
        calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
        epochSeconds = (int) TimeUnit.MILLISECONDS.toSeconds(calendar.getTimeInMillis());

        // now set it to the end of the week and get the epoch seconds of that.
        DateUtil.setToEndOfDay(calendar);
        calendar.add(Calendar.DATE, 6);
        int endSeconds = (int) TimeUnit.MILLISECONDS.toSeconds(calendar.getTimeInMillis());
        return getEntriesForTimeFrame(context, epochSeconds, endSeconds, true);
    }

    /**
     * Returns an array of journal entries for the day. If the array is 0 length, there are no
     * entries for that day. The array of journal entries is ordered in ASC form.
     */
    public LogEntry[] getEntriesForDay(Context context, Calendar startingOnDay) {
        // go to start of day, get the time of day for that day.
        DateUtil.setToStartOfDay(startingOnDay);
        int start = (int) TimeUnit.MILLISECONDS.toSeconds(startingOnDay.getTimeInMillis());

        // now go to the end of day, get the time of day for that day.
        DateUtil.setToEndOfDay(startingOnDay);
        int end = (int) TimeUnit.MILLISECONDS.toSeconds(startingOnDay.getTimeInMillis());

        return getEntriesForTimeFrame(context, start, end, true);
    }

    LogEntry[] getEntriesForMonth(Context context, Calendar calendar) {
        // go to the start of the first day of this month.
        DateUtil.setToStartOfDay(calendar);
        // The start of day is set before the date moves to the 1st, giving 00:00 on the first of
        // the month.
        calendar.set(Calendar.DATE, 1);

        int start = (int) TimeUnit.MILLISECONDS.toSeconds(calendar.getTimeInMillis());

        // now go to the end of the last day of this month.
        DateUtil.setToEndOfDay(calendar);
        // getActualMaximum gives the real last day, for example 28 or 29 for February, so the end
        // covers that whole final day.
        calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DATE));

        int end = (int) TimeUnit.MILLISECONDS.toSeconds(calendar.getTimeInMillis());

        LogEntry[] entries = getEntriesForTimeFrame(context, start, end, false);
        return entries;
    }

    /**
     * Both bounds are inclusive epoch seconds; an empty range returns a zero-length array, not
     * null.
     */
    LogEntry[] getEntriesForTimeFrame(Context context, int start, int end, boolean orderByAscending) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();

        String selection = EPOCH_SECONDS + ">=? AND " + EPOCH_SECONDS + "<=?";
        String[] selArgs = new String[]{String.valueOf(start), String.valueOf(end)};
        // Ascending for the day and week views, descending for the month view.
        String ascending = orderByAscending ? " " + "ASC" : " " + "DESC";

        Cursor c = db.query(getTableName(), null, selection, selArgs, null, null, EPOCH_SECONDS + ascending);
        LogEntry[] entries = new LogEntry[c.getCount()];
        for (int i = 0; i < c.getCount(); ++i) {
            c.moveToPosition(i);
            entries[i] = createFromRow(c);
        }

        c.close();
        return entries;
    }

    /**
     * Grabs the last instance that has been entered. If nothing has been entered,
     * it returns null;
     */
    public LogEntry getLastEntry(Context context) {
        LogEntry entry = null;

        SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();

        // With LIMIT "1" the cursor holds 0 or 1 rows, so a zero count returns null.
        Cursor c = db.query(getTableName(), null, null, null, null, null,
                "epochSeconds DESC", "1");

        if (c.getCount() == 1) {
            c.moveToFirst();
            entry = createFromRow(c);
        } else if (c.getCount() != 0) {
            throw new RuntimeException("Somehow got more than 1 entry in getLastEntry");
        }

        c.close();
        return entry;
    }

    int getLastJournalTime(Context context) {
        int time = 0;
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
        // MAX is an aggregate, so the query returns one row even for an empty table; that row's
        // value is read as the time.
        Cursor cursor = db.query(getTableName(), new String[]{"MAX(epochSeconds)"}, null, null, null, null, null, null);

        if (cursor.getCount() > 0) {
            cursor.moveToPosition(0);
            time = cursor.getInt(0);
        }

        cursor.close();
        return time;
    }

    /**
     * Changes the Calendar it is given to the end of that day, like the other range helpers.
     */
    boolean hasLogOnDay(Context context, Calendar day) {
        // set calendar to strt of day and get date
        DateUtil.setToStartOfDay(day);
        int start = (int) TimeUnit.MILLISECONDS.toSeconds(day.getTimeInMillis());

        // now set calendar to end of day and get date
        DateUtil.setToEndOfDay(day);
        int end = (int) TimeUnit.MILLISECONDS.toSeconds(day.getTimeInMillis());

        SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();

        String selection = EPOCH_SECONDS + ">=? AND " + EPOCH_SECONDS + "<=?";
        String[] selArgs = new String[]{String.valueOf(start), String.valueOf(end)};

        Cursor c = db.query(getTableName(), null, selection, selArgs, null, null, null);

        boolean hasResults = c.getCount() > 0;

        c.close();

        return hasResults;
    }

    @Override
    public long insertIntoTable(SQLiteDatabase db, LogEntry obj) {
        // replace inserts the row or, when the _id already exists, replaces it; it returns the row
        // id, or -1 on error.
        return db.replace(getTableName(), null, getContentValues(obj));
    }

    boolean isEmpty(Context context) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
        // queryNumEntries counts the table's rows, so the table is empty when the count is 0.
        return DatabaseUtils.queryNumEntries(db, getTableName()) <= 0;
    }

    public void removeEntry(Context context, long id) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
        try {
            db.beginTransaction();
            // Deletes by _id; an id with no row deletes nothing and raises no error.
            db.delete(getTableName(), BaseColumns._ID + "=?", new String[]{String.valueOf(id)});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
