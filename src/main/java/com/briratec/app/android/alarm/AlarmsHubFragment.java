/*
 * Shows the alarm list screen. onCreateView inflates a journaling-themed layout, and
 * onActivityCreated starts refresh. refresh reads the alarms from AlarmTable in the background
 * and, if the fragment is still added, builds a new AlarmsHubAdapter and swipe-to-delete helper.
 * Of the loaded lists, the adapter reads only mVibAlarms. Switch changes and swipes write straight
 * to AlarmTable, and onStop posts a sync message to the activity's background service.
 */
package com.briratec.app.android.alarm;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.behaviors.ItemTouchDeleteHelper;
import com.briratec.app.android.datastructures.Messages;
import com.briratec.app.android.features.journal.JournalType;
import com.briratec.app.model.database.table.AlarmTable;

import java.util.List;

public class AlarmsHubFragment extends Fragment implements AlarmsHubAdapter.AlarmsHubAdapterListener {

    public static final String FRAGMENT_TAG = "AlarmsHubFragment";

    private RecyclerView mRecyclerView;
    private FloatingActionButton mFloatingActionButton;
    private AlarmsHubAdapter mAlarmsHubAdapter;

    /**
     * Holds one list per journal type plus the regular alarms, all filled together in refresh's
     * background task.
     */
    class AlarmCollection {
        List<Alarm> mDietAlarms;
        List<Alarm> mMedAlarms;
        List<Alarm> mWeightAlarms;
        List<Alarm> mMeditationAlarms;
        List<Alarm> mGlutenAlarms;
        List<Alarm> mSugarAvoidanceAlarms;
        List<Alarm> mChoresAlarms;
        List<Alarm> mWalkPetAlarms;
        List<Alarm> mExerciseAlarms;
        List<Alarm> mPersonal1Alarms;
        List<Alarm> mPersonal2Alarms;
        List<Alarm> mBloodSugarAlarms;
        List<Alarm> mVibAlarms;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // onCreateView has run by now, so mRecyclerView and mFloatingActionButton are set.
        refresh();

        // Opens ALARM_SET with no bundle, unlike a row tap in the adapter, which passes the alarm.
        mFloatingActionButton.setOnClickListener(new AlarmAddListener() {
            @Override
            protected void onSufficientSpaceAvailable() {
                ((BriratecMainActivity) AlarmsHubFragment.this.getActivity()).switchToFragment(BriratecMainActivity.FragmentType.ALARM_SET, null);
            }
        });
    }

    @Override
    public void onAlarmSwitched(Alarm alarm, boolean isOn) {
        // Journal alarms are switched through AlarmTable for the journal type derived from the
        // alarm's subtype; other alarms get their own flag set and their row updated.
        if ("journal".equals(alarm.getType())) {
            AlarmTable.getInstance().turnOnOrOffJournalAlarms(getContext(), JournalType.getTypeFromKey(alarm.getSubType()), isOn);
        } else {
            alarm.setOn(isOn);
            AlarmTable.getInstance().updateAlarm(getContext(), alarm);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Because of this themed wrapper, row views' contexts are not the Activity itself, and the
        // adapter must unwrap them to find it.
        Context contextWithTheme = new ContextThemeWrapper(getActivity(), R.style.AppTheme_Journaling);
        LayoutInflater journalingInflater = inflater.cloneInContext(contextWithTheme);
        View rootView = journalingInflater.inflate(R.layout.alarms_master_layout, container, false);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.alarms_container);
        mFloatingActionButton = (FloatingActionButton) rootView.findViewById(R.id.alarm_reminder_screen_add_alarm);

        return rootView;
    }

    @Override
    public void onStop() {
        // Posted to the activity's background service as a SYNC_ALARMS message each time the
        // screen stops.
        Message m = Message.obtain();
        m.obj = Messages.SYNC_ALARMS;
        ((BriratecMainActivity) getActivity()).sendMessageToBackgroundService(m);

        super.onStop();
    }

    public void refresh() {
        new AsyncTask<Void, Void, AlarmCollection>() {
            // Taken on the main thread when the task is created, so the background reads do not
            // depend on the fragment staying attached.
            private final Context mContext = getContext().getApplicationContext();

            @Override
            protected AlarmCollection doInBackground(Void... params) {
                AlarmCollection rawAlarms = new AlarmCollection();
                AlarmTable alarmTable = AlarmTable.getInstance();

                rawAlarms.mDietAlarms = alarmTable.getJournalAlarmsToShow(mContext, JournalType.DIET);
                rawAlarms.mMedAlarms = alarmTable.getJournalAlarmsToShow(mContext, JournalType.MEDICATION);
                rawAlarms.mWeightAlarms = alarmTable.getJournalAlarmsToShow(mContext, JournalType.WEIGHT);
                rawAlarms.mMeditationAlarms = alarmTable.getJournalAlarmsToShow(mContext, JournalType.MEDITATION);
                rawAlarms.mGlutenAlarms = alarmTable.getJournalAlarmsToShow(mContext, JournalType.GLUTEN);
                rawAlarms.mSugarAvoidanceAlarms = alarmTable.getJournalAlarmsToShow(mContext, JournalType.SUGAR_AVOIDANCE);
                rawAlarms.mChoresAlarms = alarmTable.getJournalAlarmsToShow(mContext, JournalType.CHORES);
                rawAlarms.mWalkPetAlarms = alarmTable.getJournalAlarmsToShow(mContext, JournalType.WALK_PET);
                rawAlarms.mExerciseAlarms = alarmTable.getJournalAlarmsToShow(mContext, JournalType.EXERCISE);
                rawAlarms.mPersonal1Alarms = alarmTable.getJournalAlarmsToShow(mContext, JournalType.PERSONAL_1);
                rawAlarms.mPersonal2Alarms = alarmTable.getJournalAlarmsToShow(mContext, JournalType.PERSONAL_2);
                rawAlarms.mBloodSugarAlarms = alarmTable.getJournalAlarmsToShow(mContext, JournalType.BLOOD_SUGAR);

                rawAlarms.mVibAlarms = alarmTable.getRegularAlarmsToShow(mContext);

                return rawAlarms;
            }

            @Override
            protected void onPostExecute(AlarmCollection alarmCollection) {
                // The result can arrive after the fragment is detached; the views and getActivity
                // are then not usable, so the result is dropped.
                if (isAdded()) { // only refresh recycler if fragment is alive
                    mAlarmsHubAdapter = new AlarmsHubAdapter(AlarmsHubFragment.this, alarmCollection);
                    mRecyclerView.setAdapter(mAlarmsHubAdapter);

                    // A swipe removes the row from the adapter but keeps the alarm in the table,
                    // flagged deleted, off and unsynced. AlarmUtil's push leaves deleted alarms
                    // out of its payload.
                    new ItemTouchDeleteHelper(getActivity(), (viewHolder) -> {
                        Alarm alarm = mAlarmsHubAdapter.removeAlarmForPosition(viewHolder.getAdapterPosition());
                        alarm.setOn(false);
                        alarm.setDeleted(true);
                        alarm.setSyncedToDevice(false);
                        alarm.setSyncedToServer(false);
                        AlarmTable.getInstance().updateAlarm(getContext(), alarm);
                    }).attachToRecyclerView(mRecyclerView);
                }
            }
        }.execute();
    }
}
