/*
 * Renders each Alarm as a list row with its time, message, weekday initials, on/off switch, delete
 * button and sync status. getView reuses rows through a Holder kept as the view's tag and rebinds
 * every listener on each call, because a recycled row may have shown another alarm. User edits go
 * through onAlarmChanged, which marks the alarm unsynced, saves it in the background and redraws
 * the list. notifySuccessfulSync later marks each item as synced to the device and removes those
 * flagged deleted. The tap handler for the sync status area is supplied from outside through
 * setSyncButtonClickListener.
 */
package com.briratec.app.android.alarm;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.android.dialogs.BriratecInfoDialog;
import com.briratec.app.model.database.table.AlarmTable;
import com.briratec.app.util.DateUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

class AlarmAdapter extends ArrayAdapter<Alarm> {

    /**
     * A single animation instance, started on the status icon of every row whose sync is in
     * progress.
     */
    private final Animation rotation;
    private View.OnClickListener                syncButtonClickListener;
    /**
     * h:mm gives a 12-hour time with no leading zero on the hour, and aa gives the AM/PM marker,
     * which is shown in its own view.
     */
    private final SimpleDateFormat              timeFormat = new SimpleDateFormat("h:mm", Locale.getDefault());
    private final SimpleDateFormat              ampmFormat = new SimpleDateFormat("aa", Locale.getDefault());

    public AlarmAdapter(Context context, List<Alarm> alarms) {
        super(context, R.layout.alarm_item, alarms);
        rotation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate);
    }

    /**
     * Decrementing i after a removal keeps the loop from skipping the item that shifts into the
     * emptied slot; with deleted items at positions 0 and 1, both are removed.
     */
    public void notifySuccessfulSync() {

        for (int i = 0; i < getCount(); i++) {
            Alarm alarm = getItem(i);
            alarm.setSyncedToDevice(true);

            if(alarm.isDeleted()) {
                remove(alarm);
                i--;
            }
        }
        notifyDataSetChanged();
    }

    public void setSyncButtonClickListener (View.OnClickListener syncButtonClickListener) {
        this.syncButtonClickListener = syncButtonClickListener;
    }

    /**
     * Every user edit goes through here, so the alarm is marked unsaved before the background
     * write and the row redraw.
     */
    private void onAlarmChanged(Alarm alarm) {
        alarm.setUnsynced();
        AlarmTable.getInstance().updateAlarmInBackground(getContext(), alarm);
        notifyDataSetChanged();
    }

    /**
     * A deleted alarm greys every day. Otherwise calendarDay minus 1 gives the array index, so
     * MONDAY's 2 reads repeatingDays[1].
     */
    private void setTextColorForDay(TextView dayTextView, Alarm alarm, Alarm.DayOfWeek day) {

        dayTextView.setTextColor(
                alarm.isDeleted() ?
                        ContextCompat.getColor(getContext(), R.color.alarm_deleted)
                        :
                        ContextCompat.getColor(getContext(), alarm.getRepeatingDays()[day.getCalendarDay() - 1] ?
                                R.color.alarm_selected_day
                                :
                                R.color.unselected
                        )
        );
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Alarm item = getItem(position);
        Holder holder;

        if (convertView == null) {

            // Casting the context means the adapter has to be built with an Activity as its
            // context.
            convertView = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.alarm_item, parent, false);
            holder = new Holder();

            holder.container = convertView.findViewById(R.id.container);
            holder.time = (TextView) convertView.findViewById(R.id.alarm_time);
            holder.ampm = (TextView) convertView.findViewById(R.id.ampm);
            holder.toggle = (SwitchCompat) convertView.findViewById(R.id.toggle);
            holder.deleteButton = (ImageView) convertView.findViewById(R.id.delete);
            holder.message = (TextView) convertView.findViewById(R.id.message);
            holder.dayOne = (TextView) convertView.findViewById(R.id.day_one);
            holder.dayTwo = (TextView) convertView.findViewById(R.id.day_two);
            holder.dayThree = (TextView) convertView.findViewById(R.id.day_three);
            holder.dayFour = (TextView) convertView.findViewById(R.id.day_four);
            holder.dayFive = (TextView) convertView.findViewById(R.id.day_five);
            holder.daySix = (TextView) convertView.findViewById(R.id.day_six);
            holder.daySeven = (TextView) convertView.findViewById(R.id.day_seven);
            // The day initials depend only on the locale, so they are set once when the row is
            // created rather than on every bind.
            holder.dayOne.setText(DateUtil.getDayOfWeekInitial(Alarm.DayOfWeek.SUNDAY, Locale.getDefault()));
            holder.dayTwo.setText(DateUtil.getDayOfWeekInitial(Alarm.DayOfWeek.MONDAY, Locale.getDefault()));
            holder.dayThree.setText(DateUtil.getDayOfWeekInitial(Alarm.DayOfWeek.TUESDAY, Locale.getDefault()));
            holder.dayFour.setText(DateUtil.getDayOfWeekInitial(Alarm.DayOfWeek.WEDNESDAY, Locale.getDefault()));
            holder.dayFive.setText(DateUtil.getDayOfWeekInitial(Alarm.DayOfWeek.THURSDAY, Locale.getDefault()));
            holder.daySix.setText(DateUtil.getDayOfWeekInitial(Alarm.DayOfWeek.FRIDAY, Locale.getDefault()));
            holder.daySeven.setText(DateUtil.getDayOfWeekInitial(Alarm.DayOfWeek.SATURDAY, Locale.getDefault()));
            holder.syncLayout = convertView.findViewById(R.id.sync);
            holder.syncedImage = (ImageView) convertView.findViewById(R.id.synced_status);
            holder.syncedText = (TextView) convertView.findViewById(R.id.synced_status_text);

            convertView.setTag(holder);

        } else {

            holder = (Holder) convertView.getTag();
        }

        if (item.isDeleted()) {
            holder.deleteButton.setImageResource(R.drawable.icon_delete_deleted);
            holder.time.setTextColor(ContextCompat.getColor(getContext(), R.color.alarm_deleted));
            holder.ampm.setTextColor(ContextCompat.getColor(getContext(), R.color.alarm_deleted));
            holder.message.setTextColor(ContextCompat.getColor(getContext(), R.color.alarm_deleted));
        } else {
            holder.deleteButton.setImageResource(R.drawable.icon_delete);
            holder.time.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
            holder.ampm.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
            holder.message.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
        }

        // Only hour and minute are replaced on today's date, and the formats read nothing else;
        // 21:05 shows as 9:05 with PM in an English locale.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, item.getHour());
        calendar.set(Calendar.MINUTE, item.getMinute());
        Date date = new Date(calendar.getTimeInMillis());
        String time = timeFormat.format(date);
        holder.time.setText(time);
        String ampm = ampmFormat.format(date);
        holder.ampm.setText(ampm);
        holder.message.setText(item.getMessage());

        setTextColorForDay(holder.dayOne, item, Alarm.DayOfWeek.SUNDAY);
        setTextColorForDay(holder.dayTwo, item, Alarm.DayOfWeek.MONDAY);
        setTextColorForDay(holder.dayThree, item, Alarm.DayOfWeek.TUESDAY);
        setTextColorForDay(holder.dayFour, item, Alarm.DayOfWeek.WEDNESDAY);
        setTextColorForDay(holder.dayFive, item, Alarm.DayOfWeek.THURSDAY);
        setTextColorForDay(holder.daySix, item, Alarm.DayOfWeek.FRIDAY);
        setTextColorForDay(holder.daySeven, item, Alarm.DayOfWeek.SATURDAY);

        // A synced row ignores taps on its status area; an unsynced row accepts them only while no
        // sync is running.
        if (item.isSyncedToDevice()) {

            holder.syncedText.setText(R.string.saved);
            if(!item.isDeleted()) {
                holder.syncedText.setTextColor(ContextCompat.getColor(getContext(), R.color.alarm_selected_day));
                holder.syncedImage.setImageResource(R.drawable.icon_saved);
            } else {
                holder.syncedText.setTextColor(ContextCompat.getColor(getContext(), R.color.alarm_deleted));
                holder.syncedImage.setImageResource(R.drawable.icon_saved_deleted);
            }
            holder.syncedImage.clearAnimation();
            holder.syncLayout.setOnClickListener(null);

        } else {

            if(!item.isDeleted()) {
                holder.syncedText.setTextColor(ContextCompat.getColor(getContext(), R.color.alarm_orange));
                holder.syncedImage.setImageResource(R.drawable.icon_unsaved);
            } else {
                holder.syncedText.setTextColor(ContextCompat.getColor(getContext(), R.color.alarm_deleted));
                holder.syncedImage.setImageResource(R.drawable.icon_unsaved_deleted);
            }

            // While a sync runs the row shows saving with a spinning icon, and taps on the status
            // area are ignored.
            if (AlarmUtil.isSyncInProgress()) {
                holder.syncedText.setText(R.string.saving);
                holder.syncedImage.startAnimation(rotation);
                holder.syncLayout.setOnClickListener(null);
            } else {
                holder.syncedText.setText(R.string.unsaved);
                holder.syncedImage.clearAnimation();
                holder.syncLayout.setOnClickListener(syncButtonClickListener);
            }
        }

        // An alarm whose next time has passed is switched off
        if(item.getEpoch() > 0 && TimeUnit.SECONDS.toMillis(item.getEpoch()) < System.currentTimeMillis()) {
            // epoch is in seconds, hence the conversion to milliseconds before the comparison, and
            // a stored 0 is skipped. This goes through setEpochAndOnInBackground instead of
            // onAlarmChanged, so the sync flags stay as they are.
            item.setEpoch(0);
            item.setOn(false);
            AlarmTable.getInstance().setEpochAndOnInBackground(getContext(), item);
        }

        // Clearing the old listener first keeps setChecked from running a handler during a plain
        // rebind and marking the alarm as changed.
        holder.toggle.setOnCheckedChangeListener(null);
        holder.toggle.setChecked(item.isOn());
        holder.toggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            item.setOn(isChecked);
            onAlarmChanged(item);
        });

        // Built from the same formatted strings the row displays, for use in the confirmation
        // message.
        final String timeString = time + " " + ampm;
        holder.deleteButton.setOnClickListener(v -> {

            BriratecInfoDialog deleteDialog = new BriratecInfoDialog(getContext());

            deleteDialog.setMessage(R.string.delete_alarm_confirmation, timeString, item.getMessage());
            deleteDialog.setNegativeButton(v1 -> deleteDialog.dismiss());
            // Deleting only flags the alarm and switches it off; it stays listed, greyed out,
            // until notifySuccessfulSync removes it.
            deleteDialog.setPositiveButton(v12 -> {
                item.setDeleted(true);
                item.setOn(false);
                onAlarmChanged(item);
                deleteDialog.dismiss();
            });
            deleteDialog.show();
        });

        // Switched-off alarms, deleted ones included, get the darker background.
        if (!item.isOn()) {
            holder.container.setBackgroundResource(R.color.alarm_off_background);
        } else {
            holder.container.setBackgroundResource(R.color.white);
        }

        return convertView;
    }

    /**
     * Caches the row's child views, so a recycled row skips the findViewById lookups.
     */
    private class Holder {

        private View container;
        private TextView time;
        private TextView ampm;
        private SwitchCompat toggle;
        private ImageView deleteButton;
        private TextView message;
        private TextView dayOne;
        private TextView dayTwo;
        private TextView dayThree;
        private TextView dayFour;
        private TextView dayFive;
        private TextView daySix;
        private TextView daySeven;
        private View syncLayout;
        private ImageView syncedImage;
        private TextView syncedText;
    }
}
