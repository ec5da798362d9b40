/*
 * Parses BLE manufacturer data into an ID string built from the first two bytes and a flag taken
 * from bit 0 of the third byte. Data whose first two bytes do not match the expected pair is
 * marked as already processing.
 */
package com.briratec.sdk;

import android.util.Log;

class ManufacturerInfo {
    private static final int BRIRATEC_ID_MSF = 0x53;
    private static final int BRIRATEC_ID_LSF = 0x56;

    private static final String TAG = ManufacturerInfo.class.getSimpleName();
    private final String id;
    private final boolean isAlreadyProcessing;

    public ManufacturerInfo(byte[] manufacturerData) {
        // At least three bytes are required, because byte 2 is read below.
        if (manufacturerData.length < 3) {
            throw new IllegalArgumentException("Not enough bytes for Manufacturer info, received " + manufacturerData.length);
        }
        // Byte 1 is printed before byte 0, with no zero padding. For example, bytes 0x34,0x12 give
        // "0x1234", while 0x05,0x01 give "0x15". Bytes are signed, so values above 0x7F print as
        // ffffffxx.
        id = "0x" + Integer.toHexString(manufacturerData[1]) + Integer.toHexString(manufacturerData[0]);

        if (manufacturerData[0] != BRIRATEC_ID_LSF || manufacturerData[1] != BRIRATEC_ID_MSF) {
            Log.v(TAG, "Non-Acme or invalid manufacturer data received with ID " + Integer.toHexString(manufacturerData[0]) + " " + Integer.toHexString(manufacturerData[1]));
            isAlreadyProcessing = true;
        } else {
            // Only bit 0 counts: a third byte of 0x03 means processing, while 0x02 does not.
            isAlreadyProcessing = (manufacturerData[2] & 0x01) == 0x01;
        }
    }

    public String getId() {
        return id;
    }

    public boolean isAlreadyProcessing() {
        return isAlreadyProcessing;
    }

    @Override
    public String toString() {
        return id + ": " + isAlreadyProcessing;
    }
}
