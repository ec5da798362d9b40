/*
 * Turns the device's Android ID into a UUID string through IdGenerator.toUuid, and falls back to a
 * fresh random UUID, different on each call, if that conversion throws.
 */
package com.ralrolor.mobihelp.util;

import android.content.Context;
import android.provider.Settings;

import java.util.UUID;

public class DeviceIdProvider {
	private Context context;

	public DeviceIdProvider(Context context) {
		this.context = context;
	}
	
	public String getDeviceId() {
		String device_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		UUID uuid = null;
		
		try {
			uuid = IdGenerator.toUuid(device_id);
		} catch (Exception e) {
			uuid = UUID.randomUUID();
		}
		
		return uuid.toString();
	}
}
