/*
 * Drives the sleep feature of the signed-in main activity under Robolectric. The tests tap the
 * sleep tile, add and edit sessions through the date and time pickers, and toggle sleep mode
 * against the host's tracker. Each test keeps its activity in main, so the @After step can pass it
 * to TilesJobsTest.releaseTheBand. Session times are set relative to now and entered with pickDate
 * and pickTime, which press each picker's positive button and idle the main looper.
 * TilesJobsTest.current tells the screens apart by the class of the fragment it returns.
 */
package com.briratec.app.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Checkable;
import android.widget.TextView;

import com.briratec.app.android.customviews.HeaderBar;
import com.briratec.app.android.features.sleep.SleepSessionDetailFragment;
import com.briratec.app.android.features.sleep.SleepSessionEditFragment;
import com.briratec.app.android.features.sleep.SleepSummaryFragment;
import com.briratec.app.tiles.DraggableTileView;
import com.briratec.app.tiles.DraggableTileView.TileSaveType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/**
 * Job 9, sleep views and sleep mode: the sleep tile opens the summary (FT.SLEEP_SUMMARY), where a
 * session is added (FT.SLEEP_EDIT, rest_v2_sleep add), listed, opened (FT.SLEEP_DETAIL) and edited;
 * the edit screen's rules and the server's conflict answer; sleep mode from the tracker settings
 * (SLEEP_MODE_MSG_START/END) on the tracker stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SleepJobsTest {

    private AppHost host;
    private BriratecMainActivity main;

    @Before
    public void setUp() {
        host = new AppHost();
    }

    @After
    public void releaseTheBand() {
        // Runs after each test, whether it passed or failed, with whatever activity the test left
        // in main.
        TilesJobsTest.releaseTheBand(host, main);
    }

    @Test
    public void aSessionAddedFromTheSummaryIsListedShownAndEdited() {
        main = host.newUserSignedIn("sleep-add@example.com");
        openSleepSummary(host, main);

        // Seven hours, ending after now: the summary lists sessions from the account's creation
        // on, and this account is new.
        Calendar start = minutesFromNow(-6 * 60);
        // From -360 minutes to +60 minutes is seven hours, which is the "7h 0m" looked for in the
        // list.
        Calendar end = minutesFromNow(60);
        addSession(host, main, start, end);
        assertTrue(TilesJobsTest.current(main) instanceof SleepSummaryFragment);

        listedSession(main, "7h 0m").performClick();
        host.pump();
        assertTrue(TilesJobsTest.current(main) instanceof SleepSessionDetailFragment);
        assertTrue(host.show(main, "sleep-detail").contains("Total: 7h 0m"));

        main.getRightButton(HeaderBar.RightButton.EDIT).performClick();
        host.pump();
        assertTrue(TilesJobsTest.current(main) instanceof SleepSessionEditFragment);
        // Moves start one hour earlier and picks its date as well as its time, since an hour back
        // can cross midnight. The total then becomes eight hours.
        start.add(Calendar.HOUR_OF_DAY, -1);
        pickDate(main, R.id.start_date, start);
        pickTime(main, R.id.start_time, start);
        main.findViewById(R.id.save).performClick();
        host.pump();
        assertTrue(TilesJobsTest.current(main) instanceof SleepSessionDetailFragment);
        assertTrue(host.show(main, "sleep-edited").contains("Total: 8h 0m"));
    }

    @Test
    public void theEditRulesBlockSavingAndAnOverlapIsRefusedByTheServer() {
        main = host.newUserSignedIn("sleep-rules@example.com");
        openSleepSummary(host, main);
        Calendar start = minutesFromNow(-6 * 60);
        Calendar end = minutesFromNow(60);
        addSession(host, main, start, end);

        // A second session with the same times as the first, so that saving it must clash with the
        // one already stored.
        main.findViewById(R.id.add_sleep).performClick();
        host.pump();
        setSession(main, start, end);
        // Cloned so that start itself is not moved. An end date one day before the start puts the
        // end before the start: the order message must show and save must be disabled.
        Calendar dayBefore = (Calendar) start.clone();
        dayBefore.add(Calendar.DATE, -1);
        pickDate(main, R.id.end_date, dayBefore);
        assertTrue(host.show(main, "sleep-order").contains("The end must be after the start."));
        assertFalse(main.findViewById(R.id.save).isEnabled());

        // Putting the end date back re-enables save. The save then reaches the server, which
        // refuses the overlap: the app must stay on the edit screen, and the latest dialog's
        // message must begin with the overlap text.
        pickDate(main, R.id.end_date, end);
        assertTrue(main.findViewById(R.id.save).isEnabled());
        main.findViewById(R.id.save).performClick();
        host.pump();
        assertTrue(TilesJobsTest.current(main) instanceof SleepSessionEditFragment);
        assertTrue(message(ShadowDialog.getLatestDialog()).startsWith("This overlaps the sleep session from"));
    }

    @Test
    public void sleepModeFromTheTrackerSettingsStartsAndEndsSleepOnTheTracker() {
        main = host.newUserSignedIn("sleep-mode@example.com");
        TilesJobsTest.pair(host, main);
        main.switchToFragment(BriratecMainActivity.FragmentType.DEVICE_SETTINGS, null);
        host.pump();
        // Each click on the switch must flip the tracker's sleeping state, first on and then off.
        View sleepSwitch = main.findViewById(R.id.sleep_switch);
        sleepSwitch.performClick();
        host.pump();
        assertTrue(host.tracker.isSleeping());
        sleepSwitch.performClick();
        host.pump();
        assertFalse(host.tracker.isSleeping());

        // Sleep mode turned on at the band shows on the switch.
        host.tracker.setSleepMode(true);
        host.pump();
        assertTrue(((Checkable) sleepSwitch).isChecked());
    }

    private static void openSleepSummary(AppHost host, BriratecMainActivity main) {
        // Finds the sleep tile by its save type in the grid and taps it through TilesJobsTest.tap,
        // which must open the summary.
        DraggableTileView grid = (DraggableTileView) main.findViewById(R.id.tileGridView);
        TilesJobsTest.tap(grid, grid.getTileFromType(TileSaveType.TILE_CONTENT_SLEEP));
        host.pump();
        assertTrue(TilesJobsTest.current(main) instanceof SleepSummaryFragment);
    }

    /** Adds a session from the summary's add button; the app returns to the summary. */
    private static void addSession(AppHost host, BriratecMainActivity main, Calendar start, Calendar end) {
        main.findViewById(R.id.add_sleep).performClick();
        host.pump();
        assertTrue(TilesJobsTest.current(main) instanceof SleepSessionEditFragment);
        setSession(main, start, end);
        main.findViewById(R.id.save).performClick();
        host.pump();
    }

    private static void setSession(BriratecMainActivity main, Calendar start, Calendar end) {
        pickDate(main, R.id.start_date, start);
        pickTime(main, R.id.start_time, start);
        pickDate(main, R.id.end_date, end);
        pickTime(main, R.id.end_time, end);
    }

    private static Calendar minutesFromNow(int minutes) {
        // The current moment in the default time zone; negative minutes go back in time.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, minutes);
        return calendar;
    }

    private static void pickDate(BriratecMainActivity main, int viewId, Calendar date) {
        main.findViewById(viewId).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months and DatePicker months both count from zero, so no conversion is needed.
        // Idling the main looper lets work posted by the listener run before the next step reads
        // the screen.
        dialog.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pickTime(BriratecMainActivity main, int viewId, Calendar time) {
        main.findViewById(viewId).performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // HOUR_OF_DAY runs from 0 to 23, as the time picker takes it. Seconds are not passed on,
        // but both ends lose them alike, so a seven-hour span stays "7h 0m".
        dialog.updateTime(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row of the summary's session lists (this week's page or the one before) with that duration. */
    private static View listedSession(BriratecMainActivity main, String duration) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.view_pager);
        // Walks only the pager pages that are attached as children, and skips pages without a
        // session_list. Within each list, only the rows that are laid out are checked.
        for (int i = 0; i < pager.getChildCount(); i++) {
            RecyclerView list = (RecyclerView) pager.getChildAt(i).findViewById(R.id.session_list);
            for (int j = 0; list != null && j < list.getChildCount(); j++) {
                View row = list.getChildAt(j);
                if (duration.equals(((TextView) row.findViewById(R.id.duration_field)).getText().toString())) {
                    return row;
                }
            }
        }
        throw new AssertionError("no listed session of " + duration);
    }

    private static String message(Dialog dialog) {
        // Reads the app dialog's own message view, not a platform alert's message.
        return ((TextView) dialog.findViewById(R.id.message)).getText().toString();
    }
}
