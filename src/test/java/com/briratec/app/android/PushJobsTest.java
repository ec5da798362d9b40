package com.briratec.app.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.briratec.app.android.BriratecMainActivity.FragmentType;
import com.briratec.app.android.features.journal.JournalTable;
import com.briratec.app.android.features.journal.JournalType;
import com.briratec.app.android.features.journal.LogEntry;
import com.briratec.app.android.pairing.PairingFlowAdapter;
import com.briratec.app.services.MyFirebaseMessagingService;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.proto.scmp.ChangeEntitlementStatusMessage.ChangeEntitlementStatus;
import com.briratec.proto.scmp.ChangeEntitlementStatusMessage.ChangeEntitlementStatus.TrackerEntitlementStatus;
import com.briratec.proto.scmp.NewDataAvailableMessage;
import com.briratec.proto.scmp.NewDataAvailableMessage.NewDataAvailable;
import com.briratec.proto.scmp.PdfDataExportCompleteMessage.PdfDataExportComplete;
import com.briratec.proto.scmp.PingMessage.Ping;
import com.briratec.proto.scmp.ScmpEnvelopeMessage.ScmpEnvelope;
import com.briratec.rest.BriratecRestService;
import com.briratec.rest.IntentParams;
import com.briratec.rest.User;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

/**
 * Job 32, push: a Firebase data message ("message" = Base64 of a ScmpEnvelope) reaches BackgroundService's
 * receiver through MyFirebaseMessagingService (or a tapped notification forwarded by the main screen), and each
 * kind does its work: new journal data is pulled, a ping is shown on the band, a finished PDF export (job 31, whose
 * screens have no route in this build) marks the report ready. Job 23, entitlement: a ChangeEntitlementStatus push
 * sets the flags, and the renewal screen is shown once.
 */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void forgetLastUser() {
        // The user persister keeps the last test's user in memory; this test's storage holds none.
        UserPersister.getInstance().loadUser(app);
    }

    /** Firebase delivers a data message to the app's messaging service. */
    private void deliverPush(AppHost host, String message) {
        app.startService(new Intent(app, MyFirebaseMessagingService.class)
                .putExtra("from", "push-sender").putExtra("message", message));
        host.pump();
    }

    private static String base64(ScmpEnvelope envelope) {
        return Base64.getEncoder().encodeToString(envelope.toByteArray());
    }

    @Test
    public void newJournalDataPushPullsTheEntries() throws Exception {
        AppHost host = new AppHost();
        BriratecMainActivity main = host.newUserSignedIn("push-journal@example.com");
        User user = main.getCurrentUser();
        long loggedAt = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - 60;

        // The same user logs 750 ml of water on another phone.
        JSONObject entry = new JSONObject().put("data", new JSONObject().put("type", "entry").put("attributes",
                new JSONObject().put("journalType", JournalType.HYDRATION.getKey()).put("timestamp", loggedAt)
                        .put("value", 750)));
        app.startService(BriratecRestService.buildPostIntent(
                new IntentParams.Builder(app, "rest_v3_journal", new ResultReceiver(null))
                        .cls(BriratecRestService.class).payload(entry.toString())
                        .urlParams(Arrays.asList("user", String.valueOf(user.getBriratecUserId())), null)
                        .user(user).build()));
        host.pump();
        assertNull(JournalTable.getInstance(JournalType.HYDRATION).getLastEntry(main));

        deliverPush(host, base64(ScmpEnvelope.newBuilder().setUserId((int) user.getBriratecUserId())
                .setNewDataAvailable(NewDataAvailable.newBuilder()
                        .setDataType(NewDataAvailableMessage.DataType.JOURNAL).setDataStartTimestamp(loggedAt - 1))
                .build()));

        LogEntry pulled = JournalTable.getInstance(JournalType.HYDRATION).getLastEntry(main);
        assertNotNull(pulled);
        assertEquals(loggedAt, pulled.getEpochSeconds());
        assertEquals(750, pulled.getValue(), 0);
    }

    /**
     * Signs in the account that owns the band and pairs the band in range from the tiles' tracker bar, as a user
     * would. The replacement server keeps a band registered to the first account that paired it, so the tests that
     * need the band share one account.
     */
    private BriratecMainActivity signInWithBand(AppHost host) {
        String email = "push-band@example.com";
        if (host.backend.getUserId(email) < 0) {
            host.backend.createAccount(email, "secret12", "Ada", "Walker");
        }
        BriratecMainActivity main = host.signIn(email, "secret12");
        if (!main.getCurrentUser().hasTrackerId()) {
            shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
            main.findViewById(R.id.goto_settings).performClick();
            host.pump();
            PairingFlowAdapter flow = (PairingFlowAdapter) ((ViewPager) main.findViewById(R.id.flow_frag)).getAdapter();
            flow.getCurrentFragment().getView().findViewById(R.id.continue_button).performClick();
            host.pump();
        }
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        host.pump();
        assertTrue(host.tracker.isRegistered() && host.tracker.isConnected());
        return main;
    }

    @Test
    public void pingPushIsShownOnTheBand() {
        AppHost host = new AppHost();
        BriratecMainActivity main = signInWithBand(host);
        deliverPush(host, base64(ScmpEnvelope.newBuilder().setUserId((int) main.getCurrentUser().getBriratecUserId())
                .setPingMessage(Ping.newBuilder().setText("Time for a walk")).build()));
        assertTrue(host.tracker.getNotificationTexts().contains("Time for a walk"));
    }

    private static String envelope(long userId, TrackerEntitlementStatus status, String transactionId) {
        return base64(ScmpEnvelope.newBuilder().setUserId((int) userId)
                .setChangeEntitlementStatusMessage(ChangeEntitlementStatus.newBuilder()
                        .setTrackerEntitlementStatus(status).setTransactionId(transactionId))
                .build());
    }

    /** The user opens the app again (with the extras of a tapped push notification, if any). */
    private BriratecMainActivity reopen(AppHost host, Intent intent) {
        BriratecMainActivity main = Robolectric.buildActivity(BriratecMainActivity.class, intent).setup().get();
        host.pump();
        return main;
    }

    private static boolean showing(BriratecMainActivity main, FragmentType type) {
        Fragment fragment = main.getSupportFragmentManager().findFragmentByTag(type.getTag());
        return fragment != null && fragment.isVisible();
    }

    @Test
    public void entitlementPushShowsRenewalOnceAndEntitlesAgain() {
        AppHost host = new AppHost();
        BriratecMainActivity main = signInWithBand(host);
        long userId = main.getCurrentUser().getBriratecUserId();
        assertTrue(SharedPreferencesUtil.getTrackerEntitled(main));

        deliverPush(host, envelope(userId, TrackerEntitlementStatus.DISENTITLED, "txn-1"));
        assertFalse(SharedPreferencesUtil.getTrackerEntitled(main));
        assertEquals("txn-1", SharedPreferencesUtil.getEntitlementAcknowledgedTransactionId(main));

        assertTrue(showing(reopen(host, null), FragmentType.TRACKER_ENTITLED));
        assertFalse("shown once", showing(reopen(host, null), FragmentType.TRACKER_ENTITLED));

        // Renewed: the push comes in while the app is away, and the user taps its notification.
        main = reopen(host, new Intent().putExtra("message", envelope(userId, TrackerEntitlementStatus.ENTITLED, "txn-2")));
        assertTrue(SharedPreferencesUtil.getTrackerEntitled(main));
        assertFalse(SharedPreferencesUtil.getShowTrackerEntitled(main));
    }

    @Test
    public void pdfReadyPushMarksTheReportReady() {
        AppHost host = new AppHost();
        BriratecMainActivity main = host.newUserSignedIn("push-pdf@example.com");
        // A report is being made (the share-my-data screen that asks for one has no route in this build).
        SharedPreferencesUtil.setGeneratingReport(main, true);

        deliverPush(host, base64(ScmpEnvelope.newBuilder().setUserId((int) main.getCurrentUser().getBriratecUserId())
                .setPdfDataExportCompleteMessage(PdfDataExportComplete.newBuilder().setExportId("export-1")
                        .setFileSize(2048)).build()));

        assertFalse(SharedPreferencesUtil.getGeneratingReport(main));
        assertTrue(SharedPreferencesUtil.getHasReportOnService(main));
    }
}
