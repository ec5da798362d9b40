package com.ralrolor.mobihelp.service.request;

import com.ralrolor.mobihelp.core.serialization.JsonType;

/**
 * Periodic sync: refreshes the app config and, once tickets exist, the tickets.
 */
@JsonType(name = "SyncRequest")
public class SyncRequest implements ServiceRequest {
}
