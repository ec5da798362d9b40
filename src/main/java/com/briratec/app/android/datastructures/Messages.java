package com.briratec.app.android.datastructures;

/**
 * Message kinds passed between the app's services and UI. Inserting or reordering constants shifts
 * the ordinal() of every constant after the change.
 */
public enum Messages {

	WHAT_LOAD_MFP_AVAILABLE,
	WHAT_LOAD_RUNKEEPER_AVAILABLE,
	WHAT_LOAD_EVERYMOVE_AVAILABLE,
	WHAT_SEND_DEVICE_INFO,

	PEDOMETER_MSG_TYPE_ACTIVITY_DATA,
	PEDOMETER_MSG_TYPE_GOAL_EXPIRED,
	PEDOMETER_MSG_TYPE_GOAL_DATA,
	PEDOMETER_MSG_TYPE_ENERGY_UPDATE,
	PEDOMETER_MSG_TYPE_GEMS_UPDATE,

	PAIRING_START_SEARCH,
	PAIRING_SEARCH_RESULT,

	/**
	 * Section headers below name the sender and receiver for the constants after them. Constants
	 * before the first header carry no such note.
	 */
	PERIPHERAL_MSG_TYPE_DEVICE_STATE_UPDATED,
	PERIPHERAL_MSG_TYPE_DEREGISTERED,
	PERIPHERAL_MSG_TYPE_DEVICE_INFO_RECEIVED,
	PERIPHERAL_MSG_TYPE_AUTH_FAILED,
	PERIPHERAL_MSG_TYPE_CONNECTED,
	PERIPHERAL_MSG_TYPE_DISCONNECTED,
	PERIPHERAL_MSG_TYPE_CONNECTING,
	PERIPHERAL_MSG_TYPE_SCAN_STOPPED,
	PERIPHERAL_MSG_TYPE_SEARCHING,
	PERIPHERAL_MSG_TYPE_AUTH_COMPLETE,

	//===========================================================
	// Send from the background service to the pedometer service
	//===========================================================
	// Check the firmware file version
	CHECK_FIRMWARE_FILE,
	// Add a new goal
	PEDOMETER_MSG_TYPE_ADD_GOAL,
	// Remove a goal
	PEDOMETER_MSG_TYPE_REMOVE_GOAL,
	// Request goal and activity update
	PEDOMETER_MSG_TYPE_REQUEST_UPDATE,
	// Ask to set check for a new goal prob
	PEDOMETER_MSG_TYPE_SET_HEARTBEAT_POST_PROB,
	// send the ROLLOVER command to force a rollover
	PEDOMETER_MSG_TYPE_FORCE_ROLLOVER,
	// send the CHEAT command to force a cheat day
	PEDOMETER_MSG_TYPE_CHEAT,

	// set username
	PEDOMETER_MSG_TYPE_SET_NAME,
	// sets your weight
	PEDOMETER_MSG_TYPE_SET_WEIGHT,
	// sets your height
	PEDOMETER_MSG_TYPE_SET_HEIGHT,
	// sets your gender and age
	PEDOMETER_MSG_TYPE_SET_GENDER,
	PEDOEMTER_MSG_TYPE_SET_UNITS,

	//====================================
	// Send by peripheral or pedometer service to the ui
	//====================================
	// Someone wants to eat some energy
	PEDOMETER_MSG_TYPE_CONSUME_ENERGY,
	// Someone wants to know the current energy level
	PEDOMETER_MSG_TYPE_REQUEST_ENERGY_UPDATE,
	// Update the number of gems (probably deprecated)
	PEDOMETER_MSG_TYPE_UPDATE_GEMS,
	// Request that gems be updated
	PEDOMETER_MSG_TYPE_REQUEST_GEMS_UPDATE,

	// Set the stride length of the shoes
	PEDOMETER_MSG_TYPE_SET_STRIDE,

	// From UI to DL
	SET_FW_SETTINGS,

	// from DL to PDl
	PERIPHERAL_MSG_TYPE_STOP_SCAN,
	PERIPHERAL_MSG_TYPE_CONNECT_REGISTERED_DEVICE,
	PERIPHERAL_MSG_TYPE_REGISTER_DEVICE,
	PERIPHERAL_MSG_TYPE_OPERATION_STATUS,

	PLAY_MSG_TYPE_START_INTERACTIVE,

	// Ask the peripheral service to deregister the current peripheral
	PERIPHERAL_MSG_TYPE_DEREG,
	// From the Settings class to tell the BackgroundService to switch over to
	// a logged out state
	SETTINGS_MSG_LOGOUT,

	BACKGROUND_MSG_FINISH_LOGOUT,
	BACKGROUND_MSG_UNLINK_WALGREENS,

	//===============================================
	// Send from the ui service to the download service
	//===============================================
	// send a binary image to the Bluetooth device
	FIRMWARE_MSG_TYPE_INSTALL_UPDATE,


	//===============================================
	// Sent from the download service to the ui service
	//===============================================
	// send an update progress update
	BACKGROUND_MSG_TYPE_INSTALL_UPDATE,
	BACKGROUND_MSG_TYPE_INSTALL_UPDATE_PROGRESS,
	BACKGROUND_MSG_TYPE_INSTALL_UPDATE_FINISHED,
	BACKGROUND_MSG_TYPE_INSTALL_UPDATE_FOUND,
	BACKGROUND_MSG_TYPE_INSTALL_UPDATE_FAILED,

	//===============================================
	// Sent from the DeviceListener to SleepMode
	//===============================================
	SLEEP_MODE_MSG_START,
	SLEEP_MODE_MSG_END,

	// Send a new sleep state
	SLEEP_STATE,
	JOURNAL_STATE_CHANGED,

	//===============================================
	// Sent from PeripheralConnectionService to everyone
	//===============================================
	// Send a new heart rate
	HEART_RATE_UPDATE,

	//===============================================
	// Send from the default ui to the background service
	//===============================================
	// request a battery precent update
	BACKGROUND_REQUEST_BATTERY_PERCENT,
	BACKGROUND_BATTERY_PERCENT_RESULT,
	// show the low battery battery warn dialog
	BATTERY_SHOW_WARNING,

	// Turn on location service popup
	TURN_ON_LOCATION_SERVICES_PERMISSION,
	TURN_ON_LOCATION_SERVICES_POPUP,

	// Restart BT server
	BLUETOOTH_RESTART,
	// Bluetooth reset popup
	BLUETOOTH_RESET_POPUP,
	// User manually requested a bluetooth reset
	BLUETOOTH_RESET_USER_REQUEST,

	// Toggle whether weather is displayed on tracker image
	WEATHER_SETTINGS_TOGGLE_MSG,
	SEND_WEATHER,

	//===============================================
	// Sent from Settings to GooglePlayServices
	//===============================================
	// Get the user's GPS and Heartrate notification settings
	GET_GENERAL_NOTIFICATION_SETTINGS,
	POST_GENERAL_NOTIFICATION_SETTINGS,

	//===============================================
	// Sent from peripheral service and others for device features
	//===============================================
	// Get various information about the peripheral and its history
	DEVICE_INFO_REQUEST,
	DEVICE_INFO_RESULT,

	LAST_SYNC_TRACKER_BAR,

	DEVICE_STATUS_REQUEST,
	DEVICE_STATUS_RESPONSE,

	DEVICE_DOWNLOAD,
	DEVICE_DOWNLOAD_RESULT,

	CONNECTION_FAILURE,
	BRIRATEC_ERROR,

	PERSIST_GOALS,
	SAVE_GOALS,

	SYNC_ALARMS,

	UPDATE_FEATURE_COMPLETE,

	DATA_CHANGED,
	NEW_DATA,

	// Send when AutoTest setting has changed
	PEDOMETER_MSG_TYPE_TEST_RESET_ACC,

	FIT_EARNINGS_RECEIVED,

	PERMISSIONS_RATIONALE_REQUIRED,

	MSG_REGISTER_CLIENT,
	MSG_UNREGISTER_CLIENT,

	DOWNLOAD_CHARTS,
	FOREGROUND_SERVICE_TOGGLE,
	UPDATE_PREMIUM_JOURNALS,
	PERSIST_BABY_SETTINGS,
	PUSH_BABY_SETTINGS,
	BABY_SETTINGS_ERROR,

	PDF_READY,
}
