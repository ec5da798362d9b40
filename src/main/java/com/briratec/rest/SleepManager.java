package com.briratec.rest;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link #querySleepSummaryData(Context, Date, Date, DataArrayCallback)}
 * <p/>
 * {@link #querySleepSessionData(Context, Date, Date, DataArrayCallback)}
 * <p/>
 * {@link #querySleepSessionDetailData(Context, String, DataArrayCallback)}
 * <p/>
 * {@link #addSleepSession(Context, Date, Date, DataCallback)}
 * <p/>
 * {@link #deleteSleepSession(Context, String, RestCallback)}
 */
public class SleepManager {

    private static final String TAG = "SleepManager";

    private final User user;

    /**
     * Every request built here starts its path with "user" and this user's Briratec id, and each
     * service intent carries the same user.
     */
    SleepManager(User user) {
        this.user = user;
    }

    //================================================================
    // Single Sleep Summary Query
    //================================================================

    /**
     * Query sleep summary data for a single day
     *
     * @param context  Android Context providing existence of REST service
     * @param date     A time in the day for which sleep summary info is wanted
     * @param callback this will always be called asynchronously
     */
    public void querySingleSleepSummaryData(final Context context,
                                            final Date date,
                                            final DataCallback<SleepSummaryData> callback) {
        final List<String> parts = new ArrayList<>();
        parts.add("user");
        parts.add(String.valueOf(user.getBriratecUserId()));
        parts.add("daily");
        parts.add("date");
        SimpleDateFormat dateSdf = Rest.getDateFormat();
        parts.add(dateSdf.format(date));

        // Handler() binds to the calling thread's Looper, so these methods must be called on a
        // thread that has one, and results arrive back on that thread.
        ResultReceiver receiver = new ResultReceiver(new Handler()) {
            @Override
            public void onReceiveResult(final int resultCode, final Bundle resultData) {
                String response = BriratecRestService.getResponseStringFromBundle(resultData);
                // Errors are parsed from the response before the status is checked, so they reach
                // the callback on success as well as on failure.
                final RestError[] errors = RestError.getErrors(response);
                switch (resultCode) {
                    // Only 200 counts as success; any other code, including other 2xx codes, goes
                    // to the default branch.
                    case 200:
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            JSONObject data = jsonObject.getJSONObject("data");
                            SleepSummaryData sleepSummaryData = new SleepSummaryData(data);
                            callback.onResult(sleepSummaryData, RestResult.SUCCESS, errors);
                        } catch (JSONException e) {
                            Log.e(TAG, "Json exception thrown in querySingleSleepSummaryData response", e);
                            callback.onResult(null, RestResult.INTERNAL_ERROR, errors);
                        }
                        break;
                    default:
                        Log.e(TAG, "Cannot querySingleSleepSummaryData: " + resultCode + ", " + response);
                        callback.onResult(null,
                                RestResult.getDefaultResult(resultCode, response, "querySingleSleepSummaryData"),
                                errors);
                        break;
                }
            }
        };
        // A single day has no paging, so no query parameters are sent.
        beginGet(context, receiver, parts, null);
    }


    //================================================================
    //  Multiple Sleep Summary Query
    //================================================================

    /**
     * Query sleep summary data for a date range
     * <p/>
     * Results are delivered page by page; the last call of the callback is flagged as done.
     * A start before the account's creation is moved to one second after it.
     *
     * @param context       Android Context providing existence of REST service
     * @param startDateTime start of date time range
     * @param endDateTime   end of date time range
     * @param callback      called once per result page
     */
    public void querySleepSummaryData(final Context context,
                                      final Date startDateTime,
                                      final Date endDateTime,
                                      final DataArrayCallback<SleepSummaryData> callback) {
        // The first page is requested without paging parameters; later pages take theirs from the
        // response's "next" link.
        querySleepSummaryData(context, startDateTime, endDateTime, callback, null);
    }

    private void querySleepSummaryData(final Context context,
                                       final Date startDateTime,
                                       final Date endDateTime,
                                       final DataArrayCallback<SleepSummaryData> callback,
                                       final Map<String, Object> nextQueryParams) {
        final List<String> parts = new ArrayList<>();
        parts.add("user");
        parts.add(String.valueOf(user.getBriratecUserId()));
        parts.add("daily");
        parts.add("range");
        parts.add("start");

        SimpleDateFormat dateSdf = Rest.getDateFormat();
        Date start;
        // The comparison is strict, so a start equal to the creation time is also moved. For
        // example, an account created at 08:00:00 with a requested start of 07:00:00 or 08:00:00
        // is queried from 08:00:01.
        if (startDateTime.getTime() > user.getAccountCreated().getTime()) {
            start = startDateTime;
        } else {
            start = new Date(user.getAccountCreated().getTime() + 1000L);
        }

        // The daily range uses Rest's date format, unlike the session range, which sends full UTC
        // datetimes.
        parts.add(dateSdf.format(start));
        parts.add("end");
        parts.add(dateSdf.format(endDateTime));

        ResultReceiver receiver = new ResultReceiver(new Handler()) {
            @Override
            public void onReceiveResult(final int resultCode, final Bundle resultData) {
                String response = BriratecRestService.getResponseStringFromBundle(resultData);
                final RestError[] errors = RestError.getErrors(response);
                switch (resultCode) {
                    case 200:
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            JSONArray dataArray = jsonObject.getJSONArray("data");
                            SleepSummaryData[] sleepSummaryDataArray = new SleepSummaryData[dataArray.length()];
                            for (int i = 0; i < dataArray.length(); i++) {
                                sleepSummaryDataArray[i] = new SleepSummaryData(dataArray.getJSONObject(i));
                            }
                            //attempt to (recursively) get more
                            Map<String, Object> queryParamsFromJsonObject = nextQueryParamsFromJsonObject(jsonObject);
                            if (queryParamsFromJsonObject == null) {
                                callback.onResult(sleepSummaryDataArray, RestResult.SUCCESS, errors, true);
                            } else {
                                //not done!
                                callback.onResult(sleepSummaryDataArray, RestResult.SUCCESS, errors, false);
                                // The original start and end are passed again, so the path and the
                                // clamp are rebuilt the same way and only the query parameters
                                // change between pages.
                                querySleepSummaryData(context, startDateTime, endDateTime, callback, queryParamsFromJsonObject);
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "Json exception thrown in querySleepSummaryData response", e);
                            // A parse failure ends the sequence with done=true. Pages already
                            // delivered are not taken back.
                            callback.onResult(null, RestResult.INTERNAL_ERROR, errors, true);
                        }
                        break;
                    default:
                        Log.e(TAG, "Cannot querySleepSummaryData: " + resultCode + ", " + response);
                        // Any non-200 page also ends the sequence with done=true, even after
                        // earlier pages succeeded.
                        callback.onResult(null,
                                RestResult.getDefaultResult(resultCode, response, "querySleepSummaryData"),
                                errors,
                                true);
                        break;
                }
            }
        };
        beginGet(context, receiver, parts, nextQueryParams);
    }


    //================================================================
    //    Multiple Sleep Session Query
    //================================================================

    /**
     * Query sleep session data for a date range
     * <p/>
     * Results are delivered page by page; the last call of the callback is flagged as done.
     * A start before the account's creation is moved to one second after it.
     *
     * @param context       Android Context providing existence of REST service
     * @param startDateTime start of date time range
     * @param endDateTime   end of date time range
     * @param callback      called once per result page
     */
    public void querySleepSessionData(final Context context,
                                      final Date startDateTime,
                                      final Date endDateTime,
                                      final DataArrayCallback<SleepSessionData> callback) {
        querySleepSessionData(context, startDateTime, endDateTime, callback, null);
    }

    private void querySleepSessionData(final Context context,
                                       final Date startDateTime,
                                       final Date endDateTime,
                                       final DataArrayCallback<SleepSessionData> callback,
                                       final Map<String, Object> nextQueryParams) {
        final List<String> parts = new ArrayList<>();
        parts.add("user");
        parts.add(String.valueOf(user.getBriratecUserId()));
        parts.add("session");
        parts.add("range");
        parts.add("start");

        Date start;
        if (startDateTime.getTime() > user.getAccountCreated().getTime()) {
            start = startDateTime;
        } else {
            start = new Date(user.getAccountCreated().getTime() + 1000L);
        }

        // Session ranges are sent as UTC datetimes ("yyyy-MM-dd'T'HH:mm:ss"), not as plain dates.
        SimpleDateFormat dateSdf = getDatetimeFormatParser();
        parts.add(dateSdf.format(start));
        parts.add("end");
        parts.add(dateSdf.format(endDateTime));

        ResultReceiver receiver = new ResultReceiver(new Handler()) {
            @Override
            public void onReceiveResult(final int resultCode, final Bundle resultData) {
                String response = BriratecRestService.getResponseStringFromBundle(resultData);
                final RestError[] errors = RestError.getErrors(response);
                switch (resultCode) {
                    case 200:
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            JSONArray dataArray = jsonObject.getJSONArray("data");
                            SleepSessionData[] sleepSessionDataArray = new SleepSessionData[dataArray.length()];
                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject dataObj = dataArray.getJSONObject(i);
                                sleepSessionDataArray[i] = new SleepSessionData(dataObj);
                            }
                            //attempt to (recursively) get more
                            Map<String, Object> queryParamsFromJsonObject = nextQueryParamsFromJsonObject(jsonObject);
                            if (queryParamsFromJsonObject == null) {
                                callback.onResult(sleepSessionDataArray, RestResult.SUCCESS, errors, true);
                            } else {
                                //not done!
                                callback.onResult(sleepSessionDataArray, RestResult.SUCCESS, errors, false);
                                querySleepSessionData(context, startDateTime, endDateTime, callback, queryParamsFromJsonObject);
                            }
                        } catch (JSONException | ParseException e) {
                            Log.e(TAG, "Json exception thrown in querySleepSessionData response", e);
                            callback.onResult(null, RestResult.INTERNAL_ERROR, errors, true);
                        }
                        break;
                    default:
                        Log.e(TAG, "Cannot querySleepSessionData: " + resultCode + ", " + response);
                        callback.onResult(null,
                                RestResult.getDefaultResult(resultCode, response, "querySleepSessionData"),
                                errors,
                                true);
                        break;
                }
            }
        };
        beginGet(context, receiver, parts, nextQueryParams);
    }


    //================================================================
    //    Sleep Session Detail Query
    //================================================================

    public void querySleepSessionDetailData(final Context context,
                                            final String sessionId,
                                            final DataArrayCallback<SleepSessionDetailData> callback) {
        final List<String> parts = new ArrayList<>();
        parts.add("user");
        parts.add(String.valueOf(user.getBriratecUserId()));
        parts.add("session");
        parts.add(sessionId);

        ResultReceiver receiver = new ResultReceiver(new Handler()) {
            @Override
            public void onReceiveResult(final int resultCode, final Bundle resultData) {
                String response = BriratecRestService.getResponseStringFromBundle(resultData);
                final RestError[] errors = RestError.getErrors(response);
                switch (resultCode) {
                    case 200:
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            JSONObject dataObj = jsonObject.getJSONObject("data");
                            // The detail entries are built from the "transitions" list under the
                            // session's attributes.
                            SleepSessionDetailData[] sleepSessionDetailDataArray = sleepSessionDetailDataArrayFromJsonObject(dataObj);
                            // The detail response is not paged, so done is always true on the
                            // single call.
                            callback.onResult(sleepSessionDetailDataArray, RestResult.SUCCESS, errors, true);
                        } catch (JSONException | ParseException e) {
                            Log.e(TAG, "Json exception thrown in querySleepSessionDetailData response", e);
                            callback.onResult(null, RestResult.INTERNAL_ERROR, errors, true);
                        }
                        break;
                    default:
                        Log.e(TAG, "Cannot querySleepSessionDetailData: " + resultCode + ", " + response);
                        callback.onResult(null,
                                RestResult.getDefaultResult(resultCode, response, "querySleepSessionDetailData"),
                                errors,
                                true);
                        break;
                }
            }
        };
        beginGet(context, receiver, parts, null);
    }

    //================================================================
    //    Add Sleep Session
    //================================================================

    /**
     * Add a new sleep session
     * <p/>
     * The start and end are sent as UTC datetime strings, together with the device's
     * current timezone offset in hours.
     *
     * @param context               Android context providing application existence
     * @param startDateTime         start date time of session
     * @param endDateTime           end date time of session
     * @param callbackSleepSession  single item results
     */
    public void addSleepSession(final Context context,
                                final Date startDateTime,
                                final Date endDateTime,
                                final DataCallback<SleepSessionData> callbackSleepSession) {
        final List<String> parts = new ArrayList<>();
        parts.add("user");
        parts.add(String.valueOf(user.getBriratecUserId()));

        // The body has the shape
        // {"data":{"type":"sleep_session","attributes":{"start","end"},"meta":{"timeZoneOffset":hours}}}.
        JSONObject json = new JSONObject();
        JSONObject topLevelData = new JSONObject();
        try {
            topLevelData.put("type", "sleep_session");

            JSONObject attributesObj = new JSONObject();
            SimpleDateFormat dateSdf = getDatetimeFormatParser();
            attributesObj.put("start", dateSdf.format(startDateTime));
            attributesObj.put("end", dateSdf.format(endDateTime));

            topLevelData.put("attributes", attributesObj);

            JSONObject meta = new JSONObject();

            //timezone offset setup
            TimeZone tz = TimeZone.getDefault();
            // The first two divisions are integer divisions, truncating to whole minutes before
            // the /60.0. For example, +5:30 is 19,800,000 ms, which becomes 19,800 s, then 330
            // min, then 5.5 hours. The offset is taken at the current moment, not at the session's
            // start.
            double nowOffsetHours = tz.getOffset(System.currentTimeMillis()) / 1000 / 60 / 60.0;
            meta.put("timeZoneOffset", nowOffsetHours);
            topLevelData.put("meta", meta);

            json.put("data", topLevelData);

            ResultReceiver receiver = new ResultReceiver(new Handler()) {
                @Override
                public void onReceiveResult(final int resultCode, final Bundle resultData) {
                    String response = BriratecRestService.getResponseStringFromBundle(resultData);
                    final RestError[] errors = RestError.getErrors(response);
                    switch (resultCode) {
                        // Only 200 is treated as success for the POST as well.
                        case 200:
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                JSONObject dataObj = jsonObject.getJSONObject("data");
                                SleepSessionData sleepSessionData = new SleepSessionData(dataObj);
                                callbackSleepSession.onResult(sleepSessionData, RestResult.SUCCESS, errors);
                            } catch (JSONException | ParseException e) {
                                Log.e(TAG, "Json exception thrown in addSleepSession response", e);
                                callbackSleepSession.onResult(null, RestResult.INTERNAL_ERROR, errors);
                            }
                            break;
                        default:
                            Log.e(TAG, "Cannot addSleepSession: " + resultCode + ", " + response);
                            callbackSleepSession.onResult(null,
                                    RestResult.getDefaultResult(resultCode, response, "addSleepSession"),
                                    errors);
                    }
                }
            };
            // The body is sent as a JSON string, and the path is just user/<id>.
            beginPost(context, receiver, parts, json.toString());
        } catch (JSONException e) {
            Log.e(TAG, "Json exception thrown in addSleepSession response", e);
            // No request was sent, so there is no response to take errors from, and null is
            // passed.
            callbackSleepSession.onResult(null, RestResult.INTERNAL_ERROR, null);
        }
    }

    //================================================================
    //    Edit Sleep Session
    //================================================================

    /**
     * Edits a previously saved sleep session
     * <p/>
     * On success the session summary is passed to <code>callbackSleepSession</code> and its
     * transitions to <code>callbackRawData</code>.
     *
     * @param startDateTime         start date time of session
     * @param endDateTime           end date time of session
     * @param sessionId             existing sleep session id
     * @param callbackSleepSession  single item results
     * @param callbackRawData       array results
     */
    public void editSleepSession(final Context context,
                                 final Date startDateTime,
                                 final Date endDateTime,
                                 final String sessionId,
                                 final DataCallback<SleepSessionData> callbackSleepSession,
                                 final DataArrayCallback<SleepSessionDetailData> callbackRawData) {
        final List<String> parts = new ArrayList<>();
        parts.add("user");
        parts.add(String.valueOf(user.getBriratecUserId()));
        parts.add("session");
        // The session id appears both in the path and in the body's "id".
        parts.add(sessionId);

        JSONObject json = new JSONObject();
        JSONObject topLevelData = new JSONObject();
        try {
            topLevelData.put("type", "sleep_session");

            JSONObject attributesObj = new JSONObject();
            SimpleDateFormat dateSdf = getDatetimeFormatParser();
            attributesObj.put("start", dateSdf.format(startDateTime));
            attributesObj.put("end", dateSdf.format(endDateTime));

            // Unlike the add payload, this body carries no "meta", so no timezone offset is sent
            // on edit.
            topLevelData.put("id", sessionId);
            topLevelData.put("attributes", attributesObj);

            json.put("data", topLevelData);

            ResultReceiver receiver = new ResultReceiver(new Handler()) {
                @Override
                public void onReceiveResult(final int resultCode, final Bundle resultData) {
                    String response = BriratecRestService.getResponseStringFromBundle(resultData);
                    final RestError[] errors = RestError.getErrors(response);
                    switch (resultCode) {
                        case 200:
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                JSONObject dataObj = jsonObject.getJSONObject("data");
                                SleepSessionData sleepSessionData = new SleepSessionData(dataObj);
                                SleepSessionDetailData[] sleepSessionDetailDataArray = sleepSessionDetailDataArrayFromJsonObject(dataObj);
                                // The edit response carries both the summary and its transitions.
                                // The summary callback is always called before the raw-data
                                // callback.
                                callbackSleepSession.onResult(sleepSessionData, RestResult.SUCCESS, errors);
                                callbackRawData.onResult(sleepSessionDetailDataArray,
                                        RestResult.SUCCESS, errors, true);
                            } catch (JSONException | ParseException e) {
                                Log.e(TAG, "Json exception thrown in editSleepSession response", e);
                                // Both callbacks are told of a failure, so neither one waits for a
                                // result that never comes.
                                callbackSleepSession.onResult(null, RestResult.INTERNAL_ERROR, errors);
                                callbackRawData.onResult(null, RestResult.INTERNAL_ERROR, errors, true);
                            }
                            break;
                        default:
                            Log.e(TAG, "Cannot editSleepSession: " + resultCode + ", " + response);
                            callbackSleepSession.onResult(null,
                                    RestResult.getDefaultResult(resultCode, response, "editSleepSession"),
                                    errors);
                            callbackRawData.onResult(null,
                                    RestResult.getDefaultResult(resultCode, response, "editSleepSession"),
                                    errors, true);
                            break;
                    }
                }
            };
            // The edit is sent as a PUT to user/<id>/session/<sessionId>.
            beginPut(context, receiver, parts, json.toString());
        } catch (JSONException e) {
            Log.e(TAG, "Json exception thrown in editSleepSession response", e);
            // No response exists yet, so the errors argument is null and raw data is still flagged
            // done.
            callbackSleepSession.onResult(null, RestResult.INTERNAL_ERROR, null);
            callbackRawData.onResult(null, RestResult.INTERNAL_ERROR, null, true);
        }
    }

    //================================================================
    //    Delete Sleep Session
    //================================================================

    public void deleteSleepSession(final Context context,
                                   final String sessionId,
                                   final RestCallback restCallback) {
        final List<String> parts = new ArrayList<>();
        parts.add("user");
        parts.add(String.valueOf(user.getBriratecUserId()));
        parts.add("session");
        parts.add(sessionId);

        ResultReceiver receiver = new ResultReceiver(new Handler()) {
            @Override
            public void onReceiveResult(final int resultCode, final Bundle resultData) {
                String response = BriratecRestService.getResponseStringFromBundle(resultData);
                switch (resultCode) {
                    // Delete succeeds only on 204. No errors are parsed here, and null is always
                    // passed for them.
                    case 204:
                        restCallback.onResult(RestResult.SUCCESS, null);
                        break;
                    default:
                        Log.e(TAG, "Cannot deleteSleepSession: " + resultCode + ", " + response);
                        restCallback.onResult(RestResult.getDefaultResult(resultCode, response, "deleteSleepSession"), null);
                        break;
                }
            }
        };
        beginDelete(context, receiver, parts);
    }

    //================================================================
    //    Data Private Munging Methods
    //================================================================

    /**
     * Builds one detail entry per transition found under "attributes"/"transitions"
     */
    private SleepSessionDetailData[] sleepSessionDetailDataArrayFromJsonObject(JSONObject dataObj) throws JSONException, ParseException {
        JSONObject attributesObj = dataObj.getJSONObject("attributes");
        JSONArray transitionsArray = attributesObj.getJSONArray("transitions");
        // An empty transitions array gives an empty result array, not null.
        SleepSessionDetailData[] sleepSessionDetailDataArray = new SleepSessionDetailData[transitionsArray.length()];
        for (int i = 0; i < transitionsArray.length(); i++) {
            JSONObject transitionObj = transitionsArray.getJSONObject(i);
            // Each entry repeats the session's "id". A missing id, timestamp or state throws and
            // fails the whole array.
            sleepSessionDetailDataArray[i] = new SleepSessionDetailData.Builder()
                    .sessionId(dataObj.getString("id"))
                    .timestamp(getDatetimeFormatParser().parse(transitionObj.getString("timestamp")))
                    .state(SleepType.fromString(transitionObj.getString("state")))
                    .build();
        }
        return sleepSessionDetailDataArray;
    }

    /**
     * Begins a GET command and works for single entity and for arrays
     *
     * @param context          Android context providing application existence
     * @param receiver         result receiver
     * @param parts            parts to create the url
     * @param nextQueryParams  a {@link Map Map} containing query parameters to append to the url
     */
    private void beginGet(final Context context,
                          final ResultReceiver receiver,
                          final List<String> parts,
                          final Map<String, Object> nextQueryParams) {
        // All four begin helpers use the same service class, key and user. They differ only in the
        // intent builder, query parameters and payload.
        Intent intent = BriratecRestService.buildGetIntent(new IntentParams.Builder(context,
                "rest_v2_sleep",
                receiver)
                .cls(BriratecRestService.class)
                .urlParams(parts, nextQueryParams)
                .user(user)
                .build());
        // The request runs in BriratecRestService, and its outcome comes back only through the
        // receiver.
        context.startService(intent);
    }

    /**
     * Begins a POST command and works for single entity
     *
     * @param context  Android context providing application existence
     * @param receiver result receiver
     * @param parts    parts to create the url
     * @param payload  request body
     */
    private void beginPost(final Context context,
                           final ResultReceiver receiver,
                           final List<String> parts,
                           final Object payload) {
        // POST and PUT never carry query parameters.
        Intent intent = BriratecRestService.buildPostIntent(new IntentParams.Builder(context,
                "rest_v2_sleep",
                receiver)
                .cls(BriratecRestService.class)
                .urlParams(parts, null)
                .payload(payload)
                .user(user)
                .build());
        context.startService(intent);
    }

    /**
     * Begins a PUT command and works for single entity
     *
     * @param context  Android context providing application existence
     * @param receiver result receiver
     * @param parts    parts to create the url
     * @param payload  request body
     */
    private void beginPut(final Context context,
                          final ResultReceiver receiver,
                          final List<String> parts,
                          final Object payload) {
        Intent intent = BriratecRestService.buildPutIntent(new IntentParams.Builder(context,
                "rest_v2_sleep",
                receiver)
                .cls(BriratecRestService.class)
                .urlParams(parts, null)
                .payload(payload)
                .user(user)
                .build());
        context.startService(intent);
    }

    /**
     * Begins a DELETE command and works for single entity
     *
     * @param context  Android context providing application existence
     * @param receiver result receiver
     * @param parts    parts to create the url
     */
    private void beginDelete(final Context context,
                             final ResultReceiver receiver,
                             final List<String> parts) {
        Intent intent = BriratecRestService.buildDeleteIntent(new IntentParams.Builder(context,
                "rest_v2_sleep",
                receiver)
                .cls(BriratecRestService.class)
                .urlParams(parts, null)
                .user(user)
                .build());
        context.startService(intent);
    }

    /**
     * @param jsonObject object containing possible "links", "next" json
     * @return map containing "next" query params (keys and values), null if impossible to make a map
     * @throws JSONException
     */
    private Map<String, Object> nextQueryParamsFromJsonObject(JSONObject jsonObject) throws JSONException {
        // A null return means no next page. The paged queries use this to set done=true.
        Map<String, Object> nextQueryParams = null;
        if (jsonObject.has("links") && jsonObject.getJSONObject("links").has("next")) {
            String next = jsonObject.getJSONObject("links").getString("next");
            // The link is split at "?". For example, "/x?page=2&size=50" becomes {page="2",
            // size="50"}. Values are kept as strings exactly as they appear in the link.
            String[] queryParamsArray = next.split("\\?");
            // A "next" link without a query part yields null, so it is treated as the last page.
            if (queryParamsArray.length > 1) {
                nextQueryParams = new HashMap<>();
                String[] queryParamsPairs = queryParamsArray[1].split("&");
                for (String qpPair : queryParamsPairs) {
                    String[] qp = qpPair.split("=");
                    nextQueryParams.put(qp[0], qp.length > 1 ? qp[1] : "");
                }
            }
        }
        return nextQueryParams;
    }

    /**
     * @return parser and formatter of datetime in UTC
     */
    static SimpleDateFormat getDatetimeFormatParser() {
        // A new instance is made on every call, because SimpleDateFormat holds mutable state and
        // is not thread-safe to share.
        TimeZone utc = TimeZone.getTimeZone("UTC");
        // The pattern has no zone field, so the zone set below decides how strings are read and
        // written. For example, 09:00 local time at UTC+2 is written as T07:00:00. Locale.US keeps
        // the output digits ASCII whatever the device locale.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        sdf.setTimeZone(utc);
        return sdf;
    }

}
