/*
 * Forwards each message to a listener that is held only through a weak reference, so a queued
 * message does not keep the listener reachable; once the listener has been collected, messages are
 * silently dropped.
 */
package com.briratec.app.android.handler;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class SafeHandler extends Handler {
	
	private final WeakReference<SafeHandlerListener> safeHandlerListenerWeakReference;
	
	public SafeHandler(SafeHandlerListener safeHandlerListener) {
		safeHandlerListenerWeakReference = new WeakReference<>(safeHandlerListener);
	}
	
    @Override
    public final void handleMessage(Message msg) {
    	SafeHandlerListener safeHandleListener = safeHandlerListenerWeakReference.get();
    	if (safeHandleListener != null)
    		safeHandleListener.handleMessage(msg);
    }
}
