/*
 * Builds and posts a new help-desk ticket for a TicketCreateRequest, then stores the returned
 * ticket and its notes on the device and broadcasts the outcome. initialise must run before
 * execute so that the ticket store exists. A failed state check or a reply with no usable body
 * ends in a failure broadcast and a thrown RequestException. Once a body is parsed, the
 * ticket-list broadcast is sent whether or not the ticket was stored.
 */
package com.ralrolor.mobihelp.service.handlers;

import android.content.Intent;
import android.util.Log;

import com.ralrolor.mobihelp.cache.TicketStore;
import com.ralrolor.mobihelp.service.RequestException;
import com.ralrolor.mobihelp.service.request.ServiceRequest;
import com.ralrolor.mobihelp.service.request.TicketCreateRequest;
import com.ralrolor.mobihelp.util.ActionLauncher;
import com.ralrolor.mobihelp.util.ApiClient;
import com.ralrolor.mobihelp.util.ApiRequest;
import com.ralrolor.mobihelp.util.ApiResponse;
import com.ralrolor.mobihelp.util.HttpMethod;
import com.ralrolor.mobihelp.util.MobihelpUtils;
import com.ralrolor.mobihelp.util.UserDataStore;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler to process {@code TicketCreateRequest}: posts the new ticket with the user's custom data,
 * user info and breadcrumbs, and stores the ticket the server returns
 * ({"helpdesk_ticket":{…}}, the same shape as the ticket fetch). The result is broadcast as
 * TicketCreatedAction, with the ticket as JSON on success.
 */
public class TicketCreateHandler extends BaseRequestHandler {

	/**
	 * Created in initialise; execute writes the returned ticket and its notes through it.
	 */
	private TicketStore ticketStore;

	@Override
	public void initialise() {
		ticketStore = new TicketStore(getContext());
	}

	/**
	 * Trims the value and falls back when it is null or blank: "  Ann " gives "Ann", while null or
	 * "   " gives the fallback.
	 */
	private static String orDefault(String value, String fallback) {
		return value != null && !value.trim().isEmpty() ? value.trim() : fallback;
	}

	@Override
	public void execute(ServiceRequest dataRequest) throws RequestException {
		final TicketCreateRequest request = (TicketCreateRequest) dataRequest;
		// The failure is broadcast before the rethrow, so listeners hear of it even though the
		// caller also gets the exception.
		try {
			checkState();
		} catch (RequestException e) {
			sendFailure("com.ralrolor.mobihelp.actions.TicketCreatedAction", "Ticket will be sent later");
			throw e;
		}
		final ApiRequest createRequest = new ApiRequest("support/mobihelp/tickets?format=json&pt=android&sv=1.5.4");
		createRequest.prepare();
		createRequest.addParam("helpdesk_ticket[subject]", orDefault(request.getSubject(), ""));
		createRequest.addParam("helpdesk_ticket[description]", orDefault(request.getDescription(), ""));
		// An email or name left blank on the form falls back to the one stored in settings.
		createRequest.addParam("helpdesk_ticket[email]", orDefault(request.getEmail(), getSettings().getEmail()));
		createRequest.addParam("helpdesk_ticket[name]", orDefault(request.getUsername(), getSettings().getName()));
		createRequest.addParam("helpdesk_ticket[external_id]", getSettings().getDeviceId());
		// Sensitive custom data stays on the device in enhanced privacy mode.
		final UserDataStore userData = UserDataStore.getInstance(getContext());
		createRequest.addParam("meta[custom_data]",
				userData.getCustomData(getSettings().isEnhancedPrivacyModeEnabled()).toString());
		createRequest.addParam("meta[user_info]", userData.getUserInfo());
		createRequest.addParam("meta[breadcrumbs]", userData.getBreadcrumbs().toString());
		final String attachmentPath = request.getAttachmentFilePath();
		// An empty path counts as no attachment, so no file part is added.
		final boolean hasAttachment = attachmentPath != null && !attachmentPath.isEmpty();
		if (hasAttachment) {
			createRequest.addFile("helpdesk_ticket[attachments][][resource]", new File(attachmentPath));
		}
		final ApiResponse response = ApiClient.INSTANCE.execute(createRequest, HttpMethod.POST);
		// No body at all throws here, while a body that holds an error is handled below without
		// throwing.
		if (!response.isValid()) {
			sendFailure("com.ralrolor.mobihelp.actions.TicketCreatedAction", "Ticket will be sent later");
			throw new RequestException("No reply to ticket creation");
		}
		try {
			// Only an error-free JSON object is stored; an array reply, or an object holding
			// "error" or "errors", is reported as not created.
			if (!response.hasError() && response.hasJsonBody()) {
				final JSONObject ticket = response.getJson().getJSONObject("helpdesk_ticket");
				final String ticketId = ticket.getString("display_id");
				if (hasAttachment) {
					// The local attachment path is carried in the stored ticket under
					// EXTRA_FILE_PATH; it is not part of the server reply.
					ticket.put("EXTRA_FILE_PATH", attachmentPath);
				}
				ticketStore.insertTicket(ticket);
				ticketStore.insertNotes(ticket.getJSONArray("notes"), ticketId);
				// Runs after the ticket and its notes are stored, and the change notification on
				// NOTES_URI lets observers re-read them.
				MobihelpUtils.updateTicketCache(ticketStore, getSettings());
				getContext().getContentResolver().notifyChange(TicketStore.NOTES_URI, null);
				ActionLauncher.broadcastSuccess(getContext(), "com.ralrolor.mobihelp.actions.TicketCreatedAction",
						"Ticket created", ticket);
			} else {
				sendFailure("com.ralrolor.mobihelp.actions.TicketCreatedAction", "Ticket not created");
			}
		} catch (JSONException e) {
			Log.e("MOBIHELP", "Exception occured", e);
			sendFailure("com.ralrolor.mobihelp.actions.TicketCreatedAction", "Ticket not created");
		} finally {
			// Sent from finally, so the list refresh follows a stored ticket, an error reply and a
			// malformed reply alike.
			getBroadcastManager().sendBroadcast(new Intent("com.ralrolor.mobihelp.actions.TicketListUpdatedAction"));
		}
	}
}
