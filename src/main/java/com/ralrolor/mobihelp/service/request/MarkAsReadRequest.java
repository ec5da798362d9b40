/*
 * Service request naming the ticket to mark as read. Its only property, ticketId, goes through
 * getter and setter annotations that must keep the same name.
 */
package com.ralrolor.mobihelp.service.request;

import com.ralrolor.mobihelp.core.serialization.JsonGetter;
import com.ralrolor.mobihelp.core.serialization.JsonSetter;
import com.ralrolor.mobihelp.core.serialization.JsonType;

@JsonType(name = "MarkAsReadRequest")
public class MarkAsReadRequest implements ServiceRequest {

	private String ticketId;

	@JsonGetter(name="ticketId")
	public String getTicketId() {
		return ticketId;
	}
	@JsonSetter(name="ticketId")
	public void setTicketId(String ticketId) {
		this.ticketId = ticketId;
	}
}
