/*
 * Broadcasts are dropped until setPeripheralName has supplied a name. After that, each broadcast
 * looks up the peripheral by that name through the shared Bluetooth manager and, only if it is
 * connected, reads a Message array from the bundle extra. Each message's trigger and expiry times
 * are turned into device date-times before it is added as a general notification or as a yes/no
 * survey.
 */
package com.briratec.app.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.briratec.app.model.Message;
import com.briratec.app.util.DateUtil;
import com.briratec.sdk.Peripheral;
import com.briratec.sdk.BriratecBluetoothManager;
import com.briratec.sdk.BriratecDateTime;

/**
 * Receives notification messages and sends them along to the connected peripheral.
 */
public class NotificationReceiver extends BroadcastReceiver {

	private final BriratecBluetoothManager briratecBluetoothManager;
	public static final String BUNDLE_EXTRA = "bundle_extra";

	/**
	 * Null until setPeripheralName is called; it can be changed later to send later broadcasts to
	 * another peripheral.
	 */
	private String peripheralName;

	public NotificationReceiver(BriratecBluetoothManager briratecBluetoothManager) {
		this.briratecBluetoothManager = briratecBluetoothManager;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if(peripheralName == null) {
			return;
		}
		Peripheral briratec = briratecBluetoothManager.getPeripheralInstance(peripheralName, null);

		// When the peripheral is not connected the messages are discarded, not kept for later.
		if (briratec.isConnected()) {
			Bundle bundle = intent.getBundleExtra(BUNDLE_EXTRA);
			// The sender must put a Message[] under this key inside the BUNDLE_EXTRA bundle, or
			// the cast fails.
			Message[] messages = (Message[]) bundle.getSerializable("bundle_message_array");

			for (Message message : messages) {
				BriratecDateTime startTime = DateUtil.getBriratecDateTimeFromUTCmillis(message
						.getTrigger());
				BriratecDateTime stopTime = DateUtil.getBriratecDateTimeFromUTCmillis(message
						.getExpires());

				switch (message.getType()) {
					case NOTIFICATION:
						briratecBluetoothManager.addNotification(briratec,
								message.getMessageId(),
								BriratecBluetoothManager.NotificationType.BRIRATEC_NOTIFICATION_TYPE_GENERAL,
								message.getText(),
								message.getName(), startTime, stopTime);
						break;
					case SURVEY:
						// Surveys always offer exactly the two answers "Y" and "N".
						briratecBluetoothManager.addSurvey(briratec, message.getMessageId(),
								message.getText(), new String[]{"Y", "N"}, startTime, stopTime);
						break;
					default:
						// Any other type stops the loop, so messages after it in the array are not
						// sent.
						throw new IllegalArgumentException(
								"Unexpected message type " + message.getType());
				}
			}
		}
	}

	public void setPeripheralName(String peripheralName) {
		this.peripheralName = peripheralName;
	}
}
