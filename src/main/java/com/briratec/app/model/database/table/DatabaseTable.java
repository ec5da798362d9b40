package com.briratec.app.model.database.table;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteAbortException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.briratec.app.model.database.DatabaseHelper;
import com.briratec.app.model.database.table.row.Row;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Encapsulates the data specified in a database table.
 */
public abstract class DatabaseTable<T extends Row>
{
	/**
	 * Name of the INTEGER PRIMARY KEY column. Subclasses that read by position expect it at column
	 * 0, ahead of the additional fields.
	 */
	protected final static String KEY_ID = "_id";
	protected final static String TEXT = "TEXT";
	protected final static String INTEGER = "INTEGER";
	protected final static String REAL = "REAL";
	protected final static String NOT_NULL = "NOT NULL";
	private static final String TAG = "BriratecDBTable";

	/**
	 * This name is fed to SQL so it cannot have spaces.
	 */
	private final String tableName;

	/**
	 * All non-KEY_ID, e.g. additional fields that this table needs.
	 */
	private final String[] fields;

	/**
	 * additionalFields are full column definitions such as "name TEXT". They are put into the
	 * CREATE statement verbatim, in array order.
	 */
	public DatabaseTable(String tableName, String[] additionalFields) {
		this.tableName = tableName;
		this.fields = additionalFields;
	}

	/**
	 * String must be written and read with the corresponding
	 * convertBooleanArray/getBooleanArray methods.
	 */
	protected static String convertBooleanArray(boolean[] booleanArray) {
		// Example: {true, false} is stored as "[true,false]". Returns null, after logging, if the
		// JSON library rejects a value.
		try {
			JSONArray jsonArray = new JSONArray();
			for (int i = 0; i < booleanArray.length; i++) {
				jsonArray.put(i, booleanArray[i]);
			}
			return jsonArray.toString();
		} catch (JSONException e) {
			Log.e(TAG, "problem in convertBooleanArray", e);
			return null;
		}
	}

	/**
	 * "0" and "1" match sqlValueOf, and getBoolean reads them back.
	 */
	protected static String getFalseString() {
		return String.valueOf(0);
	}

	protected static String getTrueString() {
		return String.valueOf(1);
	}

	protected static String makeField(String name, String type) {
		return name + " " + type;
	}

	/**
	 * Example: "[3,5]" gives {3, 5}. Unlike the boolean helpers, bad JSON throws here instead of
	 * returning null.
	 */
	protected static int[] makeIntArrayFromJSONArrayString(String string) {
		try {
			int[] rvIntArray;
			JSONArray jsonArray = new JSONArray(string);
			rvIntArray = new int[jsonArray.length()];

			for (int i = 0; i < jsonArray.length(); i++) {
				rvIntArray[i] = jsonArray.getInt(i);
			}

			return rvIntArray;
		} catch (JSONException e) {
			throw new RuntimeException("There was a problem getting data from the database",
					e);
		}
	}

	/**
	 * Example: {3, 5} gives "[3,5]". An empty array gives "[]".
	 */
	protected static String makeJSONArrayStringFromIntArray(int[] intArray) {
		JSONArray jsonArray = new JSONArray();

		for (int i : intArray) {
			jsonArray.put(i);
		}

		return jsonArray.toString();
	}

	protected static String sqlValueOf(boolean value) {
		return String.valueOf(value == true ? 1 : 0);
	}

	/**
	 * makes and returns the field part of the statement for creating the table
	 * with the given fields
	 */
	protected String createFields() {
		// Each field gets a leading ", " so the result can follow the _id column directly. No
		// fields gives "".
		String statement = "";
		for (String name : this.fields) {
			statement += ", " + name;
		}
		return statement;
	}

	/**
	 * Returns the object the corresponds with the current row in the cursor. When
	 * calling this method, make sure you call moveToPositon with the item you are
	 * interested in first. The cursor will not be closed in this method.
	 */
	public abstract T createFromRow(Cursor cursor);

	/**
	 * Get the boolean value from the specified location, translating the INT from
	 * the database to Java. FALSE is represented by 0, any other value is TRUE.
	 */
	protected boolean getBoolean(Cursor cursor, int cursorIndex) {
		return cursor.getInt(cursorIndex) != 0;
	}

	/**
	 * String must be written and read with the corresponding
	 * convertBooleanArray/getBooleanArray methods.
	 */
	protected boolean[] getBooleanArray(Cursor cursor, int cursorIndex) {
		String boolString = cursor.getString(cursorIndex);

		// Returns null, after logging, when the stored text is not a JSON array of booleans.
		try {
			JSONArray jsonArray = new JSONArray(boolString);
			boolean[] booleanArray = new boolean[jsonArray.length()];

			for (int i = 0; i < jsonArray.length(); i++) {
				booleanArray[i] = jsonArray.getBoolean(i);
			}
			return booleanArray;
		} catch (JSONException e) {
			Log.e(TAG, "problem in getBooleanArray", e);
			return null;
		}
	}

	public String getCreateTableStatement() {
		// Example: table "T" with field "a TEXT" gives "CREATE TABLE T(_id INTEGER PRIMARY KEY, a
		// TEXT)".
		return "CREATE TABLE " + this.tableName
				+ "(" + KEY_ID + " " + INTEGER + " PRIMARY KEY" + createFields()
				+ ")";
	}

	protected double getDouble(Cursor cursor, int cursorIndex) {
		return cursor.getDouble(cursorIndex);
	}

	protected int getInt(Cursor cursor, int cursorIndex) {
		return cursor.getInt(cursorIndex);
	}

	protected long getLong(Cursor cursor, int cursorIndex) {
		return cursor.getLong(cursorIndex);
	}

	public int getRowCount(Context context) {
		// The bound "_id" is a string literal, not a column reference. COUNT of a non-null literal
		// counts every row.
		Cursor countCursor = DatabaseHelper.getInstance(context)
				.getReadableDatabase()
				.rawQuery("SELECT COUNT(?) FROM " + getTableName(),
						new String[] { DatabaseTable.KEY_ID });
		countCursor.moveToFirst();
		int count = countCursor.getInt(0);
		countCursor.close();
		return count;
	}

	public T getRowFromId(Context context, long id) {
		T resultRow = null;
		SQLiteDatabase db = DatabaseHelper.getInstance(context)
				.getReadableDatabase();
		Cursor cursor = db.query(getTableName(), null,
				KEY_ID + "=?",
				new String[] { String.valueOf(id) }, null, null, null);

		// Zero rows returns null. More than one row for an id is treated as a corrupt table and
		// aborts.
		if (cursor.getCount() > 1) {
			throw new SQLiteAbortException(
					"more than one row returned for " + id
							+ " in table " + getTableName());
		} else if (cursor.getCount() == 1) {
			cursor.moveToFirst();
			resultRow = createFromRow(cursor);
		}

		cursor.close();
		return resultRow;
	}

	protected String getString(Cursor cursor, int cursorIndex) {
		return cursor.getString(cursorIndex);
	}

	public String getTableName() {
		return this.tableName;
	}

	/**
	 * statements will not be performed, nor will the database be closed in this
	 * method
	 */
	public abstract long insertIntoTable(SQLiteDatabase db, T data);

	/**
	 * The table itself is kept. Only its rows are deleted, as one transaction.
	 */
	public void removeAllRows(Context context) {
		SQLiteDatabase db = DatabaseHelper.getInstance(context)
				.getWritableDatabase();
		try {
			db.beginTransaction();
			db.delete(getTableName(), null, null);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * for debugging primarily
	 */
	public String toString(Context context) {
		String tableString = "";
		String newline = "\n";
		// db is never closed here
		SQLiteDatabase db = DatabaseHelper.getInstance(context)
				.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM " + getTableName(), null);

		String[] columnNames = cursor.getColumnNames();

		// Each column is written as "name: value" on its own line. Consecutive rows are not
		// separated.
		for (int rowIndex = 0; rowIndex < cursor.getCount(); rowIndex++) {
			cursor.moveToPosition(rowIndex);

			for (int columnIndex = 0; columnIndex < columnNames.length; columnIndex++) {
				tableString += columnNames[columnIndex] + ": " +
						cursor.getString(columnIndex);
				tableString += newline;
			}
		}

		cursor.close();
		return tableString;
	}

}
