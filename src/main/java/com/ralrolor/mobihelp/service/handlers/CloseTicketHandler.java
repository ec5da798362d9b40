/*
 * Asks the server to close a ticket and, on success, marks it closed in the local TicketStore and
 * tells content observers of tickets and notes to requery. init must run before execute, since it
 * creates the store that execute writes to. Whatever happens, a ticket-list-updated broadcast is
 * sent at the end.
 */
package com.ralrolor.mobihelp.service.handlers;

import android.content.Intent;
import android.util.Log;

import com.ralrolor.mobihelp.cache.TicketStore;
import com.ralrolor.mobihelp.service.request.CloseTicketRequest;
import com.ralrolor.mobihelp.service.request.ServiceRequest;
import com.ralrolor.mobihelp.util.ApiClient;
import com.ralrolor.mobihelp.util.ApiRequest;
import com.ralrolor.mobihelp.util.ApiResponse;
import com.ralrolor.mobihelp.util.HttpMethod;
import com.ralrolor.mobihelp.util.MobihelpUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler to process {@code CloseTicketRequest}.
 *
 */
public class CloseTicketHandler extends BaseRequestHandler {

    private TicketStore database;

    @Override
    public void init() {
        database = new TicketStore(getContext());
    }

    @Override
    public void execute(ServiceRequest request) {
        CloseTicketRequest req = (CloseTicketRequest) request;
        String ticketId = req.getTicketId();
        try {
            // With no ticket id or no network, the request is skipped and not retried, but the
            // finally block still sends the broadcast.
            if (ticketId != null && MobihelpUtils.isNetworkAvailable(getContext(), false)) {
                // Check if it can be processed.
                String servicePath = new StringBuilder()
                        .append("support/mobihelp/tickets")
                        .append("/" + ticketId)
                        .append("/close?format=json&pt=android&sv=1.5.4").toString();
                ApiRequest deleteRequest = new ApiRequest(servicePath);
                deleteRequest.prepare();
                ApiResponse response = ApiClient.INSTANCE.execute(deleteRequest, HttpMethod.POST);
                // An invalid or error response is neither logged nor retried; only a success flag
                // in the JSON body changes local state.
                if (response.isValid() && !response.isError()) {
                    JSONObject jsonBody = response.getJsonBody();
                    if (jsonBody.getBoolean("success")) {
                        database.closeTicket(ticketId);
                        // Observers of both the tickets URI and the notes URI are told to requery
                        // after the local close.
                        getContext().getContentResolver().notifyChange(TicketStore.TICKETS_URI, null);
                        getContext().getContentResolver().notifyChange(TicketStore.NOTES_URI, null);
                        Log.i("MOBIHELP", "Hurray ! Closed Ticket!!!!");
                    } else {
                        Log.i("MOBIHELP", "Failed to close Ticket :(");
                    }
                }
            }
        } catch (JSONException e) {
            Log.e("MOBIHELP", "Exception occured", e);
        } finally {
            // Sent in finally so listeners hear back after every call, including skipped, failed
            // and malformed-reply cases.
            Intent intent = new Intent("com.ralrolor.mobihelp.actions.TicketListUpdatedAction");
            getBroadcastContext().sendBroadcast(intent);
        }
    }

}
