/*
 * Builds GET intents for the BriratecRestService plist endpoints. One asks whether the running app
 * version is obsolete, and the other fetches RSSI settings for this phone model.
 * getObsoleteVersionsIntent only returns its intent for the caller to start, while getRssiSettings
 * starts the service itself; both put the given ResultReceiver into the intent parameters.
 * Instances come from a lazily created singleton, but getRssiSettings is static and needs none.
 */
package com.briratec.rest;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.ResultReceiver;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class GaeApi {
    private static final String TAG = "GaeApi";

    private GaeApi() {}
    private static GaeApi instance;
    /**
     * Creates the single instance on the first call and returns the same one afterwards.
     */
    public static GaeApi getInstance() {
        if (instance == null) {
            instance = new GaeApi();
        }
        return instance;
    }

    /**
     * Several keys repeat one string: APP_BUNDLE_ID and APP_PACKAGE are both "app_bundle_id", and
     * TYPE and RSSI_TYPE are both "type".
     */
    private static final String USER_ID = "user_id";
    private static final String APP_BUNDLE_ID = "app_bundle_id";
    private static final String APP_ID = "app_id";
    private static final String TYPE = "type";
    private static final String VERSION = "version";
    private static final String APP_VERSION = "app_version";
    private static final String DEVICE_ID = "device_id";
    private static final String FILE_TIMESTAMP = "timestamp";
    private static final String FILE_TIMEZONE = "timezone";
    private static final String FILES = "files";
    private static final String FILE_FILENAME = "filename";
    private static final String FILE_EXPECTED_CRC = "expected_CRC";
    private static final String FILE_DOWNLOADED_CRC = "downloaded_CRC";
    private static final String FILE_TRIAL_NUMBER = "trial_number";
    private static final String RSSI_TYPE = "type";
    private static final String RSSI_PLATFORM = "platform";
    private static final String RSSI_MODEL = "phone_model";
    private static final String MANUFACTURER_ID = "manufacturer_id";
    private static final String VENDOR_ID = "vendor_id";
    private static final String APP_PACKAGE = "app_bundle_id";
    private static final String FIRMWARE_VERSION = "firmware_version";

    private int offloadCount = 0;

    private static final String POST_GENERIC_FILE = "post_generic_file";
    private static final String FILE_FILE_CONTENTS = "file_contents";

    /**
     * Sends type OBSOLETE with this app's package name and version name to PLIST, and the caller
     * must start the returned intent. When the version cannot be read, the string "unknown" is
     * sent instead.
     */
    public Intent getObsoleteVersionsIntent(Context context, ResultReceiver receiver) {
        String appVersion = getCurrentAppVersion(context);
        Map<String, Object> params = new HashMap<>();
        params.put(TYPE, "OBSOLETE");
        params.put(APP_BUNDLE_ID, context.getPackageName());
        params.put(APP_VERSION, appVersion);
        return BriratecRestService.buildGetIntent(new IntentParams
                .Builder(context, Endpoints.PLIST, receiver)
                .cls(BriratecRestService.class)
                .urlParams(null, params)
                .build());
    }

    /**
     * Falls back to "unknown" when the package manager does not know this package name.
     */
    private String getCurrentAppVersion(Context context) {
        String versionName = "unknown";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "no package name found", e);
        }
        return versionName;
    }

    /**
     * Builds the request and starts the service in one step, so the caller sees the outcome only
     * through the receiver. The platform is always "android", and the model comes from
     * MiscUtil.getDeviceName.
     */
    public static void getRssiSettings(Context context, ResultReceiver callback) {
        Intent i;
        Map<String, Object> params = new HashMap<>();
        params.put(RSSI_TYPE, "RSSI_SETTINGS");
        params.put(RSSI_PLATFORM, "android");
        params.put(RSSI_MODEL, MiscUtil.getDeviceName());
        i = BriratecRestService.buildGetIntent(new IntentParams.Builder(context, Endpoints.PLIST_V2, callback)
                .cls(BriratecRestService.class)
                .urlParams(null, params)
                .build());
        context.startService(i);
    }
}
