package com.briratec.app.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.widget.SwipeRefreshLayout;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Job 19: the background service syncing the band and posting the day's activity to the server. */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {
    private AppHost host;
    /**
     * Set by each test once paired, so releaseTheBand can give the band back after it.
     */
    private BriratecMainActivity main;

    @Before
    public void setUp() {
        host = TrackerJobsTest.newHost();
    }

    @After
    public void releaseTheBand() {
        TrackerJobsTest.releaseTheBand(host, main);
    }

    @Test
    public void pullToRefreshSyncsTheBandAndPostsTheDay() {
        main = TrackerJobsTest.pairedUser(host, "sync@example.com");
        // 400 walking and 100 running steps; the Steps tile shows their sum, 500, while the server
        // keeps them apart.
        host.tracker.walk(400, 100);
        pullToRefresh(host, main);

        List<String> texts = host.show(main, "synced");
        // In the shown texts a tile's value directly follows its label.
        assertEquals("500", texts.get(texts.indexOf("Steps") + 1));
        JsonObject day = today(host, "sync@example.com");
        assertEquals(400, day.get("walkCount").getAsInt());
        assertEquals(100, day.get("runCount").getAsInt());
        // 530 strides of 70.4 cm: 0.373 km on the band, kept in miles as the app reads distance.
        assertEquals("0.37 km", texts.get(texts.indexOf("Kilometers") + 1));
        assertEquals(0.2318, day.get("distance").getAsDouble(), 0.001);
    }

    @Test
    public void stepsWalkedOfflineAreSyncedWhenTheNetworkComesBack() {
        main = TrackerJobsTest.pairedUser(host, "sync-offline@example.com");
        // With the network down the refresh cannot post: the tile stays at 0 and the server has no
        // entry for today.
        setNetwork(false);
        host.tracker.walk(250, 0);
        pullToRefresh(host, main);
        List<String> texts = host.show(main, "offline");
        assertEquals("0", texts.get(texts.indexOf("Steps") + 1));
        assertFalse(trackerDays(host, "sync-offline@example.com").has(date()));

        setNetwork(true);
        // The connectivity broadcast triggers the retry; after it the 250 steps walked offline
        // reach both the tile and the server.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.pump();
        texts = host.show(main, "online");
        assertEquals("250", texts.get(texts.indexOf("Steps") + 1));
        assertEquals(250, today(host, "sync-offline@example.com").get("walkCount").getAsInt());
    }

    /** The end of the pull-down gesture on the tiles: SwipeRefreshLayout calls its listener. */
    static void pullToRefresh(AppHost host, BriratecMainActivity main) {
        // Calls the layout's listener straight through its private mListener field, without any
        // touch gesture.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.swipe_refresh);
        try {
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field fails the test instead of being skipped.
            throw new AssertionError(e);
        }
        host.pump();
    }

    private static void setNetwork(boolean connected) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A WiFi network marked available, whose state follows connected, installed as the active
        // network that ConnectivityManager reports.
        NetworkInfo info = org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(connectivity).setActiveNetworkInfo(info);
    }

    private static String date() {
        // Today's key in the server's activity object, formatted with the US locale so the digits
        // do not depend on the device's locale.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    private static JsonObject trackerDays(AppHost host, String email) {
        return TrackerJobsTest.trackerOnServer(host, email).getAsJsonObject("activity");
    }

    private static JsonObject today(AppHost host, String email) {
        JsonObject days = trackerDays(host, email);
        // If today is missing, the message prints every day the server holds.
        assertTrue(days.toString(), days.has(date()));
        return days.getAsJsonObject(date());
    }
}
