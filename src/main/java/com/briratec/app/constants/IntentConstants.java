/*
 * Intent action names, extra keys and a broadcast permission string that app components use to
 * signal one another.
 */
package com.briratec.app.constants;

public class IntentConstants {
	/**
	 * LOGGED_OUT_RECEIVER and LOGOUT have different values, so a receiver registered for one never
	 * sees intents sent with the other.
	 */
	public static final String LOGGED_OUT_RECEIVER = "loggedout";
	public static final String FROM_LOGIN = "from_login";
	public static final String LOGOUT = "logout";
	/**
	 * Has the same "user" value as the bundle and Android constants of that name.
	 */
	public static final String USER = "user";
	
	/**
	 * These three values carry an uppercase app prefix, unlike the short lowercase extra keys
	 * around them.
	 */
	public static final String BUNDLE_EXTRA = "BRIRATEC_BUNDLE_EXTRA";
	public static final String ACTION_NOTIFICATION = "BRIRATEC_NOTIFICATION_LISTENER_SERVICE";
	public static final String PUSH_NOTIFICATION = "BRIRATEC_PUSH_NOTIFICATION";
	public static final String FCM_PUSH_TOKEN_CHANGED_RECEIVER = "fcmPushTokenChanged";
	public static final String NOTIFICATION = "notification";
	public static final String FCM_MESSAGE = "fcmMessage";
	public static final String RECEIVED_NOTIFICATION_IN_BACKGROUND = "RECEIVED_NOTIFICATION_IN_BACKGROUND";
	public static final String PACKAGE_ID = "packageId";
	public static final String APP_AUTH_REQUEST = "appAuthRequest";
	public static final String FROM_AGREEMENTS_REGISTRATION = "fromAgreementsRegistration";
	/** Signature permission that the app's own notification and push broadcasts are sent and received under. */
	public static final String APP_BROADCAST_PERMISSION = "com.briratec.app.android.permission.APP_BROADCAST";
}
