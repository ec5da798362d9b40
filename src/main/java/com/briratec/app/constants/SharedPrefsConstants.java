package com.briratec.app.constants;

import android.Manifest;

/**
 * The notification switches stored in the user preferences, and the Android permissions each
 * one needs before the tracker can be sent those notifications.
 */
public class SharedPrefsConstants {
	private static final String INCOMING_CALLS_ON = "incoming_calls_on";
	private static final String TEXT_MESSAGES_ON = "text_messages_on";
	private static final String MEETINGS_ON = "meetings_on";
	private static final String WEATHER_ALERTS_ON = "weather_alerts_on";

	/**
	 * Calls and texts also read contacts to show the caller's name. Returns null for a key that
	 * needs no permission.
	 */
	public static String[] getPermissionsForSwitch(String key) {
		switch (key) {
			case INCOMING_CALLS_ON:
				return new String[] {Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS};
			case TEXT_MESSAGES_ON:
				return new String[] {Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS};
			case MEETINGS_ON:
				return new String[] {Manifest.permission.READ_CALENDAR};
			case WEATHER_ALERTS_ON:
				return new String[] {Manifest.permission.ACCESS_COARSE_LOCATION};
			default:
				return null;
		}
	}
}
