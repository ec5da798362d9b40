/*
 * Feeds a RecyclerView with two sections: a reminders section with one row per enabled journal
 * type, then an alarms section listing the vibrating alarms from the fragment's alarm collection.
 * The constructor counts the enabled journals once and fixes where the alarms header sits. Every
 * later position lookup rebuilds the same filtered, enum-ordered journal list to turn a row
 * position back into a journal type or its alarm list. Binding fills each row from its alarm data,
 * reports switch toggles to the listener and opens the reminder or alarm editing screen on a row
 * tap. removeAlarmForPosition deletes from the shared vibrating alarm list and keeps the row count
 * in step with getItemCount.
 */
package com.briratec.app.android.alarm;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.behaviors.ItemTouchDeleteHelper;
import com.briratec.app.android.features.journal.JournalType;
import com.briratec.app.model.database.table.AlarmTable;
import com.briratec.app.util.GoogleAnalyticsUtil;
import com.briratec.app.util.ViewUtils;
import com.briratec.rest.Goal;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AlarmsMasterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /*    ITEM VIEW HOLDERS   */
    private class AlarmViewHolder extends RecyclerView.ViewHolder implements ItemTouchDeleteHelper.SwipeableViewHolder {
        /**
         * Views of one vibrating alarm row, looked up once when the holder is built; this is the
         * only holder type here that implements ItemTouchDeleteHelper.SwipeableViewHolder.
         */
        private ImageView mIconView;
        private TextView mTimesView;
        private TextView mDaysView;
        private TextView mTitle;
        private SwitchCompat mAlarmSwitch;
        AlarmViewHolder(View view) {
            super(view);
            mIconView = (ImageView) view.findViewById(R.id.status_icon);
            mTimesView = (TextView) view.findViewById(R.id.times);
            mDaysView = (TextView) view.findViewById(R.id.days_of_week);
            mTitle = (TextView) view.findViewById(R.id.alarm_title);
            mAlarmSwitch = (SwitchCompat) view.findViewById(R.id.alarm_switch);
        }
    }
    /**
     * Shared by both section headers; onBindViewHolder picks the header text by position, not by
     * holder.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView mHeaderView;
        HeaderViewHolder(View view) {
            super(view);
            mHeaderView = (TextView) view.findViewById(R.id.header);
        }
    }
    /**
     * Journal summary row; unlike the alarm row it has no title view and its icon comes from the
     * log_icon id.
     */
    public class JournalViewHolder extends RecyclerView.ViewHolder {
        private ImageView mIconView;
        private TextView mTimesView;
        private TextView mDaysView;
        private SwitchCompat mAlarmSwitch;
        JournalViewHolder(View view) {
            super(view);
            mIconView = (ImageView) view.findViewById(R.id.log_icon);
            mTimesView = (TextView) view.findViewById(R.id.times);
            mDaysView = (TextView) view.findViewById(R.id.days_of_week);
            mAlarmSwitch = (SwitchCompat) view.findViewById(R.id.alarm_switch);
        }
    }
    /**
     * Placeholder row shown in the alarms section when there are no vibrating alarms; nothing is
     * bound to it.
     */
    public class NoAlarmViewHolder extends RecyclerView.ViewHolder {
        NoAlarmViewHolder(View view) {
            super(view);
        }
    }



    /**
     * Receives every switch toggle from both journal rows and alarm rows.
     */
    private AlarmsMasterAdapterListener mListener;
    /**
     * These lists are the same list objects held by the AlarmCollection passed to the constructor,
     * not copies. A journal list may be null or empty, and binding treats both the same: the
     * journal has no reminders.
     */
    private List<Alarm> mDietAlarms;
    private List<Alarm> mMedAlarms;
    private List<Alarm> mWeightAlarms;//LOG ALARMS
    private List<Alarm> mMeditationAlarms;
    private List<Alarm> mGlutenAlarms;
    private List<Alarm> mSugarAvoidanceAlarms;//LOG ALARMS
    private List<Alarm> mChoresAlarms;
    private List<Alarm> mWalkPetAlarms;
    private List<Alarm> mExerciseAlarms;
    private List<Alarm> mPersonal1Alarms; //LOG ALARMS
    private List<Alarm> mPersonal2Alarms;//LOG ALARMS
    private List<Alarm> mBloodSugarAlarms;
    /**
     * One row each in the alarms section; when empty, a single placeholder row takes their place.
     * removeAlarmForPosition edits this list directly.
     */
    private List<Alarm> mVibAlarms;

    /**
     * Returned by getItemViewType and matched in onCreateViewHolder and onBindViewHolder, so the
     * four values must stay distinct.
     */
    private final int VIEW_TYPE_HEADER = 0;
    private final int VIEW_TYPE_JOURNAL = 1;
    private final int VIEW_TYPE_ALARM = 2;
    private final int VIEW_TYPE_NO_ALARM = 3;

    /**
     * The reminders header is always the first row when any journal is enabled.
     */
    private final int JOURNAL_HEADER_POSITION = 0;
    /**
     * Number of rows before the first alarm row: reminders header, journal rows and alarms header.
     * It is fixed at construction.
     */
    private final int UNIQUE_ITEM_COUNT;
    /**
     * With no enabled journals this is 0, the same as JOURNAL_HEADER_POSITION.
     */
    private final int VIBRATING_ALARM_HEADER_POSITION;

    /**
     * Only hour, minutes and the AM/PM marker are shown, e.g. 14:05 formats as "2:05PM" in an
     * English locale; the locale is read once when the adapter is built.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("h:mmaa", Locale.getDefault());
    /**
     * The five-letter pattern gives the narrow day name, a single letter such as "M" in English.
     */
    private final SimpleDateFormat dayFormat = new SimpleDateFormat("EEEEE", Locale.getDefault());;

    AlarmsMasterAdapter(AlarmsMasterAdapterListener listener, AlarmsMasterFragment.AlarmCollection alarms) {
        mListener = listener;
        mDietAlarms = alarms.mDietAlarms;
        mMedAlarms = alarms.mMedAlarms;
        mWeightAlarms = alarms.mWeightAlarms;
        mMeditationAlarms = alarms.mMeditationAlarms;
        mGlutenAlarms = alarms.mGlutenAlarms;
        mSugarAvoidanceAlarms = alarms.mSugarAvoidanceAlarms;
        mChoresAlarms = alarms.mChoresAlarms;
        mWalkPetAlarms = alarms.mWalkPetAlarms;
        mExerciseAlarms = alarms.mExerciseAlarms;
        mPersonal1Alarms = alarms.mPersonal1Alarms;
        mPersonal2Alarms = alarms.mPersonal2Alarms;
        mBloodSugarAlarms = alarms.mBloodSugarAlarms;
        mVibAlarms = alarms.mVibAlarms;

        // The four skipped types must match the skip lists in getAlarmListFromPosition and
        // getJournalTypeFromPosition, or row positions and journal lookups disagree.
        JournalType[] journals = JournalType.values();
        int journalRowCount = 0;
        for (JournalType journal : journals) {
            if (journal == JournalType.HYDRATION
                    || journal == JournalType.PAIN
                    || journal == JournalType.ANXIETY
                    || journal == JournalType.SLEEP_QUALITY) {
                continue;
            }

            boolean featureEnabled = journal.getFeature().isEnabled();
            if (featureEnabled) {
                journalRowCount++;
            }
        }

        // The reminders header is only counted when at least one journal row exists. Example:
        // three enabled journals give 0 + 1 + 3 + 1 = 5, so rows 1 to 3 are journals, row 4 is the
        // alarms header and alarms start at row 5. With none enabled the count is 1 and the alarms
        // header sits at row 0.
        int headerCount = (journalRowCount > 0 ? 1 : 0);
        // reminders header (only with journals), one row per journal, then the alarms header
        UNIQUE_ITEM_COUNT = JOURNAL_HEADER_POSITION + headerCount + journalRowCount + 1;
        VIBRATING_ALARM_HEADER_POSITION = UNIQUE_ITEM_COUNT - 1;
    }

    /**
     * Valid only for alarm rows; with UNIQUE_ITEM_COUNT 5, position 6 reads index 1. The
     * placeholder row must not reach here, since the list is empty then.
     */
    private Alarm getAlarmForPosition(int position) {
        return mVibAlarms.get(position - UNIQUE_ITEM_COUNT);
    }

    /**
     * Rebuilds the enabled journal list on every call, so its order and filter follow the
     * constructor's count only while the same features stay enabled. A type that has no case in
     * the switch gets no map entry, and get returns null for it.
     */
    private List<Alarm> getAlarmListFromPosition(int position) {
        Map<JournalType, List<Alarm>> localMap = new HashMap<>();
        ArrayList<JournalType> journals = new ArrayList<>();
        for (JournalType journal : JournalType.values()) {
            if (journal == JournalType.HYDRATION
                    || journal == JournalType.PAIN
                    || journal == JournalType.ANXIETY
                    || journal == JournalType.SLEEP_QUALITY)
                continue;

            if (journal.getFeature().isEnabled()) {
                journals.add(journal);
                switch (journal) {
                    case DIET:
                        localMap.put(journal, mDietAlarms);
                        break;
                    case MEDICATION:
                        localMap.put(journal, mMedAlarms);
                        break;
                    case WEIGHT:
                        localMap.put(journal, mWeightAlarms);
                        break;
                    case MEDITATION:
                        localMap.put(journal, mMeditationAlarms);
                        break;
                    case GLUTEN:
                        localMap.put(journal, mGlutenAlarms);
                        break;
                    case SUGAR_AVOIDANCE:
                        localMap.put(journal, mSugarAvoidanceAlarms);
                        break;
                    case CHORES:
                        localMap.put(journal, mChoresAlarms);
                        break;
                    case WALK_PET:
                        localMap.put(journal, mWalkPetAlarms);
                        break;
                    case EXERCISE:
                        localMap.put(journal, mExerciseAlarms);
                        break;
                    case PERSONAL_1:
                        localMap.put(journal, mPersonal1Alarms);
                        break;
                    case PERSONAL_2:
                        localMap.put(journal, mPersonal2Alarms);
                        break;
                    case BLOOD_SUGAR:
                        localMap.put(journal, mBloodSugarAlarms);
                        break;
                }
            }
        }
        // Index is position minus one because the reminders header holds row 0, so row 1 maps to
        // the first enabled journal. With no enabled journals this throws, and a position past the
        // last journal throws from ArrayList.get.
        if (journals.size() > 0) {
            int position_array = position - JOURNAL_HEADER_POSITION - 1;
            return localMap.get(journals.get(position_array));
        } else {
            throw new IndexOutOfBoundsException("tried to get Alarm List for invalid position: " + position);
        }
    }

    /**
     * Builds the repeating-days text for an alarm by folding each selected day into the
     * log_chain_alarm_times format string, accumulated text first and the new day second. Returns
     * null when no day is selected.
     */
    private String getDaysText(Resources resources, Alarm alarm) {
        String times = resources.getString(R.string.log_chain_alarm_times);
        Calendar calendar = Calendar.getInstance();
        boolean[] days = alarm.getRepeatingDays();

        String daysText = null;
        // Index i is set as DAY_OF_WEEK i+1, and Calendar.SUNDAY is 1, so the array is read Sunday
        // first. For example, true at indexes 1 and 3 gives "M" and then the format applied to "M"
        // and "W".
        for (int i = 0; i<days.length; i++) {
            if (days[i]) {
                calendar.set(Calendar.DAY_OF_WEEK, i+1);
                String text = dayFormat.format(calendar.getTime());
                if (daysText != null) {
                    daysText = String.format(times, daysText, text);
                } else {
                    daysText = text;
                }
            }
        }
        return daysText;
    }

    /**
     * Uses the same filter and enum order as getAlarmListFromPosition, so both return data for the
     * same journal at a given position.
     */
    private JournalType getJournalTypeFromPosition(int position) {
        ArrayList<JournalType> journals = new ArrayList<>();
        for (JournalType journal : JournalType.values()) {
            if (journal == JournalType.HYDRATION
                    || journal == JournalType.PAIN
                    || journal == JournalType.ANXIETY
                    || journal == JournalType.SLEEP_QUALITY)
                continue;

            if (journal.getFeature().isEnabled()) {
                journals.add(journal);
            }
        }
        if (journals.size() > 0) {
            int position_array = position - JOURNAL_HEADER_POSITION - 1;
            return journals.get(position_array);
        } else {
            throw new IndexOutOfBoundsException("tried to get journal type for invalid position: " + position);
        }
    }

    /**
     * Only hour and minute are set on a calendar for the current moment; the other fields are not
     * in the pattern. With showMore the text gets a trailing "...", e.g. "7:30AM...".
     */
    private String getTimesText(Alarm alarm, boolean showMore) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, alarm.getHour());
        calendar.set(Calendar.MINUTE, alarm.getMinute());
        String timesText = timeFormat.format(calendar.getTime());
        if (showMore) {
            timesText = timesText.concat("...");
        }
        return timesText;
    }

    /**
     * An empty alarm list still counts one row, for the placeholder. With UNIQUE_ITEM_COUNT 5: no
     * alarms gives 6, two alarms give 7.
     */
    @Override
    public int getItemCount() {
        int vibAlarmCount = mVibAlarms.isEmpty() ? 1 : mVibAlarms.size();
        return UNIQUE_ITEM_COUNT + vibAlarmCount;
    }

    /**
     * Header positions are tested first, so when both headers share row 0 that row is still a
     * header. Rows before the alarms header are journals. Rows after it are alarms, or the
     * placeholder when the list is empty.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == JOURNAL_HEADER_POSITION || position == VIBRATING_ALARM_HEADER_POSITION) {
            return VIEW_TYPE_HEADER;
        } else if (position < VIBRATING_ALARM_HEADER_POSITION){
            return VIEW_TYPE_JOURNAL;
        } else if (!mVibAlarms.isEmpty()){
            return VIEW_TYPE_ALARM;
        }
        return VIEW_TYPE_NO_ALARM;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case VIEW_TYPE_HEADER:
                // The alarms header is checked first so that, with no journals and both positions
                // at 0, row 0 shows the alarms title.
                if (position == VIBRATING_ALARM_HEADER_POSITION) {
                    ((HeaderViewHolder)holder).mHeaderView.setText(R.string.ALARM_MASTER_SECTION_HEADER_ALARMS);
                } else if (position == JOURNAL_HEADER_POSITION) {
                    ((HeaderViewHolder)holder).mHeaderView.setText(R.string.ALARM_MASTER_SECTION_HEADER_REMINDERS);
                }
                break;
            case VIEW_TYPE_JOURNAL:
                List<Alarm> alarmList = getAlarmListFromPosition(position);
                final JournalViewHolder journalHolder = (JournalViewHolder)holder;
                // Fallback text for a type not matched by the switch below.
                int expandedTimesTextId = R.string.VIBRATING_ALARM_ALARMADD;
                // The type comes from the holder's adapter position, while the alarm list above
                // comes from the bind position.
                final JournalType type = getJournalTypeFromPosition(holder.getAdapterPosition());
                switch (type) {
                    case DIET:
                        expandedTimesTextId = R.string.ALARM_MASTER_REMINDER_EMPTY_DIET;
                        break;
                    case MEDICATION:
                        expandedTimesTextId = R.string.ALARM_MASTER_REMINDER_EMPTY_MEDS;
                        break;
                    case WEIGHT:
                        expandedTimesTextId = R.string.ALARM_MASTER_REMINDER_EMPTY_WEIGHT;
                        break;
                    case MEDITATION:
                        expandedTimesTextId = R.string.ALARM_MASTER_REMINDER_EMPTY_MEDITATION;
                        break;
                    case GLUTEN:
                        expandedTimesTextId = R.string.ALARM_MASTER_REMINDER_EMPTY_GLUTEN;
                        break;
                    case SUGAR_AVOIDANCE:
                        expandedTimesTextId = R.string.ALARM_MASTER_REMINDER_EMPTY_AVOID_SUGAR;
                        break;
                    case CHORES:
                        expandedTimesTextId = R.string.ALARM_MASTER_REMINDER_EMPTY_CHORES;
                        break;
                    case WALK_PET:
                        expandedTimesTextId = R.string.ALARM_MASTER_REMINDER_EMPTY_WALK_PET;
                        break;
                    case EXERCISE:
                        expandedTimesTextId = R.string.ALARM_MASTER_REMINDER_EMPTY_EXERCISE;
                        break;
                    case PERSONAL_1:
                        expandedTimesTextId = R.string.ALARM_MASTER_REMINDER_EMPTY_PERSONAL_1;
                        break;
                    case PERSONAL_2:
                        expandedTimesTextId = R.string.ALARM_MASTER_REMINDER_EMPTY_PERSONAL_2;
                        break;
                    case BLOOD_SUGAR:
                        expandedTimesTextId = R.string.ALARM_MASTER_REMINDER_EMPTY_BLOOD_SUGAR;
                        break;
                }
                journalHolder.mIconView.setImageResource(type.getSmallIconId());
                //empty or null alarm list means empty journal
                if (alarmList == null || alarmList.size() == 0) {
                    journalHolder.mDaysView.setVisibility(View.GONE);
                    journalHolder.mAlarmSwitch.setVisibility(View.GONE);
                    journalHolder.mTimesView.setText(expandedTimesTextId);
                } else {
                    journalHolder.mDaysView.setVisibility(View.VISIBLE);
                    journalHolder.mAlarmSwitch.setVisibility(View.VISIBLE);
                    //setting just the toggle state
                    journalHolder.mAlarmSwitch.setOnCheckedChangeListener(null);
                    // Only the first alarm in the journal's list drives the switch, enabled
                    // states, time and days; further alarms only add "..." to the time.
                    journalHolder.mAlarmSwitch.setChecked(alarmList.get(0).isOn());
                    journalHolder.mIconView.setEnabled(alarmList.get(0).isOn());
                    journalHolder.mDaysView.setEnabled(alarmList.get(0).isOn());
                    journalHolder.mTimesView.setEnabled(alarmList.get(0).isOn());

                    //Setting the click listener with the updated alarm list
                    journalHolder.mAlarmSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        // The lambda captures this bind's list, so a toggle reports that list's
                        // first alarm.
                        mListener.onAlarmSwitched(alarmList.get(0), isChecked);
                        journalHolder.mIconView.setEnabled(isChecked);
                        journalHolder.mDaysView.setEnabled(isChecked);
                        journalHolder.mTimesView.setEnabled(isChecked);
                    });

                    String timesText = getTimesText(alarmList.get(0), alarmList.size() > 1);
                    journalHolder.mTimesView.setText(timesText);

                    // Null days text, from an alarm with no repeating days, is set as is here and
                    // the days view stays visible.
                    String daysText = getDaysText(journalHolder.mDaysView.getResources(), alarmList.get(0));
                    journalHolder.mDaysView.setText(daysText);
                }

                // Icon alpha is 1 when enabled and 0.5 otherwise; it is set from the icon's
                // enabled state at bind time.
                journalHolder.mIconView.setAlpha(journalHolder.mIconView.isEnabled() ? 1f : 0.5f);

                holder.itemView.setOnClickListener((view) -> {
                    // The position is read again on tap; NO_POSITION means the row is no longer
                    // laid out, so the tap is ignored.
                    int adapterPosition = holder.getAdapterPosition();
                    if (adapterPosition == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // The reminder count is looked up only to go with the analytics event, using
                    // the type captured at bind time.
                    int reminders_count = AlarmTable.getInstance().getReminderCountForJournal(holder.itemView.getContext(), type);
                    GoogleAnalyticsUtil.createGaLog(GoogleAnalyticsUtil.REMINDERS,
                            GoogleAnalyticsUtil.SELECT_FROM_ALARMS_AND_REMINDERS,
                            Goal.Category.getSafeConstant(type.getCategoryType()),
                            reminders_count);

                    Bundle bundle = new Bundle();
                    // The journal type is passed under the key "serializable", resolved again from
                    // the current position; the host activity must be a BriratecMainActivity or
                    // the cast fails.
                    bundle.putSerializable("serializable", getJournalTypeFromPosition(adapterPosition));
                    ((BriratecMainActivity)ViewUtils.scanForActivity(holder.itemView.getContext())).
                            switchToFragment(BriratecMainActivity.FragmentType.ALARM_REMINDER, bundle);
                });
                break;
            case VIEW_TYPE_ALARM:
                AlarmViewHolder alarmHolder = (AlarmViewHolder)holder;
                Alarm alarm = getAlarmForPosition(position);

                // Synced alarms get the vibrating-alarm selector icon; unsynced ones get the sync
                // icon.
                if (alarm.isSyncedToDevice()) {
                    alarmHolder.mIconView.setImageResource(R.drawable.icon_vib_alarm_selector);
                } else {
                    alarmHolder.mIconView.setImageResource(R.drawable.icon_alarm_sync);
                }

                // Cleared before setChecked for the same recycling reason as the journal switch.
                alarmHolder.mAlarmSwitch.setOnCheckedChangeListener(null);
                alarmHolder.mAlarmSwitch.setChecked(alarm.isOn());
                alarmHolder.mIconView.setEnabled(alarm.isOn());
                alarmHolder.mDaysView.setEnabled(alarm.isOn());
                alarmHolder.mTimesView.setEnabled(alarm.isOn());
                alarmHolder.mTitle.setEnabled(alarm.isOn());
                // After a toggle the row switches to the sync icon, the same icon used for
                // unsynced alarms.
                alarmHolder.mAlarmSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    mListener.onAlarmSwitched(alarm, isChecked);
                    alarmHolder.mIconView.setImageResource(R.drawable.icon_alarm_sync);
                    alarmHolder.mDaysView.setEnabled(isChecked);
                    alarmHolder.mTimesView.setEnabled(isChecked);
                    alarmHolder.mTitle.setEnabled(isChecked);
                });

                alarmHolder.mTitle.setText(alarm.getMessage());

                alarmHolder.mTimesView.setText(getTimesText(alarm, false));

                String daysText = getDaysText(alarmHolder.mDaysView.getResources(), alarm);
                // Unlike journal rows, an alarm with no repeating days hides the days view.
                if (daysText != null && daysText.length() > 0) {
                    alarmHolder.mDaysView.setVisibility(View.VISIBLE);
                    alarmHolder.mDaysView.setText(daysText);
                } else {
                    alarmHolder.mDaysView.setVisibility(View.GONE);
                }

                // Opens the alarm set screen with the alarm object captured at bind, under the
                // same "serializable" key.
                holder.itemView.setOnClickListener((view) -> {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("serializable", alarm);
                    ((BriratecMainActivity)ViewUtils.scanForActivity(holder.itemView.getContext())).
                            switchToFragment(BriratecMainActivity.FragmentType.ALARM_SET, bundle);
                });
                break;
            case VIEW_TYPE_NO_ALARM:
                //just here to satisfy the 1:1 list:item ratio
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each layout is inflated with attachToRoot false so that RecyclerView attaches the row
        // itself.
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        switch (viewType) {
            case VIEW_TYPE_HEADER:
                View header = inflater.inflate(R.layout.alarm_master_item_header, parent, false);
                return new HeaderViewHolder(header);
            case VIEW_TYPE_JOURNAL:
                View journalView = inflater.inflate(R.layout.alarm_master_item_journal, parent, false);
                return new JournalViewHolder(journalView);
            case VIEW_TYPE_ALARM:
                View alarm_view = inflater.inflate(R.layout.alarm_master_item_alarm, parent, false);
                return new AlarmViewHolder(alarm_view);
            case VIEW_TYPE_NO_ALARM:
                View noAlarm = inflater.inflate(R.layout.alarm_master_item_empty, parent, false);
                return new NoAlarmViewHolder(noAlarm);
        }
        // Reached only for a view type outside the four constants.
        return null;
    }

    /**
     * Takes an adapter position in the alarms section. Example: with UNIQUE_ITEM_COUNT 5 and a
     * single alarm, position 5 removes index 0; the list is then empty, so row 5 is redrawn as the
     * placeholder and the item count stays at 6.
     */
    Alarm removeAlarmForPosition(int position) {
        Alarm removed = mVibAlarms.remove(position - UNIQUE_ITEM_COUNT);
        // The last alarm's row turns into the placeholder row, so the count stays the same.
        if (mVibAlarms.isEmpty()) {
            notifyItemChanged(position);
        } else {
            // With more alarms left, the row really disappears; e.g. removing position 6 of two
            // alarms drops the count from 7 to 6.
            notifyItemRemoved(position);
        }
        return removed;
    }

    /**
     * Callback for switch toggles on journal and alarm rows, passed the alarm and its new on
     * state.
     */
    interface AlarmsMasterAdapterListener {
        void onAlarmSwitched(Alarm alarm, boolean on);
    }
}
