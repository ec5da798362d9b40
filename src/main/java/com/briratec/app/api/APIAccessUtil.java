/*
 * Turns app actions into request intents for the REST service: friend requests, chat messages,
 * goals, baby profile, tiles and pictures, plus chart, sleep, stats and status fetches. Most
 * methods follow the same path. They assemble a JSON payload, header values or URL path parts,
 * pass them with a URL key, the user and a receiver through IntentParams.Builder, and start the
 * service. downloadCharts, postEntitlementAcknowledgment and pushBabyProfileToService build their
 * own ExtendedResultReceiver, which writes a file or preferences, or forwards to a listener, when
 * the reply arrives. parseSleepData is a pure helper that sums sleep minutes from a response
 * string into a Bundle. postMessageStatus and verifyDeviceId answer the receiver directly without
 * starting the service.
 */
package com.briratec.app.api;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.briratec.app.android.UserPersister;
import com.briratec.app.android.charts.ChartActivityType;
import com.briratec.app.android.charts.ChartUtil;
import com.briratec.app.android.features.settings.BabySettingsListener;
import com.briratec.app.android.features.sleep.SleepDataManager;
import com.briratec.app.android.features.sleep.SleepSummaryRow;
import com.briratec.app.android.receivers.ExtendedResultReceiver;
import com.briratec.app.constants.AndroidConstants;
import com.briratec.app.manager.SocialManager;
import com.briratec.app.model.database.table.row.Row;
import com.briratec.app.util.AppLinkUtil;
import com.briratec.app.util.DateUtil;
import com.briratec.app.util.EnabledFeaturesUtil;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.rest.AppUrl;
import com.briratec.rest.BaseRestService;
import com.briratec.rest.Goal;
import com.briratec.rest.IntentParams;
import com.briratec.rest.Motion;
import com.briratec.rest.RestError;
import com.briratec.rest.RestResult;
import com.briratec.rest.BriratecRestService;
import com.briratec.rest.User;
import com.briratec.rest.data.ChildUser;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers that build BriratecRestService intents and start the service. Each method returns
 * once the service is started, and results arrive later on the given ResultReceiver.
 */
public class APIAccessUtil {

    /**
     * Tag passed to every Log call in this class, so all its messages can be filtered together.
     */
    private static final String TAG = "APIAccessUtil";

    /**
     * Posts an accept action to post_friends_action for the pending request sent by
     * requestFromUserId. The request id is looked up in SocialManager by that sender id, so the
     * payload carries both the sender and the request, for example
     * {"action":"accept","userId":42,"requestId":...}.
     */
    public static void acceptFriendRequest(Context activityContext, User u, ResultReceiver receiver, long requestFromUserId) {
        HashMap<String, Object> params = new HashMap<>();

        params.put("action", "accept");
        params.put("userId", requestFromUserId);
        // Built exactly as in declineFriendRequest; the two methods differ only in the action
        // value.
        params.put("requestId", SocialManager.getInstance().getPendingFriendRequestId(requestFromUserId));

        JSONObject payload = new JSONObject(params);

        Intent post = BriratecRestService.buildPostIntent(
                new IntentParams.Builder(activityContext, "post_friends_action", receiver)
                        .cls(BriratecRestService.class)
                        .payload(payload.toString())
                        .user(u)
                        .build());
        activityContext.startService(post);
    }

    /**
     * Sends a friend request to a single user. The request key takes an array of ids, so the one
     * id is wrapped in a JSONArray and the payload becomes {"userIds":[42]} for userToFriendId 42.
     */
    public static void addFriend(Context activityContext, User u, long userToFriendId, ResultReceiver receiver) {
        JSONArray userIds = new JSONArray();
        userIds.put(userToFriendId);

        HashMap<String, Object> params = new HashMap<>();
        params.put("userIds", userIds);

        JSONObject payload = new JSONObject(params);

        Intent post = BriratecRestService.buildPostIntent(
                new IntentParams.Builder(activityContext, "post_friends_request", receiver)
                        .cls(BriratecRestService.class)
                        .payload(payload.toString())
                        .user(u)
                        .build());
        activityContext.startService(post);
    }

    /**
     * Mirror of acceptFriendRequest with action reject, sent to the same post_friends_action key
     * with the same userId and requestId fields.
     */
    public static void declineFriendRequest(Context activityContext, User u, ResultReceiver receiver, long requestFromUserId) {
        HashMap<String, Object> params = new HashMap<>();

        params.put("action", "reject");
        params.put("userId", requestFromUserId);
        params.put("requestId", SocialManager.getInstance().getPendingFriendRequestId(requestFromUserId));

        JSONObject payload = new JSONObject(params);

        Intent post = BriratecRestService.buildPostIntent(
                new IntentParams.Builder(activityContext, "post_friends_action", receiver)
                        .cls(BriratecRestService.class)
                        .payload(payload.toString())
                        .user(u)
                        .build());
        activityContext.startService(post);
    }

    /**
     * Downloads one chart resource for chartType and caches the raw response text in the app's
     * files directory. The anonymous receiver acts only on result code 200. It picks the file name
     * from the chart type, writes the body, records the ETag and marks the type available. Once
     * every chart type is flagged, it also stores the user's age group. The request itself is
     * built at the end of the method, after the receiver exists.
     */
    public static void downloadCharts(final Context context, final ChartActivityType chartType, final User u) {
        // Captured as final so the receiver callback, which runs later when the service replies,
        // can still write the ETag and age group into the "user" preferences file.
        final SharedPreferences mPrefs = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        // new Handler() binds to the calling thread's Looper, so the callback runs on that thread,
        // and the caller must be on a thread that has one.
        ExtendedResultReceiver receiver = new ExtendedResultReceiver(new Handler(), context) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle resultData) {
                File file = null;
                switch (resultCode) {
                    case 200:
                        String rawResponse = BaseRestService.getResponseStringFromBundle(resultData);

                        // The order matters: a type with a service metric key gets a generated
                        // file name first, and only types without one are checked against CSS and
                        // JS for the fixed bundle names.
                        if (chartType.getServiceChartMetricKey() != null) {
                            file = new File(context.getFilesDir(), ChartUtil.fileNameBuilder(chartType.getServiceChartMetricKey()));
                        } else if (chartType == ChartActivityType.CSS) {
                            file = new File(context.getFilesDir(), "bundle.css");
                        } else if (chartType == ChartActivityType.JS) {
                            file = new File(context.getFilesDir(), "bundle.js");
                        }
                        // file stays null when the type has no metric key and is neither CSS nor
                        // JS; that case is reported in the else branch instead of writing
                        // anything.
                        if (file != null) {
                            try {
                                if (!file.exists()) {
                                    file.createNewFile();
                                }
                                // FileWriter without the append flag truncates, so each successful
                                // download replaces the previous cached contents rather than
                                // adding to them.
                                BufferedWriter writer = new BufferedWriter(new FileWriter(file));
                                try {
                                    writer.write(rawResponse);
                                } finally {
                                    writer.close();
                                }

                                // The ETag comes from the result bundle and is stored only when
                                // present. It is saved under the "webcharts" key whichever chart
                                // type was fetched.
                                String etag = resultData.getString("ETag");
                                if (etag != null) {
                                    SharedPreferencesUtil.setEtag(mPrefs, etag, "webcharts");
                                }

                                // Flags this type before checking the full set, so the download
                                // that completes the set is the one that computes the age group;
                                // earlier downloads only set their own flag.
                                SharedPreferencesUtil.setChartAvailableByType(context, chartType, true);
                                if (SharedPreferencesUtil.getAllChartsAvailable(context)) {
                                    Log.i(TAG, "Webcharts: success downloading type " + chartType + ".");
                                    try {
                                        if (u.getBirthday() != null) {
                                            // The birthday is parsed as yyyy-MM-dd in a fixed
                                            // English locale, for example "2015-03-01", and the
                                            // age from DateUtil.getAge is stored as the chart age
                                            // group. A malformed string falls into the
                                            // ParseException catch below.
                                            int userAge = DateUtil.getAge(new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(u.getBirthday()));
                                            SharedPreferencesUtil.setChrChartsAgeGroup(mPrefs, userAge);
                                        } else {
                                            Crashlytics.getInstance().core.logException(new IllegalArgumentException("Webcharts: No birthday was found for user."));
                                            Log.e(TAG, "Webcharts: " + " " + chartType + " No birthday was found for user");
                                        }
                                    } catch (ParseException e) {
                                        Crashlytics.getInstance().core.logException(e);
                                        Log.e(TAG, "Webcharts: " + " " + chartType + " ParseException thrown when trying to parse birthday: " + e);
                                    }

                                }

                            } catch (IOException e) {
                                Crashlytics.getInstance().core.logException(e);
                                Log.e(TAG, "Webcharts: " + " " + chartType + " IOException thrown when writing downloaded DOM to file.", e);
                            }
                        } else {
                            Crashlytics.getInstance().core.logException(new IllegalArgumentException("Tried to download chart file that does not exist: " + chartType.name()));
                            Log.e(TAG, "Webcharts: Tried to download " + chartType + " chart file that does not exist: " + chartType.name());
                        }
                        break;
                    // Any code other than 200 is only logged and reported to Crashlytics; no file,
                    // ETag or availability flag changes, so that type keeps its earlier state.
                    default:
                        Crashlytics.getInstance().core.log("Failed to download charts to cache with result code: " + resultCode);
                        Log.e(TAG, "Webcharts: Failed to download " + chartType + " charts to cache with result code: " + resultCode);
                        break;
                }
            }
        };
        // Only chart types with an app URL key can be requested. For the rest, the receiver is
        // sent code 0 with an empty Bundle instead of starting the service.
        if (chartType.getAppUrlKey() != null) {
            ContentValues headerValues = new ContentValues();
            Locale locale = Locale.getDefault();
            String language = locale.getLanguage();
            // Builds a language tag from the default locale: language "en" with country "US" gives
            // "en-US", and an empty country leaves just "en".
            if (language != null && locale.getCountry() != null && !locale.getCountry().isEmpty()) {
                language += "-" + locale.getCountry();
            }
            headerValues.put("Accept-Language", language);
            // Sends the package name as the appBundleId header alongside the language.
            headerValues.put("appBundleId", context.getPackageName());
            Intent get = BriratecRestService.buildGetIntent(
                    new IntentParams.Builder(context, chartType.getAppUrlKey().key(), receiver)
                            .cls(BriratecRestService.class)
                            .headervalues(headerValues)
                            .user(u)
                            .readTimeout(60 * 1000)
                            .build());
            context.startService(get);
        } else {
            Log.e(TAG, "Can't download chart, type " + chartType + " does not support charts.");
            receiver.send(0, new Bundle());
        }
    }

    /**
     * The URL key comes from the partner's availability key, so one method serves every LinkedApp
     * value.
     */
    public static void getAppLinkAvailability(Context context, User u, ResultReceiver receiver, AppLinkUtil.LinkedApp partner) {
        String partnerUrl = partner.getAvailabilityUrlKey();
        context.startService(BriratecRestService.buildGetIntent(new IntentParams.Builder(context,
                partnerUrl, receiver).user(u).cls(BriratecRestService.class).build()));
    }

    /**
     * Fetches the baby profile with path parts user/<id> taken from the user's id, the same path
     * pushBabyProfileToService writes to. urlParams gets null for query parameters.
     */
    public static void getBabyProfile(Context activityContext, User u, ExtendedResultReceiver receiver) {
        List<String> paths = new ArrayList<>();
        paths.add("user");
        paths.add(Long.toString(u.getBriratecUserId()));
        Intent get = BriratecRestService.buildGetIntent(
                new IntentParams.Builder(activityContext, AppUrl.BABY_PROFILE.key(), receiver)
                        .cls(BriratecRestService.class)
                        .urlParams(paths, null)
                        .user(u)
                        .build());
        activityContext.startService(get);
    }

    /**
     * Requests chart activity from three months ago through yesterday, so today is left out. Both
     * dates are formatted yyyy-MM-dd with Locale.US so the digits stay ASCII whatever the device
     * locale, and they travel as header values.
     */
    public static void getChartActivityData(Context context, User u, ResultReceiver receiver) {
        ContentValues headerValues = new ContentValues();
        headerValues.put("startDate", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(getThreeMonthsAgo()));
        headerValues.put("endDate", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(getYesterday()));
        context.startService(BriratecRestService.buildGetIntent(
                new IntentParams.Builder(context, "get_charts", receiver)
                        .cls(BriratecRestService.class)
                        .headervalues(headerValues)
                        .user(u)
                        .build()));
    }

    /**
     * Reads the general notification settings; postGeneralNotificationSettingsRequest writes to
     * the same key.
     */
    public static void getGeneralNotificationSettingsRequest(Context activityContext, User u, ResultReceiver receiver) {
        activityContext.startService(BriratecRestService.buildGetIntent(
                new IntentParams.Builder(activityContext, "rest_general_notifications", receiver)
                        .user(u)
                        .cls(BriratecRestService.class)
                        .build()));
    }

    /**
     * Chooses the questionnaire programme code from enabled feature tags. The first tag checked
     * wins if both are present, and null is returned when neither is.
     */
    public static String getProgramme() {
        String programme = null;

        if (EnabledFeaturesUtil.hasTag("lyrica")) {
            programme = "ecpq";
        } else if (EnabledFeaturesUtil.hasTag("xeljanz")) {
            programme = "haq";
        }

        return programme;
    }

    /**
     * Prefixes the programme with "/" and passes it as the single path part of the questionnaire
     * status URL.
     */
    public static void getQuestionnaireStatus(Context context, ResultReceiver receiver, User u) {
        String programme = "/" + getProgramme();

        List<String> paths = new ArrayList<>();
        paths.add(programme);

        Intent get = BriratecRestService.buildGetIntent(
                new IntentParams.Builder(context, AppUrl.GET_QUESTIONNAIRE_STATUS.key(), receiver)
                        .cls(BriratecRestService.class)
                        .user(u)
                        .urlParams(paths, null)
                        .build());

        context.startService(get);
    }

    /**
     * Fetches sleep from three months ago through today, since endDate is new Date().
     * getChartActivityData, by contrast, stops at yesterday.
     */
    public static void getSleep(Context context, User u, ResultReceiver receiver) {
        ContentValues headerValues = new ContentValues();
        headerValues.put("startDate", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(getThreeMonthsAgo()));
        headerValues.put("endDate", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));
        context.startService(BriratecRestService.buildGetIntent(
                new IntentParams.Builder(context, "get_sleep", receiver)
                        .cls(BriratecRestService.class)
                        .headervalues(headerValues)
                        .user(u)
                        .build()));
    }

    /**
     * startTime and endTime are epoch milliseconds. They are boxed to Long, which
     * DateFormat.format(Object) accepts as a millisecond Number, then formatted by DateUtil's
     * formatter into the two date headers.
     */
    public static void getSleepDataForRange(Context context, User u, ResultReceiver receiver, long startTime, long endTime) {
        ContentValues headerValues = new ContentValues();
        headerValues.put("startDate", DateUtil.getDateFormatter().format(startTime));
        headerValues.put("endDate", DateUtil.getDateFormatter().format(endTime));
        context.startService(BriratecRestService.buildGetIntent(
                new IntentParams.Builder(context, "get_sleep", receiver)
                        .cls(BriratecRestService.class)
                        .headervalues(headerValues)
                        .user(u)
                        .build()));
    }

    /**
     * Uses calendar month arithmetic, not a fixed day count. Calendar.add clamps the day of month,
     * so May 31 minus three months gives the last day of February.
     */
    private static Date getThreeMonthsAgo() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.MONTH, -3);
        return cal.getTime();
    }

    /**
     * Sends today's date from DateUtil as the activityDate header so the stats returned are for
     * the current day.
     */
    public static void getUpdatedStats(Context activityContext, User u, ResultReceiver receiver) {
        ContentValues headerValues = new ContentValues();
        headerValues.put("activityDate", DateUtil.getCurrentDateAsString());

        activityContext.startService(BriratecRestService.buildGetIntent(
                new IntentParams.Builder(activityContext, "get_stats", receiver)
                        .cls(BriratecRestService.class)
                        .headervalues(headerValues)
                        .user(u)
                        .build()));
    }

    /**
     * Takes the user from UserPersister rather than a parameter, so it sends whatever user is
     * stored for this context at call time.
     */
    public static void getWalgreensAvailability(Context context, ResultReceiver receiver) {
        User u = UserPersister.getInstance().getUser(context);
        context.startService(BriratecRestService.buildGetIntent(new IntentParams.Builder(
                context, "get_WG_status", receiver).user(u).cls(BriratecRestService.class).build()));
    }

    /**
     * Now minus a fixed DAY_IN_MILLIS, giving the same time of day one day back. Callers here
     * format it to yyyy-MM-dd and keep only the date.
     */
    public static Date getYesterday() {
        return new Date(new Date().getTime() - AndroidConstants.DAY_IN_MILLIS);
    }

    /**
     * One-day window: startDate and endDate are both yesterday's date, for example 2024-05-09 for
     * each, reusing one formatter.
     */
    public static void getYesterdayActivityData(Context context, User u, ResultReceiver receiver) {
        ContentValues headerValues = new ContentValues();
        SimpleDateFormat sdFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        headerValues.put("startDate", sdFormatter.format(getYesterday()));
        headerValues.put("endDate", sdFormatter.format(getYesterday()));
        context.startService(BriratecRestService.buildGetIntent(
                new IntentParams.Builder(context, "get_charts", receiver)
                        .cls(BriratecRestService.class)
                        .headervalues(headerValues)
                        .user(u)
                        .build()));
    }

    /**
     * Wraps attributes in the envelope {"data":{"id":id,"type":type,"attributes":{...}}}.
     * postGoals uses it with the user id and type "goals".
     */
    private static JSONObject jsonRequestBuilder(String id, String type, JSONObject attributes) {
        Map<String, Object> map = new HashMap<>();
        Map<String, Object> outerMap = new HashMap<>();
        map.put("id", id);
        map.put("type", type);
        map.put("attributes", attributes);
        outerMap.put("data", new JSONObject(map));
        return new JSONObject(outerMap);
    }

    /**
     * The conversation id is sent as the chat_thread header rather than as a path part.
     */
    public static void loadChatMessages(Context context, User u, ResultReceiver receiver, long conversationId) {
        ContentValues headerValues = new ContentValues();
        headerValues.put("chat_thread", conversationId);

        context.startService(BriratecRestService.buildGetIntent(new IntentParams.Builder(context,"get_conversation", receiver)
                .cls(BriratecRestService.class)
                .headervalues(headerValues)
                .user(u)
                .build()));
    }

    /**
     * Fetches the list of chat threads; loadChatMessages then loads one thread by its id.
     */
    public static void loadChatThreads(Context context, User u, ResultReceiver receiver) {
        context.startService(BriratecRestService.buildGetIntent(new IntentParams.Builder(context,"get_message_board", receiver)
                .user(u)
                .cls(BriratecRestService.class)
                .build()));
    }

    /**
     * Loads the friend list; loadPendingFriendRequests covers requests that are not yet accepted.
     */
    public static void loadFriends(Context context, User u, ResultReceiver receiver) {
        context.startService(BriratecRestService.buildGetIntent(new IntentParams.Builder(context, "get_friends", receiver)
                .user(u)
                .cls(BriratecRestService.class)
                .build()));
    }

    /**
     * Asks for the leaderboard of the current date, taken from the same DateUtil string as
     * getUpdatedStats.
     */
    public static void loadLeaderBoard(Context activityContext, User u, ResultReceiver receiver) {
        ContentValues headerValues = new ContentValues();
        headerValues.put("activityDate", DateUtil.getCurrentDateAsString());

        activityContext.startService(BriratecRestService.buildGetIntent(
                new IntentParams.Builder(activityContext, "get_leaderboard", receiver)
                        .cls(BriratecRestService.class)
                        .headervalues(headerValues)
                        .user(u)
                        .build()));
    }

    public static void loadPendingFriendRequests(Context activityContext, User u, ResultReceiver receiver) {
        activityContext.startService(BriratecRestService.buildGetIntent(
                new IntentParams.Builder(activityContext, "get_friends_request", receiver)
                        .user(u)
                        .cls(BriratecRestService.class)
                        .build()));
    }

    /**
     * Fetches today's sleep summary through SleepDataManager instead of the REST intent path. On
     * success it stores deep plus light minutes in the given preferences, for example 120 + 240 =
     * 360. On error it only logs the error titles and leaves the preferences unchanged.
     */
    public static void loadTodaySleepData(Context context, User u, final SharedPreferences mPrefs) {
        SleepDataManager mSleepDataManager = new SleepDataManager();
        mSleepDataManager.getSingleSleepSummaryData(context, u, new SleepDataManager.SleepDataListener() {

            @Override
            public void onDataRetrieved(Row[] rows, boolean fromWebService) {
                // Only the first row is read, and it is cast to SleepSummaryRow.
                SleepSummaryRow singleSleepData = (SleepSummaryRow) rows[0];

                SharedPreferencesUtil.setSleepMinutes(mPrefs, singleSleepData.getDeep() + singleSleepData.getLight());
            }

            @Override
            public void onErrorRetrieved(RestResult result, RestError[] errorDetails) {
                // Error titles are joined with a trailing separator, for example two errors titled
                // A and B give "A, B, ".
                String errStr = "";
                if (errorDetails != null) {
                    for (RestError errorDetail : errorDetails) {
                        errStr += errorDetail.getTitle() + ", ";
                    }
                }
                Log.e(TAG, "something went wrong fetching single summary data: " + errStr);
            }
        }, new Date());
    }

    /**
     * Sums sleep entries from a response whose "sleep" array holds entries with logs, totalMinutes
     * and typeMinutes. An entry counts only if its computed end time falls within
     * beginTimeInclusive..endTimeInclusive, both epoch milliseconds and both ends inclusive.
     * Missing keys or wrong types raise JSONException to the caller. The returned Bundle holds the
     * total under sleep_total_minutes and the three per-type sums under sleep_type_minutes.
     */
    public static Bundle parseSleepData(String sleepData, long beginTimeInclusive, long endTimeInclusive) throws JSONException {
        int totalSleepMinutes = 0;
        // Three buckets indexed like the response's typeMinutes array, positions 0, 1 and 2.
        int[] typeMinutes = new int[] {0, 0, 0};

        Bundle metrics = new Bundle();

        JSONObject mainResponse = new JSONObject(sleepData);

        JSONArray sleepArray = mainResponse.getJSONArray("sleep");

        for (int i = 0; i < sleepArray.length(); ++i) {
            JSONObject sleepJson = sleepArray.getJSONObject(i).getJSONArray("logs") == null ? null : sleepArray.getJSONObject(i);

            JSONArray logs = sleepJson.getJSONArray("logs");

            // Only the first log of each entry is read, and it supplies the start time for the
            // range check.
            JSONObject onlyLog = logs.getJSONObject(0);

            // startTime comes in seconds from the server, converted to milliseconds below
            long startMillis = onlyLog.getLong("startTime");

            // The entry's totalMinutes is used both to compute its end time and as the amount
            // added to the total.
            int totalDuration = sleepJson.getInt("totalMinutes");

            // get entry end date in milliseconds, totalDuration is in minutes
            long endTimeMillis = TimeUnit.SECONDS.toMillis(startMillis) + TimeUnit.MINUTES.toMillis(totalDuration);

            // Filters on end time, not start, so a sleep that began before the range but ended
            // inside it counts in full. Example: startTime 1000 s gives 1,000,000 ms, plus 30
            // minutes (1,800,000 ms) ends at 2,800,000 ms, which is kept if the range covers it.
            if (endTimeMillis >= beginTimeInclusive && endTimeMillis <= endTimeInclusive) {
                totalSleepMinutes += totalDuration;

                // Requires at least three values in typeMinutes; a shorter array makes getInt
                // throw JSONException, which aborts the whole parse.
                JSONArray minutesByType = sleepJson.getJSONArray("typeMinutes");
                typeMinutes[0] += minutesByType.getInt(0);
                typeMinutes[1] += minutesByType.getInt(1);
                typeMinutes[2] += minutesByType.getInt(2);
            }
        }

        metrics.putInt("sleep_total_minutes", totalSleepMinutes);

        metrics.putIntArray("sleep_type_minutes", typeMinutes);

        return metrics;
    }

    /**
     * Posts {"data":{"attributes":{"status":"entitled" or "disentitled"},"id":<stored transaction
     * id>,"type":"disentitlementRequest"}}. A 204 reply clears the stored transaction id. Any
     * other code is logged and the id is kept, so a later call sends the same id again.
     */
    public static void postEntitlementAcknowledgment(final Context context, User u, boolean entitled) {
        try {
            // attributes
            JSONObject attributes = new JSONObject();
            attributes.put("status", entitled ? "entitled" : "disentitled");
            // data
            JSONObject data = new JSONObject();
            data.put("attributes", attributes);
            // With org.json, put with a null value removes the key, so if no transaction id is
            // stored the "id" field is left out of data.
            data.put("id", SharedPreferencesUtil.getEntitlementAcknowledgedTransactionId(context));
            data.put("type", "disentitlementRequest");
            // container
            JSONObject payload = new JSONObject();
            payload.put("data", data);

            // Service call
            ExtendedResultReceiver responseHandler = new ExtendedResultReceiver(new Handler(), context) {
                @Override
                public void onReceiveValidResult(int resultCode, Bundle resultData) {
                    switch (resultCode) {
                        // 204 No Content marks success; only then is the acknowledged transaction
                        // id reset to null.
                        case 204:
                            SharedPreferencesUtil.setEntitlementAcknowledgedTransactionId(context, null);
                            break;
                        default:
                            Log.e(TAG, "problem acknowledging entitlement, " + resultCode + ", " + BriratecRestService
                                    .getResponseStringFromBundle(resultData));
                            break;
                    }
                }
            };

            // Request and response are both plain strings, matching how the receiver reads the
            // reply with getResponseStringFromBundle.
            Intent get = BriratecRestService.buildPostIntent(
                    new IntentParams.Builder(context, AppUrl.POST_ENTITLEMENT_ACKNOWLEDGEMENT.key(), responseHandler)
                            .cls(BriratecRestService.class)
                            .requestBodyContentType(BaseRestService.ContentType.STRING)
                            .responseContentType(BaseRestService.ContentType.STRING)
                            .payload(payload.toString())
                            .user(u)
                            .build());

            context.startService(get);

        } catch (JSONException e) {
            // A JSON error is rethrown unchecked, so unlike the other builders here nothing is
            // sent and the caller sees the failure.
            throw new RuntimeException(e);
        }
    }

    /**
     * The caller supplies the payload already serialized, and it is sent unchanged.
     */
    public static void postGeneralNotificationSettingsRequest(Context activityContext, User u, ResultReceiver receiver, String payload) {
        activityContext.startService(BriratecRestService.buildPostIntent(
                new IntentParams.Builder(activityContext, "rest_general_notifications", receiver)
                        .cls(BriratecRestService.class)
                        .payload(payload)
                        .user(u)
                        .build()));
    }

    /**
     * Copies each goal category's value from the Bundle under its goal constant and posts it
     * wrapped by jsonRequestBuilder. If the Bundle lacks a key, get returns null and org.json's
     * put removes that key, so that goal is simply omitted.
     */
    public static void postGoals(Context activityContext, User u, ResultReceiver receiver, Bundle payload) {
        JSONObject goals = new JSONObject();

        try {
            for (Goal.Category category : Goal.Category.values()) {
                // Stair and run goals are not posted
                if (category == Goal.Category.STAIR || category == Goal.Category.RUN) {
                    continue;
                }
                goals.put(category.getGoalConstant(), payload.get(category.getGoalConstant()));
            }
        } catch (JSONException e) {
            // A JSONException, for example from a NaN or infinite number, is logged, and the goals
            // added before it are still posted.
            Crashlytics.getInstance().core.logException(e);
        }

        // The envelope id is the user id as a string, for example "42", with type "goals".
        JSONObject json = jsonRequestBuilder(String.valueOf(u.getBriratecUserId()), "goals", goals);

        activityContext.startService(BriratecRestService.buildPostIntent(
                new IntentParams.Builder(activityContext, "post_goals", receiver)
                        .cls(BriratecRestService.class)
                        .payload(json.toString())
                        .user(u)
                        .build()));
    }

    public static void postMessageStatus(Context context, String userId, String[] rowIds, ResultReceiver receiver)
            throws JSONException {
        // Not supported: always replies with result code 0
        Bundle bundle = new Bundle();
        // The Bundle carries a STRING-typed message in place of a server body.
        BaseRestService.ContentType.STRING.addToBundle(bundle, "post message status not supported");
        receiver.send(0, bundle);
    }

    /**
     * The tile configuration payload is supplied by the caller and posted as given.
     */
    public static void postTileConfiguration(Context activityContext, User u, ResultReceiver receiver, String payload) {
        activityContext.startService(BriratecRestService.buildPostIntent(
                new IntentParams.Builder(activityContext, "post_tiles_config", receiver)
                        .cls(BriratecRestService.class)
                        .payload(payload)
                        .user(u)
                        .build()));
    }

    /**
     * Sends the child's name, birth date and gender as {"data":{"type":"baby","attributes":{...}}}
     * to the user/<id> profile path. It uses PUT with the child id when the child already exists
     * and POST otherwise. The receiver hands the result code and raw response string to the
     * listener.
     */
    public static void pushBabyProfileToService(Context context, User u, final ChildUser child, boolean childAlreadyExists, final BabySettingsListener listener) {
        ExtendedResultReceiver babySettingsReceiver = new ExtendedResultReceiver(new Handler(), context) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle resultData) {
                String responseVal = BriratecRestService.getResponseStringFromBundle(resultData);
                listener.onBabySettingsPushed(resultCode, responseVal);
            }

        };

        Intent actionWithChild = null;
        try {
            JSONObject attributes = new JSONObject();
            attributes.put("name", child.getChildName());
            attributes.put("birthDate", child.getChildBirthDate());

            Object childGender = child.getChildGender();
            // A null gender becomes JSONObject.NULL so the field is serialized as "gender":null;
            // putting a plain null would drop the key entirely.
            if (childGender == null) {
                childGender = JSONObject.NULL;
            }

            attributes.put("gender", childGender);

            JSONObject data = new JSONObject();
            data.put("attributes", attributes);
            data.put("type", "baby");
            // The id is added only for an update, so a POST creating a new child carries no id.
            if (childAlreadyExists) {
                data.put("id", child.getChildId());
            }

            List<String> paths = new ArrayList<>();
            paths.add("user");
            paths.add(Long.toString(u.getBriratecUserId()));

            // Container
            JSONObject payload = new JSONObject();
            payload.put("data", data);

            // Both request directions use STRING content types, matching
            // getResponseStringFromBundle in the receiver.
            IntentParams params =
                    new IntentParams.Builder(context, AppUrl.BABY_PROFILE.key(), babySettingsReceiver)
                            .cls(BriratecRestService.class)
                            .payload(payload.toString())
                            .requestBodyContentType(BaseRestService.ContentType.STRING)
                            .responseContentType(BaseRestService.ContentType.STRING)
                            .urlParams(paths, null)
                            .user(u)
                            .build();

            // Picks the HTTP method from the same flag that decided whether the id was included.
            if (childAlreadyExists) {
                actionWithChild = BriratecRestService.buildPutIntent(params);
            } else {
                actionWithChild = BriratecRestService.buildPostIntent(params);
            }

            context.startService(actionWithChild);

        } catch (JSONException e) {
            // On a JSON error nothing is started, so the listener receives no callback for this
            // call.
            Crashlytics.getInstance().core.logException(e);
            Log.e(TAG, "There was a problem getting child settings from JSONObject.", e);
        }
    }

    /**
     * Fetches the webchart version key; the caller's receiver handles the reply.
     */
    public static void refreshCharts(Context activityContext, ResultReceiver receiver, User u) {
        activityContext.startService(BriratecRestService.buildGetIntent(
                new IntentParams.Builder(activityContext, AppUrl.GET_V3_WEBCHART_VERSION.key(), receiver)
                        .cls(BriratecRestService.class)
                        .user(u)
                        .build()));
    }

    /**
     * Unfriends one user with the same {"userIds":[id]} shape as addFriend. Here put is used, so
     * its JSONException is caught and logged, and the payload is still sent.
     */
    public static void removeFriend(Context activityContext, User u, long userToRemoveId, ResultReceiver receiver) {
        JSONArray userIds = new JSONArray();
        userIds.put(userToRemoveId);

        JSONObject payload = new JSONObject();

        try {
            payload.put("userIds", userIds);
        } catch (JSONException e) {
            Crashlytics.getInstance().core.logException(e);
        }

        String json = payload.toString();

        activityContext.startService(BriratecRestService.buildPostIntent(
                new IntentParams.Builder(activityContext, "post_unfriend", receiver)
                        .cls(BriratecRestService.class)
                        .payload(json)
                        .user(u)
                        .build()));
    }

    /**
     * Compresses the bitmap to PNG, which is lossless, so the quality value 100 does not change
     * the output. The byte payload is posted with an empty header set and a STRING response type.
     */
    public static void saveProfilePictureToServer(Context context, User u, ResultReceiver receiver, Bitmap picture) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] data = stream.toByteArray();

        ContentValues headerValues = new ContentValues();
        Intent saveImage = BriratecRestService.buildPostIntent(
                new IntentParams.Builder(context, "post_profile_picture", receiver)
                        .cls(BriratecRestService.class)
                        .headervalues(headerValues)
                        .payload(data)
                        .user(u)
                        .requestBodyContentType(BaseRestService.ContentType.BYTE_ARRAY)
                        .responseContentType(BaseRestService.ContentType.STRING)
                        .build());
        // moveBodyIntoFile returns the intent to start, using "profile_picture" as the file name
        // for the body, so the reassignment is needed before startService.
        saveImage = BaseRestService.moveBodyIntoFile(context, saveImage, "profile_picture");

        context.startService(saveImage);
    }

    /**
     * The search term goes in the query map, the second urlParams argument, with no path parts.
     */
    public static void searchForFriends(Context activityContext, User u, String searchTerm, ResultReceiver receiver) {
        Map<String, Object> params = new HashMap<>();
        params.put("search_term", searchTerm);

        activityContext.startService(BriratecRestService.buildGetIntent(
                new IntentParams.Builder(activityContext, "get_friends_search", receiver)
                        .urlParams(null, params)
                        .user(u)
                        .cls(BriratecRestService.class)
                        .build()));
    }

    /**
     * The caller builds the activity JSON; it is serialized with toString and posted unchanged.
     */
    public static void sendActivityDataUpdate(Context activityContext, User u, ResultReceiver receiver, JSONObject jsonParams) {
        activityContext.startService(BriratecRestService.buildPostIntent(
                new IntentParams.Builder(activityContext, "post_activity_GAE", receiver)
                        .cls(BriratecRestService.class)
                        .payload(jsonParams.toString())
                        .user(u)
                        .build()));
    }

    /**
     * Posts {"cheer":{"chat_thread":id,"message":text,"steps":n,"create":false}} to an existing
     * thread. sendMessageToNewUser uses a "users" array and create true instead. If a put fails,
     * the cheer is still sent with the fields added before the failure.
     */
    public static void sendMessageToExistingThread(Context activityContext, User u, ResultReceiver receiver, long chatThreadId, String message) {
        JSONObject messageJSON = new JSONObject();
        try {
            messageJSON.put("chat_thread", chatThreadId);
            messageJSON.put("message", message);
            // steps is today's daily step count from the user's motion state, sent along with each
            // message.
            messageJSON.put("steps", u.getMotionState().getActivityData(Motion.ActivityType.ACTIVITY_TYPE_DAILY).getStepCount());
            messageJSON.put("create", false);
        } catch (JSONException e) {
            Crashlytics.getInstance().core.logException(e);
        }

        Map<String, Object> params = new HashMap<>();
        params.put("cheer", messageJSON);
        String payload = new JSONObject(params).toString();
        activityContext.startService(BriratecRestService.buildPostIntent(
                new IntentParams.Builder(activityContext, "post_message", receiver)
                        .cls(BriratecRestService.class)
                        .user(u)
                        .payload(payload).build()));
    }

    /**
     * Starts a new conversation with one user: the id is wrapped in a one-element "users" array,
     * and create is true so the message opens a thread instead of joining one.
     */
    public static void sendMessageToNewUser(Context activityContext, User u, ResultReceiver receiver, long userId, String message) {
        JSONObject messageJSON = new JSONObject();
        JSONArray usersJSONArray = new JSONArray();
        usersJSONArray.put(userId);
        try {
            messageJSON.put("users", usersJSONArray);
            messageJSON.put("message", message);
            messageJSON.put("steps", u.getMotionState().getActivityData(Motion.ActivityType.ACTIVITY_TYPE_DAILY).getStepCount());
            messageJSON.put("create", true);
        } catch (JSONException e) {
            Crashlytics.getInstance().core.logException(e);
        }

        Map<String, Object> params = new HashMap<>();
        params.put("cheer", messageJSON);
        String payload = new JSONObject(params).toString();
        activityContext.startService(BriratecRestService.buildPostIntent(
                new IntentParams.Builder(activityContext, "post_message", receiver)
                        .cls(BriratecRestService.class)
                        .payload(payload)
                        .user(u)
                        .build()));
    }

    public static void verifyDeviceId(Context context, User u, ResultReceiver receiver, String deviceId) {
        // No real verification: always replies with result code 200
        Bundle bundle = new Bundle();
        // The Bundle carries a STRING-typed message in place of a server body, sent with result
        // code 200.
        BaseRestService.ContentType.STRING.addToBundle(bundle, "verification complete");
        receiver.send(200, bundle);
    }
}
