// Stand-in for a repackaged copy of commons-codec's Hex: each method hands on to org.apache.commons.codec.binary.Hex.
package org.jarjar.apache.commons.codec.binary;

public class Hex {

    public static String encodeHexString(byte[] data) {
        return org.apache.commons.codec.binary.Hex.encodeHexString(data);
    }
}
