/*
 * Builds the goal settings list for one user and lets each goal be edited in place. When the
 * activity is created, the user from the arguments is stored and populateList adds a daily section
 * and, if any weekly journal feature is enabled, a weekly section, each row built by addGoalEntry
 * for one goal category. Rows for steps, calories, sleep, distance, active minutes, stairs and
 * hydration open an input dialog whose positive button parses the text, converts it to the stored
 * unit and passes it through setGoals to update the user and the row, then pushes the user to the
 * background service. Journal-backed rows instead switch the main activity to a log-editing
 * screen.
 */
package com.briratec.app.android.features.settings;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.dialogs.BriratecInfoDialog;
import com.briratec.app.android.dialogs.BriratecInputDialog;
import com.briratec.app.android.features.journal.JournalType;
import com.briratec.app.util.GoogleAnalyticsUtil;
import com.briratec.app.util.NumberFormatterUtil;
import com.briratec.app.util.PeripheralUtil;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.app.util.WeightsAndMeasuresUtil;
import com.briratec.rest.Goal;
import com.briratec.rest.User;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;

/**
 * Settings screen whose rows all read from and write to the single User held in me; the row
 * helpers such as makeEntryTemplate, setEntryValue and addView come from SettingsFragment.
 */
public class GoalSettingsFragment extends SettingsFragment {
    /** Tag used to identify this fragment */
    public static final String FRAGMENT_TAG = "fragment_GOAL_SETTINGS";
    
    /**
     * Screen name sent to analytics once, each time the activity is created.
     */
    private static final String GA_SCREEN_NAME = "GoalSettings";
    /**
     * User whose goals are shown and edited; it is set in onActivityCreated before any row is
     * built, mutated by setGoals and sent whole in pushChangesToServer.
     */
    private User me;
    /**
     * Default-locale formatter used both to parse typed values and to show goal values on the
     * rows, so grouping and decimal separators follow the device locale.
     */
    private NumberFormat numberFormat;
    /**
     * Formatter for dialog prefills: the pattern drops grouping and trailing zeros and keeps up to
     * six fraction digits, so 10000 is prefilled as "10000" and 2.5 as "2.5".
     */
    private DecimalFormat decimalFormat;
    /**
     * Upper bound checked in setGoals against the value in its stored unit, so a distance in km,
     * hydration in millilitres and sleep in minutes are all compared to the same ten million.
     */
    private static final long maxGoalValue = 10000000L;

    /**
     * Order of the weekly section; populateList walks this array and adds a row only for types
     * whose feature is enabled.
     */
    private static final JournalType[] weeklyGoals = new JournalType[]{
            JournalType.EXERCISE,
            JournalType.DIET,
            JournalType.GLUTEN,
            JournalType.SUGAR_AVOIDANCE,
            JournalType.WEIGHT,
            JournalType.MEDICATION,
            JournalType.BLOOD_SUGAR,
            JournalType.WALK_PET,
            JournalType.CHORES,
            JournalType.MEDITATION,
            JournalType.PERSONAL_1,
            JournalType.PERSONAL_2
    };

    /**
     * Builds one row for a goal category: the title, the current value and a click handler chosen
     * by the switch. goalValue is read once here, so journal rows keep the value they were built
     * with, while the dialogs re-read me when opened.
     */
    private View addGoalEntry(final Goal.Category category) {
        RelativeLayout entryLayout = makeEntryTemplate();
        double goalValue = me.getGoal(category);
        // Captured once per row; the distance and hydration dialogs use it to decide which
        // conversion to apply to the typed value.
        final User.Units displayUnits = me.getProfile().getDisplayUnits();
        switch (category) {
            case AVOID_SUGAR:
                // Journal-backed goals share addWeeklyJournalEntry, which shows "--" for an unset
                // goal and opens the log editor on click.
                addWeeklyJournalEntry(entryLayout, JournalType.SUGAR_AVOIDANCE, JournalType.SUGAR_AVOIDANCE.getStringIds().get(JournalType.Text.TITLE_CAPITALIZED), R.string.goals_avoid_sugar_cont_desc, goalValue);
                break;
            case BLOOD_SUGAR:
                addWeeklyJournalEntry(entryLayout, JournalType.BLOOD_SUGAR, JournalType.BLOOD_SUGAR.getStringIds().get(JournalType.Text.TITLE_CAPITALIZED), R.string.goals_blood_sugar_cont_desc, goalValue);
                break;
            case CHORES:
                addWeeklyJournalEntry(entryLayout, JournalType.CHORES, JournalType.CHORES.getStringIds().get(JournalType.Text.TITLE_CAPITALIZED), R.string.goals_chores_cont_desc, goalValue);
                break;
            case DISTANCE: {
                // Distance is stored in metric units and only converted for display, so the title
                // and the shown number must follow the same display-unit setting.
                setEntryTitle(entryLayout, getString((me.getProfile().getDisplayUnits() == User.Units.METRIC) ? R.string.GOAL_SETTINGS_DAILY_DISTANCE_METRIC : R.string.GOAL_SETTINGS_DAILY_DISTANCE_US));
                double convertedValue = WeightsAndMeasuresUtil.getConvertedGoalDistance(me);
                setEntryValue(entryLayout, numberFormat.format(convertedValue), getString(R.string.goals_distance_cont_desc));
                
                // Each click builds a new dialog, so there is no dialog state kept between clicks.
                entryLayout.setOnClickListener(v -> {
                    GoogleAnalyticsUtil.createGaLog(GoogleAnalyticsUtil.GOALS, GoogleAnalyticsUtil.SELECT,
                        GoogleAnalyticsUtil.ACTIVITY + "-" + category.getGoalConstant());
                    final BriratecInputDialog inputDialog = new BriratecInputDialog(getActivity());
                    inputDialog.setTitle(R.string.set_goals);
                    
                    String units = getString((displayUnits == User.Units.METRIC) ? R.string.kilometers_word : R.string.miles_word);
                    
                    String newEditTextFieldHeader = String.format(getString(R.string.set_your_goal_message), units);
                    // Prefill is recomputed from me at click time rather than reusing
                    // convertedValue, so it reflects any goal saved since the row was built.
                    EditText newEditTextField = inputDialog.getNewEditTextFieldWithHeader(newEditTextFieldHeader, decimalFormat.format(WeightsAndMeasuresUtil.getConvertedGoalDistance(me)));
                    newEditTextField.setInputType(InputType.TYPE_CLASS_PHONE);
                    newEditTextField.setContentDescription(getString(R.string.goals_distance_cont_desc));
                    inputDialog.setPositiveButton(v1 -> {
                        try {
                            // NumberFormat.parse reads the longest leading number, so "12km"
                            // parses as 12, while text with no leading digits throws
                            // ParseException.
                            double newValue = numberFormat.parse(newEditTextField.getText().toString()).doubleValue();
                            double metricValue;
                            // The typed value is in display units; imperial input is treated as
                            // miles and converted, e.g. 5 miles becomes about 8.05 km before it is
                            // stored.
                            if (displayUnits == User.Units.METRIC) {
                                metricValue = newValue;
                            } else {
                                metricValue = WeightsAndMeasuresUtil.convertToMetricKm(newValue);
                            }
                            
                            // A zero or negative entry clears the field and returns before
                            // logging, pushing or dismissing, so the dialog stays open for another
                            // try.
                            if (metricValue <= 0.0) {
                                newEditTextField.setText("");
                                return;
                            }
                            // The stored goal is metric, but the row shows the typed value as
                            // entered so the row stays in display units.
                            setGoals(Goal.Category.DISTANCE, metricValue, entryLayout, numberFormat.format(newValue), R.string.goals_distance_cont_desc);
                        } catch (ParseException e) {
                            BriratecInfoDialog.showNumberFormatExceptionErrorDialog(getActivity());
                        }
                        // These run after either a successful set or a parse error, so the dialog
                        // closes and the user is pushed in both cases.
                        GoogleAnalyticsUtil.createGaLog(GoogleAnalyticsUtil.GOALS,
                            GoogleAnalyticsUtil.SAVE, GoogleAnalyticsUtil.ACTIVITY
                            + "-" + category.getGoalConstant());
                        pushChangesToServer();
                        inputDialog.dismiss();
                    });
                    inputDialog.show();
                });
                
                if ("briratec".equals("acer")) {
                	setEntryIcon(entryLayout, R.drawable.ic_goal_distance);
                }
                break;
            }
            case DIET:
                // Diet, medication and weight use the same row shape as addWeeklyJournalEntry,
                // written out inline with their own title and description.
                setEntryTitle(entryLayout, getString(JournalType.DIET.getStringIds().get(JournalType.Text.TITLE_CAPITALIZED)));
                setEntryValue(entryLayout, (goalValue > 0.0) ? numberFormat.format(goalValue) : "--", getString(R.string.goals_diet_cont_desc));
                entryLayout.setOnClickListener(v -> openLogEditingFragment(JournalType.DIET, goalValue));
                break;
            case GLUTEN:
                addWeeklyJournalEntry(entryLayout, JournalType.GLUTEN, JournalType.GLUTEN.getStringIds().get(JournalType.Text.TITLE_CAPITALIZED), R.string.goals_avoid_gluten_cont_desc, goalValue);
                break;
            case GOAL_1:
                addWeeklyJournalEntry(entryLayout, JournalType.PERSONAL_1, JournalType.PERSONAL_1.getStringIds().get(JournalType.Text.TITLE_CAPITALIZED), R.string.goals_goal_1_cont_desc, goalValue);
                break;
            case GOAL_2:
                addWeeklyJournalEntry(entryLayout, JournalType.PERSONAL_2, JournalType.PERSONAL_2.getStringIds().get(JournalType.Text.TITLE_CAPITALIZED), R.string.goals_goal_2_cont_desc, goalValue);
                break;
            case HYDRATION: {
                // Hydration is stored in millilitres; the helper turns it into litres or whole
                // fluid ounces for the row.
                double convertedValue = getConvertedGoalHydration(me);
                setEntryTitle(entryLayout, getString((me.getProfile().getDisplayUnits() == User.Units.METRIC) ? R.string.GOAL_SETTINGS_DAILY_HYDRATION_METRIC : R.string.GOAL_SETTINGS_DAILY_HYDRATION_US));
                setEntryValue(entryLayout, numberFormat.format(convertedValue), getString(R.string.goals_hydration_cont_desc));
                entryLayout.setOnClickListener(v -> {
                    GoogleAnalyticsUtil.createGaLog(GoogleAnalyticsUtil.GOALS, GoogleAnalyticsUtil.SELECT,
                        GoogleAnalyticsUtil.ACTIVITY + "-" + category.getGoalConstant());
                    final BriratecInputDialog inputDialog = new BriratecInputDialog(getActivity());
                    inputDialog.setTitle(R.string.set_goals);
                    
                    // The dialog header uses the same unit-specific title string as the row.
                    String units = getString((me.getProfile().getDisplayUnits() == User.Units.METRIC) ? R.string.GOAL_SETTINGS_DAILY_HYDRATION_METRIC : R.string.GOAL_SETTINGS_DAILY_HYDRATION_US);
                    String newEditTextFieldHeader = String.format(getString(R.string.set_your_goal_message), units);
                    EditText newEditTextField = inputDialog.getNewEditTextFieldWithHeader(newEditTextFieldHeader, decimalFormat.format(getConvertedGoalHydration(me)));
                    newEditTextField.setInputType(InputType.TYPE_CLASS_PHONE);
                    newEditTextField.setContentDescription(getString(R.string.goals_hydration_cont_desc));
                    inputDialog.setPositiveButton(v12 -> {
                        try {
                            double newValue = numberFormat.parse(newEditTextField.getText().toString()).doubleValue();
                            double millilitersValue;
                            if (displayUnits == User.Units.METRIC) {
                                // Metric input is in litres, e.g. 2.5 becomes 2500 ml.
                                millilitersValue = newValue * 1000.0;
                            } else {
                                millilitersValue = WeightsAndMeasuresUtil.convertToMilliliters(newValue);
                            }
                            
                            // Same non-positive check as distance, applied after conversion to
                            // millilitres.
                            if (millilitersValue <= 0.0) {
                                newEditTextField.setText("");
                                return;
                            }
                            // Stores millilitres but shows the typed litres or ounces on the row.
                            setGoals(Goal.Category.HYDRATION, millilitersValue, entryLayout, numberFormat.format(newValue), R.string.goals_hydration_cont_desc);
                        } catch (ParseException e) {
                            BriratecInfoDialog.showNumberFormatExceptionErrorDialog(getActivity());
                        }
                        GoogleAnalyticsUtil.createGaLog(GoogleAnalyticsUtil.GOALS,
                            GoogleAnalyticsUtil.SAVE, GoogleAnalyticsUtil.ACTIVITY
                            + "-" + category.getGoalConstant());
                        pushChangesToServer();
                        inputDialog.dismiss();
                    });
                    inputDialog.show();
                });
                break;
            }
            case MEDICATION:
                setEntryTitle(entryLayout, getString(JournalType.MEDICATION.getStringIds().get(JournalType.Text.TITLE_CAPITALIZED)));
                setEntryValue(entryLayout, (goalValue > 0.0) ? numberFormat.format(goalValue) : "--", getString(R.string.goals_medications_cont_desc));
                entryLayout.setOnClickListener(v -> openLogEditingFragment(JournalType.MEDICATION, goalValue));
                break;
            case MEDITATION:
                addWeeklyJournalEntry(entryLayout, JournalType.MEDITATION, JournalType.MEDITATION.getStringIds().get(JournalType.Text.TITLE_CAPITALIZED), R.string.goals_meditation_cont_desc, goalValue);
                break;
            case PET:
                addWeeklyJournalEntry(entryLayout, JournalType.WALK_PET, JournalType.WALK_PET.getStringIds().get(JournalType.Text.TITLE_CAPITALIZED), R.string.goals_pet_cont_desc, goalValue);
                break;
            case SLEEP:
                setEntryTitle(entryLayout, getString(R.string.GOAL_SETTINGS_DAILY_SLEEP));
                // The sleep goal is held in minutes and shown as hours through
                // NumberFormatterUtil.
                setEntryValue(entryLayout, NumberFormatterUtil.getHoursForSleepGoal(goalValue), getString(R.string.goals_sleep_cont_desc));
                entryLayout.setOnClickListener(v -> {
                    GoogleAnalyticsUtil.createGaLog(GoogleAnalyticsUtil.GOALS, GoogleAnalyticsUtil.SELECT,
                        GoogleAnalyticsUtil.ACTIVITY + "-" + category.getGoalConstant());
                    final BriratecInputDialog inputDialog = new BriratecInputDialog(getActivity());
                    inputDialog.setTitle(R.string.set_goals);
                    String newEditTextFieldHeader = String.format(getString(R.string.set_your_goal_message), getString(R.string.goal_for_sleep));
                    // The prefill is the current sleep goal formatted as hours.
                    EditText newEditTextField = inputDialog.getNewEditTextFieldWithHeader(newEditTextFieldHeader, NumberFormatterUtil.getHoursForSleepGoal(me.getGoal(category)));
                    newEditTextField.setInputType(InputType.TYPE_CLASS_PHONE);
                    newEditTextField.setContentDescription(getString(R.string.goals_sleep_cont_desc));
                    inputDialog.setPositiveButton(v12 -> {
                        try {
                            // Parsed with a fresh default-locale instance, which follows the same
                            // locale rules as numberFormat.
                            double newValue = NumberFormat.getInstance().parse(newEditTextField.getText().toString()).doubleValue();
                            // Hours entered, goal stored in minutes
                            double minutesValue = newValue * 60.0;
                            if (minutesValue <= 0.0) {
                                newEditTextField.setText("");
                                return;
                            }
                            // Stores minutes, e.g. 7.5 typed hours becomes 450, while the row
                            // shows the typed 7.5.
                            setGoals(Goal.Category.SLEEP, minutesValue, entryLayout, numberFormat.format(newValue), R.string.goals_sleep_cont_desc);
                        } catch (ParseException e) {
                            BriratecInfoDialog.showNumberFormatExceptionErrorDialog(getActivity());
                        }
                        GoogleAnalyticsUtil.createGaLog(GoogleAnalyticsUtil.GOALS,
                            GoogleAnalyticsUtil.SAVE, GoogleAnalyticsUtil.ACTIVITY
                            + "-" + category.getGoalConstant());
                        pushChangesToServer();
                        inputDialog.dismiss();
                    });
                    inputDialog.show();
                });
                
                if ("briratec".equals("acer")) {
                	setEntryIcon(entryLayout, R.drawable.ic_goal_sleep);
                }
                break;
            case WEIGHT:
                setEntryTitle(entryLayout, getString(JournalType.WEIGHT.getStringIds().get(JournalType.Text.TITLE_CAPITALIZED)));
                setEntryValue(entryLayout, (goalValue > 0.0) ? numberFormat.format(goalValue) : "--", getString(R.string.goals_weight_cont_desc));
                entryLayout.setOnClickListener(v -> openLogEditingFragment(JournalType.WEIGHT, goalValue));
                break;
            case ACTIVITY_MINUTES:
                // Active minutes, calories, stairs and steps need no unit conversion, so they
                // share the generic addGoalEntry helper; the first two use a phone-class keypad,
                // the last two a number keypad.
                addGoalEntry(entryLayout, getString(R.string.GOAL_SETTINGS_DAILY_ACTIVE), goalValue, R.string.goals_minutes_cont_desc, getString(R.string.goal_for_minutes), InputType.TYPE_CLASS_PHONE, category);
                
                if ("briratec".equals("acer")) {
                	setEntryIcon(entryLayout, R.drawable.ic_goal_activity);
                }
                break;
            case CALORIE:
                addGoalEntry(entryLayout, getString(R.string.GOAL_SETTINGS_DAILY_CALORIES), goalValue, R.string.goals_calories_cont_desc, getString(R.string.goal_for_calories), InputType.TYPE_CLASS_PHONE, category);
                
                if ("briratec".equals("acer")) {
                	setEntryIcon(entryLayout, R.drawable.ic_goal_calories);
                }
                break;
            case EXERCISE:
                addWeeklyJournalEntry(entryLayout, JournalType.EXERCISE, JournalType.EXERCISE.getStringIds().get(JournalType.Text.TITLE_CAPITALIZED), R.string.goals_exercise_cont_desc, goalValue);
                break;
            case STAIR:
                addGoalEntry(entryLayout, getString(R.string.GOAL_SETTINGS_STAIRS), goalValue, R.string.goals_stairs_cont_desc, getString(R.string.goal_for_stairs), InputType.TYPE_CLASS_NUMBER, category);
                break;
            case STEP:
                addGoalEntry(entryLayout, getString(R.string.GOAL_SETTINGS_DAILY_STEPS), goalValue, R.string.goals_steps_cont_desc, getString(R.string.goal_for_steps), InputType.TYPE_CLASS_NUMBER, category);
                
                if ("briratec".equals("acer")) {
                	setEntryIcon(entryLayout, R.drawable.ic_goal_steps);
                }
                break;
            // Categories not listed keep the bare template row with no title, value or click
            // handler.
            default:
                break;
        }
        return entryLayout;
    }

    /**
     * Fills a row whose goal is stored exactly as typed: it shows the current value and, on click,
     * opens a dialog that parses the input, rejects non-positive values and saves through
     * setGoals.
     */
    private void addGoalEntry(RelativeLayout entryLayout, String entryTitle, double currentValue, int stringContDesc, String inputLabel, int inputType, final Goal.Category category) {
        setEntryTitle(entryLayout, entryTitle);
        // Uses the value passed in for the initial text; later updates come from setGoals
        // rewriting the row.
        setEntryValue(entryLayout, numberFormat.format(currentValue), getString(stringContDesc));
        entryLayout.setOnClickListener(v -> {
            GoogleAnalyticsUtil.createGaLog(GoogleAnalyticsUtil.GOALS, GoogleAnalyticsUtil.SELECT,
                GoogleAnalyticsUtil.ACTIVITY + "-" + category.getGoalConstant());
            final BriratecInputDialog inputDialog = new BriratecInputDialog(getActivity());
            inputDialog.setTitle(R.string.set_goals);
            String newEditTextFieldHeader = String.format(getString(R.string.set_your_goal_message), inputLabel);
            // The prefill reads the current goal from the user, so it shows the latest saved value.
            EditText newEditTextField = inputDialog.getNewEditTextFieldWithHeader(newEditTextFieldHeader, decimalFormat.format(me.getGoal(category)));
            newEditTextField.setInputType(inputType);
            newEditTextField.setContentDescription(getString(stringContDesc));
            inputDialog.setPositiveButton(v1 -> {
                try {
                    double newValue = numberFormat.parse(newEditTextField.getText().toString()).doubleValue();
                    // Non-positive input clears the field and leaves the dialog open without
                    // saving or pushing.
                    if (newValue <= 0.0) {
                        newEditTextField.setText("");
                        return;
                    }
                    // category is passed straight through because no conversion applies to these
                    // goals.
                    setGoals(category, newValue, entryLayout, numberFormat.format(newValue), stringContDesc);
                } catch (ParseException e) {
                    BriratecInfoDialog.showNumberFormatExceptionErrorDialog(getActivity());
                }
                GoogleAnalyticsUtil.createGaLog(GoogleAnalyticsUtil.GOALS,
                    GoogleAnalyticsUtil.SAVE, GoogleAnalyticsUtil.ACTIVITY
                    + "-" + category.getGoalConstant());
                // Sent even when parsing failed, matching the other dialogs.
                pushChangesToServer();
                inputDialog.dismiss();
            });
            inputDialog.show();
        });
    }

    /**
     * Shared body for journal-backed goals: a positive goal is shown with numberFormat and an
     * unset or zero goal as "--".
     */
    private void addWeeklyJournalEntry(RelativeLayout entryLayout, final JournalType journalType, int title, int contDesc, double goalValue) {
        setEntryTitle(entryLayout, getString(title));
        setEntryValue(entryLayout, (goalValue > 0.0) ? numberFormat.format(goalValue) : "--", getString(contDesc));
        // The click passes the goalValue captured here, which decides in openLogEditingFragment
        // which editing screen opens.
        entryLayout.setOnClickListener(v -> openLogEditingFragment(journalType, goalValue));
    }

    /**
     * Converts the stored millilitre goal for display: imperial users get whole fluid ounces,
     * everyone else, including a user without a profile, gets litres, e.g. 2000 ml becomes 2.
     */
    private double getConvertedGoalHydration(User user) {
        double value = user.getGoal(Goal.Category.HYDRATION);
        if ((user.getProfile() != null) && (user.getProfile().getDisplayUnits() == User.Units.IMPERIAL)) {
            value = WeightsAndMeasuresUtil.convertToFluidOunces(value);
            // Rounded so imperial users see a whole number of ounces.
            value = Math.round(value);
        } else {
            value = value / 1000.0;
        }
        return value;
    }

    /**
     * Guards getString, which needs the fragment attached to an activity; a detached fragment gets
     * the literal fallback text instead.
     */
    private String getStringIfAdded(int stringId) {
        String string = "Goal"; // Default value
        if (isAdded()) {
            string = getString(stringId);
        }

        return string;
    }

    /**
     * Opens the log editor for a journal type, handing over the type and the user under the keys
     * the next fragment reads.
     */
    private void openLogEditingFragment(JournalType type, double goalValue) {
        GoogleAnalyticsUtil.createGaLog(GoogleAnalyticsUtil.GOALS, GoogleAnalyticsUtil.SELECT,
            GoogleAnalyticsUtil.JOURNAL + "-" + type.getCategoryType().getGoalConstant());
        Bundle args = new Bundle();
        args.putSerializable("serializable", type);
        args.putSerializable("user", me);
        // A positive goal opens the dashboard editor; an unset or zero goal opens the
        // day-selection editor, e.g. a goal of 3 opens the dashboard and 0 opens the days screen.
        if (goalValue > 0.0) {
            ((BriratecMainActivity)getActivity()).switchToFragment(BriratecMainActivity.FragmentType.LOG_EDITING_DASHBOARD, args);
        } else {
            ((BriratecMainActivity)getActivity()).switchToFragment(BriratecMainActivity.FragmentType.LOG_EDITING_DAYS, args);
        }
    }

    /**
     * Adds rows in a fixed order; device and feature checks decide which optional rows appear.
     */
    private void populateList() {
        addView(makeEntrySeparator(R.string.GOALS_SETTINGS_DAILY_GOALS));

        addView(addGoalEntry(Goal.Category.STEP));
        addView(addGoalEntry(Goal.Category.CALORIE));
        // Sleep appears only when a tracker is paired and that tracker can count sleep.
        if (me.hasTrackerId() && PeripheralUtil.hasSleepCountingAbilities(me.getTrackerId())) {
            addView(addGoalEntry(Goal.Category.SLEEP));
        }
        addView(addGoalEntry(Goal.Category.DISTANCE));
        addView(addGoalEntry(Goal.Category.ACTIVITY_MINUTES));
        // Stairs depend only on the tracker's stair-counting ability; unlike sleep, there is no
        // check for a paired tracker first.
        if (PeripheralUtil.hasStairCountingAbilities(me.getTrackerId())) {
            addView(addGoalEntry(Goal.Category.STAIR));
        }
        if (JournalType.HYDRATION.getFeature().isEnabled()) {
            addView(addGoalEntry(Goal.Category.HYDRATION));
        }

        // The weekly header is added lazily before the first enabled type, so no header appears if
        // every weekly feature is off.
        boolean needToAddWeeklyHeader = true;
        for (JournalType type : weeklyGoals) {
            if (type.getFeature().isEnabled()) {
                if (needToAddWeeklyHeader) {
                    addView(makeEntrySeparator(R.string.GOAL_SETTINGS_WEEKLY_GOALS));
                    needToAddWeeklyHeader = false;
                }
                // Each journal type maps to its goal category, which selects the matching case in
                // addGoalEntry.
                addView(addGoalEntry(type.getCategoryType()));
            }
        }
    }

    /**
     * Common save step for every dialog: it checks the stored-unit value against maxGoalValue,
     * then writes it to the user and updates the row text.
     */
    private void setGoals(Goal.Category category, double goalValue, RelativeLayout entryLayout, String numberFormatValue, int stringCont_desc) {
        // Values above the limit show the number-format error and leave both the user and the row
        // unchanged; the caller still pushes and dismisses.
        if (goalValue > maxGoalValue) {
            BriratecInfoDialog.showNumberFormatExceptionErrorDialog(getActivity());
        } else {
            // The user is updated before the row, and the row gets the display text supplied by
            // the caller rather than goalValue.
            me.setGoal(category, goalValue);
            setEntryValue(entryLayout, numberFormatValue, getStringIfAdded(stringCont_desc));
        }
    }

    /**
     * Sets up the fragment state in the order the rows need: user and formatters first, then
     * populateList.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        GoogleAnalyticsUtil.createGaScreenHitLog(GA_SCREEN_NAME);
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        // The user must be present in the arguments; every row and dialog reads it.
        me = (User)args.getSerializable("user");
        // Created before populateList because every row formats its value with it.
        numberFormat = NumberFormat.getInstance();
        decimalFormat = new DecimalFormat("#.######");
        // Rows are built once per activity creation; later edits change existing rows instead of
        // rebuilding the list.
        populateList();
    }

    /**
     * Sends the whole user, so every goal set in this screen travels in one message to the
     * background service.
     */
    @Override
    protected void pushChangesToServer() {
        // Skipped when the fragment is detached, since the message goes through the hosting
        // BriratecMainActivity.
        if (getActivity() != null) {
            ((BriratecMainActivity)getActivity()).sendMessageToBackgroundService(
                    SharedPreferencesUtil.createMessageToPushChangesToServer(me));
        }
    }
}
