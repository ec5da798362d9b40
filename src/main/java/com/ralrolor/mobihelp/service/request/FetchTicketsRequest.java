/*
 * Service request pairing a ticket identifier with a timeOut value. Each is read and written
 * through getter and setter annotations that share one name.
 */
package com.ralrolor.mobihelp.service.request;

import com.ralrolor.mobihelp.core.serialization.JsonGetter;
import com.ralrolor.mobihelp.core.serialization.JsonSetter;
import com.ralrolor.mobihelp.core.serialization.JsonType;

@JsonType(name="FetchTicketsRequest")
public class FetchTicketsRequest implements ServiceRequest{
	/**
	 * Starts at 0L. Nothing here checks its sign or unit, so callers decide what zero means.
	 */
	private long timeOut=0L;
	private String ticketId;
	@JsonGetter(name ="timeOut")
	public long getTimeOut() {
		return timeOut;
	}
	@JsonGetter(name ="ticketId")
	public String getTicketId() {
		return ticketId;
	}
	@JsonSetter(name="timeOut")
	public void setTimeOut(long timeOut) {
		this.timeOut = timeOut;
	}
	@JsonSetter(name="ticketId")
	public void setTicketId(String ticketId) {
		this.ticketId = ticketId;
	}
	
	

}
