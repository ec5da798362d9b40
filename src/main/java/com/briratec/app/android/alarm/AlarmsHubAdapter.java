/*
 * Feeds a RecyclerView with one header row followed by one row per regular alarm, or by a single
 * placeholder row when the list is empty. Alarm rows show the time, repeat days and title, dim
 * when the alarm is off, and report switch changes to the listener. Tapping a row opens the alarm
 * editor through the hosting BriratecMainActivity. The alarm list is the same List object held by
 * the AlarmCollection, so removeAlarmForPosition changes that collection too. Adapter position p
 * maps to list index p - 1.
 */
package com.briratec.app.android.alarm;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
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
import com.briratec.app.util.DateUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class AlarmsHubAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Implemented by AlarmsHubFragment, which stores the new on/off state.
     */
    interface AlarmsHubAdapterListener {
        void onAlarmSwitched(Alarm alarm, boolean isOn);
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView mHeaderView;

        HeaderViewHolder(final View itemView) {
            super(itemView);
            mHeaderView = (TextView) itemView.findViewById(R.id.header);
        }
    }

    /**
     * Marked swipeable for ItemTouchDeleteHelper; of the three holders only this one implements
     * it, so only alarm rows can be swiped.
     */
    private class AlarmViewHolder extends RecyclerView.ViewHolder implements ItemTouchDeleteHelper.SwipeableViewHolder {
        private ImageView mIconView;
        private TextView mTimesView;
        private TextView mDaysView;
        private TextView mTitle;
        private SwitchCompat mAlarmSwitch;

        AlarmViewHolder(final View itemView) {
            super(itemView);
            mIconView = (ImageView) itemView.findViewById(R.id.status_icon);
            mTimesView = (TextView) itemView.findViewById(R.id.times);
            mDaysView = (TextView) itemView.findViewById(R.id.days_of_week);
            mTitle = (TextView) itemView.findViewById(R.id.alarm_title);
            mAlarmSwitch = (SwitchCompat) itemView.findViewById(R.id.alarm_switch);
        }
    }

    /**
     * Needs no binding; onBindViewHolder has no case for this view type.
     */
    public class NoAlarmViewHolder extends RecyclerView.ViewHolder {
        public NoAlarmViewHolder(final View itemView) {
            super(itemView);
        }
    }

    /**
     * Position 0 always holds the header; the view type values 0, 2 and 3 serve only to tell the
     * rows apart.
     */
    private final int VIBRATING_ALARM_HEADER_POSITION = 0;
    private final int VIEW_TYPE_HEADER = 0;
    private final int VIEW_TYPE_ALARM = 2;
    private final int VIEW_TYPE_NO_ALARM = 3;

    /**
     * Formats in the device locale; for example, hour 7 and minute 5 give "7:05AM" under an
     * English locale.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("h:mmaa", Locale.getDefault());
    private final SimpleDateFormat dayFormat = new SimpleDateFormat("EEEEE", Locale.getDefault());
    private final int UNIQUE_ITEM_COUNT = 1; // one header for the whole list

    private List<Alarm> mVibAlarms;

    private AlarmsHubAdapterListener mListener;

    AlarmsHubAdapter(final AlarmsHubAdapterListener listener, final AlarmsHubFragment.AlarmCollection alarmCollection) {
        mListener = listener;
        mVibAlarms = alarmCollection.mVibAlarms;
    }

    /**
     * Example: with alarms [A, B, C], position 2 returns B. It must not be called for position 0
     * or for the empty row.
     */
    private Alarm getAlarmForPosition(final int position) {
        return mVibAlarms.get(position - UNIQUE_ITEM_COUNT);
    }

    private String getTimesText(final Alarm alarm, boolean showEllipsis) {
        // Only the hour and minute are set on today's date, so the date part plays no role in the
        // formatted text.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, alarm.getHour());
        today.set(Calendar.MINUTE, alarm.getMinute());
        String result = timeFormat.format(today.getTime());

        if (showEllipsis) {
            result = result.concat("...");
        }

        return result;
    }

    /**
     * Scans up the context chain until we find the underlying Activity, or we can guarantee it does not exist.
     * <p/>
     * This is necessary for Views that are using a themed Context, because a context-themed context cannot be cast
     * to an Activity.
     *
     * @param context the context to examine
     * @return the nearest context instance that is an Activity, or null if no such Context exists.
     */
    private Activity scanForActivity(final Context context) {
        if (context == null) {
            return null;
        }

        if (context instanceof Activity) {
            return (Activity) context;
        } else if (context instanceof ContextWrapper) {
            // Each recursive call unwraps one ContextWrapper layer, until an Activity or a
            // non-wrapper context is reached.
            return scanForActivity(((ContextWrapper) context).getBaseContext());
        }

        return null;
    }

    @Override
    public int getItemCount() {
        // One header plus either every alarm or one empty row; for example, 3 alarms give 4 items
        // and 0 alarms give 2.
        return UNIQUE_ITEM_COUNT + (mVibAlarms.isEmpty() ? 1 : mVibAlarms.size());
    }

    @Override
    public int getItemViewType(final int position) {
        switch (position) {
            case VIBRATING_ALARM_HEADER_POSITION:
                return VIEW_TYPE_HEADER;
            default:
                // Any position past the header is an alarm row when the list has items; otherwise
                // it is the single empty row.
                if (!mVibAlarms.isEmpty()) {
                    return VIEW_TYPE_ALARM;
                } else {
                    return VIEW_TYPE_NO_ALARM;
                }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case VIEW_TYPE_HEADER:
                if (position == VIBRATING_ALARM_HEADER_POSITION) {
                    ((HeaderViewHolder) holder).mHeaderView.setText(R.string.ALARM_MASTER_SECTION_HEADER_ALARMS);
                }
                break;
            case VIEW_TYPE_ALARM:
                AlarmViewHolder alarmHolder = (AlarmViewHolder) holder;
                final Alarm alarm = getAlarmForPosition(position);

                // Alarms not yet synced to the device show the sync icon instead of the normal
                // one.
                if (alarm.isSyncedToDevice()) {
                    alarmHolder.mIconView.setImageResource(R.drawable.icon_vib_alarm_selector);
                } else {
                    alarmHolder.mIconView.setImageResource(R.drawable.icon_alarm_sync);
                }

                // Must null the listener out before updating the check position
                alarmHolder.mAlarmSwitch.setOnCheckedChangeListener(null);
                // setChecked fires the change listener. A recycled holder still carries the
                // previous alarm's listener, which would otherwise call onAlarmSwitched for that
                // alarm with this alarm's state.
                alarmHolder.mAlarmSwitch.setChecked(alarm.isOn());


                // disable icon view, day view, times text view and title when switch is off
                alarmHolder.mIconView.setEnabled(alarm.isOn());
                alarmHolder.mDaysView.setEnabled(alarm.isOn());
                alarmHolder.mTimesView.setEnabled(alarm.isOn());
                alarmHolder.mTitle.setEnabled(alarm.isOn());

                // Attached only after setChecked, so binding does not trigger it. A user toggle
                // saves through the listener and swaps in the sync icon, since the new state has
                // not reached the device.
                alarmHolder.mAlarmSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    mListener.onAlarmSwitched(alarm, isChecked);
                    alarmHolder.mIconView.setImageResource(R.drawable.icon_alarm_sync);
                    alarmHolder.mDaysView.setEnabled(isChecked);
                    alarmHolder.mTimesView.setEnabled(isChecked);
                    alarmHolder.mTitle.setEnabled(isChecked);
                });

                alarmHolder.mTitle.setText(alarm.getMessage());

                alarmHolder.mTimesView.setText(getTimesText(alarm, false));

                // set up the days text and clear or set visible or gone accordingly
                Resources resources = alarmHolder.itemView.getContext().getResources();
                // A null or empty result hides the days line with GONE, so it takes no space.
                String weekdays = DateUtil.getWeekdaysAbbreviations(resources, alarm.getRepeatingDays());

                if (weekdays != null && weekdays.length() > 0) {
                    alarmHolder.mDaysView.setVisibility(View.VISIBLE);
                    alarmHolder.mDaysView.setText(weekdays);
                } else {
                    alarmHolder.mDaysView.setVisibility(View.GONE);
                }

                // The view context is a ContextThemeWrapper, so the Activity is found by
                // unwrapping. The cast assumes BriratecMainActivity hosts this list.
                holder.itemView.setOnClickListener((View view) -> {
                    // The alarm is passed as a Serializable under the key "serializable" to the
                    // ALARM_SET fragment.
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("serializable", alarm);
                    ((BriratecMainActivity) scanForActivity(holder.itemView.getContext()))
                            .switchToFragment(BriratecMainActivity.FragmentType.ALARM_SET, bundle);
                });

                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        View view;
        RecyclerView.ViewHolder holder = null;
        // Rows are inflated with attachToRoot false because RecyclerView attaches them itself.
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        switch (viewType) {
            case VIEW_TYPE_HEADER:
                view = inflater.inflate(R.layout.alarm_master_item_header, parent, false);
                holder = new HeaderViewHolder(view);
                break;
            case VIEW_TYPE_ALARM:
                view = inflater.inflate(R.layout.alarm_master_item_alarm, parent, false);
                holder = new AlarmViewHolder(view);
                break;
            case VIEW_TYPE_NO_ALARM:
                view = inflater.inflate(R.layout.alarm_master_item_empty, parent, false);
                holder = new NoAlarmViewHolder(view);
                break;
        }

        return holder;
    }

    Alarm removeAlarmForPosition(int adapterPosition) {
        // Example: with one alarm at position 1, the list is empty after removal, the item count
        // stays 2, and row 1 is rebound as the empty row.
        Alarm alarm = mVibAlarms.remove(adapterPosition - UNIQUE_ITEM_COUNT);
        // The last alarm's row turns into the empty row, so the count stays the same.
        if (mVibAlarms.isEmpty()) {
            notifyItemChanged(adapterPosition);
        } else {
            notifyItemRemoved(adapterPosition);
        }
        return alarm;
    }
}
