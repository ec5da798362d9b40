/*
 * Bridges SDK classes and the native peripheral layer. Outgoing calls resolve a Peripheral to its
 * tracking number through the current BriratecBluetoothManager's PeripheralMap, then pass that
 * number to PeripheralManagerWrapper. Incoming test and error callbacks arrive keyed by tracking
 * number and are mapped back to a Peripheral before reaching the registered
 * InternalPeripheralDelegate. A single shared instance is created lazily. setListener has to be
 * called before any callback arrives, because each forwarding method dereferences the listener
 * directly.
 */
package com.briratec.sdk;

import android.content.Context;
import android.util.Log;

import com.briratec.sdk.data.BriratecManufacturer;
import com.briratec.sdk.data.BriratecVendor;

import java.io.UnsupportedEncodingException;

/**
 * An internal class used for communication between classes within the SDK.
 */
public class InternalBle {

    /**
     * Receives file-test progress, results and SDK errors with the device already resolved from
     * its tracking number.
     */
    public interface InternalPeripheralDelegate {
        void testUpdateDuration(final Peripheral device, final double duration);
        void testUpdateElapsed(final Peripheral device, final double elapsed);
        void testUpdateProgress(Peripheral device, int gpsPercent, int battPercent, int memPercent, int filePercent, int chargePercent);
        void testUpdateStatus(final Peripheral device, final String status);
        void testUpdatePass(final Peripheral device, final int passCount);
        void testUpdateFail(final Peripheral device, final int failCount);
        void testEnded(final Peripheral device);
        void sdkError(final BriratecBluetoothManager.BriratecErrorCode code, final String glommedParam);
    }

    private static final String TAG = InternalBle.class.getSimpleName();

    private static InternalBle instance;

    private Context context;

    private InternalPeripheralDelegate listener;

    private InternalBle(Context context)
    {
        this.context = context;
    }

    /**
     * Only the first call's context is stored. Later calls return the existing instance and ignore
     * their argument, so all manager lookups use that first context.
     */
    public static InternalBle getInstance(Context context)
    {
        if(instance == null){
            instance = new InternalBle(context);
        }
        return instance;
    }

    public void setListener(InternalPeripheralDelegate listener)
    {
        this.listener = listener;
    }

    /**
     * Looks up the tracking number by the device's address and hands it, along with the user ID
     * and profile, to the native wrapper. It does not call isTracked first.
     */
    public void setUserProfile(Peripheral device, long userID, BriratecUserProfile userProfile)
    {
        PeripheralManagerWrapper.updateUser(BriratecBluetoothManager.getInstance(context).getPeripheralMap().getTrackingNum(device.getAddress()), userID, userProfile);
    }

    public boolean sendFile(Peripheral device, String filename, String data) throws UnsupportedEncodingException
    {
        Log.d(TAG, device + " sending file \"" + filename + "\".");
        PeripheralMap peripheralMap = BriratecBluetoothManager.getInstance(context).getPeripheralMap();
        // An untracked device yields false without anything being sent.
        if(!peripheralMap.isTracked(device)){
            return false;
        }else {
            int trackingNum = peripheralMap.getTrackingNum(device.getAddress());
            // Length is the UTF-8 byte count, not the character count. For example, "é" is one
            // character but two bytes. getBytes can throw UnsupportedEncodingException, which
            // propagates to the caller.
            int length = data.getBytes("UTF-8").length;
            return PeripheralManagerWrapper.sendFile(filename, data, length, trackingNum);
        }
    }

    public BriratecManufacturer getManufacturerID(Peripheral device)
    {
        // Delegates to the manager obtained from the stored context.
        return BriratecBluetoothManager.getInstance(context).getManufacturerID(device);
    }

    public void crash()
    {
        // Passes straight to the native wrapper, with no device involved.
        PeripheralManagerWrapper.crash();
    }

    public BriratecVendor getVendorID(Peripheral device)
    {
        return BriratecBluetoothManager.getInstance(context).getVendorID(device);
    }

    //Forward test callbacks to the listener, resolving the tracking number to its peripheral
    void testUpdateDuration(final int trackingNum, final double duration)
    {
        listener.testUpdateDuration(getMap().getPeripheral(trackingNum), duration);
    }

    void testUpdateElapsed(final int trackingNum, final double elapsed)
    {
        listener.testUpdateElapsed(getMap().getPeripheral(trackingNum), elapsed);
    }

    void testUpdateProgress(final int trackingNum, final int gpsPercent, final int battPercent, final int memPercent, final int filePercent, final int chargePercent)
    {
        listener.testUpdateProgress(getMap().getPeripheral(trackingNum), gpsPercent, battPercent, memPercent, filePercent, chargePercent);
    }

    void testUpdateStatus(final int trackingNum, final String status)
    {
        listener.testUpdateStatus(getMap().getPeripheral(trackingNum), status);
    }

    void testUpdatePass(final int trackingNum, final int passCount)
    {
        listener.testUpdatePass(getMap().getPeripheral(trackingNum), passCount);
    }

    void testUpdateFail(final int trackingNum, final int failCount)
    {
        listener.testUpdateFail(getMap().getPeripheral(trackingNum), failCount);
    }

    void testEnded(final int trackingNum)
    {
        listener.testEnded(getMap().getPeripheral(trackingNum));
    }

    /**
     * code is used as an index into BriratecErrorCode.values(). A value outside 0 to
     * values().length-1 throws ArrayIndexOutOfBoundsException.
     */
    void sdkError(final int code, final String glommedParam)
    {
        listener.sdkError(BriratecBluetoothManager.BriratecErrorCode.values()[code], glommedParam);
    }

    /**
     * Resolves the tracking number by address without an isTracked check, then returns the native
     * wrapper's boolean result for starting the file tests.
     */
    public boolean startFileTestsWithParameters(Peripheral peripheral, final int numFiles, final int minWriteKB, final int maxWriteKB, final int minReadKB, final boolean rand, final int maxByteErrors){
        //get tracking number from peripheral
        int trackingNum = getMap().getTrackingNum(peripheral.getAddress());
        //call native startFileTests
        return PeripheralManagerWrapper.startFileTestsWithParameters(trackingNum, numFiles, minWriteKB, maxWriteKB, minReadKB, rand, maxByteErrors);
    }

    public void flushMessageLogs(Peripheral peripheral){
        // Delegates to BriratecBluetoothManager.reset for this peripheral.
        BriratecBluetoothManager.getInstance(context).reset(peripheral);
    }
    /**
     * Looked up on each call rather than cached, so it follows the current BriratecBluetoothManager
     * instance.
     */
    private PeripheralMap getMap()
    {
        return BriratecBluetoothManager.getInstance(context).getPeripheralMap();
    }
}
