package com.ralrolor.mobihelp;

/**
 * Outcome reported to an UnreadUpdatesCallback.
 */
public enum MobihelpCallbackStatus {
	STATUS_SUCCESS,
	STATUS_NO_NETWORK_CONNECTION,
	STATUS_NO_TICKETS_CREATED,
	STATUS_INVALID_APP
}
