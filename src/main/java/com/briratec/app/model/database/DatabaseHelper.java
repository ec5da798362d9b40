/*
 * Opens the app's single SQLite database, builds its alarm, receipt, notification-settings,
 * journal and sleep tables, and migrates older stored schemas to the current one. getInstance
 * hands out one shared helper, and the table classes use it to reach the connection. Each table's
 * name and create statement come from that table's own class, so onCreate and the upgrade steps
 * follow those classes. onOpen turns on foreign-key enforcement for writable connections.
 * onUpgrade applies, in order, every version step that falls between the stored version and
 * VERSION. onSignOut empties the same tables that onCreate builds but keeps their schema.
 */
package com.briratec.app.model.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.briratec.app.android.features.journal.JournalTable;
import com.briratec.app.android.features.sleep.SleepSessionDetailTable;
import com.briratec.app.android.features.sleep.SleepSessionTable;
import com.briratec.app.android.features.sleep.SleepSummaryTable;
import com.briratec.app.model.database.table.AlarmTable;
import com.briratec.app.model.database.table.GeneralNotificationSettingsTable;
import com.briratec.app.model.database.table.ReceiptTable;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Shared helper that getInstance creates on its first call and returns on every later call.
     */
    private static DatabaseHelper instance;
    private static final String DROP_TABLE_QUERY = "DROP TABLE IF EXISTS ";

    /**
     * Schema version given to SQLiteOpenHelper; raising it makes the framework call onUpgrade on
     * the next open, with the stored version as oldVersion and this value as newVersion.
     */
    private static final int VERSION = 19;
    private static final String NAME = "BriratecDatabase";

    private DatabaseHelper(Context context) {
        super(context, NAME, null, VERSION);
    }

    private DatabaseHelper(Context context, int version) {
        super(context, NAME, null, version);
    }

    /**
     * The context passed on the first call is the one the helper is built with; the argument is
     * ignored on later calls.
     */
    public static DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context);
        }
        return instance;
    }

    /**
     * SQLiteOpenHelper calls this only when the database has no schema yet. The journal feature
     * supplies a list of statements instead of a single one, so they are run in a loop.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(AlarmTable.getInstance().getCreateTableStatement());
        db.execSQL(ReceiptTable.getInstance().getCreateTableStatement());
        db.execSQL(GeneralNotificationSettingsTable.getInstance().getCreateTableStatement());

        for (String statement : JournalTable.getCreateTablesCommands()) {
            db.execSQL(statement);
        }

        db.execSQL(SleepSummaryTable.getInstance().getCreateTableStatement());
        db.execSQL(SleepSessionTable.getInstance().getCreateTableStatement());
        db.execSQL(SleepSessionDetailTable.getInstance().getCreateTableStatement());
    }

    @Override
    public void onOpen(SQLiteDatabase database) {
        super.onOpen(database);
        if (!database.isReadOnly()) {
            database.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    /**
     * Deletes rows through each table's own removal method rather than dropping tables, so the
     * schema stays in place for the next account.
     */
    public void onSignOut(Context context) {
        AlarmTable.getInstance().removeAllRows(context);
        ReceiptTable.getInstance().removeAllRows(context);
        GeneralNotificationSettingsTable.getInstance().removeAllRows(context);
        JournalTable.removeAll(context);
        SleepSummaryTable.getInstance().removeAllRows(context);
        SleepSessionTable.getInstance().removeAllRows(context);
        SleepSessionDetailTable.getInstance().removeAllRows(context);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Stored versions of 5 or more are migrated step by step; anything older takes the else
        // branch, which drops and rebuilds everything.
        boolean isAlphaUpgrade = (oldVersion >= 5);

        if (newVersion > oldVersion) {
            if (isAlphaUpgrade) {
                // Each step runs when oldVersion is at most N and newVersion is at least N+1, so a
                // jump runs every step in between, in order. For example, going from 12 to 19 runs
                // the type and subtype columns, four journal resets, the sleep rebuild and the
                // AlertMessage drop.
                if (oldVersion <= 5 && newVersion >= 6) {
                    db.execSQL(DROP_TABLE_QUERY + AlarmTable.getInstance().getTableName());
                    db.execSQL(AlarmTable.getInstance().getCreateTableStatement());
                }
                if (oldVersion <= 6 && newVersion >= 7) {
                    db.execSQL(DROP_TABLE_QUERY + ReceiptTable.getInstance().getTableName());
                    db.execSQL(ReceiptTable.getInstance().getCreateTableStatement());
                }
                if (oldVersion <= 8 && newVersion >= 9) {
                    db.execSQL(DROP_TABLE_QUERY + GeneralNotificationSettingsTable.getInstance().getTableName());
                    db.execSQL(GeneralNotificationSettingsTable.getInstance().getCreateTableStatement());
                }
                if (oldVersion <= 9 && newVersion >= 10) {
                    // Tables that no table class defines any more are dropped by their literal
                    // names.
                    db.execSQL(DROP_TABLE_QUERY + "LogFilename");
                }
                if (oldVersion <= 10 && newVersion >= 11) {
                    db.execSQL(DROP_TABLE_QUERY + "SleepGrain");
                    db.execSQL(DROP_TABLE_QUERY + "SleepSession");
                }
                if (oldVersion <= 11 && newVersion >= 12) {
                    for (String command : JournalTable.getDropTablesCommands()) {
                        db.execSQL(command);
                    }
                    for (String command : JournalTable.getCreateTablesCommands()) {
                        db.execSQL(command);
                    }
                }
                if (oldVersion <= 12 && newVersion >= 13) {
                    // ADD COLUMN keeps the existing alarm rows and leaves their new columns null.
                    // getRegularAlarmsToShow selects exactly those rows with "type is null", so
                    // old alarms still show up as regular alarms.
                    db.execSQL("ALTER TABLE " + AlarmTable.getInstance().getTableName() + " ADD COLUMN type TEXT");
                    db.execSQL("ALTER TABLE " + AlarmTable.getInstance().getTableName() + " ADD COLUMN subtype TEXT");
                }
                if (oldVersion <= 13 && newVersion >= 14) {
                    // Steps 14 through 17 each rebuild the journal tables, so an upgrade from 13
                    // to 19 runs the reset four times. Each run discards all journal rows.
                    resetJournalTableInfo(db);
                }
                if (oldVersion <= 14 && newVersion >= 15) {
                    resetJournalTableInfo(db);
                }
                if (oldVersion <= 15 && newVersion >= 16) {
                    resetJournalTableInfo(db);
                }
                if (oldVersion <= 16 && newVersion >= 17) {
                    resetJournalTableInfo(db);
                }
                if (oldVersion <= 17 && newVersion >= 18) {
                    // Each sleep table is dropped and then created again from its current
                    // definition, so any stored sleep data is lost.
                    db.execSQL(DROP_TABLE_QUERY + SleepSummaryTable.getInstance().getTableName());
                    db.execSQL(SleepSummaryTable.getInstance().getCreateTableStatement());
                    db.execSQL(DROP_TABLE_QUERY + SleepSessionTable.getInstance().getTableName());
                    db.execSQL(SleepSessionTable.getInstance().getCreateTableStatement());
                    db.execSQL(DROP_TABLE_QUERY + SleepSessionDetailTable.getInstance().getTableName());
                    db.execSQL(SleepSessionDetailTable.getInstance().getCreateTableStatement());
                }
                if (oldVersion <= 18 && newVersion >= 19) {
                    db.execSQL(DROP_TABLE_QUERY + "AlertMessage");
                }
            } else {
                // Versions older than 5: drop everything and recreate
                dropAllTables(db);

                onCreate(db);
            }
        }
    }

    /**
     * The drop statements run before the create statements, so the new tables are not created on
     * top of existing ones. All journal rows are lost.
     */
    private void resetJournalTableInfo(SQLiteDatabase db) {
        for (String command : JournalTable.getDropTablesCommands()) {
            db.execSQL(command);
        }
        for (String command : JournalTable.getCreateTablesCommands()) {
            db.execSQL(command);
        }
    }

    /**
     * Used only on the pre-5 path, just before onCreate. It drops the alarm, receipt, notification
     * and sleep tables, and drops and recreates the journal tables.
     */
    private void dropAllTables(SQLiteDatabase db) {
        db.execSQL(DROP_TABLE_QUERY + AlarmTable.getInstance().getTableName());
        db.execSQL(DROP_TABLE_QUERY + ReceiptTable.getInstance().getTableName());
        db.execSQL(DROP_TABLE_QUERY + GeneralNotificationSettingsTable.getInstance().getTableName());
        for (String command : JournalTable.getDropTablesCommands()) {
            db.execSQL(command);
        }
        for (String command : JournalTable.getCreateTablesCommands()) {
            db.execSQL(command);
        }
        db.execSQL(DROP_TABLE_QUERY + SleepSummaryTable.getInstance().getTableName());
        db.execSQL(DROP_TABLE_QUERY + SleepSessionTable.getInstance().getTableName());
        db.execSQL(DROP_TABLE_QUERY + SleepSessionDetailTable.getInstance().getTableName());
    }

}
