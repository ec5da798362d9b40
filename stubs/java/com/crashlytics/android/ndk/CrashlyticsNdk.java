// Stand-in for Crashlytics NDK (native crash reporting kit): started by Fabric.with; no native handler is installed.
package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

public class CrashlyticsNdk extends Kit {

    @Override
    public String getVersion() {
        return "stand-in";
    }
}
