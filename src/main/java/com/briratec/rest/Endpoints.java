/*
 * Collects the string keys and endpoint names used when building REST requests, in three groups:
 * general parameter keys, GET endpoint names and POST endpoint names. Only static constants live
 * here, and the private constructor keeps the class from being instantiated outside itself.
 */
package com.briratec.rest;

public class Endpoints {

    /**
     * The private constructor blocks instances, since the class only groups constants.
     */
    private Endpoints() {}

    // general
    public static final String TYPE = "type";
    /**
     * Constants without public are visible only inside com.briratec.rest.
     */
    static final String DEVICE_ID = "device_id";
    /**
     * Unlike the other keys, this value is upper case, and string keys match only on exact case.
     */
    public static final String URL = "URL";
    static final String USER_ID = "user_id";
    /**
     * GaeApi sends this same "app_bundle_id" string through its own private constants rather than
     * through this field.
     */
    public static final String APP_PACKAGE = "app_bundle_id";
    public static final String APP_VERSION = "app_version";

    // gets
    public static final String GET_STATS = "get_stats";
    static final String GET_PROFILE = "get_profile";
    public static final String GET_ALARMS = "get_alarms";
    /**
     * Holds the same string as REST_V3_JOURNAL, so the two names are interchangeable as values,
     * and new code can use REST_V3_JOURNAL in place of this deprecated one.
     */
    @Deprecated
    public static final String GET_JOURNAL = "rest_v3_journal";
    public static final String GET_ENABLED_FEATURES = "get_enabled_features";
    public static final String GET_CHARTS = "get_charts";
    public static final String GET_SLEEP = "get_sleep";
    /**
     * Some endpoint strings use a rest_ prefix instead of get_, so the constant name does not
     * always show the string it sends.
     */
    public static final String SLEEP_V2 = "rest_v2_sleep";
    static final String GET_WEB_CHARTS = "get_webcharts";
    public static final String GET_MESSAGE_BOARD = "get_message_board";
    public static final String GET_LEADERBOARD = "get_leaderboard";
    public static final String GET_GEMS = "get_gems";
    public static final String GET_RESTING_HEART_RATE = "get_heart_rate";
    public static final String REST_GENERAL_NOTIFICATIONS = "rest_general_notifications";
    public static final String GET_SERIAL = "get_serial";
    /**
     * GaeApi uses PLIST for the obsolete-version query and PLIST_V2 for RSSI settings, and a
     * "type" parameter picks what each request asks for.
     */
    public static final String PLIST = "plist";
    public static final String PLIST_V2 = "plist_v2";
    public static final String GET_CONVERSATION = "get_conversation";
    static final String GET_ACCOUNT_INFO = "get_account_info";
    public static final String GET_DASHBOARD_FAQ_URLS = "get_dashboard_faq_urls";
    public static final String GET_FRIENDS = "get_friends";
    public static final String GET_FRIENDS_REQUEST = "get_friends_request";
    public static final String GET_FRIENDS_SEARCH = "get_friends_search";
    static final String GET_TIMESERIES = "get_timeseries";
    public static final String GET_DOWNLOAD_OTA = "get_download_OTA";
    public static final String GET_FIT_EARNINGS = "get_fit_earnings";
    public static final String GET_FIT_PARAMETERS = "get_fit_parameters";
    public static final String REST_V3_JOURNAL = "rest_v3_journal";



    // posts
    static final String POST_FACEBOOK_AUTH = "post_facebook_auth";
    static final String POST_LOGIN_AUTH = "post_login_auth";
    static final String POST_LOGOUT = "post_logout";
    static final String POST_MESSAGE_STATUS = "post_message_status";
    static final String POST_PROFILE = "post_profile";
    static final String POST_REGISTER = "post_register";
    static final String POST_USER_FW_SETTINGS = "post_user_fw_settings";
    public static final String POST_ALARMS = "post_alarms";
    public static final String POST_JOURNAL_EDIT = "post_journal_edit";
    /**
     * GaeApi keeps its own private copy of this same string for generic file uploads.
     */
    public static final String POST_GENERIC_FILE = "post_generic_file";
    public static final String POST_GEMS = "post_gems";
    public static final String POST_IAP = "post_IAP";
    public static final String POST_TILES_CONFIG = "post_tiles_config";
    public static final String POST_MESSAGE = "post_message";
    public static final String POST_MYLAND = "post_myland";
    public static final String POST_PROFILE_PICTURE = "post_profile_picture";
    public static final String POST_WEBVIEW_LOGIN_REGISTRATION = "post_webview_login_registration";
    public static final String POST_FRIENDS_REQUEST = "post_friends_request";
    public static final String POST_GOALS = "post_goals";
    public static final String POST_ACTIVITY_GAE = "post_activity_GAE";
    public static final String POST_CHANGE_PW = "post_change_pw";
    public static final String POST_DEREGISTRATION = "post_deregistration";
    public static final String POST_FRIENDS_ACTION = "post_friends_action";
    public static final String POST_UNFRIEND = "post_unfriend";

}
