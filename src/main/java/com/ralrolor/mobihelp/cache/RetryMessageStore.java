/*
 * Keeps messages queued for another send attempt in retry_messages: insertMessage adds one stamped
 * with the current time in milliseconds, getRetryMessages lists them oldest first, and
 * deleteMessage removes one by _id.
 */
package com.ralrolor.mobihelp.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class RetryMessageStore extends BaseStore {
	
    public static final Uri RETRY_MESSAGES_URI = Uri.parse("sqlite://com.ralrolor.mobihelp.model/retry_messages");
	
	public RetryMessageStore(Context c) {
		super(c);
	}

	public Cursor getRetryMessages() {
		return getDatabase().query("retry_messages", new String[] {"_id", "message", "message_name", "created_at", "message_version"}, null, null, null, null, "created_at ASC");
	}

	public int insertMessage(String path, String message_name) {
		ContentValues values = new ContentValues();
		// The path text goes into the BLOB-declared message column, and SQLite stores it as text
		// since BLOB affinity converts nothing.
		values.put("message", path);
		values.put("message_name", message_name);
		values.put("created_at", Long.valueOf(System.currentTimeMillis()));
		values.put("message_version", "1.5.4");
	    long retId = getDatabase().insert("retry_messages", null, values);
	    // The new row id is dropped; callers only get -1 when insert fails and 0 otherwise.
	    if(retId == -1) {
	    	return -1;
	    }
		return 0;
	}
	
	public int deleteMessage(int retryId) {
		String where = " _id = ? ";
		String[] whereArgs = new String[]{String.valueOf(retryId)};
        // Returns 0 even when no row had the given id, since a count of zero is not treated as
        // failure.
        int rows = getDatabase().delete("retry_messages", where, whereArgs);
        if(rows < 0) {
        	return -1;
        }
		return 0;
	}
}
