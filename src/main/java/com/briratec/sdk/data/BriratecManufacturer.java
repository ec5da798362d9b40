package com.briratec.sdk.data;

/**
 * The maker of a tracker, as the tracker reports it by id. The id is the one trackers put in
 * their advertising data.
 */
public enum BriratecManufacturer {
    MANUFACTURER_BRIRATEC(0x5356, "briratec");

    private final int id;
    private final String manufacturerName;

    BriratecManufacturer(int id, String manufacturerName) {
        this.id = id;
        this.manufacturerName = manufacturerName;
    }

    public int getId() {
        return id;
    }

    public String getManufacturerName() {
        return manufacturerName;
    }

    /**
     * Returns null for an id no manufacturer has.
     */
    public static BriratecManufacturer fromId(int id) {
        for (BriratecManufacturer manufacturer : values()) {
            if (manufacturer.id == id) {
                return manufacturer;
            }
        }
        return null;
    }
}
