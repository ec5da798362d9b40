package com.briratec.app.android.handler;

import android.os.Message;

/**
 * Receives the messages of a {@link SafeHandler} while it is still reachable.
 */
public interface SafeHandlerListener {

	public void handleMessage(Message msg);
}
