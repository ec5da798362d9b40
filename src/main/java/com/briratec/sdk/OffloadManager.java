package com.briratec.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import com.briratec.rest.BaseRestService;
import com.briratec.rest.IntentParams;
import com.briratec.rest.InternalStorageUtil;
import com.briratec.sdk.data.BriratecManufacturer;
import com.briratec.sdk.data.BriratecVendor;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Offloads device files to the service and deletes them if accepted.
 * Uses dependency injection for a Context and an instance of BriratecBluetoothManager.
 */
class OffloadManager {
    private static final String TAG = OffloadManager.class.getSimpleName();
    /**
     * The Handler binds to the looper of the thread that constructs the manager, so every result
     * callback below runs on that thread.
     */
    private final Handler mHandler = new Handler();
    private final Context mContext;
    private final BriratecBluetoothManager mBriratecBluetoothManager;
    private static OffloadManager instance = null;
    /**
     * Static so that temp filenames stay distinct across instances, including after
     * resetInstance().
     */
    private static int offloadCount = 0;

    /**
     * Dependency injection constructor for OffloadManager
     * @param context The Android Context you want to bind this to
     * @param briratecBluetoothManager A BriratecBluetoothManager you want to bind this to
     */
    private OffloadManager(Context context, BriratecBluetoothManager briratecBluetoothManager) {
        mContext = context;
        mBriratecBluetoothManager = briratecBluetoothManager;
    }

    /**
     * Get an instance of OffloadManager with the passed in context and BriratecBluetoothManager
     * @param context The Android Context you want to bind this to
     * @param briratecBluetoothManager A BriratecBluetoothManager you want to bind this to
     */
    static OffloadManager getInstance(Context context, BriratecBluetoothManager briratecBluetoothManager) {
        // A different non-null context or manager replaces the instance. A null argument keeps the
        // existing one, but on first creation a null is stored as is.
        if (instance == null
                || (context != null && instance.mContext != context)
                || (briratecBluetoothManager != null && instance.mBriratecBluetoothManager != briratecBluetoothManager)) {
            resetInstance();
            instance = new OffloadManager(context, briratecBluetoothManager);
        }
        return instance;
    }

    static void resetInstance() {
        if (instance == null) {
            return;
        }
        // Drops any result callbacks still queued for the old instance.
        instance.mHandler.removeCallbacksAndMessages(null);
        instance = null;
    }

    /**
     * Sends file(s) to the service and deletes the files if it gets a response of 200 OK.
     *
     * @param device The Peripheral associated with the files you want to send
     * @param files The array of BriratecFile(s) you want to send
     */
    void offloadFile(final Peripheral device, final BriratecFile[] files) {
        // An empty array only logs an error. A null array throws NullPointerException.
        if (files.length <= 0) {
            Log.e(TAG, "No files to offload.");
            return;
        }

        // The last file is the primary upload. The others are sent only as debug files, and only
        // after the primary succeeds.
        final BriratecFile targetFile = files[files.length - 1];

        ResultReceiver resultReceiver = new ResultReceiver(mHandler) {

            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                switch (resultCode) {
                    case 200:
                        Log.d(TAG, "Successful offload of file " + targetFile);

                        //Delete the offloaded file from the device
                        mBriratecBluetoothManager.deleteBriratecFile(device, targetFile);

                        boolean anyUniques = false;
                        // Compares neighbouring CRCs for pairs (0,1) through (n-3,n-2), so the
                        // target file is never compared. With n=2 nothing is compared, and with
                        // n=3 only files[0] and files[1] are.
                        for (int i = 1; i < files.length - 1; i++) {
                            //start counting after the first, any uniques and we'll stop counting,
                            //so we know to upload all the debugfiles
                            if (files[i].getCrc() != files[i - 1].getCrc()) {
                                anyUniques = true;
                                break;
                            }
                        }
                        // If every compared neighbour shares a CRC, no debug file is uploaded.
                        // Debug uploads never delete anything from the device.
                        if (anyUniques) {
                            for (final BriratecFile file : files) {
                                if (file != targetFile) {
                                    //created a result receiver to provide debug visiblity
                                    ResultReceiver debugReceiver = new ResultReceiver(mHandler) {
                                        @Override
                                        protected void onReceiveResult(int resultCode, Bundle resultData) {
                                            if (resultCode == 200) {
                                                Log.d(TAG, "Successful offload of debug file " + file);
                                            } else {
                                                Log.w(TAG, "Failed to offload debug file attempt" + file + ", status code: " + resultCode + ", body: " + resultData.get("string"));
                                            }
                                        }
                                    };
                                    //Don't upload the 'good' file twice
                                    sendFileToService(device, new BriratecFile[]{file}, debugReceiver);
                                }
                            }
                        }
                        break;
                    // Only a non-200 for the target file reports failure to the Bluetooth manager.
                    // Debug upload failures are only logged.
                    default:
                        Log.e(TAG, "Can't sync, error posting file with status code " + resultCode + " and body:" + resultData.getString("string"));
                        mBriratecBluetoothManager.offloadFileFailed(device);
                        break;
                }
            }
        };

        sendFileToService(device, new BriratecFile[]{targetFile}, resultReceiver);
    }

    private void sendFileToService(Peripheral device, BriratecFile[] files, final ResultReceiver receiver) {
        try {
            JSONObject offloadJson = makeOuterOffloadJson(device, files);
            // Each upload gets its own temp file, so concurrent posts cannot overwrite each
            // other's payload.
            final String filename = "FileOffloader" + offloadCount++;
            final File file = new File(mContext.getFilesDir(), filename);

            // The temp file is removed once the service answers, whatever the status, and only
            // then is the caller's receiver notified.
            ResultReceiver offloadCompleteReciever = new ResultReceiver(mHandler) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    file.delete();
                    receiver.send(resultCode, resultData);
                }
            };
            // Clears any leftover file with this name before the payload is stored.
            file.delete();
            InternalStorageUtil.storeStringToFile(mContext, filename, offloadJson.toString());
            Intent offloadFileIntent = BaseRestService.buildPostIntent(new IntentParams.Builder(mContext, "post_generic_file",
                    offloadCompleteReciever).cls(BaseRestService.class).build());
            // Only the filename travels in the intent. The JSON itself sits in the stored file.
            offloadFileIntent.putExtra("filename", filename);

            mContext.startService(offloadFileIntent);
        } catch (JSONException e) {
            Log.e(TAG, "problem offloading", e);
        }
    }

    /**
     * Device and app metadata appear once. "extras" comes from the last file in the array, and
     * every file goes into "files".
     */
    JSONObject makeOuterOffloadJson(Peripheral device, BriratecFile[] files) throws JSONException {
        // Stays "unknown" when the package info cannot be found.
        String version = "unknown";
        try {
            version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "no package name found", e);
        }

        final DeviceInfo deviceInfo = device.getDeviceInfo();
        JSONObject json = new JSONObject();
        // Written as the unsigned value returned by getUserID().
        json.put("user_id", deviceInfo == null ? "unknown" : deviceInfo.getUserID());
        json.put("device_id", device.getDeviceId());

        json.put("app_version", version);
        json.put("app_id", mContext.getPackageName());

        final String firmwareVersion = deviceInfo == null ? "unknown" : deviceInfo.getFirmwareVersion();
        json.put("firmware_version", firmwareVersion);

        BriratecVendor vendor = mBriratecBluetoothManager.getVendorID(device);
        String vendorId = vendor == null ? "unknown" : vendor.getVendorName();
        json.put("vendor_id", vendorId);

        BriratecManufacturer manufacturer = mBriratecBluetoothManager.getManufacturerID(device);
        String manufacturerId = manufacturer == null ? "unknown" : manufacturer.getManufacturerName();
        json.put("manufacturer_id", manufacturerId);

        json.put("extras", new JSONObject(files[files.length - 1].getExtras()));

        JSONArray filesArray = new JSONArray();
        for (BriratecFile file : files) {
            filesArray.put(file.toJson());
        }
        json.put("files", filesArray);

        return json;
    }
}
