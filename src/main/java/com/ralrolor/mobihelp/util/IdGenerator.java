package com.ralrolor.mobihelp.util;

import java.util.UUID;

/**
 * Helps to generate uuid using mac address
 * It uses the system time also to create unique uuid in time.
 *
 */
public class IdGenerator {   

    protected final static long readLong(byte[] b, int offset)
    {
        long i1 = (((long)readInt(b, offset)) << 32);
        // Shifting up and then back with >>> drops the sign extension, so only the low 32 bits are
        // ORed in.
        long i2 = (((long)readInt(b, offset+4)) << 32) >>> 32;
        return (i1 | i2);
    }

    public static UUID createUuid(String deviceMacAddr)
    {
        // At least 16 bytes are needed, since bytes 8 to 15 are read; bytes 8 and 9 are
        // overwritten with the low 16 bits of the time.
        byte[] deviceBytes = deviceMacAddr.getBytes();
        //get time stamp
        long timeMillis = System.currentTimeMillis();
        deviceBytes[8] = (byte) (timeMillis >> 8);
        deviceBytes[9] = (byte) timeMillis;
        //get MAC 8 bytes in long
        long macAsLong = readLong(deviceBytes,8);
        long lsb = applyVariant(macAsLong);
        timeMillis = System.currentTimeMillis();
        int time_low = (int) (timeMillis >>> 32);
        int time_hi_and_version = (int) timeMillis;
        int ver = 1;
        long l1 = ((long) time_hi_and_version) << 32;
        // This swaps the 16-bit halves of time_low, then places ver in bits 12 to 15.
        long l2 = ((long) ((((time_low << 16) | (time_low >>> 16)) & ~0xF000) | (ver << 12))) << 32;
        l2 = l2 >>> 32;
        long msb = l1 | l2;
        return new UUID(msb, lsb);
    }
    
    /**
     * The same id always gives the same UUID: its first 16 bytes, with the variant applied to the
     * low half. A shorter (or null) id throws.
     */
    public static UUID toUuid(String deviceId)
    {
        byte[] idBytes = deviceId.getBytes();
        return new UUID(readLong(idBytes, 0), applyVariant(readLong(idBytes, 8)));
    }

    private final static int readInt(byte[] b, int offset)
    {
        // Big-endian read; the sign bits of the first byte are shifted out of the int.
        int i1 = (((((int)b[offset]) << 8) | (((int)b[offset+1]) & 0xff)) << 16);
        int i2 = ((((int)b[offset+2]) & 0xff) << 8) | (((int)b[offset+3]) & 0xff);
        return i1 | i2;
    }

    /**
     * Method that applies the variant indicator: clears the two top bits
     * and sets the highest one.
     */
    public static long applyVariant(long l)
    {
        int shiftCount = 2;
        // For example, 0xFFFFFFFFFFFFFFFF becomes 0xBFFFFFFFFFFFFFFF.
        long unsignedShiftLong = (l << shiftCount) >>> shiftCount;
        return unsignedShiftLong | 0x8000000000000000L;
    }

} // class
