/*
 * Service request for a note on a ticket, holding the ticket id, the text, an optional attachment
 * path and a local note id. Each value is exposed through an annotated getter and setter pair.
 */
package com.ralrolor.mobihelp.service.request;

import com.ralrolor.mobihelp.core.serialization.JsonGetter;
import com.ralrolor.mobihelp.core.serialization.JsonSetter;
import com.ralrolor.mobihelp.core.serialization.JsonType;

@JsonType(name = "NotesRequest")
public class NotesRequest implements ServiceRequest {

	private String ticketId;
	private String text;
	private String attachmentFilePath;
	/**
	 * Starts as an empty string rather than null, so the getter returns a non-null value even when
	 * no local id was set.
	 */
	private String localNoteId = "";
	
	/**
	 * The annotation name is localNoteid with a lower-case d, which differs from the field name.
	 * The getter uses the same spelling, so both must change together.
	 */
	@JsonSetter(name = "localNoteid")
	public void setLocalNoteId(String localNoteId) {
		this.localNoteId = localNoteId;
	}

	@JsonGetter(name="ticketId")
	public String getTicketId() {
		return ticketId;
	}
	@JsonGetter(name="attachmentFilePath")
	public String getAttachmentFilePath() {
		return attachmentFilePath;
	}
	
	@JsonGetter(name = "localNoteid")
	public String getLocalNoteId() {
		return localNoteId;
	}
	
	
	@JsonGetter(name="text")
	public String getText() {
		return text;
	}
	@JsonSetter(name="ticketId")
	public void setTicketId(String ticketId) {
		this.ticketId = ticketId;
	}
	@JsonSetter(name="text")
	public void setText(String text) {
		this.text = text;
	}
	@JsonSetter(name="attachmentFilePath")
	public void setAttachmentFilePath(String attachmentFilePath) {
		this.attachmentFilePath = attachmentFilePath;
	}
}
