// Stand-in for Crashlytics (crash reporting SDK): the kit started by Fabric.with; its core writes to the Android log.
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final String VERSION = "stand-in";

    private static Crashlytics fallback;

    public final CrashlyticsCore core = new CrashlyticsCore();

    /**
     * The kit started by Fabric.with; before that (e.g. code run outside the application) one
     * shared instance that also writes to the log.
     */
    public static synchronized Crashlytics getInstance() {
        Crashlytics kit = Fabric.getKit(Crashlytics.class);
        if (kit != null) {
            return kit;
        }
        if (fallback == null) {
            fallback = new Crashlytics();
        }
        return fallback;
    }

    public static void logException(Throwable throwable) {
        getInstance().core.logException(throwable);
    }

    @Override
    public String getVersion() {
        return VERSION;
    }
}
