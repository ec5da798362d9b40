/*
 * Drives the Goals screen of a freshly signed-in user, then checks each result twice: in the goals
 * JSON that host.backend holds, and in the text shown on the Goals screen or the home tiles. setUp
 * gives every test a new AppHost, so no goals, alarms or accounts carry over between tests.
 * setGoal and clickEntry find a row by its exact title, click the nearest clickable ancestor and
 * pump, so the saving and posting have finished before anything is asserted. The diet test goes on
 * from the days screen to the reminder screen and back to the dashboard, then checks the one alarm
 * that was posted.
 */
package com.briratec.app.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Job 13, goals: the Goals screen (drawer Goals → GoalSettingsFragment) sends SAVE_GOALS to BackgroundService,
 * whose handleMessage posts them (post_goals); job 11, logging goals: a weekly journal goal set from the Goals
 * screen (LOG_EDITING_DAYS) leads to its reminders (ALARM_REMINDER) and then to its dashboard
 * (LOG_EDITING_DASHBOARD).
 */
@RunWith(RobolectricTestRunner.class)
public class GoalJobsTest {
    /**
     * Used by every helper; it is replaced before each test.
     */
    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
    }

    @Test
    public void stepGoalSavedOnTheGoalsScreenIsPostedAndShownOnTheTiles() {
        BriratecMainActivity main = host.newUserSignedIn("goals-steps@example.com");
        AlarmJobsTest.openFromDrawer(host, main, R.string.MAIN_MENU_GOALS);
        setGoal(main, "Steps", "12000");

        // goalOnServer returns a double, so a delta of 0 requires exactly 12000.
        assertEquals(12000, goalOnServer("goals-steps@example.com", "steps"), 0);
        // The screen shows the goal with a grouping separator, so 12000 appears as "12,000".
        assertTrue(host.show(main, "goals-steps").contains("12,000"));
        // The dialog opens again on the saved goal, so confirming it as it is keeps 12,000.
        clickEntry(main, "Steps");
        // Confirming the reopened dialog without typing must post the same value again, not a
        // blank or a default.
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        host.pump();
        assertEquals(12000, goalOnServer("goals-steps@example.com", "steps"), 0);
        // Going back to the home screen through the drawer rebuilds the tiles, which then show the
        // saved goal.
        AlarmJobsTest.openFromDrawer(host, main, R.string.HOMESCREEN_TITLE);
        assertTrue(host.show(main, "goals-steps-tiles").contains("Goal: 12,000"));
    }

    @Test
    public void goalsAboveTheLimitAreRefusedAndHydrationIsTypedInLitres() {
        BriratecMainActivity main = host.newUserSignedIn("goals-rules@example.com");
        // With 29.57 ml to the fluid ounce, 64 fl oz is about 1892.7 ml, which the screen shows as
        // 1.893.
        AlarmJobsTest.openFromDrawer(host, main, R.string.MAIN_MENU_GOALS);
        // The default hydration goal is 64 fl oz, shown in litres.
        assertTrue(host.show(main, "goals-rules").contains("1.893"));

        // 20000000 is over the accepted limit, so the dialog shows the number-format message
        // instead of saving.
        setGoal(main, "Steps", "20000000");
        assertEquals(main.getString(R.string.number_format_exception), text(ShadowDialog.getLatestDialog(), R.id.message));
        // The refused value leaves the default step goal of 10000 on the server.
        assertEquals(10000, goalOnServer("goals-rules@example.com", "steps"), 0);
        assertTrue(host.show(main, "goals-refused").contains("10,000"));

        // The hydration row is looked up by its string resource, and its value is typed in litres.
        setGoal(main, main.getString(R.string.GOAL_SETTINGS_DAILY_HYDRATION_METRIC), "2.5");
        // Typing 2.5 stores 2500 on the server, which is the litre value times 1000.
        assertEquals(2500, goalOnServer("goals-rules@example.com", "hydration"), 0);
        AlarmJobsTest.openFromDrawer(host, main, R.string.HOMESCREEN_TITLE);
        assertTrue(host.show(main, "goals-hydration-tiles").contains("Goal: 2.5 L"));
    }

    @Test
    public void weeklyDietGoalLeadsToItsRemindersAndDashboard() {
        BriratecMainActivity main = host.newUserSignedIn("goals-diet@example.com");
        AlarmJobsTest.openFromDrawer(host, main, R.string.MAIN_MENU_GOALS);
        // No diet goal yet ("--"): the row opens the days to commit to.
        clickEntry(main, "Diet");
        // Each child of this layout is a TextView labelled with a number of days; the loop clicks
        // the one that reads "5".
        ViewGroup days = (ViewGroup) main.findViewById(R.id.log_days_screen_days_layout);
        for (int i = 0; i < days.getChildCount(); i++) {
            if ("5".equals(((TextView) days.getChildAt(i)).getText().toString())) {
                days.getChildAt(i).performClick();
            }
        }
        // Saving posts the diet goal as 5 days a week.
        main.findViewById(R.id.log_days_screen_button_save).performClick();
        host.pump();
        assertEquals(5, goalOnServer("goals-diet@example.com", "diet"), 0);

        // A first goal goes on to its reminders, and from there back to the dashboard.
        main.findViewById(R.id.alarm_reminder_screen_add_alarm).performClick();
        // After the first diet goal the reminder screen is showing, and its add button opens a
        // time picker.
        host.pump();
        // The cast fails if the latest dialog is anything other than the time picker.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 9:00 in 24-hour form, which the dashboard shows as "9:00 AM".
        picker.updateTime(9, 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        // Going back leaves the reminder screen and lands on the diet dashboard.
        main.onBackPressed();
        host.pump();
        List<String> dashboard = host.show(main, "goals-diet-dashboard");
        // The list is passed as the failure message so that a mismatch prints everything that was
        // shown.
        assertTrue(dashboard.toString(), dashboard.contains("5") && dashboard.contains("9:00 AM"));
        JsonArray alarms = JsonParser.parseString(host.backend.getAlarmsJson("goals-diet@example.com")).getAsJsonArray();
        // Exactly one alarm must be posted; its subtype ties it to the diet goal.
        assertEquals(1, alarms.size());
        assertEquals("DIET", alarms.get(0).getAsJsonObject().get("subtype").getAsString());
    }

    /**
     * Parses the backend's goals JSON for that account and fails with a named message when the key
     * is missing, so an absent goal is not mistaken for zero.
     */
    private double goalOnServer(String email, String key) {
        JsonObject goals = JsonParser.parseString(host.backend.getGoalsJson(email)).getAsJsonObject();
        assertTrue("no " + key + " goal on the server", goals.has(key));
        return goals.get(key).getAsDouble();
    }

    /** Clicks a row of the Goals screen and sets the value in the dialog it opens. */
    private void setGoal(BriratecMainActivity main, String title, String value) {
        clickEntry(main, title);
        // The latest dialog is the one the row click just opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_edit_text)).setText(value);
        dialog.findViewById(R.id.positive_button).performClick();
        host.pump();
    }

    /** Clicks the Goals screen's row with that title. */
    private void clickEntry(BriratecMainActivity main, String title) {
        // Android matches FIND_VIEWS_WITH_TEXT when the text contains the query, ignoring case, so
        // several labels can be found.
        ArrayList<View> found = new ArrayList<>();
        main.findViewById(R.id.content_frame).findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            // Only a label that equals the title exactly counts; this keeps a longer title that
            // contains it from matching.
            if (!((TextView) view).getText().toString().equals(title)) {
                continue;
            }
            // Walks up from the label to the first ancestor that has a click listener; the walk
            // stops at the root, whose parent is not a View.
            for (View row = view; row.getParent() instanceof View; row = (View) row.getParent()) {
                if (row.hasOnClickListeners()) {
                    row.performClick();
                    host.pump();
                    return;
                }
            }
        }
        // Reached when no matching label has a clickable ancestor.
        throw new AssertionError("no row " + title);
    }

    /**
     * Reads the text of a TextView in the dialog, such as the error message.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
