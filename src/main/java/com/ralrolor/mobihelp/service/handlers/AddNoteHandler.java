/*
 * Posts a note, with an optional attachment, to a ticket on the server and, when the server
 * confirms it, stores the created note locally. execute builds and sends the form request, then
 * hands the response to handleNoteResponse, which parses it and writes the note through a
 * TicketStore.
 */
package com.ralrolor.mobihelp.service.handlers;

import android.util.Log;

import com.ralrolor.mobihelp.cache.TicketStore;
import com.ralrolor.mobihelp.model.Note;
import com.ralrolor.mobihelp.service.RequestException;
import com.ralrolor.mobihelp.service.request.NotesRequest;
import com.ralrolor.mobihelp.service.request.ServiceRequest;
import com.ralrolor.mobihelp.util.ApiClient;
import com.ralrolor.mobihelp.util.ApiRequest;
import com.ralrolor.mobihelp.util.ApiResponse;
import com.ralrolor.mobihelp.util.HttpMethod;
import com.ralrolor.mobihelp.util.MobihelpUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler to process {@code NotesRequest}.
 *
 */
public class AddNoteHandler extends BaseRequestHandler {

  /**
   * Created afresh in handleNoteResponse each time a note is saved; init leaves it unset.
   */
  TicketStore database;

  @Override
  public void init() {}

  private void handleNoteResponse(NotesRequest request, ApiResponse response) {
    response.parseResponse();
    if (response.isValid() && !response.isError()) {
      try {
        getSettings().setAccountSuspended(false);
        if (response.hasJsonBody()) {
          JSONObject jsonBody = response.getJsonBody();
          // A note is saved only if the server reports success and the request carries a non-blank
          // local id; the server's id is then stored beside that local id.
          if (jsonBody.getBoolean("success") && !request.getLocalNoteId().trim().isEmpty()) {
            jsonBody = jsonBody.getJSONObject("item").getJSONObject("note");
            database = new TicketStore(getContext());
            Note note = new Note();
            note.setLocalId(request.getLocalNoteId());
            // Fields come from two sources: id, timestamp and source from the server reply, and
            // body and ticket id from the request.
            note.setNoteId(jsonBody.getString("id"));
            note.setBody(request.getText());
            note.setTicketId(request.getTicketId());
            note.setCreatedAt(MobihelpUtils.parseDate(jsonBody.getString("created_at")));
            note.setSynced(true);
            note.setIncoming(true);
            note.setPrivate(false);
            note.setSource(jsonBody.getString("source"));
            note.setDeleted(false);
            database.saveNote(note);
          }
        }
      } catch (JSONException e) {
        Log.e("MOBIHELP", "Exception occured", e);
      }
    }
  }

  @Override
  public void execute(ServiceRequest request) throws RequestException {
    NotesRequest addNoteRequest = (NotesRequest) request;
    checkState();
    String servicePath = "support/mobihelp/tickets/" + addNoteRequest.getTicketId()
        + "/notes?format=json&pt=android&sv=1.5.4";
    ApiRequest addNoteReq = new ApiRequest(servicePath);
    addNoteReq.prepare();
    addNoteReq.addParam("helpdesk_note[private]", "false");
    addNoteReq.addParam("helpdesk_note[note_body_attributes][body]", addNoteRequest.getText());
    addNoteReq.addParam("helpdesk_note[incoming]", "true");
    addNoteReq.addParam("helpdesk_note[source]", "10");
    // The attachment is added only for a non-null, non-empty path; otherwise the note is sent as
    // text fields alone.
    if (addNoteRequest.getAttachmentFilePath() != null && !addNoteRequest.getAttachmentFilePath().isEmpty()) {
      addNoteReq.addFile("helpdesk_note[attachments][resource]", new File(addNoteRequest.getAttachmentFilePath()));
    }
    ApiResponse addNoteResponse = ApiClient.INSTANCE.execute(addNoteReq, HttpMethod.POST);
    handleNoteResponse(addNoteRequest, addNoteResponse);
  }

}
