/*
 * Sends Google Analytics event and screen-view hits through the application's shared tracker, and
 * holds the category, action and label strings that callers pass to it.
 */
package com.briratec.app.util;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.briratec.app.android.BriratecApplication;

/**
 * Each hit is dropped silently when BriratecApplication.getTracker() returns null.
 */
public class GoogleAnalyticsUtil {

	public static String GOALS = "goals";
	public static String REMINDERS = "reminders";
	public static String LOGS = "logs";
	public static String HOMESCREEN_TILE = "homescreen - tile";
	public static String MANUAL_SYNC = "manual_sync";
	public static String SAVE = "save";
	public static String SELECT = "select";
	public static String SELECT_FROM_GOALS = "select from goals";
	public static String SELECT_FROM_ALARMS_AND_REMINDERS = "select from alarms and reminders";
	public static String SELECT_FROM_JOURNAL = "select from journal";
	public static String ERROR = "error";
	public static String TAP = "tap";
	public static String PULL_DOWN = "pull_down";
	public static String STATE_CLOSE = "State (Close)";
	public static String SET_FREQUENCY = "set frequency";
	public static String SET_TIMES_PER_DAY = "set times per day";
	public static String JOURNAL = "journal";
	public static String ACTIVITY = "activity";
	public static String TITLE = "title";
	public static String DAY = "day";
	public static String TIME = "time";
	public static String DATE = "date";
	public static String VALUE = "value";
	public static String MAX_ALARMS = "max-alarms";
	public static String FLOATING_ACTION_BUTTON =  "floating action button";
	public static String TILE = "tile";
	public static String CALENDAR = "calendar";
	public static String RESULT = "result";
	/**
	 * A format pattern whose %s the caller fills in, e.g. String.format(TILE_POSITION, "Sleep")
	 * gives "Sleep Tile - Position".
	 */
	public static String TILE_POSITION = "%s Tile - Position";
	public static String PDF_EXPORT = "PDF Export";
	public static String GENERATE = "generate";
	public static String VIEW = "view";
	public static String SHARE = "share";
	public static String MAIN_MENU_CLOSE = "Main Menu - close";
	public static String MAIN_MENU_OPEN = "Main Menu - open";

	/**
	 * Builds one event from the category, action and label, with no value attached.
	 */
	public static void createGaLog(final String category, final String action, final String label) {
		Tracker t = BriratecApplication.getTracker();
		if (t != null) {
			t.send(new HitBuilders.EventBuilder()
									.setCategory(category)
									.setAction(action)
									.setLabel(label)
									.build());
		}
	}
	
	/**
	 * Same as the three-argument form, but also attaches the given numeric value to the event.
	 */
	public static void createGaLog(final String category, final String action, final String label, long value) {
		Tracker t = BriratecApplication.getTracker();
		if (t != null) {
			t.send(new HitBuilders.EventBuilder()
									.setCategory(category)
									.setAction(action)
									.setLabel(label)
									.setValue(value)
									.build());
		}
	}

	/**
	 * Sets the screen name on the shared tracker before sending, so it stays on that tracker for
	 * later hits until another screen name replaces it.
	 */
	public static void createGaScreenHitLog(String appScreenClassName) {
		Tracker t = BriratecApplication.getTracker();
		if (t != null) {
			t.setScreenName(appScreenClassName);
			t.send(new HitBuilders.ScreenViewBuilder().build());
		}
	}

}
