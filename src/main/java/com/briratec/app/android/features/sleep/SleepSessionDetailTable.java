/*
 * Stores the sleep samples of sessions in the SleepSessionDetail SQLite table through one shared
 * instance, with one row per session datetime id and timestamp pair. addEntries replaces all
 * samples of a session inside a transaction, and insertIntoTable inserts a sample or updates the
 * one with the same pair. getEntriesForSleepSession reads a session's samples back, ordered by the
 * timestamp text. createFromRow turns a cursor position into a SleepSessionDetailRow with its _id
 * set.
 */
package com.briratec.app.android.features.sleep;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.briratec.app.model.database.DatabaseHelper;
import com.briratec.app.model.database.table.DatabaseTable;

public class SleepSessionDetailTable extends DatabaseTable<SleepSessionDetailRow> {
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static SleepSessionDetailTable instance;
    /**
     * Column definitions appended after _id; their order must match the column numbers in Field.
     */
    private static final String[] fields = {
            makeField(Field.DATETIME_ID.name, "TEXT") + " NOT NULL",
            makeField(Field.TIMESTAMP.name, "TEXT") + " NOT NULL",
            makeField(Field.STATE.name, "TEXT") + " NOT NULL"
    };

    public static SleepSessionDetailTable getInstance() {
        if (instance == null) {
            instance = new SleepSessionDetailTable();
        }
        return instance;
    }

    private SleepSessionDetailTable() {
        super("SleepSessionDetail", fields);
    }

    private static ContentValues getContentValues(SleepSessionDetailRow row) {
        ContentValues values = new ContentValues();
        values.put(Field.DATETIME_ID.name, row.getDatetimeId());
        values.put(Field.TIMESTAMP.name, row.getTimestamp());
        values.put(Field.STATE.name, row.getState());

        return values;
    }

    /**
     * Only the session id of rows[0] drives the delete, so all rows are expected to share one
     * session. An empty array deletes and inserts nothing. If an insert throws, the transaction is
     * never marked successful, and endTransaction rolls back the delete as well.
     */
    void addEntries(Context context, SleepSessionDetailRow[] rows) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
        try {
            long result;
            db.beginTransaction();

            //delete any old data for the session
            if (rows.length > 0) {
                // Old samples are removed first so that samples absent from the new set do not
                // remain.
                db.delete(getTableName(), Field.DATETIME_ID.name + "=?",
                        new String[]{rows[0].getDatetimeId()});
            }

            //add our new data
            for (SleepSessionDetailRow row : rows) {
                result = insertIntoTable(db, row);

                Log.v(getTableName(), "result of insert: " + result);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public SleepSessionDetailRow createFromRow(Cursor c) {
        SleepSessionDetailRow row = new SleepSessionDetailRow.Builder()
                .setDatetimeId(getString(c, Field.DATETIME_ID.column))
                .setTimestamp(getString(c, Field.TIMESTAMP.column))
                .setState(getString(c, Field.STATE.column)).build();

        // _id is declared first in the table, so it sits at column 0.
        row.setId(c.getLong(0));
        return row;
    }

    @Override
    public String getCreateTableStatement() {
        SleepSessionTable sleepTable = SleepSessionTable.getInstance();
        // The UNIQUE pair is what makes a repeated sample a conflict in insertIntoTable. The
        // foreign key declares that samples are removed along with their parent session.
        return "CREATE TABLE " + getTableName()
                + "("
                    + makeField("_id", "INTEGER") + createFields() + ", "
                    + "PRIMARY KEY (_id), "
                    + "UNIQUE(" + Field.DATETIME_ID.name + ", " + Field.TIMESTAMP.name + "),"
                    + "FOREIGN KEY(" + Field.DATETIME_ID.name + ")"
                    + " REFERENCES " + sleepTable.getTableName()
                    + "(" + SleepSessionTable.Field.DATETIME_ID.getName() + ")"
                    + " ON DELETE CASCADE"
                + ")";
    }

    SleepSessionDetailRow[] getEntriesForSleepSession(Context context, String sessionId) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();

        String selection = Field.DATETIME_ID.name + "=?";
        String[] selectionArgs = {sessionId};

        // Null columns select all of them, keeping _id at 0 and the Field column numbers valid for
        // createFromRow.
        Cursor c = db.query(getTableName(), null, selection, selectionArgs, null, null, Field.TIMESTAMP.name + " ASC");

        // A session with no samples yields an empty array.
        SleepSessionDetailRow[] sessionDetailRows = new SleepSessionDetailRow[c.getCount()];

        for (int i = 0; i < c.getCount(); i++) {
            //move to the next position
            c.moveToPosition(i);
            sessionDetailRows[i] = createFromRow(c);
        }

        c.close();
        return sessionDetailRows;
    }

    @Override
    public long insertIntoTable(SQLiteDatabase db, SleepSessionDetailRow row) {
        // With CONFLICT_IGNORE, the insert returns -1 instead of failing when the datetime id and
        // timestamp pair already exists.
        long id = db.insertWithOnConflict(getTableName(), null,
                getContentValues(row), SQLiteDatabase.CONFLICT_IGNORE);
        if (id == -1) {
            //row already exists, update it
            String[] whereArgs = {row.getDatetimeId(), row.getTimestamp()};
            // On this path the returned value is the number of updated rows, while the row's own
            // _id is read back by the query below.
            id = db.update(getTableName(), getContentValues(row),
                    Field.DATETIME_ID.name + "=? AND " + Field.TIMESTAMP.name + "=?", whereArgs);

            //retrieve the id for this value
            Cursor c = db.query(getTableName(), new String[]{"_id"},
                    Field.DATETIME_ID.name + "=? AND " + Field.TIMESTAMP.name + "=?",
                    whereArgs, null, null, null);
            c.moveToFirst();
            row.setId(c.getInt(0));

            c.close();
        } else {
            //make sure to update our id with the newly added
            row.setId(id);
        }

        return id;
    }

    private enum Field {
        /**
         * Column numbers are cursor indexes counted from _id at 0.
         */
        DATETIME_ID("datetime_id", 1), TIMESTAMP("timestamp", 2), STATE("state", 3);

        private final String name;
        private final int column;

        Field(String name, int column) {
            this.name = name;
            this.column = column;
        }
    }
}
