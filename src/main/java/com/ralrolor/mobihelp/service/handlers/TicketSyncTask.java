/*
 * Fetches the user's help desk tickets, or a single ticket when the request carries an id, and
 * merges them into the local TicketStore. It notifies content observers on the ticket and note
 * URIs when rows change. A fetch happens only when an API key exists, the request's timeout has
 * passed since TICKET_LAST_UPDATED_TIME and the device is online. initialise must run before
 * execute, because it creates the store. The finally block always sends a TicketListUpdatedAction
 * broadcast.
 */
package com.ralrolor.mobihelp.service.handlers;

import android.content.Intent;
import android.text.format.Time;
import android.util.Log;

import com.ralrolor.mobihelp.cache.TicketStore;
import com.ralrolor.mobihelp.service.request.FetchTicketsRequest;
import com.ralrolor.mobihelp.service.request.ServiceRequest;
import com.ralrolor.mobihelp.util.ApiClient;
import com.ralrolor.mobihelp.util.ApiRequest;
import com.ralrolor.mobihelp.util.ApiResponse;
import com.ralrolor.mobihelp.util.MobihelpUtils;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketSyncTask extends BaseRequestHandler {
	private TicketStore ticketStore;

	@Override
	public void initialise() {
		ticketStore = new TicketStore(getContext());
	}

	@Override
	public void execute(final ServiceRequest dataRequest) {
		final FetchTicketsRequest request = (FetchTicketsRequest) dataRequest;
		final String ticketId = request.getTicketId();

		try {
			// Returning here still sends the broadcast in finally but skips sendSuccess below.
			if (getSettings().getApiKey().isEmpty()) {
				return;
			}

			if (isUpdateDue(request) && MobihelpUtils.isOnline(getContext(), false)) {
				
				// Ticket id "12" gives
				// "support/mobihelp/tickets/12?format=json&pt=android&sv=1.5.4&device_uuid="
				// followed by the device id. A null id fetches the whole list.
				String path = new StringBuilder()
						.append("support/mobihelp/tickets")
						.append(ticketId == null ? "" : ("/" + ticketId))
						.append("?format=json&pt=android&sv=1.5.4")
						.append("&device_uuid=").append(getSettings().getDeviceId())
						.toString();
				final ApiRequest fetchRequest = new ApiRequest(path);
				fetchRequest.addApiKey();
				final ApiResponse response = ApiClient.INSTANCE.send(fetchRequest);
				response.parse();
				if (response.isValid() && !response.hasError()) {	
				    getSettings().setLoading(false);
				    // A single-ticket fetch returns an object, while a list fetch returns an
				    // array.
				    if(!response.isArray()) {
				    	updateTicket(response.getJson(), ticketStore.getTicketIds());
				    } else {
				    	updateTickets(response.getJsonArray());
				    }
				}

				// This runs even when the response was invalid, so the next fetch waits out the
				// request's timeout either way.
				setLastUpdatedTime();
			}
		} finally {
			getBroadcastManager().sendBroadcast(
					new Intent("com.ralrolor.mobihelp.actions.TicketListUpdatedAction"));
		}

		// Reached whenever no exception or early return happened, including when no fetch was due,
		// the device was offline or the response was invalid.
		sendSuccess("com.ralrolor.mobihelp.actions.TicketListUpdatedAction", "Updated Sucessfully");
	}

	/**
	 * A timeout below 1 counts as 0, so any positive elapsed time makes an update due. For
	 * example, a timeout of 60000 with the last update 30,000 ms ago is not due. With no stored
	 * time an update is always due.
	 */
	private boolean isUpdateDue(final FetchTicketsRequest request) {
		Time lastUpdateTime = getSettings().getTime("TICKET_LAST_UPDATED_TIME");
		long updateFrequency = request.getTimeOut() >= 1 ? request.getTimeOut() : 0;
		if (lastUpdateTime != null) {
			Time now = new Time();
			now.setToNow();
			long diff = now.toMillis(true) - lastUpdateTime.toMillis(true);
			return diff > updateFrequency;
		}
		return true;
	}

	private void setLastUpdatedTime() {
		Time now = new Time();
		now.setToNow();
		getSettings().putTime("TICKET_LAST_UPDATED_TIME", now);
	}

	/**
	 * A JSON error on one element is logged and skipped, and the remaining tickets are still
	 * merged.
	 */
	private void updateTickets(final JSONArray ticketsArray) {
		final Set<String> ticketIds = ticketStore.getTicketIds();

		for (int i = 0; i < ticketsArray.length(); i++) {
			try {
				updateTicket(ticketsArray.getJSONObject(i), ticketIds);
			} catch (JSONException e) {
				Log.e("MOBIHELP", "Exception occured", e);
			}
		}
	}

	/**
	 * An unknown display_id is inserted and the tickets URI notified. A known one is updated, and
	 * both URIs are notified only when updateTicket reports a change. Notes are inserted and the
	 * ticket cache refreshed either way, and the notes URI is notified only when at least one note
	 * was added.
	 */
	private void updateTicket(final JSONObject json, final Set<String> ticketIds) {
		try {
			final JSONObject ticket = (JSONObject) json.get("helpdesk_ticket");
			final String ticketId = ticket.getString("display_id");
			if (!ticketIds.contains(ticketId)) {
				ticketStore.insertTicket(ticket);
				getContext().getContentResolver().notifyChange(TicketStore.TICKETS_URI, null);
			} else if (ticketStore.updateTicket(ticket)) {
				getContext().getContentResolver().notifyChange(TicketStore.TICKETS_URI, null);
				getContext().getContentResolver().notifyChange(TicketStore.NOTES_URI, null);
			}
			final int count = ticketStore.insertNotes(ticket.getJSONArray("notes"), ticketId);
			MobihelpUtils.updateTicketCache(ticketStore, getSettings());
			if (count > 0) {
				getContext().getContentResolver().notifyChange(TicketStore.NOTES_URI, null);
			}
		} catch (JSONException e) {
			Log.e("MOBIHELP", "Exception occured", e);
		}
	}

}
