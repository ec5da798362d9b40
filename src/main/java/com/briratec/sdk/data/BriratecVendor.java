package com.briratec.sdk.data;

/**
 * The vendor a tracker was made for, as the tracker reports it by id.
 */
public enum BriratecVendor {
    VENDOR_BRIRATEC(0, "briratec"),
    VENDOR_WALGREENS(1, "walgreens");

    private final int id;
    private final String vendorName;

    BriratecVendor(int id, String vendorName) {
        this.id = id;
        this.vendorName = vendorName;
    }

    public int getId() {
        return id;
    }

    public String getVendorName() {
        return vendorName;
    }

    /**
     * Returns null for an id no vendor has.
     */
    public static BriratecVendor fromId(int id) {
        for (BriratecVendor vendor : values()) {
            if (vendor.id == id) {
                return vendor;
            }
        }
        return null;
    }
}
