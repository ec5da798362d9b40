/*
 * Listens for local broadcasts only while the screen is resumed. Subclasses return their action
 * names from getReceiverActions and handle events in onBroadcastReceived. onResume registers one
 * receiver for all the actions, and onPause unregisters it, but only when the list is not empty.
 * Both checks call getReceiverActions, so it must give the same actions each time.
 */
package com.ralrolor.mobihelp.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

public abstract class EventfulActionBarActivity extends BaseActionBarActivity {

	private LocalBroadcastManager broadcastManager;
	
	private LocalBroadcastManager getBroadcastManager() {
		if (broadcastManager == null)
			broadcastManager = LocalBroadcastManager
					.getInstance(getApplicationContext());
		return broadcastManager;
	}
	
	protected BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			onBroadcastReceived(context, intent);
		}
	};

	protected void onBroadcastReceived(Context context, Intent intent) {

	}

	protected String[] getReceiverActions() {
		return new String[] {};
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (getReceiverActions().length > 0)
			getBroadcastManager().unregisterReceiver(broadcastReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter intentFilter = new IntentFilter();
		for (String action : getReceiverActions()) {
			intentFilter.addAction(action);
		}
		if (getReceiverActions().length > 0)
			getBroadcastManager().registerReceiver(broadcastReceiver,
					intentFilter);
	}

}
