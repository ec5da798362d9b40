package com.briratec.sdk.data;

/**
 * The outcome of a sync with a tracker.
 */
public enum SyncResult {
    SUCCESS,
    /**
     * The tracker refused the sync or the link dropped before it finished.
     */
    FAILED,
    /**
     * A file read from the tracker could not be posted; it stays on the tracker for the next sync.
     */
    OFFLOAD_FAILED
}
