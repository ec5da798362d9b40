/*
 * Shows the reminders set for one journal type as a card: message, times, repeat days and an
 * on/off switch. A JournalType must be given through updateJournalType before alarms load or a
 * click can navigate. Alarms come either from the caller or from AlarmTable on a background
 * thread, and both routes end in updateAlarms(List), which fills the views. Flipping the switch
 * updates the type's alarms in AlarmTable, asks the background service to sync and dims or
 * restores the card; clicking the card opens the reminder screen for the type.
 */
package com.briratec.app.android.features.journal;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.alarm.Alarm;
import com.briratec.app.android.datastructures.Messages;
import com.briratec.app.model.database.table.AlarmTable;
import com.briratec.app.util.DateUtil;
import com.briratec.app.util.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ReminderCardView extends FrameLayout {

	private static final String TAG = "ReminderCardView";

	private JournalType journalType;
	private TextView titleView;
	private TextView daysOfWeekView;
	private TextView timesView;
	private SwitchCompat switchCompat;
	private View imageView;
	private View unsyncedView;

	/**
	 * Formats only the hour and minute of each alarm, in 12-hour form with the device default
	 * locale.
	 */
	private final SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm aa", Locale.getDefault());

	public ReminderCardView(Context context) {
		super(context);
		init(context);
	}

	public ReminderCardView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ReminderCardView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	/**
	 * All three constructors end here, so every instance has its child views before any update
	 * method runs.
	 */
	private void init(Context context) {
		Context contextThemeWrapper = new ContextThemeWrapper(context, R.style.AppTheme_Journaling);

		View parent;
		LayoutInflater inflater = LayoutInflater.from(context);
		LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);
		// Passing this as the root attaches the reminder_card layout as children of this
		// FrameLayout, so the returned view is this card itself.
		parent = localInflater.inflate(R.layout.reminder_card, this);

		titleView = (TextView) parent.findViewById(R.id.log_dashboard_alarm_title);
		daysOfWeekView = (TextView) parent.findViewById(R.id.log_dashboard_alarm_reminder_days);
		timesView = (TextView) parent.findViewById(R.id.log_dashboard_alarm_reminder_time);
		switchCompat = (SwitchCompat) parent.findViewById(R.id.alarm_switch);
		imageView = parent.findViewById(R.id.type_image);
		unsyncedView = parent.findViewById(R.id.unsynced_message);

		setOnClickListener(view -> onClick());
	}

	/**
	 * A disabled card dims the title and icon to half opacity and disables the day and time text;
	 * the unsynced message follows the same rule.
	 */
	private void setAlarmCardEnabled(boolean enabled) {
		daysOfWeekView.setEnabled(enabled);
		timesView.setEnabled(enabled);
		float journalImageAlpha = enabled ? 1.0f : 0.5f;
		titleView.setAlpha(journalImageAlpha);
		imageView.setAlpha(journalImageAlpha);
		float unsyncedMessageAlpha = !enabled ? 0.5f : 1.0f;
		unsyncedView.setAlpha(unsyncedMessageAlpha);
	}

	/**
	 * Sends the journal type under the "serializable" key; if no type has been set yet the click
	 * is only logged.
	 */
	public void onClick() {
		if (journalType != null) {
			Bundle bundle = new Bundle();
			bundle.putSerializable("serializable", journalType);
			((BriratecMainActivity) ViewUtils.scanForActivity(getContext()))
					.switchToFragment(BriratecMainActivity.FragmentType.ALARM_REMINDER, bundle);
		} else {
			Log.e(TAG,
					"cannot advance to BriratecMainActivity.FragmentType.ALARM_REMINDER, no journalType set");
		}
	}

	public void setUnsyncedMessage(boolean isVisible) {
		unsyncedView.setVisibility(isVisible ? VISIBLE : GONE);
	}

	/**
	 * Reads the alarms for journalType off the main thread and hands them to the list overload
	 * back on the main thread, so journalType must already be set.
	 */
	public void updateAlarms() {
		AsyncTask<Context, Void, List<Alarm>> alarmsTask = new AsyncTask<Context, Void, List<Alarm>>() {
			@Override
			protected List<Alarm> doInBackground(Context... params) {
				AlarmTable alarmTable = AlarmTable.getInstance();
				return alarmTable.getJournalAlarmsToShow(params[0], journalType);
			}

			@Override
			protected void onPostExecute(List<Alarm> activeAlarms) {
				updateAlarms(activeAlarms);
			}
		};
		alarmsTask.execute(getContext());
	}

	/**
	 * activeAlarms must not be null; updateJournalType sends a null list to the background load
	 * instead. The first alarm decides the title, switch state, enabled look and repeat days,
	 * while each later alarm only adds its time.
	 */
	public void updateAlarms(List<Alarm> activeAlarms) {
		Calendar calendar = Calendar.getInstance();
		if (activeAlarms.size() > 0) {
			Alarm firstAlarmToShow = activeAlarms.get(0);
			titleView.setText(firstAlarmToShow.getMessage());

			// set reminder text

			// Clear the listener so that setChecked doesn't trigger it.
			switchCompat.setOnCheckedChangeListener(null);
			switchCompat.setChecked(firstAlarmToShow.isOn());
			setAlarmCardEnabled(firstAlarmToShow.isOn());
			switchCompat.setVisibility(VISIBLE);

			// Only hour and minute are set, so the date stays at the current moment; only the
			// formatted time of day is used.
			calendar.set(Calendar.HOUR_OF_DAY, firstAlarmToShow.getHour());
			calendar.set(Calendar.MINUTE, firstAlarmToShow.getMinute());
			String timesString = timeFormat.format(calendar.getTime());

			String formatTimesString = getResources().getString(R.string.log_chain_alarm_times);
			// Each further time is folded into the running string with log_chain_alarm_times, so
			// alarms A, B and C give String.format(fmt, String.format(fmt, A, B), C).
			for (int i = 1; i < activeAlarms.size(); i++) {
				Alarm alarm = activeAlarms.get(i);

				calendar.set(Calendar.HOUR_OF_DAY, alarm.getHour());
				calendar.set(Calendar.MINUTE, alarm.getMinute());
				timesString = String.format(formatTimesString, timesString,
						timeFormat.format(calendar.getTime()));
			}
			timesView.setVisibility(VISIBLE);
			timesView.setText(timesString);

			// set days string
			boolean[] activeDays = activeAlarms.get(0).getRepeatingDays();
			// Repeat days are taken from the first alarm alone.
			String daysString = DateUtil.getWeekdaysAbbreviations(getResources(), activeDays);
			daysOfWeekView.setText(daysString);

			// Attached only after setChecked above, so restoring the stored state never fires it;
			// a user toggle passes the whole journalType to AlarmTable rather than a single alarm.
			switchCompat.setOnCheckedChangeListener((view, isChecked) -> {
				Context context = getContext();

				// update the alarms to show as on or off, and be synced
				AlarmTable.getInstance().turnOnOrOffJournalAlarms(context, journalType,
						isChecked);

				// Posts SYNC_ALARMS to the background service through the activity, after the
				// table has been updated.
				Message msg = Message.obtain();
				msg.obj = Messages.SYNC_ALARMS;
				((BriratecMainActivity) ViewUtils.scanForActivity(context)).sendMessageToBackgroundService(msg);

				setAlarmCardEnabled(isChecked);
			});
		} else {
			// With no alarms the card stays at full opacity, hides the switch and times, and shows
			// the none-set and add-reminder strings instead.
			setAlarmCardEnabled(true);
			switchCompat.setVisibility(GONE);

			titleView.setText(R.string.REMINDERS_NONE_SET);
			timesView.setVisibility(GONE);
			daysOfWeekView.setText(R.string.REMINDERS_ADD);
		}
	}

	public void updateJournalType(JournalType journalType) {
		updateJournalType(journalType, null);
	}

	public void updateJournalType(JournalType journalType, List<Alarm> alarms) {
		// The type is stored first because both loading paths and onClick read it.
		this.journalType = journalType;
		if (alarms != null) {
			updateAlarms(alarms);
		} else {
			updateAlarms();
		}
	}
}
