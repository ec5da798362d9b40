package com.ralrolor.mobihelp.service;

/**
 * A request that can't be completed now (no network, device not registered, no reply); the
 * service keeps it in RetryMessageStore and replays it later.
 */
public class RequestException extends Exception {

	public RequestException(String message) {
		super(message);
	}
}
