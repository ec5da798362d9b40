/*
 * Serializes service requests and responses to JSON with JsonMapper and hands them to
 * MobihelpService as an Intent extra, mostly under "MobihelpServiceRequest". startRequest, and
 * sendRequest through it, drop most request types while the app is disabled, whereas
 * enqueueRequest starts the service regardless. A serialization failure is logged and turned into
 * null. Every sender checks for that null, so no intent is started and no extra is put. getObject
 * turns such a JSON string back into an object.
 */
package com.ralrolor.mobihelp.service.codec;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralrolor.mobihelp.core.serialization.JsonMapper;
import com.ralrolor.mobihelp.core.serialization.JsonParserException;
import com.ralrolor.mobihelp.util.MobihelpSettings;
import com.ralrolor.mobihelp.service.MobihelpService;
import com.ralrolor.mobihelp.service.request.AddCustomDataRequest;
import com.ralrolor.mobihelp.service.request.AnalyticsRequest;
import com.ralrolor.mobihelp.service.request.RegistrationRequest;
import com.ralrolor.mobihelp.service.request.ObjectRequest;
import com.ralrolor.mobihelp.service.request.Response;
import com.ralrolor.mobihelp.service.request.ServiceRequest;
import com.ralrolor.mobihelp.service.request.InitializeRequest;

public class ServiceUtils {

	/**
	 * Returns null instead of throwing when mapping fails, so callers must check the result.
	 */
	public static String toJson(final Object object) {
		String objectJsonString = null;
		try {

			final JsonMapper jsonMapper = new JsonMapper();
			objectJsonString = jsonMapper.toJson(object).toString();
		} catch (JsonParserException e) {
			Log.e("MOBIHELP","JsonParserException Occurred : ", e);
		}
		return objectJsonString;

	}

	/**
	 * The disabled flag is read from a new MobihelpSettings on each call, so it reflects the state
	 * at the time of the call.
	 */
	public static void startRequest(final Context context, final ServiceRequest dataRequest) {
		final MobihelpSettings settings = new MobihelpSettings(context);
		// While the help desk has disabled the app only these four types are started, and all
		// others are dropped silently.
		if (!settings.isAppDisabled()
				|| (dataRequest instanceof RegistrationRequest
						|| dataRequest instanceof InitializeRequest
						|| dataRequest instanceof AddCustomDataRequest
						|| dataRequest instanceof AnalyticsRequest)) {
			final Intent dataIntent = new Intent(context, MobihelpService.class);
			final String requestJson = toJson(dataRequest);
			// Nothing is started when serialization failed.
			if (requestJson != null) {
				dataIntent.putExtra("MobihelpServiceRequest", requestJson);
				context.startService(dataIntent);
			}
		}
	}

	/**
	 * Starts the request in MobihelpService whatever the app's state; used by the service's own
	 * follow-up work.
	 */
	public static void enqueueRequest(final Context context, final ServiceRequest dataRequest) {
		final Intent dataIntent = new Intent(context, MobihelpService.class);
		putRequestExtra(dataIntent, "MobihelpServiceRequest", dataRequest);
		// putRequestExtra skips the extra when serialization fails, so this check keeps an empty
		// intent from reaching the service.
		if (dataIntent.hasExtra("MobihelpServiceRequest")) {
			context.startService(dataIntent);
		}
	}

	/**
	 * A request from a screen; same as startRequest.
	 */
	public static void sendRequest(final Context context, final ServiceRequest dataRequest) {
		startRequest(context, dataRequest);
	}

	/**
	 * The JSON text kept in the retry store, or null on failure.
	 */
	public static String serialize(final ObjectRequest request) {
		return toJson(request);
	}

	/**
	 * On failure the intent is left untouched, so a reader finds no value under the key.
	 */
	public static void putResponse(final Intent intent, final String key, final Response response) {
		final String responseJson = toJson(response);
		if (responseJson != null) {
			intent.putExtra(key, responseJson);
		}
	}

	public static void putRequestExtra(final Intent intent, final String key, final ObjectRequest request) {
		final String requestJson = toJson(request);
		if (requestJson != null) {
			intent.putExtra(key, requestJson);
		}
	}

	/**
	 * Returns null when the string cannot be parsed, so callers must check for null before
	 * casting.
	 */
	public static Object getObject(String jsonObject) {
		Object object = null;
		try {
			final JsonMapper jsonMapper = new JsonMapper();
			object = jsonMapper.fromJsonString(jsonObject);

		} catch (JsonParserException e) {
			Log.e("MOBIHELP_WARNING","JsonParserException Occurred : ", e);
		}

		return object;

	}

}
