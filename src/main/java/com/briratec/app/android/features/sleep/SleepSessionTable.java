/*
 * Stores sleep sessions in a SQLite table keyed by a unique datetime_id string, with start and end
 * timestamps, per-stage integer amounts, an awakenings count and a timezone offset in hours.
 * insertIntoTable inserts a row or, on a key clash, overwrites the existing one, and addEntries
 * and addEntry wrap it in a transaction. getEntriesForRange filters and sorts on datetime_end and
 * rebuilds rows through createFromRow. Timestamps are stored as UTC text in the pattern of
 * getSimpleDateFormatParser, and the getDisplayString helpers render them shifted by a session's
 * offset.
 */
package com.briratec.app.android.features.sleep;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.briratec.app.model.database.DatabaseHelper;
import com.briratec.app.model.database.table.DatabaseTable;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class SleepSessionTable extends DatabaseTable<SleepSessionRow>
{

	private static SleepSessionTable instance = null;
	
	/**
	 * The order here must match Field.column: entry k is read from cursor column k+1, because
	 * createFromRow takes the row id from column 0.
	 */
	private static final String[] fields = {
		makeField(Field.DATETIME_ID.getName(), "TEXT") + " UNIQUE NOT NULL",
		makeField(Field.DATETIME_START.getName(), "TEXT") + " NOT NULL",
		makeField(Field.DATETIME_END.getName(), "TEXT") + " NOT NULL",
		makeField(Field.AWAKE.getName(), "INTEGER") + " DEFAULT 0",
		makeField(Field.LIGHT.getName(), "INTEGER") + " DEFAULT 0",
		makeField(Field.DEEP.getName(), "INTEGER") + " DEFAULT 0",
		makeField(Field.OTHER.getName(), "INTEGER") + " DEFAULT 0",
		makeField(Field.AWAKENINGS.getName(), "INTEGER") + " DEFAULT 0",
		makeField(Field.TIMEZONE_OFFSET.getName(), "REAL") + " DEFAULT 0"
	};
	
	enum Field {
		DATETIME_ID("datetime_id", 1),
		DATETIME_START("datetime_start", 2),
		DATETIME_END("datetime_end", 3),
		AWAKE("awake", 4),
		LIGHT("light", 5),
		DEEP("deep", 6),
		OTHER("other", 7),
		AWAKENINGS("awakenings", 8),
		TIMEZONE_OFFSET("timezone_offset", 9);
		
		private final String name;
		private final int column;
		
		Field(String name, int column) {
			this.name = name;
			this.column = column;
		}
		
		String getName() {
			return name;
		}
	}
	
	private SleepSessionTable() {
		super("SleepSession", fields);
	}
	
	public static SleepSessionTable getInstance() {
		if (instance == null) {
			instance = new SleepSessionTable();
		}
		return instance;
	}
	
	
	
	/**
	 * CONFLICT_IGNORE turns a clash on the unique datetime_id into a -1 result instead of an
	 * exception; the existing row is then overwritten with every column of row, and its _id is
	 * copied onto row.
	 */
	@Override
	public long insertIntoTable(SQLiteDatabase db, SleepSessionRow row)
	{		
		long id = db.insertWithOnConflict(getTableName(), null, getContentValues(row), SQLiteDatabase.CONFLICT_IGNORE);
		if (id == -1) {// if the row was not inserted due to conflict, must update the entry in the database
			id = db.update(getTableName(), getContentValues(row), Field.DATETIME_ID.getName() + "=?", new String[]{row.getDatetimeId()});
			Cursor updatedRow = db.query(getTableName(), new String[]{"_id"}, Field.DATETIME_ID + "=?", new String[]{row.getDatetimeId()}, null, null, null);
			updatedRow.moveToFirst();
			row.setId(updatedRow.getInt(0));
			updatedRow.close();
		}
		else {
			row.setId(id);
		}
		return id;
	}

	
	/**
	 * The whole batch runs in one transaction: if any insert throws, endTransaction runs without
	 * setTransactionSuccessful and none of the rows are kept.
	 */
	void addEntries(Context context, SleepSessionRow[] sleepData) {
		SQLiteDatabase wdb = DatabaseHelper.getInstance(context).getWritableDatabase();
		try {
			wdb.beginTransaction();
			for (SleepSessionRow entry: sleepData) {
				long result = insertIntoTable(wdb, entry);
				Log.v(getTableName(), "result of insert: " + result);
			}
			wdb.setTransactionSuccessful();
		} finally {
			wdb.endTransaction();
		}
	}
	
	void addEntry(Context context, SleepSessionRow entry) {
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
	
	private static ContentValues getContentValues(SleepSessionRow data) {
		ContentValues cv = new ContentValues();
		cv.put(Field.DATETIME_ID.getName(), data.getDatetimeId());
		cv.put(Field.DATETIME_START.getName(), data.getDatetimeStart());
		cv.put(Field.DATETIME_END.getName(), data.getDatetimeEnd());
		cv.put(Field.AWAKE.getName(), data.getAwake());
		cv.put(Field.LIGHT.getName(), data.getLight());
		cv.put(Field.DEEP.getName(), data.getDeep());
		cv.put(Field.OTHER.getName(), data.getOther());
		cv.put(Field.AWAKENINGS.getName(), data.getAwakenings());
		cv.put(Field.TIMEZONE_OFFSET.getName(), data.getTimezoneOffset());
		return cv;
	}

	/**
	 * Needs a cursor over all columns in table order, already moved to the wanted row.
	 */
	@Override
	public SleepSessionRow createFromRow(Cursor r) {
		SleepSessionRow data = new SleepSessionRow.Builder()
			.setDatetimeId(getString(r, Field.DATETIME_ID.column))
			.setDatetimeStart(getString(r, Field.DATETIME_START.column))
			.setDatetimeEnd(getString(r, Field.DATETIME_END.column))
			.setAwake(getInt(r, Field.AWAKE.column))
			.setLight(getInt(r, Field.LIGHT.column))
			.setDeep(getInt(r, Field.DEEP.column))
			.setOther(getInt(r, Field.OTHER.column))
			.setAwakenings(getInt(r, Field.AWAKENINGS.column))
			.setTimezoneOffset(getDouble(r, Field.TIMEZONE_OFFSET.column))
			.build();
		data.setId(r.getLong(0));
		return data;
	}
	
	/**
	 * Both bounds are inclusive and test datetime_end only, so a session counts when it ends in
	 * the range, whatever its start. The bounds are formatted with the UTC parser to match the
	 * stored text, and strftime('%s') compares and sorts both sides as epoch seconds.
	 */
	SleepSessionRow[] getEntriesForRange(Context context, Date startDate, Date endDate) {
		SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
		
		SimpleDateFormat parser = getSimpleDateFormatParser();
		String selection = "strftime('%s', " + Field.DATETIME_END.getName() + ") >= strftime('%s', ?) AND strftime('%s', " + Field.DATETIME_END.getName() + ") <= strftime('%s', ?)";
		String[] selectionArgs = {parser.format(startDate), parser.format(endDate)};
		Cursor c = db.query(getTableName(), null, selection, selectionArgs, null, null, "strftime('%s', " + Field.DATETIME_END.getName() + ") ASC");
		
		SleepSessionRow[] sessions = new SleepSessionRow[c.getCount()];
		for(int i = 0; i < c.getCount(); i ++){
			c.moveToPosition(i);
			sessions[i] = createFromRow(c);
	    }
		
		c.close();
		return sessions;
	}

	/**
	 * Returns true only when exactly one row was removed; an unknown sessionId gives false.
	 */
	boolean deleteSession(Context context, String sessionId) {
		SQLiteDatabase wdb = DatabaseHelper.getInstance(context).getWritableDatabase();
		int result = 0;

		try {
			wdb.beginTransaction();

			result = wdb.delete(getTableName(), Field.DATETIME_ID.getName() + "=?", new String[]{sessionId});

			wdb.setTransactionSuccessful();
		} finally {
			wdb.endTransaction();
		}

		return result == 1;
	}

	/**
	 * The pattern has no zone field, so text is read and written as UTC.
	 */
	static SimpleDateFormat getSimpleDateFormatParser() {
		SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		parser.setTimeZone(TimeZone.getTimeZone("UTC"));
		return parser;
	}
	
	/**
	 * Parses a stored UTC timestamp and renders it in the session's offset; text that fails to
	 * parse becomes an unchecked RuntimeException.
	 */
	static String getDisplayString(String format, String dateTime, double timezoneOffsetHours) {
		SimpleDateFormat parser = getSimpleDateFormatParser();

		try {
			return getDisplayString(format, parser.parse(dateTime), timezoneOffsetHours);
		}
		catch (ParseException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Sets the raw offset in milliseconds on a UTC zone: 5.5 hours gives 5.5 × 60 × 60 × 1000 =
	 * 19,800,000 ms, and -3 gives -10,800,000.
	 */
	static TimeZone timeZoneFromOffset(double timezoneOffsetHours) {
		TimeZone tz = TimeZone.getTimeZone("UTC");
		tz.setRawOffset((int) (timezoneOffsetHours * 60.0 * 60.0 * 1000.0));
		return tz;
	}

	/**
	 * Month and day names follow the device's default locale.
	 */
	static String getDisplayString(String format, Date date, double timezoneOffsetHours) {
		DateFormat displayFormat = new SimpleDateFormat(format, Locale.getDefault());
		return getDisplayString(displayFormat, date, timezoneOffsetHours);
	}

	/**
	 * Changes the zone of the passed format, so a caller's DateFormat keeps this offset
	 * afterwards.
	 */
	static String getDisplayString(DateFormat format, Date date, double timezoneOffsetHours) {
		format.setTimeZone(timeZoneFromOffset(timezoneOffsetHours));
		return format.format(date);
	}

}
