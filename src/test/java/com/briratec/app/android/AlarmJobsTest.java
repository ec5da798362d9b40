package com.briratec.app.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.briratec.app.android.features.journal.JournalType;
import com.briratec.sdk.BriratecAlarm;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Job 12, vibrating alarms (drawer Alarms → AlarmsHubFragment → ALARM_SET), written to the band and to the server
 * (post_alarms) and deleted by a swipe (ItemTouchDeleteHelper); job 11, journal reminders (drawer Reminders →
 * RemindersHubFragment → ALARM_REMINDER), kept in AlarmTable, sent to the server and pulled back (get_alarms) when
 * the user signs in again.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmJobsTest {
    private AppHost host;
    private BriratecMainActivity main;

    @Before
    public void setUp() {
        host = new AppHost();
    }

    /** The band is one for the whole server: a test that registered it gives it up again. */
    @After
    public void releaseTheBand() {
        TrackerJobsTest.releaseTheBand(host, main);
    }

    @Test
    public void alarmSavedFromAlarmsReachesBandAndServerAndASwipeDeletesIt() {
        main = TrackerJobsTest.pairedUser(host, "alarm-band@example.com");
        // After the feature update the band was given the enabled journals' alarm types in firmware order
        // (UPDATE_PREMIUM_JOURNALS), not in JournalType order.
        assertTrue(host.tracker.getProfile().toString().contains("enabledJournals: {BRIRATEC_ALARM_JOURNAL_DIET, "
                + "BRIRATEC_ALARM_JOURNAL_WEIGHT, BRIRATEC_ALARM_JOURNAL_MEDICATION, BRIRATEC_ALARM_JOURNAL_HYDRATION}"));
        openFromDrawer(host, main, R.string.MAIN_MENU_ALARMS);
        assertTrue(host.show(main, "alarms-empty").contains(main.getString(R.string.ALARM_MASTER_SECTION_HEADER_ALARMS)));
        main.findViewById(R.id.alarm_reminder_screen_add_alarm).performClick();
        host.pump();
        ((EditText) main.findViewById(R.id.alarm_reminder_screen_name_text)).setText("Gym");
        main.findViewById(R.id.add_alarm).performClick();
        host.pump();

        assertTrue(host.show(main, "alarms-one").contains("Gym"));
        List<BriratecAlarm> onBand = host.tracker.getAlarms();
        assertEquals(1, onBand.size());
        assertEquals("Gym", onBand.get(0).getMessage());
        JsonArray onServer = alarmsOnServer("alarm-band@example.com");
        assertEquals(1, onServer.size());
        assertEquals("Gym", onServer.get(0).getAsJsonObject().get("alarmMessage").getAsString());

        swipeAway(host, (RecyclerView) main.findViewById(R.id.alarms_container), 1);
        assertTrue(host.show(main, "alarms-swiped").contains(main.getString(R.string.no_alarms_set)));
        // Leaving the screen syncs: the deleted alarm is left out of both.
        main.goBack();
        host.pump();
        assertEquals(0, host.tracker.getAlarms().size());
        assertEquals(0, alarmsOnServer("alarm-band@example.com").size());
    }

    @Test
    public void weightReminderIsSavedToTheServerAndPulledBackAfterSigningInAgain() {
        main = host.newUserSignedIn("reminder@example.com");
        openFromDrawer(host, main, R.string.MAIN_MENU_REMINDERS);
        // The cards follow the journals the server enables, in JournalType order.
        assertEquals(Arrays.asList("Diet", "Medication", "Weight", "Hydration"), cardTitles(main));
        clickCard(host, main, JournalType.WEIGHT);
        main.findViewById(R.id.alarm_reminder_screen_add_alarm).performClick();
        host.pump();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(8, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        main.onBackPressed();
        host.pump();

        List<String> hub = host.show(main, "reminders-set");
        // No band: the reminder is kept and sent to the server, but marked as not on the tracker.
        assertTrue(hub.toString(), hub.contains("8:30 AM") && hub.contains(main.getString(R.string.unsaved)));
        JsonArray onServer = alarmsOnServer("reminder@example.com");
        assertEquals(1, onServer.size());
        JsonObject reminder = onServer.get(0).getAsJsonObject();
        assertEquals("journal", reminder.get("type").getAsString());
        assertEquals("WEIGHT", reminder.get("subtype").getAsString());
        assertEquals(8, reminder.get("alarmHour").getAsInt());
        assertEquals(30, reminder.get("alarmMinute").getAsInt());

        // Signing out empties the tables; signing in pulls the reminders from the server.
        signOut(host, main);
        main = host.signIn("reminder@example.com", "secret12");
        openFromDrawer(host, main, R.string.MAIN_MENU_REMINDERS);
        assertTrue(host.show(main, "reminders-pulled").contains("8:30 AM"));
    }

    private JsonArray alarmsOnServer(String email) {
        return JsonParser.parseString(host.backend.getAlarmsJson(email)).getAsJsonArray();
    }

    /** Opens a screen from the navigation drawer's row with that title. */
    static void openFromDrawer(AppHost host, BriratecMainActivity main, int titleId) {
        ListView list = (ListView) main.findViewById(R.id.nav_menu_frame).findViewById(android.R.id.list);
        String title = main.getString(titleId);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.row_title)).getText().toString())) {
                list.performItemClick(row, i, list.getItemIdAtPosition(i));
                host.pump();
                return;
            }
        }
        throw new AssertionError("no drawer row " + title);
    }

    /** Swipes the list's row at that position off to the right, as a finger would. */
    static void swipeAway(AppHost host, RecyclerView list, int position) {
        View row = list.getChildAt(position);
        int y = (int) (row.getY() + row.getHeight() / 2);
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    20 + i * list.getWidth() / 12, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP,
                20 + list.getWidth() * 10 / 12, y, 0));
        // The row slides out before the helper reports it.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        host.pump();
    }

    private static List<String> cardTitles(BriratecMainActivity main) {
        List<String> titles = new ArrayList<>();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.alarms_container);
        for (int i = 0; i < list.getChildCount(); i++) {
            View title = list.getChildAt(i).findViewById(R.id.log_dashboard_alarm_title);
            if (title != null) {
                titles.add(((TextView) title).getText().toString());
            }
        }
        return titles;
    }

    /** Clicks the reminder card of a journal type on the Reminders screen. */
    private static void clickCard(AppHost host, BriratecMainActivity main, JournalType type) {
        RecyclerView list = (RecyclerView) main.findViewById(R.id.alarms_container);
        String title = main.getString(type.getTitleId());
        for (int i = 0; i < list.getChildCount(); i++) {
            View card = list.getChildAt(i);
            ArrayList<View> found = new ArrayList<>();
            card.findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                card.findViewById(R.id.reminder_card).performClick();
                host.pump();
                return;
            }
        }
        throw new AssertionError("no reminder card " + title);
    }

    /** Signs out from User Settings and confirms, as AccountJobsTest does. */
    static void signOut(AppHost host, BriratecMainActivity main) {
        main.switchToFragment(BriratecMainActivity.FragmentType.USER_SETTINGS, null);
        host.pump();
        ArrayList<View> rows = new ArrayList<>();
        main.getWindow().getDecorView().findViewsWithText(rows, main.getString(R.string.sign_out_cont_desc),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        rows.get(0).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.positive_button).performClick();
        host.pump();
    }
}
