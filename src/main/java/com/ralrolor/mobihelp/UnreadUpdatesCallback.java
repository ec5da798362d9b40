package com.ralrolor.mobihelp;

/**
 * Receives the result of MobihelpService.fetchUnreadUpdates on the main thread.
 */
public interface UnreadUpdatesCallback {

	void onResult(MobihelpCallbackStatus status, int unreadCount);
}
