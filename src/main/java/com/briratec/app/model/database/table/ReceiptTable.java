/*
 * Stores purchase records per user in SQLite, each holding a product id, purchase data, a data
 * signature and a flag for whether the record has been synced to the server. The overridden create
 * statement adds a UNIQUE constraint on product_id and user_id with ON CONFLICT REPLACE, so
 * inserting a pair that already exists removes the old row and writes a new one with a new _id.
 * insertIfNecessary keeps an existing row, insertOrUpdateReceipt always writes, and
 * getReceiptsNeedingSync lists a user's rows whose flag is 0.
 */
package com.briratec.app.model.database.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.briratec.app.model.database.DatabaseHelper;
import com.briratec.app.model.database.table.row.ReceiptRow;

public class ReceiptTable extends DatabaseTable<ReceiptRow>
{

	private static ReceiptTable instance = null;

	/**
	 * Declared in column order, so after _id these columns sit at cursor positions 1 to 5, which
	 * createFromRow relies on.
	 */
	private static final String PRODUCT_ID = "product_id";
	private static final String PURCHASE_DATA = "purchase_data";
	private static final String DATA_SIGNATURE = "data_signature";
	private static final String USER_ID = "user_id";
	private static final String SYNCED_TO_SERVER = "synced_to_server";

	// all the fields you want in your table
	private static final String[] fields = new String[] {
			makeField(PRODUCT_ID, TEXT) + " " + NOT_NULL,
			makeField(PURCHASE_DATA, TEXT) + " " + NOT_NULL,
			makeField(DATA_SIGNATURE, TEXT) + " " + NOT_NULL,
			makeField(USER_ID, INTEGER) + " " + NOT_NULL,
			makeField(SYNCED_TO_SERVER, INTEGER) + " DEFAULT 0"
	};

	private ReceiptTable() {
		super("ReceiptTable", fields);
	}

	private static ContentValues getContentValues(ReceiptRow receiptRow) {
		final ContentValues row = new ContentValues();
		row.put(PRODUCT_ID, receiptRow.getProductId());
		row.put(PURCHASE_DATA, receiptRow.getPurchaseData());
		row.put(DATA_SIGNATURE, receiptRow.getDataSignature());
		row.put(USER_ID, receiptRow.getUserId());
		// The boolean is stored as the integer 1 or 0, which matches the 0 that
		// getReceiptsNeedingSync selects on.
		row.put(SYNCED_TO_SERVER, receiptRow.isSyncedToServer());
		return row;
	}

	public static ReceiptTable getInstance() {
		if (instance == null) {
			instance = new ReceiptTable();
		}
		return instance;
	}

	/**
	 * Matches the user's rows whose synced flag equals "0", the string sqlValueOf(false) produces.
	 * The array is sized from the cursor count, so no matches gives an empty array.
	 */
	public static ReceiptRow[] getReceiptsNeedingSync(Context context, long userId) {
		// grab a readable database
		SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();

		String selection = USER_ID + "=? AND " + SYNCED_TO_SERVER + "=?";

		String[] selectionArgs = new String[] {
				String.valueOf(userId),
				sqlValueOf(false)
		};

		Cursor cursor = db.query(ReceiptTable.getInstance().getTableName(), null,
				selection, selectionArgs, null, null, null);

		ReceiptRow[] receiptsNeedingSync = new ReceiptRow[cursor.getCount()];

		for (int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToPosition(i);
			receiptsNeedingSync[i] = ReceiptTable.getInstance().createFromRow(cursor);
		}

		cursor.close();
		return receiptsNeedingSync;
	}

	/**
	 * An existing row for this product and user is returned as stored, and its data and synced
	 * flag are not overwritten. Otherwise a new unsynced row is inserted.
	 */
	public static ReceiptRow insertIfNecessary(Context context, String productId, String purchaseData, String dataSignature, long userId) {
		ReceiptRow receiptRow;

		SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();

		String selection = PRODUCT_ID + "=? AND " + USER_ID + "=?";

		String[] selectionArgs = new String[] {
				productId,
				String.valueOf(userId)
		};

		Cursor cursor = db.query(ReceiptTable.getInstance().getTableName(), null,
				selection, selectionArgs, null, null, null);

		if (cursor.getCount() > 0) {
			cursor.moveToPosition(0);
			receiptRow = ReceiptTable.getInstance().createFromRow(cursor);
		} else {
			receiptRow = insertOrUpdateReceipt(context, productId, purchaseData, dataSignature, userId,
					false);
		}

		cursor.close();
		return receiptRow;
	}

	/**
	 * Because of ON CONFLICT REPLACE, an existing row for the same product and user is replaced.
	 * The returned row carries the new _id, or -1 if the insert fails.
	 */
	public static ReceiptRow insertOrUpdateReceipt(Context context, String productId, String purchaseData, String dataSignature, long userId, boolean synced) {
		SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
		ReceiptRow receiptRow;

		try {
			db.beginTransaction();
			receiptRow = new ReceiptRow(productId, purchaseData, dataSignature, userId, synced);
			long id = ReceiptTable.getInstance().insertIntoTable(db, receiptRow);
			receiptRow.setId(id);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		return receiptRow;
	}

	/**
	 * Deletes the row for this product and user when one exists; when none matches, nothing is
	 * deleted.
	 */
	public static void removeReceiptIfFound(Context context, String productId, long userId) {
		SQLiteDatabase writableDB = DatabaseHelper.getInstance(context).getReadableDatabase();
		try {
			writableDB.beginTransaction();
			String selection = PRODUCT_ID + "=? AND " + USER_ID + "=?";
			String[] selectionArgs = new String[] { productId, String.valueOf(userId) };
			writableDB.delete(ReceiptTable.getInstance().getTableName(), selection, selectionArgs);
			writableDB.setTransactionSuccessful();
		} finally {
			writableDB.endTransaction();
		}
	}

	@Override
	public ReceiptRow createFromRow(Cursor cursor) {
		ReceiptRow row = new ReceiptRow();
		row.setId(getLong(cursor, 0));
		row.setProductId(getString(cursor, 1));
		row.setPurchaseData(getString(cursor, 2));
		row.setDataSignature(getString(cursor, 3));
		row.setUserId(getLong(cursor, 4));
		row.setSyncedToServer(getBoolean(cursor, 5));
		return row;
	}

	@Override
	public String getCreateTableStatement() {
		return "CREATE TABLE " + getTableName()
				+ "(" + KEY_ID + " " + INTEGER + " PRIMARY KEY" + createFields()
				+ ",UNIQUE (product_id, user_id) ON CONFLICT REPLACE)";
	}

	@Override
	public long insertIntoTable(SQLiteDatabase db, ReceiptRow receiptRow) {
		return db.insert(getTableName(), null, getContentValues(receiptRow));
	}
}
