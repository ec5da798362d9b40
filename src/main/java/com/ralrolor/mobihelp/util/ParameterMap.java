/*
 * Collects NameValuePairs keyed by their key and loads them from a JSON array of pair arrays. It
 * writes them back either as that array or as an object that maps each key to its value.
 */
package com.ralrolor.mobihelp.util;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParameterMap extends OrderedParamMap {
	public ParameterMap(int size) {
		super(size);
	}
	
	public ParameterMap(int size, JSONArray jsonArray) {
		this(size);
		loadArray(jsonArray);
	}
	
	/**
	 * An entry that is not a valid pair array is logged and skipped, so the other entries still
	 * load.
	 */
	private void loadArray(JSONArray json) {
		int length = json.length();
		for(int i = 0; i < length; i++) {
			try {
				addPair(new NameValuePair(json.getJSONArray(i)));
			} catch (JSONException e) {
				Log.e("MOBIHELP", "Exception occured", e);
			}
		}
	}

	public void addPair(NameValuePair pair) {
		put(pair.getKey(), pair);
	}

	public JSONArray toJsonArray() {
		JSONArray array = new JSONArray();
		for(NameValuePair p: values()) {
			array.put(p.toJsonArray());
		}
		return array;
	}
	
	public JSONObject toJsonObject(boolean skipHidden) {
		JSONObject object = new JSONObject();
		
		for(NameValuePair p: values()) {
			try {
				// With skipHidden set, hidden pairs are left out; otherwise every pair is written.
				if(!(skipHidden && p.isHidden()))
					object.put(p.getKey(), p.getValue());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return object;
	}
}
