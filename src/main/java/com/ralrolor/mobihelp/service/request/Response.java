package com.ralrolor.mobihelp.service.request;

/**
 * A result the service broadcasts back to the screens.
 */
public interface Response extends ObjectRequest {
}
