/*
 * Runs the SDK's REST traffic for trackers: the request methods build an IntentParams request,
 * start a REST service with it, and handle the reply in a ResultReceiver whose Handler is bound to
 * the calling thread's Looper. Per-device state lives in the "user" SharedPreferences (serial info
 * under a "features" key, last device-info post time), in the in-memory pairing-user map and in
 * the client file list. Some flows chain: getWhitelist fetches serial info first when the device
 * type is unknown, then retries with the stored type, and shouldRunFileFunction relies on
 * pullClientFileList having stored a list. Static flags keep firmware checks and device-info posts
 * from overlapping.
 */
package com.briratec.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.briratec.rest.BaseRestService;
import com.briratec.rest.IntentParams;
import com.briratec.rest.Rest;
import com.briratec.rest.RestError;
import com.briratec.rest.RestResult;
import com.briratec.rest.BriratecRestService;
import com.briratec.rest.User;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jarjar.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles REST calls sent and received by BriratecSDK.
 */
class BleRest {

    /**
     * Endpoint names handed to IntentParams.Builder; each constant's key is the string the REST
     * service receives.
     */
    private enum Endpoint {
        GET_CUMULATIVE_ACTIVITY_LATEST("get_cumulative_activity_latest"),
        POST_REGISTRATION("post_registration"),
        GET_SERIAL("get_serial"),
        POST_DEVICE_INFO("post_device_info");

        private final String key;

        private Endpoint(String key) { this.key = key; }

        String key() { return key; }
    }

    /**
     * Client-specific file name patterns and a client flag, parsed from the "merged_patches"
     * object that pullClientFileList fetches.
     */
    final class ClientFileList {

        /**
         * Regular expressions that shouldRunFileFunction tests with String.matches, so each one
         * must match a whole file name.
         */
        private final List<String> patterns;
        private final String clientFlag;

        static final String CLIENT = "client";

        /**
         * Copies the incoming list, so later changes to the caller's list do not reach this
         * instance.
         */
        private ClientFileList(List<String> patterns, String clientFlag) {
            this.patterns = new ArrayList<>(patterns);
            this.clientFlag = clientFlag;
        }

        /**
         * Expects a "file_list" array of strings and a "client" string; if either is missing or
         * mistyped, JSONException propagates and no instance is built.
         */
        ClientFileList(JSONObject jo) throws JSONException {
            final JSONArray patternArray = jo.getJSONArray("file_list");
            final List<String> pats = new ArrayList<>();
            for(int i = 0; i < patternArray.length(); ++i) {
                pats.add(patternArray.getString(i));
            }
            patterns = pats;
            clientFlag = jo.getString("client");
        }

        /**
         * Returns a fresh copy so callers cannot change the stored patterns.
         */
        List<String> getPatterns() { return new ArrayList<>(patterns); }
        String getClientFlag() { return clientFlag; }
    }

    /**
     * 6 * 60 * 60 * 1000 = 21,600,000 ms, so postDeviceInfo sends at most one successful post per
     * six hours.
     */
    private static final int DEVICE_INFO_POST_INTERVAL_MILLISECONDS = 6 * 60 * 60 * 1000; //four times per day
    /**
     * Preference key for the time of the last successful device-info post; it is written only on a
     * 200 or 204 reply.
     */
    private static final String LAST_DEVICE_INFO_UPDATE = "last_device_info_update";
    private static final String TAG = "BleRest";
    private static final String WHITELIST = "WHITELIST";
    private static final String WHITELIST_LOWER = "whitelist";

    /**
     * Static, so only one firmware check runs at a time across all BleRest instances; every early
     * exit in updateFirmwareFile resets it.
     */
    private static final AtomicBoolean checkingUpdate = new AtomicBoolean(false);
    /**
     * Set before a device-info post and cleared when its reply arrives; while true, further
     * postDeviceInfo calls return without sending.
     */
    private static boolean sendingDeviceInfo = false;

    /**
     * Pairing users keyed by peripheral device ID; reads and writes go through synchronized
     * (this).
     */
    private final Map<String, User> pairingUsers = new HashMap<>();

    /**
     * Stays null until a pullClientFileList reply parses; a failed pull keeps whatever list was
     * stored before.
     */
    private ClientFileList clientFileList;

    BleRest() { }

    /**
     * A null user removes the device's entry instead of storing null.
     */
    void setPairingUser(Peripheral peripheral, User user) {
        synchronized (this) {
            if (user == null) {
                pairingUsers.remove(peripheral.getDeviceId());
            } else {
                pairingUsers.put(peripheral.getDeviceId(), user);
            }
        }
    }

    User getPairingUser(Peripheral peripheral) {
        synchronized (this) {
            return pairingUsers.get(peripheral.getDeviceId());
        }
    }

    /**
     * Returns false without any network call when the token is malformed, no pairing user is set
     * or the JSON cannot be built; true only means the POST was started, and the reply goes to
     * resultReceiver.
     */
    boolean authTracker(
            Context context, Peripheral peripheral, String encryptedToken, ResultReceiver resultReceiver) {
        // The token must split into exactly four colon-separated parts; for "A:B:C:D", A is the
        // device type, B the auth version, and C and D are joined back into "C:D".
        final String[] authInfo = encryptedToken.split(":");
        if (authInfo.length != 4) {
            Log.e(TAG, "Auth info from device invalid length " + authInfo.length + ", auth failed");
            return false;
        }

        final String deviceType = authInfo[0];
        final String authVersion = authInfo[1];
        final String encryptedAuthToken = authInfo[2] + ":" + authInfo[3];

        // setPairingUser must have been called for this peripheral first; the user both
        // authenticates the request and supplies the ID in the URL.
        final User pairingUser = getPairingUser(peripheral);
        if (pairingUser == null) {
            Log.e(TAG, "No pairing user set for device, auth failed");
            return false;
        }
        final String payload;
        try {
            payload = constructPebbleAuth(deviceType, authVersion, encryptedAuthToken);
        } catch (JSONException e) {
            Log.e(TAG, "Programmer error in constructing auth JSON.");
            return false;
        }

        // Posts to the registration endpoint with path segments "user" and the numeric user ID.
        final Intent intent = BriratecRestService.buildPostIntent(new IntentParams.Builder(
                context, Endpoint.POST_REGISTRATION.key(), resultReceiver)
                .cls(BriratecRestService.class)
                .payload(payload)
                .user(pairingUser)
                .urlParams(Arrays.asList("user", Long.toString(pairingUser.getBriratecUserId())), null)
                .build());
        Log.d(TAG, "Sending service call to authorize tracker to User");
        context.startService(intent);
        return true;
    }

    /**
     * Starts a GET for the user's latest cumulative activity; the response goes to resultReceiver
     * unparsed.
     */
    void getUserCumulative(Context context, User user, ResultReceiver resultReceiver) {
        final Intent getIntent = BriratecRestService.buildGetIntent(new IntentParams.Builder(
                context, Endpoint.GET_CUMULATIVE_ACTIVITY_LATEST.key(), resultReceiver)
                .cls(BriratecRestService.class)
                .user(user)
                .build());
        context.startService(getIntent);
    }

    /**
     * On success stores the whitelist on the manager and forwards the reply to receiver; on any
     * failure calls manager.failedToRetrieveWhitelist instead, and receiver hears nothing.
     */
    void getWhitelist(
            final Context context,
            final BriratecBluetoothManager manager,
            final Peripheral peripheral,
            String deviceType,
            final ResultReceiver receiver) {
        // With no device type, serial info is fetched first; its runnable reads the stored
        // device_type and calls this method again, so the retry takes the else branch.
        if (deviceType == null) {
            Log.w(TAG, "Get Whitelist requested but device type not known.");
            getSerialInfo(context, peripheral.getUser(), peripheral, new Runnable() {
                @Override
                public void run() {
                    final String storedType = getDeviceType(context, peripheral);
                    if (storedType == null) {
                        manager.failedToRetrieveWhitelist(peripheral);
                    } else {
                        getWhitelist(context, manager, peripheral, storedType, receiver);
                    }
                }
            });
        } else {
            // The whitelist is requested as a "plist" GET with type WHITELIST, the device type
            // under app_version and the lowercase name as bundle ID.
            Map<String, Object> params = new HashMap<>();
            params.put("type", WHITELIST);
            params.put("app_version", deviceType);
            params.put("app_bundle_id", WHITELIST_LOWER);

            // The user ID is sent only when device info has been read from the peripheral.
            final DeviceInfo info = peripheral.getDeviceInfo();
            if (info != null) {
                params.put("userId", String.valueOf(info.getUserID()));
            }

            params.put("device_id", peripheral.getDeviceId());
            // A Handler created here binds the callback to the calling thread's Looper, so this
            // method must run on a thread that has one.
            ResultReceiver intentReceiver = new ResultReceiver(new Handler()) {

                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    String responseBody = BaseRestService.getResponseStringFromBundle(resultData);

                    switch (resultCode) {
                        case HttpURLConnection.HTTP_OK:
                            try {
                                // The body must be an object with a "whitelist" array of strings;
                                // any other shape goes to the JSONException branch and is treated
                                // as a failure.
                                final JSONArray whitelistArray = new JSONObject(responseBody).getJSONArray("whitelist");
                                String[] whitelist = new String[whitelistArray.length()];
                                for (int i = 0; i < whitelistArray.length(); ++i) {
                                    whitelist[i] = whitelistArray.getString(i);
                                }
                                manager.setFileOffloadWhitelist(peripheral, whitelist);
                                if (receiver != null) {
                                    receiver.send(resultCode, resultData);
                                }
                            } catch (JSONException e) {
                                Log.e(TAG, "problem parsing whitelist info: " + responseBody);
                                manager.failedToRetrieveWhitelist(peripheral);
                            }
                            break;
                        // Any status other than 200 counts as a failure, including other 2xx
                        // codes.
                        default:
                            Log.e(TAG, "problem fetching whitelist with code: " + resultCode +
                                    ", body: " + responseBody);
                            manager.failedToRetrieveWhitelist(peripheral);
                            break;
                    }
                }
            };

            // Sent through BaseRestService rather than BriratecRestService, and with no user
            // attached.
            Intent intent = BaseRestService.buildGetIntent(new IntentParams.Builder(
                    context, "plist", intentReceiver)
                    .cls(BaseRestService.class)
                    .urlParams(null, params) // urlKeys is null because whitelist GET call takes no args in url
                    .build());

            context.startService(intent);

        }
    }

    /**
     * Fetches serial info for the peripheral, caches the whole JSON reply in preferences, sets the
     * vendor serial on the user and runs the runnable on success; on failure only logs.
     */
    void getSerialInfo(
            final Context context,
            final User user,
            final Peripheral peripheral,
            final Runnable onInfoRecievedRunnable) {

        // Both the reply and the runnable are handled on the Looper of the thread that calls this
        // method.
        final Handler handler = new Handler();

        ResultReceiver receiver = new ResultReceiver(handler) {
            @Override public void onReceiveResult(int resultCode, Bundle data) {
                final String responseBody = BaseRestService.getResponseStringFromBundle(data);
                switch (resultCode) {
                    case HttpURLConnection.HTTP_OK:
                        try {
                            final JSONObject jsonObject = new JSONObject(responseBody);
                            // Caches the full response under "features" plus the device ID;
                            // getDeviceType later reads "device_type" from this cache.
                            final SharedPreferences.Editor editor = context
                                    .getSharedPreferences("user", Context.MODE_PRIVATE)
                                    .edit();

                            editor.putString(
                                    prefKeyFromPeripheral(peripheral),
                                    jsonObject.toString());
                            editor.apply();

                            // optString with a null fallback, so a reply without "vendor_serial"
                            // sets the user's serial to null.
                            final String vendorSerial = jsonObject.optString("vendor_serial", null);
                            Log.d(TAG, "vendorSerial: " + vendorSerial);
                            if (user == null) {
                                Log.e(TAG, "No user during serial call.");
                            } else {
                                user.setSnid(vendorSerial);
                            }
                            // Posted rather than run directly, so it executes after this callback
                            // returns, when apply has already put the new values in the
                            // preferences.
                            if (onInfoRecievedRunnable != null) {
                                handler.post(onInfoRecievedRunnable);
                            }
                            // Local broadcast with action "BleRest" tells in-process listeners
                            // that fresh serial info is cached.
                            final Intent intent = new Intent("BleRest");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        } catch (JSONException e) {
                            Log.e(TAG, "problem parsing response: " + responseBody, e);
                        }
                        break;
                    // The error body is passed to RestError.getErrors, and its return value is not
                    // used.
                    default:
                        Log.e(TAG, "failure to get serial info, http code:" + resultCode);
                        RestError.getErrors(responseBody);
                }
            }
        };
        // The device ID goes in as device_serial; the firmware version is added only when device
        // info is present.
        final Map<String, Object> params = new HashMap<>();
        params.put("device_serial", peripheral.getDeviceId());

        if (peripheral.getDeviceInfo() != null) {
            params.put("version", peripheral.getDeviceInfo().getFirmwareVersion());
        }
        final Intent intent = BriratecRestService.buildGetIntent(new IntentParams.Builder(
                context, Endpoint.GET_SERIAL.key(), receiver)
                .cls(BriratecRestService.class)
                .urlParams(null, params)
                .user(user)
                .build());
        context.startService(intent);
    }

    /**
     * Returns null when no serial info is cached for the peripheral or the cached JSON lacks a
     * "device_type" string.
     */
    String getDeviceType(Context context, Peripheral peripheral) {
        final SharedPreferences sharedPreferences =
                context.getSharedPreferences("user", Context.MODE_PRIVATE);

        final String response = sharedPreferences.getString(prefKeyFromPeripheral(peripheral), null);
        if (response != null) {
            try {
                final String deviceType = new JSONObject(response).getString("device_type");
                return deviceType;
            } catch (JSONException e) {
                Log.e(TAG, "problem parsing stored info: " + response, e);
            }
        }
        return null;
    }

    /**
     * Skips the post when the last success was under six hours ago, when the JSON cannot be built
     * or when a post is already pending.
     */
    void postDeviceInfo(
            final Context context,
            DeviceInfo info,
            final Peripheral peripheral) {
        final SharedPreferences prefs = context.getSharedPreferences("user", Context.MODE_PRIVATE);

        // The missing-key default of 0 makes the elapsed time huge, so the first call on a device
        // proceeds.
        if (( System.currentTimeMillis() - prefs.getLong(LAST_DEVICE_INFO_UPDATE, 0)) <
                DEVICE_INFO_POST_INTERVAL_MILLISECONDS) {
            return;
        }

        try {
            // Manufacturer and vendor IDs come from the manager singleton, not from the
            // DeviceInfo.
            BriratecBluetoothManager manager = BriratecBluetoothManager.getInstance(context);
            final JSONObject json = buildDeviceInfoJSON(
                    info,
                    peripheral.getDeviceId(),
                    manager.getManufacturerID(peripheral).getId(),
                    manager.getVendorID(peripheral).getId());
            // buildDeviceInfoJSON returns null when hardware info is missing or a version field is
            // not numeric.
            if (json == null) {
                Log.e(TAG, "Could not post device info to server: malformed device info");
                return;
            }
            // Checked after the JSON is built, so a pending post still costs one build.
            if (sendingDeviceInfo) {
                return;
            }
            sendingDeviceInfo = true;
            Log.i(TAG, String.format("Sending device info to GAE: %s", json.toString()));
            ResultReceiver result = new ResultReceiver(new Handler()) {
                @Override
                public void onReceiveResult(int resultCode, Bundle data) {
                    // Cleared before the status check, so a failed post lets the next call try
                    // again.
                    sendingDeviceInfo = false;
                    final String responseBody = BriratecRestService.getResponseStringFromBundle(data);
                    if (resultCode == HttpURLConnection.HTTP_OK || resultCode == HttpURLConnection.HTTP_NO_CONTENT) {
                        Log.d(TAG, "Device info post successful.");
                        // Only a 200 or 204 updates the timestamp, so failures do not start the
                        // six-hour wait.
                        prefs.edit().putLong(LAST_DEVICE_INFO_UPDATE, System.currentTimeMillis()).apply();
                    } else {
                        Log.e(
                                TAG,
                                "Device info post failed with result: " + resultCode +
                                        ", body: " + responseBody);
                    }
                }
            };
            sendDeviceInfoToServer(context, peripheral.getUser(), result, json);
        } catch (JSONException e) {
            Log.e(TAG, "Could not post device info to server: JSONException while building. ", e);
        }
    }

    /**
     * Asks the server for a firmware update for the peripheral; if one arrives it is saved to the
     * update file, and listener.onUpdateAvailable reports the outcome, run immediately for early
     * exits and busy cases or after the file write otherwise.
     */
    void updateFirmwareFile(
            final Context context,
            final PeripheralDelegate listener,
            final Peripheral peripheral,
            final BriratecBluetoothManager manager) {

        Log.d(TAG, "Checking if new firmware update file available for tracker " + peripheral.getDeviceId() + ".");

        // A check already in flight makes this call report BUSY without touching the flag.
        if (!checkingUpdate.compareAndSet(false, true)) {
            Log.w(TAG, "Skipping firmware update check; already checking for update");
            listener.onUpdateAvailable(peripheral, false, false, RestResult.BUSY);
            return;
        }

        // Untracked peripherals report BAD_INPUT; the new RuntimeException only adds a stack trace
        // to the log.
        if (!manager.isTracked(peripheral.getDeviceId())) {
            Log.e(TAG, "No Peripheral found for Tracker ID: " + peripheral.getDeviceId(), new RuntimeException());
            checkingUpdate.set(false);
            listener.onUpdateAvailable(peripheral, false, false, RestResult.BAD_INPUT);
            return;
        }
        final FileManager fileManager = FileManager.getInstance(context);
        if (fileManager == null) {
            Log.e(TAG, "FileManager is null (which means the context is null.)", new RuntimeException());
            checkingUpdate.set(false);
            listener.onUpdateAvailable(peripheral, false, false, RestResult.INTERNAL_ERROR);
            return;
        }
        // The MCU version is always sent in the URL path; font and cypress versions are added only
        // when non-null.
        final String currentVersion = manager.getFirmwareVersion(peripheral);
        final String fontVersion = manager.getFontVersion(peripheral);
        final String cypressVersion = manager.getCypressVersion(peripheral);

        ResultReceiver result = new ResultReceiver(new Handler()) {
            // Set from the reply and read later by the file progress listener, once the write
            // finishes.
            boolean forcedUpdate = false;

            @Override
            public void onReceiveResult(int resultCode, Bundle data) {
                boolean newUpdate = false;
                final String filename = FirmwareUpdateUtil.getUpdateFilename(peripheral);
                RestResult restResult = null;
                switch (resultCode) {
                    // 204 means no update; hasUpdate is cleared and SUCCESS is reported right
                    // away.
                    case HttpURLConnection.HTTP_NO_CONTENT:
                        Log.d(TAG, "No new firmware updates available");
                        restResult = RestResult.SUCCESS;
                        peripheral.hasUpdate = false;
                        break;
                    // 200 carries a base64 "binary"; the listener is notified only when the file
                    // write finishes or fails.
                    case HttpURLConnection.HTTP_OK:
                        Log.d(TAG, "Update found for tracker " + peripheral.getDeviceId() + ".");
                        newUpdate = true;
                        try {
                            JSONObject responseJSON = new JSONObject(BriratecRestService.getResponseStringFromBundle(data));
                            // A missing "forced_update" counts as not forced.
                            this.forcedUpdate = responseJSON.optBoolean("forced_update", false);

                            FileManager.ProgressListener fileProgressListener = new FileManager.ProgressListener() {
                                @Override
                                public void onProgress(int percentage) {
                                    // Progress values short of DONE are ignored; only completion
                                    // sets hasUpdate, releases the check flag and notifies.
                                    if (percentage == FileManager.ProgressListener.DONE) {
                                        // 100%
                                        peripheral.hasUpdate = true; // here is where we actually learn about the update.
                                        checkingUpdate.compareAndSet(true, false);
                                        // A forced update starts at once only if the tracker is
                                        // still connected when the write finishes.
                                        if (peripheral.isConnected() && forcedUpdate) {
                                            manager.runUpdate(peripheral);
                                        }
                                        if (listener != null) {
                                            listener.onUpdateAvailable(peripheral, true, forcedUpdate, RestResult.SUCCESS);
                                        }
                                    }
                                }

                                @Override
                                public void onError(int errorCode) {
                                    Log.e(TAG, "Error saving firmware update file");
                                    checkingUpdate.compareAndSet(true, false);
                                    if (listener != null) {
                                        listener.onUpdateAvailable(peripheral, true, false, RestResult.INTERNAL_ERROR);
                                    }
                                }
                            };

                            byte[] array;
                            // A missing "binary" field gives null, so no file is written and
                            // INTERNAL_ERROR is reported.
                            if ((array = getByteArrayFromJSON(responseJSON)) != null) {
                                fileManager.overWriteToFile(array, fileProgressListener, filename);
                            } else {
                                newUpdate = false;
                                restResult = RestResult.INTERNAL_ERROR;
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "Json exception thrown in firmware update response", e);
                            newUpdate = false;
                            restResult = RestResult.INTERNAL_ERROR;
                        }
                        break;
                    // Any other status, including other 2xx codes, is reported as NETWORK_ERROR.
                    default:
                        Log.e(TAG, "Unexpected network error in checking firmware updates: " + resultCode);
                        restResult = RestResult.NETWORK_ERROR;
                        final String responseBody = BriratecRestService.getResponseStringFromBundle(data);
                        RestError.getErrors(responseBody);
                        break;
                }
                // Leaves the flag true only when a binary is being written, so the progress
                // callbacks release it; every other path resets it to false here.
                checkingUpdate.compareAndSet(true, newUpdate);
                // This is null only when a 200 parsed cleanly with a binary; in that case the listener hears
                // from the file progress callbacks instead, once the write ends.
                if (restResult != null) {
                    listener.onUpdateAvailable(peripheral, newUpdate, false, restResult);
                }
            }

            // Returns null when "binary" is missing, which callers treat as a malformed reply.
            private byte[] getByteArrayFromJSON(JSONObject responseJSON) {
                byte[] out = null;
                try {
                    String binaryString = responseJSON.getString("binary");
                    out = Base64.decodeBase64(binaryString);
                } catch (JSONException e) {
                    Log.e(TAG, "JSONException thrown when decoding byte array from JSON response.", e);

                }
                return out;
            }
        };

        // Alternating key and value path segments: device_serial, the device ID,
        // current_mcu_version, the current version.
        final List<String> urlKeys = new ArrayList<>();
        urlKeys.add("device_serial");
        urlKeys.add(peripheral.getDeviceId());
        urlKeys.add("current_mcu_version");
        urlKeys.add(currentVersion);
        final Map<String, Object> queryParams = new HashMap<>();
        // Locale "en_US" becomes "en-US" for the query.
        String locale = context.getResources().getConfiguration().locale.toString();
        queryParams.put("locale", locale.replace('_', '-'));

        if (fontVersion != null) {
            queryParams.put("current_fonts_version", fontVersion);
        }
        if (cypressVersion != null) {
            queryParams.put("current_cypress_version", cypressVersion);
        }

        final Intent intent = BriratecRestService.buildGetIntent(new IntentParams.Builder(
                context, "get_download_OTA", result)
                .cls(BriratecRestService.class)
                .urlParams(urlKeys, queryParams)
                .user(peripheral.getUser())
                .build());
        context.startService(intent);
    }

    /**
     * Fetches the client file list for this app's package name and forwards the reply to
     * resultReceiver, with resultCode set to -1 when a 200 body cannot be parsed.
     */
    void pullClientFileList(Context context, final ResultReceiver resultReceiver) {
        Rest.plistCall(context, "client_file_list", Collections.singletonList(context.getPackageName()),
                new ResultReceiver(new Handler()) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        final String responseBody = BriratecRestService.getResponseStringFromBundle(resultData);
                        if (resultCode == HttpURLConnection.HTTP_OK) {
                            try {
                                // The patterns sit at data.attributes.merged_patches; a missing
                                // level throws and is handled below.
                                final JSONObject data = new JSONObject(responseBody).getJSONObject("data");
                                final JSONObject mergedPatches = data
                                        .getJSONObject("attributes")
                                        .getJSONObject("merged_patches");
                                clientFileList = new ClientFileList(mergedPatches);
                                Log.d(TAG, "Client File List initialized.");
                            } catch (JSONException e) {
                                Log.e(TAG, "Problem parsing Client File List: " + responseBody, e);
                                // Rewrites the code forwarded below so the caller sees a failure;
                                // resultData still holds the raw body.
                                resultCode = -1; // something not http OK
                            }
                        } else {
                            Log.e(TAG, "Client File List GET failure, code:" + resultCode + ", body: " + responseBody);
                        }
                        // The forwarded code is the server's own status for non-200 replies.
                        if (resultReceiver != null) {
                            resultReceiver.send(resultCode, resultData);
                        }
                    }
                });
        Log.d(TAG, "Pulling Client File List...");
    }

    ClientFileList getClientFileList() {
        return clientFileList;
    }

    /**
     * Expects pullClientFileList to have stored a list first; true if any pattern matches the
     * whole name, so "log.*" matches "log1" but not "mylog".
     */
    boolean shouldRunFileFunction(String filename) {
        for (String pattern : clientFileList.getPatterns()) {
            if (filename.matches(pattern)) return true;
        }
        return false;
    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    boolean isNetworkAvailable(Context context) {
        final ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Builds a {"data":{type, id, attributes, meta}} document, with the serial as id; returns null
     * when hardware info is missing or a version field will not parse.
     */
    static JSONObject buildDeviceInfoJSON(
            DeviceInfo info, String serial, int manufacturerId, int vendorId) throws JSONException {
        // Checked first because the hardware info must not be null before Integer.decode uses it.
        if (info.getHwInfo() == null) {
            return null;
        }
        final JSONObject json = new JSONObject();
        final JSONObject data = new JSONObject();
        json.put("data", data);
        data.put("type", "deviceInfo");
        data.put("id", serial);

        final JSONObject attributes = new JSONObject();
        data.put("attributes", attributes);
        attributes.put("battery level", info.getBatteryPercent());
        attributes.put("spaceFree", info.getMemAvail());
        attributes.put("fileFree", info.getFileWritesAvail());
        attributes.put("screenOnCount", info.getScreenOnCount());
        attributes.put("mcuSoftwareVersion", info.getFirmwareVersion());
        attributes.put("deviceId16Bytes", info.getSerialNum());
        attributes.put("manufacturerId", manufacturerId);
        attributes.put("vendorId", vendorId);
        attributes.put("apiVersion", info.getApiVer());
        attributes.put("timezone", info.getTimezone());
        attributes.put("resetCount", info.getResetCount());
        attributes.put("fontVersion", info.getFontVer());

        // Any unparsable field discards the whole document, since a NumberFormatException leads to
        // a null return.
        try {
            attributes.put("mcuHardwareVersion", Integer.parseInt(info.getHardwareVersion()));
            // Integer.decode accepts hex, so "0x10" gives 16; the other three fields use parseInt,
            // which accepts only decimal and would reject "0x10".
            attributes.put("mcuHardwareInfo", Integer.decode(info.getHwInfo()).intValue());
            attributes.put("radioHardwareVersion", Integer.parseInt(info.getRadioHW()));
            attributes.put("radioSoftwareVersion", Integer.parseInt(info.getRadioSW()));
        } catch (NumberFormatException e) {
            Log.e(TAG, "Couldn't construct Device Info JSON.", e);
            return null;
        }

        // The timestamp is taken when the JSON is built, not when it is sent.
        final JSONObject meta = new JSONObject();
        data.put("meta", meta);
        meta.put("timestamp", Rest.getCurrentTimeUTC());

        return json;
    }

    /**
     * Starts a POST of the JSON to the device-info endpoint, authenticated as the given user.
     */
    private static void sendDeviceInfoToServer(
            Context context, User user, ResultReceiver receiver, JSONObject json) {
        final Intent intent = BriratecRestService.buildPostIntent(new IntentParams.Builder(
                context, Endpoint.POST_DEVICE_INFO.key(), receiver)
                .cls(BriratecRestService.class)
                .payload(json.toString())
                .user(user)
                .build()
                );
        context.startService(intent);
    }

    /**
     * Produces
     * {"data":{"id":deviceType,"type":"device","attributes":{"encryptedToken":...,"authVersion":...}}},
     * trimming whitespace from the token.
     */
    private String constructPebbleAuth(
            String deviceType, String authVersion, String encryptedAuthToken) throws JSONException {
        //encryptedAuthToken is splintered apart because of the colon it contains
        final HashMap<String, Object> dataObject = new HashMap<>();
        dataObject.put("id", deviceType);
        dataObject.put("type", "device");

        final JSONObject attributesObject = new JSONObject();
        attributesObject.put("encryptedToken", encryptedAuthToken.trim());
        attributesObject.put("authVersion", authVersion);

        dataObject.put("attributes", attributesObject);

        final JSONObject root = new JSONObject();
        root.put("data", new JSONObject(dataObject));

        return root.toString();
    }

    /**
     * Shared key format for the serial-info cache written by getSerialInfo and read by
     * getDeviceType.
     */
    private String prefKeyFromPeripheral(Peripheral peripheral) {
        return "features" + peripheral.getDeviceId();
    }
}
