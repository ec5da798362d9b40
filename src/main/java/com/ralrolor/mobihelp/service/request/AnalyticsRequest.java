/*
 * JsonMapper type with one string field, read and written under the JSON key "value" through the
 * annotated getter and setter.
 */
package com.ralrolor.mobihelp.service.request;

import com.ralrolor.mobihelp.core.serialization.JsonGetter;
import com.ralrolor.mobihelp.core.serialization.JsonSetter;
import com.ralrolor.mobihelp.core.serialization.JsonType;

/**
 * Carries the user info text that UserInfoHandler keeps in UserDataStore.
 */
@JsonType(name = "AnalyticsRequest")
public class AnalyticsRequest implements ServiceRequest {

	/**
	 * Null until set or read from JSON.
	 */
	private String value;

	@JsonGetter(name = "value")
	public String getValue() {
		return value;
	}

	@JsonSetter(name = "value")
	public void setValue(String value) {
		this.value = value;
	}
}
