/*
 * Holds app-wide constants: limits for validating user profile fields, regular expressions for
 * email checks, preference and bundle key strings, weather alert timing and toggle state codes. A
 * helper builds the storage key for a linked app's access token from its tag.
 */
package com.briratec.app.constants;

import com.briratec.app.util.AppLinkUtil;

public class AndroidConstants {
	public static final String PAIRING_IGNORE_DELTA = "IGNORE_DELTA";
	public static final String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@([A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,}))$";
	/**
	 * The character classes are uppercase only, so lowercase addresses match only with a
	 * case-insensitive flag. Group 1 captures the domain, and the last label is limited to two to
	 * six letters.
	 */
	public static final String EMAIL_DOMAIN_PATTERN = "[A-Z0-9._%+-]+@([A-Z0-9.-]+\\.[A-Z]{2,6})";

	public static final String NOTIFICATION_SETTINGS = "notification_settings";
	public static final int FOREGROUND_SERVICE_NOTIFICATION_ID = 1;
	
	public static final String SECRET = "YOUR_SECRET_HERE";
	public static final int MIN_USER_PASSWORD_LENGTH = 6;
	/**
	 * Imperial height bounds are split into separate feet and inch limits, checked alongside the
	 * centimetre range below.
	 */
	public static final int MIN_USER_FEET = 1;
	public static final int MIN_USER_INCHES = 0;
	public static final int MAX_USER_FEET = 9;
	public static final int MAX_USER_INCHES = 12;
	public static final int MIN_USER_HEIGHT_CM = 50;
	public static final int MAX_USER_HEIGHT_CM = 274;
	public static final int MAX_USER_AGE = 120;
	public static final int MIN_USER_WEIGHT_KG = 22;
	public static final int MAX_USER_WEIGHT_KG = 295;
	public static final int MAX_USER_NAME_LENGTH = 70;
	public static final int MAX_USER_EMAIL_LENGTH = 130;
	public static final int MIN_USER_EMAIL_LENGTH = 5;
	public static final int MAX_USER_PASSWORD_LENGTH = 40;
	public static final int MAX_USER_STRIDE_CM = 275;
	public static final double EPSILON = 1E-6;
	/**
	 * Computed in int arithmetic; 86,400,000 fits below Integer.MAX_VALUE, so the product is exact
	 * before it widens to long.
	 */
	public static final long DAY_IN_MILLIS = 24 * 60 * 60 * 1000;
	public static final double DEFAULT_LATITUDE = 37.489164;
	public static final double DEFAULT_LONGITUDE = -122.238417;
	public static final String LATITUDE = "latitude";
	public static final String LONGITUDE = "longitude";
	public static final String PAIRING_GET_RESULT = "pairing_get_result";
	public static final String BUNDLE_DEREGISTER_SUCCESS = "bundle_deregister_success";
	public static final String HEARTBEAT_FILENAME = "heartbeat.csv";
	public static final String USER = "user";
	public static final String FIT_EARNINGS_VALUE = "fit_earnings_value";
	public static final String MINUTES = "minutes";
	public static final String TYPE = "type";
	public static final int PERMISSIONS_RATIONALE_REQUIRED = 1;
	/**
	 * Gender is coded numerically here, with separate lowercase strings below for text forms.
	 */
	public static final int MALE = 2;
	public static final int FEMALE = 1;
	public static final String MALE_STRING = "male";
	public static final String FEMALE_STRING = "female";
	public static final String METRIC_SYSTEM = "metric";
	public static final String IMPERIAL_SYSTEM = "imperial";
	public static final int WEATHER_ALARM_REQUEST_CODE = 1000;
	public static final int WEATHER_SETTINGS_OFF = 0;
	public static final int WEATHER_SETTINGS_ON = 1;
	public static final int WEATHER_STEP_COUNT_THRESHOLD = 100;
	public static final int WEATHER_ALERT_EXPIRATION_HOUR = 4;
	public static final int WEATHER_ALERT_EXPIRATION_MINUTE = 59;
	public static final int WEATHER_STEP_COUNT_RESET_HOUR = 5;
	public static final int WEATHER_STEP_COUNT_RESET_MINUTE = 0;
	/**
	 * This is 31,556,926 seconds in milliseconds, about 365.24 days, so it is slightly longer than
	 * a 365-day calendar year.
	 */
	public static final long ONE_YEAR_MILLISECONDS = 31556926000L;
	public static final int DEVICE_INFO_POST_INTERVAL_MILLISECONDS = 14400000; // 4 hours
	public static final String LINKED = "linked";
	/**
	 * OFF and ON share the values 0 and 1 with the weather settings codes, and NEW adds a third
	 * state, 2.
	 */
	public static final int TOGGLE_STATE_OFF = 0;
	public static final int TOGGLE_STATE_ON = 1;
	public static final int TOGGLE_STATE_NEW = 2;

	/**
	 * Throws NullPointerException if msds is null. One linked-app tag maps to a fixed key, and any
	 * other tag is wrapped, so "abc" gives "briratecabcAccessToken".
	 */
	public static String getAccessTokenKey(String msds) {
		if (msds.equals(AppLinkUtil.LinkedApp.WALGREENS.getTag())) {
			return "briratec_wg_transaction_id";
		} else {
			return "briratec" + msds + "AccessToken";
		}
	}
}
