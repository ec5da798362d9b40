/*
 * Hosts the native game scene and connects it to a bound background service and to a REST service.
 * On create it binds the service and registers a Messenger, so the service's replies arrive in
 * handleMessage. It also starts a timer that asks native code to write its data every minute and
 * posts the saved data to the server on every fifth tick. Energy, gems and the current activity
 * are kept in static fields, so the public static entry points can use them without an instance. A
 * sync started by syncData runs saveGemsData and then saveMyLandData in turn, with syncingData
 * marking that chain and dataSynced reporting how it ended.
 */
package com.briratec.app.android;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.briratec.app.android.charts.ChartUtil;
import com.briratec.app.android.datastructures.Messages;
import com.briratec.app.android.features.journal.JournalManager;
import com.briratec.app.android.handler.SafeHandler;
import com.briratec.app.android.handler.SafeHandlerListener;
import com.briratec.app.android.pairing.PairingManager;
import com.briratec.app.android.receivers.ExtendedResultReceiver;
import com.briratec.app.feedback.Feedback;
import com.briratec.app.model.Energy;
import com.briratec.app.model.GemsData;
import com.briratec.app.services.BackgroundService;
import com.briratec.rest.AppUrlResolver;
import com.briratec.rest.IntentParams;
import com.briratec.rest.InternalStorageUtil;
import com.briratec.rest.BriratecRestService;
import com.briratec.rest.User;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class CCMyLandActivity extends Cocos2dxActivity implements SafeHandlerListener, DependencyInjector {
	private static final String TAG = "CCMyLandActivity";

	/**
	 * Static so the static senders below can reach it; null until onServiceConnected and again
	 * after a disconnect, and each sender checks it before sending.
	 */
	private static Messenger backgroundService = null;
	private boolean backgroundServiceBound;

	/**
	 * Set in onCreate and cleared in onDestroy only while it still points at this instance, so an
	 * older instance's teardown does not wipe a newer one; leaveMyLand also clears it.
	 */
	private static CCMyLandActivity currentActivity = null;

	/**
	 * Derived in handleMessage from each Energy report and stays 0 until the first one arrives.
	 */
	private static long availableEnergy;
	private static GemsData gemsData;
	private static int syncCounter = 0;
	/**
	 * True only while a chain started by syncData is running; the result receivers check it so
	 * that only that chain reports through dataSynced.
	 */
	private static boolean syncingData = false;

	private UserPersister persister;

	/**
	 * 60,000 ms, so the timer ticks once a minute.
	 */
	private static final int SAVE_INTERVAL = 1*60*1000;
	/**
	 * With one-minute ticks, a server save of the MyLand data happens every fifth tick, i.e. every
	 * five minutes.
	 */
	private final static int SYNC_COUNT = 5;

	static {
		// Runs in a static initializer, so the library is loaded before any of the native methods
		// declared below can be called.
		System.loadLibrary("game");
	}

	private final ServiceConnection backgroundServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			backgroundService = new Messenger(service);
			Log.i(TAG, "Background Service Attached.");

			try {
				// Registration goes first with replyTo set to mMessenger, so the service knows
				// where to reply before the energy update is requested.
				Message msg = Message.obtain();
				msg.obj = Messages.MSG_REGISTER_CLIENT;
				msg.replyTo = mMessenger;
				backgroundService.send(msg);
				Log.i(TAG, "requesting update from service");
				requestBackgroundServiceUpdate();
			} catch (RemoteException e) {
				Log.e(TAG, "", e);
			}

		}

		public void onServiceDisconnected(ComponentName className) {
			// From here on, the static senders log an error instead of sending.
			backgroundService = null;
			Log.i(TAG, "Remote service Disconnected.");
		}
	};

	/**
	 * This activity is passed as the listener, so incoming replies reach handleMessage below,
	 * which switches on the message type.
	 */
	private final Messenger mMessenger = new Messenger(new SafeHandler(this));

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		doBindBackgroundService();

		currentActivity = this;
		gemsData = new GemsData();

		persister = UserPersister.getInstance();

		// The first tick comes one minute after creation, and periodicTask reschedules itself
		// after that.
		handler.postDelayed(periodicTask, SAVE_INTERVAL);
	}

	@Override
	public ChartUtil getChartUtil() {
		return null;
	}

	@Override
	public Feedback getFeedback() {
		return null;
	}

	@Override
	public AppUrlResolver getUrlResolver() {
		return new AppUrlResolver();
	}

	@Override
	public JournalManager getJournalManager() {
		return null;
	}

	private void doBindBackgroundService() {
		bindService(new Intent(this, BackgroundService.class), backgroundServiceConnection, Context.BIND_AUTO_CREATE);
		// Marked bound as soon as the request is made, before the connection callback, so
		// doUnbindBackgroundService still unbinds even if onServiceConnected never ran.
		backgroundServiceBound = true;
		Log.i(TAG, "MyLand Binding to service");
	}

	private void doUnbindBackgroundService() {
		if (backgroundServiceBound) {
			// The unregister message can only be sent if a messenger was obtained; unbinding
			// happens either way.
			if (backgroundService != null) {
				try {
					Message msg = Message.obtain();
					msg.obj = Messages.MSG_UNREGISTER_CLIENT;
					msg.replyTo = mMessenger;
					backgroundService.send(msg);
				} catch (RemoteException e) {
					Log.e(TAG, "", e);
				}
			}
			unbindService(backgroundServiceConnection);
			backgroundServiceBound = false;
			Log.i(TAG, "Unbinding.");
		}
	}

	@Override
	public PairingManager getPairingManager() {
		return null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing the pending tick stops writeMyLand and server saves from running after
		// teardown.
		stopPeriodicTask();
		if (currentActivity == this) {
			currentActivity = null;
		}
		doUnbindBackgroundService();
	}

	public static native void activityUpdated();
	public static native void dataSynced(boolean success);
	public static native void gemsReceived(boolean success);
	public static native void writeMyLand();

	private void requestBackgroundServiceUpdate() {
		if (backgroundService != null) {
			Message msg = Message.obtain();
			msg.replyTo = mMessenger;
			msg.obj = Messages.PEDOMETER_MSG_TYPE_REQUEST_ENERGY_UPDATE;
			try {
				backgroundService.send(msg);
			} catch (RemoteException e) {
				Log.e(TAG, "", e);
			}
		}
	}

	public static void consumeEnergy(int amount) {
		Log.i(TAG, "CCMyLandActiviy Energy Consumed" + amount);
		Message msg = Message.obtain();
		msg.arg1 = amount;
		msg.obj = Messages.PEDOMETER_MSG_TYPE_CONSUME_ENERGY;
		try {
			if (backgroundService != null) {
				backgroundService.send(msg);
			} else {
				Log.e(TAG, "Could not consume energy because Background service has been disconnected.");
			}
		} catch (RemoteException e) {
			Log.e(TAG, "", e);
		}
	}

	public static void addGems(int amount) {
		// Only the local copy is changed here; updateGems then sends the whole object to the
		// service.
		gemsData.addGems(amount, GemsData.Type.MYLAND);
		updateGems();
	}

	public static void removeGems(int amount) {
		gemsData.removeGems(amount, GemsData.Type.MYLAND);
		updateGems();
	}

	private static void updateGems() {
		Message msg = Message.obtain();
		msg.obj = Messages.PEDOMETER_MSG_TYPE_UPDATE_GEMS;

		Bundle data = new Bundle();
		// The whole GemsData is serialized under "gems", the same key handleMessage reads back
		// from a gems update.
		data.putSerializable("gems", gemsData);
		msg.setData(data);

		try {
			if (backgroundService != null) {
				backgroundService.send(msg);
			} else {
				Log.e(TAG, "Could not update gems because Background service has been disconnected.");
			}
		} catch (RemoteException e) {
			Log.e(TAG, "", e);
		}
	}

	public static void requestGems() {
		Message msg = Message.obtain();
		msg.obj = Messages.PEDOMETER_MSG_TYPE_REQUEST_GEMS_UPDATE;

		try {
			if (backgroundService != null) {
				backgroundService.send(msg);
			} else {
				Log.e(TAG, "Could not get gems because Background service has been disconnected.");
			}
		} catch (RemoteException e) {
			Log.e(TAG, "", e);
		}
	}

	public static int getGems() {
		return gemsData.getGems();
	}

	public static long getEnergy() {
		return availableEnergy;
	}

	@Override
	public void handleMessage(Message msg) {
		Messages messageType = (Messages)msg.obj;
		switch (messageType) {
			case PEDOMETER_MSG_TYPE_ACTIVITY_DATA:
				Log.i(TAG, "CCMyLandActivity activity data");
				break;
			case PEDOMETER_MSG_TYPE_ENERGY_UPDATE:
				Log.i(TAG, "Got Energy Update");
				Energy energy = (Energy) msg.getData().getSerializable("energy");
				// For example, created 100, earned 40 and consumed 30 give 110 available;
				// activityUpdated then tells native code that the value has changed.
				availableEnergy = energy.getCreated() + energy.getEarned() - energy.getConsumed();
				activityUpdated();
				break;
			case PEDOMETER_MSG_TYPE_GEMS_UPDATE:
				Log.i(TAG, "Got Gems Update");
				gemsData = (GemsData) msg.getData().getSerializable("gems");
				// Falls back to an empty object, so later static calls such as getGems do not meet
				// a null.
				if(gemsData == null)
				    gemsData = new GemsData();
				// The copy received from the service is then refreshed from the server, and the
				// result goes to native code through gemsReceived.
				loadGemsData();
				break;
			default:
				break;
		}
	}

	private final Handler handler = new Handler();
	private final Runnable periodicTask = new Runnable() {

        @Override
        public void run() {

            writeMyLand();
            // For example, a counter of 4 becomes (4+1)%5 = 0 and triggers a server save, while
            // counts 1 to 4 only run writeMyLand.
            syncCounter = (syncCounter + 1) % SYNC_COUNT ;

        	if(syncCounter  == 0)
        	    saveMyLandData();

        	// Reschedules itself; stopPeriodicTask removes this pending post.
        	handler.postDelayed(periodicTask, SAVE_INTERVAL);
        }
    };

    private void stopPeriodicTask() {
        handler.removeCallbacks(periodicTask);
    }

    @Override
    protected void onPause() {
    	super.onPause();
    }

    @SuppressWarnings("unused")
	public static void syncData() {
    	if(currentActivity != null) {
    		currentActivity.stopPeriodicTask();
    		syncingData = true;
    		currentActivity.saveGemsData();
    	} else {
    		dataSynced(false);
    	}
    }

    public static void leaveMyLand() {
    	if(currentActivity != null) {
    		currentActivity.finish();
    	}
    	// Cleared in every case, so a later syncData reports failure straight away.
    	currentActivity = null;
    }

	private void loadGemsData() {
		getSharedPreferences("user",
				Context.MODE_PRIVATE);

        // Results are delivered through handler with this activity as context.
        ExtendedResultReceiver receiver = new ExtendedResultReceiver(handler,
				this) {

			@Override
			public void onReceiveValidResult(int resultCode, Bundle resultData) {
				switch (resultCode) {
				case 200:

					String message = BriratecRestService
							.getResponseStringFromBundle(resultData);
		            // On 200 the response body is handed to gemsData.updateGems, and its boolean
		            // result is passed straight to native code.
		            gemsReceived(gemsData.updateGems(message));
					return;

				default:

				    Log.e(TAG, "Gems data load failed with result " + resultCode
							+ ", body "
							+ BriratecRestService.getResponseStringFromBundle(resultData));
					// The dialog is shown only while the activity can still display it; its OK
					// button is what reports gemsReceived(false).
					if(!isDestroyed() && !isFinishing()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(CCMyLandActivity.this);
					builder.setTitle(R.string.server_error)
							.setMessage(R.string.MYLAND_LOAD_ERROR)
							.setPositiveButton(R.string.EVENT_MESSAGE_ACTION_OK,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface arg0, int arg1) {
										    gemsReceived(false);
										}
									}).create().show();
					}

					return;
				}
			}
		};
		User u = persister.getUser(this);
		Intent intent =
                BriratecRestService.buildGetIntent(new IntentParams.Builder(this,
						"get_gems", receiver)
                .cls(BriratecRestService.class).user(u).build());
		startService(intent);
	}


	private void saveGemsData() {
		// Gems are posted only when gemsData exists and reports needsSync; otherwise a running
		// sync goes straight on to saveMyLandData.
		boolean postgems = false;

		if (gemsData != null) {
			if (gemsData.needsSync())
				postgems = true;
		}

		if (postgems) {
            getSharedPreferences("user",
                    Context.MODE_PRIVATE);

            ExtendedResultReceiver receiver = new ExtendedResultReceiver(
                    handler, this) {

                @Override
                public void onReceiveValidResult(int resultCode,
                        Bundle resultData) {
                    // The sync outcome is recorded from the status code, and the updated state is
                    // pushed to the service whatever the result.
                    gemsData.gemsSynced(resultCode == 200);
                    updateGems();
                    // The chain continues only during syncData; a non-200 result ends it with
                    // failure, and the MyLand data is not posted.
                    if (syncingData) {
                        if (resultCode == 200) {
						    saveMyLandData();
					    } else {
						    dataSynced(false);
						    syncingData = false;
						    Log.e(TAG, "failure to sync gems data, http code:" + resultCode);
					    }

                    }
                }

            };
            ContentValues headerValues = new ContentValues();
            // Headers carry the package name and the application's version alongside the gems
            // payload.
            headerValues.put("appBundleId", getPackageName());
            headerValues.put("appVersion", ((BriratecApplication) this
					.getApplication()).getVersion());

            User u = persister.getUser(this);
            Intent intent =
                    BriratecRestService.buildPostIntent(new IntentParams.Builder(
							this, "post_gems", receiver)
                            .cls(BriratecRestService.class)
							.payload(gemsData.getSyncData().toString())
							.headervalues(headerValues).user(u).build());
            startService(intent);
        }  else {
			if(syncingData)
				saveMyLandData();
		}
	}

	private void saveMyLandData() {
		getSharedPreferences("user",
				Context.MODE_PRIVATE);

		ExtendedResultReceiver receiver = new ExtendedResultReceiver(handler,
				this) {

			@Override
			public void onReceiveValidResult(int resultCode, Bundle resultData) {
				// Periodic saves run with syncingData false and ignore the result; only a sync
				// reports through dataSynced and then clears the flag.
				if (syncingData) {
					switch (resultCode) {

					case 200:
					    dataSynced(true);

						break;

					default:
					    dataSynced(false);
						Log.e(TAG, "failure to sync myland data, http code:" + resultCode);
						break;
					}

					syncingData = false;
				}
			}
		};

		User u = persister.getUser(this);
		// Without a user nothing is posted, so a pending sync reports failure here.
		if (u != null) {
			Intent intent = BriratecRestService.buildPostIntent(new IntentParams.Builder(
							this, "post_myland", receiver)
                    .payload(contructMyLandSave()).cls(BriratecRestService.class)
					.user(u).build());
			startService(intent);
		} else if (syncingData) {
			dataSynced(false);
			syncingData = false;
		}

	}

	private String contructMyLandSave() {
		// Reads the saved data from internal storage and wraps it as {"myland": {...}}, with
		// dataVersion changed from a number to a string, e.g. 3 becomes "3".
		String str = InternalStorageUtil.stringFromFile(this, "mylandsave.json");
		try {
			JSONObject myland = new JSONObject(str);
			Integer version = myland.getInt("dataVersion");
			myland.put("dataVersion", String.valueOf(version));
			JSONObject requestBody = new JSONObject();
			requestBody.put("myland", myland);
			return requestBody.toString();
		} catch (JSONException e) {
			Log.e("myland","problem constrecting myland save", e);
			Crashlytics.getInstance().core.logException(e);
		}
		// Reached only after a JSON error, so the post payload is null in that case.
		return null;
	}

	/**
	 * Same message as consumeEnergy but with replyTo set, so the service is given mMessenger as
	 * the reply address.
	 */
	private void sendConsumeEnergyMessage(int consumedEnergy) {
		Message msg = Message.obtain();
		msg.replyTo = mMessenger;
		msg.arg1 = consumedEnergy;
		msg.obj = Messages.PEDOMETER_MSG_TYPE_CONSUME_ENERGY;
		try {
			if (backgroundService != null) {
				backgroundService.send(msg);
			} else {
				Log.e(TAG, "Could not send consume energy "
						+ " message because Background service has been disconnected.");
			}
		} catch (RemoteException e) {
			Log.e(TAG, "", e);
		}
	}
}
