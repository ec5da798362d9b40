/*
 * Registers the device, or a named user, with the help desk and keeps the stored app id, secret
 * and domain in step with what the host app passes at init. isConfigUnchanged compares an
 * InitializeRequest with the stored settings and saves the new values, clearing the cache when the
 * app id or domain changed. resetAndRegister and registerUser build a request and pass it to
 * register. register POSTs it and retries on KEY_INVALID, while handleRegisterResponse records the
 * registered flag, the API key and the config. Only the constructor and resetAndRegister set the
 * retry counter back to zero.
 */
package com.ralrolor.mobihelp.service.codec;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.ralrolor.mobihelp.R;
import com.ralrolor.mobihelp.util.ApiClient;
import com.ralrolor.mobihelp.util.ApiRequest;
import com.ralrolor.mobihelp.util.ApiResponse;
import com.ralrolor.mobihelp.util.HttpMethod;
import com.ralrolor.mobihelp.util.MobihelpUtils;
import com.ralrolor.mobihelp.util.MobihelpSettings;
import com.ralrolor.mobihelp.service.request.InitializeRequest;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceRegistrar {

	private MobihelpSettings preferences;
	private Context context;
	/**
	 * Counts KEY_INVALID retries. register stops retrying once this reaches 2.
	 */
	private int registerAttempts = 0;

	/**
	 * -1 is the local result for any other failure. The others are status_code values read from
	 * the server response.
	 */
	private static final int REGISTRATION_FAILED = -1;	
	private static final int REGISTRATION_SUCCESSFUL = 0;	
	private static final int EMAIL_REQUIRED = 20;
	private static final int INVALID_DOMAIN = 30;
	private static final int ACC_DELETED = 50;
	private static final int KEY_INVALID = 40;

	public DeviceRegistrar(final Context context, final MobihelpSettings preferences) {
		this.context = context;
		this.preferences = preferences;
		this.registerAttempts = 0;
	}

	private static String normalizeDomain(final String domain) {
		String normalizedDomain = domain.toLowerCase(Locale.ENGLISH);
		if (normalizedDomain.startsWith("https://")) {
			normalizedDomain = normalizedDomain.substring("https://".length());
		} else if (normalizedDomain.startsWith("http://")) {
			normalizedDomain = normalizedDomain.substring("http://".length());
		}
		return normalizedDomain;
	}

	/**
	 * Trace for a key that keeps being rejected: the first KEY_INVALID sets attempts to 1, clears
	 * the stored key and resends the same request. The second sets attempts to 2. The third fails
	 * the attempts < 2 test, falls to the log branch and returns -1. Codes 20, 30 and 50 are
	 * passed back unchanged.
	 */
	private int register(final ApiRequest registerRequest) {
		ApiResponse response = ApiClient.INSTANCE.send(registerRequest, HttpMethod.POST);
		int status;
		if ((status = handleRegisterResponse(response)) == REGISTRATION_SUCCESSFUL) { 
			return REGISTRATION_SUCCESSFUL;
		} else if (status == KEY_INVALID && registerAttempts < 2) {
			registerAttempts++;
			preferences.clearApiKey();
			return register(registerRequest);
		} else if(status == ACC_DELETED || status == INVALID_DOMAIN || status == EMAIL_REQUIRED) {
			return status;
		} else {
			Log.e("MOBIHELP", "Failed to register");
		}
		return REGISTRATION_FAILED;
	}

	/**
	 * Breadcrumb size and debug log size are reset to 50 and 400 on every save.
	 */
	private static void saveConfig(final MobihelpSettings preferences,final InitializeRequest initRequest) {
		preferences.putString("CONFIG_APP_ID",initRequest.getAppId())
		.putString("CONFIG_APP_SECRET",initRequest.getAppSecret())
		.putString("CONFIG_DOMAIN", initRequest.getDomain())
		.putInt("CONFIG_BREADCRUMB_SIZE",50)
		.putInt("CONFIG_DEBUG_LOG_SIZE",400);
	}

	/**
	 * Returns true only when the device is already registered or configured and the app id, secret
	 * and normalized domain all match. Any other case saves the request's values and returns
	 * false. A first run, with neither flag set, also saves and returns false.
	 */
	public boolean isConfigUnchanged(final InitializeRequest initRequest) {
		if (preferences.getBoolean("CONFIG_REGISTERED")
				|| preferences.isConfigured()) {
			final boolean secretChanged = !preferences.getAppSecret().equals(initRequest.getAppSecret());
			final boolean appIdChanged = !preferences.getAppId().equals(initRequest.getAppId());
			final boolean domainChanged = !(normalizeDomain(preferences.getDomain())
					.equals(normalizeDomain(initRequest.getDomain())));
			
			boolean clearData = false;

			// The assignment inside the condition records whether the id or domain changed. That
			// decides whether the cache is cleared; a change of secret alone saves without
			// clearing.
			if ((clearData = (appIdChanged || domainChanged)) || secretChanged) {
				if (clearData) {
					MobihelpUtils.clearCache(context, preferences);
				}
				saveConfig(preferences,initRequest);
				return false;
			}
			return true;
		}
		saveConfig(preferences,initRequest);
		return false;
	}

	/**
	 * handleRegisterResponse stores a non-empty key after a successful registration, which is what
	 * makes this return true.
	 */
	public boolean isRegisteredWithKey() {
		return !preferences.getApiKey().isEmpty();
	}

	private ApiRequest buildRegisterRequest() {
		final ApiRequest registrationRequest = new ApiRequest("mobihelp/devices/register?format=json&pt=android&sv=1.5.4");
		registrationRequest.initDefaults();
		registrationRequest.addParam("device_info[device_uuid]",preferences.getDeviceId());
		registrationRequest.addParam("device_info[make]", Build.MANUFACTURER);
		registrationRequest.addParam("device_info[model]", Build.MODEL);
		registrationRequest.addParam("device_info[platform]", "ANDROID");
		registrationRequest.addParam("device_info[os_ver]",Build.VERSION.RELEASE);
		registrationRequest.addParam("device_info[app_ver]",MobihelpUtils.getAppVersion(context));
		registrationRequest.addParam("device_info[gcm_id]",preferences.getString("CONFIG_GCM_ID"));
		return registrationRequest;
	}

	/**
	 * Reuses every device parameter and only swaps the URL. A null name falls back to the
	 * localized default, or "MobihelpUser" when there is no context. A null email is sent as an
	 * empty string.
	 */
	private ApiRequest buildRegisterUserRequest(final String name, final String email){
		final ApiRequest registrationRequest = buildRegisterRequest();

		// Changes the URL
		registrationRequest.setUrl("mobihelp/devices/register_user?format=json&pt=android&sv=1.5.4");
		final String defaultName = context != null ? context.getResources().getString((R.string.mobihelp_default_anon_user_name)) : "MobihelpUser";
		registrationRequest.addParam("user[name]", name != null ? name: defaultName);
		registrationRequest.addParam("user[email]", email != null ? email : "");
		// The device UUID doubles as the user's external id.
		registrationRequest.addParam("user[external_id]",preferences.getDeviceId());
		return registrationRequest;
	}

	/**
	 * Returns the server's status_code. It returns -1 when the response is invalid, has an error
	 * or has null JSON, or when status_code is missing. If status_code is 0 but "config" is
	 * absent, the flag and key are already saved and 0 is still returned.
	 */
	private int handleRegisterResponse(ApiResponse response) {
		int created = REGISTRATION_FAILED;
		response.parse();
		if (response.isValid() && !response.hasError()) {
			try {
				preferences.setLoading(false);
				final JSONObject responseJson = response.getJson();
				if (responseJson != null) {
					if ((created = responseJson.getInt("status_code")) != REGISTRATION_SUCCESSFUL) {
						Log.e("MOBIHELP", "Failed to register - "
								+ responseJson.getString("status"));
					} else {					    					 					    
						preferences.putBoolean("CONFIG_REGISTERED",	true);
						// Removing the timestamp makes ConfigFetcher treat the config as stale on
						// its next fetchConfig call.
						preferences.remove("CONFIG_LAST_UPDATE_TIME");
						// A missing or empty api_key leaves any previously stored key in place.
						final String apiKey = !responseJson.has("api_key") ? "" : responseJson.getString("api_key");
						if(!apiKey.isEmpty()) {
							preferences.putString("CONFIG_API_KEY", apiKey);
							ApiClient.INSTANCE.setApiKey(apiKey);
						}
						final JSONObject configJson = responseJson.getJSONObject("config");
						ConfigFetcher.handleConfig(preferences, configJson);						
						Log.i("MOBIHELP", "Registered Sucessfully");
					}

				}
			} catch (JSONException e) {
				Log.e("MOBIHELP", "Exception occured", e);

			}

		}
		return created;
	}

	/**
	 * Resets the retry counter so that a fresh registration gets both KEY_INVALID retries. The
	 * result is discarded.
	 */
	public void resetAndRegister() {
		registerAttempts = 0;
		register(buildRegisterRequest());
	}

	/**
	 * Returns one of the codes above, so the caller can tell email required, invalid domain and
	 * deleted account apart from a plain failure.
	 */
	public int registerUser(final String name, final String email) {
		final ApiRequest request = buildRegisterUserRequest(name, email);
		return (register(request));
	}
}
