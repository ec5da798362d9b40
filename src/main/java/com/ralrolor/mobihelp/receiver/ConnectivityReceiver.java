/*
 * On each connectivity broadcast, checks whether a network is available and, if so, enqueues a
 * RetryRequest so queued work is tried again, with a short debounce between attempts.
 */
package com.ralrolor.mobihelp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralrolor.mobihelp.service.codec.ServiceUtils;
import com.ralrolor.mobihelp.service.request.RetryRequest;
import com.ralrolor.mobihelp.util.MobihelpUtils;

/**
 * Connectivity transition receiver to kick off the Request Queue when there is a valid data connection. 
 *
 */
public class ConnectivityReceiver extends BroadcastReceiver {
  
  private static long lastReconnectTime = 0l;

  @Override
  public void onReceive(Context context, Intent intent) {
    if(!MobihelpUtils.isNetworkAvailable(context, false)) {
      Log.d("MOBIHELP","Network state changed but no connection");
    } else {
      long now = System.currentTimeMillis();
      // The timestamp is static, so the debounce holds across receiver instances and is updated
      // only when a retry is queued: a connect broadcast 300 ms after an accepted one is dropped,
      // and one 600 ms after it is accepted.
      if((now - lastReconnectTime) > 500l) {
        lastReconnectTime = now;
        Log.d("MOBIHELP","Reconnecting to Network Retrying messages");
        ServiceUtils.enqueueRequest(context,new RetryRequest());
      }
    }
  }

}
