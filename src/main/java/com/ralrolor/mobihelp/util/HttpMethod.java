package com.ralrolor.mobihelp.util;

/**
 * HTTP verbs the help-desk calls use; the name is sent as the request method.
 */
public enum HttpMethod {
	GET,
	POST,
	PUT
}
