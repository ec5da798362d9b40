package com.briratec.sdk;

/**
 * The set of parameters that configure the peripheral pairing search algorithm and lead to a
 * {@code Peripheral} being found for pairing. The primary properties
 * required for these parameters are threshold, delta, and sustain times.
 *
 * <p>{@code threshold} is the minimum required RSSI that a device must have in order to be
 * considered as a possible device.</p>
 *
 * <p>{@code delta} is the minimum required RSSI difference between a possible device and the
 * next best possible device required for it to be considered for pairing. Essentially,
 * the device must be a certain factor closer than any other detected devices anywhere around the
 * detecting phone.</p>
 *
 * <p>{@code sustainMs} is the amount of time, in milliseconds, that the possible device must
 * sustain both the {@code threshold} and {@code delta} parameters before it is returned as the
 * device to pair.</p>
 *
 * <p>{@code sampleIntervalMs} is the frequency at which the RSSIs are compared to {@code threshold}
 * and {@code delta}.</p>
 *
 */
public class PairingSearchParams {

    /**
     * The default threshold for peripheral search
     */
    public static final int DEFAULT_THRESHOLD = -70;
    /**
     * The default delta
     */
    public static final int DEFAULT_DELTA = 10;
    /**
     * The default time peripheral must sustain for
     */
    public static final int DEFAULT_SUSTAIN = 3000;
    /**
     * The default sample interval
     */
    private static final int DEFAULT_SAMPLE_INTERVAL = 1000;

    /**
     * Threshold is compared with a strict greater-than, so a peripheral at exactly this RSSI never
     * qualifies.
     */
    private final int threshold;
    private final int delta;
    private final int sustainMs;
    /**
     * This value is kept for whoever calls addSample on a schedule. The algorithm itself never
     * reads it.
     */
    private final int sampleIntervalMs;

    /**
     * Instantiate {@code PairingSearchParams} for the {@link PairingSearchAlgorithm}
     *
     * @param threshold the RSSI threshold that must be met before the possible device is actually
     *                  considered for pairing
     * @param delta     required RSSI difference between the detected device and another
     *                  detected device for it to be considered for pairing
     * @param sustainMs the amount of time that the threshold and delta must be satisfied
     *                  by the same possible target device for it to be considered for pairing
     */
    public PairingSearchParams(int threshold, int delta, int sustainMs) {
        // The sample interval defaults to 1000 ms.
        this(threshold, delta, sustainMs, DEFAULT_SAMPLE_INTERVAL);
    }

    /**
     * Instantiate PairingSearchParams for the {@link PairingSearchAlgorithm}
     *
     * @param threshold        the RSSI threshold that must be met before the possible device is
     *                         actually considered for pairing
     * @param delta            required RSSI difference between the detected device and another
     *                         detected device for it to be considered for pairing
     * @param sustainMs        the amount of time that the threshold and delta must be satisfied
     *                         by the same possible target device for it to be considered for
     *                         pairing
     * @param sampleIntervalMs the interval at which PairingSearchAlgorithm looks at the RSSIs of
     *                         detected devices to come up with it's list of candidates for
     *                         pairing
     */
    public PairingSearchParams(int threshold, int delta, int sustainMs, int sampleIntervalMs) {
        // Values are stored without any checks. PairingSearchAlgorithm reads only threshold, delta
        // and sustainMs. A delta of zero or less always passes, and a sustainMs of zero or less
        // returns on the first qualifying sample.
        this.threshold = threshold;
        this.delta = delta;
        this.sustainMs = sustainMs;
        this.sampleIntervalMs = sampleIntervalMs;
    }

    /**
     * The delta
     */
    public int delta() {
        return delta;
    }

    /**
     * How long to sustain satisfying threshold and delta before performing pairing
     */
    public int sustainMs() {
        return sustainMs;
    }

    /**
     * The minimum RSSI that the peripheral must register for pairing
     */
    public int threshold() {
        return threshold;
    }

    /**
     * The interval at which rssi is sampled to advance the {@link PairingSearchAlgorithm}
     */
    public int getSampleIntervalMs() {
        return sampleIntervalMs;
    }
}
