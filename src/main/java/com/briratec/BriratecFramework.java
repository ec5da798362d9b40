package com.briratec;

import android.content.Context;
import android.util.Log;

import com.briratec.rest.Rest;
import com.briratec.rest.RestInitCallback;
import com.briratec.sdk.BriratecBluetoothManager;

/**
 * Framework methods for resource management
 */
public final class BriratecFramework {
    private static final String TAG = "BriratecFramework";

    /**
     * Private constructor to enforce the noninstantiability of the class.
     */
    private BriratecFramework() {
    }

    /**
     * Starts the Briratec framework.
     * <p/>
     * Deprecated: Use {@link #startFramework(String, android.content.Context, com.briratec.rest.RestInitCallback)}
     *
     * @param sharedSecret the application's shared secret
     * @param context      the application's context used to initialize resources
     */
    @Deprecated
    public static void startFramework(final String sharedSecret, final Context context) {
        startFramework(sharedSecret, context, null);
    }

    /**
     * Starts the Briratec framework.
     *
     * @param sharedSecret    the application's shared secret
     * @param context         the application's context used to initialize resources
     * @param initRestHandler the callback to send the AuthStatus with
     */
    public static void startFramework(final String sharedSecret, final Context context, RestInitCallback initRestHandler) {
        Log.i(TAG, "Initializing Briratec application framework...");
        Rest.startRest(sharedSecret, context, initRestHandler);
        BriratecBluetoothManager.getInstance(context);

    }

    /**
     * Stops the Briratec framework.
     *
     * @param context the application's context used to release resources
     */
    public static void stopFramework(final Context context) {
        Log.i(TAG, "Releasing Briratec application framework...");
        BriratecBluetoothManager.getInstance(context).stop();
    }

    /**
     * Returns the version string of the Briratec framework.
     *
     * @return the version string of the Briratec framework
     */
    public static String getVersion() {
        return "2.4.32.<95e9e18>.dirty";
    }
}
