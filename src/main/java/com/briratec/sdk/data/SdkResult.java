package com.briratec.sdk.data;

/**
 * General result of an SDK call.
 */
public enum SdkResult {
    SUCCESS,
    ERROR,
    TOO_LARGE
}
