/*
 * Base receiver for REST results that screens HTTP 400 responses for server codes in the body
 * before the subclass sees them. A 400 with no body, or one whose body contains "1600", logs the
 * user out through UserPersister and is not delivered. One containing "1500" asks UserPersister to
 * log in again with the original intent and delivers the result only from that callback. Any other
 * 400, and every other status, is delivered at once.
 */
package com.briratec.app.android.receivers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import com.briratec.app.android.UserPersister;
import com.briratec.rest.BaseRestService;

import java.net.HttpURLConnection;

public abstract class ExtendedResultReceiver extends ResultReceiver {

	private final Context context;

	private static final String TAG = "BriratecRestService";

	public ExtendedResultReceiver(Handler handler, Context context) {
		super(handler);
		this.context = context;
	}

	/**
	 * errorCode may be null, as in the empty-body case; it is only logged.
	 */
	private void forceLogout(String errorCode, String reason) {
		Log.e(TAG, "User was kicked out by server, error code :" + errorCode
				+ "\n with reason: " + reason);

		UserPersister.getInstance().sendKickOut(context);
	}

	@Override
	final public void onReceiveResult(int resultCode, Bundle resultData) {

		if (context == null)
			return;

		String responseBody = BaseRestService
				.getResponseStringFromBundle(resultData);

		switch (resultCode) {
		case HttpURLConnection.HTTP_BAD_REQUEST:
			if (responseBody == null) {
				Log.e(TAG, "Null response body for response with status "
						+ resultCode, new NullPointerException());
				forceLogout(null,
						"Null response body for response with status 400.");
			}
			else if(responseBody.contains("1600")) {
				forceLogout(responseBody, "kicked out of app by service code 1600");
			}
			else {
				// Needed only for the re-login path, which gets it together with the delivery
				// callback.
				Intent originalIntent = resultData.getParcelable("originalIntent");
				if(responseBody.contains("1500")){
					// log in again, then deliver the result
					UserPersister.getInstance().autoRelogin(context, originalIntent, () -> onReceiveValidResult(resultCode, resultData));
				}
				else {
					onReceiveValidResult(resultCode, resultData);
				}
			}
			break;

		default:
			onReceiveValidResult(resultCode, resultData);
			break;
		}
	}

	abstract public void onReceiveValidResult(int resultCode, Bundle resultData);
}
