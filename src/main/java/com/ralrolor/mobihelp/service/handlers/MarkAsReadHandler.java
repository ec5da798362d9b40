/*
 * Marks one ticket read in the local store, then recounts unread tickets with that store and the
 * settings.
 */
package com.ralrolor.mobihelp.service.handlers;

import com.ralrolor.mobihelp.cache.TicketStore;
import com.ralrolor.mobihelp.service.request.MarkAsReadRequest;
import com.ralrolor.mobihelp.service.request.ServiceRequest;
import com.ralrolor.mobihelp.util.MobihelpUtils;

public class MarkAsReadHandler extends BaseRequestHandler {

  /**
   * Overrides init() with nothing, so initialise() never runs; this handler has no setup.
   */
  @Override
  public void init() {

  }

  @Override
  public void execute(ServiceRequest request) {
    TicketStore ticketStore = new TicketStore(getContext());
    MarkAsReadRequest markAsReadRequest = (MarkAsReadRequest) request;
    ticketStore.markTicketRead(markAsReadRequest.getTicketId());
    MobihelpUtils.countUnreadTickets(ticketStore, getSettings());
  }

}
