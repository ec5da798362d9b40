package com.briratec.sdk.data;

/**
 * When the tracker records heart rate. The service stores the mode by its service name.
 */
public enum HeartRateMode {
    CONTINUOUS("continuous"),
    EPISODIC("episodic"),
    OFF("off");

    private final String serviceName;

    HeartRateMode(String serviceName) {
        this.serviceName = serviceName;
    }

    public String serviceName() {
        return serviceName;
    }

    /**
     * Matching ignores case. A null or unknown name gives the default mode.
     */
    public static HeartRateMode fromServiceName(String name) {
        for (HeartRateMode mode : values()) {
            if (mode.serviceName.equalsIgnoreCase(name)) {
                return mode;
            }
        }
        return getDefault();
    }

    /**
     * The mode of a profile that never had one set: heart rate is taken now and then, not all the
     * time.
     */
    public static HeartRateMode getDefault() {
        return EPISODIC;
    }
}
