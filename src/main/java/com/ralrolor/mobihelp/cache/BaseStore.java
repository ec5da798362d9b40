package com.ralrolor.mobihelp.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Base of the stores over "MobiHelp.db". All stores of one application share one DatabaseHelper,
 * and so one connection, so the service and the loaders don't lock each other out.
 */
public class BaseStore {

	private static final Map<Context, DatabaseHelper> helpers = new WeakHashMap<Context, DatabaseHelper>();

	private final DatabaseHelper helper;

	public BaseStore(Context context) {
		Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		synchronized (helpers) {
			DatabaseHelper shared = helpers.get(appContext);
			if (shared == null) {
				shared = new DatabaseHelper(this, appContext);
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
