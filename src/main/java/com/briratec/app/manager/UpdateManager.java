/*
 * Tracks a firmware update through one shared instance. Callers report connection changes, the
 * start-update result and transfer progress, and each report becomes an UpdateEvent. changeState
 * stores the event as the stage, the display state or both, according to its flags, and then
 * passes it to the single registered listener. Progress arrives as a fraction and is kept as a
 * whole percent, which decides whether the stage is transferring, finishing or restarting.
 */
package com.briratec.app.manager;

import com.briratec.sdk.data.UpdateResult;

public class UpdateManager {

	/**
	 * Each constant carries two flags: isStage lets changeState store it as the current stage, and
	 * isDisplayState as what is shown. Results and RESTARTING set neither flag and only reach the
	 * listener.
	 */
	public enum UpdateEvent {
		// stages (stage and display state):
		NOT_UPDATING(true, true),
		INITIAL_FORMAT(true, true),
		TRANSFERRING(true, true),
		FINISHING(true, true),
		// neither stage nor display state:
		RESTARTING(false, false),
		// problems/failure stages (display-only):
		BLE_PROBLEMS(false, true),
		CP_BUSY(false, true),
		// connection stages (display-only):
		CONNECTING(false, true),
		CONNECTED(false, true),
		DISCONNECTED(false, true),
		// results of an update, neither stage nor display state:
		SUCCESS(false, false),
		BRIRATEC_ERROR(false, false),
		BRIRATEC_ERROR_BUSY(false, false),
		BRIRATEC_ERROR_NOT_EMPTY(false, false),
		BRIRATEC_ERROR_LOW_POWER(false, false),
		BRIRATEC_ERROR_FILE_TOO_LARGE(false, false),
		;
		
		private final boolean isStage;
		private final boolean isDisplayState;
		
		private UpdateEvent(boolean isStage, boolean isDisplayState) {
			this.isStage = isStage;
			this.isDisplayState = isDisplayState;
		}
		
		public boolean isStage() {
			return this.isStage;
		}
	}

	/**
	 * volatile, so the double-checked locking in getInstance gives other threads a fully built
	 * instance.
	 */
	private static volatile UpdateManager instance = null;
	private UpdateListener mListener;
	private int curProgressPercent;
	private boolean updating;
	private boolean hasUpdate = false;
	private UpdateEvent state = UpdateEvent.NOT_UPDATING;
	private UpdateEvent displayState = UpdateEvent.NOT_UPDATING;

	private UpdateManager() {

	}

	/**
	 * The listener hears every event, even ones that change neither field, so SUCCESS and the
	 * error results reach it only through this call.
	 */
	private void changeState(final UpdateEvent newState) {
		if (newState.isStage()) {
			this.state = newState;
		}
		if (newState.isDisplayState) {
			displayState = newState;
		}
		if (mListener != null) {
			mListener.receiveEvent(newState);
		}
	}

	public static UpdateManager getInstance() {
		if (instance == null) {
			synchronized (UpdateManager.class) {
				if (instance == null) {
					instance = new UpdateManager();
				}
			}
		}

		return instance;
	}

	public UpdateEvent getDisplayState() {
		return displayState;
	}

	public UpdateEvent getState() {
		return state;
	}

	public int getUpdatePercent() {
		return curProgressPercent;
	}

	public synchronized boolean getUpdating() {
		return updating;
	}

	public boolean hasUpdate() {
		return hasUpdate;
	}

	public void onConnected() {
		changeState(UpdateEvent.CONNECTED);
	}

	public void onConnecting() {
		changeState(UpdateEvent.CONNECTING);
	}

	public void onConnectionFailed() {
		changeState(UpdateEvent.BLE_PROBLEMS);
	}

	public void onDisconnected() {
		changeState(UpdateEvent.DISCONNECTED);
	}

	/**
	 * SUCCESS goes out first for the listener, then NOT_UPDATING resets both the stage and the
	 * display state.
	 */
	public void onOtaCompleted() {
		hasUpdate = false;
		curProgressPercent = 0;
		changeState(UpdateEvent.SUCCESS);
		changeState(UpdateEvent.NOT_UPDATING);
	}

	public void onStartUpdateResult(UpdateResult result) {
		switch (result) {
		case SUCCESS:
			changeState(UpdateEvent.INITIAL_FORMAT);
			break;
		case INTERNAL_ERROR:
			changeState(UpdateEvent.BRIRATEC_ERROR);
			break;
		case BUSY:
			changeState(UpdateEvent.BRIRATEC_ERROR_BUSY);
			break;
		case NOT_EMPTY:
			changeState(UpdateEvent.BRIRATEC_ERROR_NOT_EMPTY);
			break;
		case LOW_POWER:
			changeState(UpdateEvent.BRIRATEC_ERROR_LOW_POWER);
			break;
		// UpdateResult values not listed here produce no event.
		default:
			break;
		}
	}

	/**
	 * The fraction is truncated, so 0.426 gives 42. Reaching 100 means finishing, and a drop below
	 * the last percent, such as 30 after 42, signals a restart. Otherwise TRANSFERRING is sent
	 * only on entry. RESTARTING leaves the stage as it was, so the next rising value does not
	 * resend TRANSFERRING.
	 */
	public void onUpdateProgress(double d) {
		final int percent = (int) (d * 100);
		if (percent == 100) {
			changeState(UpdateEvent.FINISHING);
		} else if (percent < curProgressPercent) {
			changeState(UpdateEvent.RESTARTING);
		} else if (state != UpdateEvent.TRANSFERRING) {
			changeState(UpdateEvent.TRANSFERRING);
		}
		curProgressPercent = percent;
	}

	public void setHasUpdate(boolean b) {
		hasUpdate = b;
	}

	public void setListener(UpdateListener l) {
		mListener = l;
	}

	public synchronized void setUpdating(boolean b) {
		updating = b;
	}

	public interface UpdateListener {
		void receiveEvent(UpdateEvent e);
	}
}
