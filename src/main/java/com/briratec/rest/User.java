/*
 * Keeps one in-memory account object per service user id and drives that account's requests:
 * credential login, registration, Facebook login, historical data, profile and firmware-settings
 * updates, tracker removal, password change and logout. Each request becomes an IntentParams, is
 * turned into a GET or POST Intent by BriratecRestService and is started as a service. Results
 * come back through a ResultReceiver on a Handler. Login responses are parsed on an AsyncTask
 * worker, and FinishLoginTask then fetches the account creation date before it reports to the
 * UserLoginCallback. USER_MAP is shared static state: getInstance fills it, and readResolve writes
 * deserialized data into the cached instance.
 */
package com.briratec.rest;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Log;
import android.util.LongSparseArray;

import com.briratec.rest.data.ChildUser;
import com.briratec.rest.data.FwSettings;
import com.briratec.sdk.Peripheral;
import com.briratec.sdk.BriratecAlarm;
import com.briratec.sdk.BriratecBluetoothManager;
import com.briratec.sdk.BriratecDate;
import com.briratec.sdk.BriratecMilestoneGroup;
import com.briratec.sdk.BriratecUserProfile;
import com.briratec.sdk.data.HeartRateMode;

import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents a user that has been logged
 * into the Briratec service.  It also contains
 * static utility methods to log a user in to the service.
 *
 */
public final class User extends DefaultUser implements Serializable {

    private static final String TAG = User.class.getSimpleName();

    /**
     * User objects are written as UserProxy through writeReplace, and readObject rejects a direct
     * User stream, so this id belongs to the class itself and not to the serialized proxy form.
     */
    private static final long serialVersionUID = 4L;

    static final String PREFS_KEY = "user";

    /*
    Below are the default goal values for the various activity types.
    */

    private static final int DEFAULT_STEPS_GOAL = 10000;

    /**
     * setDefaultGoals uses this as the DISTANCE goal only when the profile's display units are
     * METRIC.
     */
    private static final double DEFAULT_KILOMETERS_GOAL = 5.0;

    /**
     * setDefaultGoals uses this DISTANCE goal for any display units other than METRIC, and stores
     * it without further conversion.
     */
    private static final double DEFAULT_MILES_GOAL = 4.82803349367769;

    private static final double DEFAULT_HYDRATION_GOAL = 1892.71;

    private static final double DEFAULT_MINUTES_GOAL = 30;

    private static final double DEFAULT_CALORIES_GOAL = 1000;

    private static final int DEFAULT_STAIRS_GOAL = 1000;

    private static final double DEFAULT_SLEEP_GOAL = 450;

    /**
     * UserParams.toJson multiplies a positive height by this ratio when no positive stride length
     * was given, so a height of 180 gives a stride length of 74.52.
     */
    private static final double HEIGHT_TO_STRIDE_RATIO = 0.414;

    /**
     * Extra key set to true on the intents built by loginCall and authFacebook; none of the other
     * requests in this class set it.
     */
    private static final String APP_AUTH_REQUEST = "appAuthRequest";

    /**
     * Header key under which both login paths send the current date string from
     * Rest.getCurrentDateAsString.
     */
    private static final String ACTIVITY_DATE = "activityDate";

    /**
     * Keyed by briratecUserId. Entries are added by getInstance and are never removed in this class.
     */
    private static final LongSparseArray<User> USER_MAP = new LongSparseArray<>();

    /**
     * A Handler made with no Looper argument binds to the Looper of the thread that loads this
     * class, and the login and account-info receivers post their results there.
     */
    private static final Handler handler = new Handler();

    private String username;

    private String userAccessToken;

    private String trackerId;

    /**
     * Holds the literal "ERROR" until registration, the Facebook path, setBirthday or readResolve
     * assigns a formatted date string.
     */
    private String birthday = "ERROR";

    private String connectorAppUserAccessToken;

    /**
     * getProfile, setProfile and parseProfile read or replace this under the User's monitor.
     * setDefaultGoals, postFwSettings and constructProfile dereference it, so it must be set
     * before they run.
     */
    private BriratecUserProfile profile;

    /**
     * Filled by getAccountInfo from the service's "created" value in seconds, converted to
     * milliseconds.
     */
    private Date accountCreated;

    /**
     * Starts as a default-built FwSettings. setFirmwareSettings replaces it, and parseProfile
     * changes only its affirmations flag.
     */
    private FwSettings firmwareSettings = new FwSettings.Builder().build();

    /**
     * Created lazily by setGoal. When it is still null, getGoal fills it with the defaults.
     */
    private Map<Goal.Category, Double> goalsMap;

    /**
     * Copied unchanged from userInfo.expires by updateUser; no unit conversion happens in this
     * class.
     */
    private long expires;

    private String snid;

    private BriratecAlarm[] enabledJournals;

    private boolean isLoggedOut = false;

    /**
     * List of child users of this user
     */
    private List<ChildUser> childUsers = new ArrayList<>();

    /**
     * Objects made with this constructor are not entered in USER_MAP. The Facebook login path uses
     * it, and updateUser sets the id afterwards.
     */
    User() {
    }


    /**
     * Only getInstance calls this, so each object made with it is also registered in USER_MAP.
     */
    private User(long briratecUserId) {
        this.briratecUserId = briratecUserId;
    }

    /**
     * Call this to log in to the service.
     *
     * <p>The login binder must have an implementation of the one method, onResult(), which will return the User
     * object if the login attempt succeeded, or return null if it failed.
     *
     * @param context the Context of the application that calls this function
     * @param username the email or username of the user logging in
     * @param password the password of the user logging in (as plaintext)
     * @param callback the callback that will report the result of the attempted login
     */
    public static void login(Context context, String username, String password,
                             UserLoginCallback callback) {
        // Missing credentials are reported synchronously as BAD_INPUT and no request is started.
        if (username == null || password == null) {
            callback.onResult(null, RestResult.BAD_INPUT);
            return;
        }
        // The payload carries the username, password, device MAC address and app package name,
        // nested under "user".
        String payload = constructUser(username, password, context);
        // No UserParams and newUser false, so FinishLoginTask asks for the account info at once,
        // without the registration delay.
        loginCall(context, payload, callback, "post_login_auth", null, false);
    }

    /**
     * Call this to log in a newly-created user to the service.  The UserParams object
     * must be passed in, and must contain the user's new username and password.
     * <p>The login binder must have an implementation of the one method, onResult(), which will return the User
     * object if the login attempt succeeded, or return null if it failed.
     *
     * @param context the Context of the application that calls this function
     * @param params UserParams object which must contain new user's credentials.
     */
    public static void loginNewUser(Context context, UserParams params,
                                    UserLoginCallback callback) {
        // toJson formats params.birthday on every call, so the builder's birthday must be set
        // before registering.
        String payload = params.toJson(context);
        // Passing the params lets the success path copy the profile, username and birthday into
        // the returned user, and newUser true adds a two-second wait before the account-info
        // request.
        loginCall(context, payload, callback, "post_register", params, true);
    }

    private static void loginCall(final Context context, String payload, final UserLoginCallback callback,
                                  String endpoint, final UserParams userParams, final boolean newUser) {
        // These checks run before any receiver or intent is built, so a bad call fails immediately
        // on the caller's thread.
        if (context == null || callback == null)
            throw new NullPointerException("Context, callback must not be null");
        if (endpoint == null)
            throw new NullPointerException("Internal framework error, login endpoint not supplied");
        // The receiver runs on the static handler. Only code 200 continues the login; every other
        // code ends with a null user.
        ResultReceiver resultReceiver = new ResultReceiver(handler) {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                RestResult result;
                final String responseString = BriratecRestService.getResponseStringFromBundle(resultData);
                switch (resultCode) {
                    // JSON parsing and user-state updates move to FinishLoginTask's worker thread,
                    // and its onPostExecute later delivers the callback.
                    case 200:
                        Log.d(TAG, "Success result from login call.");
                        new FinishLoginTask(context, callback, newUser) {
                                    @Override
                                    protected User doInBackground(Void... unused) {
                                        User user = null;
                                        try {
                                            JSONObject responseJSON;
                                            responseJSON = new JSONObject(responseString);
                                            JSONObject userInfoObject = responseJSON.getJSONObject("userInfo");
                                            long userId = userInfoObject.getLong("userId");
                                            // getInstance returns the cached object for this id,
                                            // so a repeated login for the same account updates the
                                            // same User that earlier callers hold.
                                            user = User.getInstance(userId);

                                            // Only registration passes UserParams, so only that
                                            // path seeds the profile, username and birthday from
                                            // the submitted values.
                                            if (userParams != null) {
                                                user.profile = userParams.toProfile();
                                                user.username = userParams.username;
                                                user.birthday = Rest.getDateFormat().format(userParams.birthday);
                                            }
                                            // now let's parse necessary info from response data
                                            user.updateUser(responseJSON);
                                            // A "userState" block in the response is applied with
                                            // today's date string as the activity date.
                                            if (responseJSON.has("userState")) {
                                                final String activityDate = Rest.getCurrentDateAsString();
                                                UserUtil.updateUserFromUserState(context, user, responseJSON,
                                                        activityDate);
                                            }
                                            // doInBackground runs on a worker thread, so the root
                                            // URL refresh is posted to the main Looper. It passes
                                            // a null callback, and the login result does not wait
                                            // for it.
                                            Handler mHandler = new Handler(Looper.getMainLooper());
                                            // Checking for the updated rootUrl
                                            final User finalUser = user;
                                            mHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    RootUrl.getInstance().getRootUrlMapFromServer(
                                                            context, finalUser, null);
                                                }
                                            });
                                        } catch (JSONException e) {
                                            Log.e(TAG, "problem in handleAuthResultFromServer", e);
                                            // Returning null makes FinishLoginTask.onPostExecute
                                            // report INTERNAL_ERROR with a null user.
                                            return null;
                                        }
                                        return user;
                                    }
                                }.execute();
                        // Returning here skips the failure reporting below; for code 200 the
                        // callback fires only from the task.
                        return;
                    // Code 0 maps to NO_NETWORK, 203 to BAD_INPUT, and any other code except 200
                    // to NETWORK_ERROR, with a log line.
                    case 0:
                        result = RestResult.NO_NETWORK;
                        break;
                    case 203:
                        result = RestResult.BAD_INPUT;
                        break;
                    default:
                        Log.e(TAG, "User login call returned unexpected HTTP code " + resultCode);
                        result = RestResult.NETWORK_ERROR;
                        break;
                }
                // Each failure reports a single RestError built from the result code and the raw
                // response string, and the user passed to the callback is null.
                RestError[] restErrors = new RestError[] { new RestError(resultCode, "Bad Input", responseString)};
                Log.e(TAG, "Login attempt failed with result " + result + ".\nResult string is: " + responseString);
                callback.onResult(null, result, restErrors);
            }
        };
        Intent intent;
        final ContentValues headerValues = new ContentValues();
        headerValues.put(ACTIVITY_DATE, Rest.getCurrentDateAsString());

        // No user is attached to this request, unlike the calls made on an existing User further
        // down, because the access token only arrives in the response.
        IntentParams intentParams = new IntentParams.Builder(context, endpoint, resultReceiver).cls(
                BriratecRestService.class).payload(payload).headervalues(headerValues).build();
        intent = BriratecRestService.buildPostIntent(intentParams);
        intent.putExtra(APP_AUTH_REQUEST, true);
        context.startService(intent);
    }

    static void loginBriratecWithFacebook(final Context context, Map<String, String> params,
                                        String facebookAccessToken, UserLoginCallback callback) {
        // This object is built locally from the Facebook fields and is not taken from USER_MAP;
        // authFacebook later fills its id and token from the response.
        final User user = new User();
        user.username = params.get("email");
        user.facebookId = params.get("facebookId");
        // Converts the birthday from MM/dd/yyyy to yyyy-MM-dd in Locale.US. For example,
        // "07/04/1990" becomes "1990-07-04". If parsing fails, INTERNAL_ERROR is reported and no
        // request is sent.
        SimpleDateFormat fbdateformat = new SimpleDateFormat("MM/dd/yyyy");
        SimpleDateFormat mdateformat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String bday = params.get("birthday");
        try {
            user.birthday = mdateformat.format(fbdateformat.parse(bday));
        } catch (ParseException | NullPointerException e) {
            Log.e(TAG, "problem in loginBriratecWithFacebook", e);
            callback.onResult(null, RestResult.INTERNAL_ERROR);
            return;
        }
        String genderstr = params.get("gender");
        // Only a case-insensitive "male" gives MALE; for example "Male" maps to MALE, while
        // "other" or an empty string maps to FEMALE.
        Gender g = genderstr.equalsIgnoreCase("male") ? Gender.MALE : Gender.FEMALE;
        BriratecUserProfile profile = new BriratecUserProfile.Builder()
                .firstName(params.get("firstName"))
                .lastName(params.get("lastName"))
                .gender(g)
                .build();
        user.profile = profile;
        // The payload is built from the user object, so the username, profile, birthday and
        // facebookId set above must already be in place.
        String payload = constructUserFromFacebookParams(user, facebookAccessToken, context);
        try {
            JSONObject root = new JSONObject(payload);
            JSONObject jsonUser = root.getJSONObject("user");
            // appUTCTime is the current time in whole seconds, truncated from milliseconds.
            jsonUser.put("appUTCTime", TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
            long offset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
            // toHours truncates toward zero, so a +5:30 zone (19,800,000 ms) is sent as 5, and a
            // -3:30 zone (-12,600,000 ms) as -3.
            jsonUser.put("timeZoneOffset", TimeUnit.MILLISECONDS.toHours(offset));
            Log.i(TAG, "Auth: loginStriivwithFacebook");
            root.put("user", jsonUser);
            payload = root.toString();
        } catch (JSONException e) {
            Log.e(TAG, "problem adding gae fields", e);
            callback.onResult(null, RestResult.INTERNAL_ERROR);
            return;
        }
        // The request is started only after every local step succeeded; each earlier failure has
        // already reported INTERNAL_ERROR and returned.
        authFacebook(context, payload, user, callback);
    }


    /**
     * Sends the Facebook auth request and, on code 200, completes the login on the same locally
     * built user object that was passed in.
     */
    private static void authFacebook(final Context context, String payload, final User user, final UserLoginCallback callback) {
        ResultReceiver resultReceiver = new ResultReceiver(handler) {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                RestResult result;
                RestError[] restErrors = null;
                final String responseString =  BriratecRestService.getResponseStringFromBundle(resultData);
                switch (resultCode) {
                    case 200:
                        // waitForCreation is always true here, so a Facebook login also waits two
                        // seconds before fetching the account info.
                        new FinishLoginTask(context, callback, true) {
                            @Override
                            protected User doInBackground(Void... unused) {
                                try {
                                    JSONObject responseJSON = new JSONObject(responseString);
                                    // updateUser sets the id, access token and expiry on the
                                    // locally built user from the response's userInfo block.
                                    user.updateUser(responseJSON);
                                    if (responseJSON.has("userState")) {
                                        final String activityDate = Rest.getCurrentDateAsString();
                                        UserUtil.updateUserFromUserState(context, user, responseJSON,
                                                activityDate);
                                    }
                                } catch (JSONException e) {
                                    Log.e(TAG, "problem in handleAuthResultFromServer", e);
                                    return null;
                                }
                                return user;
                            }
                        }.execute();
                        return;
                    case 0:
                        result = RestResult.NO_NETWORK;
                        break;
                    case 203:
                        // Here 203 maps to INTERNAL_ERROR, while loginCall maps the same code to
                        // BAD_INPUT.
                        result = RestResult.INTERNAL_ERROR;
                        break;
                    default:
                        result = RestResult.NETWORK_ERROR;
                        break;
                }
                if (result != RestResult.SUCCESS) {
                    // On this path the errors are parsed from the response body, not built from
                    // the code as in loginCall.
                    restErrors = RestError.getErrors(responseString);
                    Log.e(TAG, "Login attempt failed with result " + result + ".\nResult string is: " + responseString);
                }
                // The failure callback receives the locally built user object rather than null,
                // which differs from loginCall.
                callback.onResult(user, result, restErrors);
            }
        };

        Intent intent;
        final ContentValues headerValues = new ContentValues();
        headerValues.put(ACTIVITY_DATE, Rest.getCurrentDateAsString());

        IntentParams intentParams = new IntentParams.Builder(
                context, "post_facebook_auth", resultReceiver).cls(BriratecRestService.class)
                .payload(payload).headervalues(headerValues).build();
        intent = BriratecRestService.buildPostIntent(intentParams);
        intent.putExtra(APP_AUTH_REQUEST, true);
        context.startService(intent);
    }

    /**
     * The method is synchronized on the class, so concurrent lookups for one id, for example from
     * a login worker thread and the main thread, get the same instance and never add two.
     */
    static synchronized User getInstance(long userId) {
        User user = USER_MAP.get(userId);
        if (user == null) {
            user = new User(userId);
            USER_MAP.put(userId, user);
        }
        return user;
    }

    /**
     * Subclasses supply doInBackground, which parses the login response into a User or returns
     * null. This class handles the main-thread completion that fetches the account info and calls
     * the login callback.
     */
    private abstract static class FinishLoginTask extends AsyncTask<Void, Void, User>
    {
        private Context context;
        private UserLoginCallback callback;
        /**
         * True for registration and Facebook logins, which delay the account-info request; false
         * for credential login.
         */
        private boolean waitForCreation;

        private FinishLoginTask(Context context, UserLoginCallback callback, boolean waitForCreation)
        {
            this.context = context;
            this.callback = callback;
            this.waitForCreation = waitForCreation;
        }

        /**
         * This runs on the main thread after doInBackground. A null user is reported at once as
         * INTERNAL_ERROR. Otherwise the login callback only fires once the account-info request
         * completes, and it receives the user together with that request's result and errors.
         */
        @Override
        protected void onPostExecute(final User user) {
            if (user == null) {
                callback.onResult(null, RestResult.INTERNAL_ERROR);
                return;
            }
            final RestCallback accountCreationCallback = new RestCallback() {
                @Override
                public void onResult(RestResult result, Map<Extra, Object> extras) {
                    // The extras map may be null, and REST_ERRORS is read only when it is present.
                    RestError[] restErrors = extras == null ? null : (RestError[]) extras.get(Extra.REST_ERRORS);
                    // In both branches the user object is handed back, so a caller receives the
                    // logged-in user even when fetching the creation date failed; only the result
                    // tells the two apart.
                    if (result != RestResult.SUCCESS) {
                        callback.onResult(user, result, restErrors);
                    } else {
                        callback.onResult(user, RestResult.SUCCESS, restErrors);
                    }
                }
            };

            // wait before requesting the account info of a newly created account
            if (waitForCreation) {
                // The wait runs on a worker thread, so the main thread is not blocked.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... unused) {
                        try {
                            // A fixed 2000 ms delay. An interrupt is only logged, and the
                            // account-info request still follows.
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            Log.e(TAG, "InterruptedException thrown when sleeping thread before getting account info.", e);
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void unused) {
                        // onPostExecute runs on the main thread, so the account-info request is
                        // started from there, as in the undelayed branch.
                        user.getAccountInfo(context, accountCreationCallback);
                    }
                }.execute();
            } else {
                user.getAccountInfo(context, accountCreationCallback);
            }
        }
    }

    /**
     * Issues a GET to "get_account_info" with the path user/<id>. On success it stores the
     * creation date and then passes the result on to the callback.
     */
    private void getAccountInfo(Context context, final RestCallback callback) {
        FrameworkResultReceiver resultReceiver = new FrameworkResultReceiver(
                handler, callback, "Get Account Creation Date") {
            @Override
            protected void returnResult(RestResult result, String responseString, Map<RestCallback.Extra, Object> extras) {
                if (result != RestResult.SUCCESS) {
                    Log.e(TAG, "Getting account creation date failed with result: " +
                            result + ".\nResult string is: " + responseString);
                } else {
                    JSONObject responseJSON = null;
                    try {
                        responseJSON = new JSONObject(responseString);
                        JSONObject data = responseJSON.getJSONObject("data");
                        JSONObject attributes = data.getJSONObject("attributes");
                        // The service value is in seconds, so 86,400 becomes 86,400,000 ms before
                        // the Date is built.
                        long milliseconds = TimeUnit.SECONDS.toMillis(attributes.getLong("created"));
                        setAccountCreated(new Date(milliseconds));
                    } catch (JSONException e) {
                        Log.e(TAG, "problem in parsing get account creation date JSONObject", e);
                        // On a parse failure the callback gets INTERNAL_ERROR with null extras,
                        // and the return skips super.returnResult, so the callback fires only
                        // once.
                        callback.onResult(RestResult.INTERNAL_ERROR, null);
                        return;
                    }
                }
                // Failures and successful parses both pass their unchanged result to
                // FrameworkResultReceiver's own handling.
                super.returnResult(result, responseString, extras);
            }
        };
        List<String> pathParameters = new ArrayList<>();
        pathParameters.add("user");
        pathParameters.add(String.valueOf(getBriratecUserId()));
        IntentParams intentParams = new IntentParams.Builder(context, "get_account_info", resultReceiver)
                .cls(BriratecRestService.class).user(this).urlParams(pathParameters, null)
                .build();
        Intent starterIntent = BriratecRestService.buildGetIntent(intentParams);
        context.startService(starterIntent);
    }

    /**
     * userId, userAccessToken and expires are required inside "userInfo", while facebookId and
     * pebbleId are optional at the top level of the response. The pebbleId value becomes the
     * tracker id.
     */
    void updateUser(JSONObject responseObject) {
        try {
            JSONObject userInfoObject = responseObject.getJSONObject("userInfo");
            briratecUserId =  userInfoObject.getLong("userId");
            userAccessToken = userInfoObject.getString("userAccessToken");
            expires = userInfoObject.getLong("expires");
            if (responseObject.has("facebookId")) facebookId = responseObject.getString("facebookId");
            if (responseObject.has("pebbleId")) trackerId = responseObject.getString("pebbleId");
        } catch (JSONException e) {
            Log.e(TAG, "JSONException was thrown when updating user.", e);
        }
    }

    public void getHistoricalData(Context context, final ActivityType type, final ActivityInterval interval,
                                  Date start, Date end, final HistoricalDataCallback callback) {
        if (context == null) throw new NullPointerException("Context param cannot be null.");
        if (type == null || interval == null) {
            throw new NullPointerException("Type and interval are required parameters.");
        }
        //callback can be null
        ResultReceiver resultReceiver = new ResultReceiver(new Handler()) {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                JSONObject responseJSON;
                String responseString = BriratecRestService.getResponseStringFromBundle(resultData);
                // getDefaultResult turns the result code and response into a RestResult for this
                // request name.
                RestResult result = RestResult.getDefaultResult(resultCode,
                        responseString,
                        "Get Historical Data");
                RestError[] restErrors = null;
                HistoryDataGroup output = null;
                if (result != RestResult.SUCCESS) {
                    restErrors =  RestError.getErrors(responseString);
                    for (RestError error : restErrors) {
                        Log.w(TAG, "Error detail for '" + "Get Historical Data" + "': " + error);
                    }
                    // On failure the callback still gets a group, echoing the requested type and
                    // interval, with -1 for the user id and offset and null units and data.
                    output = new HistoryDataGroup(type, interval, -1, null, -1, null);
                } else {
                    try {
                        responseJSON = new JSONObject(responseString);
                        JSONObject meta = responseJSON.getJSONObject("meta");

                        //get all Json objects
                        Units units = Units.fromServiceString(meta.getString("units"));
                        double timezoneOffset = meta.getDouble("timezoneOffset");
                        JSONObject data = responseJSON.getJSONObject("data");
                        // These locals shadow the method parameters, so a successful group carries
                        // the interval and type echoed by the service, not the requested ones.
                        ActivityInterval interval =  ActivityInterval.fromKey(meta.getString("interval"));
                        ActivityType type =  ActivityType.fromKey(data.getString("type"));
                        long userId = Long.parseLong(data.getString("id"));
                        JSONObject attributes = data.getJSONObject("attributes");

                        //create historical datapoints
                        List<HistoryData> historicalData = new ArrayList<>();
                        JSONArray dataPoints = attributes.getJSONArray("dataPoints");
                        for (int i = 0; i < dataPoints.length(); i++) {
                            historicalData.add(new HistoryData(dataPoints.getJSONObject(i)));
                        }
                        output = new HistoryDataGroup(type, interval, userId, units, timezoneOffset, historicalData);
                        Log.i(TAG, "Received historical data for user " + userId + ".");
                    } catch (JSONException e) {
                        Log.e(TAG, "JSONException in historical data parsing.", e);
                        // After a parse failure the result becomes INTERNAL_ERROR, while output
                        // stays null and restErrors stays null.
                        result = RestResult.INTERNAL_ERROR;
                    }
                }
                if (callback != null)
                    callback.onResult(output, result, restErrors);
            }
        };

        // build url params
        String[] urlPath = {"user", Long.toString(briratecUserId), "type", type.serviceKey(),
                "interval", interval.serviceKey()};
        // The path segments are joined into the request path, for example user/42/type/<type
        // key>/interval/<interval key>.
        List<String> pathList = new ArrayList<>(Arrays.asList(urlPath));
        Map<String, Object> queryParams = new HashMap<>();
        // Bounds go from milliseconds to whole seconds by integer division, so 1,500 ms becomes
        // "1". A null bound is left out of the query.
        if (start != null) queryParams.put( "start", Long.toString(start.getTime() / 1000));
        if (end != null )  queryParams.put( "end", Long.toString(end.getTime() / 1000));
        IntentParams intentParams = new IntentParams.Builder(context, "get_timeseries", resultReceiver)
                .cls(BriratecRestService.class).user(this).urlParams(pathList, queryParams).build();
        Intent intent = BriratecRestService.buildGetIntent(intentParams);
        context.startService(intent);
    }

    /**
     * Posts to "post_logout" with an empty payload, or with the JSON from the builder when one is
     * given. This method does not change isLoggedOut.
     */
    public void logout(Context context, RestCallback callback,
                       LogoutBuilder logoutBuilder) {
        ResultReceiver resultReceiver = new FrameworkResultReceiver(
                new Handler(), callback, "User Logout");
        String payload = "";
        if (logoutBuilder != null) {
            try {
                payload = logoutBuilder.build().toString();
            } catch (JSONException e) {
                Log.e(TAG, "problem building logout builder", e);
                // A builder failure is reported as INTERNAL_ERROR and no request is sent.
                callback.onResult(RestResult.INTERNAL_ERROR, null);
                return;
            }
        }

        Intent intent = BriratecRestService.buildPostIntent(new IntentParams.Builder(context, "post_logout",
                resultReceiver).cls(BriratecRestService.class).payload(payload).user(this).build());
        context.startService(intent);
    }

    /**
     * Posts the current profile to "post_profile"; constructProfile dereferences profile, so it
     * must be non-null.
     */
    private void postUserChanges(Context context, ResultReceiver receiver) {
        IntentParams intentParams = new IntentParams.Builder(context, "post_profile",
                receiver).cls(BriratecRestService.class).payload(constructProfile())
                .user(this).build();
        Intent profileIntent = BriratecRestService.buildPostIntent(intentParams);
        context.startService(profileIntent);
    }

    /**
     * Builds the flat profile object used by both profile updates and logout. "birthDay" is
     * included only when the profile has one, and "date" is always today's date.
     */
    private static JSONObject constructProfileObject(BriratecUserProfile p){
        Map<String, Object> user = new HashMap<>();
        user.put("firstName", p.getFirstName());
        user.put("lastName", p.getLastName());
        user.put("weight", p.getWeightKg());
        user.put("height", p.getHeightCm());
        user.put("strideLength", p.getStrideCm());
        user.put("units", p.getDisplayUnits().serviceId);
        user.put("gender", p.getGender().serviceId);
        if (p.getBirthday() != null) {
            user.put("birthDay", Rest.getDateFormat().format(
                    p.getBirthday().toDate()));
        }
        user.put("date", Rest.getDateFormat().format(new Date()));
        return new JSONObject(user);
    }

    private String constructProfile(){
        Map<String, Object> userParams = new HashMap<>();
        // The profile fields are nested under "user", giving {"user":{...}}.
        userParams.put("user", constructProfileObject(profile));
        return new JSONObject(userParams).toString();
    }

    public String getUsername() {
        return username;
    }

    void setUsername(String username) {
        this.username = username;
    }

    public Date getAccountCreated() {
        return this.accountCreated;
    }

    void setAccountCreated(Date date) {
        this.accountCreated = date;
    }

    /* package */ String getUserAccessToken() {
        return userAccessToken;
    }

    /* package */ void setUserAccessToken(String userAccessToken) {
        this.userAccessToken = userAccessToken;
    }

    @Deprecated
    /* package */ void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    @Deprecated
    public String getBirthday() {
        return this.birthday;
    }

    public long getExpires() {
        return expires;
    }

    /* package */ void setExpires(long expires) {
        this.expires = expires;
    }

    public String getTrackerId() {
        return trackerId;
    }

    public boolean hasTrackerId() {
        return trackerId != null && trackerId.length() > 0;
    }

    /**
     * Defaults are filled only while goalsMap is null. A category missing from the map reads as
     * 0.0.
     */
    public Double getGoal(Goal.Category category) {
        // For example, calling setGoal(STEP, 8000.0) on a fresh user creates the map without
        // defaults, so getGoal(SLEEP) then returns 0.0.
        if (goalsMap == null) setDefaultGoals();
        if (!goalsMap.containsKey(category)) return 0.0;
        return goalsMap.get(category);
    }

    public void setGoal(Goal.Category category, Double value) {
        if (goalsMap == null) {
            goalsMap = new HashMap<>();
        }
        goalsMap.put(category, value);
    }

    /**
     * Overwrites seven categories with the defaults. It reads the profile's display units, so the
     * profile must be set.
     */
    public void setDefaultGoals() {
        setGoal(Goal.Category.STEP, (double) DEFAULT_STEPS_GOAL);
        // Any display units other than METRIC, including IMPERIAL, get the miles distance default.
        if (getProfile().getDisplayUnits() != Units.METRIC) {
            setGoal(Goal.Category.DISTANCE, DEFAULT_MILES_GOAL);
        } else {
            setGoal(Goal.Category.DISTANCE, DEFAULT_KILOMETERS_GOAL);
        }
        setGoal(Goal.Category.HYDRATION, DEFAULT_HYDRATION_GOAL);
        setGoal(Goal.Category.ACTIVITY_MINUTES,  DEFAULT_MINUTES_GOAL);
        setGoal(Goal.Category.CALORIE,  DEFAULT_CALORIES_GOAL);
        setGoal(Goal.Category.STAIR,  (double) DEFAULT_STAIRS_GOAL);
        setGoal(Goal.Category.SLEEP,  DEFAULT_SLEEP_GOAL);
    }

    /**
     * A null peripheral clears the tracker id. A non-null one must have both a device id and an
     * address, otherwise a NullPointerException is thrown before any state changes.
     */
    public void onTrackerChanged(Context context, Peripheral peripheral) {
        Log.d(TAG, this + " tracker state changed: " + peripheral);
        if (peripheral == null) {
            trackerId = null;
        } else {
            if (peripheral.getDeviceId() == null || peripheral.getAddress() == null) {
                throw new NullPointerException("Invalid peripheral in onTrackerChanged()");
            }
            trackerId = peripheral.getDeviceId();
        }
        // The root URL map is requested again with this user in every case, including when the
        // tracker was cleared.
        RootUrl.getInstance().getRootUrlMapFromServer(context, this, null);
    }

    public BriratecUserProfile getProfile() {
        synchronized (this) {
            return profile;
        }
    }

    /**
     * The whole method runs under the User's monitor, but the network results arrive later,
     * outside that lock.
     */
    public void setProfile(final Context context, final BriratecUserProfile profile,
                           final RestCallback callback) {
        synchronized (this) {
            if (profile == null) throw new NullPointerException("User profile must not be null.");

            // The local profile is replaced before the request is sent, so getProfile reflects the
            // new values even if the service call fails.
            this.profile = profile;
            ResultReceiver resultReceiver = new FrameworkResultReceiver(new Handler(),
                    callback, "Post User Profile") {
                @Override
                protected void returnResult(RestResult result, String responseString, Map<RestCallback.Extra, Object> extras) {
                    // A failed profile post goes straight to the callback. On success the firmware
                    // settings are posted next with the same callback, so the callback fires once,
                    // after the second request.
                    if (result != RestResult.SUCCESS) {
                        super.returnResult(result, responseString, extras);
                    } else {
                        ResultReceiver resultReceiver = new FrameworkResultReceiver(new Handler(),
                                callback, "Post Firmware Settings");
                        postFwSettings(context, resultReceiver);
                    }
                }
            };
            postUserChanges(context, resultReceiver);
            // The updated user is pushed to the peripheral immediately, without waiting for the
            // service, but only when the tracker id is set and the Bluetooth manager tracks that
            // device.
            if (hasTrackerId()) {
                BriratecBluetoothManager manager = BriratecBluetoothManager.getInstance(context);
                if (manager.isTracked(trackerId)) {
                    manager.updateUser(manager.getPeripheral(trackerId), this);
                }
            }
        }
    }

    /**
     * The values are read through getGoal, so the first call fills defaults, and a category
     * missing from the map contributes 0.0. HYDRATION is not part of the milestone group.
     */
    public BriratecMilestoneGroup getMilestones() {
        double steps = getGoal(Goal.Category.STEP);
        double distance = getGoal(Goal.Category.DISTANCE);
        double minutes = getGoal(Goal.Category.ACTIVITY_MINUTES);
        double calories = getGoal(Goal.Category.CALORIE);
        double stairs = getGoal(Goal.Category.STAIR);
        double sleep = getGoal(Goal.Category.SLEEP);
        return new BriratecMilestoneGroup(steps, distance, minutes, calories, stairs, sleep);
    }

    /**
     * Posts an empty payload to "post_deregistration". On success the tracker id is cleared
     * through onTrackerChanged, which also refreshes the root URL map, before the callback runs.
     */
    public void removeTracker(final Context context, RestCallback callback) {
        ResultReceiver resultReceiver = new FrameworkResultReceiver(new Handler(), callback, "Tracker De-registration") {
            @Override
            protected void returnResult(RestResult result, String responseString, Map<RestCallback.Extra, Object> extras) {
                if (result == RestResult.SUCCESS) {
                    Log.i(TAG, this + " successfully de-registered tracker on service.");
                    onTrackerChanged(context, null);
                }
                super.returnResult(result, responseString, extras);
            }
        };
        Intent intent = BriratecRestService.buildPostIntent(new IntentParams.Builder(context, "post_deregistration",
                resultReceiver).cls(BriratecRestService.class).payload("").user(this).build());
        context.startService(intent);
    }

    /**
     * Sends {"password":{"oldPassword":..., "newPassword":...}}. On success the response is passed
     * to updateUser, which refreshes the stored access token and expiry.
     */
    public void changePassword(Context context, String oldPassword, String newPassword, RestCallback callback) {

        ResultReceiver resultReceiver = new FrameworkResultReceiver(new Handler(), callback, "changePassword") {
            @Override
            protected void returnResult(RestResult result, String responseString, Map<RestCallback.Extra, Object> extras) {
                if (result == RestResult.SUCCESS) {
                    // updateUser catches its own JSONException, so only a response that is not
                    // valid JSON at all reaches the catch below.
                    try {
                        JSONObject responseJSON = new JSONObject(responseString);
                        User.this.updateUser(responseJSON);
                    } catch (JSONException e) {
                        // internal error (from bad JSON)
                        result = RestResult.INTERNAL_ERROR;
                        RestError[] restErrors = new RestError[] {
                                new RestError(0, "JSON parsing failed", e.toString()) };
                        // Writing the error into extras assumes FrameworkResultReceiver passes a
                        // non-null, mutable map.
                        extras.put(RestCallback.Extra.REST_ERRORS, restErrors);
                    }
                }
                super.returnResult(result, responseString, extras);
            }
        };
        Map<String, Object> passwordMap = new HashMap<>();
        Map<String, Object> changePasswordMap = new HashMap<>();
        passwordMap.put("oldPassword", oldPassword);
        passwordMap.put("newPassword", newPassword);
        changePasswordMap.put("password", new JSONObject(passwordMap));
        String payload = new JSONObject(changePasswordMap).toString();
        Intent intent = BriratecRestService.buildPostIntent(new IntentParams.Builder(context, "post_change_pw",
                resultReceiver).payload(payload).cls(BriratecRestService.class).user(this).build());
        context.startService(intent);
    }

    @Override
    public String toString() {
        return "User-" + briratecUserId;
    }

    /**
     * @return this user's current {@link FwSettings}
     */
    public FwSettings getFirmwareSettings() {
        return firmwareSettings;
    }

    /**
     * Set the user firmware settings and issue a call to the service to update the settings.
     * @param context the calling context (like Activity or Service)
     * @param firmwareSettings the {@link FwSettings} object defining the user firmware settings
     * @param callback the {@link RestCallback} object
     */
    public void setFirmwareSettings(Context context, FwSettings firmwareSettings, RestCallback callback) {
        // first update our internal memory, then post to service
        this.firmwareSettings = firmwareSettings;
        ResultReceiver resultReceiver = new FrameworkResultReceiver(new Handler(), callback, "Post Firmware Settings");
        postFwSettings(context, resultReceiver);
    }

    private void postFwSettings(Context context, ResultReceiver receiver) {
        // The firmware JSON is built with the user id as a string and the profile's heart-rate
        // setting, so the profile must be non-null.
        String payload = firmwareSettings.toJson(String.valueOf(briratecUserId), profile.getHeartRateSetting()).toString();
        Intent intent = BriratecRestService.buildPostIntent(new IntentParams.Builder(context,
                "post_user_fw_settings", receiver).cls(BriratecRestService.class)
                .payload(payload).user(this).build());
        context.startService(intent);
    }

    public String getSnid() {
        return snid;
    }

    public void setSnid(String snid) {
        this.snid = snid;
    }

    public boolean isLoggedOut() {
        return isLoggedOut;
    }

    public SleepManager getSleepManager() {
        // Each call returns a new SleepManager bound to this user.
        return new SleepManager(this);
    }

    public void addChildUser(ChildUser childUser)
    {
        // Remove any existing children with the same ID to prevent duplicates
        Iterator<ChildUser> iterator = childUsers.iterator();
        while (iterator.hasNext())
        {
            if(iterator.next().getChildId() == childUser.getChildId())
                iterator.remove();
        }

        // A replaced child is appended, so it moves to the end of the list.
        childUsers.add(childUser);
    }

    public List<ChildUser> getChildUsers()
    {
        // Callers get a copy of the list, so adding or removing entries there does not change this
        // user; the ChildUser objects themselves are shared.
        return new ArrayList<>(childUsers);
    }

    void setLoggedOut(boolean loggedOut) {
        synchronized (this) {
            isLoggedOut = loggedOut;
        }
    }

    String getConnectorAppUserAccessToken() {
        return connectorAppUserAccessToken;
    }

    /**
     * Starts from the current profile's builder when there is one, so fields absent from the JSON
     * keep their earlier values. Afterwards the updated user is pushed to a tracked peripheral.
     */
    void parseProfile(Context context, JSONObject profileObject) {
        synchronized (this) {
            BriratecUserProfile.Builder builder;

            if (profile == null) {
                builder = new BriratecUserProfile.Builder();
            } else {
                builder = profile.edit();
            }
            try {
                JSONObject profileJSON = profileObject.getJSONObject("user");
                // firstName and lastName are required, and a missing one ends the method through
                // the RuntimeException below.
                builder.firstName(profileJSON.getString("firstName"))
                        .lastName(profileJSON.getString("lastName"));
                if (profileJSON.has("height") && !profileJSON.isNull("height")) {
                    builder.height(profileJSON.getDouble("height"));
                }
                if (profileJSON.has("weight") && !profileJSON.isNull("weight")) {
                    builder.weight(profileJSON.getDouble("weight"));
                }
                if (profileJSON.has("units") && !profileJSON.isNull("units")) {
                    builder.units(Units.fromServiceId(profileJSON.getInt("units")));
                }
                if (profileJSON.has("strideLength") && !profileJSON.isNull("strideLength")) {
                    builder.strideLength((profileJSON.getDouble("strideLength")));
                }
                if (profileJSON.has("gender") && !profileJSON.isNull("gender")) {
                    builder.gender(Gender.fromServiceId(profileJSON.getInt("gender")));
                }
                if (profileJSON.has("birthday") && !profileJSON.isNull("birthday")) {
                    builder.birthday(BriratecDate.fromDateString(profileJSON.getString("birthday")));
                } else {
                    // A missing birthday is only logged, and the birthday from the existing
                    // profile, if any, stays in the builder.
                    Log.e(TAG, "Missing birthday on parse profile.");
                }
                // "firmwareSettings" sits beside "user", not inside it. When present, both
                // affirmationsOn and heartrateMode are required.
                if (profileObject.has("firmwareSettings")) {
                    JSONObject fwSettingsJson = profileObject.getJSONObject("firmwareSettings");
                    // firmwareSettings is replaced here, before heartrateMode is read, so a
                    // failure on that key leaves the new affirmations flag stored while the
                    // profile stays unchanged.
                    firmwareSettings = firmwareSettings.edit().affirmations(
                            fwSettingsJson.getBoolean("affirmationsOn")).build();
                    builder.heartRateMode(HeartRateMode.fromServiceName(
                            fwSettingsJson.getString("heartrateMode")));
                }
            } catch (JSONException | ParseException e) {
                // Parse failures become an unchecked RuntimeException, so callers of parseProfile
                // must expect it.
                throw new RuntimeException("Exception in updateProfile(), could not load user profile.", e);
            }
            try {
                profile = builder.build();
            } catch (IllegalStateException e) {
                // The builder rejected the values from the service; log it and retry without the birthday
                // instead of crashing.
                Log.e(TAG, "Service returned bad profile; avoiding crash but user info may be corrupt.", e);
                // The second build clears the birthday. If the builder rejects other values as
                // well, this build can still throw.
                profile = builder.birthday(null).build();
            }

            BriratecBluetoothManager manager = BriratecBluetoothManager.getInstance(context);
            // Like setProfile, this pushes the user to the peripheral only when a tracker id is
            // set and the Bluetooth manager tracks it.
            if (hasTrackerId() && manager.isTracked(trackerId)) {
                manager.updateUser(manager.getPeripheral(trackerId), this);
            }
        }
    }

    // Utility methods for constructing stuff to pass to the service.

    static String constructUser(String email, String password, Context context) {
        // Produces {"user":{"username","password","macAddress","appBundleId"}}, the payload for
        // credential login.
        Map<String, String> innerMap = new HashMap<>();
        Map<String, Object> userParams = new HashMap<>();
        innerMap.put("username", email);
        innerMap.put("password", password);
        String macAddress = getMacAddress(context);
        innerMap.put("macAddress", macAddress);
        innerMap.put("appBundleId", context.getPackageName());
        userParams.put("user", new JSONObject(innerMap));
        return new JSONObject(userParams).toString();
    }

    /**
     * Collects registration data for loginNewUser. Unset numeric fields stay 0.0, and
     * UserParams.toJson treats a stride length of 0 or less as not given.
     */
    public static class UserParamsBuilder {

        private String username;

        private String password;

        private String firstName;

        private String lastName;

        private Date birthday;

        private double height;

        private double weight;

        private double strideLength;

        private Gender gender;

        private Units units;

        /**
         * Creates a new instance of {@link UserParamsBuilder}.  You must specify the user's username
         * and password in order for a server call based on this object to succeed.
         *
         * @param username the username of the user to be created.
         * @param password the password of the user to be created.
         */
        public UserParamsBuilder(String username, String password) {
            // An empty username or password is rejected with a NullPointerException, the same as
            // null, so an empty credential never reaches a request.
            if (username == null || username.length() <= 0)
                throw new NullPointerException("Username cannot be null or zero length.");
            this.username = username;
            if (password == null || password.length() <= 0)
                throw new NullPointerException("Password cannot be null or zero length.");
            this.password = password;
        }

        /**
         * Sets the {@link java.util.Date} at which the user was born.
         *
         * @param birthday the {@link java.util.Date} at which the user was born
         * @return the {@link UserParamsBuilder} instance
         */
        public UserParamsBuilder birthday(Date birthday) {
            this.birthday = birthday;
            return this;
        }

        /**
         * Sets the first name of the user (optional).  If not supplied, this parameter defaults to null.
         *
         * @param firstName the first name of the user (optional)
         * @return the {@link UserParamsBuilder} instance
         */
        public UserParamsBuilder firstName(String firstName) {
            this.firstName = firstName;
            return this;
        }

        /**
         * Sets the gender of the user (optional).
         *
         * @param gender the gender of the user (optional)
         * @return the {@link UserParamsBuilder} instance
         */
        public UserParamsBuilder gender(Gender gender) {
            this.gender = gender;
            return this;
        }

        /**
         * Sets the user's height in centimeters.
         *
         * @param height the height of the user in centimeters (optional)
         * @return the {@link UserParamsBuilder} instance
         */
        public UserParamsBuilder height(double height) {
            this.height = height;
            return this;
        }

        /**
         * Sets the last name of the user (optional).  If not supplied, this parameter defaults to null.
         *
         * @param lastName the last name of the user (optional)
         * @return the {@link UserParamsBuilder} instance
         */
        public UserParamsBuilder lastName(String lastName) {
            this.lastName = lastName;
            return this;
        }

        /**
         * Sets the stride length of the user in centimeters.  If not
         * supplied, this parameter is calculated based on the {@code height} property.
         *
         * @param strideLength the stride length of the user in centimeters (optional)
         * @return the {@link UserParamsBuilder} instance
         */
        public UserParamsBuilder strideLength(double strideLength) {
            this.strideLength = strideLength;
            return this;
        }

        /**
         * Sets the unit (imperial or metric) of the user's units (optional).
         *
         * @param units the units (imperial/metric) of user's units (optional)
         * @return the {@link UserParamsBuilder} instance
         */
        public UserParamsBuilder units(Units units) {
            this.units = units;
            return this;
        }

        /**
         * Sets the weight of the user in kilograms.
         *
         * @param weight the weight of the user in kilograms (optional)
         * @return the {@link UserParamsBuilder} instance
         */
        public UserParamsBuilder weight(double weight) {
            this.weight = weight;
            return this;
        }

        /**
         * Creates a new instance of {@link UserParams}.
         * @return a new instance of {@link UserParams}.
         */
        public UserParams build() {
            return new UserParams(this);
        }
    }

    /**
     * Values for the gender of the user.
     */
    @SuppressWarnings("unused")
    public static enum Gender {

        /**
         * serviceId 1 is the value sent to and read from the service for FEMALE.
         */
        FEMALE(1),
        MALE(2);

        private final int serviceId;

        private Gender(int serviceId) {
            this.serviceId = serviceId;
        }

        /**
         * Only the MALE id 2 maps to MALE; any other value, such as 0, 1 or 3, maps to FEMALE.
         */
        private static Gender fromServiceId(int serviceId) {
            return (serviceId == Gender.MALE.serviceId) ? Gender.MALE : Gender.FEMALE ;
        }

        public int serviceId() {
            return serviceId;
        }
    }

    /**
     * Defines the unit system to be used to represent quantities in the associated {@link com.briratec.rest.DefaultUser}
     * object and in service calls made for activity data by that user.
     *
     */
    public enum Units {

        IMPERIAL(1),
        METRIC(0);

        private final int serviceId;

        public static final double KG_TO_LB = 2.20462;
        public static final double CM_TO_IN = 0.393701;

        private Units(int serviceId) {
            this.serviceId = serviceId;
        }

        public int serviceId() {
            return serviceId;
        }

        /**
         * Only the IMPERIAL id 1 maps to IMPERIAL; any other value, 0 included, maps to METRIC.
         */
        public static Units fromServiceId(int serviceId) {
            return (serviceId == Units.IMPERIAL.serviceId) ? Units.IMPERIAL : Units.METRIC ;
        }

        private static Units fromServiceString(String serviceString) {
            switch (serviceString) {
                case "imperial":
                    return Units.IMPERIAL;
                case "metric":
                    return Units.METRIC;
            }
            throw new IllegalArgumentException("Unknown service unit string " + serviceString + ".");
        }
    }

    /**
     * The set of parameters needed for creating a new user with {@link com.briratec.rest.User#loginNewUser(android.content.Context, com.briratec.rest.User.UserParams, com.briratec.rest.UserLoginCallback)}.
     * Use {@link UserParamsBuilder} to construct a new instance to pass into {@code loginNewUser()}.
     *
     */
    public static class UserParams {

        private final String username;

        private final String password;

        private final String firstName;

        private final String lastName;

        private final Date birthday;

        private final double height;

        private final double weight;

        private final double strideLength;

        private final Gender gender;

        private final Units units;

        /**
         * Copies every builder field, so later changes to the builder do not affect this object.
         */
        private UserParams(UserParamsBuilder builder) {
            username = builder.username;
            password = builder.password;
            firstName = builder.firstName;
            lastName = builder.lastName;
            birthday = builder.birthday;
            height = builder.height;
            weight = builder.weight;
            strideLength = builder.strideLength;
            gender = builder.gender;
            units = builder.units;
        }

        /**
         * Builds the registration payload nested under "user". Gender and units are included only
         * when they are set.
         */
        private String toJson(Context context) {
            Map<String, Object> innerMap = new HashMap<>();
            Map<String, Object> userParams = new HashMap<>();
            innerMap.put("username", username);
            innerMap.put("password", password);
            innerMap.put("firstName", firstName);
            innerMap.put("lastName", lastName);
            innerMap.put("height", height);
            innerMap.put("weight", weight);
            // The birthday is formatted unconditionally, so UserParams needs one before toJson
            // runs.
            String d = Rest.getDateFormat().format(birthday);
            innerMap.put("birthDay", d);
            // An explicit positive stride wins. Otherwise a positive height gives height × 0.414,
            // for example 170 gives 70.38. With neither, "strideLength" is left out.
            if (strideLength > 0) {
                innerMap.put("strideLength", strideLength);
            } else {
                if (height > 0) {
                    innerMap.put("strideLength", height * HEIGHT_TO_STRIDE_RATIO);
                }
            }
            if (gender != null) {
                innerMap.put("gender", gender.serviceId);
            }
            if (units != null) {
                innerMap.put("units", units.serviceId);
            }
            innerMap.put("accountCreationMethod", "EMAIL");
            innerMap.put("appBundleId", context.getPackageName());
            innerMap.put("macAddress", getMacAddress(context));

            // deviceUTCTime is sent in milliseconds, while appUTCTime below is in seconds.
            innerMap.put("deviceUTCTime", System.currentTimeMillis());
            long offset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
            // The offset is truncated to whole hours in the same way as on the Facebook path.
            innerMap.put("timeZoneOffset", TimeUnit.MILLISECONDS.toHours(offset));
            innerMap.put("appUTCTime", TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
            userParams.put("user", new JSONObject(innerMap));

            return new JSONObject(userParams).toString();
        }

        /**
         * Passes height, weight and stride length as stored, including 0.0 when they were not set;
         * unlike toJson, it does not derive a stride from the height. Units are applied only when
         * set.
         */
        private BriratecUserProfile toProfile() {
            BriratecUserProfile.Builder builder = new BriratecUserProfile.Builder();
            builder.firstName(firstName).lastName(lastName).height(height).weight(weight)
                    .strideLength(strideLength).gender(gender);
            if (units != null) {
                builder.units(units);
            }
            return builder.build();
        }

        /**
         * Gets the username of the user.
         * @return the username of the user
         */
        public String getUsername() {
            return username;
        }

        /**
         * Gets the password of the user as plaintext.
         * @return the password of the user
         */
        public String getPassword() {
            return password;
        }
    }

    /**
     * Collects optional data that logout sends with its request; build emits only the parts that
     * were set.
     */
    public static class LogoutBuilder {

        private BriratecUserProfile profile;

        private Map<Goal.Category, Double> goals;

        /**
         * An Integer, so that null can mean no offset was set and the "timeZone" block is left
         * out.
         */
        private Integer timezoneOffset;

        public LogoutBuilder() {
        }

        /**
         * Sets the profile to be changed along with the log-out call to the server.
         * @param profile the new {@link BriratecUserProfile} object from which data are extracted to the log-out call
         * @return this instance of {@link LogoutBuilder}, to allow chained calls.
         */
        public final LogoutBuilder profile(BriratecUserProfile profile) {
            this.profile = profile;
            return this;
        }

        /**
         * Sets the timezone offset to be changed along with the log-out call to the server.
         * @param timezoneOffset the timezone offset for the builder.
         * @return this instance of {@link LogoutBuilder}, to allow chained calls.
         */
        public LogoutBuilder timezoneOffset(int timezoneOffset) {
            this.timezoneOffset = timezoneOffset;
            return this;
        }

        /* package */ JSONObject build() throws JSONException {
            // A builder with nothing set produces {}.
            JSONObject params = new JSONObject();
            if (profile != null) {
                params.put("user", constructProfileObject(profile));
            }

            if (timezoneOffset != null) {
                /**
                 {"timeZone" : {
                 "offset" : Double //offset in hours from UTC
                 "appUTCTime" : Long // UTC time in seconds
                 }*/

                JSONObject innerMap = new JSONObject();
                params.put("timeZone", innerMap);
                innerMap.put("offset", timezoneOffset);
                // The variable holds the current time in milliseconds, which is sent in whole
                // seconds as appUTCTime.
                long offset = new Date().getTime();
                innerMap.put("appUTCTime", TimeUnit.MILLISECONDS.toSeconds(offset));
            }

            if (goals != null) { // Append the goals information;
                JSONObject goals = new JSONObject();
                // Each goal is keyed by its category's goal constant rather than the enum name.
                for (Goal.Category category:this.goals.keySet()) { // need to change to the goal constant
                    goals.put(category.getGoalConstant(), this.goals.get(category));
                }
                params.put("goals", goals);
            }
            return params;
        }
    }

    /**
     * Builds the Facebook registration payload from the user object. It needs a profile with a
     * non-null gender, and "birthDay" carries the yyyy-MM-dd string set by
     * loginBriratecWithFacebook.
     */
    static String constructUserFromFacebookParams(User user, String facebookAccessToken, Context context) {
        Map<String, Object> innerMap = new HashMap<>();
        Map<String, Object> userParams = new HashMap<>();
        Map<String, String> fbInnerMap = new HashMap<>();
        innerMap.put("username", user.getUsername());
        innerMap.put("firstName", user.getProfile().getFirstName());
        innerMap.put("lastName", user.getProfile().getLastName());
        innerMap.put("gender", user.getProfile().getGender().serviceId());
        innerMap.put("birthDay", user.getBirthday());
        innerMap.put("accountCreationMethod", "FACEBOOK");
        innerMap.put("macAddress", getMacAddress(context));
        innerMap.put("appBundleId", context.getPackageName());

        fbInnerMap.put("facebookId", user.getFacebookId());
        fbInnerMap.put("facebookUserAccessToken", facebookAccessToken);
        // The Facebook id and access token go in a nested "facebook" object inside "user".
        innerMap.put("facebook", new JSONObject(fbInnerMap));
        userParams.put("user", new JSONObject(innerMap));
        return new JSONObject(userParams).toString();
    }

    /**
     * Returns whatever WifiInfo reports for the Wi-Fi connection; the result is sent as
     * "macAddress" in the login and registration payloads.
     */
    @SuppressLint("HardwareIds")
    private static String getMacAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return wifiInfo.getMacAddress();
    }

    /**
     * Serialization writes a UserProxy snapshot instead of the User itself.
     */
    private Object writeReplace() {
        return new UserProxy(this);
    }

    /**
     * Because readObject always throws, a User can be restored only through UserProxy.readResolve.
     */
    private void readObject(ObjectInputStream in) throws InvalidObjectException {
        // defense from Java serialization attacks
        throw new InvalidObjectException("Proxy required");
    }

    // defense from Java serialization attacks
    private static class UserProxy implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * The fields copied here are the only ones that survive serialization. Firmware settings,
         * snid, child users and the logged-out flag are not copied, so after readResolve they keep
         * whatever the cached instance already held.
         */
        private final long briratecUserId;
        private final String username, userAccessToken, trackerId, birthday, connectorAppUserAccessToken;
        private final BriratecUserProfile profile;
        private final Date accountCreated;
        private final Map<Goal.Category, Double> goalsMap;
        private final long expires;
        /**
         * motionState and extras are inherited from DefaultUser and are copied like the fields of
         * User itself.
         */
        private final Motion motionState;
        private final String facebookId;
        private final HashMap<String, com.briratec.app.model.Extra> extras;

        private UserProxy(User user) {
            briratecUserId = user.briratecUserId;
            username = user.username;
            userAccessToken = user.userAccessToken;
            trackerId = user.trackerId;
            birthday = user.birthday;
            connectorAppUserAccessToken = user.connectorAppUserAccessToken;
            profile = user.profile;
            accountCreated = user.accountCreated;
            goalsMap = user.goalsMap;
            expires = user.expires;
            motionState = user.motionState;
            facebookId = user.facebookId;
            extras = user.extras;
        }

        private Object readResolve() throws ObjectStreamException {
            // Deserializing returns the instance cached for this id and overwrites its fields with
            // the stream's values, so every holder of that User sees the restored data.
            User user = User.getInstance(briratecUserId);
            user.briratecUserId = briratecUserId;
            user.username = username;
            user.userAccessToken = userAccessToken;
            user.trackerId = trackerId;
            user.birthday = birthday;
            user.connectorAppUserAccessToken = connectorAppUserAccessToken;
            user.profile = profile;
            user.accountCreated = accountCreated;
            user.goalsMap = goalsMap;
            user.expires = expires;
            user.motionState = motionState;
            user.facebookId = facebookId;
            user.extras = extras;
            return user;
        }
    }
}
