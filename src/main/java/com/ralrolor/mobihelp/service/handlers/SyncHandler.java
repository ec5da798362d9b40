package com.ralrolor.mobihelp.service.handlers;

import com.ralrolor.mobihelp.service.codec.ConfigFetcher;
import com.ralrolor.mobihelp.service.codec.ServiceUtils;
import com.ralrolor.mobihelp.service.request.FetchTicketsRequest;
import com.ralrolor.mobihelp.service.request.ServiceRequest;

/**
 * Handler to process {@code SyncRequest}: refreshes a stale app config and, once tickets exist,
 * fetches them.
 */
public class SyncHandler extends BaseRequestHandler {

	@Override
	public void execute(ServiceRequest request) {
		new ConfigFetcher(getSettings()).fetchConfig();
		if (getSettings().hasTicketsCreated()) {
			ServiceUtils.enqueueRequest(getContext(), new FetchTicketsRequest());
		}
	}
}
