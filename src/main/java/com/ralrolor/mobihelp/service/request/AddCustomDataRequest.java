/*
 * Carries one key/value pair plus a sensitivity flag as a service request. Each property is
 * exposed through a getter and a setter annotated with the same name, and a key or value left
 * unset stays null.
 */
package com.ralrolor.mobihelp.service.request;

import com.ralrolor.mobihelp.core.serialization.JsonGetter;
import com.ralrolor.mobihelp.core.serialization.JsonSetter;
import com.ralrolor.mobihelp.core.serialization.JsonType;

@JsonType(name = "AddCustomDataRequest")
public class AddCustomDataRequest implements ServiceRequest{
	
	private String key;
	private String value;
	/**
	 * Starts as false, so a pair counts as non-sensitive until setSensitive(true) is called.
	 */
	private boolean sensitive;
	@JsonGetter(name = "sensitive")
	public boolean isSensitive() {
	
		return this.sensitive;
	}
	@JsonSetter(name = "sensitive")
	public void setSensitive(boolean sensitive) {
		this.sensitive = sensitive;
	}
	@JsonGetter(name="key")
	public String getKey() {
		return key;
	}
	@JsonGetter(name="value")
	public String getValue() {
		return value;
	}
	@JsonSetter(name="key")
	public void setKey(String key) {
		this.key = key;
	}
	@JsonSetter(name="value")
	public void setValue(String value) {
		this.value = value;
	}
	


}
