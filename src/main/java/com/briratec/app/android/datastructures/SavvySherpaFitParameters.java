/*
 * Pairs each fit parameter constant with the snake_case key string returned by getParamKey. The
 * constants cover intensity, tenacity and frequency settings.
 */
package com.briratec.app.android.datastructures;

public enum SavvySherpaFitParameters {

	INTENSITY_IDLE_MINUTES("intensity_idle_minutes"),
	INTENSITY_THRESHOLD("intensity_threshold"),
	INTENSITY_GOAL("intensity_goal"),
	INTENSITY_MINUTES("intensity_minutes"),
	TENACITY_GOAL("tenacity_goal"),
	FREQUENCY_GOAL("frequency_goal"),
	FREQUENCY_INTERVAL_MINUTES("frequency_interval_minutes"),
	FREQUENCY_MINUTES("frequency_minutes"),
	FREQUENCY_SEGMENTS("frequency_segments"),
	;

	private final String paramKey;

	SavvySherpaFitParameters(String paramKey) {
		this.paramKey = paramKey;
	}

	public String getParamKey() {
		return paramKey;
	}
}
