package com.ralrolor.mobihelp.service.request;

import com.ralrolor.mobihelp.core.serialization.JsonType;

/**
 * Drops the device's api key and registers the device again.
 */
@JsonType(name = "ResetRequest")
public class ResetRequest implements ServiceRequest {
}
