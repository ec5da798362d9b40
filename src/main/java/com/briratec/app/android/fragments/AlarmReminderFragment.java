/*
 * Shows the reminder alarms of one journal type and lets the user add or retime them with a time
 * picker, choose repeat days and a shared name, and swipe alarms away. onCreate reads the journal
 * type and an optional back-screen index from the arguments, onCreateView finds the views, and
 * onActivityCreated wires the listeners and loads the alarms on a background task. The name field,
 * mRepeatingDays and isOn are shared by every alarm on the screen, seeded from the first loaded
 * alarm or from today. Each picked time is written to the database at once. onStop then saves the
 * days and name for the whole journal, or deletes its alarms when no day is chosen, and asks the
 * background service to sync when the stored alarms differ from the snapshot taken at load.
 */
package com.briratec.app.android.fragments;

import android.app.TimePickerDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.adapters.AlarmReminderAdapter;
import com.briratec.app.android.alarm.Alarm;
import com.briratec.app.android.alarm.AlarmAddListener;
import com.briratec.app.android.alarm.AlarmTextWatcher;
import com.briratec.app.android.behaviors.ItemTouchDeleteHelper;
import com.briratec.app.android.datastructures.ListBuilder;
import com.briratec.app.android.datastructures.Messages;
import com.briratec.app.android.dialogs.BriratecInfoDialog;
import com.briratec.app.android.features.journal.JournalAlarm;
import com.briratec.app.android.features.journal.JournalType;
import com.briratec.app.model.database.table.AlarmTable;
import com.briratec.app.util.DateUtil;
import com.briratec.app.util.GoogleAnalyticsUtil;
import com.briratec.rest.Goal;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Alarm reminder fragment for a journal
 * <p>
 * Provides screen to view, edit, and create new Alarm objects
 */

public class AlarmReminderFragment extends Fragment implements AlarmReminderAdapter.AlarmReminderCallback, BackableFragment {
    public final static String FRAGMENT_TAG = "fragment_ALARM_REMINDER";

    /**
     * Journal types whose alarm name cannot be edited: onActivityCreated disables the name field
     * and hides its clear icon for these.
     */
    private static final List<JournalType> FIXED_NAME_REMINDER_TYPES = new ListBuilder<JournalType>()
        .add(JournalType.BOTTLE_FEEDING)
        .add(JournalType.NURSING)
        .add(JournalType.BREAST_PUMPING)
        .add(JournalType.NAPS)
        .add(JournalType.HYDRATION)
        .build();

    /**
     * Screen that onBackPressed switches to; null when the arguments carry no "integer" value of 0
     * or more, and then onBackPressed returns false.
     */
    private BriratecMainActivity.FragmentType mBackFragmentType;

    /**
     * Journal type read from the "serializable" argument in onCreate; it selects which alarms are
     * loaded, saved and deleted.
     */
    private JournalType mCurrentLogType;
    private EditText mAlarmName;
    private ImageView mClearNameIcon;
    private ViewGroup mAlarmDaysViewGroup;
    private FloatingActionButton mAddAlarmButton;
    private RecyclerView mAlarmReminderRecyclerView;
    private AlarmReminderAdapter alarmReminderAdapter;
    /**
     * One flag per Alarm.DayOfWeek value, indexed by Calendar.DAY_OF_WEEK minus 1, so Sunday is 0.
     * It stays null until the load task's onPostExecute runs, which is why onStop and
     * onBackPressed check for null.
     */
    private boolean[] mRepeatingDays;
    /**
     * On state given to every alarm saved from the time picker; copied from the first loaded
     * alarm, or true when there are none.
     */
    private boolean isOn;

    /**
     * The original alarms queried from the database
     * These alarms are necessary for
     * comparison to final edited alarms in onStop().
     */
    private List<Alarm> originalAlarms = new ArrayList<>();

    /**
     * For the types listed in the cases, the section or header name is put into the
     * ALARM_CREATION_ALARM_NAME format, so PAIN becomes that format filled with header_pain. Every
     * other type takes the default branch.
     */
    private String getAlarmDefaultTitle(JournalType journalType) {
        String deftName;
        switch(journalType) {
            case GLOBAL_ASSESSMENT_OF_RA:
                deftName = getString(R.string.header_rheumatoid_arthritis);
                break;
            case PERSONAL_1:
                deftName = getString(R.string.ADD_LOG_GOAL1);
                break;
            case MEDITATION:
                deftName = getString(R.string.ADD_LOG_MEDITATION);
                break;
            case DIET:
                deftName =  getString(R.string.diet_section);
                break;
            case MORNING_STIFFNESS:
                deftName =  getString(R.string.header_morning_stiffness);
                break;
            case MEDICATION:
                deftName =  getString(R.string.medication_section);
                break;
            case FATIGUE:
                deftName = getString(R.string.header_fatigue);
                break;
            case GLUTEN:
                deftName = getString(R.string.ALARM_TITLE_AVOID_GLUTEN);
                break;
            case SLEEP_QUALITY:
                deftName = getString(R.string.header_sleep_quality);
                break;
            case PAIN:
                deftName = getString(R.string.header_pain);
                break;
            case EXERCISE:
                deftName = getString(R.string.ADD_LOG_EXERCISE);
                break;
            case BLOOD_SUGAR:
                deftName = getString(R.string.ALARM_TITLE_MEASURING_BLOOD_SUGAR);
                break;
            case WALK_PET:
                deftName =  getString(R.string.ADD_LOG_PET);
                break;
            case PERSONAL_2:
                deftName = getString(R.string.ADD_LOG_GOAL2);
                break;
            case ANXIETY:
                deftName = getString(R.string.header_anxiety);
                break;
            case CHORES:
                deftName = getString(R.string.ADD_LOG_CHORES);
                break;
            case SUGAR_AVOIDANCE:
                deftName = getString(R.string.ALARM_TITLE_AVOID_SUGAR);
                break;
            case WEIGHT:
                deftName =  getString(R.string.weight_section);
                break;
            default:
                //Get the default alarm name string resource of the journal type, if any
                int nameId = journalType.getStringIds().get(JournalType.Text.DEFAULT_ALARM_NAME);
                if (nameId != 0) {
                    deftName = getString(nameId);
                } else {
                    deftName = getString(R.string.ALARM_CREATION_ALARM_NAME, "");
                }

                // The default branch returns here, so the type's own default-name resource is used
                // as it stands and is not wrapped in the format; when the type has no such
                // resource, the format is filled with an empty string.
                return deftName;
        }

        //There should always be a proposed alarm name
        return getString(R.string.ALARM_CREATION_ALARM_NAME, deftName);

    }

    //Returns true if both lists hold equal alarms in the same order
    private boolean isEquivalent(List<Alarm> sqlAlarms, List<Alarm> freshAlarms) {
        // Comparing sizes first keeps the index loop from reading past the end of the shorter
        // list. The check relies on Alarm.equals and on both lists coming back from AlarmTable in
        // the same order, so a pure reordering counts as a change.
        if (sqlAlarms.size() != freshAlarms.size()) {
            return false;
        }

        for (int i=0; i < sqlAlarms.size(); i++) {
            if(!sqlAlarms.get(i).equals(freshAlarms.get(i))) return false;
        }

        return true;
    }

    /**
     * Listener for the add button: once AlarmAddListener calls onSufficientSpaceAvailable, it logs
     * the category and opens the picker with null, which creates a new alarm.
     */
    private final View.OnClickListener addAlarmListener = new AlarmAddListener() {
        @Override
        protected void onSufficientSpaceAvailable() {
            GoogleAnalyticsUtil.createGaLog(
                    GoogleAnalyticsUtil.REMINDERS,
                    GoogleAnalyticsUtil.SELECT,
                    GoogleAnalyticsUtil.TIME + "-"
                            + Goal.Category.getSafeConstant(mCurrentLogType.getCategoryType())
            );

            openTimePickerDialog(null);
        }
    };

    /**
     * With an existing alarm, the picker starts at that alarm's time and the same object is edited
     * in place. With null, a new JournalAlarm for the current journal type starts at the current
     * time. Nothing reaches the adapter or the database until a time is set.
     */
    private void openTimePickerDialog(Alarm alarm) {
        int startHour, startMinute;

        if (alarm != null) {
            startHour = alarm.getHour();
            startMinute = alarm.getMinute();
        } else {
            //If the alarm is null, an alarm is being created
            alarm = new JournalAlarm(mCurrentLogType);
            //ID of -1 marks an alarm that is not yet in the database.
            alarm.setId(-1L);
            Calendar calendar = Calendar.getInstance();
            startHour = calendar.get(Calendar.HOUR_OF_DAY);
            startMinute = calendar.get(Calendar.MINUTE);
        }

        // The lambda needs an effectively final variable, and the alarm parameter may have been
        // reassigned above.
        final Alarm editedAlarm = alarm;
        //Open clock time picker, save new hour/minute in Alarm object
        TimePickerDialog timeDialog =  new TimePickerDialog(getContext(), (view, hour, minute) -> {
            // The update happens only while the picker's view is shown; otherwise the callback
            // does nothing.
            if (view.isShown()) {
                editedAlarm.setHour(view.getCurrentHour());
                editedAlarm.setMinute(view.getCurrentMinute());
                // The screen-wide day flags, name text and on state are stamped onto the alarm, so
                // each saved alarm carries the current shared settings.
                editedAlarm.setRepeatingDays(mRepeatingDays);
                editedAlarm.setMessage(mAlarmName.getText().toString());
                editedAlarm.setOn(isOn);
                //Assume the alarm is no longer synced.
                editedAlarm.setSyncedToDevice(false);
                editedAlarm.setSyncedToServer(false);



                // A negative id means the alarm was created by this picker, so it is added to the
                // list once. Alarms being edited are already in the adapter.
                if (editedAlarm.getId() < 0) {
                    alarmReminderAdapter.add(editedAlarm);
                }

                // The database write runs in the background, and the list is refreshed at once
                // without waiting for it.
                updateOrAddAlarmToDB(editedAlarm);
                alarmReminderAdapter.notifyDataSetChanged();

            }
        }, startHour, startMinute, DateFormat.is24HourFormat(getActivity()));
        timeDialog.show();
    }

    /**
     * Flips the selected state and colours the text white when selected, gray otherwise. Calling
     * it twice restores the first state, so the loader calls it only for days that should start
     * selected.
     */
    private void selectSpecificView(View selectedDayView){
        selectedDayView.setSelected(!selectedDayView.isSelected());
        int whiteColor = ContextCompat.getColor(getContext(),R.color.white);
        int disabledColor = ContextCompat.getColor(getContext(),R.color.apocalypse_gray);
        ((TextView)selectedDayView).setTextColor((selectedDayView.isSelected()) ? whiteColor : disabledColor);
    }

    /**
     * Alarms with a negative id are inserted and the rest are updated. The work runs on an
     * AsyncTask that receives the fragment's context as params[0].
     */
    private void updateOrAddAlarmToDB(final Alarm alarmToEdit){
        // Update the database
        new AsyncTask<Context, Void, Void>() {

            @Override
            protected Void doInBackground(Context... params) {
                if (alarmToEdit.getId() < 0) {
                    //If the alarm doesn't have an id, it has to be added to the data base.
                    AlarmTable.getInstance().addNewAlarm(params[0], alarmToEdit);
                } else {
                    AlarmTable.getInstance().updateAlarm(params[0], alarmToEdit);
                }

                return null;
            }
        }.execute(getContext());
    }

    /**
     * Adapter callback for tapping an alarm: reopens the picker at that alarm's time so it is
     * edited in place.
     */
    @Override
    public void editAlarm(Alarm alarm) {
        openTimePickerDialog(alarm);
    }

    /**
     * Relies on the views found in onCreateView and on mCurrentLogType set in onCreate.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        alarmReminderAdapter = new AlarmReminderAdapter();
        alarmReminderAdapter.setCallBack(this);
        mAlarmReminderRecyclerView.setAdapter(alarmReminderAdapter);

        mAddAlarmButton.setOnClickListener(addAlarmListener);

        //Set default name for the alarm
        mAlarmName.setText(getAlarmDefaultTitle(mCurrentLogType));
        // The default title is set before the watcher is attached.
        mAlarmName.addTextChangedListener(new AlarmTextWatcher(getContext()));

        // For fixed-name types, the name can only come from the default title or from the loaded
        // alarm's message.
        if (FIXED_NAME_REMINDER_TYPES.contains(mCurrentLogType)) {
            mAlarmName.setEnabled(false);
            mClearNameIcon.setVisibility(View.GONE);
        }

        // Clearing the name also focuses the field and toggles the soft keyboard so the user can
        // type a new one.
        mClearNameIcon.setOnClickListener(view -> {
            mAlarmName.setText("");
            mAlarmName.requestFocus();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        });

        // Losing focus hides the keyboard, and gaining focus logs a title-select event for the
        // journal's category.
        mAlarmName.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            } else {
                GoogleAnalyticsUtil.createGaLog(
                        GoogleAnalyticsUtil.REMINDERS,
                        GoogleAnalyticsUtil.SELECT,
                        GoogleAnalyticsUtil.TITLE + "-"
                                + Goal.Category.getSafeConstant(mCurrentLogType.getCategoryType())
                );
            }
        });

        // In the background, the journal's alarms are read and each one is copied into
        // originalAlarms. In-place edits to the objects the adapter holds then cannot alter the
        // snapshot that onStop compares against.
        new AsyncTask<Context, Void, List<Alarm>>(){

            @Override
            protected List<Alarm> doInBackground(Context... params) {
                List<Alarm> alarms = AlarmTable.getInstance().getJournalAlarmsToShow(params[0], mCurrentLogType);
                List<Alarm> copiedList =  new ArrayList<>();

                for (Alarm alarm : alarms) {
                    copiedList.add(alarm.copy());
                }

                //Necessary for onStop()
                originalAlarms = copiedList;

                // The uncopied alarms go to the adapter, so picker edits change these objects and
                // not the snapshot.
                return alarms;
            }

            @Override
            protected void onPostExecute(List<Alarm> alarms) {
                alarmReminderAdapter.clear();
                alarmReminderAdapter.addAll(alarms);

                //If there is at least one alarm, set name, repeatingDay array and on status
                if (alarms.size() > 0) {
                    // The first alarm stands for all of them: its days, message and on state
                    // become the shared settings, and its message replaces the default title.
                    mRepeatingDays = alarms.get(0).getRepeatingDays();
                    mAlarmName.setText(alarms.get(0).getMessage());
                    isOn = alarms.get(0).isOn();

                //No alarm was created yet
                } else {
                    // A new array of all-false flags is created, and today's flag is set; for
                    // example, on a Tuesday DAY_OF_WEEK is 3, so index 2 is set.
                    mRepeatingDays = new boolean[Alarm.DayOfWeek.values().length];
                    int index = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
                    mRepeatingDays[index] = true;//Default selection to the current day
                    //Default on status to true
                    isOn = true;
                }

                //Setup day selectors button colors and click listeners
                Calendar calendar = Calendar.getInstance();
                // Starting at the locale's first day keeps the day buttons in local order. When
                // Monday comes first, child 0 shows Monday and maps to index 1, and child 6 shows
                // Sunday and maps to index 0.
                calendar.set(Calendar.DAY_OF_WEEK,calendar.getFirstDayOfWeek());
                for (int i = 0; i< mAlarmDaysViewGroup.getChildCount(); i++){
                    TextView selectedDayView = (TextView) mAlarmDaysViewGroup.getChildAt(i);
                    selectedDayView.setText(DateUtil.getDayOfWeekInitial(calendar.getTime(), Locale.getDefault()));

                    // The index is computed per child before the calendar moves on, so each click
                    // listener keeps its own day.
                    int repeatingDayIndex = calendar.get(Calendar.DAY_OF_WEEK) - 1;
                    selectedDayView.setOnClickListener(view -> {
                        GoogleAnalyticsUtil.createGaLog(
                                GoogleAnalyticsUtil.REMINDERS,
                                GoogleAnalyticsUtil.SELECT,
                                GoogleAnalyticsUtil.DAY + "-" +
                                        Goal.Category.getSafeConstant(
                                                mCurrentLogType.getCategoryType()
                                        )
                        );

                        selectSpecificView(view);
                        // The click toggles the view and stores its new state in the shared flags
                        // that onStop saves.
                        mRepeatingDays[repeatingDayIndex] = view.isSelected();
                    });

                    //Mark the day as selected if the alarms repeat on it
                    boolean isDaySelected = mRepeatingDays[repeatingDayIndex];
                    // Only flagged days are toggled; the others keep their initial look.
                    if (isDaySelected) {
                        selectSpecificView(selectedDayView);
                    }

                    // Adding one to DAY_OF_WEEK moves the calendar a full day forward for the next
                    // child.
                    calendar.add(Calendar.DAY_OF_WEEK, 1);
                }

            }
        }.execute(getContext());

        //Then attach the item touch helper to the recycler view
        new ItemTouchDeleteHelper(getContext(), holder -> {
            // A swipe removes the alarm at the holder's current adapter position.
            int position = holder.getAdapterPosition();
            alarmReminderAdapter.removeAlarm(position);

        }).attachToRecyclerView(mAlarmReminderRecyclerView);
    }

   /**
    * Returns true when back is handled here with a dialog or a screen switch, and false to let the
    * activity run its default back action.
    */
   @Override
   public boolean onBackPressed(BriratecMainActivity activity) {
       // ORs every day flag together; while the flags are still null, the result counts as no day
       // selected.
       boolean isDaySelected = false;//Flag, true if at lease one day is selected
       if (mRepeatingDays != null) {
           for (boolean dayStatus : mRepeatingDays){
               isDaySelected = isDaySelected || dayStatus ;
           }
       }

       //Case if there are no reminders and a day is selected
       if(alarmReminderAdapter.getItemCount() == 0 && isDaySelected){
           // With no times but a day chosen, an info dialog appears whose positive button still
           // goes back; no times are saved.
           BriratecInfoDialog infoDialog = new BriratecInfoDialog(getActivity());
           infoDialog.setMessage(R.string.REMINDERS_ERROR_DAY_WITHOUT_TIME);
           infoDialog.setNegativeButton(v -> infoDialog.dismiss());
           infoDialog.setPositiveButton(v -> {
               activity.goBack();
               infoDialog.dismiss();
           });
           infoDialog.show();
           return true;
       }

       //Case if there are reminders and no day is selected: show warning dialog
       if(alarmReminderAdapter.getItemCount() > 0 && !isDaySelected) {
           // With times but no day, only a dismissible warning is shown, because leaving would
           // make onStop delete these alarms.
           BriratecInfoDialog infoDialog = new BriratecInfoDialog(getActivity());
           infoDialog.setWarningMode();
           infoDialog.setNegativeButton(v -> infoDialog.dismiss());
           infoDialog.setMessage(R.string.REMINDERS_ERROR_TIME_WITHOUT_DAY);
           infoDialog.show();
           return true;
       }

       //There is a back fragment to go to.
       if (mBackFragmentType != null) {
           // The journal type is sent back under the same "serializable" key that onCreate reads,
           // and "bundle_clear_stack" is set to true.
           Bundle bundle = new Bundle();
           bundle.putSerializable("serializable",mCurrentLogType);
           bundle.putSerializable("user", activity.getCurrentUser());
           bundle.putBoolean("bundle_clear_stack", true);
           ((BriratecMainActivity) getActivity()).switchToFragment(mBackFragmentType, bundle);

           return true;
        }

       return false;
   }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must hold a JournalType under "serializable"; otherwise the journal type
        // is not set.
        mCurrentLogType = (JournalType)getArguments().getSerializable("serializable");

        //Get the fragment this was transitioned from
        int backFragment = getArguments().getInt("integer", -1);
        // The "integer" argument is an index into FragmentType.values(), and the default of -1
        // means there is no back screen. An index past the last value would throw.
        if (backFragment >= 0) {
            mBackFragmentType = BriratecMainActivity.FragmentType.values()[backFragment];
        } else {
            mBackFragmentType = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflate the layout for this fragment converts XML to view objects
        LayoutInflater themeAppliedInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.AppTheme_Journaling));
        // The inflater is cloned with the AppTheme_Journaling theme so the layout takes that
        // style. The view is not attached here, since the fragment manager attaches it.
        View viewToReturn = themeAppliedInflater.inflate(R.layout.alarm_reminders_layout, container, false);
        mAlarmName = (EditText) viewToReturn.findViewById(R.id.alarm_reminder_screen_name_text);
        mClearNameIcon = (ImageView) viewToReturn.findViewById(R.id.alarm_reminder_screen_modify_name);
        mAlarmDaysViewGroup = (ViewGroup)viewToReturn.findViewById(R.id.alarm_reminder_screen_days_layout);
        mAddAlarmButton =  (FloatingActionButton) viewToReturn.findViewById(R.id.alarm_reminder_screen_add_alarm);
        mAlarmReminderRecyclerView = (RecyclerView) viewToReturn.findViewById(R.id.alarms_container);
        return viewToReturn;
    }

    @Override
    public void onStop() {
        // The activity and the name text are read on the main thread before the task starts, and
        // onPostExecute uses the activity after the stop.
        BriratecMainActivity mainActivity = (BriratecMainActivity) getActivity();
        String message = mAlarmName.getText().toString();

        new AsyncTask<Context, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Context... params) {
                // When loading never finished, nothing is saved or synced.
                if (mRepeatingDays == null) {
                    return false;
                }
                boolean hasModifications = false;

                boolean isAnyDaySelected = false;
                String daySet = "";
                for (boolean day : mRepeatingDays) {
                    isAnyDaySelected = isAnyDaySelected || day;
                    // Builds the logged day list with a trailing comma; for example, flags
                    // true,false,true give "true,false,true,".
                    daySet += day + ",";//Comma separated
                }

                if(isAnyDaySelected){
                    // The reminder count is read before updateJournalAlarms and is used for both
                    // analytics events.
                    int numReminders = AlarmTable.getInstance().getReminderCountForJournal(params[0], mCurrentLogType);
                    GoogleAnalyticsUtil.createGaLog(
                            GoogleAnalyticsUtil.REMINDERS,
                            GoogleAnalyticsUtil.SAVE,
                            Goal.Category.getSafeConstant(mCurrentLogType.getCategoryType()),
                            numReminders
                    );

                    // The chosen days and the name text are passed to AlarmTable for the whole
                    // journal.
                    AlarmTable.getInstance().updateJournalAlarms(params[0], mCurrentLogType, mRepeatingDays, message);
                    GoogleAnalyticsUtil.createGaLog(
                            GoogleAnalyticsUtil.REMINDERS,
                            GoogleAnalyticsUtil.SET_FREQUENCY,
                            daySet
                    );

                    GoogleAnalyticsUtil.createGaLog(
                            GoogleAnalyticsUtil.REMINDERS,
                            GoogleAnalyticsUtil.SET_TIMES_PER_DAY,
                            mCurrentLogType.getKey(),
                            numReminders
                    );

                } else {
                    // With no day chosen, all of this journal's alarms are deleted, which is what
                    // the warning in onBackPressed guards against.
                    AlarmTable.getInstance().deleteJournalAlarms(params[0], mCurrentLogType);
                    GoogleAnalyticsUtil.createGaLog(
                            GoogleAnalyticsUtil.REMINDERS,
                            GoogleAnalyticsUtil.SET_TIMES_PER_DAY,
                            mCurrentLogType.getKey(),
                            0L
                    );
                }

                //Necessary to determine whether a sync should occur
                List<Alarm> editedAlarms = AlarmTable.getInstance().getJournalAlarmsToShow(params[0], mCurrentLogType);
                //The alarms were modified if the lists are NOT identical
                boolean listsEquivalent = isEquivalent(originalAlarms, editedAlarms);
                // The stored alarms are read back after the save or delete, so any difference from
                // the load-time snapshot counts as an edit.
                hasModifications = !listsEquivalent;

                //Set the dirty bit of all alarms for this journal if alarms were edited here.
                if (!listsEquivalent) {
                    // Marks all of this journal's alarms as needing a sync.
                    AlarmTable.getInstance().setJournalAlarmsNeedsSync(params[0], mCurrentLogType);
                }

                return hasModifications;
            }

            @Override
            protected void onPostExecute(Boolean hasEdits) {
                if (hasEdits) {
                    // Only when something changed is a SYNC_ALARMS message sent to the background
                    // service.
                    Message msg = Message.obtain();
                    msg.obj = Messages.SYNC_ALARMS;
                    mainActivity.sendMessageToBackgroundService(msg);
                }
            }
        }.execute(getContext());
        super.onStop();
    }

    /**
     * Adapter callback that deletes softly: the alarm is switched off, marked deleted and
     * unsynced, then written in the background, and the add button is shown again.
     */
    @Override
    public void removeAlarm(Alarm alarm) {
        alarm.setOn(false);
        alarm.setDeleted(true);
        alarm.setSyncedToDevice(false);
        alarm.setSyncedToServer(false);
        AlarmTable.getInstance().updateAlarmInBackground(getContext(), alarm);
        mAddAlarmButton.show();
    }
}
