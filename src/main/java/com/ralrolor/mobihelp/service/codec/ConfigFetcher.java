/*
 * Refreshes the stored app configuration from the help desk at most once every 24 hours, and only
 * after the device has registered. fetchConfig asks isConfigStale, which reads the registered flag
 * and CONFIG_LAST_UPDATE_TIME from MobihelpSettings. If the config is stale, it sends the
 * app_config request through ApiClient and passes the response to handleConfigResponse. On success
 * that method stores the customer type through the static handleConfig and stamps a new update
 * time. DeviceRegistrar also calls handleConfig after a registration succeeds, so both write the
 * same settings key.
 */
package com.ralrolor.mobihelp.service.codec;

import android.text.format.Time;
import android.util.Log;

import com.ralrolor.mobihelp.util.ApiClient;
import com.ralrolor.mobihelp.util.ApiRequest;
import com.ralrolor.mobihelp.util.ApiResponse;
import com.ralrolor.mobihelp.util.MobihelpSettings;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigFetcher {

	private MobihelpSettings preferences;
	
	public ConfigFetcher(final MobihelpSettings preferences) {
		this.preferences = preferences;
	}
	
	/**
	 * An unregistered device never fetches, and a registered device with no stored timestamp
	 * always does. For example, a last update 25 hours ago gives a diff of 90,000,000 ms, which is
	 * more than 86,400,000, so the config is stale.
	 */
	private boolean isConfigStale() {
		if (preferences.getBoolean("CONFIG_REGISTERED")) {
			final Time lastUpdateTime = preferences.getTime("CONFIG_LAST_UPDATE_TIME");
			if (lastUpdateTime != null) {
				final Time now = new Time();
				now.setToNow();
				long diff = now.toMillis(true) - lastUpdateTime.toMillis(true);
				// stale after 24 hours
				return diff > 86400000L;
			}
			return true;
		}
		return false;
	}
	
	private void handleConfigResponse(final ApiResponse response) {
		response.parse();
		
		// The timestamp is not touched here, so the next fetchConfig call sends the request again.
		if (!response.isValid() || response.hasError()) {
			Log.d("MOBIHELP", "Invalid response received " + response.toString());
		} else {	
		
		    preferences.setLoading(false);		    	
			JSONObject responseJson = response.getJson();
			try {
				int statusCode;
				// A non-zero status_code also leaves the timestamp alone, so the fetch is retried
				// on the next call.
				if ((statusCode = responseJson.getInt("status_code")) != 0) {
					Log.e("MOBIHELP", "Failed to register (statusCode:" + statusCode +") - "
							+ responseJson.getString("status"));
				} else {
				    JSONObject configJson = responseJson.getJSONObject("config");
				    handleConfig(preferences, configJson);
					preferences.setConfigPending(false);
					// The timestamp keeps the config fresh for the next 24 hours.
					final Time now = new Time();
					now.setToNow();
					preferences.putTime("CONFIG_LAST_UPDATE_TIME", now);
				}
			} catch (JSONException e) {
				Log.e("MOBIHELP", "Exception occured", e);
			}
		}
	}

	/**
	 * acc_status true stores CONFIG_CUSTOMER_TYPE_FREE as false. A missing or non-boolean
	 * acc_status is logged and leaves the stored flag unchanged.
	 */
	public static void handleConfig(final MobihelpSettings preferences, final JSONObject configJson) {
		try {
		    final boolean isAcctStatus = configJson.getBoolean("acc_status");		    
		    preferences.putBoolean("CONFIG_CUSTOMER_TYPE_FREE", !isAcctStatus);
		} catch(final JSONException e) {
			Log.e("MOBIHELP", "Exception occured", e);
		}
	}
	
	/**
	 * The send returns its ApiResponse directly, so this call waits for the network round trip on
	 * the calling thread.
	 */
	public void fetchConfig() {
		if (isConfigStale()) {
			ApiRequest appConfigRequest = new ApiRequest("mobihelp/devices/app_config?format=json&pt=android&sv=1.5.4");
			appConfigRequest.initDefaults();
			final ApiResponse response = ApiClient.INSTANCE.send(appConfigRequest);
			handleConfigResponse(response);
		} 
	}
}
