package com.ralrolor.mobihelp.service.request;

import com.ralrolor.mobihelp.core.serialization.JsonType;

/**
 * Replays the requests kept in RetryMessageStore.
 */
@JsonType(name = "RetryRequest")
public class RetryRequest implements ServiceRequest {
}
