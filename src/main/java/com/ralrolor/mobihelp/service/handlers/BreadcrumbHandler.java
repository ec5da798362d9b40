/*
 * Records a SubmitRequest's text locally, with no network call and no RequestException.
 */
package com.ralrolor.mobihelp.service.handlers;

import com.ralrolor.mobihelp.service.request.ServiceRequest;
import com.ralrolor.mobihelp.service.request.SubmitRequest;
import com.ralrolor.mobihelp.util.UserDataStore;

/**
 * Handler to process {@code SubmitRequest}: keeps the breadcrumb in UserDataStore.
 */
public class BreadcrumbHandler extends BaseRequestHandler {

	@Override
	public void execute(ServiceRequest request) {
		final SubmitRequest submitRequest = (SubmitRequest) request;
		// Null, empty or whitespace-only text is skipped; otherwise the trimmed text is stored, so
		// "  tap  " becomes "tap".
		if (submitRequest.getText() != null && !submitRequest.getText().trim().isEmpty()) {
			UserDataStore.getInstance(getContext()).addBreadcrumb(submitRequest.getText().trim());
		}
	}
}
