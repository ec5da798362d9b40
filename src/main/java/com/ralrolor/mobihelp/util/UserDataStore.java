package com.ralrolor.mobihelp.util;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the app tells the help desk about its user: custom data (sensitive entries are hidden),
 * breadcrumbs (the last CONFIG_BREADCRUMB_SIZE of them) and user info. It is kept in
 * MobihelpSettings and sent with each new ticket.
 */
public class UserDataStore {

	private static UserDataStore instance;

	private final Context context;
	private final MobihelpSettings settings;
	private final ParameterMap customData;
	private final BoundedLinkedList breadcrumbs;

	private UserDataStore(Context context) {
		this.context = context;
		this.settings = new MobihelpSettings(context);
		this.customData = new ParameterMap(16, settings.getJSONArray("CUSTOM_DATA"));
		this.breadcrumbs = new BoundedLinkedList(settings.getInt("CONFIG_BREADCRUMB_SIZE", 50));
		JSONArray crumbs = settings.getJSONArray("BREADCRUMBS");
		for (int i = 0; i < crumbs.length(); i++) {
			JSONObject crumb = crumbs.optJSONObject(i);
			if (crumb != null) {
				breadcrumbs.add(new BreadCrumb(crumb));
			}
		}
	}

	/**
	 * One store per application; a new application gets a fresh one.
	 */
	public static synchronized UserDataStore getInstance(Context context) {
		Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		if (instance == null || instance.context != appContext) {
			instance = new UserDataStore(appContext);
		}
		return instance;
	}

	public synchronized void addCustomData(String key, String value, boolean sensitive) {
		if (key == null || value == null) {
			Log.d("MOBIHELP", "Custom data without key or value ignored");
			return;
		}
		customData.addPair(new NameValuePair(key, value, sensitive));
		settings.putString("CUSTOM_DATA", customData.toJsonArray().toString());
	}

	/**
	 * Custom data as key to value; hidden (sensitive) entries are left out when skipHidden is set.
	 */
	public synchronized JSONObject getCustomData(boolean skipHidden) {
		return customData.toJsonObject(skipHidden);
	}

	public synchronized void clearCustomData(MobihelpSettings settings) {
		customData.clear();
		settings.remove("CUSTOM_DATA");
	}

	public synchronized void addBreadcrumb(String text) {
		breadcrumbs.add(new BreadCrumb(text));
		settings.putString("BREADCRUMBS", getBreadcrumbs().toString());
	}

	public synchronized JSONArray getBreadcrumbs() {
		JSONArray array = new JSONArray();
		for (Object crumb : breadcrumbs) {
			array.put(((BreadCrumb) crumb).toJson());
		}
		return array;
	}

	public synchronized void clearBreadcrumbs() {
		breadcrumbs.clear();
		settings.remove("BREADCRUMBS");
	}

	public synchronized void setUserInfo(String value) {
		settings.putString("USER_INFO", value);
	}

	public synchronized String getUserInfo() {
		return settings.getString("USER_INFO");
	}

	/**
	 * Clears custom data, breadcrumbs and user info.
	 */
	public synchronized void clearAll() {
		clearCustomData(settings);
		clearBreadcrumbs();
		settings.remove("USER_INFO");
	}
}
