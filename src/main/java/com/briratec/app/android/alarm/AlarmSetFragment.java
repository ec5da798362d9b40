/*
 * Older form of the alarm editor with an inline TimePicker, a message field and seven fixed day
 * views, loading or creating the alarm the same way as AlarmAddFragment. Unlike that fragment,
 * edits stay in the views until save, when saveAlarmAndExit copies time, selected days and message
 * into the alarm, writes it off the main thread, then sends the sync message and goes back. Setup
 * reads views through getView(), so it must run after onCreateView, which onActivityCreated
 * ensures.
 */
package com.briratec.app.android.alarm;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.datastructures.Messages;
import com.briratec.app.android.dialogs.BriratecProgressDialog;
import com.briratec.app.model.database.table.AlarmTable;
import com.briratec.app.util.DateUtil;

import java.util.Calendar;
import java.util.Locale;

@Deprecated
public class AlarmSetFragment extends Fragment {

    public static final String FRAGMENT_TAG = "fragment_ALARM_SET";

    private TimePicker timePicker;
    private Alarm alarm;

    private boolean isNew = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (alarm == null) {
            alarm = (Alarm) getArguments().getSerializable("serializable");
        }
        if (alarm == null) {
            alarm = new Alarm();
            alarm.setMessage(getString(R.string.default_alarm_message));
            isNew = true;
        }

        // The picker first takes the alarm's stored time; for a new alarm the branch below then
        // replaces it with the current time.
        setUpTimePicker();
        setClickables();

        if (isNew) {
            ((BriratecMainActivity) getActivity()).setFragmentTitle(R.string.VIBRATING_ALARM_ALARMADD);
            Calendar calendar = Calendar.getInstance();
            timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        }
        else {
            ((BriratecMainActivity) getActivity()).setFragmentTitle(R.string.VIBRATING_ALARM_ALARMEDIT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.alarm_set_layout, container, false);
    }

    private String getMessage() {
        return ((EditText) getView().findViewById(R.id.alarm_message)).getText().toString();
    }

    /**
     * Copies the view's selected state into the alarm's repeat flag for that day.
     */
    private void getSelectedDayFromView(View dayView, Alarm.DayOfWeek dayOfWeek) {
        alarm.setRepeatingDay(dayOfWeek, dayView.isSelected());
    }

    /**
     * Fixed mapping, first_day as Sunday through seventh_day as Saturday, independent of the
     * locale's first day of the week.
     */
    private void getSelectedDaysFromViews() {
        getSelectedDayFromView(getView().findViewById(R.id.first_day), Alarm.DayOfWeek.SUNDAY);
        getSelectedDayFromView(getView().findViewById(R.id.second_day), Alarm.DayOfWeek.MONDAY);
        getSelectedDayFromView(getView().findViewById(R.id.third_day), Alarm.DayOfWeek.TUESDAY);
        getSelectedDayFromView(getView().findViewById(R.id.fourth_day), Alarm.DayOfWeek.WEDNESDAY);
        getSelectedDayFromView(getView().findViewById(R.id.fifth_day), Alarm.DayOfWeek.THURSDAY);
        getSelectedDayFromView(getView().findViewById(R.id.sixth_day), Alarm.DayOfWeek.FRIDAY);
        getSelectedDayFromView(getView().findViewById(R.id.seventh_day), Alarm.DayOfWeek.SATURDAY);
    }

    /**
     * All view state, time, days and message, is read here on the main thread before the
     * background write begins.
     */
    private void saveAlarmAndExit() {
        final BriratecProgressDialog progressDialog = new BriratecProgressDialog(getActivity());
        progressDialog.setMessage(R.string.saving_alarm);
        progressDialog.show();
        alarm.setHour(timePicker.getCurrentHour());
        alarm.setMinute(timePicker.getCurrentMinute());
        getSelectedDaysFromViews();
        alarm.setSyncedToServer(false);
        alarm.setSyncedToDevice(false);
        alarm.setMessage(getMessage());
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
                Message message = Message.obtain();
                message.obj = Messages.SYNC_ALARMS;
                ((BriratecMainActivity) getActivity()).sendMessageToBackgroundService(message);
                ((BriratecMainActivity) getActivity()).pressBackButton();
            }
        }.execute();
    }

    private void setClickables(){
        setUpEditText();
        setSelectedViewsFromDays();
        // The save button is looked up in the activity's view tree, not in this fragment's layout.
        getActivity().findViewById(R.id.save_alarm).setOnClickListener(view -> saveAlarmAndExit());
    }

    /**
     * Initial selection comes from the alarm's flag at the day's ordinal; clicks only toggle the
     * view and its color, and the alarm learns the change at save.
     */
    private void setSelectedViewFromDay(View dayView, Alarm.DayOfWeek dayOfWeek) {
        dayView.setSelected(alarm.getRepeatingDays()[dayOfWeek.ordinal()]);
        TextView textView = (TextView) dayView.findViewById(R.id.day_letter);
        int colorToSet = dayView.isSelected() ? R.color.black : R.color.alarm_days_of_week_not_selected;
        textView.setTextColor(ContextCompat.getColor(getContext(), colorToSet));
        textView.setText(DateUtil.getDayOfWeekInitial(dayOfWeek, Locale.getDefault()));

        dayView.setOnClickListener(view -> {
            view.setSelected(!view.isSelected());

            int colorToSet1 = view.isSelected() ? R.color.black : R.color.alarm_days_of_week_not_selected;
            ((TextView) view.findViewById(R.id.day_letter)).setTextColor(ContextCompat.getColor(getContext(), colorToSet1));
        });
    }

    private void setSelectedViewsFromDays() {
        setSelectedViewFromDay(getView().findViewById(R.id.first_day), Alarm.DayOfWeek.SUNDAY);
        setSelectedViewFromDay(getView().findViewById(R.id.second_day), Alarm.DayOfWeek.MONDAY);
        setSelectedViewFromDay(getView().findViewById(R.id.third_day), Alarm.DayOfWeek.TUESDAY);
        setSelectedViewFromDay(getView().findViewById(R.id.fourth_day), Alarm.DayOfWeek.WEDNESDAY);
        setSelectedViewFromDay(getView().findViewById(R.id.fifth_day), Alarm.DayOfWeek.THURSDAY);
        setSelectedViewFromDay(getView().findViewById(R.id.sixth_day), Alarm.DayOfWeek.FRIDAY);
        setSelectedViewFromDay(getView().findViewById(R.id.seventh_day), Alarm.DayOfWeek.SATURDAY);
    }

    /**
     * The watcher keeps the message within its length cap while typing.
     */
    private void setUpEditText() {
        EditText editText = (EditText) getView().findViewById(R.id.alarm_message);
        editText.setText(alarm.getMessage());
        editText.addTextChangedListener(new AlarmTextWatcher(getContext()));
    }

    private void setUpTimePicker() {
        timePicker = (TimePicker) getView().findViewById(R.id.time_picker);
        timePicker.setCurrentHour(alarm.getHour());
        timePicker.setCurrentMinute(alarm.getMinute());
    }

}
