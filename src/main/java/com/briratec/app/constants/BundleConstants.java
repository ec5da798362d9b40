/*
 * String keys for putting and reading values in Android Bundles passed between components. Keys
 * are case-sensitive, so writer and reader must use the same constant rather than a retyped
 * string.
 */
package com.briratec.app.constants;

public class BundleConstants {
	/**
	 * CHILD_USER and USER are distinct keys, so a bundle can carry a child user and the main user
	 * at once.
	 */
	public static final String CHILD_USER = "child_user";
	/**
	 * Has the same value "user" as AndroidConstants.USER and IntentConstants.USER, so data put
	 * under any of them lands under one key.
	 */
	public static final String USER = "user";
	public static final String PROGRESS = "progress";
	/**
	 * Unlike most keys here, this value is uppercase; reading it with a lowercase "layout" finds
	 * nothing.
	 */
	public static final String LAYOUT = "LAYOUT";
	public static final String CHARTS = "charts";
	public static final String CHART_TYPE = "chart_type";
	public static final String MYLAND = "myland";
	/**
	 * The values mix camelCase and snake_case styles, so the exact spelling of each constant
	 * matters when a key is read back.
	 */
	public static final String BRIRATEC_USER_ID = "briratecUserId";
	public static final String IS_ME = "isMe";
	public static final String APP_BUNDLE_ID = "appBundleId";
	public static final String PROB = "prob";
	public static final String HAS_DEVICE_INFO = "has_device_info";
	public static final String MANUFACTURER_ID = "manufacturerId";
	public static final String VENDOR_ID = "vendorId";
	public static final String APP_VERSION = "appVersion";
	public static final String MESSAGE_ENABLED_APP_JSON = "message_enabled_app_json";
	public static final String ALARMS_WRITTEN_TO_TRACKER = "alarms_written_to_tracker";
	public static final String INSTALLED_APP_LIST = "installedAppList";
	public static final String BATTERY_LEVEL = "battery_level";
	public static final String FORCED_UPDATE = "forced_update";
	public static final String BYTE_ARRAY = "byteArray";
	public static final String CONNECTION_STATUS = "connection_status";
	public static final String FROM_CHARTS = "from_charts";
	public static final String CHILD_EXISTS = "child_exists";
	public static final String REQUEST_PARAM = "requestParam";
	public static final String ACTIVITY_DATA = "activityData";
	public static final String GEMS = "gems";
	public static final String ACTIVITY_DATE = "activityDate";
	public static final String GOALS = "goals";
	public static final String START_DATE = "startDate";
	public static final String END_DATE = "endDate";
	public static final String NEW_DATA_TYPE = "new_data_type";
	public static final String GOAL = "goal";
	public static final String LAST_SYNC = "last_sync";
	public static final String DOWNLOAD_CHARTS = "download_charts";

	// messaging
	public static final String MESSAGE_INSTALL_UPDATE_TYPE = "message_install_update_type";
	/**
	 * Progress and status name travel beside the update type key declared just above.
	 */
	public static final String MESSAGE_INSTALL_UPDATE_PROGRESS = "message_install_update_progress";
	public static final String MESSAGE_STATUS_NAME = "message_status_name";

	/**
	 * The value is the generic word "value", so any other entry put under "value" in the same
	 * bundle would overwrite the heart rate reading.
	 */
	public static final String HEART_RATE_VALUE = "value";
	public static final String HEART_RATE_LAST_UPDATE = "lastupdate";
	public static final String SLEEP_TOTAL_MINUTES = "sleep_total_minutes";
	public static final String SLEEP_TYPE_MINUTES = "sleep_type_minutes";
	public static final String HEART_RATE_AVERAGE = "heart_rate_average";
	public static final String OP_TYPE_ORDINAL = "ordinal";
	/**
	 * LAST and FIRST are plain words as values, so they must not be reused for other data in the
	 * same bundle.
	 */
	public static final String LAST = "last";
	public static final String FIRST = "first";
	public static final String CHAT_THREAD = "chat_thread";
	public static final String HEIGHT = "height";
	public static final String WEIGHT = "weight";
	public static final String STRIDE = "stride";
	public static final String STRIDE_TYPE = "strideType";
	
	// Journal fragment
	public static final String ADD_JOURNAL_FRAGMENT_TITLE = "add_journal_fragment_title";
	public static final String ADD_JOURNAL_TYPE = "add_journal_type";
	public static final String JOURNAL_TYPE_LIST = "journal_type_list";
	
	public static final String TILE_GOAL_STEPS = "tile_goal_steps";
	public static final String TILE_GOAL_STAIRS = "tile_goal_stairs";
	public static final String TILE_GOAL_TIME = "tile_goal_time";
	public static final String TILE_GOAL_SLEEP = "tile_goal_sleep";
	public static final String TILE_GOAL_DISTANCE = "tile_goal_distance";
	public static final String TILE_GOAL_CALORIES = "tile_goal_calories";

	/**
	 * These four values equal their lowercase names, unlike the descriptive keys elsewhere in this
	 * class.
	 */
	public static final String SERIALIZABLE = "serializable";
	public static final String STRING = "string";
	public static final String INTEGER = "integer";
	public static final String BOOLEAN = "boolean";
	public static final String CONNECTED = "connected";

	/**
	 * Bundle key for a result code value; it is separate from any code passed directly through
	 * Activity result methods.
	 */
	public static final String RESULT_CODE = "result_code";

}
