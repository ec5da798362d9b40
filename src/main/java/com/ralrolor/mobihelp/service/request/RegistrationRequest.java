/*
 * JsonMapper type holding the user's name and email, each mapped to the JSON key of the same name
 * through its annotated getter and setter.
 */
package com.ralrolor.mobihelp.service.request;

import com.ralrolor.mobihelp.core.serialization.JsonGetter;
import com.ralrolor.mobihelp.core.serialization.JsonSetter;
import com.ralrolor.mobihelp.core.serialization.JsonType;

/**
 * Registers the device's user (name and email) with the help desk.
 */
@JsonType(name = "RegistrationRequest")
public class RegistrationRequest implements ServiceRequest {

	/**
	 * Both fields stay null until set or read from JSON.
	 */
	private String name;
	private String email;

	@JsonGetter(name = "name")
	public String getName() {
		return name;
	}

	@JsonGetter(name = "email")
	public String getEmail() {
		return email;
	}

	@JsonSetter(name = "name")
	public void setName(String name) {
		this.name = name;
	}

	@JsonSetter(name = "email")
	public void setEmail(String email) {
		this.email = email;
	}
}
