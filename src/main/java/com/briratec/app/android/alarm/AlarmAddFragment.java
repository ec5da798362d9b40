/*
 * Edits one alarm on a themed screen: onCreateView inflates the layout and caches its views, then
 * onActivityCreated loads the alarm from the "serializable" argument or builds a default one,
 * fills in title, time and day toggles, and wires the click handlers. Time changes from the picker
 * dialog and day toggles are written straight into the alarm as they happen, while the title is
 * copied only at save. Saving writes the alarm to AlarmTable off the main thread, inserting if new
 * and updating otherwise, then asks the activity to sync alarms and go back. onActivityCreated
 * depends on the views cached by onCreateView, so that order is required.
 */
package com.briratec.app.android.alarm;

import android.app.TimePickerDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.datastructures.Messages;
import com.briratec.app.android.dialogs.BriratecProgressDialog;
import com.briratec.app.model.database.table.AlarmTable;
import com.briratec.app.util.DateUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AlarmAddFragment extends Fragment {

    public static final String FRAGMENT_TAG = "fragment_ALARM_SET";

    /**
     * Always a 12-hour pattern with an AM/PM marker, whatever the device setting, so 14:05 is
     * shown as "2:05 PM".
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm aa", Locale.getDefault());

    private TextView timeView;
    private View changeAlarmIcon;
    private EditText titleView;
    private ViewGroup daysSelectedGroup;

    private View saveView;
    private Alarm alarm;

    /**
     * True only when no alarm came in the arguments; it picks insert over update at save and is
     * cleared after the first insert, so a later save on the same instance updates.
     */
    private boolean isNew = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The field survives when the view is rebuilt on the same instance, so the arguments are
        // read only the first time and earlier edits are kept.
        if (alarm == null) {
            alarm = (Alarm) getArguments().getSerializable("serializable");
        }
        // Separates an alarm built in this call from one that is still new from an earlier call;
        // only the former gets its time reset to now.
        boolean created = false;
        if (alarm == null) {
            alarm = new Alarm();
            alarm.setMessage(getString(R.string.default_alarm_message));
            isNew = true;
            created = true;
        }

        titleView.setText(alarm.getMessage());

        Calendar calendar = Calendar.getInstance();
        if (isNew) {
            ((BriratecMainActivity) getActivity()).setFragmentTitle(R.string.VIBRATING_ALARM_ALARMADD);
            if (created) {
                alarm.setHour(calendar.get(Calendar.HOUR_OF_DAY));
                alarm.setMinute(calendar.get(Calendar.MINUTE));
                // DAY_OF_WEEK runs 1 (Sunday) to 7 (Saturday), so subtracting 1 gives an index
                // 0..6; a Wednesday gives 4 - 1 = 3, the fourth DayOfWeek constant, marked as
                // today's repeat day.
                int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
                alarm.setRepeatingDay(Alarm.DayOfWeek.values()[dayOfWeek], true);
            }
            else {
                // A new alarm from an earlier pass keeps its chosen time, so the label shows that
                // time rather than the current clock.
                calendar.set(Calendar.HOUR_OF_DAY, alarm.getHour());
                calendar.set(Calendar.MINUTE, alarm.getMinute());
            }
        }
        else {
            ((BriratecMainActivity) getActivity()).setFragmentTitle(R.string.VIBRATING_ALARM_ALARMEDIT);
            calendar.set(Calendar.HOUR_OF_DAY, alarm.getHour());
            calendar.set(Calendar.MINUTE, alarm.getMinute());
        }

        setTimeText(calendar);

        setSelectedDaysGroup();

        setClickables();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Wrapping the activity in the journaling theme makes that theme's styles apply to this
        // layout whatever theme the activity uses.
        LayoutInflater clonedInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.AppTheme_Journaling));
        View layout = clonedInflater.inflate(R.layout.alarm_add_layout, container, false);
        timeView = (TextView) layout.findViewById(R.id.alarm_time);
        changeAlarmIcon = layout.findViewById(R.id.alarm_reminder_screen_modify_name);
        titleView = (EditText) layout.findViewById(R.id.alarm_reminder_screen_name_text);
        saveView = layout.findViewById(R.id.add_alarm);
        daysSelectedGroup = (ViewGroup) layout.findViewById(R.id.alarm_reminder_screen_days_layout);
        return layout;
    }

    /**
     * Opens a dialog preset to the alarm's stored time; the dialog's 24-hour mode follows the
     * device setting, unlike the fixed 12-hour label.
     */
    private void openTimePickerDialog() {
        int hour = alarm.getHour();
        int minute = alarm.getMinute();
        TimePickerDialog.OnTimeSetListener onTimeSetListener = (view, hourOfDay, minuteOfHour) -> {
            // The new time is taken from the picker view, not from the callback's arguments, and
            // is applied only while that view is shown; both sync flags are cleared so the change
            // counts as unsynced.
            if (view.isShown()) {
                alarm.setHour(view.getCurrentHour());
                alarm.setMinute(view.getCurrentMinute());
                alarm.setSyncedToDevice(false);
                alarm.setSyncedToServer(false);
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, view.getCurrentHour());
                calendar.set(Calendar.MINUTE, view.getCurrentMinute());
                setTimeText(calendar);
            }
        };
        TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(), onTimeSetListener, hour, minute, DateFormat.is24HourFormat(getActivity()));
        timePickerDialog.show();
    }

    /**
     * The title text is read here, on the main thread, before the background task starts, and the
     * progress dialog stays up until onPostExecute dismisses it.
     */
    private void saveAlarmAndExit() {
        final BriratecProgressDialog progressDialog = new BriratecProgressDialog(getActivity());
        progressDialog.setMessage(R.string.saving_alarm);
        progressDialog.show();
        alarm.setSyncedToServer(false);
        alarm.setSyncedToDevice(false);
        alarm.setMessage(titleView.getText().toString());
        new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... params) {
                if (isNew) {
                    AlarmTable.getInstance().addNewAlarm(getActivity(), alarm);
                    isNew = false;
                }
                else {
                    AlarmTable.getInstance().updateAlarm(getActivity(), alarm);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void param) {
                progressDialog.dismiss();
                BriratecMainActivity activity = (BriratecMainActivity) getActivity();
                // If the fragment has been detached by the time the write finishes, the dialog is
                // still dismissed but no sync message is sent and no back navigation happens.
                if (activity != null) {
                    Message message = Message.obtain();
                    message.obj = Messages.SYNC_ALARMS;
                    activity.sendMessageToBackgroundService(message);
                    activity.pressBackButton();
                }
            }
        }.execute();
    }

    /**
     * Flips the view's selected state and colors its text white when selected and gray otherwise;
     * callers read isSelected afterwards to learn the new state, and the view must be a TextView.
     */
    private void selectSpecificView(View view){
        view.setSelected(!view.isSelected());
        int colorToSet = view.isSelected() ? ContextCompat.getColor(getContext(), R.color.white) : ContextCompat.getColor(getContext(), R.color.apocalypse_gray);
        ((TextView) view).setTextColor(colorToSet);
    }

    private void setClickables(){
        ((View) timeView.getParent()).setOnClickListener(view -> openTimePickerDialog());

        changeAlarmIcon.setOnClickListener(view -> {
            titleView.setText("");
            titleView.requestFocus();
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,0);
        });

        saveView.setOnClickListener(view -> saveAlarmAndExit());
    }

    /**
     * Labels the day children in order starting from the locale's first day of the week and binds
     * each to its day index; with a Monday-first locale child 0 shows Monday's initial and maps to
     * index 1.
     */
    private void setSelectedDaysGroup() {
        Calendar startingDate = Calendar.getInstance();
        // Moves the calendar back or forward to the first day of the current week, so the loop's
        // day sequence starts there.
        startingDate.set(Calendar.DAY_OF_WEEK, startingDate.getFirstDayOfWeek());
        for (int i = 0; i < daysSelectedGroup.getChildCount(); i++) {
            TextView textViewDay = (TextView) daysSelectedGroup.getChildAt(i);

            Date startingDateSundaySaturday = startingDate.getTime();
            String title = DateUtil.getDayOfWeekInitial(startingDateSundaySaturday, Locale.getDefault());
            textViewDay.setText(title);
            // Captured per child, so each click listener updates the matching repeat flag.
            int dayIndex = startingDate.get(Calendar.DAY_OF_WEEK) - 1;
            textViewDay.setOnClickListener(v -> {
                selectSpecificView(v);
                alarm.setRepeatingDay(Alarm.DayOfWeek.values()[dayIndex], v.isSelected());
            });

            // selectSpecificView toggles rather than sets, so it is called only for days already
            // repeating on freshly inflated, unselected views.
            if (alarm.getRepeatingDays()[dayIndex]) {
                selectSpecificView(textViewDay);
            }
            startingDate.add(Calendar.DAY_OF_WEEK, 1);
        }
    }

    private void setTimeText(Calendar calendar) {
        String formatted = timeFormat.format(calendar.getTime());
        timeView.setText(formatted);
    }
}
