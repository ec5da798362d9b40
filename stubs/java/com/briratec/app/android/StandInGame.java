/*
 * Stand-in for the MyLand game's native library ("game", built by the game engine), which can't be
 * had here. It is a Robolectric shadow of CCMyLandActivity's native side, listed in
 * robolectric.properties beside the tracker's StandInTrackerCore: System.loadLibrary("game") in the
 * shadowed class is then a no-op and the game screen opens. It plays no game: each call that the
 * Java side makes into the library is written to the Android log under the tag "StandInGame".
 */
package com.briratec.app.android;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(CCMyLandActivity.class)
public class StandInGame extends ShadowActivity {

    private static final String TAG = "StandInGame";

    @Implementation
    protected static void activityUpdated() {
        Log.i(TAG, "activityUpdated");
    }

    @Implementation
    protected static void dataSynced(boolean success) {
        Log.i(TAG, "dataSynced " + success);
    }

    @Implementation
    protected static void gemsReceived(boolean success) {
        Log.i(TAG, "gemsReceived " + success);
    }

    @Implementation
    protected static void writeMyLand() {
        Log.i(TAG, "writeMyLand");
    }
}
