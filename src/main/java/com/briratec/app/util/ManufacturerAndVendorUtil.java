/*
 * Maps an SDK vendor value to the vendor id string used by the backend.
 */
package com.briratec.app.util;

import com.briratec.sdk.data.BriratecVendor;

public class ManufacturerAndVendorUtil {
    /**
     * Null and every vendor except Walgreens map to "briratec".
     */
    public static String getVendorId(BriratecVendor vendor) {
        if (vendor == null) {
            return "briratec";
        }

        // Only VENDOR_WALGREENS gets an id of its own.
        switch(vendor) {
            case VENDOR_WALGREENS:
                return "walgreens";
            default:
                return "briratec";
        }
    }
}
