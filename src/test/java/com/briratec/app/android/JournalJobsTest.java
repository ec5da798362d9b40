package com.briratec.app.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.briratec.app.android.features.journal.JournalTable;
import com.briratec.app.android.features.journal.JournalType;
import com.briratec.app.android.features.journal.LogEntry;
import com.briratec.app.tiles.DraggableTileView;
import com.briratec.app.tiles.Tile;
import com.briratec.serverstub.Catalog;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Job 10, journal logging: the tiles' FAB opens the journals the server's feature set enables, an entry is saved
 * to the server (rest_v3_journal) and to JournalTable, and a journal tile leads to the history and the day view,
 * where an entry can be edited and deleted. Values are shown through the types' formatters (kg, litres, pain
 * faces).
 */
@RunWith(RobolectricTestRunner.class)
public class JournalJobsTest {
    /** The plain features the replacement server gives its default vendor (Catalog). */
    static final String[] DEFAULT_FEATURES = {"team up", "chat", "leaderboard", "find friends", "app gallery",
            "myland", "sms alert", "incoming call alert", "heartrate", "vibrating alarm", "sleep journal",
            "sleep headers", "hydration journal", "diet journal", "weight journal", "medication journal",
            "support tile"};

    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
    }

    @Test
    public void weightLoggedFromTheTilesIsSavedAndShownInHistoryAndDayView() {
        BriratecMainActivity main = host.newUserSignedIn("journal-weight@example.com");
        // The default vendor enables four journals, none with a FAB button of its own: the FAB opens the grid.
        main.findViewById(R.id.fab_expand_menu_button).performClick();
        host.pump();
        GridView grid = (GridView) main.findViewById(R.id.journal_grid_view);
        assertEquals(Arrays.asList("DIET", "MEDICATION", "WEIGHT", "HYDRATION"), texts(grid));
        grid.getChildAt(2).findViewById(R.id.journal_image).performClick();
        host.pump();
        EditText value = (EditText) main.findViewById(R.id.entry_value);
        // Until a weight is logged, the entry starts from the profile's weight.
        assertEquals("70 kg", value.getText().toString());
        value.setText("72.5");
        main.findViewById(R.id.save).performClick();
        host.pump();

        LogEntry saved = JournalTable.getInstance(JournalType.WEIGHT).getLastEntry(main);
        assertEquals(72.5, saved.getValue(), 0);
        assertTrue("stored with the id the server gave it", saved.getId() > 0);

        main.goBack();
        host.pump();
        tapTile(host, main, JournalType.WEIGHT);
        assertTrue(host.show(main, "journal-weight-history").contains("Average: 72.5 kg"));
        clickRowWith(host, main, "72.5 kg");
        List<String> day = host.show(main, "journal-weight-day");
        assertTrue(day.toString(), day.contains("Weight Logs") && day.contains("72.5 kg"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void painJournalComesWithTheServerFeatureAndIsLoggedByItsFaces() {
        // Native graphics: the real BitmapFactory gives no bitmap for the pain scale's odd values (-1), as on a phone.
        String[] withPain = Arrays.copyOf(DEFAULT_FEATURES, DEFAULT_FEATURES.length + 1);
        withPain[DEFAULT_FEATURES.length] = "pain journal";
        host.backend.getCatalog().setVendor(Catalog.DEFAULT_VENDOR, withPain, new String[0]);
        try {
            BriratecMainActivity main = host.newUserSignedIn("journal-pain@example.com");
            // Pain has its own button: the FAB now opens the menu instead of the grid.
            main.findViewById(R.id.fab_expand_menu_button).performClick();
            host.pump();
            FloatingActionsMenu menu = (FloatingActionsMenu) main.findViewById(R.id.create_journals_menu);
            assertTrue(menu.isExpanded());
            assertNull(main.findViewById(R.id.journal_grid_view));
            menu.getChildAt(0).performClick();
            host.pump();
            List<String> entry = host.show(main, "journal-pain-entry");
            assertTrue(entry.toString(), entry.contains("Pain Logs") && entry.contains("No pain"));

            // The faces sit over the even values 0, 2, ... 10 of the scale; the fourth one is 6.
            View scale = main.findViewById(R.id.seek_bar_scale_view);
            tap(host, scale, scale.getWidth() * 3 / 5, 5);
            assertEquals(6, ((SeekBar) main.findViewById(R.id.seek_bar)).getProgress());
            main.findViewById(R.id.save).performClick();
            host.pump();
            assertEquals(6, JournalTable.getInstance(JournalType.PAIN).getLastEntry(main).getValue(), 0);
        } finally {
            host.backend.getCatalog().setVendor(Catalog.DEFAULT_VENDOR, DEFAULT_FEATURES, new String[0]);
        }
    }

    @Test
    public void hydrationEntryTypedInLitresIsEditedAndDeletedFromTheDayView() {
        BriratecMainActivity main = host.newUserSignedIn("journal-water@example.com");
        main.findViewById(R.id.fab_expand_menu_button).performClick();
        host.pump();
        ((GridView) main.findViewById(R.id.journal_grid_view)).getChildAt(3).findViewById(R.id.journal_image)
                .performClick();
        host.pump();
        ((EditText) main.findViewById(R.id.entry_value)).setText("0.5");
        main.findViewById(R.id.save).performClick();
        host.pump();
        // Litres on screen, millilitres in the table and on the server.
        assertEquals(500, JournalTable.getInstance(JournalType.HYDRATION).getLastEntry(main).getValue(), 0);
        main.goBack();
        host.pump();
        List<String> tiles = host.show(main, "journal-water-tiles");
        assertTrue(tiles.toString(), tiles.contains("0.5 L") && tiles.contains("Goal: 1.9 L"));

        tapTile(host, main, JournalType.HYDRATION);
        clickRowWith(host, main, "0.5 L");
        assertTrue(host.show(main, "journal-water-day").contains("Total: 0.5 L"));
        clickRowWith(host, main, "0.5 L");
        EditText value = (EditText) main.findViewById(R.id.entry_value);
        assertEquals("0.5 L", value.getText().toString());
        value.setText("0.75");
        main.findViewById(R.id.save).performClick();
        host.pump();
        LogEntry[] today = JournalTable.getInstance(JournalType.HYDRATION).getEntriesForDay(main, Calendar.getInstance());
        assertEquals("edited, not added", 1, today.length);
        assertEquals(750, today[0].getValue(), 0);

        clickRowWith(host, main, "0.8 L");
        main.findViewById(R.id.delete_field).performClick();
        host.pump();
        assertNull(JournalTable.getInstance(JournalType.HYDRATION).getLastEntry(main));
        assertFalse(host.show(main, "journal-water-deleted").contains("0.8 L"));
    }

    /** Taps a journal's tile on the tiles screen, as a finger would (the tile grid takes the touch). */
    static void tapTile(AppHost host, BriratecMainActivity main, JournalType type) {
        DraggableTileView grid = (DraggableTileView) main.findViewById(R.id.tileGridView);
        Tile tile = grid.getTileFromType(type.getTileType().getTileSaveType());
        tap(host, grid, tile.getTargetPoint().x + 5, tile.getTargetPoint().y + 5);
    }

    static void tap(AppHost host, View view, int x, int y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        host.pump();
    }

    /** Clicks the item of a shown list (RecyclerView) whose row shows the text. */
    static void clickRowWith(AppHost host, BriratecMainActivity main, String text) {
        ArrayList<View> found = new ArrayList<>();
        main.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            for (View v = view; v.isShown() && v.getParent() instanceof View; v = (View) v.getParent()) {
                if (v.hasOnClickListeners()) {
                    v.performClick();
                    host.pump();
                    return;
                }
                if (v.getParent() instanceof RecyclerView) {
                    break;
                }
            }
        }
        throw new AssertionError("no list row shows " + text);
    }

    static List<String> texts(ViewGroup list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(R.id.journal_title)).getText().toString());
        }
        return texts;
    }
}
