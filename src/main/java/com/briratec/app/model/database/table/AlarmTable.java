/*
 * Keeps alarms in a single SQLite table that records whether each alarm has reached a server and a
 * device, a soft-delete flag, and an optional type and subtype that mark journal reminders. Alarm
 * objects are turned into rows by getContentValues and rebuilt from rows by createFromRow. All
 * access goes through the shared DatabaseHelper connection, and the public write methods each run
 * inside a transaction. Removal is soft: deleteJournalAlarms marks rows as deleted and unsynced,
 * the display queries hide them, and clean removes them only once both sync flags are true.
 * Journal alarms are matched by the type "journal" plus the journal type's key as subtype; regular
 * alarms have a null type.
 */
package com.briratec.app.model.database.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.briratec.app.android.alarm.Alarm;
import com.briratec.app.android.features.journal.JournalAlarm;
import com.briratec.app.android.features.journal.JournalType;
import com.briratec.app.model.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class AlarmTable extends DatabaseTable<Alarm> {

    private static final String INDEX = "_index";
    private static final String MESSAGE = "message";
    private static final String HOUR = "hour";
    private static final String MINUTE = "minute";
    private static final String REPEATING_DAYS = "repeating_days";
    private static final String SYNCED_TO_SERVER = "synced_to_server";
    private static final String SYNCED_TO_DEVICE = "synced_to_device";
    private static final String DELETED = "deleted";
    private static final String ON = "turned_on";
    private static final String EPOCH = "epoch";
    private static final String TYPE = "type";
    private static final String SUBTYPE = "subtype";

    /**
     * createFromRow reads columns by position, with the id at 0 and these columns at 1 to 12 in
     * exactly this order. Reordering or inserting an entry here shifts every index there. The
     * upgrade to version 13 appends type and subtype at the end, which keeps those positions at 11
     * and 12 for migrated tables.
     */
    private static final String[] fields = {
            makeField(HOUR, "INTEGER") + " DEFAULT 0",
            makeField(MINUTE, "INTEGER") + " DEFAULT 0",
            makeField(ON, "INTEGER") + " DEFAULT 0",
            makeField(REPEATING_DAYS, "TEXT"),
            makeField(MESSAGE, "TEXT"),
            makeField(SYNCED_TO_SERVER, "INTEGER") + " DEFAULT 0",
            makeField(SYNCED_TO_DEVICE, "INTEGER") + " DEFAULT 0",
            makeField(DELETED, "INTEGER") + " DEFAULT 0",
            makeField(INDEX, "INTEGER"),
            makeField(EPOCH, "INTEGER") + " DEFAULT 0",
            makeField(TYPE, "TEXT"),
            makeField(SUBTYPE, "TEXT"),
    };

    /**
     * Single instance that getInstance creates on its first call.
     */
    private static AlarmTable instance;

    private AlarmTable() {
        super("Alarm", fields);
    }

    public static AlarmTable getInstance() {
        if (instance == null) {
            instance = new AlarmTable();
        }
        return instance;
    }

    /**
     * The row id returned by insert becomes the alarm's id. SQLiteDatabase.insert returns -1 when
     * it fails, and that value would then be stored as the id.
     */
    public void addNewAlarm(Context context, Alarm alarm) {
        final SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
        try {
            db.beginTransaction();
            alarm.setId(insertIntoTable(db, alarm));
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Removes the rows of deleted alarms once their removal has reached both the server and the
     * device.
     */
    public void clean(Context context) {
        final SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
        try {
            db.beginTransaction();
            // All three flags must be true at once; a deleted row that has reached only the server
            // or only the device is kept.
            String selection = DELETED + "=? AND " + SYNCED_TO_SERVER + "=? AND " + SYNCED_TO_DEVICE + "=?";
            db.delete(getTableName(), selection, new String[] { getTrueString(), getTrueString(), getTrueString() });
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Soft-deletes every alarm of this journal type. It turns each one off, marks it deleted and
     * clears both sync flags, so the removal is sent to the server and the device before clean can
     * remove the rows.
     */
    public void deleteJournalAlarms(Context context, JournalType journalType) {
        final SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
        try {
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put(ON, false);
            values.put(DELETED, true);
            values.put(SYNCED_TO_SERVER, false);
            values.put(SYNCED_TO_DEVICE, false);
            String selection = "type=? AND subtype=?";
            // The key is turned into a string so it compares with the subtype column, which is
            // TEXT.
            String[] selectionArgs = new String[] { "journal", String.valueOf(journalType.getKey()) };
            db.update(getTableName(), values, selection, selectionArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns every row, including deleted and unsynced ones, with all columns, in the order the
     * query returns them.
     */
    public List<Alarm> getAllAlarms(Context context) {
        final SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
        final Cursor c = db.query(getTableName(), null, null, null, null, null, null);
        ArrayList<Alarm> rc = new ArrayList<>();
        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);
            rc.add(createFromRow(c));
        }
        c.close();
        return rc;
    }

    /**
     * The literal filter is combined with "deleted=? OR synced_to_device=?" in getAlarmsToShow.
     * Because this filter already requires deleted to be false, the inner OR is always true, so
     * the result is the undeleted alarms of this journal type, sorted by hour and then minute.
     */
    public List<Alarm> getJournalAlarmsToShow(Context context, JournalType journalType) {
            StringBuilder whereBuilder = new StringBuilder();
            whereBuilder.append("type='").append("journal").append("'");
            whereBuilder.append(" AND subtype='").append(journalType.getKey()).append("'");
            whereBuilder.append(" AND ").append(DELETED).append(" = '").append(getFalseString()).append("'");
            String orderBy = HOUR + " ASC" + ", " + MINUTE + " ASC";
            return getAlarmsToShow(context, whereBuilder.toString(), orderBy);
    }

    /**
     * Regular alarms are the rows whose type is null. They come back undeleted and with no sort
     * order.
     */
    public List<Alarm> getRegularAlarmsToShow(Context context) {
            StringBuilder whereBuilder = new StringBuilder();
            whereBuilder.append("type is null");
            whereBuilder.append(" AND ").append(DELETED).append(" = '").append(getFalseString()).append("'");
            return getAlarmsToShow(context, whereBuilder.toString(), null);
    }

    /**
     * Goes through getAllAlarms, so deleted rows count too. It counts the rows that createFromRow
     * built as JournalAlarm with a matching journal type.
     */
    public int getReminderCountForJournal(Context context, JournalType journalType) {
        int rc = 0;
        for (Alarm alarm : getInstance().getAllAlarms(context)) {
            if (alarm instanceof JournalAlarm) {
                JournalAlarm journalAlarm = (JournalAlarm) alarm;
                if (journalAlarm.getJournalType() == journalType) {
                    rc += 1;
                }
            }
        }
        return rc;
    }

    /**
     * Counts undeleted rows of every type, journal and regular alike; all columns are fetched only
     * to read the cursor's count.
     */
    public int getUndeletedCount(Context context) {
        SQLiteDatabase database = DatabaseHelper.getInstance(context).getReadableDatabase();
        String selection = DELETED + " = ?";
        String[] selectionArgs = new String[] { getFalseString() };
        Cursor cursor = database.query(getTableName(), null, selection, selectionArgs, null, null, null);
        int rc = cursor.getCount();
        cursor.close();
        return rc;
    }

    /**
     * True when at least one row is both on and synced to the device. The deleted flag is not
     * checked, but deleteJournalAlarms also turns rows off.
     */
    public boolean isAnyAlarmSet(Context context) {
        boolean rc = false;

        final SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();

        StringBuilder whereBuilder = new StringBuilder();
        whereBuilder.append(ON).append("=?");
        whereBuilder.append(" AND ");
        whereBuilder.append(SYNCED_TO_DEVICE).append("=?");

        String whereClause = whereBuilder.toString();
        final String[] args = new String[] { getTrueString(), getTrueString() };
        final Cursor c = db.query(getTableName(), null, whereClause, args, null, null, null);

        if (c.getCount() > 0) {
            rc = true;
        }

        c.close();

        return rc;
    }

    /**
     * True when any row, deleted or not, has synced_to_server stored as 0.
     */
    public boolean needsSyncToServer(Context context) {
        final SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
        final Cursor c = db.query(getTableName(), null, SYNCED_TO_SERVER + "=?", new String[]
                { String.valueOf(0) }, null, null, null);
        boolean needsSync = c.getCount() > 0;

        c.close();

        return needsSync;
    }

    /**
     * Writes only the on flag and the epoch of the row with this alarm's id; the sync flags in the
     * row stay as they are.
     */
    public void setAlarmAndEpoch(Context context, final Alarm alarm) {
        ContentValues values = new ContentValues();
        values.put(ON, alarm.isOn());
        values.put(EPOCH, alarm.getEpoch());

        updateAlarmWithContentValues(context, alarm, values);
    }

    /**
     * Copies only the object's device-sync flag into its row.
     */
    public void setAlarmSyncedToDevice(Context context, final Alarm alarm) {
        ContentValues values = new ContentValues();
        values.put(SYNCED_TO_DEVICE, alarm.isSyncedToDevice());

        updateAlarmWithContentValues(context, alarm, values);
    }

    /**
     * Copies only the object's server-sync flag into its row.
     */
    public void setAlarmSyncedToServer(Context context, final Alarm alarm) {
        ContentValues values = new ContentValues();
        values.put(SYNCED_TO_SERVER, alarm.isSyncedToServer());

        updateAlarmWithContentValues(context, alarm, values);
    }

    /**
     * Runs setAlarmAndEpoch on an AsyncTask worker and returns at once. The caller gets no signal
     * when it finishes, so a read made right after the call may still see the old values.
     */
    public void setEpochAndOnInBackground(final Context context, final Alarm alarm) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                setAlarmAndEpoch(context, alarm);
                return null;
            }
        }.execute();

    }

    /**
     * Clears both sync flags on every alarm of this journal type, deleted rows included, so all of
     * them are sent to the server and the device again.
     */
    public void setJournalAlarmsNeedsSync(Context context, JournalType journalType) {
        final SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
        try {
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put(SYNCED_TO_DEVICE, false);
            values.put(SYNCED_TO_SERVER, false);
            db.update(getTableName(), values, "type=? AND subtype=?", new String[] { "journal", String.valueOf(journalType.getKey()) });
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Sets the on flag for every alarm of this journal type, deleted rows included, and clears
     * both sync flags so the change is sent again.
     */
    public void turnOnOrOffJournalAlarms(Context context, JournalType journalType, boolean isOn) {
        final SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
        try {
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put(ON, isOn);
            values.put(SYNCED_TO_DEVICE, false);
            values.put(SYNCED_TO_SERVER, false);
            db.update(getTableName(), values, "type=? AND subtype=?", new String[] { "journal", String.valueOf(journalType.getKey()) });
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Writes every column from the object but always sets synced_to_server to false, whatever the
     * object says, so any edit is sent to the server again. synced_to_device is taken from the
     * object as it is.
     */
    public void updateAlarm(Context context, Alarm alarm) {
        final SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
        try {
            db.beginTransaction();
            ContentValues values = getContentValues(alarm);
            values.put(SYNCED_TO_SERVER, false);
            db.update(getTableName(), values, "_id=?", new String[] { String.valueOf(alarm.getId()) });
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Runs updateAlarm on an AsyncTask worker with no completion callback.
     */
    public void updateAlarmInBackground(final Context context, final Alarm alarm) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                updateAlarm(context, alarm);
                return null;
            }
        }.execute();
    }

    /**
     * Changes only the repeat days and the message of this journal type's alarms; the sync flags
     * in those rows are left unchanged.
     */
    public void updateJournalAlarms(Context context, JournalType journalType, boolean[] repeatingDays, String message) {
        final SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
        try {
            db.beginTransaction();

            ContentValues values = new ContentValues();
            // The boolean array is stored as TEXT, and createFromRow reads it back with
            // getBooleanArray.
            values.put(REPEATING_DAYS, convertBooleanArray(repeatingDays));
            values.put(MESSAGE, message);
            db.update(getTableName(), values, "type=? AND subtype=?", new String[] { "journal", String.valueOf(journalType.getKey()) });

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void deleteAlarm(Context context, Alarm alarm) {
        final SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
        try {
            db.beginTransaction();
            db.delete(getTableName(), "_id=?", new String[] { String.valueOf(alarm.getId()) });
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Keeps rows that are not deleted, or whose deletion has not yet reached the device. The
     * caller's clause is wrapped in parentheses because "A AND B OR C" would bind as (A AND B) OR
     * C and bring back rows of other types.
     */
    private List<Alarm> getAlarmsToShow(Context context, String whereClause, String orderBy) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
        String selection = "deleted=? OR synced_to_device=?";
        if (whereClause != null) {
            selection = "(" + whereClause + ") AND (" + selection + ")";
        }
        // These two bound values fill the two placeholders of the base selection; the caller's
        // clause carries literal values and no placeholders.
        String[] whereArgs = new String[]{getFalseString(), getFalseString()};
        Cursor cursor = db.query(getTableName(), null, selection, whereArgs, null, null, orderBy);

        ArrayList<Alarm> rc = new ArrayList<>();
        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            rc.add(createFromRow(cursor));
        }
        cursor.close();
        return rc;
    }

    /**
     * Updates only the columns present in values, on the row whose _id equals the alarm's id.
     */
    private void updateAlarmWithContentValues(Context context, Alarm alarm, ContentValues values) {

        final SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
        try {
            db.beginTransaction();
            db.update(getTableName(), values, "_id=?", new String[] {String.valueOf(alarm.getId()) });
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }


    /**
     * The id is not included, so an insert gets a new row id and an update keeps the existing one.
     */
    private ContentValues getContentValues(Alarm alarm) {
        final ContentValues values = new ContentValues();
        values.put(HOUR, alarm.getHour());
        values.put(MINUTE, alarm.getMinute());
        values.put(ON, alarm.isOn());
        values.put(REPEATING_DAYS, convertBooleanArray(alarm.getRepeatingDays()));
        values.put(MESSAGE, alarm.getMessage());
        values.put(SYNCED_TO_SERVER, alarm.isSyncedToServer());
        values.put(SYNCED_TO_DEVICE, alarm.isSyncedToDevice());
        values.put(DELETED, alarm.isDeleted());
        values.put(INDEX, alarm.getIndex());
        values.put(EPOCH, alarm.getEpoch());
        // Type and subtype stay null for regular alarms, and getRegularAlarmsToShow depends on
        // that.
        values.put(TYPE, alarm.getType());
        values.put(SUBTYPE, alarm.getSubType());
        return values;
    }

    /**
     * Opens no transaction of its own; addNewAlarm wraps this call in one.
     */
    @Override
    public long insertIntoTable(SQLiteDatabase db, Alarm alarm) {
        return db.insert(getTableName(), null, getContentValues(alarm));
    }

    /**
     * The type and subtype columns are read first so getAlarmFromType can pick the Alarm subclass,
     * for example a JournalAlarm. The remaining fields are then set from fixed column positions.
     */
    @Override
    public Alarm createFromRow(Cursor cursor) {
        final Alarm alarm = Alarm.getAlarmFromType(getString(cursor, 11), getString(cursor, 12));
        alarm.setId(getLong(cursor, 0));
        alarm.setHour(getInt(cursor, 1));
        alarm.setMinute(getInt(cursor, 2));
        alarm.setOn(getBoolean(cursor, 3));
        alarm.setRepeatingDays(getBooleanArray(cursor, 4));
        alarm.setMessage(getString(cursor, 5));
        alarm.setSyncedToServer(getBoolean(cursor, 6));
        alarm.setSyncedToDevice(getBoolean(cursor, 7));
        alarm.setDeleted(getBoolean(cursor, 8));
        alarm.setIndex(getInt(cursor, 9));
        alarm.setEpoch(getLong(cursor, 10));
        return alarm;
    }
}
