package com.briratec.app.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;

import com.briratec.app.android.BriratecMainActivity.FragmentType;
import com.briratec.app.android.features.journal.JournalTable;
import com.briratec.app.android.features.journal.JournalType;
import com.briratec.app.android.features.journal.LogEntry;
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
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

/**
 * Job 32, push: a Firebase data message ("message" = Base64 of a ScmpEnvelope) reaches BackgroundService's
 * receiver through MyFirebaseMessagingService or a tapped notification the main screen forwards, and each
 * kind does its work: new journal data is pulled, a ping is shown on the band, a finished PDF export (job 31, whose
 * screens have no route in this build) marks the report ready. Job 23, entitlement: a ChangeEntitlementStatus push
 * sets the flags, and the renewal screen is shown once.
 */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private AppHost host;
    private BriratecMainActivity main;

    @Before
    public void setUp() {
        host = TrackerJobsTest.newHost();
    }

    @After
    public void releaseTheBand() {
        TrackerJobsTest.releaseTheBand(host, main);
    }

    /** Firebase delivers a data message to the app's messaging service. */
    private void deliverPush(String message) {
        app.startService(new Intent(app, MyFirebaseMessagingService.class)
                .putExtra("from", "push-sender").putExtra("message", message));
        host.pump();
    }

    private static String base64(ScmpEnvelope envelope) {
        return Base64.getEncoder().encodeToString(envelope.toByteArray());
    }

    @Test
    public void newJournalDataPushPullsTheEntries() throws Exception {
        main = host.newUserSignedIn("push-journal@example.com");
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

        deliverPush(base64(ScmpEnvelope.newBuilder().setUserId((int) user.getBriratecUserId())
                .setNewDataAvailable(NewDataAvailable.newBuilder()
                        .setDataType(NewDataAvailableMessage.DataType.JOURNAL).setDataStartTimestamp(loggedAt - 1))
                .build()));

        LogEntry pulled = JournalTable.getInstance(JournalType.HYDRATION).getLastEntry(main);
        assertNotNull(pulled);
        assertEquals(loggedAt, pulled.getEpochSeconds());
        assertEquals(750, pulled.getValue(), 0);
    }

    @Test
    public void tappedPingNotificationIsShownOnTheBand() {
        main = TrackerJobsTest.pairedUser(host, "push-ping@example.com");
        String ping = base64(ScmpEnvelope.newBuilder().setUserId((int) main.getCurrentUser().getBriratecUserId())
                .setPingMessage(Ping.newBuilder().setText("Time for a walk")).build());
        // The push came while the app was away; tapping its notification opens the app with the message.
        main = reopen(new Intent().putExtra("message", ping));
        assertTrue(host.tracker.getNotificationTexts().contains("Time for a walk"));
    }

    private static String envelope(long userId, TrackerEntitlementStatus status, String transactionId) {
        return base64(ScmpEnvelope.newBuilder().setUserId((int) userId)
                .setChangeEntitlementStatusMessage(ChangeEntitlementStatus.newBuilder()
                        .setTrackerEntitlementStatus(status).setTransactionId(transactionId))
                .build());
    }

    /** The user opens the app again (with the extras of a tapped push notification, if any). */
    private BriratecMainActivity reopen(Intent intent) {
        BriratecMainActivity opened = Robolectric.buildActivity(BriratecMainActivity.class, intent).setup().get();
        host.pump();
        return opened;
    }

    private static boolean showing(BriratecMainActivity main, FragmentType type) {
        Fragment fragment = main.getSupportFragmentManager().findFragmentByTag(type.getTag());
        return fragment != null && fragment.isVisible();
    }

    @Test
    public void entitlementPushShowsRenewalOnceAndEntitlesAgain() {
        main = TrackerJobsTest.pairedUser(host, "push-entitlement@example.com");
        long userId = main.getCurrentUser().getBriratecUserId();
        assertTrue(SharedPreferencesUtil.getTrackerEntitled(main));
        host.tracker.walk(120, 0);

        deliverPush(envelope(userId, TrackerEntitlementStatus.DISENTITLED, "txn-1"));
        assertFalse(SharedPreferencesUtil.getTrackerEntitled(main));
        // The band's data was pulled, then the band was reset and let go.
        assertFalse(host.tracker.isConnected());

        // At the next opens the server's feature set, which learnt of the acknowledgment the app posted, keeps
        // the tracker disentitled; the renewal screen shows once.
        main = reopen(null);
        assertTrue(showing(main, FragmentType.TRACKER_ENTITLED));
        assertEquals("txn-1", SharedPreferencesUtil.getEntitlementAcknowledgedTransactionId(main));
        main = reopen(null);
        assertFalse(SharedPreferencesUtil.getTrackerEntitled(main));
        assertFalse("shown once", showing(main, FragmentType.TRACKER_ENTITLED));

        deliverPush(envelope(userId, TrackerEntitlementStatus.ENTITLED, "txn-2"));
        assertTrue(SharedPreferencesUtil.getTrackerEntitled(main));
        assertFalse(SharedPreferencesUtil.getShowTrackerEntitled(main));
        assertEquals("txn-2", SharedPreferencesUtil.getEntitlementAcknowledgedTransactionId(main));
    }

    @Test
    public void entitlementPushWithNoNewStepsStillResetsAndLetsGoOfTheBand() {
        main = TrackerJobsTest.pairedUser(host, "push-entitlement-idle@example.com");
        deliverPush(envelope(main.getCurrentUser().getBriratecUserId(), TrackerEntitlementStatus.DISENTITLED, "txn-3"));
        assertFalse(host.tracker.isConnected());

        // The server's feature set, read at the next open, holds the acknowledgment the app posted.
        main = reopen(null);
        assertFalse(SharedPreferencesUtil.getTrackerEntitled(main));
        assertEquals("txn-3", SharedPreferencesUtil.getEntitlementAcknowledgedTransactionId(main));
    }

    @Test
    public void pdfReadyPushMarksTheReportReady() {
        main = host.newUserSignedIn("push-pdf@example.com");
        // A report is being made (the share-my-data screen that asks for one has no route in this build).
        SharedPreferencesUtil.setGeneratingReport(main, true);

        deliverPush(base64(ScmpEnvelope.newBuilder().setUserId((int) main.getCurrentUser().getBriratecUserId())
                .setPdfDataExportCompleteMessage(PdfDataExportComplete.newBuilder().setExportId("export-1")
                        .setFileSize(2048)).build()));

        assertFalse(SharedPreferencesUtil.getGeneratingReport(main));
        assertTrue(SharedPreferencesUtil.getHasReportOnService(main));
    }
}
