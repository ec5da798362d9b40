/*
 * Reports results to in-app listeners through LocalBroadcastManager. Every helper ends in
 * broadcastResult. It packs status, message and an optional JSONObject into a GenericResponse,
 * stores it on an intent with the given action under the extra name "MobihelpServiceResult", and
 * sends it. Receivers must register for that action and read that extra.
 */
package com.ralrolor.mobihelp.util;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.ralrolor.mobihelp.service.codec.ServiceUtils;
import com.ralrolor.mobihelp.service.request.GenericResponse;

import org.json.JSONObject;

public class ActionLauncher {

	/**
	 * Looks up the string resource and sends it as a failure, status -1, with no JSON.
	 */
	public static void broadcastResource(Context context, String action, int resId) {
		String message = context.getString(resId);
		broadcast(context, action, message, null);
	}

	public static void broadcastResult(Context context, String action, String message, int status, JSONObject obj) {
		Intent intent = new Intent(action);
		GenericResponse response = new GenericResponse();
		response.setStatus(status);
		response.setMessage(message);
		if (obj != null) {
			response.setJson(obj);
		}
		ServiceUtils.putResponse(intent, "MobihelpServiceResult", response);
		getBroadcastManager(context).sendBroadcast(intent);
	}

	// Status -1 marks a failed result
	public static void broadcast(Context context, String action, String message, JSONObject obj) {
		broadcastResult(context, action, message, -1, obj);
	}

	// Status 0 marks a successful result
	public static void broadcastSuccess(Context context, String action, String message, JSONObject obj) {
		broadcastResult(context, action, message, 0, obj);
	}

	/**
	 * Uses the application context, so the same manager is returned whatever context the caller
	 * holds.
	 */
	public static LocalBroadcastManager getBroadcastManager(Context context){
		return LocalBroadcastManager.getInstance(context.getApplicationContext());
	}


}
