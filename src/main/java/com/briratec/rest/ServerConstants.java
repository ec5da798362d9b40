/*
 * Gathers the names the REST code shares, so one spelling is used wherever a value is read or
 * written: HTTP header names, key strings, status and code strings, a URL format, file names, unit
 * codes and data-version strings. SharedInfo, for example, uses USER as the name of its
 * preferences file and TILES_CONFIGURATION and FEATURES as keys in it. There is no state beyond
 * these constants and no order of calls. Several different names hold the same string, so keys
 * that are meant to differ can still collide in one map or JSON object. Each public static final
 * String set from a literal is a compile-time constant and is inlined into the classes that use
 * it, so changing one here needs those classes recompiled too.
 */
package com.briratec.rest;

/**
 * Holds only static constants and no instance members, so there is never a reason to create an
 * instance even though the implicit constructor allows it.
 */
public class ServerConstants {
    //http headers
    public static final String ACCEPT = "accept";
    /**
     * HTTP header names are case-insensitive, so "accept" in lowercase and "Accept-Language" in
     * mixed case both match on the wire. Any lookup that is case-sensitive, such as a plain Java
     * map, treats them as exact strings.
     */
    public static final String ACCEPT_LANGUAGE = "Accept-Language";
    /**
     * These two are the standard conditional-request pair: a client sends back a response's ETag
     * value in If-None-Match, and the server may answer 304 Not Modified if nothing changed.
     */
    public static final String IF_NONE_MATCH = "If-None-Match";
    public static final String ETAG = "ETag";

    /**
     * This is an uppercase code string, so checks against it with equals are case-sensitive and
     * "already_has_active_pebble" would not match.
     */
    public static final String ALREADY_HAS_ACTIVE_PEBBLE = "ALREADY_HAS_ACTIVE_PEBBLE";

    /**
     * Same string as EARNINGS_ATTRIBUTES, so both names refer to one key.
     */
    public static final String ATTRIBUTES = "attributes";
    public static final String AUTH_VERSION = "authVersion";
    public static final String MANUFACTURER = "manufacturer";
    public static final String MESSAGE = "message";
    public static final String MESSAGE_ID = "message_id";
    public static final String MILESTONES = "milestones";
    public static final String NAME = "name";
    public static final String NEXT = "next";
    /**
     * These two are ints, unlike the string keys around them; only the values 0 and 1 have names
     * here.
     */
    public static final int METRIC = 0;
    public static final int IMPERIAL = 1;
    public static final String POSTS = "posts";
    public static final String PREV = "prev";
    public static final String REJECT = "reject";
    public static final String SESSION = "session";
    public static final String START = "start";
    public static final String START_TIME = "startTime";
    public static final String STATE = "state";
    public static final String TEXT = "text";
    public static final String TIMESTAMP = "timestamp";
    public static final String TOKEN = "token";
    public static final String TYPE = "type";
    public static final String VALUE = "value";
    /**
     * Constants without an access modifier are visible only inside com.briratec.rest; classes in
     * other packages cannot refer to them.
     */
    static final String ERRORS = "errors";
    public static final String VERSION = "version";
    public static final String EXPIRES = "expires";
    public static final String USER = "user";
    public static final String USER_ID = "userId";
    public static final String USER_STATE = "userState";
    public static final String CREATED = "created";
    public static final String META = "meta";
    public static final String ID = "id";
    public static final String LAST_APP_VERSIONS = "last-app-versions";
    public static final String LAST_FIRMWARE_VERSIONS = "last-firmware-versions";
    public static final String CURRENT_APP_VERSIONS = "current-app-versions";
    public static final String CURRENT_FIRMWARE_VERSIONS = "current-firmware-versions";
    public static final String DEVICE_TYPE = "device_type";
    public static final String DEVICE_SERIAL = "device_serial";
    public static final String FIRMWARE_VERSION = "firmwareVersion";
    static final String DATA_TYPE = "data_type";
    public static final String ACCUMULATED = "accumulated";
    public static final String DAILY = "daily";
    public static final String DATE = "date";
    public static final String RANGE = "range";
    /**
     * Same value as MSG_VENDOR_ID, "vendor_id"; changing one does not change the other.
     */
    public static final String VENDOR_ID = "vendor_id";
    public static final String WALKING = "walking";
    public static final String RUNNING = "running";
    public static final String TIME_COUNT = "time_count";
    public static final String ENERGY_EARNED = "energyEarned";
    /**
     * GOAL_DISTANCE holds the same "distance", so a goal value and a measured distance put in one
     * object under these names would overwrite each other.
     */
    public static final String DISTANCE = "distance";
    public static final String ACTIVITY = "activity";
    public static final String LAST_FETCHED = "last-fetched";

    public static final String PEBBLE = "pebble";
    public static final String PERIPHERAL_ADDRESS = "peripheralAddress";
    static final String MAC_ADDRESS = "macAddress";
    public static final String TRIGGERS = "triggers";
    /**
     * The Java names carry an RSSI_ prefix but the key strings do not; the wire keys are
     * "threshold", "delta" and "sustained_ms".
     */
    public static final String RSSI_THRESHOLD = "threshold";
    public static final String RSSI_DELTA = "delta";
    public static final String RSSI_SUSTAINED_MS = "sustained_ms";

    /**
     * Three spellings of a birth date key exist: "birthDate" here, "birthDay" in PROFILE_BIRTHDAY
     * and "birthday" in BIRTHDAY. They are distinct strings, so the right one must be used for
     * each place.
     */
    public static final String BIRTHDATE = "birthDate";
    public static final String GENDER = "gender";
    public static final String WEIGHT = "weight";
    public static final String HEIGHT = "height";


    public static final String DELINK = "delink";

    public static final String STATUS = "status";
    public static final String VALID = "valid";

    public static final String REGION = "region";
    public static final String LOCALE = "locale";

    /**
     * Same string as CALORIES, and GOAL_STEPS below equals STEPS, so goal keys and measurement
     * keys share spelling.
     */
    public static final String GOAL_CALORIES = "calories";
    public static final String GOAL_DISTANCE = "distance";
    public static final String GOAL_STEPS = "steps";
    public static final String GOAL_STAIRS = "stairs";
    public static final String GOAL_TIME = "activityTime";
    public static final String MINUTES = "minutes";
    public static final String TOTAL_MINUTES = "totalMinutes";
    public static final String TYPE_MINUTES = "typeMinutes";

    public static final String PURCHASED_TIME = "purchased_time";

    public static final String TOTAL_MOTIONS = "totalMotions";
    public static final String PERSONAL_BEST_STEPS = "personalBestSteps";
    public static final String PERSONAL_BEST_STAIRS = "personalBestStairs";
    public static final String PERSONAL_BEST_ACTIVITY_SECONDS = "personalBestActivitySeconds";
    public static final String AVERAGE_STEPS = "averageSteps";
    public static final String AVERAGE_STAIRS = "averageStairs";
    public static final String AVERAGE_ACTIVITY_SECONDS = "averageActivitySeconds";
    public static final String NUM_AVG_DAYS = "numAvgDays";
    public static final String TOTAL_MOTIONS_FOR_AVERAGE = "totalMotionsForAverage";
    public static final String BEST_INDIVIDUAL_MOTIONS = "bestIndividualMotions";
    public static final String BEST_INDIVIDUAL_WEEKLY_MOTIONS = "bestIndividualWeeklyMotions";
    public static final String BEST_WEEKLY_MOTIONS = "bestWeeklyMotions";
    public static final String BEST_MOTIONS = "bestMotions";
    public static final String DAILY_MOTIONS = "dailyMotions";
    public static final String WEEKLY_MOTIONS = "weeklyMotions";

    public static final String TOKEN_EXPIRES = "tokenExpires";
    public static final String PUSH_TOKEN = "pushToken";
    public static final String USER_ACCESS_TOKEN = "userAccessToken";

    public static final String ENCRYPTED_TOKEN = "encryptedToken";

    /**
     * These token codes are strings, not ints, so they match only string comparisons such as
     * equals("1600"), not a numeric code of 1600.
     */
    public static final String INVALID_TOKEN = "1600";
    public static final String EXPIRED_TOKEN = "1500";

    static final String DETAIL = "detail";

    static final String USERNAME_KEY = "username";
    static final String PASSWORD_KEY = "password";
    public static final String LOGIN = "login";

    /**
     * Package-private and uppercase; an account creation method read as "facebook" or "email"
     * would not equal these values.
     */
    static final String FACEBOOK_REGISTRATION = "FACEBOOK";
    static final String EMAIL_REGISTRATION = "EMAIL";
    public static final String FACEBOOK_ID = "facebookId";

    static final String INTERVAL = "interval";
    static final String DATA_POINTS = "dataPoints";
    public static final String VENDOR_SERIAL = "vendor_serial";
    public static final String DEVICES = "devices";
    public static final String SERIALS = "serials";
    public static final String BRANDS = "brands";
    public static final String APPS = "apps";
    public static final String WEATHER_UNDERGROUND_API_KEY = "YOUR_WEATHER_UNDERGROUND_API_KEY";
    /**
     * Takes three format arguments in order: the key for %s, then latitude and longitude for the
     * two %.6f slots. For example 37.5 and -122.25 become "37.500000,-122.250000". The %.6f slots
     * need a floating-point argument, and String.format throws IllegalFormatConversionException
     * for an int. Without an explicit Locale, String.format uses the default locale for the
     * decimal separator.
     */
    public static final String WEATHER_UNDERGROUND_SERVER_FORMAT = "http://api.wunderground.com/api/%s/forecast/q/%.6f,%.6f.json";
    public static final String ENABLED_APPS = "enabled_apps";
    public static final String LINKS = "links";
    public static final String PACKAGE_NAME = "package_name";
    static final String ACCOUNT_CREATION_METHOD = "accountCreationMethod";

    public static final String DATA_VERSION = "dataVersion";
    public static final String CURRENT_FONTS_VERSION = "current_fonts_version";
    public static final String CURRENT_MCU_VERSION = "current_mcu_version";
    public static final String FCM_PUSH_TOKEN = "fcm_push_token";
    public static final String SENDER_STEPS = "sender_steps";

    public static final String SHOW_BANNER = "show_banner";
    public static final String BANNER = "banner";

    public static final String FILE_TYPE = "fileType";
    public static final String FILENAME = "filename";
    public static final String FILE_VERSION = "fileVersion";
    public static final String DEVICE = "device";
    public static final String LOGS = "logs";

    public static final String AWAKE = "awake";
    public static final String AWAKENINGS = "awakenings";
    public static final String LIGHT = "light";
    public static final String DEEP = "deep";
    public static final String FULL_DAY = "fullDay";

    public static final String ACTIVITY_DATA = "activityData";
    public static final String MINUTE_ACTIVITY_DATA = "minuteActivityData";
    /**
     * These ints stay private; callers see them only through the string forms below.
     */
    private static final int ACTIVITY_DATA_CURRENT_VERSION = 33554436;
    private static final int MILESTONE_DATA_CURRENT_VERSION = 33554432;
    /**
     * String.valueOf runs when the class is initialized, so ACTIVITY_DATA_VERSION is "33554436"
     * and MILESTONE_DATA_VERSION is "33554432". Because they come from a method call, these two
     * are not compile-time constants and are read from this class at run time rather than inlined.
     */
    public static final String ACTIVITY_DATA_VERSION = String.valueOf(ACTIVITY_DATA_CURRENT_VERSION);
    public static final String MILESTONE_DATA_VERSION = String.valueOf(MILESTONE_DATA_CURRENT_VERSION);

    public static final String VENDOR = "vendor";

    public static final String FIT_START_DATE = "start_date";

    public static final String FILE_NAME_WEBCHARTS = "webchart";
    /**
     * The value already includes the leading dot, so FILE_NAME_WEBCHARTS + FILE_NAME_HTML gives
     * "webchart.html" with no separator added.
     */
    public static final String FILE_NAME_HTML = ".html";
    public static final String ENTITLED = "entitled";
    public static final String DISENTITLED = "disentitled";
    public static final String END = "end";

    public static final String DISENTITLEMENT = "disentitlement";

    /**
     * The three disentitlement states are distinct lowercase strings, so any other spelling or
     * case matches none of them.
     */
    public static final String DISENTITLEMENT_STATE_ACKNOWLEDGED = "acknowledged";
    public static final String DISENTITLEMENT_STATE_UNACKNOWLEDGED = "unacknowledged";
    public static final String DISENTITLEMENT_STATE_REENTITLED = "reentitled";

    public static final String DISENTITLED_REQUEST = "disentitlementRequest";
    public static final String DISENTITLEMENT_TRANSACTION_ID = "transactionId";

    public static final String RUN_COUNT = "runCount";
    public static final String WALK_COUNT = "walkCount";
    public static final String ORDER_ID = "order_id";
    public static final String PRODUCT_ID = "product_id";
    public static final String CHEER = "cheer";
    public static final String REQUEST_BODY = "requestBody";
    public static final String REQUEST_TYPE = "requestType";
    public static final String REQUEST_ID = "requestId";

    public static final String RESULT = "result";
    public static final String REQUEST_CONTENT_TYPE = "request_content_type";
    public static final String REQUEST_BYTE_ARRAY = "request_byte_array";
    public static final String RESPONSE_STRING = "response_string";
    public static final String RESPONSE_BYTE_ARRAY = "response_byte_array";
    public static final String ACTION = "action";

    static final String APP_BUNDLE_ID = "appBundleId";
    public static final String RECEIPT_SIGNATURE = "receipt_signature";

    public static final String SLEEP_QUALITY = "sleep_quality";

    public static final String MAX_NUMBER_OF_ALARMS = "MaxNumberOfAlarms";
    public static final String NUM_SNOOZE_CYCLES = "NumberOfSnoozeCycles";
    public static final String NUM_VIBRATIONS_DURING_TRIGGER = "NumberOfVibrationsDuringTrigger";
    public static final String VIBRATION_DURATION_SECONDS = "VibrationDurationInSeconds";
    public static final String VIBRATING_ALARM_GLOBAL_SETTINGS = "vibrating_alarm_global_settings";

    public static final String GEMS = "gems";

    public static final String STATS = "stats";
    /**
     * Snake-case history keys; the chart keys CONTINUOUS_HEART_RATE_CHART and
     * RESTING_HEART_RATE_CHART use hyphens instead ("continuous-heart-rate",
     * "resting-heart-rate").
     */
    public static final String CONTINUOUS_HEART_RATE_HISTORY = "heartrate";
    public static final String RESTING_HEART_RATE_HISTORY = "resting_heartrate";
    public static final String DEVICE_INFO_DEV_ID_20B = "dev-id-20B";
    public static final String DEVICE_INFO_DEV_ID_16B = "deviceId16Bytes";
    public static final String DEVICE_INFO_MFR_ID = "manufacturerId";
    public static final String DEVICE_INFO_VENDOR_ID = "vendorId";
    public static final String DEVICE_INFO_FILE_FREE = "fileFree";
    public static final String DEVICE_INFO_SPACE_FREE = "spaceFree";
    public static final String DEVICE_INFO_FONT_VER = "fontVersion";
    public static final String DEVICE_INFO_RESET_COUNT = "resetCount";
    public static final String DEVICE_INFO_API_VER = "apiVersion";
    public static final String DEVICE_INFO_RADIO_SW_VER = "radioSoftwareVersion";
    public static final String DEVICE_INFO_RADIO_HW_VER = "radioHardwareVersion";
    public static final String DEVICE_INFO_MCU_SW_VER = "mcuSoftwareVersion";
    public static final String DEVICE_INFO_MCU_HW_VER = "mcuHardwareVersion";
    /**
     * The key contains a space, "battery level", and differs from MSG_BATTERY_LEVEL,
     * "batteryLevel".
     */
    public static final String DEVICE_INFO_BATTERY_LEVEL = "battery level";
    public static final String DEVICE_INFO_MCU_HW_INFO = "mcuHardwareInfo";
    public static final String DEVICE_INFO_SCREEN_ON_COUNT = "screenOnCount";
    public static final String DEVICE_INFO_TIMEZONE = "timezone";

    /**
     * Several MSG_ keys repeat strings defined elsewhere: MSG_USER_ID equals URL_PARAM_USER_ID,
     * MSG_FILE_FILENAME equals FILENAME, and MSG_FILE_TIMEZONE equals DEVICE_INFO_TIMEZONE.
     */
    public static final String MSG_FIRMWARE_VERSION = "firmware_version";
    public static final String MSG_VENDOR_ID = "vendor_id";
    public static final String MSG_MANUFACTURER_ID = "manufacturer_id";
    public static final String MSG_USER_ID = "user_id";
    public static final String MSG_DEVICE_ID = "device_id";
    public static final String MSG_APP_VERSION = "app_version";
    public static final String MSG_APP_ID = "app_id";
    public static final String MSG_EXTRAS = "extras";
    public static final String MSG_FILES = "files";
    public static final String MSG_FILE_PRE_AUTH = "pre_auth";
    public static final String MSG_FILE_EXPECTED_CRC = "expected_CRC";
    public static final String MSG_FILE_FILE_CONTENTS = "file_contents_64";
    public static final String MSG_FILE_FILENAME = "filename";
    public static final String MSG_FILE_TIMEZONE = "timezone";
    public static final String MSG_FILE_TRIAL_NUMBER = "trial_number";
    public static final String MSG_FILE_DOWNLOADED_CRC = "downloaded_CRC";
    public static final String MSG_BATTERY_LEVEL = "batteryLevel";

    public static final String ACTIVITY_SECONDS = "activitySeconds";
    /**
     * Differs from ACTIVITY_SECONDS only in case and underscore ("activity_seconds" vs
     * "activitySeconds"), so each must be used where its exact form is expected.
     */
    public static final String TIMESERIES_ACTIVITY_SECONDS = "activity_seconds";
    public static final String STAIR_COUNT = "stairCount";

    static final String PROFILE_BIRTHDAY = "birthDay";

    public static final String EARNINGS_VALUE = "earnings";
    public static final String EARNINGS_ATTRIBUTES = "attributes";
    /**
     * "data" is also the value of DATA and MEDIAN_HEART_RATE, so all three names share one key.
     */
    public static final String EARNINGS_DATA = "data";
    public static final String CURRENCY = "currency";
    public static final String AFFIRMATIONS_SETTING = "affirmationsOn";

    public static final String TOTAL_STEPS = "totalSteps";

    public static final String ACTIVITY_DATE = "activityDate";
    public static final String CALORIES = "calories";
    public static final String BUNDLE = "bundle";
    public static final String ENERGY_CREATED = "energyCreated";
    public static final String SENDER = "sender";
    public static final String ENERGY_CONSUMED = "energyConsumed";

    public static final String TIME_ZONE_OFFSET = "timeZoneOffset";

    public static final String PROFILE_PICTURE_URL = "profile_picture_url";

    public static final String TOTAL_ACCUMULATED = "totalAccumulated";

    public static final String FRIEND_STATUS_PENDING = "PENDING";
    public static final String FRIEND_STATUS_ALREADY_FRIENDS = "ALREADY_FRIENDS";
    public static final String FRIENDS = "friends";
    public static final String SEARCH_TERM = "search_term";

    public static final String BABY = "baby";
    public static final String TOTALS = "totals";
    public static final String USERS = "users";

    public static final String EMAIL = "email";
    public static final String EMAILS = "emails";

    public static final String DAY = "day";

    public static final String SOURCE = "source";

    public static final String FEATURES = "features";
    public static final String TILES_CONFIGURATION = "tiles_configuration";
    public static final String GOALS = "goals";
    public static final String GOALS_V2 = "goalsv2";

    public static final String EMOTIONAL_WELLBEING = "emotional-wellbeing";
    public static final String ANXIETY = "anxiety";
    public static final String FATIGUE = "fatigue";
    /**
     * Hyphenated here; the goal forms GOAL_MORNING_STIFFNESS and GOAL_GLOBAL_ASSESSMENT_OF_RA use
     * underscores, so they are different strings.
     */
    public static final String MORNING_STIFFNESS = "morning-stiffness";
    public static final String PAIN = "pain";
    public static final String GLOBAL_ASSESSMENT_OF_RA = "rheumatoid-arthritis";
    public static final String SLEEP = "sleep";

    /**
     * GOAL_ANXIETY, GOAL_FATIGUE and GOAL_PAIN hold exactly the same strings as ANXIETY, FATIGUE
     * and PAIN above.
     */
    public static final String GOAL_ANXIETY = "anxiety";
    public static final String GOAL_FATIGUE = "fatigue";
    public static final String GOAL_MORNING_STIFFNESS = "morning_stiffness";
    public static final String GOAL_PAIN = "pain";
    public static final String GOAL_GLOBAL_ASSESSMENT_OF_RA = "rheumatoid_arthritis";
    public static final String GOAL_SLEEP_QUALITY = "sleep_quality";
    /**
     * "sleep_time" here and "sleepTime" in GOAL_SLEEP are different keys despite the similar
     * names.
     */
    public static final String GOAL_SLEEP_TIME = "sleep_time";
    public static final String GOAL_SLEEP = "sleepTime";

    public static final String GOAL_DIET = "diet";
    public static final String GOAL_EXERCISE = "exercise";
    public static final String GOAL_MEDICATION = "medication";
    public static final String GOAL_HYDRATION = "hydration";
    public static final String GOAL_MEDITATION = "meditation";
    public static final String GOAL_BLOOD_SUGAR = "checkBloodSugar";
    public static final String GOAL_AVOID_SUGAR = "sugarAvoidance";
    public static final String GOAL_CHORES = "chores";
    public static final String GOAL_GLUTEN = "glutenAvoidance";
    public static final String GOAL_PETS = "walkPet";
    public static final String GOAL_GOAL_1 = "personalGoal1";
    public static final String GOAL_GOAL_2 = "personalGoal2";
    public static final String MOTION_STATE = "motionState";
    public static final String RUNNING_STRIDE_LENGTH = "runningStrideLength";
    public static final String TIME_COUNTER = "timeCounter";
    public static final String HEART_RATE_MODE = "heartrateMode";
    public static final String HEART_RATE_RANGES = "ranges";
    public static final String CONTINUOUS_HEART_RATE_CHART = "continuous-heart-rate";
    public static final String RESTING_HEART_RATE_CHART = "resting-heart-rate";
    /**
     * Same string as DATE.
     */
    public static final String HEART_RATE_DATE = "date";
    public static final String MEDIAN_HEART_RATE = "data";
    public static final String STEPS = "steps";
    public static final String STRIDE_LENGTH = "strideLength";

    public static final String SYNCED_TO_SERVER = "synced_to_server";
    /**
     * The key string is "synced_to_an", which does not follow the constant's name, so searching by
     * value finds uses that searching by name would miss.
     */
    public static final String SYNCED_TO_GAE = "synced_to_an";

    /**
     * Equals USER, the same "user" that SharedInfo uses as its preferences file name.
     */
    public static final String FIT_PARAMETERS_USER_URL_PARAM = "user";

    public static final String FW_SETTINGS = "firmwareSettings";
    public static final String CUMULATIVE = "cumulative";

    /**
     * This is a value, "v1", not a key; DATA_VERSION holds the key "dataVersion".
     */
    public static final String DATA_VERSION_NUMBER = "v1";
    public static final String CHAT_THREAD = "chat_thread";

    public static final String URL_PARAM_USER_ID = "user_id";

    public static final String WEBCHARTS_ETAG_TYPE = "webcharts";

    /**
     * Same string as WEIGHT.
     */
    public static final String GOAL_WEIGHT = "weight";

    public static final String SOURCES = "sources";

    public static final String MESSAGE_BOARD = "messageBoard";
    public static final String UNITS = "units";

    /**
     * The file name already includes its ".json" extension.
     */
    public static final String MYLAND_SAVE_FILENAME = "mylandsave.json";

    public static final String FIT_FAQ = "faq";
    public static final String FIT_DASHBOARD = "dashboard";

    static final String TITLE = "title";
    public static final String ENERGY = "energy";
    public static final String SPENT = "spent";

    public static final String LAST_NAME = "lastName";
    public static final String SELF = "self";
    public static final String YOU = "you";

    public static final String BRIRATEC_USER_ID = "briratecUserId";

    public static final String MESSAGES = "messages";
    public static final String UNREAD = "unread";
    /**
     * "ETagType" is distinct from the HTTP header name in ETAG; WEBCHARTS_ETAG_TYPE, "webcharts",
     * is one value of this kind.
     */
    public static final String ETAG_TYPE = "ETagType";

    public static final String SLEEP_SESSION = "sleep_session";
    public static final String TRANSITIONS = "transitions";
    public static final String TOTAL_SPENT = "totalSpent";

    //leaderboard constants:
    public static final String LEADER_BOARD = "leaderBoard";

    public static final String CREATE = "create";
    public static final String DATA = "data";

    public static final String FIRST_NAME = "firstName";
    public static final String BIRTHDAY = "birthday";
    public static final String USER_IDS = "userIds";
    public static final String TO_BRIRATEC_USER_ID = "toBriratecUserId";
    public static final String FROM_BRIRATEC_USER_ID = "fromBriratecUserId";
    public static final String PEBBLE_ID = "pebbleId";
    public static final String USER_INFO = "userInfo";

    public static final String SERVICE_URL = "serviceUrl";
    /**
     * "txnId" differs from DISENTITLEMENT_TRANSACTION_ID, "transactionId", so the two transaction
     * keys cannot be swapped.
     */
    public static final String TRANSACTION_ID = "txnId";
    public static final String RECEIPT_BASE_64 = "receipt_base64";
    public static final String RECEIPT_TOKEN = "receipt_token";
    public static final String RECEIPTS = "receipts";

    public static final String RELATIONSHIPS = "relationships";

    public static final String CURRENT_CYPRESS_VERSION = "current_cypress_version";
}
