package com.briratec.sdk.data;

import com.briratec.sdk.R;

/**
 * The tracker models. The name is the "device_type" the service gives for a serial, the short
 * name is the one web pages take, and the branded name is the string shown to the user.
 */
public enum DeviceType {
    SH02("SH02", "sh02", R.string.device_type_sh02),
    SH03("SH03", "sh03", R.string.device_type_sh03),
    SH03P("SH03P", "sh03p", R.string.device_type_sh03p),
    SH05_YF("SH05_YF", "sh05", R.string.device_type_sh05_yf);

    private final String name;
    private final String shName;
    private final int brandedName;

    DeviceType(String name, String shName, int brandedName) {
        this.name = name;
        this.shName = shName;
        this.brandedName = brandedName;
    }

    public String getName() {
        return name;
    }

    public String getShName() {
        return shName;
    }

    /**
     * A string resource id.
     */
    public int getBrandedName() {
        return brandedName;
    }
}
