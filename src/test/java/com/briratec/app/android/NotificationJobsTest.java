package com.briratec.app.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;
import android.provider.Telephony;
import android.service.notification.StatusBarNotification;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briratec.app.services.BriratecNotificationListenerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Jobs 20 (phone notifications to the band: text messages and other apps' notifications), 21 (weather alerts) and
 * 33 (music control from the band), each gated by its switch or feature.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {
    private static final String MUSIC_COMMAND = "com.android.music.musicservicecommand";

    private final Application app = RuntimeEnvironment.getApplication();
    private AppHost host;
    private BriratecMainActivity main;
    private TimeZone zone;

    @Before
    public void setUp() {
        host = TrackerJobsTest.newHost();
        zone = TimeZone.getDefault();
    }

    @After
    public void tearDown() {
        TrackerJobsTest.releaseTheBand(host, main);
        TimeZone.setDefault(zone);
    }

    @Test
    public void textMessageReachesTheBandUntilTheSwitchIsTurnedOff() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS);
        main = TrackerJobsTest.pairedUser(host, "sms@example.com");
        receiveSms("5551234", "Running late");
        assertEquals("[Running late]", host.tracker.getNotificationTexts().toString());

        TrackerJobsTest.openTrackerSettings(host, main);
        SwitchCompat sms = (SwitchCompat) main.findViewById(R.id.text_messages_switch);
        assertTrue(sms.isChecked());
        click(sms);
        receiveSms("5551234", "Never mind");
        assertEquals("[Running late]", host.tracker.getNotificationTexts().toString());
    }

    @Test
    public void textMessageSwitchAsksForThePermissionsThatForwardingNeeds() {
        main = TrackerJobsTest.pairedUser(host, "sms-ask@example.com");
        TrackerJobsTest.openTrackerSettings(host, main);
        SwitchCompat sms = (SwitchCompat) main.findViewById(R.id.text_messages_switch);
        assertFalse(sms.isChecked());
        click(sms);
        assertFalse(sms.isChecked());
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.READ_SMS));

        receiveSms("5551234", "Are you there?");
        assertTrue(host.tracker.getNotificationTexts().isEmpty());

        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS);
        receiveSms("5551234", "Running late");
        assertEquals("[Running late]", host.tracker.getNotificationTexts().toString());
    }

    @Test
    public void notificationOfAnAppTurnedOnReachesTheBandAndOthersDoNot() {
        main = TrackerJobsTest.pairedUserWithAllFeatures(host, "apps@example.com");
        install("com.example.chat", "Chat Pal");
        install("com.example.news", "News Now");
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/" + BriratecNotificationListenerService.class.getName());

        TrackerJobsTest.openTrackerSettings(host, main);
        click(main.findViewById(R.id.general_notifications));
        click(appSwitch(main, "Chat Pal"));
        back();

        BriratecNotificationListenerService listener =
                Robolectric.buildService(BriratecNotificationListenerService.class).create().get();
        listener.onNotificationPosted(notification("com.example.news", "Headlines"));
        listener.onNotificationPosted(notification("com.example.chat", "Lunch at noon?"));
        host.pump();
        assertEquals("[Lunch at noon?]", host.tracker.getNotificationTexts().toString());
    }

    @Test
    public void weatherAlertIsSentAfterAHundredStepsWithTheSwitchOn() {
        if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 5) {
            // Alerts start at 5 AM: the test runs as if the phone were eight hours further east.
            TimeZone.setDefault(new SimpleTimeZone(zone.getOffset(System.currentTimeMillis()) + 8 * 3600000, "east"));
        }
        host.backend.getCatalog().setForecast(14, 8, "rain", 80);
        main = TrackerJobsTest.pairedUserWithAllFeatures(host, "weather@example.com");
        TrackerJobsTest.openTrackerSettings(host, main);
        SwitchCompat weather = (SwitchCompat) main.findViewById(R.id.weather_alerts_switch);
        click(weather);
        assertFalse(weather.isChecked());
        back();
        host.tracker.walk(200, 0);
        SyncJobsTest.pullToRefresh(host, main);

        TrackerJobsTest.openTrackerSettings(host, main);
        click(main.findViewById(R.id.weather_alerts_switch));
        back();
        host.tracker.walk(60, 0);
        SyncJobsTest.pullToRefresh(host, main);
        host.tracker.walk(60, 0);
        SyncJobsTest.pullToRefresh(host, main);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : locations.getAllProviders()) {
            Location here = new Location(provider);
            here.setLatitude(52.37);
            here.setLongitude(4.89);
            shadowOf(locations).simulateLocation(here);
        }
        host.pump();

        List<String> texts = host.tracker.getNotificationTexts();
        assertEquals(texts.toString(), 1, texts.size());
        assertTrue(texts.get(0), texts.get(0).startsWith("14°/8°") && texts.get(0).contains("80%"));
    }

    @Test
    public void weatherAlertIsRetriedFifteenMinutesAfterAFailedForecast() {
        if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 5) {
            TimeZone.setDefault(new SimpleTimeZone(zone.getOffset(System.currentTimeMillis()) + 8 * 3600000, "east"));
        }
        host.backend.getCatalog().clearForecast();
        main = TrackerJobsTest.pairedUserWithAllFeatures(host, "weather-retry@example.com");
        host.tracker.walk(120, 0);
        SyncJobsTest.pullToRefresh(host, main);
        simulateLocation();
        assertTrue(host.tracker.getNotificationTexts().isEmpty());

        host.backend.getCatalog().setForecast(14, 8, "rain", 80);
        ShadowLooper.idleMainLooper(15, TimeUnit.MINUTES);
        host.tracker.walk(10, 0);
        SyncJobsTest.pullToRefresh(host, main);
        simulateLocation();
        List<String> texts = host.tracker.getNotificationTexts();
        assertEquals(texts.toString(), 1, texts.size());
        assertTrue(texts.get(0), texts.get(0).startsWith("14°/8°"));
    }

    @Test
    public void musicButtonOnTheBandControlsThePlayerWithMusicControl() {
        main = TrackerJobsTest.pairedUserWithAllFeatures(host, "music@example.com");
        host.tracker.pressMusicButton(2);
        host.pump();
        assertEquals("[next]", musicCommands().toString());
    }

    @Test
    public void musicButtonDoesNothingWithoutMusicControl() {
        main = TrackerJobsTest.pairedUser(host, "no-music@example.com");
        host.tracker.pressMusicButton(0);
        host.pump();
        assertTrue(musicCommands().isEmpty());
    }

    // ---- helpers ----

    private void simulateLocation() {
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : locations.getAllProviders()) {
            Location here = new Location(provider);
            here.setLatitude(52.37);
            here.setLongitude(4.89);
            shadowOf(locations).simulateLocation(here);
        }
        host.pump();
    }

    private void back() {
        main.onBackPressed();
        TrackerJobsTest.settle(host);
    }

    private void click(View view) {
        view.performClick();
        TrackerJobsTest.settle(host);
    }

    private List<String> musicCommands() {
        List<String> commands = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (MUSIC_COMMAND.equals(intent.getAction())) {
                commands.add(intent.getStringExtra("command"));
            }
        }
        return commands;
    }

    /** A text message arriving as the phone broadcasts it: one SMS-DELIVER PDU, GSM 7-bit text. */
    private void receiveSms(String from, String body) {
        Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        sms.putExtra("pdus", new Object[] {deliverPdu(from, body)});
        sms.putExtra("format", "3gpp");
        app.sendBroadcast(sms);
        host.pump();
    }

    private static byte[] deliverPdu(String from, String body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x00);
        out.write(0x04);
        out.write(from.length());
        out.write(0x81);
        for (int i = 0; i < from.length(); i += 2) {
            int high = i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF;
            out.write(high << 4 | (from.charAt(i) - '0'));
        }
        out.write(0x00);
        out.write(0x00);
        byte[] timestamp = {0x62, 0x21, 0x71, 0x21, 0x43, 0x65, 0x00};
        out.write(timestamp, 0, timestamp.length);
        out.write(body.length());
        int bits = 0;
        int buffer = 0;
        for (char c : body.toCharArray()) {
            buffer |= (c & 0x7F) << bits;
            bits += 7;
            while (bits >= 8) {
                out.write(buffer & 0xFF);
                buffer >>>= 8;
                bits -= 8;
            }
        }
        if (bits > 0) {
            out.write(buffer & 0xFF);
        }
        return out.toByteArray();
    }

    /** Another app installed on the phone, with a launcher activity, as the package-added broadcast reports it. */
    private void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        Intent launcher = new Intent(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        launcher.setPackage(packageName);
        ResolveInfo resolve = new ResolveInfo();
        resolve.activityInfo = new ActivityInfo();
        resolve.activityInfo.packageName = packageName;
        resolve.activityInfo.name = packageName + ".Main";
        resolve.activityInfo.applicationInfo = info.applicationInfo;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, resolve);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName)));
        TrackerJobsTest.settle(host);
    }

    /** The switch in the row of the general notification settings screen that names the app. */
    private static View appSwitch(BriratecMainActivity main, String label) {
        View row = findRow(main.findViewById(R.id.content_frame), label);
        if (row == null) {
            throw new AssertionError("no row for " + label);
        }
        return row.findViewById(R.id.general_notification_switch);
    }

    private static View findRow(View view, String label) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            TextView name = group.findViewById(R.id.general_notification_text);
            if (name != null && label.contentEquals(name.getText())) {
                return group;
            }
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findRow(group.getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static StatusBarNotification notification(String packageName, String text) {
        Notification notification = new Notification();
        notification.tickerText = text;
        return new StatusBarNotification(packageName, packageName, 1, null, Process.myUid(), 0, 0, notification,
                Process.myUserHandle(), System.currentTimeMillis());
    }
}
