/*
 * Reads and writes the help desk's persisted state through one SecurePreferences instance, using
 * typed getters and setters over fixed keys. Strings, flags and ints go straight to the
 * preferences; times are kept as RFC 3339 text and JSON as its string form. The app config lives
 * as a single JSON object under APP_CONFIG, rewritten whole by putConfig and read one flag at a
 * time. Derived checks such as isInvalidApp combine stored flags rather than storing their own.
 */
package com.ralrolor.mobihelp.util;

import android.content.Context;
import android.text.format.Time;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The help desk's stored state (credentials, registration, app config, user, votes, unread count),
 * kept in SecurePreferences. Missing strings read as "" and missing flags as false.
 */
public class MobihelpSettings {

	private final Context context;
	private final SecurePreferences prefs;

	public MobihelpSettings(Context context) {
		// Keeps the application context when there is one, so the settings object does not hold on
		// to an activity.
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.prefs = new SecurePreferences(this.context);
	}

	/*
	 * Plain access by key
	 */
	public String getString(String key) {
		return prefs.getString(key, "");
	}

	public boolean getBoolean(String key) {
		return prefs.getBoolean(key, false);
	}

	public int getInt(String key, int defValue) {
		return prefs.getInt(key, defValue);
	}

	public MobihelpSettings putString(String key, String value) {
		// Each setter applies its own edit and returns this, so calls can be chained.
		prefs.edit().putString(key, value).apply();
		return this;
	}

	public MobihelpSettings putBoolean(String key, boolean value) {
		prefs.edit().putBoolean(key, value).apply();
		return this;
	}

	public MobihelpSettings putInt(String key, int value) {
		prefs.edit().putInt(key, value).apply();
		return this;
	}

	public void remove(String key) {
		prefs.edit().remove(key).apply();
	}

	/**
	 * Null when the key holds no time.
	 */
	public Time getTime(String key) {
		// Reads with a null default rather than "", so a missing key can be told apart from a
		// stored value.
		String value = prefs.getString(key, null);
		if (value == null) {
			return null;
		}
		Time time = new Time();
		// A stored value that is not valid RFC 3339 makes parse3339 throw, and it is then read as
		// no time.
		try {
			time.parse3339(value);
		} catch (Exception e) {
			return null;
		}
		return time;
	}

	public void putTime(String key, Time time) {
		// format3339(false) writes the full date and time rather than a date-only form.
		putString(key, time.format3339(false));
	}

	/**
	 * An empty array when the key holds none.
	 */
	public JSONArray getJSONArray(String key) {
		String value = prefs.getString(key, null);
		if (value != null) {
			try {
				return new JSONArray(value);
			} catch (JSONException e) {
				// Unparsable text is logged and read as an empty array, the same as a missing key.
				Log.e("MOBIHELP", "Exception occured", e);
			}
		}
		return new JSONArray();
	}

	public void putJsonArray(String key, JSONArray array) {
		putString(key, array.toString());
	}

	/**
	 * Unlike getJSONArray, returns null for a missing or unparsable value, so callers must check
	 * for it.
	 */
	private JSONObject getJSONObject(String key) {
		String value = prefs.getString(key, null);
		if (value != null) {
			try {
				return new JSONObject(value);
			} catch (JSONException e) {
				Log.e("MOBIHELP", "Exception occured", e);
			}
		}
		return null;
	}

	/*
	 * App credentials and registration
	 */
	public String getAppId() {
		return getString("CONFIG_APP_ID");
	}

	public String getAppSecret() {
		return getString("CONFIG_APP_SECRET");
	}

	public String getDomain() {
		return getString("CONFIG_DOMAIN");
	}

	/**
	 * True once an InitializeRequest has stored the app's credentials.
	 */
	public boolean isConfigured() {
		// Any non-empty app id counts; the secret and domain are not checked.
		return !getAppId().isEmpty();
	}

	public String getApiKey() {
		return getString("CONFIG_API_KEY");
	}

	public void clearApiKey() {
		remove("CONFIG_API_KEY");
		// Also clears the key held by ApiClient, so later USER_AUTH calls in this process go out
		// with no user key.
		ApiClient.INSTANCE.setApiKey("");
	}

	/**
	 * The device's help-desk id, made once and kept.
	 */
	public String getDeviceId() {
		// A missing key reads as "", which triggers generation; the new id is stored so later
		// calls return the same value.
		String deviceId = getString("CONFIG_DEVICE_ID");
		if (deviceId.isEmpty()) {
			deviceId = new DeviceIdProvider(context).getDeviceId();
			putString("CONFIG_DEVICE_ID", deviceId);
		}
		return deviceId;
	}

	public void setLoading(boolean loading) {
		putBoolean("CONFIG_LOADING", loading);
	}

	public void setConfigPending(boolean pending) {
		putBoolean("CONFIG_PENDING", pending);
	}

	/*
	 * Config stored from the InitializeRequest, one entry per key
	 */
	public JSONObject getAppConfig() {
		return getJSONObject("APP_CONFIG");
	}

	public void putConfig(String key, String value) {
		// Read-modify-write of the whole object: putConfig("PREFETCH_SOLUTIONS", "true") on a
		// missing config stores {"PREFETCH_SOLUTIONS":"true"}.
		JSONObject config = getAppConfig();
		if (config == null) {
			config = new JSONObject();
		}
		try {
			config.put(key, value);
		} catch (JSONException e) {
			Log.e("MOBIHELP", "Exception occured", e);
		}
		putString("APP_CONFIG", config.toString());
	}

	private boolean getConfigFlag(String key) {
		JSONObject config = getAppConfig();
		// optBoolean also accepts the string "true" in any case, so flags stored as text by
		// putConfig read as true; a missing config or key reads false.
		return config != null && config.optBoolean(key, false);
	}

	public boolean getPrefetchSolutions() {
		return getConfigFlag("PREFETCH_SOLUTIONS");
	}

	public boolean isEnhancedPrivacyModeEnabled() {
		return getConfigFlag("CONFIG_ENHANCED_PRIVACY_MODE_ENABLED");
	}

	/*
	 * Account state
	 */
	public boolean isAccountSuspended() {
		return getBoolean("CONFIG_ACCOUNT_SUSPENDED");
	}

	public void setAccountSuspended(boolean suspended) {
		putBoolean("CONFIG_ACCOUNT_SUSPENDED", suspended);
	}

	public boolean isAppDeleted() {
		return getBoolean("CONFIG_APP_DELETED");
	}

	public void setAppDeleted(boolean deleted) {
		putBoolean("CONFIG_APP_DELETED", deleted);
	}

	public boolean isAppDisabled() {
		return isAccountSuspended() || isAppDeleted();
	}

	/**
	 * Not set up yet, or disabled by the help desk.
	 */
	public boolean isInvalidApp() {
		// A configured app with a suspended account is invalid, and so is an unconfigured one
		// whatever its flags.
		return !isConfigured() || isAppDisabled();
	}

	/**
	 * The help desk's account type has no tickets (acc_status false in its config).
	 */
	public boolean isContactUsDisabled() {
		return getBoolean("CONFIG_CUSTOMER_TYPE_FREE");
	}

	/*
	 * User and tickets
	 */
	public String getName() {
		return getString("USER_NAME");
	}

	public void setName(String name) {
		putString("USER_NAME", name);
	}

	public String getEmail() {
		return getString("USER_EMAIL");
	}

	public void setEmail(String email) {
		putString("USER_EMAIL", email);
	}

	public boolean hasTicketsCreated() {
		return getBoolean("TICKETS_CREATED");
	}

	public void setTicketsCreated(boolean created) {
		putBoolean("TICKETS_CREATED", created);
	}

	public boolean hasConversations() {
		// Reads the same TICKETS_CREATED flag as hasTicketsCreated.
		return hasTicketsCreated();
	}

	public int getUnreadCount() {
		// Zero when no count has been stored.
		return getInt("UNREAD_COUNT", 0);
	}

	public void setUnreadCount(int count) {
		putInt("UNREAD_COUNT", count);
	}

	/*
	 * Solutions screen
	 */
	public JSONObject getArticleVotes() {
		JSONObject votes = getJSONObject("ARTICLE_VOTES");
		// Missing or unparsable votes read as an empty object, never null.
		return votes != null ? votes : new JSONObject();
	}

	public void setArticleVotes(JSONObject votes) {
		// Replaces the whole stored object, so callers pass the full vote map.
		putString("ARTICLE_VOTES", votes.toString());
	}

	public boolean isClearTask() {
		return getBoolean("CONFIG_CLEAR_TASK");
	}

	public void setClearTask(boolean clearTask) {
		putBoolean("CONFIG_CLEAR_TASK", clearTask);
	}
}
