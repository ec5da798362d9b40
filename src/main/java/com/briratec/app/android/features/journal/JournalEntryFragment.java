/*
 * Lets the user create or edit one journal log entry, picking a value, a date and a time, then
 * saving or deleting it through the hosting activity's journal manager. onCreateView reads the
 * journal type from the arguments, inflates a layout themed for that type's category and caches
 * its views. onActivityCreated must run afterwards: it loads the existing row or builds a new
 * entry, wires the listeners, works out the text-input maximum and calls setStartingValues, which
 * shows one input widget for the type. On save, setValueForLogEntry reads that widget back into
 * the shared logEntry field, which the spinner listener and the date and time pickers also change.
 */
package com.briratec.app.android.features.journal;

import static com.briratec.app.util.GoogleAnalyticsUtil.DATE;
import static com.briratec.app.util.GoogleAnalyticsUtil.LOGS;
import static com.briratec.app.util.GoogleAnalyticsUtil.SAVE;
import static com.briratec.app.util.GoogleAnalyticsUtil.SELECT;
import static com.briratec.app.util.GoogleAnalyticsUtil.TIME;
import static com.briratec.app.util.GoogleAnalyticsUtil.VALUE;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.view.ContextThemeWrapper;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.customviews.PartialEditTextView;
import com.briratec.app.android.customviews.SeekBarScaleView;
import com.briratec.app.android.customviews.TypefaceTextView;
import com.briratec.app.android.dialogs.BriratecProgressDialog;
import com.briratec.app.android.fragments.AddJournalLogFragment;
import com.briratec.app.android.receivers.ExtendedResultReceiver;
import com.briratec.app.util.GoogleAnalyticsUtil;
import com.briratec.app.util.WeightsAndMeasuresUtil;
import com.briratec.rest.Goal;
import com.briratec.rest.BriratecRestService;
import com.briratec.rest.User;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * General "add journal entry" implementation.
 */
public class JournalEntryFragment extends Fragment {

    /**
     * Argument key for the local row id; when it is absent the default of -1 makes
     * onActivityCreated build a new entry instead of loading one.
     */
    public static final String BUNDLE_ROW_ID = "bundle_row_id";
    public static final String FRAGMENT_TAG = "JournalEntry";

    /**
     * Log tag, the same string as the fragment tag.
     */
    public static final String TAG = FRAGMENT_TAG;

    /**
     * Month name and day in the default locale at construction, for example "March 5";
     * updateDateAndTimeViews uses it for the date label.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM d", Locale.getDefault());
    /**
     * Always a 12-hour clock with a marker, for example "3:07 PM", even though the time picker
     * follows the device 24-hour setting.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm aa", Locale.getDefault());
    /**
     * Shared by every spinner-based type; it stores the selected position, not the item's value,
     * and save() later overwrites logEntry's value with the selected SpinnerItem's value in
     * setValueForLogEntry.
     */
    private final AdapterView.OnItemSelectedListener spinnerListener =
            new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(
                        AdapterView<?> adapterView, View view, int position, long id) {
                    logEntry.setValue(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    // no-op.
                }
            };

    /**
     * Set in onCreateView from the arguments; every later switch on it picks the widget, the
     * conversion and the labels, so it must be non-null before onActivityCreated.
     */
    private JournalType journalType;
    /**
     * The entry being edited; an id of -1 marks one not yet on the service, which save() uses to
     * choose create over edit and WEIGHT uses to pick its starting value.
     */
    private LogEntry logEntry;
    private TextView titleView;
    private TextView deleteView;
    /**
     * Free-text numeric input used only by the volume and weight types; its text is in the user's
     * display units, not storage units.
     */
    private PartialEditTextView valueView;
    private Spinner spinnerView;
    /**
     * Seek bar with its scale and labels, shown only for the rating-scale types by setUpSeekBar.
     */
    private LinearLayout seekBarScaleLayout;
    private SeekBarScaleView seekBarScaleView;
    private SeekBar seekBar;
    private TypefaceTextView seekBarScaleMinTextDesc;
    private TypefaceTextView seekBarScaleMaxTextDesc;
    private TypefaceTextView seekBarScaleMinValue;
    private TypefaceTextView seekBarScaleMaxValue;
    /**
     * Two-choice input used for the yes/no types and for NURSING; the first button always maps to
     * value 1 or LEFT on save.
     */
    private RadioGroup radioGroupView;
    private RadioButton radioButtonOneView;
    private RadioButton radioButtonTwoView;

    // Used for input validation.
    private double maxValue;
    /**
     * Default-locale formatter used both to round maxValue and to parse typed text, so both sides
     * of the clamp comparison use the same locale rules.
     */
    private NumberFormat maxFormat;

    // ============================
    // Fragment Lifecycle Overrides
    // ============================
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The view from onCreateView already exists here, so every cached view field is set.
        super.onActivityCreated(savedInstanceState);
        // Captured once; a new entry gets this instant as its timestamp.
        final Calendar c = Calendar.getInstance();
        long id = getArguments().getLong(BUNDLE_ROW_ID, -1);

        if (id >= 0) { // Row ID provided, so we're going to edit an existing entry
            // Loads the saved row from the local table for this journal type; the delete link is
            // shown only in this branch, so new entries can't be deleted.
            logEntry = JournalTable.getInstance(journalType).getRowFromId(getContext(), id);
            deleteView.setVisibility(View.VISIBLE);
        } else {
            long millis = c.getTimeInMillis();
            // Entries hold whole epoch seconds, so milliseconds are truncated: 5,999 ms becomes 5
            // s.
            long seconds = TimeUnit.MILLISECONDS.toSeconds(millis);

            // Populate new log objects with the min value
            logEntry = new LogEntry(seconds, journalType.getMinValue(), journalType);
            // -1 is the new-entry marker tested by save() (id < 0) and by the WEIGHT case in
            // setStartingValues (id != -1).
            logEntry.setId(-1);
        }

        setTitle();

        // Must follow the logEntry assignment, because the 30-day check in setClickables reads the
        // entry's timestamp.
        setClickables();

        // Create journal logging analytics logs if users click on the input box.
        valueView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    GoogleAnalyticsUtil.createGaLog(LOGS, SELECT, VALUE + "-" + Goal.Category
                            .getSafeConstant(journalType.getCategoryType()));
                }
            }
        });

        // maxValue is the type's stored maximum converted into the user's display units, so it can
        // be compared directly with what the user types.
        maxFormat = NumberFormat.getInstance();
        maxValue =
                journalType
                        .getLogFormatter()
                        .convert(
                                journalType.getMaxValue(),
                                ((BriratecMainActivity) getActivity())
                                        .getCurrentUser()
                                        .getProfile()
                                        .getDisplayUnits());
        try {
            // Formatting then parsing rounds maxValue to what maxFormat would show (the default
            // instance keeps at most three fraction digits), so 3.78541 becomes 3.785 and the
            // clamped text matches the comparison value.
            maxValue = maxFormat.parse(maxFormat.format(maxValue)).doubleValue();
        } catch (ParseException e) {
            // This shouldn't ever happen.  It means the parse() and format() methods do not
            // conform with each other.
            throw new RuntimeException(e);
        }

        // Normalizes and clamps the typed number after each edit; since changing the Editable
        // inside afterTextChanged triggers the watcher again, each rewrite below is re-checked on
        // the next pass.
        valueView.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(
                            final CharSequence s, final int start, final int count, final int after) {}

                    @Override
                    public void onTextChanged(
                            final CharSequence s, final int start, final int before, final int count) {}

                    @Override
                    public void afterTextChanged(final Editable s) {
                        /*
                        This adds logic so that if the user types only a decimal, the edit text will contain the leading zero
                        for convenience.
                         */
                        if (s.length() > 0 && s.charAt(0) == '.') {
                            // A lone ".5" becomes "0.5".
                            s.insert(0, "0");
                        }

                        // When the field's pattern match yields null there is nothing to validate,
                        // so the text is left as typed.
                        String value = valueView.getTextMatchingPattern();
                        if (value == null) {
                            return;
                        }
                        // Remove leading "0" for convenience
                        if (value.startsWith("0") && value.indexOf('.') != 1) {
                            s.delete(0, 1);
                        }
                        try {
                            // Anything above the rounded maximum is replaced by the formatted
                            // maximum: with maxValue 10, typing "12" rewrites the first two
                            // characters to "10".
                            if (Double.valueOf(maxFormat.parse(value).doubleValue()) > maxValue) {
                                // Input bigger than max, so we'll override the input to be just the max, in a
                                // reasonable display format.
                                s.replace(0, value.length(), maxFormat.format(maxValue));
                            }
                        } catch (ParseException e) {
                            // A parse failure only logs and reports the exception; the text stays
                            // as typed.
                            Log.e(TAG, "error parsing input double", e);
                            Crashlytics.getInstance().core.logException(e);
                        }
                    }
                });

        // Seek bar moves are pushed to the scale view, and the scale view's listener below pushes
        // taps back into the seek bar, keeping both showing the same value.
        seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        seekBarScaleView.updateSelectedValue(progress);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Not implemented
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Not implemented
                    }
                });

        // The scale needs the journal type before setStartingValues sets the seek bar progress.
        seekBarScaleView.setJournalType(journalType);
        seekBarScaleView.setListener(value -> seekBar.setProgress(value));

        // Runs last because it reads logEntry and relies on the listeners and maxValue set above.
        setStartingValues();
    }

    // =================================
    // Overridden Lifecycle Methods Done
    // =================================

    /** Delete logs. */
    private void delete() {
        // The progress dialog uses the same category theme as the layout.
        Context contextThemeWrapper =
                new ContextThemeWrapper(
                        getActivity(), AddJournalLogFragment.AddJournalLogType.getCategory(journalType).getStyleId());
        final BriratecProgressDialog briratecProgressDialog = new BriratecProgressDialog(contextThemeWrapper);
        // Not cancelable, so the user cannot act on the screen until the request reports back.
        briratecProgressDialog.setCancelable(false);
        briratecProgressDialog.show();
        // The Handler is created on the calling thread, so onReceiveValidResult runs there and can
        // touch views and dialogs.
        ExtendedResultReceiver resultReceiver =
                new ExtendedResultReceiver(new Handler(), getContext()) {
                    @Override
                    public void onReceiveValidResult(final int resultCode, final Bundle resultData) {
                        briratecProgressDialog.dismiss();
                        switch (resultCode) {
                            // 204 is the only code treated as a successful delete; the screen
                            // closes and charts are re-downloaded to drop the removed entry.
                            case 204:
                                // The response can arrive after the fragment has left its
                                // activity, so the activity is checked before use.
                                if (getActivity() != null) {
                                    ((BriratecMainActivity) getActivity()).goBack();
                                    ((BriratecMainActivity) getActivity()).downloadCharts();
                                }
                                break;
                            // Any other code is treated as failure.
                            default:
                                // getString and the dialog need an attached fragment, so a
                                // detached fragment only logs a warning.
                                if (isAdded()) {
                                    Log.e(
                                            TAG,
                                            "Delete journal failed with result "
                                                    + resultCode
                                                    + ", body "
                                                    + BriratecRestService.getResponseStringFromBundle(resultData));
                                    // The same offline message is shown whatever the failure code.
                                    BriratecProgressDialog.showErrorDialog(
                                            JournalEntryFragment.this.getContext(), R.string.error,
                                            getString(R.string.error_offline), false);
                                } else {
                                    Log.w(TAG, "delete failed but fragment no longer added to activity");
                                }
                        }
                    }
                };
        ((BriratecMainActivity) getActivity())
                .getJournalManager()
                .deleteJournal(
                        getContext(), ((BriratecMainActivity) getActivity()).getCurrentUser(), logEntry, resultReceiver);
    }

    /**
     * Null or empty text reads as 0; otherwise the matched text goes through Double.valueOf rather
     * than the locale-aware maxFormat.
     */
    private double getDoubleFromValueView() {
        String value = valueView.getTextMatchingPattern();
        return value == null || value.length() <= 0 ? 0 : Double.valueOf(value);
    }

    /** Save metrics. */
    private void save() {
        // Copies the current widget state into logEntry before the request is built, so the
        // request carries what is on screen.
        setValueForLogEntry();

        Context contextThemeWrapper =
                new ContextThemeWrapper(
                        getActivity(), AddJournalLogFragment.AddJournalLogType.getCategory(journalType).getStyleId());
        final BriratecProgressDialog briratecProgressDialog = new BriratecProgressDialog(contextThemeWrapper);
        briratecProgressDialog.setCancelable(false);
        briratecProgressDialog.show();
        ExtendedResultReceiver resultReceiver =
                new ExtendedResultReceiver(new Handler(), getContext()) {
                    @Override
                    public void onReceiveValidResult(final int resultCode, final Bundle resultData) {
                        briratecProgressDialog.dismiss();
                        switch (resultCode) {
                            // 200 and 201 are both treated as success, covering a create and an
                            // edit response.
                            case 200:
                            case 201:
                                if (getActivity() != null) {
                                    ((BriratecMainActivity) getActivity()).goBack();
                                    ((BriratecMainActivity) getActivity()).downloadCharts();
                                }
                                break;
                            default:
                                if (isAdded()) {
                                    Log.e(
                                            TAG,
                                            "Journal entry save failed with code "
                                                    + resultCode
                                                    + ", body "
                                                    + BriratecRestService.getResponseStringFromBundle(resultData));
                                    BriratecProgressDialog.showErrorDialog(
                                            JournalEntryFragment.this.getContext(), R.string.error,
                                            getString(R.string.error_offline), false);
                                } else {
                                    Log.w(TAG, "save failed but fragment no longer added to activity");
                                }
                                break;
                        }
                    }
                };
        // A negative id means the entry has never been saved, so it is created; otherwise the
        // existing row is edited.
        if (logEntry.getId() < 0) {
            ((BriratecMainActivity) getActivity())
                    .getJournalManager()
                    .createNewJournal(
                            getContext(), ((BriratecMainActivity) getActivity()).getCurrentUser(), logEntry, resultReceiver);
        } else {
            ((BriratecMainActivity) getActivity())
                    .getJournalManager()
                    .editLog(
                            getContext(), ((BriratecMainActivity) getActivity()).getCurrentUser(), logEntry, resultReceiver);
        }
    }

    /**
     * Binds the date, time, radio, save and delete click handlers; nothing is bound when the
     * fragment has no view yet.
     */
    private void setClickables() {
        if (getView() == null) {
            return;
        }

        // Add a 30-day limit to editing journal logs
        Calendar calendarMinDate = Calendar.getInstance();
        // The floor is now minus 30 calendar days at the current time of day; it limits both
        // whether the date is editable and the earliest date the picker offers.
        calendarMinDate.add(Calendar.DATE, -30);
        final long minDate = calendarMinDate.getTimeInMillis();

        // The date row is clickable only for entries newer than the floor; for an entry 31 days
        // old the date stays fixed, though its time can still be changed below.
        if (TimeUnit.MILLISECONDS.toSeconds(minDate) < logEntry.getEpochSeconds()) {
            // Only allow editing dates of 30 days or less
            getView()
                    .findViewById(R.id.entry_date)
                    .setOnClickListener(
                            (view) -> {
                                //Log View date analytics.
                                GoogleAnalyticsUtil.createGaLog(LOGS, SELECT, (DATE + "-" + Goal.Category
                                        .getSafeConstant(journalType.getCategoryType())));
                                // The picker opens on the entry's current date, not today.
                                Calendar c = Calendar.getInstance();
                                c.setTimeInMillis(TimeUnit.SECONDS.toMillis(logEntry.getEpochSeconds()));
                                DatePickerDialog datePicker =
                                        new DatePickerDialog(
                                                getContext(),
                                                AddJournalLogFragment.AddJournalLogType.getCategory(journalType)
                                                        .getDialogStyleId(),
                                                (dateView, year, monthOfYear, dayOfMonth) -> {
                                                    // The picked date is applied only while the picker
                                                    // view is shown.
                                                    if (dateView.isShown()) {
                                                        Calendar pickedDate = Calendar.getInstance();
                                                        // Starts from the entry's timestamp so the time of
                                                        // day is kept and only year, month and day change;
                                                        // the picker's zero-based month matches
                                                        // Calendar.MONTH.
                                                        pickedDate.setTimeInMillis(TimeUnit.SECONDS.toMillis(logEntry.getEpochSeconds()));
                                                        pickedDate.set(Calendar.YEAR, year);
                                                        pickedDate.set(Calendar.MONTH, monthOfYear);
                                                        pickedDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                                        logEntry.setEpochSeconds(
                                                                TimeUnit.MILLISECONDS.toSeconds(pickedDate.getTimeInMillis()));
                                                        updateDateAndTimeViews();
                                                    }
                                                },
                                                c.get(Calendar.YEAR),
                                                c.get(Calendar.MONTH),
                                                c.get(Calendar.DAY_OF_MONTH));
                                Calendar now = Calendar.getInstance();
                                // The picker range is the 30-day floor up to now, so no future
                                // date can be chosen.
                                datePicker.getDatePicker().setMaxDate(now.getTimeInMillis());
                                datePicker.getDatePicker().setMinDate(minDate);
                                // Applied before show() so the window background is set when the
                                // dialog first draws.
                                setTransparentDialogWindowBackground(datePicker);
                                datePicker.show();
                            });
        }

        getView()
                .findViewById(R.id.entry_time)
                .setOnClickListener(
                        (view) -> {
                            //Create analytics logs for activity logs if users select the time button.
                            GoogleAnalyticsUtil.createGaLog(
                                    LOGS,
                                    SELECT,
                                    (TIME + "-" + Goal.Category.getSafeConstant(journalType.getCategoryType())));

                            // The time picker opens on the entry's own hour and minute.
                            Calendar entryTime = Calendar.getInstance();
                            entryTime.setTimeInMillis(TimeUnit.SECONDS.toMillis(logEntry.getEpochSeconds()));
                            TimePickerDialog timePicker =
                                    new TimePickerDialog(
                                            getContext(),
                                            AddJournalLogFragment.AddJournalLogType.getCategory(journalType)
                                                    .getDialogStyleId(),
                                            (timeView, hourOfDay, minute) -> {
                                                // Only hour and minute are replaced, so the entry's
                                                // date and seconds are kept; hourOfDay is 0 to 23,
                                                // so 2 PM arrives as 14.
                                                if (timeView.isShown()) {
                                                    Calendar pickedTime = Calendar.getInstance();
                                                    pickedTime.setTimeInMillis(TimeUnit.SECONDS.toMillis(logEntry.getEpochSeconds()));
                                                    pickedTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                                    pickedTime.set(Calendar.MINUTE, minute);
                                                    logEntry.setEpochSeconds(
                                                            TimeUnit.MILLISECONDS.toSeconds(pickedTime.getTimeInMillis()));
                                                    updateDateAndTimeViews();
                                                }
                                            },
                                            entryTime.get(Calendar.HOUR_OF_DAY),
                                            entryTime.get(Calendar.MINUTE),
                                            DateFormat.is24HourFormat(getActivity()));
                            setTransparentDialogWindowBackground(timePicker);
                            timePicker.show();
                        });

        // Add Analytics logs for value if user click on radio button.
        radioButtonOneView.setOnClickListener((view) -> {
            GoogleAnalyticsUtil.createGaLog(LOGS, SELECT, (VALUE + "-" + Goal.Category
                    .getSafeConstant(journalType.getCategoryType())));
        });

        radioButtonTwoView.setOnClickListener((view) -> {
            GoogleAnalyticsUtil.createGaLog(LOGS, SELECT, (VALUE + "-" + Goal.Category
                    .getSafeConstant(journalType.getCategoryType())));
        });

        // Analytics are logged before save() starts the request.
        getView()
                .findViewById(R.id.save)
                .setOnClickListener(
                        (view) -> {
                            //Log journal Analytics if user click on save button.
                            GoogleAnalyticsUtil.createGaLog(LOGS, SAVE, Goal.Category
                                    .getSafeConstant(journalType.getCategoryType()));

                            save();
                        });
        // Bound for every entry, but the delete link is visible only when an existing row was
        // loaded.
        getView().findViewById(R.id.delete_field).setOnClickListener((view) -> delete());
    }

    /**
     * Shows the text input holding entryVal, given in storage units and formatted by the type's
     * formatter into the user's display units, plus the question title.
     */
    private void setEntry(final double entryVal) {
        ((View) valueView.getParent()).setVisibility(View.VISIBLE);
        valueView.setText(
                journalType
                        .getLogFormatter()
                        .format(
                                entryVal,
                                getContext(),
                                ((BriratecMainActivity) getActivity()).getCurrentUser().getProfile().getDisplayUnits()));
        titleView.setText(journalType.getText(getContext(), JournalType.Text.LOG_ENTRY_QUESTION));
        titleView.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the radio pair with the given labels; a stored value of exactly 1 checks the first
     * button and any other value checks the second.
     */
    private void setRadioWithStrings(String log1, String log2) {
        ((View) radioGroupView.getParent()).setVisibility(View.VISIBLE);
        radioButtonOneView.setText(log1);
        radioButtonTwoView.setText(log2);
        if (logEntry.getValue() == 1) {
            radioButtonOneView.setChecked(true);
        } else {
            radioButtonTwoView.setChecked(true);
        }
    }

    /**
     * ArrayAdapter labels each row with SpinnerItem.toString; selection is an index into items,
     * not a stored value.
     */
    private void setSpinner(final int selection, SpinnerItem[] items) {
        ((View) spinnerView.getParent()).setVisibility(View.VISIBLE);
        ArrayAdapter<SpinnerItem> spinnerAdapter =
                new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, items);

        spinnerView.setAdapter(spinnerAdapter);
        spinnerView.setSelection(selection);
        spinnerView.setOnItemSelectedListener(spinnerListener);
    }

    /**
     * Picks the input widget for the journal type and fills it from logEntry; a type not listed
     * here throws, and each case must stay in step with the matching case in setValueForLogEntry.
     */
    private void setStartingValues() {
        switch (journalType) {
            case ANXIETY:
            case FATIGUE:
            case GLOBAL_ASSESSMENT_OF_RA:
            case PAIN:
            case SLEEP_QUALITY:
                // Rating-scale types use the seek bar.
                setUpSeekBar();
                break;
            case BLOOD_SUGAR:
            case CHORES:
            case DIET:
            case EXERCISE:
            case GLUTEN:
            case MEDICATION:
            case MEDITATION:
            case PERSONAL_1:
            case PERSONAL_2:
            case SUGAR_AVOIDANCE:
            case WALK_PET:
                {
                    // Yes/no types: the label for 1 goes on the first button and the label for 0
                    // on the second, matching the 1/0 mapping on save.
                    LogFormatter formatter = journalType.getLogFormatter();
                    setRadioWithStrings(
                            formatter.format(1, getContext(), null), formatter.format(0, getContext(), null));
                    titleView.setText(journalType.getText(getContext(), JournalType.Text.LOG_ENTRY_QUESTION));
                    titleView.setVisibility(View.VISIBLE);
                    break;
                }
            case BOTTLE_FEEDING:
            case BREAST_PUMPING:
            case CHILD_WEIGHT:
            case HYDRATION:
                // Volume and child-weight types use the text input, seeded with the stored value.
                setEntry(logEntry.getValue());
                break;
            case DIAPER:
                titleView.setText(journalType.getText(getContext(), JournalType.Text.LOG_ENTRY_QUESTION));
                titleView.setVisibility(View.VISIBLE);
                // Spinner stepping by 1 across the type's range.
                setUpSpinner(1);
                break;

            // No input widget; setValueForLogEntry always stores 1 for this type.
            case FETAL_MOVEMENT:
                titleView.setText(journalType.getText(getContext(), JournalType.Text.LOG_ENTRY_QUESTION));
                titleView.setVisibility(View.VISIBLE);
                // Title is all we need here
                break;
            case MORNING_STIFFNESS:
                // Spinner stepping by 30, shown without a title.
                setUpSpinner(30);
                break;
            case NAPS:
                titleView.setText(journalType.getText(getContext(), JournalType.Text.LOG_ENTRY_QUESTION));
                titleView.setVisibility(View.VISIBLE);
                // Spinner stepping by 15.
                setUpSpinner(15);
                break;
            case NURSING:
                {
                    LogFormatter formatter = journalType.getLogFormatter();
                    // The first button is LEFT and the second RIGHT, the same order
                    // setValueForLogEntry uses.
                    setRadioWithStrings(
                            formatter.format(JournalType.Breastfeed.LEFT.getServiceValue(), getContext(), null),
                            formatter.format(JournalType.Breastfeed.RIGHT.getServiceValue(), getContext(), null));
                    titleView.setText(
                            journalType.getText(getContext(), JournalType.Text.LOG_ENTRY_QUESTION));
                    titleView.setVisibility(View.VISIBLE);
                    break;
                }
            case WEIGHT:
                {
                    double weight;
                    // An existing entry shows its own value; a new one falls back to the last
                    // logged weight, then to the profile weight in kilograms.
                    if (logEntry.getId() != -1) {
                        // Weight has been previously logged; use the value from the pre-existing log
                        weight = logEntry.getValue();
                    } else {
                        // Weight has not been logged; use the latest value from the weight record
                        LogEntry latestWeight =
                                JournalTable.getInstance(journalType).getLastEntry(getActivity());
                        if (latestWeight != null) {
                            // There is a latest value
                            weight = latestWeight.getValue();
                        } else {
                            // No latest value; use the default value from the profile record
                            weight =
                                    ((BriratecMainActivity) getActivity()).getCurrentUser().getProfile().getWeightKg();
                        }
                    }
                    setEntry(weight);
                    break;
                }
            default:
                // Fails fast so an unlisted type never shows a screen with no input.
                throw new IllegalArgumentException(
                        "unable to show entry for journal type "
                                + journalType.getKey()
                                + ", view initialization unhandled.");
        }
        // Reached by every handled type, so the date and time labels always reflect logEntry.
        updateDateAndTimeViews();
    }

    /**
     * Does nothing when the fragment has no view.
     */
    private void setTextToTextView(int viewId, String text) {
        if (getView() != null) {
            ((TextView) getView().findViewById(viewId)).setText(text);
        }
    }

    /**
     * Fills the activity title from a format string and the type's add-button label; if that
     * lookup throws IllegalStateException, buttonString stays null and the title is not changed.
     */
    private void setTitle() {
        String integrationViewFormat = getString(R.string.LOG_VIEW_LOGS_TITLE);
        String buttonString = null;
        try {
            buttonString =
                    getString(journalType.getStringIds().get(JournalType.Text.ADD_BUTTON_LABEL));
        } catch (IllegalStateException e) {
            // Exception is caught while testing for the type of journal and not setting it if it's not present
            // in the type
        }

        if (buttonString != null) {
            String title = String.format(integrationViewFormat, buttonString);
            ((BriratecMainActivity) getActivity()).setFragmentTitle(title);
        }
    }

    /**
     * Only below API 21 (Lollipop) is the dialog window background replaced, with color int 0, a
     * fully transparent color.
     */
    private void setTransparentDialogWindowBackground(Dialog dialog) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(0));
            }
        }
    }

    /**
     * Hides the spinner and shows the scale; the min and max labels are truncated to ints, so 10.0
     * shows as "10".
     */
    private void setUpSeekBar() {
        ((View) seekBarScaleLayout.getParent()).setVisibility(View.VISIBLE);
        spinnerView.setVisibility(View.GONE);
        seekBarScaleMinTextDesc.setText(journalType.getText(getActivity(), JournalType.Text.MIN_VALUE_DESC));
        seekBarScaleMaxTextDesc.setText(journalType.getText(getActivity(), JournalType.Text.MAX_VALUE_DESC));
        seekBarScaleMinValue.setText(String.valueOf((int) journalType.getMinValue()));
        seekBarScaleMaxValue.setText(String.valueOf((int) journalType.getMaxValue()));
        seekBarScaleLayout.setVisibility(View.VISIBLE);
        // Progress is the stored value truncated to an int.
        seekBar.setProgress((int) logEntry.getValue());
    }

    /**
     * Builds spinner items worth (min + i) * increment while i * increment stays within max − min;
     * with min 0, max 120 and increment 30 the items are 0, 30, 60, 90 and 120.
     */
    private void setUpSpinner(int increment) {
        List<SpinnerItem> spinnerItemList = new ArrayList<>();
        int defaultSelectValue = 0;
        for (int i = 0; i * increment <= journalType.getMaxValue() - journalType.getMinValue(); ++i) {
            int val = ((int) journalType.getMinValue() + i) * increment;
            // Preselects the item whose value equals the stored value rounded to the nearest int;
            // when none matches, the first item stays selected.
            if (Math.round((float) logEntry.getValue()) == val) {
                defaultSelectValue = i;
            }
            String text =
                    journalType
                            .getLogFormatter()
                            .format(val, getContext(), null);
            SpinnerItem item = new SpinnerItem(text, val);
            spinnerItemList.add(item);
        }
        // ArrayAdapter takes an array, so the list is copied into one sized to fit.
        SpinnerItem[] items = new SpinnerItem[spinnerItemList.size()];
        items = spinnerItemList.toArray(items);
        setSpinner(defaultSelectValue, items);
    }

    /**
     * Reads the visible widget back into logEntry in storage units; each case must mirror the one
     * in setStartingValues, and an unlisted type throws.
     */
    private void setValueForLogEntry() {
        switch (journalType) {
            case ANXIETY:
            case FATIGUE:
            case GLOBAL_ASSESSMENT_OF_RA:
            case PAIN:
            case SLEEP_QUALITY:
                // Seek bar progress is stored unchanged.
                logEntry.setValue(seekBar.getProgress());
                break;
            case BLOOD_SUGAR:
            case CHORES:
            case DIET:
            case EXERCISE:
            case GLUTEN:
            case MEDICATION:
            case MEDITATION:
            case PERSONAL_1:
            case PERSONAL_2:
            case SUGAR_AVOIDANCE:
            case WALK_PET:
                // 1 when the first button is checked, otherwise 0, which includes nothing checked.
                logEntry.setValue(
                        radioGroupView.getCheckedRadioButtonId() == radioButtonOneView.getId() ? 1 : 0);
                break;
            case BOTTLE_FEEDING:
            case BREAST_PUMPING:
            case HYDRATION:
                // Imperial input goes through the conversion helper; metric input is in liters and
                // becomes milliliters, so 0.5 is stored as 500.
                double milliliters = getDoubleFromValueView();
                if (((BriratecMainActivity) getActivity()).getCurrentUser().getProfile().getDisplayUnits()
                        == User.Units.IMPERIAL) {
                    milliliters = WeightsAndMeasuresUtil.convertToMilliliters(milliliters);
                } else {
                    milliliters *= 1000.0; // because we store liters in the display format, and milliliters in our
                    // service.
                }

                logEntry.setValue(milliliters);
                break;
            case CHILD_WEIGHT:
            case WEIGHT:
                // Imperial weights are converted to metric; metric input is stored as typed.
                double weight = getDoubleFromValueView();
                User user = ((BriratecMainActivity) getActivity()).getCurrentUser();
                try {
                    if (user.getProfile().getDisplayUnits() == User.Units.IMPERIAL) {
                        weight = WeightsAndMeasuresUtil.convertToMetricWeight(weight);
                    }
                } catch (ParseException e) {
                    // A conversion failure aborts the save with an unchecked exception.
                    throw new RuntimeException(e);
                }
                logEntry.setValue(weight);
                break;
            case DIAPER:
            case MORNING_STIFFNESS:
            case NAPS:
                // The adapter holds only SpinnerItem objects, so the cast holds; the item's value
                // replaces whatever the listener stored.
                SpinnerItem value = (SpinnerItem) spinnerView.getSelectedItem();
                logEntry.setValue(value.value);
                break;
            case FETAL_MOVEMENT:
                // A fetal-movement entry always stores 1.
                logEntry.setValue(1);
                break;
            case NURSING:
                // The first button stores LEFT's service value, anything else RIGHT's.
                logEntry.setValue(
                        radioGroupView.getCheckedRadioButtonId() == radioButtonOneView.getId()
                                ? JournalType.Breastfeed.LEFT.getServiceValue()
                                : JournalType.Breastfeed.RIGHT.getServiceValue());
                break;
            default:
                throw new IllegalArgumentException(
                        "Value setting not handled for journal type " + journalType.getKey());
        }
    }

    /**
     * Converts the entry's epoch seconds back to milliseconds and formats them in the default time
     * zone for both labels.
     */
    private void updateDateAndTimeViews() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(TimeUnit.SECONDS.toMillis(logEntry.getEpochSeconds()));
        Date date = c.getTime();

        setTextToTextView(
                R.id.entry_date, dateFormat.format(date));
        setTextToTextView(R.id.entry_time, timeFormat.format(date));
    }

    /**
     * Reads the journal type from the "serializable" argument and inflates the layout; this has to
     * happen before onActivityCreated, which uses both.
     */
    @Override
    public View onCreateView(
            final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        journalType =
                (JournalType) getArguments().getSerializable("serializable");
        Context contextThemeWrapper =
                new ContextThemeWrapper(
                        getActivity(), AddJournalLogFragment.AddJournalLogType.getCategory(journalType).getStyleId());
        // Inflating through a cloned inflater applies the category theme to every view in the
        // layout.
        LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);

        View view = localInflater.inflate(R.layout.journal_entry_layout, container, false);
        titleView = (TextView) view.findViewById(R.id.entry_title);
        deleteView = (TextView) view.findViewById(R.id.delete_field);
        // Adds underline to the delete link while keeping its existing paint flags.
        deleteView.setPaintFlags(deleteView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        valueView = (PartialEditTextView) view.findViewById(R.id.entry_value);
        spinnerView = (Spinner) view.findViewById(R.id.entry_spinner);
        seekBarScaleLayout = (LinearLayout) view.findViewById(R.id.seek_bar_scale_layout);
        seekBarScaleView = (SeekBarScaleView) view.findViewById(R.id.seek_bar_scale_view);
        seekBarScaleMinTextDesc = (TypefaceTextView) view.findViewById(R.id.min_text_desc);
        seekBarScaleMaxTextDesc = (TypefaceTextView) view.findViewById(R.id.max_text_desc);
        seekBarScaleMinValue = (TypefaceTextView) view.findViewById(R.id.min_value);
        seekBarScaleMaxValue = (TypefaceTextView) view.findViewById(R.id.max_value);
        seekBar = (SeekBar) view.findViewById(R.id.seek_bar);
        radioGroupView = (RadioGroup) view.findViewById(R.id.radio_setting);
        radioButtonOneView = (RadioButton) view.findViewById(R.id.radio_1);
        radioButtonTwoView = (RadioButton) view.findViewById(R.id.radio_2);
        return view;
    }

    /**
     * Label and value pair for the spinner; toString gives ArrayAdapter the label, while
     * setValueForLogEntry stores the value.
     */
    private class SpinnerItem {

        private final String text;
        private final double value;

        private SpinnerItem(String text, double value) {
            this.text = text;
            this.value = value;
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
