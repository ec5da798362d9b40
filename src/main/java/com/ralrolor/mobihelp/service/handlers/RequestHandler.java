package com.ralrolor.mobihelp.service.handlers;

import com.ralrolor.mobihelp.service.RequestException;
import com.ralrolor.mobihelp.service.request.ServiceRequest;

/**
 * Runs one kind of ServiceRequest: init once, then execute.
 */
public interface RequestHandler {

	void init();

	void execute(ServiceRequest request) throws RequestException;
}
