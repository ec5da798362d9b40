/*
 * Service request carrying a user's email and name to update. Each is held as a plain string
 * behind a getter and setter annotated with the same name, and unset fields stay null.
 */
package com.ralrolor.mobihelp.service.request;

import com.ralrolor.mobihelp.core.serialization.JsonGetter;
import com.ralrolor.mobihelp.core.serialization.JsonSetter;
import com.ralrolor.mobihelp.core.serialization.JsonType;

@JsonType(name = "UpdateUserInfoRequest")
public class UpdateUserInfoRequest implements ServiceRequest {

	private String email;
	private String name;
	
	@JsonSetter(name = "email")
	public void setEmail(String email) {
		this.email = email;
	}
	@JsonGetter(name="email")
	public String getEmail(){
		return this.email;
	}
	@JsonGetter(name="name")
	public String getName() {
		return name;
	}

	@JsonSetter(name = "name")
	public void setName(String name) {
		this.name = name;
	}
}
