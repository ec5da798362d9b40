/*
 * Records a text entry stamped with the time it was created, and converts it to and from a JSON
 * object holding the time in RFC 3339 form and the text.
 */
package com.ralrolor.mobihelp.util;

import android.text.format.Time;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class BreadCrumb {
	private Time time;
	private String crumbText;

	public BreadCrumb(String text) {
		this.crumbText = text;
		this.time = new Time();
		time.setToNow();
	}
	
	/**
	 * A missing key is only logged, which leaves the time unparsed or the text null.
	 */
	public BreadCrumb(JSONObject json) {
		time = new Time();
		try {
			time.parse3339(json.getString("time"));
			crumbText = json.getString("crumbText");
		} catch (JSONException e) {
			Log.e("MOBIHELP", "Failure to load bread crumbs", e);
		}
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("time", time.format3339(false));
			json.put("crumbText", crumbText);
		} catch (JSONException e) {
			Log.e("MOBIHELP", "Failure creating JSON from breadcrumb", e);			
		}
		return json;
	}
}
