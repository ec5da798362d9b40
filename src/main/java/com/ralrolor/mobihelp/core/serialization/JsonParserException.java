package com.ralrolor.mobihelp.core.serialization;

/**
 * Thrown by JsonMapper when an object can't be written to or read from JSON.
 */
public class JsonParserException extends RuntimeException {

	public JsonParserException(String message) {
		super(message);
	}

	public JsonParserException(Throwable cause) {
		super(cause);
	}
}
