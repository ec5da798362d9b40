/*
 * Shows the alarm list screen. onCreateView inflates the layout under a journaling theme and
 * stores the list and add button, and onActivityCreated then loads alarms and wires the add
 * button. refresh reads every alarm group off the main thread into an AlarmCollection, which backs
 * a fresh adapter with swipe-to-delete. Toggles arrive through onAlarmSwitched, and onStop asks
 * the background service to sync alarms. onCreateView must run before onActivityCreated, because
 * refresh and the click listener both use the views it stores.
 */
package com.briratec.app.android.alarm;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.LinearLayoutManager;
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

public class AlarmsMasterFragment extends Fragment
        implements AlarmsMasterAdapter.AlarmsMasterAdapterListener {

    public static final String FRAGMENT_TAG = "fragment_ALARMS";

    private RecyclerView mRecyclerView;
    private FloatingActionButton mFloatingActionButton;
    private AlarmsMasterAdapter mAlarmsMasterAdapter;

    /**
     * Runs after onCreateView, so both view fields are already set. The add button opens the
     * alarm-set screen only when AlarmAddListener calls onSufficientSpaceAvailable. The cast
     * assumes the host activity is BriratecMainActivity.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        refresh();
        mFloatingActionButton.setOnClickListener(new AlarmAddListener() {
            @Override
            protected void onSufficientSpaceAvailable() {
                ((BriratecMainActivity) AlarmsMasterFragment.this.getActivity()).switchToFragment(BriratecMainActivity.FragmentType.ALARM_SET, null);
            }
        });
    }

    @Override
    public void onAlarmSwitched(Alarm alarm, boolean isChecked) {
        // Journal alarms are switched as a whole group by their sub type in the table, not as the
        // single row. Calling equals on the literal sends a null type to the else branch, which
        // flips and saves just this alarm.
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
        // Views inflated through localInflater pick up AppTheme_Journaling styling, while the
        // inflater passed in stays unchanged.
        ContextThemeWrapper themeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme_Journaling);
        LayoutInflater localInflater = layoutInflater.cloneInContext(themeWrapper);

        super.onCreateView(layoutInflater, viewGroup, savedInstanceState);
        final View view = localInflater.inflate(R.layout.alarms_master_layout, viewGroup, false);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.alarms_container);
        mFloatingActionButton = (FloatingActionButton) view.findViewById(R.id.alarm_reminder_screen_add_alarm);

        // Only show the 'add alarm' button when the whole list is completely visible
        view.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            // Runs on every layout pass. With 5 items, the button is shown only when the last
            // fully visible position is 4 and the first is 0, so the whole list fits. This
            // listener only ever shows the button and never hides it.
            LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
            int lastAdapterPositionIndex = 0;
            if (mRecyclerView.getAdapter() != null) {
                lastAdapterPositionIndex = mRecyclerView.getAdapter().getItemCount();
            }

            if (layoutManager.findLastCompletelyVisibleItemPosition() == lastAdapterPositionIndex - 1 &&
                    layoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
                mFloatingActionButton.show();
            }
        });

        return view;
    }

    @Override
    public void onStop() {
        // Sent before super.onStop so that changes made on this screen reach the background
        // service as a sync request.
        Message message = Message.obtain();
        message.obj = Messages.SYNC_ALARMS;
        ((BriratecMainActivity) getActivity()).sendMessageToBackgroundService(message);

        super.onStop();
    }

    public void refresh() {
        new AsyncTask<Void, Void, AlarmCollection>() {
            // Taken on the main thread when the task is created, so the background reads do not
            // depend on the fragment staying attached.
            private final Context mContext = getContext().getApplicationContext();

            @Override
            protected AlarmCollection doInBackground(Void... params) {
                // Each journal type gets its own table read, and regular alarms fill mVibAlarms. A
                // new journal type needs both a field in AlarmCollection and a read here.
                AlarmCollection alarmCollection = new AlarmCollection();
                AlarmTable alarmTable = AlarmTable.getInstance();
                alarmCollection.mDietAlarms = alarmTable.getJournalAlarmsToShow(mContext, JournalType.DIET);
                alarmCollection.mMedAlarms = alarmTable.getJournalAlarmsToShow(mContext, JournalType.MEDICATION);
                alarmCollection.mWeightAlarms = alarmTable.getJournalAlarmsToShow(mContext, JournalType.WEIGHT);
                alarmCollection.mMeditationAlarms = alarmTable.getJournalAlarmsToShow(mContext, JournalType.MEDITATION);
                alarmCollection.mGlutenAlarms = alarmTable.getJournalAlarmsToShow(mContext, JournalType.GLUTEN);
                alarmCollection.mSugarAvoidanceAlarms = alarmTable.getJournalAlarmsToShow(mContext, JournalType.SUGAR_AVOIDANCE);
                alarmCollection.mChoresAlarms = alarmTable.getJournalAlarmsToShow(mContext, JournalType.CHORES);
                alarmCollection.mWalkPetAlarms = alarmTable.getJournalAlarmsToShow(mContext, JournalType.WALK_PET);
                alarmCollection.mExerciseAlarms = alarmTable.getJournalAlarmsToShow(mContext, JournalType.EXERCISE);
                alarmCollection.mPersonal1Alarms = alarmTable.getJournalAlarmsToShow(mContext, JournalType.PERSONAL_1);
                alarmCollection.mPersonal2Alarms = alarmTable.getJournalAlarmsToShow(mContext, JournalType.PERSONAL_2);
                alarmCollection.mBloodSugarAlarms = alarmTable.getJournalAlarmsToShow(mContext, JournalType.BLOOD_SUGAR);
                alarmCollection.mVibAlarms = alarmTable.getRegularAlarmsToShow(mContext);
                return alarmCollection;
            }

            @Override
            protected void onPostExecute(AlarmCollection alarmCollection) {
                // The task can finish after the fragment is detached. In that case the result is
                // dropped, and neither views nor the adapter are touched.
                if (isAdded()) {
                    mAlarmsMasterAdapter = new AlarmsMasterAdapter(AlarmsMasterFragment.this, alarmCollection);
                    mRecyclerView.setAdapter(mAlarmsMasterAdapter);
                    // Initialize swipe to delete
                    new ItemTouchDeleteHelper(getActivity(), viewHolder -> {
                        // Removes the row from the adapter first, then soft-deletes the alarm: it
                        // is switched off, flagged deleted and marked unsynced for both device and
                        // server, so the next sync carries the deletion. The record is updated in
                        // the table, not removed from it.
                        Alarm alarmToRemove = mAlarmsMasterAdapter.removeAlarmForPosition(viewHolder.getAdapterPosition());
                        alarmToRemove.setOn(false);
                        alarmToRemove.setDeleted(true);
                        alarmToRemove.setSyncedToDevice(false);
                        alarmToRemove.setSyncedToServer(false);
                        AlarmTable.getInstance().updateAlarm(getContext(), alarmToRemove);
                    }).attachToRecyclerView(mRecyclerView);
                }
            }
        }.execute();
    }

    /**
     * Holds one list per journal type, plus mVibAlarms for regular alarms. doInBackground fills it
     * and hands it whole to the adapter.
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
}
