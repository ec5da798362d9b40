package com.briratec.sdk.data;

/**
 * The operation a peripheral is busy with and how far along it is, in percent.
 */
public class BriratecOperationStatus {

    /**
     * The native SDK and the service messages pass the type as its ordinal, so the order here is
     * the order of those numbers.
     */
    public enum BriratecOperationType {
        BRIRATEC_OPERATION_IDLE,
        BRIRATEC_OPERATION_AUTH,
        BRIRATEC_OPERATION_SYNC,
        BRIRATEC_OPERATION_UPDATE,
        BRIRATEC_OPERATION_UNKNOWN
    }

    private final BriratecOperationType type;
    private final int progress;

    public BriratecOperationStatus(BriratecOperationType type, int progress) {
        this.type = type;
        this.progress = progress;
    }

    /**
     * Builds the status from a type ordinal. A number outside the enum gives
     * BRIRATEC_OPERATION_UNKNOWN.
     */
    public BriratecOperationStatus(int typeOrdinal, int progress) {
        this(typeOrdinal >= 0 && typeOrdinal < BriratecOperationType.values().length
                        ? BriratecOperationType.values()[typeOrdinal]
                        : BriratecOperationType.BRIRATEC_OPERATION_UNKNOWN,
                progress);
    }

    public BriratecOperationType type() {
        return type;
    }

    public int progress() {
        return progress;
    }

    @Override
    public String toString() {
        return type + " " + progress + "%";
    }
}
