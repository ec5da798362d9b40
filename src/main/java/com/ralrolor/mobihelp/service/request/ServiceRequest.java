package com.ralrolor.mobihelp.service.request;

/**
 * A request MobihelpService runs through the handler BaseRequestHandler.createHandler picks for it.
 */
public interface ServiceRequest extends ObjectRequest {
}
