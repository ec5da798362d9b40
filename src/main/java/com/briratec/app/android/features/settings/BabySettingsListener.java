/*
 * Callback receiving a baby settings push's result code and push method.
 */
package com.briratec.app.android.features.settings;

public interface BabySettingsListener {
	void onBabySettingsPushed(int resultCode, String pushMethod);
}
