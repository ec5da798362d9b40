/*
 * Keeps the stored alarm list in step with the server and holds the global vibration settings. A
 * pull fetches every alarm and, on HTTP 200, replaces all rows in AlarmTable with the server's
 * list. A push reads all stored alarms when AlarmTable reports a need to sync, posts the
 * non-deleted ones, and on the reply marks every alarm it read as synced or not. The static
 * pullingFromServer flag keeps a push from overlapping a pull, and alarmTransaction lets only the
 * newest push's reply update the table. The UI learns of changes through a local "alarms_changed"
 * broadcast.
 */
package com.briratec.app.android.alarm;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.briratec.app.android.UserPersister;
import com.briratec.app.android.receivers.ExtendedResultReceiver;
import com.briratec.app.model.database.table.AlarmTable;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.rest.BaseRestService;
import com.briratec.rest.IntentParams;
import com.briratec.rest.BriratecRestService;
import com.briratec.rest.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmUtil {
    private static final String TAG = "AlarmUtil";

    /*
     * Incremented on every push of alarms to the server;
     * responses belonging to an older push are ignored.
     */
    private static long alarmTransaction = 0;

    /*
     * Status when requesting all alarms from the server:
     * 0 : not pulling
     * 1 : pulling alarms
     * 2 : pulling alarms, a push is waiting for the pull to finish
     */
    private static int pullingFromServer = 0;
    /**
     * Set from outside through setDeviceSyncInProgress; this class only stores and reports it.
     */
    private static boolean deviceSyncInProgress = false;

    // default values, can be overridden by setAlarmSettingsFromJSON
    private static int numberOfVibrations = 15;
    private static int numberOfSnoozeCycles = 5;
    private static int vibrationDurationInSeconds = 15;

    // current max number of alarms allowed at a time, can be overriden at runtime
    private static int maxNumberOfAlarms = 16;

    public static int getMaxNumberOfAlarms() {
        return maxNumberOfAlarms;
    }

    public static int getNumberOfSnoozeCycles() {
        return numberOfSnoozeCycles;
    }

    public static int getNumberOfVibrations() {
        return numberOfVibrations;
    }

    public static int getVibrationDurationInSeconds() {
        return vibrationDurationInSeconds;
    }

    public static boolean isDeviceSyncInProgress() {
        return deviceSyncInProgress;
    }

    public static boolean isSyncInProgress() {
        return deviceSyncInProgress;
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process for that
     * action string see it.
     */
    private static void notifyDataSetChanged(Context context) {
        Intent localIntent = new Intent("alarms_changed");
        LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
    }

    /* ------------------------- Push and pull alarms to/from server ----------------------------- */

    private static void onPostPushAlarms(final Context context, final boolean success, final List<Alarm> alarmsSent) {
        // Runs the table writes off the main thread; the broadcast in onPostExecute fires only
        // after every alarm was written and clean has run.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // Iterates the full list read for the push, including alarms flagged deleted that
                // were left out of the payload, so they get the same synced flag.
                for (Alarm a : alarmsSent) {
                    a.setSyncedToServer(success);
                    AlarmTable.getInstance().setAlarmSyncedToServer(context, a);
                }
                AlarmTable.getInstance().clean(context);
                return null;
            }

            @Override
            protected void onPostExecute(Void voids) {
                notifyDataSetChanged(context);
            }
        }.execute();
    }

    public static void pullAlarmsFromServer(final Context context) {
        // Set before the request starts so that a push begun meanwhile waits. It returns to 0 on a
        // non-200 reply, on a parse error, or once savePulledAlarms has written the rows.
        pullingFromServer = 1;

        ExtendedResultReceiver mReceiver = new ExtendedResultReceiver(new Handler(), context) {

            @Override
            public void onReceiveValidResult(int resultCode, Bundle resultData) {
                String res = BaseRestService.getResponseStringFromBundle(resultData);
                switch (resultCode) {
                    case 200:
                        try {
                            JSONObject alarmData = new JSONObject(res);
                            // On success pullingFromServer stays 1 here; savePulledAlarms clears
                            // it only after its background write.
                            savePulledAlarms(context, alarmData);
                        } catch (JSONException e) {
                            android.util.Log.d(TAG, "failed to save pulled alarms", e);
                            Crashlytics.getInstance().core.logException(e);
                            pullingFromServer = 0;
                        }
                        break;
                    default:
                        pullingFromServer = 0;
                        android.util.Log.e(TAG, "failure to pull alarms, http code:" + resultCode + ", reason:" + res);
                        break;
                }
            }

        };

        User user = UserPersister.getInstance().getUser(context);
        Intent intent = BriratecRestService.buildGetIntent(new IntentParams.Builder(context, "get_alarms", mReceiver)
                .user(user)
                .cls(BriratecRestService.class).build());
        context.startService(intent);
    }

    public static void pushUnsyncedAlarmsToServer(final Context context) {
        // Example: a push arrives while a pull runs (1), so the flag becomes 2 and a retry is
        // posted 5 seconds later. A second push in that window sees 2 and returns, so only one
        // retry is queued. When the retry runs it sets the flag back to 1 if it is still 2 and
        // calls this method again, waiting another 5 seconds. If the pull has finished, the flag
        // is 0 and the push goes ahead.
        if (pullingFromServer == 1) {
            pullingFromServer = 2;
            // new Handler() binds to the calling thread's Looper, so this method must be called on
            // a thread that has one.
            Handler handler = new Handler();
            Runnable runnable = () -> {
                if (pullingFromServer == 2) {
                    pullingFromServer = 1;
                }
                pushUnsyncedAlarmsToServer(context);
            };
            handler.postDelayed(runnable, 5000L); // try again in a few seconds
            return;
        } else if (pullingFromServer == 2) {
            return;
        }

        new AsyncTask<Void, Void, List<Alarm>>() {
            @Override
            protected List<Alarm> doInBackground(Void... voids) {
                // Returns null both when nothing needs syncing and when context is null, so
                // onPostExecute sends nothing in either case.
                if (context != null && AlarmTable.getInstance().needsSyncToServer(context)) {
                    return AlarmTable.getInstance().getAllAlarms(context);
                }
                return null;
            }

            @Override
            protected void onPostExecute(List<Alarm> alarmsToSync) {
                try {
                    if (alarmsToSync != null) {
                        // Incremented on the main thread in onPostExecute; any reply still due for
                        // an earlier push no longer matches and is dropped.
                        alarmTransaction++;
                        pushUnsyncedAlarmsToServerHelper(context, alarmTransaction, alarmsToSync);
                    }
                } catch (JSONException e) {
                    Crashlytics.getInstance().core.logException(e);
                }
            }
        }.execute();
    }

    private static void pushUnsyncedAlarmsToServerHelper(final Context context, final long thisTransaction, final List<Alarm> alarms) throws JSONException {
        // Deleted alarms are left out of the payload but stay in alarms, which the reply handler
        // passes on to onPostPushAlarms.
        List<Alarm> activeAlarms = new ArrayList<>();
        for (Alarm a : alarms) {
            if (!a.isDeleted()) {
                activeAlarms.add(a);
            }
        }

        // Payload shape: {"AlarmVersion":["1"],"Alarms":[...],"Disabled":[...]}, with Disabled
        // added only when a stored value exists.
        JSONObject alarmInfo = new JSONObject();
        JSONArray alarmVersion = new JSONArray();
        alarmVersion.put("1");
        alarmInfo.put("AlarmVersion", alarmVersion);
        JSONArray alarmSettings = new JSONArray();
        for (Alarm a : activeAlarms) {
            alarmSettings.put(a.toJsonObject());
        }
        alarmInfo.put("Alarms", alarmSettings);

        ExtendedResultReceiver mReceiver = new ExtendedResultReceiver(new Handler(), context) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle resultData) {
                // Example: pushes 1 and 2 are in flight and the reply to push 1 arrives last.
                // alarmTransaction is then 2, so that reply is ignored and cannot overwrite the
                // flags set by push 2.
                if (thisTransaction == alarmTransaction) {//otherwise this is an old transaction
                    boolean success;
                    switch (resultCode) {
                        case 200:
                            success = true;
                            break;
                        default:
                            success = false;
                            android.util.Log.e(TAG, "failure to pull alarms, http code:" + resultCode);
                            break;
                    }
                    onPostPushAlarms(context, success, alarms);
                }
            }
        };

        String disabledCategories = SharedPreferencesUtil.getDisabledJournalReminderCategories(context);
        if (disabledCategories != null) {
            // The preference holds a JSON array as text. Parsing throws JSONException if it is not
            // one, which aborts the push before the request is started.
            JSONArray jArray = new JSONArray(disabledCategories);
            alarmInfo.put("Disabled", jArray);
        }

        // Broadcast before the request goes out, so the list refreshes at once and again when
        // onPostPushAlarms finishes.
        notifyDataSetChanged(context);

        User user = UserPersister.getInstance().getUser(context);
        Intent intent = BriratecRestService.buildPostIntent(new IntentParams.Builder(context, "post_alarms", mReceiver)
                .payload(alarmInfo.toString()).cls(BriratecRestService.class).user(user).build());
        context.startService(intent);
    }

    private static void savePulledAlarms(final Context context, final JSONObject alarmData) throws JSONException {
        List<Alarm> alarms = new ArrayList<>();

        if ("briratec".equals("nursery")) {
            JSONArray categories = alarmData.optJSONArray("Disabled");
            if (categories != null) {
                SharedPreferencesUtil.setDisabledJournalReminderCategories(context, categories);
            }
        }

        // All parsing happens here, before the table is touched, so a JSONException leaves the
        // stored alarms unchanged; the caller then resets pullingFromServer.
        JSONArray jsonAlarmList = alarmData.getJSONArray("Alarms");
        for (int i = 0; i < jsonAlarmList.length(); i++) {
            JSONObject jsonAlarm = jsonAlarmList.getJSONObject(i);
            Alarm a = Alarm.getAlarmFromJsonObject(jsonAlarm);
            // The index is the alarm's position in the server array; for example, the third entry
            // gets 2.
            a.setIndex(i);
            a.setSyncedToServer(true);
            alarms.add(a);
        }

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                /* replace all stored alarms with the ones pulled from the server */
                AlarmTable.getInstance().removeAllRows(context);

                for (Alarm a : alarms) {
                    AlarmTable.getInstance().addNewAlarm(context, a);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void voids) {
                // Cleared on the main thread only after every row was written, so a waiting push
                // reads the new data.
                pullingFromServer = 0;
            }
        }.execute();
    }

    /**
     * Keys missing from the settings object keep their current value through optInt's fallback,
     * and if the settings object itself is absent nothing changes. Example:
     * {"vibrating_alarm_global_settings":{"MaxNumberOfAlarms":20}} sets the maximum to 20 and
     * leaves the rest as they were. getJSONObject throws if the value is not an object.
     */
    public static void setAlarmSettingsFromJSON(final JSONObject result) throws JSONException {
        if (result.has("vibrating_alarm_global_settings")) {
            JSONObject alarmSettings = result.getJSONObject("vibrating_alarm_global_settings");
            numberOfVibrations = alarmSettings.optInt("NumberOfVibrationsDuringTrigger", numberOfVibrations);
            numberOfSnoozeCycles = alarmSettings.optInt("NumberOfSnoozeCycles", numberOfSnoozeCycles);
            vibrationDurationInSeconds = alarmSettings.optInt("VibrationDurationInSeconds", vibrationDurationInSeconds);
            maxNumberOfAlarms = alarmSettings.optInt("MaxNumberOfAlarms", maxNumberOfAlarms);
        }
    }

    public static void setDeviceSyncInProgress(boolean syncStatus) {
        deviceSyncInProgress = syncStatus;
    }
}
