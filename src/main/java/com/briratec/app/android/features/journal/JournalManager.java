/*
 * Keeps journal log entries in step between the REST journal endpoint and the per-type local
 * JournalTable tables, and tells registered listeners when a date range of a journal type has been
 * refreshed. Reads start in pullAllDataIfNeeded, pullNewData or pullDataForRange and go through
 * makeGetRequest. Its receiver hands a 200 response to storeData, which saves streaks to shared
 * preferences, inserts entries on a background task and then notifies listeners. Create, edit and
 * delete send a request, update the local table on their expected status code, start pullNewData,
 * and pass the result on to the caller's receiver. lastUpdateMillis is shared by the sync throttle
 * and the response handler, which sets it back to 0 on failure so the next throttled sync goes
 * ahead.
 */
package com.briratec.app.android.features.journal;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.briratec.app.android.datastructures.ListBuilder;
import com.briratec.app.android.receivers.ExtendedResultReceiver;
import com.briratec.app.util.DateUtil;
import com.briratec.app.util.EnabledFeaturesUtil;
import com.briratec.app.util.ListComparator;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.rest.BaseRestService;
import com.briratec.rest.IntentParams;
import com.briratec.rest.BriratecRestService;
import com.briratec.rest.User;
import com.briratec.sdk.BriratecAlarm;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JournalManager {

    private static final String TAG = "JournalManager";

    /**
     * Used only to format epoch-second values (multiplied to milliseconds) in log messages.
     */
    private final SimpleDateFormat logFormat = new SimpleDateFormat("yyyy-MM-dd h:mm", Locale.US);
    /**
     * 18,000,000 ms is 5 hours, the minimum gap pullAllDataIfNeeded leaves between full syncs.
     */
    private static final long MILLIS_TO_NEXT_UPDATE = 18000000L;
    /**
     * Wall-clock millis when the last full sync was started; 0 lets the next pullAllDataIfNeeded
     * call sync at once, and failed pulls set it back to 0.
     */
    private long lastUpdateMillis = 0;
    /**
     * Listener sets per journal type, created the first time addListener sees a type; a type with
     * no listeners has no key here.
     */
    private final Map<JournalType, Set<JournalUpdatedListener>> listenersMap = new HashMap<>();

    // Adds the value to the attributes as a boolean for boolean journal types, otherwise as a number.
    private void addCorrectlyTypedValueToAttributes(JSONObject attributes, JournalType type, double value) throws JSONException {
        // Only a value of exactly 1.0 is sent as true; 0, 0.5 or 2 are all sent as false.
        if (type.isBoolean()) {
            attributes.put("value", value == 1);
        } else {
            attributes.put("value", value);
        }

    }

    /**
     * Returns a comparator that orders BriratecAlarmTypes in the firmware order: the diet, weight,
     * medication and hydration journal alarms first, then the remaining types in enum order.
     * @return A comparator that ranks BriratecAlarmTypes in an order so that they can be written to the briratec in
     * the correct order.
     */
    public static Comparator<BriratecAlarm.BriratecAlarmType> getFirmwareOrder() {
        // The list built here must accept later additions, because the loop below appends the
        // remaining types to it.
        List<BriratecAlarm.BriratecAlarmType> order = new ListBuilder<BriratecAlarm.BriratecAlarmType>()
                .add(BriratecAlarm.BriratecAlarmType.BRIRATEC_ALARM_JOURNAL_DIET)
                .add(BriratecAlarm.BriratecAlarmType.BRIRATEC_ALARM_JOURNAL_WEIGHT)
                .add(BriratecAlarm.BriratecAlarmType.BRIRATEC_ALARM_JOURNAL_MEDICATION)
                .add(BriratecAlarm.BriratecAlarmType.BRIRATEC_ALARM_JOURNAL_HYDRATION).build();


        for (BriratecAlarm.BriratecAlarmType type : BriratecAlarm.BriratecAlarmType.values()) {
            // The contains check keeps the four journal alarms at their front positions instead of
            // adding them a second time in enum order.
            if (!order.contains(type)) {
                order.add(type);
            }
        }
        return new ListComparator<BriratecAlarm.BriratecAlarmType>(order, null);
    }

    /**
     * start and end are epoch seconds, which is why they are multiplied by 1000 only for logging.
     * The request path is user/<briratec user id>, and the query carries the enabled type keys
     * plus start and end as strings.
     */
    private void makeGetRequest(final Context context, final User user, final JournalType[] types, final long start, final long end, ResultReceiver receiver) {
        Log.d(TAG, "Pulling journal data from " + logFormat.format(new Date(start * 1000)) + " to " + logFormat.format(new Date(end * 1000)) + ".");

        // When no journal feature is enabled, no request is started, so the receiver never gets a
        // result and any caller receiver forwarded through it is never called.
        if (EnabledFeaturesUtil.Feature.hasAnyJournal()) {

            List<String> parts = new ListBuilder<String>().add("user").add(String.valueOf(user.getBriratecUserId())).build();

            // Raw Map because its values mix a String[] for "type" with plain strings for "start"
            // and "end".
            Map queryData = new HashMap<>();
            ArrayList<String> typeNames = new ArrayList<>();

            // Types whose feature is disabled are dropped, so the server is only asked for enabled
            // journals even though callers pass every JournalType.
            for (JournalType type : types) {
                if (type.getFeature().isEnabled()) {
                    typeNames.add(type.getKey());
                }
            }

            queryData.put("type", typeNames.toArray(new String[typeNames.size()]));
            queryData.put("start", start + "");
            queryData.put("end", end + "");

            startService(context, BriratecRestService.buildGetIntent(
                    new IntentParams.Builder(context, "rest_v3_journal", receiver)
                            .cls(BriratecRestService.class).user(user)
                            .urlParams(parts, queryData)
                            .build()));
        } else {
            Log.i(TAG, "There are no enabled journals, therefore, we don't need to make the request.");
        }
    }

    /**
     * Listeners get the requested sync range in seconds, not the times of the entries that
     * changed; the seconds are multiplied by 1000L so the product is computed as a long.
     */
    private void notifyListeners(JournalType type, int startSeconds, int endSeconds) {
        Log.v(TAG, "Broadcasting journal change for type " + type + ", range " + logFormat.format(new Date(startSeconds * 1000L)) + " - " + logFormat.format(new Date(endSeconds * 1000L)) + ".");

        Iterable<JournalUpdatedListener> listeners = listenersMap.get(type);
        if (listeners != null) {
            for (JournalUpdatedListener l : listeners) {
                l.onDateRangeUpdate(startSeconds, endSeconds);
            }
        }
    }

    /**
     * Returns an array with the same length and order as the JSON array, with each entry built
     * from its raw JSON text and the given type.
     */
    private LogEntry[] parseEntriesJson(JSONArray entries, JournalType type) throws JSONException {
        LogEntry[] logEntries = new LogEntry[entries.length()];

        for (int i = 0; i < entries.length(); ++i) {
            JSONObject obj = entries.getJSONObject(i);
            logEntries[i] = new LogEntry(obj.toString(), type);
        }

        return logEntries;
    }

    /**
     * Writes out the data of the journals and updates any listeners.
     */
    private void storeData(final Context context, JSONObject response, final long start, final long end) throws JSONException {
        // Expects data[] items with an id holding the type key, attributes.streak.current and
        // largest, and attributes.entries. Any missing key throws JSONException to
        // pullDataForRange, which logs it and resets lastUpdateMillis, while types handled earlier
        // in the loop stay stored.
        JSONArray data = response.getJSONArray("data");
        for (int i = 0; i < data.length(); ++i) {
            JSONObject obj = data.getJSONObject(i);
            // The id is upper-cased with Locale.US before the key lookup, so the result does not
            // depend on the device locale.
            final JournalType journalType = JournalType.getTypeFromKey(obj.getString("id").toUpperCase(Locale.US));
            final JSONObject attributes = obj.getJSONObject("attributes");
            final JSONObject streak = attributes.getJSONObject("streak");
            final int currentStreak = streak.getInt("current");
            final int bestStreak = streak.getInt("largest");
            SharedPreferencesUtil.setJournalCurrentStreak(context, journalType, currentStreak);
            SharedPreferencesUtil.setJournalBestStreak(context, journalType, bestStreak);

            final LogEntry[] entries = parseEntriesJson(attributes.getJSONArray("entries"), journalType);

            // One task per journal type: the database insert runs off the main thread, and
            // listeners are told only in onPostExecute, after the rows are written, so they read
            // the fresh data.
            new AsyncTask<LogEntry, Void, Void>() {

                @Override
                protected Void doInBackground(LogEntry... params) {
                    JournalTable.getInstance(journalType).addNewEntries(context, params);
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    // The long second values are narrowed to int here; for example,
                    // pullAllDataIfNeeded passes 0 as the start.
                    notifyListeners(journalType, (int) start, (int) end);
                }

            }.execute(entries);
        }
    }

    public void addListener(JournalType type, JournalUpdatedListener l) {
        Set<JournalUpdatedListener> set = listenersMap.get(type);
        if (set == null) {
            set = new HashSet<>();
            listenersMap.put(type, set);
        }

        set.add(l);
    }

    /**
     * Sends a POST to user/<id> with the body
     * {"data":{"type":"entry","attributes":{journalType,timestamp,value}}}, the value typed by
     * addCorrectlyTypedValueToAttributes.
     */
    void createNewJournal(final Context context, final User user, final LogEntry logEntry, final ResultReceiver resultReceiver) {
        List<String> parts = new ArrayList<String>();
        parts.add("user");
        parts.add(String.valueOf(user.getBriratecUserId()));

        try {
            JSONObject attributes = new JSONObject();
            attributes.put("journalType", logEntry.getType().getKey());
            attributes.put("timestamp", logEntry.getEpochSeconds());
            addCorrectlyTypedValueToAttributes(attributes, logEntry.getType(), logEntry.getValue());

            JSONObject data = new JSONObject();
            data.put("attributes", attributes);
            data.put("type", "entry");

            JSONObject payload = new JSONObject();
            payload.put("data", data);

            ResultReceiver receiver = new ExtendedResultReceiver(new Handler(), context) {
                @Override
                public void onReceiveValidResult(int resultCode, Bundle resultData) {
                    // 201 means the entry was created: the server id from data.id is set on the
                    // entry and the entry is stored locally, and pullNewData also fetches anything
                    // newer. Other codes are only logged, and in both cases the caller's receiver
                    // gets the original result.
                    if (resultCode == 201) {
                        pullNewData(context, user);
                        try {
                            JSONObject response = new JSONObject(BaseRestService.getResponseStringFromBundle(resultData));
                            long id = response.getJSONObject("data").getLong("id");
                            logEntry.setId(id);
                            JournalTable.getInstance(logEntry.getType()).addNewEntry(context, logEntry);
                        } catch (JSONException e) {
                            // A success body without data.id throws here, so resultReceiver.send
                            // below is not reached.
                            throw new RuntimeException(e);
                        }
                    } else {
                        Log.e(TAG, "Service error: failed to create new journal entry " + resultCode + ", " + BaseRestService.getResponseStringFromBundle(resultData));
                    }
                    resultReceiver.send(resultCode, resultData);
                }
            };

            startService(context, BriratecRestService.buildPostIntent(
                    new IntentParams.Builder(context, "rest_v3_journal", receiver)
                            .cls(BriratecRestService.class)
                            .payload(payload.toString()).requestBodyContentType(BaseRestService.ContentType.STRING)
                            .urlParams(parts, null).user(user).build()));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Sends a DELETE to user/<id>/type/<type key>/id/<entry id>; no request body.
     */
    void deleteJournal(final Context context, final User user, final LogEntry logEntry, final ResultReceiver resultReceiver) {
        List<String> parts = new ListBuilder<String>().add("user").add(String.valueOf(user.getBriratecUserId())).add("type").add(logEntry.getType().getKey())
                .add("id").add(String.valueOf(logEntry.getId())).build();

        ResultReceiver receiver = new ExtendedResultReceiver(new Handler(), context) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle resultData) {
                // Any other code leaves the local row in place and only forwards the result.
                switch (resultCode) {
                    // both 204 and 400 remove the local entry.
                    case 204:
                    case 400:
                        JournalTable.getInstance(logEntry.getType()).removeEntry(context, logEntry.getId());
                        pullNewData(context, user);
                        break;
                    default:
                        break;
                }
                resultReceiver.send(resultCode, resultData);
            }
        };

        startService(context, BriratecRestService.buildDeleteIntent(
                new IntentParams.Builder(context, "rest_v3_journal", receiver)
                        .cls(BriratecRestService.class)
                        .urlParams(parts, null).user(user).build()));
    }

    /**
     * Sends a PUT with the same body as createNewJournal plus data.id; the URL stays user/<id> and
     * does not name the entry.
     */
    void editLog(final Context context, final User user, final LogEntry logEntry, final ResultReceiver resultReceiver) {

        List<String> parts = new ArrayList<String>();
        parts.add("user");
        parts.add(String.valueOf(user.getBriratecUserId()));

        try {
            JSONObject attributes = new JSONObject();
            attributes.put("journalType", logEntry.getType().getKey());
            attributes.put("timestamp", logEntry.getEpochSeconds());
            addCorrectlyTypedValueToAttributes(attributes, logEntry.getType(), logEntry.getValue());

            JSONObject data = new JSONObject();
            data.put("attributes", attributes);
            data.put("type", "entry");
            data.put("id", logEntry.getId());

            JSONObject payload = new JSONObject();
            payload.put("data", data);

            ResultReceiver receiver = new ExtendedResultReceiver(new Handler(), context) {
                @Override
                public void onReceiveValidResult(int resultCode, Bundle resultData) {
                    // On 200 the id from the response is set, and insertIntoTable's replace
                    // overwrites the local row with that _id. Non-200 codes are not logged and are
                    // only forwarded.
                    if (resultCode == 200) {
                        pullNewData(context, user);
                        try {
                            JSONObject response = new JSONObject(BaseRestService.getResponseStringFromBundle(resultData));
                            long id = response.getJSONObject("data").getLong("id");
                            logEntry.setId(id);
                            JournalTable.getInstance(logEntry.getType()).addNewEntry(context, logEntry);
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    }
                    resultReceiver.send(resultCode, resultData);
                }
            };

            startService(context, BriratecRestService.buildPutIntent(
                    new IntentParams.Builder(context, "rest_v3_journal", receiver)
                            .payload(payload.toString()).cls(BriratecRestService.class)
                            .urlParams(parts, null).requestBodyContentType(BaseRestService.ContentType.STRING)
                            .user(user).build()));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Pulls the whole history, from epoch 0 to the end of today. Because the test is strict, a
     * call exactly 5 hours after the last sync is skipped: last sync at T, a call at T+4h skips, a
     * call at T+5h+1ms syncs.
     */
    public void pullAllDataIfNeeded(Context context, User user) {


        // if not enough time has passed, then skip over the syncing.
        long currentTime = System.currentTimeMillis();
        if (lastUpdateMillis + MILLIS_TO_NEXT_UPDATE < currentTime) {
            // The timestamp is set before the request starts, so further calls made while it is in
            // flight are throttled; pullDataForRange sets it back to 0 if the pull fails.
            lastUpdateMillis = currentTime;
            // epoch seconds of the end of this day.
            long end = TimeUnit.MILLISECONDS.toSeconds(DateUtil.getEndOfDay().getTime());
            pullDataForRange(context, user, 0, end);
        }

    }

    /**
     * Same pull with no caller receiver, so the result is only stored and not forwarded.
     */
    public void pullDataForRange(Context context, final User user, final long start, final long end) {
        pullDataForRange(context, user, start, end, null);
    }


    /**
     * Pull down all the data for a given start and end. If receiver is used, in this function it forwards the data that it
     * gets.
     */
    public void pullDataForRange(final Context context, final User user, final long start, final long end, final ResultReceiver receiver) {
        // All types are passed in; makeGetRequest filters out the disabled ones.
        makeGetRequest(context, user, JournalType.values(), start, end,
                new ExtendedResultReceiver(new Handler(), context) {

                    @Override
                    public void onReceiveValidResult(int resultCode, Bundle resultData) {
                        switch (resultCode) {
                            case 200:
                                try {
                                    JSONObject obj = new JSONObject(BaseRestService.getResponseStringFromBundle(resultData));
                                    storeData(context, obj, start, end);
                                    Log.d(TAG, "Get Journals call successful.");
                                } catch (JSONException e) {
                                    Crashlytics.getInstance().core.logException(e);
                                    Log.e(TAG, "unable to parse journal response", e);
                                    // Resetting to 0 lets the next pullAllDataIfNeeded retry right
                                    // away instead of waiting 5 hours.
                                    lastUpdateMillis = 0;
                                }
                                break;
                            default:
                                Log.e(TAG, "failed to pull data: " + resultCode + ", " + BaseRestService.getResponseStringFromBundle(resultData));
                                lastUpdateMillis = 0;
                                break;
                        }

                        // forward the bundle if a receiver is set.
                        if (receiver != null) {
                            receiver.send(resultCode, resultData);
                        }

                    }
                });
    }

    /**
     * Incremental pull: finds the newest epochSeconds across every type's table on a background
     * thread, then pulls from that second up to now. Empty tables give 0, which pulls the whole
     * history, and the newest entry is fetched again because the range start is inclusive.
     */
    public void pullNewData(final Context context, final User user) {
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                int newestTime = 0;
                for (JournalType type : JournalType.values()) {
                    JournalTable table = JournalTable.getInstance(type);
                    newestTime = Math.max(newestTime, table.getLastJournalTime(context));
                }

                return newestTime;
            }

            protected void onPostExecute(Integer newestTime) {
                long end = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
                // Runs in onPostExecute, so the receivers created in pullDataForRange build their
                // new Handler() on the thread that ran this AsyncTask's callbacks.
                JournalManager.this.pullDataForRange(context, user, newestTime, end);
            }
        }.execute();
    }

    public void removeListener(JournalType type, JournalUpdatedListener l) {
        // Requires an earlier addListener for this type; otherwise get returns null and this line
        // throws NullPointerException.
        listenersMap.get(type).remove(l);
    }

    /**
     * Every request in this class is started through this one call to Context.startService.
     */
    void startService(Context context, Intent intent) {
        context.startService(intent);
    }
}
