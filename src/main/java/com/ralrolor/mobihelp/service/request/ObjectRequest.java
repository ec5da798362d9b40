package com.ralrolor.mobihelp.service.request;

/**
 * An object that travels as JSON through JsonMapper: in an intent extra, a broadcast or the retry
 * store. Implementations carry a JsonType annotation and are listed in ClassRegistry.
 */
public interface ObjectRequest {
}
