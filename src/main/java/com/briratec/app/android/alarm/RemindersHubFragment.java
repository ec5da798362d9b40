/*
 * Shows reminders grouped into categories for the journal types whose feature is enabled.
 * onCreateView stores the list, and onActivityCreated builds a RemindersAdapter whose categories
 * depend on the build flavor, then loads entries. refreshEntries reads the alarms of each enabled
 * type off the main thread into a map that the adapter displays. While resumed, an
 * "alarms_changed" local broadcast triggers a reload, plus a snackbar when its extra says the
 * alarms reached the tracker.
 */
package com.briratec.app.android.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.briratec.app.android.BuildConfig;
import com.briratec.app.android.R;
import com.briratec.app.android.features.journal.JournalType;
import com.briratec.app.android.features.journal.ReminderCategory;
import com.briratec.app.android.features.journal.RemindersAdapter;
import com.briratec.app.model.database.table.AlarmTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemindersHubFragment extends Fragment
        implements AlarmsMasterAdapter.AlarmsMasterAdapterListener {

    public static final String FRAGMENT_TAG = "RemindersHub";

    private RecyclerView mRecyclerView;
    private RemindersAdapter adapter;

    /**
     * Registered only between onResume and onPause. The getView check keeps Snackbar.make from
     * getting a null view once the view is gone. The reload runs whether or not the extras are
     * present.
     */
    private final BroadcastReceiver alarmsChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null && extras.getBoolean("alarms_written_to_tracker") &&
                    getView() != null) {
                Snackbar.make(getView(), getString(R.string.REMINDERS_SAVED_TO_TRACKER), Snackbar.LENGTH_LONG).show();
            }

            refreshEntries();
        }
    };

    /**
     * Journal types whose corresponding feature is not enabled are excluded.
     * @return all journal types having a corresponding feature that is available
     */
    private List<JournalType> getEnabledTypes() {
        // Keeps the order of JournalType.values(). The result is empty when no feature is enabled.
        List<JournalType> available = new ArrayList<>();

        for (JournalType type : JournalType.values()) {
            if (type.getFeature().isEnabled()) {
                available.add(type);
            }
        }

        return available;
    }

    private void init() {
        this.adapter = new RemindersAdapter(getActivity());

        mRecyclerView.setAdapter(adapter);

        // Call respective add category method
        switch (BuildConfig.FLAVOR) {
            case "nursery":
                this.adapter.addCategory(
                        new RemindersAdapter.Header.Builder()
                        .imageId(R.drawable.baby)
                        .titleId(R.string.LOGGING_REMINDER_CHILD)
                        .categoryName(ReminderCategory.BABY)
                        .build(),
                        ReminderCategory.BABY.getJournalTypes());

                this.adapter.addCategory(
                        new RemindersAdapter.Header.Builder()
                        .imageId(R.drawable.parent)
                        .titleId(R.string.LOGGING_REMINDER_PARENT)
                        .categoryName(ReminderCategory.PARENT)
                        .build(),
                        ReminderCategory.PARENT.getJournalTypes());
                break;
            case "belive":
            case "beu":
                this.adapter.addCategory(null, this.getEnabledTypes());
                break;
            default:
                this.adapter.addCategory(null, this.getEnabledTypes());
        }

        // Must come after the adapter is set, since refreshEntries does nothing while the adapter
        // is null.
        refreshEntries();
    }

    private void refreshEntries() {
        if (adapter != null) {
            // The context is taken on the main thread and passed in as the task parameter. Types
            // whose feature is disabled are left out of the map, using the same filter as
            // getEnabledTypes. onPostExecute checks the adapter again before updating it.
            new AsyncTask<Context, Void, Map<JournalType, List<Alarm>>>() {
                @Override
                protected Map<JournalType, List<Alarm>> doInBackground(Context... contexts) {
                    AlarmTable alarmTable = AlarmTable.getInstance();
                    Map<JournalType, List<Alarm>> alarmCollection = new HashMap<>();

                    for (JournalType type : JournalType.values()) {
                        if (type.getFeature().isEnabled()) {
                            alarmCollection.put(type, alarmTable.getJournalAlarmsToShow(contexts[0], type));
                        }
                    }

                    return alarmCollection;
                }

                @Override
                protected void onPostExecute(Map<JournalType, List<Alarm>> alarms) {
                    if (adapter != null) {
                        adapter.updateAlarmCollection(alarms);
                        adapter.notifyDataSetChanged();
                    }
                }
            }.execute(getContext());
        }
    }

    /**
     * init relies on mRecyclerView, which onCreateView has already set by this point.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        init();
    }

    @Override
    public void onAlarmSwitched(Alarm alarm, boolean isChecked) {
        // Journal alarms are switched as a group by sub type. Any other alarm, including one with
        // a null type, is flipped and saved on its own.
        if ("journal".equals(alarm.getType())) {
            // Set all journaling alarms of this sub type
            AlarmTable.getInstance().turnOnOrOffJournalAlarms(getContext(),
                    JournalType.getTypeFromKey(alarm.getSubType()), isChecked);
        } else {
            alarm.setOn(isChecked);
            AlarmTable.getInstance().updateAlarm(getContext(), alarm);
        }
    }

    public android.view.View onCreateView(final android.view.LayoutInflater layoutInflater, android.view.ViewGroup viewGroup, android.os.Bundle savedInstanceState) {
        super.onCreateView(layoutInflater, viewGroup, savedInstanceState);
        final View view = layoutInflater.inflate(R.layout.reminder_hub, viewGroup, false);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.alarms_container);

        return view;
    }

    @Override
    public void onPause() {
        // Pairs with the registration in onResume, so no reload or snackbar happens while the
        // fragment is not in the foreground.
        LocalBroadcastManager.getInstance(getContext())
                .unregisterReceiver(alarmsChangedReceiver);

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getContext())
                .registerReceiver(alarmsChangedReceiver, new IntentFilter("alarms_changed"));
    }
}
