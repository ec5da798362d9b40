/*
 * Stores one row per day of sleep totals in a SQLite table whose date_id text column is unique.
 * insertIntoTable inserts a SleepSummaryRow or, when its date_id already exists, overwrites that
 * row and reads back its id; addEntries and addEntry run it inside a transaction.
 * getEntriesForRange returns the days between two dates in date order, built by createFromRow from
 * full-row cursors.
 */
package com.briratec.app.android.features.sleep;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.briratec.app.model.database.DatabaseHelper;
import com.briratec.app.model.database.table.DatabaseTable;
import com.briratec.app.util.DateUtil;

import java.util.Date;

public class SleepSummaryTable extends DatabaseTable<SleepSummaryRow>
{

	private static SleepSummaryTable instance = null;
	
	/**
	 * The order here must match Field.column: entry k is cursor column k+1, with the row id in
	 * column 0.
	 */
	private static final String[] fields = {
		makeField(Field.DATE_ID.name, "TEXT") + " UNIQUE",
		makeField(Field.AWAKE.name, "INTEGER") + " DEFAULT 0",
		makeField(Field.LIGHT.name, "INTEGER") + " DEFAULT 0",
		makeField(Field.DEEP.name, "INTEGER") + " DEFAULT 0",
		makeField(Field.TIMEZONE_OFFSET.name, "REAL") + " DEFAULT 0"
	};
	
	private enum Field {
		DATE_ID("date_id", 1),
		AWAKE("awake", 2),
		LIGHT("light", 3),
		DEEP("deep", 4),
		TIMEZONE_OFFSET("timezone_offset", 5);
		
		private final String name;
		private final int column;
		
		Field(String name, int column) {
			this.name = name;
			this.column = column;
		}

	}

	private SleepSummaryTable() {
		super("SleepSummary", fields);
	}
	
	public static SleepSummaryTable getInstance() {
		if (instance == null) {
			instance = new SleepSummaryTable();
		}
		return instance;
	}
	
	private static ContentValues getContentValues(SleepSummaryRow data) {
		ContentValues cv = new ContentValues();
		cv.put(Field.DATE_ID.name, data.getDateId());
		cv.put(Field.AWAKE.name, data.getAwake());
		cv.put(Field.LIGHT.name, data.getLight());
		cv.put(Field.DEEP.name, data.getDeep());
		cv.put(Field.TIMEZONE_OFFSET.name, data.getTimezoneOffset());
		return cv;
	}

	/**
	 * Reads each value by its Field index, so the cursor must cover all columns in table order and
	 * sit on the wanted row.
	 */
	@Override
	public SleepSummaryRow createFromRow(Cursor r) {
		SleepSummaryRow data = new SleepSummaryRow.Builder()
		.setDateId(getString(r, Field.DATE_ID.column))
		.setAwake(getInt(r, Field.AWAKE.column))
		.setLight(getInt(r, Field.LIGHT.column))
		.setDeep(getInt(r, Field.DEEP.column))
		.setTimezoneOffset(getDouble(r, Field.TIMEZONE_OFFSET.column))
		.build();
		data.setId(r.getLong(0));
		return data;
	}
	
	/**
	 * On a date_id clash, CONFLICT_IGNORE yields -1 without an exception. The row is then replaced
	 * column by column, and its existing _id is copied onto summary so the caller's object holds
	 * the stored id.
	 */
	@Override
	public long insertIntoTable(SQLiteDatabase db, SleepSummaryRow summary)
	{
		long id = db.insertWithOnConflict(getTableName(), null, getContentValues(summary), SQLiteDatabase.CONFLICT_IGNORE);
		if (id == -1) {// if the row was not inserted due to conflict, must update the entry in the database
			id = db.update(getTableName(), getContentValues(summary), Field.DATE_ID.name + "=?", new String[]{summary.getDateId()});
			Cursor updatedRow = db.query(getTableName(), new String[]{"_id"}, Field.DATE_ID + "=?", new String[]{summary.getDateId()}, null, null, null);
			updatedRow.moveToFirst();
			summary.setId(updatedRow.getInt(0));
			updatedRow.close();
		}
		else {
			summary.setId(id);
		}
		return id;
	}

	/**
	 * The whole batch runs in one transaction; an exception from any insert leaves the transaction
	 * unmarked, so none of the rows are kept.
	 */
	void addEntries(Context context, SleepSummaryRow[] dailyTotals) {
		SQLiteDatabase wdb = DatabaseHelper.getInstance(context).getWritableDatabase();
		try {
			wdb.beginTransaction();
			for (SleepSummaryRow data : dailyTotals) {
				long result = insertIntoTable(wdb, data);
				Log.v(getTableName(), "result of insert: " + result);
			}
			wdb.setTransactionSuccessful();
		} finally {
			wdb.endTransaction();
		}
	}

	void addEntry(Context context, SleepSummaryRow entry) {
		SQLiteDatabase wdb = DatabaseHelper.getInstance(context).getWritableDatabase();
		try {
			wdb.beginTransaction();
			long result = insertIntoTable(wdb, entry);
			Log.v(getTableName(), "result of insert: " + result);
			wdb.setTransactionSuccessful();
		} finally {
			wdb.endTransaction();
		}
	}

	SleepSummaryRow[] getEntriesForRange(Context context, Date startDate, Date endDate) {
		SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
		
		// julianday turns both the stored date_id and the bounds into day numbers, so the
		// inclusive comparison and the ascending sort work on dates rather than on raw text.
		String selection = "julianday(" + Field.DATE_ID.name + ") >= julianday(?) AND julianday(" + Field.DATE_ID.name + ") <= julianday(?)";
		String[] selectionArgs = {DateUtil.getDateFormatter().format(startDate), DateUtil.getDateFormatter().format(endDate)};
		Cursor c = db.query(getTableName(), null, selection, selectionArgs, null, null, "julianday(" + Field.DATE_ID.name + ") ASC");
		
		SleepSummaryRow[] summaries = new SleepSummaryRow[c.getCount()];
		for(int i = 0; i < c.getCount(); i ++){
			c.moveToPosition(i);
			summaries[i] = createFromRow(c);
	    }
		
		c.close();
		return summaries;
	}
	
}
