/*
 * Keeps one row of notification settings per app package in SQLite, keyed by a unique package id,
 * and converts between rows and GeneralNotificationSettings objects. One lazily created instance
 * supplies the table name and the row conversion. Static methods get the shared database from
 * DatabaseHelper and wrap every write in a transaction. The locally installed flag is stored as
 * the integers 1 and 0, and the enabled query matches a toggle state of 1. Reads select rows by
 * package id, by a toggle state of 1, or by the locally installed flag ordered by app name.
 */
package com.briratec.app.model.database.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.briratec.app.android.notifications.GeneralNotificationSettings;
import com.briratec.app.model.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GeneralNotificationSettingsTable extends DatabaseTable<GeneralNotificationSettings>
{

	/**
	 * Declared in the same order as the fields array, so after _id these columns sit at cursor
	 * positions 1 to 4, which createFromRow relies on.
	 */
	private static final String PACKAGE_ID = "package_id";
	private static final String APP_NAME = "app_name";
	private static final String TOGGLE_STATE = "toggle_state";
	private static final String LOCALLY_INSTALLED = "locally_installed";

	/**
	 * Integer encoding for booleans: convertIntToBoolean treats only 1 as true, so a stored 2
	 * reads as false, unlike the base getBoolean, which treats any non-zero value as true.
	 */
	private static final int TRUE = 1;
	private static final int FALSE = 0;

	/**
	 * Shared table object, created on the first getInstance call and reused afterwards.
	 */
	private static GeneralNotificationSettingsTable instance = null;

	// all the fields you want in your table
	private static final String[] fields = new String[] {
			makeField(PACKAGE_ID, TEXT) + " UNIQUE",
			makeField(APP_NAME, TEXT),
			makeField(TOGGLE_STATE, INTEGER),
			makeField(LOCALLY_INSTALLED, INTEGER),
	};

	private GeneralNotificationSettingsTable() {
		super("GeneralNotificationSettings", fields);
	}

	/**
	 * Inserts one row in its own transaction. A package id already in the table breaks the UNIQUE
	 * constraint, so insert returns -1 instead of throwing, and the transaction commits with
	 * nothing added.
	 */
	private static void addGeneralNotificationSettings(Context context, final GeneralNotificationSettings settings) {

		SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();

		try {
			db.beginTransaction();
			GeneralNotificationSettingsTable.getInstance().insertIntoTable(db, settings);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public static void addGeneralNotificationSettingsList(Context context, final List<GeneralNotificationSettings> settingsList) {

		// grab a writable instance of the database
		SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();

		// open a transaction to insert all the entries in, then commit them to the database as one action
		try {
			db.beginTransaction();

			// iterate over the settings and insert them into the database
			for (GeneralNotificationSettings settings : settingsList) {
				// A duplicate package id makes only this insert return -1, and the remaining rows
				// are still committed.
				GeneralNotificationSettingsTable.getInstance().insertIntoTable(db, settings);
			}

			// if processing reached this point, all database records were written successfully - commit the data to the database
			db.setTransactionSuccessful();
		} finally {
			// end the transaction
			db.endTransaction();
		}
	}

	/**
	 * When the package is already stored, only its locally installed flag is set to 1, and the app
	 * name and toggle state in newSettings are not written. A new package is inserted with all of
	 * its columns.
	 */
	public static void addOrUpdateGeneralNotificationSettings(Context context, final GeneralNotificationSettings newSettings) {
		GeneralNotificationSettings oldSettings = getSettingsFromPackageId(context, newSettings.getPackageId());
		if (oldSettings == null) {
			addGeneralNotificationSettings(context, newSettings);
		} else {
			setLocallyInstalled(context, newSettings.getPackageId(), true);
		}
	}

	/**
	 * Deletes every row in one transaction, the same delete that the inherited removeAllRows
	 * performs.
	 */
	public static void clearAll(Context context) {
		SQLiteDatabase writableDB = DatabaseHelper.getInstance(context).getWritableDatabase();
		try {
			writableDB.beginTransaction();
			writableDB.delete(GeneralNotificationSettingsTable.getInstance().getTableName(), null, null);
			writableDB.setTransactionSuccessful();
		} finally {
			writableDB.endTransaction();
		}
	}

	private static int convertBooleanToInt(boolean bool) {
		return bool ? TRUE : FALSE;
	}

	private static boolean convertIntToBoolean(int num) {
		return num == TRUE;
	}

	/**
	 * The package id is included, so an update rewrites it with the same value its where clause
	 * matched on.
	 */
	private static ContentValues getContentValues(GeneralNotificationSettings settings) {
		final ContentValues row = new ContentValues();
		row.put(PACKAGE_ID, settings.getPackageId());
		row.put(APP_NAME, settings.getAppName());
		row.put(TOGGLE_STATE, settings.getToggleState());
		row.put(LOCALLY_INSTALLED, convertBooleanToInt(settings.isLocallyInstalled()));
		return row;
	}

	/**
	 * Returns the settings whose toggle state is stored as exactly 1, in whatever order SQLite
	 * yields because no order is given. An empty result gives an empty list, never null.
	 */
	public static ArrayList<GeneralNotificationSettings> getEnabledGeneralNotificationSettings(Context context) {
		SQLiteDatabase readableDB = DatabaseHelper.getInstance(context).getReadableDatabase();
		String selectString = TOGGLE_STATE + "=?";
		String[] selectArgs = new String[] { Integer.toString(TRUE) };
		ArrayList<GeneralNotificationSettings> enabledGeneralNotificationSettings = new ArrayList<>();
		Cursor cursor = readableDB.query(GeneralNotificationSettingsTable.getInstance().getTableName(), null, selectString, selectArgs, null, null, null);
		for (int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToPosition(i);
			enabledGeneralNotificationSettings.add(GeneralNotificationSettingsTable.getInstance().createFromRow(cursor));
		}
		cursor.close();
		return enabledGeneralNotificationSettings;
	}

	public static GeneralNotificationSettingsTable getInstance() {
		if (instance == null) {
			instance = new GeneralNotificationSettingsTable();
		}
		return instance;
	}

	/**
	 * Returns null when no row matches. Because package_id is UNIQUE, at most one row can match,
	 * and the first row is read.
	 */
	public static GeneralNotificationSettings getSettingsFromPackageId(Context context, String packageId) {
		GeneralNotificationSettings settings = null;
		SQLiteDatabase readableDB = DatabaseHelper.getInstance(context).getReadableDatabase();
		String selectString = PACKAGE_ID + "=?";
		String[] selectArgs = new String[] { packageId };
		Cursor cursor = readableDB.query(GeneralNotificationSettingsTable.getInstance().getTableName(), null, selectString, selectArgs, null, null, null);

		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			settings = GeneralNotificationSettingsTable.getInstance().createFromRow(cursor);
		}
		cursor.close();
		return settings;
	}

	/**
	 * Returns only rows flagged as locally installed, ordered by app_name under SQLite's default
	 * binary text comparison, so "Zoo" sorts before "apple" because uppercase letters have lower
	 * codes.
	 */
	public static ArrayList<GeneralNotificationSettings> getSortedGeneralNotificationSettings(Context context) {
		SQLiteDatabase readableDB = DatabaseHelper.getInstance(context).getReadableDatabase();
		String selectString = LOCALLY_INSTALLED + "=?";
		String[] selectArgs = new String[] { Integer.toString(TRUE) };
		String orderBy = APP_NAME;
		ArrayList<GeneralNotificationSettings> generalNotificationSettings = new ArrayList<>();
		Cursor cursor = readableDB.query(GeneralNotificationSettingsTable.getInstance().getTableName(), null, selectString, selectArgs, null, null, orderBy);
		for (int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToPosition(i);
			generalNotificationSettings.add(GeneralNotificationSettingsTable.getInstance().createFromRow(cursor));
		}
		cursor.close();
		return generalNotificationSettings;
	}

	/**
	 * Changes only the locally installed column. A package id with no row updates nothing and
	 * raises no error.
	 */
	public static void setLocallyInstalled(Context context, String packageId, boolean locallyInstalled) {
		SQLiteDatabase writableDB = DatabaseHelper.getInstance(context).getWritableDatabase();
		ContentValues row = new ContentValues();
		row.put(LOCALLY_INSTALLED, convertBooleanToInt(locallyInstalled));
		String where = PACKAGE_ID + "=?";
		String[] selectArgs = new String[] { packageId };
		try {
			writableDB.beginTransaction();
			writableDB.update(GeneralNotificationSettingsTable.getInstance().getTableName(), row, where, selectArgs);
			writableDB.setTransactionSuccessful();
		} finally {
			writableDB.endTransaction();
		}
	}

	/**
	 * Overwrites all four columns of the row whose package id matches. When no row matches,
	 * nothing is written and nothing is inserted.
	 */
	public static void updateGeneralNotificationSettings(Context context, final GeneralNotificationSettings settings) {
		SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
		String where = PACKAGE_ID + "=?";

		try {
			db.beginTransaction();
			db.update(GeneralNotificationSettingsTable.getInstance().getTableName(), getContentValues(settings), where, new String[] { settings.getPackageId() });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * All updates share one transaction, so an exception in any of them rolls back the earlier
	 * ones. Settings with no matching row are skipped without error.
	 */
	public static void updateGeneralNotificationSettingsCollection(Context context, final Collection<GeneralNotificationSettings> settingsCollection) {
		SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
		String where = PACKAGE_ID + "=?";

		try {
			db.beginTransaction();
			for (GeneralNotificationSettings settings : settingsCollection) {
				db.update(GeneralNotificationSettingsTable.getInstance().getTableName(), getContentValues(settings), where, new String[] { settings.getPackageId() });
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public GeneralNotificationSettings createFromRow(Cursor cursor) {
		GeneralNotificationSettings settings = new GeneralNotificationSettings();
		settings.setPackageId(getString(cursor, 1));
		settings.setAppName(getString(cursor, 2));
		settings.setToggleState(getInt(cursor, 3));
		settings.setLocallyInstalled(convertIntToBoolean(getInt(cursor, 4)));
		return settings;
	}

	@Override
	public long insertIntoTable(SQLiteDatabase db, GeneralNotificationSettings settings) {
		return db.insert(getTableName(), null, getContentValues(settings));
	}
}
