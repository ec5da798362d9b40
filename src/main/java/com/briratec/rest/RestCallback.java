/*
 * Callback that receives a RestResult together with extras keyed by Extra.
 */
package com.briratec.rest;

import java.util.Map;

public interface RestCallback {
    void onResult(RestResult result, Map<Extra, Object> extras);

    enum Extra {
        REST_ERRORS,
        ORIGINAL_INTENT;
    }
}
