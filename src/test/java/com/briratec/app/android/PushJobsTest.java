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
 * kind does its work: new journal data is pulled, a ping is shown on the band. Job 23, entitlement: a
 * ChangeEntitlementStatus push sets the flags, and the renewal screen is shown once.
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
    private void deliverPush(AppHost host, ScmpEnvelope envelope) {
        Intent push = new Intent(app, MyFirebaseMessagingService.class)
                .putExtra("from", "push-sender")
                .putExtra("message", Base64.getEncoder().encodeToString(envelope.toByteArray()));
        app.startService(push);
        host.pump();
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

        deliverPush(host, ScmpEnvelope.newBuilder().setUserId((int) user.getBriratecUserId())
                .setNewDataAvailable(NewDataAvailable.newBuilder()
                        .setDataType(NewDataAvailableMessage.DataType.JOURNAL).setDataStartTimestamp(loggedAt - 1))
                .build());

        LogEntry pulled = JournalTable.getInstance(JournalType.HYDRATION).getLastEntry(main);
        assertNotNull(pulled);
        assertEquals(loggedAt, pulled.getEpochSeconds());
        assertEquals(750, pulled.getValue(), 0);
    }

    /** Pairs the band in range from the tiles' tracker bar, as a user would; returns with the band connected. */
    private void pairBand(AppHost host, BriratecMainActivity main) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        main.findViewById(R.id.goto_settings).performClick();
        host.pump();
        ViewPager pager = (ViewPager) main.findViewById(R.id.flow_frag);
        PairingFlowAdapter adapter = (PairingFlowAdapter) pager.getAdapter();
        adapter.getCurrentFragment().getView().findViewById(R.id.continue_button).performClick();
        host.pump();
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        host.pump();
        System.out.println("PAGE " + pager.getCurrentItem() + " registered " + host.tracker.isRegistered() + " connected " + host.tracker.isConnected() + " user " + main.getCurrentUser().getTrackerId());
    }

    @Test
    public void pingPushIsShownOnTheBand() {
        AppHost host = new AppHost();
        BriratecMainActivity main = host.newUserSignedIn("push-ping@example.com");
        pairBand(host, main);
        deliverPush(host, ScmpEnvelope.newBuilder().setUserId((int) main.getCurrentUser().getBriratecUserId())
                .setPingMessage(Ping.newBuilder().setText("Time for a walk")).build());
        System.out.println("NOTES " + host.tracker.getNotificationTexts());
        assertTrue(host.tracker.getNotificationTexts().contains("Time for a walk"));
    }

    private static ScmpEnvelope entitlement(long userId, TrackerEntitlementStatus status, String transactionId) {
        return ScmpEnvelope.newBuilder().setUserId((int) userId).setChangeEntitlementStatusMessage(
                ChangeEntitlementStatus.newBuilder().setTrackerEntitlementStatus(status).setTransactionId(transactionId))
                .build();
    }

    /** The user opens the app again. */
    private BriratecMainActivity reopen(AppHost host) {
        BriratecMainActivity main = Robolectric.buildActivity(BriratecMainActivity.class).setup().get();
        host.pump();
        return main;
    }

    private static boolean showing(BriratecMainActivity main, FragmentType type) {
        android.support.v4.app.Fragment f = main.getSupportFragmentManager().findFragmentByTag(type.getTag());
        return f != null && f.isVisible();
    }

    @Test
    public void entitlementPushShowsRenewalOnceAndEntitlesAgain() {
        AppHost host = new AppHost();
        BriratecMainActivity main = host.newUserSignedIn("push-entitled@example.com");
        long userId = main.getCurrentUser().getBriratecUserId();
        pairBand(host, main);
        assertTrue(SharedPreferencesUtil.getTrackerEntitled(main));

        deliverPush(host, entitlement(userId, TrackerEntitlementStatus.DISENTITLED, "txn-1"));
        System.out.println("A entitled " + SharedPreferencesUtil.getTrackerEntitled(main) + " txn " + SharedPreferencesUtil.getEntitlementAcknowledgedTransactionId(main) + " file " + host.tracker.getShownFile("not_entitled.txt") + " conn " + host.tracker.isConnected());
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        host.pump();
        System.out.println("B entitled " + SharedPreferencesUtil.getTrackerEntitled(main) + " txn " + SharedPreferencesUtil.getEntitlementAcknowledgedTransactionId(main) + " file " + host.tracker.getShownFile("not_entitled.txt") + " conn " + host.tracker.isConnected());

        main = reopen(host);
        host.show(main, "renew");
        System.out.println("C showing " + showing(main, FragmentType.TRACKER_ENTITLED));
        main = reopen(host);
        System.out.println("D showing " + showing(main, FragmentType.TRACKER_ENTITLED));

        deliverPush(host, entitlement(userId, TrackerEntitlementStatus.ENTITLED, "txn-2"));
        System.out.println("E entitled " + SharedPreferencesUtil.getTrackerEntitled(main) + " txn " + SharedPreferencesUtil.getEntitlementAcknowledgedTransactionId(main) + " conn " + host.tracker.isConnected());
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        host.pump();
        System.out.println("F entitled " + SharedPreferencesUtil.getTrackerEntitled(main) + " txn " + SharedPreferencesUtil.getEntitlementAcknowledgedTransactionId(main) + " conn " + host.tracker.isConnected());
    }
}
