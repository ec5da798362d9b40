package com.briratec.sdk;

import com.briratec.sdk.data.SdkResult;

/**
 * Class used for sending client files, such as supplemental user profiles, to a device.
 */
public class ClientFileManager
{
    public interface FileFunction
    {
        // this function takes a file, processes it and returns a file. This allows callers to filter or modify
        // the files being handled
        public BriratecFile run(BriratecFile file);
    }

    /**
     * Upper bound in bytes for a supplemental profile. Anything longer is rejected, so exactly
     * 1024 bytes is still accepted.
     */
    public static final int MAX_CLIENT_PROFILE_SIZE   = 1024;       //Cap the size of client files

    private BriratecBluetoothManager ble;
    private FileFunction fileFunction;

    /**
     * Constructor which is used by the SDK to create a ClientFileManager object
     *
     * @param ble     The Bluetooth manager object
     */
    ClientFileManager(BriratecBluetoothManager ble)
    {
        this.ble = ble;
    }

    /**
     * Send the specified supplemental profile file to the indicated device.
     *
     * @param device   The device to which the profile will be sent
     * @param supplementaryProfileFile The file to be sent
     * @return SdkResult   General result of the operation
     */
    public SdkResult sendSupplementalProfile(Peripheral device, byte[] supplementaryProfileFile)
    {
        // The size check runs before any Bluetooth traffic. A null array throws
        // NullPointerException here rather than returning a result.
        if(supplementaryProfileFile.length > MAX_CLIENT_PROFILE_SIZE)
        {
            return SdkResult.TOO_LARGE;
        }

        BriratecBluetoothManager.BriratecErrorCode result;
        result = ble.setUserFile(device, "supplementaryProfile.dat", supplementaryProfileFile);
        // Every code other than BRIRATEC_OK collapses to ERROR, and the specific code is not passed
        // back to the caller.
        if(result != BriratecBluetoothManager.BriratecErrorCode.BRIRATEC_OK)
        {
            return SdkResult.ERROR;
        }

        return SdkResult.SUCCESS;
    }

    /**
     * Reads and writes both lock on this instance, so a function registered on one thread is seen
     * by readers on another. Returns null until one is registered.
     */
    FileFunction getFileFunction()
    {
        synchronized (this)
        {
            return fileFunction;
        }
    }

    /**
     * Registers a function used to process the files being handled.
     * @param fun the function to register
     */
    public void registerFileFunction(FileFunction fun)
    {
        synchronized (this)
        {
            fileFunction = fun;
        }
    }
}
