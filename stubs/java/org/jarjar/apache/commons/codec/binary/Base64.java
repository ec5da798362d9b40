// Stand-in for a repackaged copy of commons-codec's Base64: each method hands on to org.apache.commons.codec.binary.Base64.
package org.jarjar.apache.commons.codec.binary;

public class Base64 {

    public static String encodeBase64String(byte[] binaryData) {
        return org.apache.commons.codec.binary.Base64.encodeBase64String(binaryData);
    }

    public static byte[] decodeBase64(String base64String) {
        return org.apache.commons.codec.binary.Base64.decodeBase64(base64String);
    }
}
