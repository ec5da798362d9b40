package com.ralrolor.mobihelp.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.ralrolor.mobihelp.cache.TicketStore;
import com.ralrolor.mobihelp.model.Note;
import com.ralrolor.mobihelp.service.codec.ServiceUtils;
import com.ralrolor.mobihelp.service.request.NotesRequest;
import com.ralrolor.mobihelp.util.MobihelpUtils;

import java.util.Date;

/**
 * Sends a reply on a ticket: the note is stored at once as pending, so the conversation shows it,
 * and a NotesRequest carrying its local id posts it; AddNoteHandler then marks it sent. An image
 * path under "EXTRA_FILE_URI" goes along as the attachment.
 */
public class ReplyTicketService extends IntentService {

	public ReplyTicketService() {
		super("ReplyTicketService");
	}

	public static Intent getIntentForSendNote(Context context, String ticketId, String text) {
		Intent intent = new Intent(context, ReplyTicketService.class);
		intent.putExtra("ticket_id", ticketId);
		intent.putExtra("note_text", text);
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String ticketId = intent.getStringExtra("ticket_id");
		String text = intent.getStringExtra("note_text");
		String attachmentFilePath = intent.getStringExtra("EXTRA_FILE_URI");
		if (ticketId == null || text == null) {
			return;
		}

		Note note = new Note();
		note.setTicketId(ticketId);
		note.setBody(text);
		note.setCreatedAt(MobihelpUtils.toStoreDate(new Date()));
		note.setPending(true);
		note.setIncoming(true);
		note.setUnread(false);
		note.setRetry(false);
		note.setSource("10");
		note.setAttachmentFilePath(attachmentFilePath);
		long localId = new TicketStore(this).saveNote(note);

		NotesRequest request = new NotesRequest();
		request.setTicketId(ticketId);
		request.setText(text);
		request.setAttachmentFilePath(attachmentFilePath);
		request.setLocalNoteId(Long.toString(localId));
		ServiceUtils.startRequest(this, request);
	}
}
