package com.ralrolor.mobihelp.util;

import android.util.Log;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * A help-desk reply (or a stored JSON text), parsed once when built. A response with no body is
 * not valid; one whose object holds "error" or "errors" has an error.
 */
public class ApiResponse {

	private Object root;

	/**
	 * No reply, for example after a failed connection.
	 */
	public ApiResponse() {
	}

	/**
	 * Reads the whole reply now, so the connection can be closed right after.
	 */
	public ApiResponse(InputStream in) {
		root = new JsonStreamParser(in).getRoot();
	}

	/**
	 * Parses a JSON text; org.json keeps small numbers as Integer, which the int setters of the
	 * JsonMapper types need.
	 */
	public ApiResponse(String json) {
		if (json != null) {
			try {
				root = new JSONTokener(json).nextValue();
			} catch (JSONException e) {
				Log.e("MOBIHELP", "Exception occured", e);
			}
		}
	}

	/**
	 * The reply is parsed when built; this only drops a root that is neither object nor array.
	 */
	public void parse() {
		if (!(root instanceof JSONObject) && !(root instanceof JSONArray)) {
			root = null;
		}
	}

	public void parseResponse() {
		parse();
	}

	public boolean isValid() {
		return root instanceof JSONObject || root instanceof JSONArray;
	}

	public boolean hasError() {
		return root instanceof JSONObject
				&& (((JSONObject) root).has("error") || ((JSONObject) root).has("errors"));
	}

	public boolean isError() {
		return hasError();
	}

	public boolean isArray() {
		return root instanceof JSONArray;
	}

	public boolean hasJsonBody() {
		return root instanceof JSONObject;
	}

	/**
	 * Null unless the reply is a JSON object.
	 */
	public JSONObject getJson() {
		return root instanceof JSONObject ? (JSONObject) root : null;
	}

	public JSONObject getJsonBody() {
		return getJson();
	}

	public JSONObject getJsonObject() {
		return getJson();
	}

	/**
	 * Never null: an empty object when the reply is not a JSON object.
	 */
	public JSONObject toJsonObject() {
		return root instanceof JSONObject ? (JSONObject) root : new JSONObject();
	}

	public JSONArray getJsonArray() {
		return root instanceof JSONArray ? (JSONArray) root : null;
	}

	@Override
	public String toString() {
		return String.valueOf(root);
	}
}
