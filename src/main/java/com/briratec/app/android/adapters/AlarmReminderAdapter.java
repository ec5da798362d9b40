/*
 * Shows alarms as RecyclerView cards with the time of day; a tap on a card asks the callback to
 * edit that alarm, and the delete icon removes it. The alarms list can be null, which counts as
 * empty; add inserts while keeping the order by time, whereas addAll appends without sorting. The
 * list update and its notify call come before the callback hears of a removal, and setCallBack
 * must be called before any tap.
 */
package com.briratec.app.android.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.android.alarm.Alarm;
import com.briratec.app.android.behaviors.ItemTouchDeleteHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class AlarmReminderAdapter extends RecyclerView.Adapter<AlarmReminderAdapter.AlarmViewHolder> {

    private ArrayList<Alarm> alarms;
    private AlarmReminderCallback mAlarmReminderCallback;
    /**
     * 12-hour clock, so hour 14 and minute 5 show as "2:05 PM" in an English locale.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm aa", Locale.getDefault());



    class AlarmViewHolder extends RecyclerView.ViewHolder implements
            ItemTouchDeleteHelper.SwipeableViewHolder {

        private View alarmCard;
        private TextView time;
        private ImageView delete;

        public AlarmViewHolder(View v) {
            super(v);
            alarmCard = v.findViewById(R.id.alarm_card);
            time = (TextView) v.findViewById(R.id.alarm_reminder_screen_time_text);
            delete = (ImageView) v.findViewById(R.id.alarm_reminder_screen_delete_text);
        }
    }

    @Override
    public int getItemCount() {
        return alarms != null ? alarms.size() : 0;
    }

    @Override
    public void onBindViewHolder(final AlarmViewHolder holder, int position) {

        Alarm alarm = alarms.get(position);

        if (alarm != null) {
            // Starts from the current moment and replaces only the hour and minute; the format
            // then shows only the time.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, alarm.getHour());
            calendar.set(Calendar.MINUTE, alarm.getMinute());
            String formatTime = timeFormat.format(calendar.getTime());
            holder.time.setText(formatTime);
        }

        holder.alarmCard.setOnClickListener(v -> {
            // The position is read when the tap happens, because the position given to bind goes
            // stale after inserts or removals; a holder no longer in the adapter is ignored.
            int adapterPosition = holder.getAdapterPosition();
            if (adapterPosition == RecyclerView.NO_POSITION) {
                return;
            }
            mAlarmReminderCallback.editAlarm(alarms.get(adapterPosition));

        });

        // A holder that is no longer in the adapter reports NO_POSITION, which is -1, so
        // removeAlarm's check skips it.
        holder.delete.setOnClickListener(v -> removeAlarm(holder.getAdapterPosition()));

    }

    @Override
    public AlarmViewHolder onCreateViewHolder(ViewGroup parent,
                                                   int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.alarm_reminders_item, parent, false);

        return new AlarmViewHolder(v);
    }


    // Inserts the alarm keeping the list sorted by time of day.
    public void add(Alarm alarm) {
        if (alarms == null) {
            alarms = new ArrayList<>();
        }
        // Starts at the end, so an alarm later than all others, or an empty list, appends.
        // Example: with 7:00 and 9:30, a new 9:15 fails against 7:00 and stops at 9:30, giving
        // index 1. Because the test is strict, an alarm with the same time as one already listed
        // goes after it.
        int insertAt = alarms.size();
        for (int i = 0; i < alarms.size(); i++) {
            Alarm currentlyIterated = alarms.get(i);
            if (alarm.getHour() < currentlyIterated.getHour() ||
                    alarm.getHour() == currentlyIterated.getHour() && alarm.getMinute() < currentlyIterated.getMinute()) {
                insertAt = i;
                break;
            }
        }
        alarms.add(insertAt, alarm);
        notifyItemInserted(insertAt);
    }

    public void addAll(List<Alarm> alarms){
        if(this.alarms == null){
            // Copies the incoming list on the first fill, so later adds do not change the caller's
            // list.
            this.alarms = new ArrayList<>(alarms);
        }
        else {
            this.alarms.addAll(alarms);
        }
        notifyDataSetChanged();
    }

    public void removeAlarm(final int position) {
        if (position >= 0) {
            Alarm alarm = alarms.get(position);
            // Removes the alarm by object rather than by index, and the callback is told only
            // after the removal has been announced.
            alarms.remove(alarm);
            notifyItemRemoved(position);
            mAlarmReminderCallback.removeAlarm(alarm);
        }
    }

    public void clear() {
        // Dropping the list makes getItemCount return 0; the next add or addAll builds a new list.
        alarms = null;
        notifyDataSetChanged();
    }

    public void setCallBack(AlarmReminderCallback mAlarmReminderCallback) {
        this.mAlarmReminderCallback = mAlarmReminderCallback;
    }

    public interface AlarmReminderCallback {

        void removeAlarm(Alarm alarm);

        void editAlarm(Alarm alarm);

    }
}
