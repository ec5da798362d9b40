/*
 * Packages an unread-updates callback with its status and count into a Runnable, so whatever runs
 * it later delivers the result through callback.onResult.
 */
package com.ralrolor.mobihelp.service;

import com.ralrolor.mobihelp.MobihelpCallbackStatus;
import com.ralrolor.mobihelp.UnreadUpdatesCallback;

final class CallbackRunnable implements Runnable {
  final UnreadUpdatesCallback callback;
  final MobihelpCallbackStatus status;
  final int unreadCount;

  CallbackRunnable(UnreadUpdatesCallback callback, MobihelpCallbackStatus status, int unreadCount) {
    this.callback = callback;
    this.status = status;
    this.unreadCount = unreadCount;
  }

  @Override
  public void run() {
    callback.onResult(status, unreadCount);
  }
}
