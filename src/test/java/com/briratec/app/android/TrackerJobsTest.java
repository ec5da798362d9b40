package com.briratec.app.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.briratec.app.android.datastructures.Messages;
import com.briratec.app.android.features.onboarding.TutorialSlideFragment;
import com.briratec.app.android.fragments.DeviceOptionsFragment;
import com.briratec.app.android.pairing.PairingFlowAdapter;
import com.briratec.app.api.APIAccessUtil;
import com.briratec.app.api.ReloginCallback;
import com.briratec.rest.User;
import com.briratec.sdk.data.HeartRateMode;
import com.briratec.serverstub.Catalog;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Jobs 16-18: pairing the stand-in band from the tracker bar, the tracker settings screen (heart-rate mode,
 * removing the tracker) and a firmware update offered by the server.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackerJobsTest {
    /** A vendor no other screen treats specially, given the paid tracker features for tests that need them. */
    static final String FULL_VENDOR = "3sixt";

    private AppHost host;
    private BriratecMainActivity main;

    @Before
    public void setUp() {
        host = newHost();
    }

    /** The band is one for the whole server: whoever registered it in a test gives it up again. */
    @After
    public void releaseTheBand() {
        releaseTheBand(host, main);
    }

    @Test
    public void pairingFromTheTrackerBarRegistersTheBandAndOpensTheTutorial() {
        main = host.newUserSignedIn("pair@example.com");
        startPairing(host, main);
        assertEquals(1, pager(main).getCurrentItem());

        finishPairing(host, main);
        assertTrue(host.tracker.isRegistered());
        assertEquals(host.tracker.getDeviceId(), main.getCurrentUser().getTrackerId());
        JsonObject tracker = trackerOnServer(host, "pair@example.com");
        assertEquals("SH03", tracker.get("deviceType").getAsString());
        assertTrue(shown(main, BriratecMainActivity.FragmentType.TUTORIAL_SLIDES) instanceof TutorialSlideFragment);
        assertTrue(host.show(main, "tutorial").contains(main.getString(R.string.onboard_double_tap_header)));
    }

    @Test
    public void pairingDoesNotCarryOnYesterdaysStepsFromTheServer() throws Exception {
        assertEquals("2,445", stepsAfterPairing("pair-yesterday@example.com", APIAccessUtil.getYesterday(), 5380, 2445));
    }

    @Test
    public void pairingAgainTheSameDayStartsFromTheStepsAlreadySynced() throws Exception {
        assertEquals("2,445", stepsAfterPairing("pair-today@example.com", new Date(), 2000, 445));
    }

    /**
     * A new user whose earlier band's sync posted a day of steps (sent by the app's own call) pairs the band from the
     * tracker bar, walks and pulls to refresh; gives the steps the tiles show.
     */
    private String stepsAfterPairing(String email, Date day, int synced, int walked) throws Exception {
        main = host.newUserSignedIn(email);
        JSONObject posted = new JSONObject().put("walkCount", synced).put("runCount", 0).put("stairCount", 0)
                .put("calories", 210).put("distance", 4.0).put("activitySeconds", 2700).put("dataVersion", "v1")
                .put("activityDate", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day));
        APIAccessUtil.sendActivityDataUpdate(main, main.getCurrentUser(), new ResultReceiver(new Handler()),
                new JSONObject().put("activityData", new JSONArray().put(posted)));
        host.pump();
        startPairing(host, main);
        finishPairing(host, main);
        main.switchToFragment(BriratecMainActivity.FragmentType.TILES, null);
        host.pump();
        host.tracker.walk(walked, 0);
        SyncJobsTest.pullToRefresh(host, main);
        List<String> texts = host.show(main, "paired");
        return texts.get(texts.indexOf("Steps") + 1);
    }

    @Test
    public void pairingWithBluetoothOffStopsOnTheBluetoothError() {
        main = host.newUserSignedIn("pair-bt-off@example.com");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        startPairing(host, main);
        ShadowLooper.idleMainLooper(13, TimeUnit.SECONDS);
        host.pump();

        List<String> texts = host.show(main, "pair-bt-off");
        assertTrue(texts.toString(), texts.contains(main.getString(R.string.pairing_error_code, "PF2.1")));
        assertFalse(host.tracker.isRegistered());
        assertFalse(main.getCurrentUser().hasTrackerId());
    }

    @Test
    public void heartRateModeChosenInTrackerSettingsReachesBandAndServer() {
        main = pairedUserWithAllFeatures(host, "hr-mode@example.com");
        // Affirmations are on, and leaving the tracker settings keeps them on.
        User user = main.getCurrentUser();
        user.setFirmwareSettings(main, user.getFirmwareSettings().edit().affirmations(true).build(),
                new ReloginCallback(main, null));
        host.pump();
        openTrackerSettings(host, main);
        main.findViewById(R.id.radio_3).performClick();
        main.switchToFragment(BriratecMainActivity.FragmentType.TILES, null);
        host.pump();

        assertEquals(HeartRateMode.OFF, host.tracker.getProfile().getHeartRateSetting());
        JsonObject settings = trackerOnServer(host, "hr-mode@example.com").getAsJsonObject("firmwareSettings");
        assertEquals("off", settings.get("heartrateMode").getAsString());
        assertTrue(settings.get("affirmationsOn").getAsBoolean());
    }

    @Test
    public void removingTheTrackerDeregistersItAndGoesHome() {
        main = pairedUser(host, "deregister@example.com");
        openTrackerSettings(host, main);
        main.findViewById(R.id.deregister_device).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        host.pump();

        assertFalse(main.getCurrentUser().hasTrackerId());
        assertFalse(host.tracker.isRegistered());
        assertTrue(trackerOnServer(host, "deregister@example.com").get("deviceType").isJsonNull());
        assertTrue(shown(main, BriratecMainActivity.FragmentType.TILES).isVisible());
    }

    @Test
    public void firmwareOfferedByTheServerIsInstalledOnTheBand() {
        main = pairedUser(host, "firmware@example.com");
        host.backend.getCatalog().setFirmware("1.2.0", "FW:1.2.0\n".getBytes(), false);
        try {
            openTrackerSettings(host, main);
            main.findViewById(R.id.software_update).performClick();
            host.pump();
            Dialog offer = ShadowDialog.getLatestDialog();
            offer.findViewById(R.id.install).performClick();
            host.pump();
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
            host.pump();
        } finally {
            host.backend.getCatalog().setFirmware(null, null, false);
        }
        assertEquals("1.2.0", host.tracker.getFirmwareVersion());
        assertTrue(host.tracker.isRegistered());
    }

    // ---- steps shared with the sync and notification tests ----

    /** The host for a test in a new process; the SDK's file manager, too, keeps the files folder of its first app. */
    static AppHost newHost() {
        AppHost host = new AppHost();
        try {
            Field files = Class.forName("com.briratec.sdk.FileManager").getDeclaredField("instance");
            files.setAccessible(true);
            files.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return host;
    }

    /** The phone has Bluetooth LE, as any phone the app pairs from. */
    static void startPairing(AppHost host, BriratecMainActivity main) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        main.findViewById(R.id.goto_settings).performClick();
        host.pump();
        tapContinue(host, main);
    }

    /** The search runs 12 s; then the band is registered, and continuing checks for firmware and ends. */
    static void finishPairing(AppHost host, BriratecMainActivity main) {
        ShadowLooper.idleMainLooper(13, TimeUnit.SECONDS);
        host.pump();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        host.pump();
        tapContinue(host, main);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        host.pump();
    }

    /** A new account signed in, its band paired from the tracker bar, back on the tiles. */
    static BriratecMainActivity pairedUser(AppHost host, String email) {
        BriratecMainActivity main = host.newUserSignedIn(email);
        startPairing(host, main);
        finishPairing(host, main);
        assertTrue(main.getCurrentUser().hasTrackerId());
        main.switchToFragment(BriratecMainActivity.FragmentType.TILES, null);
        host.pump();
        return main;
    }

    /**
     * As pairedUser, with the band's serial belonging (while it pairs) to a vendor that has the paid and optional
     * tracker features: general notifications, music control, weather, continuous heart rate.
     */
    static BriratecMainActivity pairedUserWithAllFeatures(AppHost host, String email) {
        Catalog catalog = host.backend.getCatalog();
        catalog.setVendor(FULL_VENDOR, new String[] {"sms alert", "incoming call alert", "meeting reminders",
                "general notifications", "music control", "weather", "heartrate", "continuous heartrate",
                "vibrating alarm", "sleep headers"}, new String[0]);
        catalog.assignSerial(host.tracker.getDeviceId(), FULL_VENDOR, null);
        try {
            return pairedUser(host, email);
        } finally {
            catalog.assignSerial(host.tracker.getDeviceId(), Catalog.DEFAULT_VENDOR, null);
        }
    }

    static void openTrackerSettings(AppHost host, BriratecMainActivity main) {
        main.findViewById(R.id.goto_settings).performClick();
        settle(host);
        assertTrue(shown(main, BriratecMainActivity.FragmentType.DEVICE_SETTINGS) instanceof DeviceOptionsFragment);
    }

    /**
     * host.pump, and the app's AsyncTasks done: they run one after another on AsyncTask's serial executor, so a
     * marker queued behind them runs when they have.
     */
    static void settle(AppHost host) {
        for (int i = 0; i < 3; i++) {
            FutureTask<Void> marker = new FutureTask<>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(marker);
            try {
                marker.get(20, TimeUnit.SECONDS);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            host.pump();
        }
    }

    static void releaseTheBand(AppHost host, BriratecMainActivity main) {
        if (main != null && main.getCurrentUser() != null && main.getCurrentUser().hasTrackerId()) {
            Message msg = Message.obtain();
            msg.obj = Messages.PERIPHERAL_MSG_TYPE_DEREG;
            main.sendMessageToBackgroundService(msg);
            host.pump();
        }
    }

    static JsonObject trackerOnServer(AppHost host, String email) {
        return JsonParser.parseString(host.backend.getTrackerJson(email)).getAsJsonObject();
    }

    static Fragment shown(BriratecMainActivity main, BriratecMainActivity.FragmentType type) {
        return main.getSupportFragmentManager().findFragmentByTag(type.getTag());
    }

    private static ViewPager pager(BriratecMainActivity main) {
        return (ViewPager) main.findViewById(R.id.flow_frag);
    }

    private static void tapContinue(AppHost host, BriratecMainActivity main) {
        PairingFlowAdapter adapter = (PairingFlowAdapter) pager(main).getAdapter();
        adapter.getCurrentFragment().getView().findViewById(R.id.continue_button).performClick();
        host.pump();
    }
}
