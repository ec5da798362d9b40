/*
 * Stores help-desk tickets and their notes in the local SQLite tables tickets and notes, which it
 * reaches through getDatabase() from BaseStore. Server JSON comes in through insertTicket,
 * updateTicket and insertNotes, which format dates with MobihelpUtils; notes written on the device
 * go through saveNote. Some readers return cursors that the caller must close (getNotesCursor,
 * getRecentTickets, getUnreadCountCursor). The others build models, sets or maps and close their
 * own cursors. saveNote and insertTicket call notifyChange so that observers of TICKETS_URI and
 * NOTES_URI can requery.
 */
package com.ralrolor.mobihelp.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.text.format.Time;
import android.util.Log;

import com.ralrolor.mobihelp.model.Conversation;
import com.ralrolor.mobihelp.model.Note;
import com.ralrolor.mobihelp.util.MobihelpUtils;
import com.ralrolor.mobihelp.e.image.ImageUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketStore extends BaseStore {
	/**
	 * Application context taken in the constructor, used for content-resolver change notifications
	 * and for downloading note images.
	 */
	private Context mContext;
	/**
	 * These URIs serve here only as keys for notifyChange.
	 */
	public static final Uri TICKETS_URI = Uri.parse("sqlite://com.ralrolor.mobihelp.model/tickets");
	public static final Uri NOTES_URI = Uri.parse("sqlite://com.ralrolor.mobihelp.model/notes");
	/**
	 * The order is fixed because toNoteList reads columns by position, with index 9 as ticket_id
	 * and 10 as attachment_file_path; reordering this array breaks that mapping.
	 */
	public static final String[] NOTE_COLUMNS = new String[] { 	"_id",
																"note_id",
																"created_at",
																"body",
																"incoming",
																"unread",
																"pending",
																"source",
																"retry","ticket_id","attachment_file_path"};

	public TicketStore(Context context) {
		super(context);
		mContext = context.getApplicationContext();
	}

	/**
	 * Builds a Conversation from the first row only and looks columns up by name, so the cursor
	 * needs the columns in getTicket's projection. Returns null for a null, closed or empty
	 * cursor, and leaves the cursor open.
	 */
	public static Conversation toTicket(Cursor cursor) {
		if(cursor == null || cursor.isClosed())
			return null;
		
		Conversation conversation = null;

		if (cursor.moveToFirst()) {
			conversation = new Conversation();
			conversation.setId(cursor.getString(cursor.getColumnIndex("_id")));
			conversation.setDescription(cursor.getString(cursor.getColumnIndex("description")));
			conversation.setSubject(cursor.getString(cursor.getColumnIndex("subject")));
			conversation.setStatus(cursor.getString(cursor.getColumnIndex("status")));
			conversation.setCreatedAt(cursor.getString(cursor.getColumnIndex("created_at")));
			conversation.setAttachmentFilePath(cursor.getString(cursor.getColumnIndex("attachment_file_path")));
		}
		return conversation;
	}
	
	 /**
	  * Two days before now (2 × 24 × 60 × 60 × 1000 = 172,800,000 ms, which fits in int range),
	  * formatted as an RFC 3339 string in GMT for getRecentTickets.
	  */
	 private static String getCutoffTime() {		
		 long time = System.currentTimeMillis() - (1000*60*60*24*2);		 
		 Time timeVal = new Time();
		 timeVal.set(time);
		 timeVal.switchTimezone("GMT");
		 return timeVal.format3339(false); 
		 
    }


	/**
	 * Reads from the cursor's current position onward, so a fresh cursor yields every row. The
	 * indexes are positional and assume the NOTE_COLUMNS projection. An integer flag counts as
	 * true only when it equals 1. Returns an empty list for a null or closed cursor and never
	 * closes the cursor.
	 */
	public static List toNoteList(Cursor cursor) {
		List modelList = new ArrayList();
		if(cursor == null || cursor.isClosed())
			return modelList;
		
		while (cursor.moveToNext()) {
			Note note = new Note();
			note.setId(cursor.getString(0));// _id
			note.setNoteId(cursor.getString(1));//note_id
			note.setTicketId(cursor.getString(9));//ticket_id
			note.setBody(cursor.getString(3));//body
			note.setCreatedAt(cursor.getString(2));//created_at
			note.setIncoming((cursor.getInt(4) == 1) );//incoming
			note.setPending(cursor.getInt(6)==1 );//pending
			note.setUnread(cursor.getInt(5)==1);//unread
			note.setSource(cursor.getString(7));//source
			note.setRetry(cursor.getInt(8)==1);//retry
			note.setAttachmentFilePath(cursor.getString(10));//attachment_file_path
			
			modelList.add(note);
		}
		return modelList;
	}



	/**
	 * getRecentTickets treats status 5 as closed and hides such tickets once their updated_at is
	 * older than two days.
	 */
	public void closeTicket(String ticketId) {
		String sql="UPDATE tickets SET status = (5) WHERE _id = ?";
		getDatabase().execSQL(sql, new Object[] { ticketId });
	}

	public Cursor getNotesCursor( String ticketId) {
		
		String selection = "ticket_id=?";
		SQLiteDatabase db = getDatabase();
		// Sorts by created_at after SQLite datetime converts it to local time; the caller must
		// close the returned cursor.
		String orderBy = "datetime(created_at,\"localtime\")";
		return db.query("notes", NOTE_COLUMNS, selection , new String[] { String.valueOf(ticketId) }, null, null, orderBy);
	}

	 /**
	  * Reads note_id from every row of the notes table, with no selection applied; insertNotes
	  * uses the set to skip notes already stored.
	  */
	 public Set getNoteIds(String ticketId) {
		  Set noteIds = new HashSet();
        	 Cursor  cursor =     getDatabase().query("notes", new String[]{"note_id"}, null, null, null, null, null);

		  while(cursor.moveToNext()){
			  noteIds.add(cursor.getString(0));
		  }
		  cursor.close();		  
		  return noteIds;
	}

	public void markTicketRead(String ticketId) {
		getDatabase().execSQL("update notes set unread=0 where ticket_id = ?", new Object[] { ticketId });
		
	}
	 /**
	  * Sets unread to 1 on the ticket's newest note (the highest _id) only when the stored
	  * ticket's status is not 4; otherwise the CASE keeps the current value. If the ticket row is
	  * missing, the subquery yields NULL, the comparison is not true, and unread stays as it was.
	  */
	 public void refreshUnread(String ticketId) {

        String sql = " UPDATE notes SET unread = ( CASE "
                + " WHEN ( SELECT 1 FROM tickets WHERE status != 4 AND _id = ? "
                + " ) == 1 "
                + " THEN "
                + " 1 ELSE unread END ) WHERE _id = ("
                + " SELECT MAX( _id ) FROM notes WHERE ticket_id = ? )";

        SQLiteStatement update = getDatabase().compileStatement(
               sql );
        update.clearBindings();


        update.bindString(1,ticketId);
        update.bindString(2,ticketId);

        update.execute();
        update.close();
	}
	/**
	 * Returns null when no ticket has this _id, because toTicket finds no first row.
	 */
	public Conversation getTicket(String ticketId) {       
		Cursor cursor = getDatabase().query(
				"tickets",
				new String[] { "_id", "status", "subject",
						"description", "created_at","attachment_file_path" }, "_id = ? ",
				new String[] { ticketId }, null, null, null);
		
		Conversation conversation = toTicket(cursor);
		cursor.close();
		return conversation;
	}

	/**
	 * Writes every qualifying note in one transaction and returns how many were written. Any
	 * exception (bad JSON, a failed insert or a failed download) skips setTransactionSuccessful.
	 * endTransaction then rolls back every row, and count is reset to 0.
	 */
	public int insertNotes(JSONArray notes, String ticketId) {

		final Set noteIds = getNoteIds(ticketId);

		String sql = "INSERT OR REPLACE INTO notes"
				+ "(note_id,ticket_id,created_at,body,unread,pending,incoming,source,retry,attachment_file_path)"
				+ " VALUES (?,?,?,?,?,?,?,?,?,?);";
		SQLiteStatement insert = getDatabase().compileStatement(sql);
		int count = 0;
		try {

			try {
				getDatabase().beginTransaction();
				for (int i = 0; i < notes.length(); i++) {
					JSONObject jsonObject = (JSONObject) notes.getJSONObject(i)
							.get("note");

					// Stores a note only when its private field is the string "false" and its id
					// is not in the snapshot taken before the loop.
					if (  jsonObject.getString("private").equals("false") && !noteIds.contains(jsonObject.getString("id"))) {
						count++;
						insert.clearBindings();
						boolean incoming = jsonObject.getString("incoming")
								.equalsIgnoreCase("true");

						insert.bindString(1, jsonObject.getString("id")); // Note ID

					
						insert.bindString(2, ticketId);

						String created_at = MobihelpUtils.formatDate(jsonObject
								.getString("created_at"));
						insert.bindString(3, created_at); // created_at

						insert.bindString(4, jsonObject.getString("body")); // body

						// Unread is the inverse of incoming: an incoming note binds unread "0" and
						// incoming "1", and any other note binds unread "1" and incoming "0".
						insert.bindString(5, incoming ? "0" : "1"); // Unread

						insert.bindString(6, "0"); // Pending

						insert.bindString(7, incoming ? "1" : "0"); // Incoming

						insert.bindString(8, String.valueOf(jsonObject
								.getInt("source"))); // Source

						insert.bindString(9, "0"); // Retry

						// Only incoming notes get an attachment path. The first attachment is
						// downloaded when it is an image URI, and the local path is bound.
						// Otherwise parameter 10 stays cleared and is written as NULL.
						if (incoming) {
							String attachmentURL = null;							
							JSONArray attachments = jsonObject.getJSONArray("attachments");							
							if (attachments.length() > 0) {
								String remoteFileUrl = attachments.getJSONObject(0)
										.getString("attachment_url");
	                            if(mContext != null && ImageUtils.isImageUri(remoteFileUrl)){
	                            	attachmentURL = ImageUtils.downloadImage(mContext, remoteFileUrl);
	                            }
							}
              
                        
                            if(attachmentURL != null)
                            	insert.bindString(10, attachmentURL);
						}
						insert.execute();
					}
				}
				getDatabase().setTransactionSuccessful();
				
			} catch (Exception e) {
				Log.d("MOBIHELP", e.getMessage());
				count = 0;
			}
		} finally {
			getDatabase().endTransaction();
			insert.close();
		}
		return count;
	}

	/**
	 * Updates the row whose _id is note.getId() when that id is non-empty, and also writes note_id
	 * there. Otherwise it inserts a row and returns the new rowid, which is -1 if
	 * SQLiteDatabase.insert fails. A non-numeric id makes parseLong throw.
	 */
	public long saveNote(final Note note)  {
		long pk;
		ContentValues values = new ContentValues();		
		values.put("ticket_id", note.getTicketId());
		values.put("created_at", note.getCreatedAt());
		values.put("body", note.getBody());
		values.put("incoming",  note.isIncoming() ? "1" : "0");
		values.put("pending", note.isPending() ? "1" : "0");
		values.put("unread",  note.isUnread() ? "1" : "0");
		values.put("source", note.getSource());
		values.put("retry",  note.isRetry() ? "1" : "0");
		// The path is written only when it is non-empty, so an update never clears a stored path.
		if(note.getAttachmentFilePath() != null && !note.getAttachmentFilePath().isEmpty()){
			values.put("attachment_file_path", note.getAttachmentFilePath());
		}
		if (note.getId() != null  && !note.getId().isEmpty() ) {
			pk = Long.parseLong(note.getId());
			values.put("note_id", note.getNoteId());
			getDatabase().update("notes", values, "_id=" + pk, null);
		} else {
			pk = getDatabase().insert("notes", null, values);

		}
		mContext.getContentResolver().notifyChange(TICKETS_URI, null);
		mContext.getContentResolver().notifyChange(NOTES_URI, null);
		return pk;
	}



	/**
	 * Returns 0 once the row is inserted and observers are notified. Returns -1 when insert
	 * reports failure or throws. A missing JSON field throws JSONException before any write.
	 */
	public long insertTicket(JSONObject ticket) throws JSONException {
		ContentValues values = new ContentValues();
		values.put("_id", ticket.getString("display_id"));
		values.put("status", ticket.getString("status"));
		values.put("subject", ticket.getString("subject"));
		values.put("description", ticket.getString("description"));
		String created_at = MobihelpUtils.formatDate(ticket.getString("created_at"));
		String updated_at =  MobihelpUtils.formatDate(ticket.getString("updated_at"));
		values.put("created_at", created_at);
		values.put("updated_at", updated_at);
		values.put("user_id", ticket.getString("requester_id"));
		// optString gives an empty string when EXTRA_FILE_PATH is absent, so the column is set
		// only when a path is present.
		if(!ticket.optString("EXTRA_FILE_PATH").isEmpty()) {
			values.put("attachment_file_path", ticket.getString("EXTRA_FILE_PATH"));			
		}

		try {
			long pk = getDatabase().insert("tickets", null, values);
			if (pk != -1) {
				mContext.getContentResolver().notifyChange(TICKETS_URI, null);
				return 0;
			} else {
				Log.d("MOBIHELP", "Failed to insert existing ticket");
			}

		} catch (Exception e) {
			Log.d("MOBIHELP", "Failed to insert existing ticket");
		}

		return -1;
	}

	/**
	 * Maps each ticket_id to its count of unread notes, with the counts kept as strings; a ticket
	 * with no unread notes has no entry.
	 */
	public Map getUnreadCounts() {
		
        Cursor cursor = getDatabase().query(
                "notes", new String[]{ "ticket_id" , "COUNT(1)"},
                " unread = 1 " , null,
                "ticket_id",null,null
        );
        Map ticketCounts = new HashMap();
        while(cursor.moveToNext()){
        	ticketCounts.put(cursor.getString(0), cursor.getString(1));
        }
        cursor.close();
        return ticketCounts;
		}
	
	/**
	 * Single-row cursor holding the total number of unread notes across all tickets; the caller
	 * closes it.
	 */
	public Cursor getUnreadCountCursor() {		
        return getDatabase().query(
                "notes", new String[]{ "COUNT(1)"},
                " unread = 1 " , null,
                null,null,null
        );		
	} 
	 public Cursor getRecentTickets() {
	        // Keeps every ticket except status-5 tickets last updated before the two-day cutoff,
	        // which is concatenated into the SQL as an RFC 3339 string. Results come
	        // newest-updated first.
	        String selection_str =  " NOT(status == 5 AND datetime(updated_at) < datetime('"+ getCutoffTime() +"'))";


	        return getDatabase().query(
	                "tickets",
	                new String[]{"_id", "subject", "description", "status", "updated_at","user_id"},
	                selection_str,
	                null,
	                null,
	                null,
	                "updated_at DESC");
	    }
	 
	public Set getTicketIds() {       
		Set ticketIds = new HashSet();
		Cursor cursor =  getDatabase().query("tickets", new String[] { "_id" }, null, null, null, null, null);
		while(cursor.moveToNext()){
			ticketIds.add(cursor.getString(0));
		}
		cursor.close();
		return ticketIds;
	}

	/**
	 * Returns false without writing when the formatted updated_at equals the stored value, true
	 * after the update, and false if the update throws.
	 */
	public boolean updateTicket(JSONObject ticket) throws JSONException {
		ContentValues values = new ContentValues();
		final String id = ticket.getString("display_id");	
		
		// This has to run before the update below, because refreshUnread checks the stored status,
		// which here is still the old one; it runs even when the write is skipped later.
		if(ticket.getString("status").equalsIgnoreCase("4")){			
			refreshUnread(id);			
		}
									
		values.put("status", ticket.getString("status"));
		values.put("subject", ticket.getString("subject"));
		values.put("description", ticket.getString("description"));
		String created_at = MobihelpUtils.formatDate(ticket.getString("created_at"));
		String updated_at = MobihelpUtils.formatDate(ticket.getString("updated_at"));
		values.put("created_at", created_at);
		values.put("updated_at", updated_at);
		values.put("user_id", ticket.getString("requester_id"));	
		
		Cursor current = getDatabase().query("tickets", new String[] { "updated_at" }, "_id = ? ", new String[] { id }, null, null, null);
		String storedUpdatedAt = current.moveToFirst() ? current.getString(0) : null;
		current.close();
		 if (updated_at != null && updated_at.equals(storedUpdatedAt)) {
	        		return false;
	        	}
		try {
			SQLiteDatabase db = getDatabase();
			db.update("tickets", values, "_id=?", new String[] { id });
        	return true;
		} catch (Exception e) {
			Log.e("MOBIHELP", "Failed to update existing ticket " + id, e);
		}
		return false;
	}

	
	
}
