package com.briratec.sdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

class AdvertisingManager {
    public final static String LEGACY_PATTERN = "^[ghGH][0-9A-Fa-f]{19}$";
    /**
     * Matches any name ending in four hex characters, because Pattern.matches needs the whole name
     * to match.
     */
    public final static String SH09_PATTERN = ".*[a-fA-F0-9]{4}";
    private final static int CHR1_ID_LENGTH = 16;
    private final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    private final List<String> patterns = new ArrayList<>();

    public AdvertisingManager() {
        patterns.add(LEGACY_PATTERN);
        patterns.add(SH09_PATTERN);
    }

    public void setAdvertisingPatterns(String[] patterns) {
        // Locks the list so a replacement cannot interleave with verifyBriratecPeripheral. An empty
        // array makes every name fail to match.
        synchronized (this) {
            this.patterns.clear();
            this.patterns.addAll(Arrays.asList(patterns));
        }
    }

    /**
     * Verify that given name matches any of the known patterns of Briratec devices
     *
     * @param name name to verify
     * @return true if matching, false otherwise
     */
    public boolean verifyBriratecPeripheral(String name) {
        synchronized (this) {
            for (String pattern : patterns) {
                if (Pattern.matches(pattern, name)) {
                    return true;
                }
            }
            return false;
        }
    }

    public static boolean isLegacyTracker(String advertisingName) {
        return advertisingName.matches(LEGACY_PATTERN);
    }

    /**
     * Verify that given name corresponds to provided device
     *
     * @param advertisingName advertised name
     * @param fullName        full name of the device
     * @return true if both names refer to the same device
     */
    public boolean matchPeripheralNames(String advertisingName, String fullName) {
        // Legacy names are 20 characters, g or h followed by 19 hex digits. They must equal the
        // full name ignoring case.
        if (isLegacyTracker(advertisingName)) {
            return fullName.equalsIgnoreCase(advertisingName);
        }
        // Needs a full name of at least 7 characters. "S1234567" gives "12" + "56" = "1256", which
        // matches an advertised name ending in "1256".
        String peripheralIdentifier = fullName.substring(1, 3) + fullName.substring(5, 7);
        String advertisingCode = getAdvertisingCode(advertisingName);
        return peripheralIdentifier.equalsIgnoreCase(advertisingCode);
    }

    private String getAdvertisingCode(String advertisingName) {
        // Needs an advertised name of at least 4 characters.
        return advertisingName.substring(advertisingName.length() - 4, advertisingName.length());
    }


    public String[] getCurrentTemplates() {
        synchronized (this) {
            String[] dest = patterns.toArray(new String[0]);
            return Arrays.copyOf(dest, patterns.size());
        }
    }

    public String getReadableId(byte[] CHR1_ID) {

        // assuming that the bytes are formatted in a way, where
        // byte[0] is ascii char and byte[1-12] contain characters as Hex Strings
        if (CHR1_ID.length != CHR1_ID_LENGTH) {
            return null;
        }

        // Bytes 13 to 15 are ignored. The result is 1 character plus 24 hex digits, 25 in all.
        byte[] hexIdentifier = Arrays.copyOfRange(CHR1_ID, 1, 13);
        String identifierString = bytesToHex(hexIdentifier);
        return (char) CHR1_ID[0] + identifierString;
    }

    /**
     * Converts bytes to an uppercase hex string.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChar = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // The mask stops sign extension, so a byte of 0xFF gives index 15 and not a negative
            // one. {0x0A, 0xFF} gives "0AFF".
            int v = bytes[j] & 0xFF;
            hexChar[j * 2] = hexArray[v >>> 4];
            hexChar[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChar);
    }
}
