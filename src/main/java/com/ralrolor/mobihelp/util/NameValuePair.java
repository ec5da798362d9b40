/*
 * Holds a key, a value and a hidden flag, stored as a JSON array of two or three elements.
 */
package com.ralrolor.mobihelp.util;

import org.json.JSONArray;
import org.json.JSONException;

public class NameValuePair {
	String key;
	String value;
	boolean hidden;
	
	public NameValuePair(String key, String value, boolean hidden) {
		this.key = key;
		this.value = value;
		this.hidden = hidden;
	}
	
	public NameValuePair(JSONArray array) throws JSONException {
		key = array.getString(0);
		value = array.getString(1);
		// The hidden flag is optional: a two-element array gives false, while a third element that
		// is not a boolean or a boolean string makes getBoolean throw.
		hidden = array.length() > 2 && array.getBoolean(2);
	}
	
	public boolean isHidden() {
		return hidden;
	}
	
	public JSONArray toJsonArray() {
		JSONArray array = new JSONArray();
		array.put(key);
		array.put(value);
		array.put(hidden);
		return array;
	}
	
	public String getKey() {
		return key;
	}
	
	public String getValue() {
		return value;
	}
}
