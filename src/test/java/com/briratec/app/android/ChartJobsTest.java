package com.briratec.app.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.SharedPreferences;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.briratec.app.android.charts.ChartFragment;
import com.briratec.app.tiles.DraggableTileView;
import com.briratec.app.tiles.DraggableTileView.TileSaveType;
import com.briratec.app.util.SharedPreferencesUtil;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Job 8, activity and heart-rate charts: a tile opens ChartFragment, which shows in a WebView the
 * chart page downloaded from the server (APIAccessUtil.downloadCharts), whose data requests go out
 * with the user's credentials; the charts are downloaded again only when the server's version
 * (ETag) changes; the heart-rate tile shows the day's heart rate from get_heart_rate.
 */
@RunWith(RobolectricTestRunner.class)
public class ChartJobsTest {

    @Test
    public void theStepsTileShowsTheStepsChartDownloadedFromTheServer() throws IOException {
        AppHost host = new AppHost();
        BriratecMainActivity main = host.newUserSignedIn("charts-steps@example.com");

        DraggableTileView grid = (DraggableTileView) main.findViewById(R.id.tileGridView);
        TilesJobsTest.tap(grid, grid.getTileFromType(TileSaveType.TILE_CONTENT_STEPS));
        host.pump();
        assertTrue(TilesJobsTest.current(main) instanceof ChartFragment);
        assertTrue(host.show(main, "chart-steps").contains("Steps"));

        WebView web = (WebView) main.findViewById(R.id.tipsWebview);
        File page = new File(main.getFilesDir(), "webchartsteps.html");
        assertEquals("file:///" + page, shadowOf(web).getLastLoadedUrl());

        // The page fetches its points itself; the chart's web client sends that request signed.
        String html = FileUtils.readFileToString(page, StandardCharsets.UTF_8);
        int start = html.indexOf("data-source=\"") + "data-source=\"".length();
        String source = html.substring(start, html.indexOf('"', start));
        WebResourceResponse data = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, source);
        assertTrue(IOUtils.toString(data.getData(), StandardCharsets.UTF_8).contains("\"metric\":\"steps\""));
    }

    @Test
    public void chartsAreDownloadedAgainOnlyWhenTheServerVersionChanges() {
        AppHost host = new AppHost();
        BriratecMainActivity main = host.newUserSignedIn("charts-etag@example.com");
        close(main);
        host.pump();
        File page = new File(main.getFilesDir(), "webchartsteps.html");
        assertTrue(page.delete());

        // The next start finds the version it has: nothing is downloaded.
        ActivityController<BriratecMainActivity> next = Robolectric.buildActivity(BriratecMainActivity.class).setup();
        host.pump();
        assertFalse(page.exists());
        next.pause().stop().destroy();
        host.pump();

        // A start after the server's version moved on downloads the charts again.
        SharedPreferences prefs = main.getSharedPreferences("user", 0);
        SharedPreferencesUtil.setEtag(prefs, "\"an older version\"", "webcharts");
        Robolectric.buildActivity(BriratecMainActivity.class).setup();
        host.pump();
        assertTrue(page.exists());
    }

    /**
     * The signed-in activity goes away as it does when the app is closed (it started from the
     * sign-in, and such an activity downloads the charts whenever the features are refreshed).
     */
    private static void close(BriratecMainActivity activity) {
        Instrumentation instrumentation = new Instrumentation();
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnStop(activity);
        instrumentation.callActivityOnDestroy(activity);
    }

    @Test
    public void theHeartRateTileShowsTodaysHeartRateAndOpensItsChart() {
        AppHost host = new AppHost();
        String email = "charts-heart@example.com";
        host.backend.createAccount(email, "secret12", "Ada", "Walker");
        host.backend.addHeartRate(email, new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()), 58);
        BriratecMainActivity main = host.signIn(email, "secret12");
        assertTrue(host.show(main, "tile-heart").contains("58 bpm Resting"));

        DraggableTileView grid = (DraggableTileView) main.findViewById(R.id.tileGridView);
        TilesJobsTest.tap(grid, grid.getTileFromType(TileSaveType.TILE_CONTENT_HEARTRATE));
        host.pump();
        assertTrue(TilesJobsTest.current(main) instanceof ChartFragment);
        assertTrue(host.show(main, "chart-heart").contains("Resting heart rate"));
        WebView web = (WebView) main.findViewById(R.id.tipsWebview);
        assertEquals("file:///" + new File(main.getFilesDir(), "webchartresting-heart-rate.html"),
                shadowOf(web).getLastLoadedUrl());
    }
}
