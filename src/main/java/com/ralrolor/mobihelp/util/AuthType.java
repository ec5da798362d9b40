package com.ralrolor.mobihelp.util;

/**
 * APP_AUTH sends the app id and secret; USER_AUTH sends the device's api key.
 */
public enum AuthType {
	APP_AUTH,
	USER_AUTH
}
