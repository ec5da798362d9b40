package com.ralrolor.mobihelp.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Base of the stores over "MobiHelp.db". All stores of one application share one DatabaseHelper2,
 * and so one connection, so the service and the loaders don't lock each other out.
 */
public class BaseStore {

	private static final Map<Context, DatabaseHelper2> helpers = new WeakHashMap<Context, DatabaseHelper2>();

	private final DatabaseHelper2 helper;

	public BaseStore(Context context) {
		Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		synchronized (helpers) {
			DatabaseHelper2 shared = helpers.get(appContext);
			if (shared == null) {
				shared = new DatabaseHelper2(this, appContext);
				helpers.put(appContext, shared);
			}
			helper = shared;
		}
	}

	public SQLiteDatabase getDatabase() {
		return helper.getWritableDatabase();
	}

	/**
	 * Empties every cached table: tickets, notes, the solutions catalog and the retry queue.
	 */
	public void clearAllTables() {
		helper.clearAllTables(getDatabase());
	}
}
