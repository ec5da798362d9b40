package com.briratec.app.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.briratec.app.services.BackgroundService;
import com.briratec.serverstub.Catalog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Issue 8 and job 34: the main activity starts and binds BackgroundService, which answers it through its
 * handleMessage/reply messages; after a reboot BootReceiver starts the service only for a stored user. (A message
 * from a screen running through handleMessage to its effect: GoalJobsTest, saving goals.)
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
    }

    @Test
    public void startingTheAppStartsAndBindsTheServiceWhichBringsTheServersFeatures() {
        host.newUserSignedIn("service-start@example.com");
        // While the app is closed, the server's feature set gains the pain journal.
        String[] withPain = Arrays.copyOf(JournalJobsTest.DEFAULT_FEATURES, JournalJobsTest.DEFAULT_FEATURES.length + 1);
        withPain[JournalJobsTest.DEFAULT_FEATURES.length] = "pain journal";
        host.backend.getCatalog().setVendor(Catalog.DEFAULT_VENDOR, withPain, new String[0]);
        try {
            BriratecMainActivity main = Robolectric.buildActivity(BriratecMainActivity.class).setup().get();
            assertTrue(startedServices().contains(BackgroundService.class.getName()));
            assertFalse(host.show(main, "service-before").contains("Pain"));

            // The started service loads the features; its reply to the bound activity refreshes the tiles.
            host.pump();
            assertTrue(host.show(main, "service-after").contains("Pain"));
        } finally {
            host.backend.getCatalog().setVendor(Catalog.DEFAULT_VENDOR, JournalJobsTest.DEFAULT_FEATURES, new String[0]);
        }
    }

    @Test
    public void bootStartsTheServiceOnlyForAStoredUser() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        host.newUserSignedIn("service-boot@example.com");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(startedServices().contains(BackgroundService.class.getName()));
    }

    /** The classes of the services started and not yet run by the host. */
    private List<String> startedServices() {
        List<String> classes = new ArrayList<>();
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (intent.getComponent() != null) {
                classes.add(intent.getComponent().getClassName());
            }
        }
        return classes;
    }
}
