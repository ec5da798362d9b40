/*
 * Labels for diagnostic fields: each constant carries a fixed display string, set by its private
 * constructor and returned by getValue.
 */
package com.briratec.app.constants;

public enum MobihelpConstants {
	USER_ID("User ID"),
	DEVICE_PAIRED("Device Paired"),
	DEVICE_TYPE("Device Type"),
	DEVICE_ID("Device ID"),
	BATTERY_LEVEL("Device Battery Level"),
	FIRMWARE_VERSION("Device Firmware Version"),
	SYSTEM_VERSION("System Version"),
	PHONE_MODEL("Phone Model");

	private final String value;

	private MobihelpConstants(String value) {
		this.value = value;
	}

	/**
	 * Returns the label rather than name(), so DEVICE_PAIRED gives "Device Paired".
	 */
	public String getValue() { return value; }
}
