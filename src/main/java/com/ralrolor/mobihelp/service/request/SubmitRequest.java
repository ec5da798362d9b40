package com.ralrolor.mobihelp.service.request;

import com.ralrolor.mobihelp.core.serialization.JsonGetter;
import com.ralrolor.mobihelp.core.serialization.JsonSetter;
import com.ralrolor.mobihelp.core.serialization.JsonType;

/**
 * Leaves a breadcrumb (a short note of what the user did), sent along with the next new ticket.
 */
@JsonType(name = "SubmitRequest")
public class SubmitRequest implements ServiceRequest {

	private String text;

	@JsonGetter(name = "text")
	public String getText() {
		return text;
	}

	@JsonSetter(name = "text")
	public void setText(String text) {
		this.text = text;
	}
}
