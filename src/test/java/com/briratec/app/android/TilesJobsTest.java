package com.briratec.app.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;

import com.briratec.app.android.datastructures.Messages;
import com.briratec.app.android.fragments.FlowFragment;
import com.briratec.app.android.leaderboard.LeaderboardFragment;
import com.briratec.app.android.pairing.PairingFlowAdapter;
import com.briratec.app.api.APIAccessUtil;
import com.briratec.app.tiles.DraggableTileView;
import com.briratec.app.tiles.DraggableTileView.TileSaveType;
import com.briratec.app.tiles.Tile;
import com.briratec.serverstub.Catalog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Job 7, the home dashboard of tiles: which tiles show and in what order, a tap opening the tile's
 * screen, the order a user drags being kept (prefs "tiles_configuration" + post_tiles_config), the
 * vendor's feature set hiding tiles, yesterday's data from get_charts and pull-to-refresh syncing
 * the tracker.
 */
@RunWith(RobolectricTestRunner.class)
public class TilesJobsTest {

    /** The tiles the default vendor's features give, in the app's default order. */
    private static final List<TileSaveType> DEFAULT_TILES = Arrays.asList(TileSaveType.TILE_CONTENT_MYLAND,
            TileSaveType.TILE_CONTENT_JOURNAL_HYDRATION, TileSaveType.TILE_CONTENT_JOURNAL_DIET,
            TileSaveType.TILE_CONTENT_JOURNAL_WEIGHT, TileSaveType.TILE_CONTENT_JOURNAL_MEDICATION,
            TileSaveType.TILE_CONTENT_SLEEP, TileSaveType.TILE_CONTENT_CUSTOMER_SUPPORT,
            TileSaveType.TILE_CONTENT_STEPS, TileSaveType.TILE_CONTENT_DISTANCE, TileSaveType.TILE_CONTENT_LEADERBOARD,
            TileSaveType.TILE_CONTENT_HEARTRATE, TileSaveType.TILE_CONTENT_CALORIES, TileSaveType.TILE_CONTENT_TIME);

    private AppHost host;
    private BriratecMainActivity main;

    @Before
    public void setUp() {
        host = new AppHost();
    }

    /** The band is the same one in every test: a test that paired it gives it up again. */
    @After
    public void releaseTheBand() {
        releaseTheBand(host, main);
    }

    @Test
    public void homeShowsTheEnabledTilesAndATapOpensTheTileScreen() {
        main = host.newUserSignedIn("tiles-home@example.com");

        DraggableTileView grid = (DraggableTileView) main.findViewById(R.id.tileGridView);
        assertEquals(DEFAULT_TILES, grid.getListOfTiles());

        tap(grid, grid.getTileFromType(TileSaveType.TILE_CONTENT_LEADERBOARD));
        host.pump();
        assertTrue(current(main) instanceof LeaderboardFragment);
    }

    @Test
    public void aDraggedTileOrderIsSavedLocallyAndOnTheServer() {
        main = host.newUserSignedIn("tiles-order@example.com");
        pair(host, main);
        main.switchToFragment(BriratecMainActivity.FragmentType.TILES, null);
        host.pump();

        DraggableTileView grid = (DraggableTileView) main.findViewById(R.id.tileGridView);
        drag(grid, grid.getTileFromType(TileSaveType.TILE_CONTENT_STEPS), 12);
        assertEquals(TileSaveType.TILE_CONTENT_STEPS, grid.getListOfTiles().get(0));

        // Leaving the dashboard stops it, which saves the order.
        main.switchToFragment(BriratecMainActivity.FragmentType.GOAL_SETTINGS, null);
        host.pump();
        String saved = "[\"TILE_CONTENT_STEPS\",\"TILE_CONTENT_MYLAND\",";
        assertTrue(main.getSharedPreferences("user", 0).getString("tiles_configuration", "").startsWith(saved));
        assertTrue(host.backend.getTilesJson("tiles-order@example.com").startsWith(saved));

        main.onBackPressed();
        host.pump();
        grid = (DraggableTileView) main.findViewById(R.id.tileGridView);
        assertEquals(TileSaveType.TILE_CONTENT_STEPS, grid.getListOfTiles().get(0));
    }

    @Test
    public void theTrackerVendorFeatureSetHidesGatedTiles() {
        Catalog catalog = host.backend.getCatalog();
        catalog.setVendor("hitec", new String[] {"continuous heartrate", "hydration journal"}, new String[0]);
        catalog.assignSerial(host.tracker.getDeviceId(), "hitec", null);
        try {
            main = host.newUserSignedIn("tiles-gates@example.com");
            pair(host, main);
            main.switchToFragment(BriratecMainActivity.FragmentType.TILES, null);
            host.pump();

            DraggableTileView grid = (DraggableTileView) main.findViewById(R.id.tileGridView);
            assertEquals(Arrays.asList(TileSaveType.TILE_CONTENT_JOURNAL_HYDRATION, TileSaveType.TILE_CONTENT_SLEEP,
                    TileSaveType.TILE_CONTENT_STEPS, TileSaveType.TILE_CONTENT_DISTANCE,
                    TileSaveType.TILE_CONTENT_HEARTRATE, TileSaveType.TILE_CONTENT_CALORIES,
                    TileSaveType.TILE_CONTENT_TIME), grid.getListOfTiles());
        } finally {
            catalog.assignSerial(host.tracker.getDeviceId(), Catalog.DEFAULT_VENDOR, null);
        }
    }

    @Test
    public void yesterdaysActivityFromTheServerShowsOnTheTiles() throws Exception {
        main = host.newUserSignedIn("tiles-yesterday@example.com");

        // What the band's sync posted for yesterday, sent by the app's own call.
        JSONObject day = new JSONObject().put("walkCount", 4000).put("runCount", 321).put("stairCount", 0)
                .put("calories", 210).put("distance", 2.0).put("activitySeconds", 2700).put("dataVersion", "v1")
                .put("activityDate", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(APIAccessUtil.getYesterday()));
        APIAccessUtil.sendActivityDataUpdate(main, main.getCurrentUser(), new ResultReceiver(new Handler()),
                new JSONObject().put("activityData", new JSONArray().put(day)));
        host.pump();

        // The dashboard asks for yesterday's data each time it is built.
        main.switchToFragment(BriratecMainActivity.FragmentType.GOAL_SETTINGS, null);
        host.pump();
        main.onBackPressed();
        host.pump();
        assertTrue(host.show(main, "tiles-yesterday").contains("Yesterday: 4,321"));
    }

    @Test
    public void pullToRefreshDownloadsTheTrackerIntoTheTiles() {
        main = host.newUserSignedIn("tiles-refresh@example.com");
        pair(host, main);
        main.switchToFragment(BriratecMainActivity.FragmentType.TILES, null);
        host.pump();

        host.tracker.walk(1234, 0);
        SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) main.findViewById(R.id.swipe_refresh);
        pullToRefresh(swipeRefresh);
        host.pump();

        assertTrue(host.show(main, "tiles-refreshed").contains("1,234"));
        assertFalse(swipeRefresh.isRefreshing());
    }

    // ---- shared with ChartJobsTest and SleepJobsTest ----

    /** Unregisters the band of a paired user (as the tracker settings' unpair row does). */
    static void releaseTheBand(AppHost host, BriratecMainActivity main) {
        if (main != null && main.getCurrentUser() != null && main.getCurrentUser().hasTrackerId()) {
            Message msg = Message.obtain();
            msg.obj = Messages.PERIPHERAL_MSG_TYPE_DEREG;
            main.sendMessageToBackgroundService(msg);
            host.pump();
        }
    }

    /** The screen the main activity shows. */
    static Fragment current(BriratecMainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** A finger tap on the left half of a tile (the right third of some tiles expands them). */
    static void tap(DraggableTileView grid, Tile tile) {
        int x = tile.getTargetPoint().x + tile.getWidth() / 4;
        int y = tile.getTargetPoint().y + tile.getHeight() / 2;
        long t = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Long-presses a tile and drags it up to the given height before letting go. */
    static void drag(DraggableTileView grid, Tile tile, int toY) {
        int x = tile.getTargetPoint().x + tile.getWidth() / 4;
        int y = tile.getTargetPoint().y + tile.getHeight() / 2;
        long t = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        for (int step = y; step > toY; step -= 20) {
            grid.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, step, 0));
        }
        grid.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, toY, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A pull far down the dashboard; the layout starts its spinner. Its listener is called when
     * the spinner's animation ends, which Robolectric doesn't draw, so that last step is done here.
     */
    static void pullToRefresh(SwipeRefreshLayout layout) {
        float x = layout.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int i = 1; i <= 10; i++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, 10 + i * 80, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, 810, 0));
        assertTrue(layout.isRefreshing());
        try {
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Pairs the tracker stand-in from the tracker bar of the dashboard, tapping "continue" on each
     * pairing screen that shows one, until the flow leaves the pairing screens.
     */
    static void pair(AppHost host, BriratecMainActivity main) {
        main.findViewById(R.id.tracker_fragment_container).performClick();
        host.pump();
        for (int i = 0; i < 20 && current(main) instanceof FlowFragment; i++) {
            ViewPager pager = (ViewPager) main.findViewById(R.id.flow_frag);
            Fragment page = ((PairingFlowAdapter) pager.getAdapter()).getCurrentFragment();
            View next = page == null || page.getView() == null ? null : page.getView().findViewById(R.id.continue_button);
            if (next != null && next.isShown()) {
                next.performClick();
            }
            host.pump();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            host.pump();
        }
        assertFalse("pairing did not finish", current(main) instanceof FlowFragment);
        assertTrue(main.getCurrentUser().hasTrackerId());
    }
}
