package com.briratec.sdk;

import android.content.Intent;

import com.briratec.rest.RestResult;
import com.briratec.sdk.data.JournalingState;
import com.briratec.sdk.data.PairResult;
import com.briratec.sdk.data.PeripheralState;
import com.briratec.sdk.data.BriratecOperationStatus;
import com.briratec.sdk.data.SyncResult;
import com.briratec.sdk.data.UpdateResult;

/**
 * All potential callbacks for peripheral events
 */
public interface PeripheralDelegate {
    /**
     * Every member is abstract, so an implementer has to supply all of them, even ones it does not
     * use.
     */
    void onSearching();

    void onFoundTargetDevice(Peripheral peripheral);

    void onReadyForRegistration(Peripheral peripheral);

    void onDeviceInfoUpdated(Peripheral peripheral, DeviceInfo deviceInfo);

    void onDeviceStateUpdated(Peripheral peripheral, PeripheralState state);

    void onRegistrationComplete(Peripheral peripheral, PairResult pairResult);

    void onStopScan(BluetoothResult res);

    /**
     * This is called when a peripheral is connecting
     *
     * @param peripheral the connecting peripheral
     */
    void onConnecting(Peripheral peripheral);

    void onConnect(Peripheral peripheral);

    /**
     * Progress is reported as a double, and the same convention applies to sync and registration
     * progress.
     */
    void onUpdateProgress(Peripheral peripheral, double progress);

    void onUpdateComplete(Peripheral peripheral, UpdateResult result);

    void onDisconnect(Peripheral peripheral);

    void onSyncProgress(Peripheral peripheral, double progress);

    void onRegistrationProgress(Peripheral peripheral, double progress);

    void onSleepModeChanged(Peripheral peripheral, BriratecBluetoothManager.SleepTrackingState result);

    /**
     * onSyncCompleted is called when sync is completed.
     *
     * @param peripheral the peripheral that has completed syncing
     * @param result     the result of the sync
     */
    void onSyncCompleted(Peripheral peripheral, SyncResult result);

    /**
     * onActivityUpdate is called via the SDK when a synced activity update is sent
     *
     * @param peripheral   the peripheral that received the activity update
     * @param activityData the received activity data
     */
    void onActivityUpdate(Peripheral peripheral, BriratecActivityData activityData);

    void updateCumulativeData(Peripheral peripheral, BriratecCumulativeActivityData[] data);

    /**
     * onOperationStatusChanged is called when the status of an operation has changed.
     *
     * @param peripheral the band impacted by the status change
     * @param status     the new status of an operation
     */
    void onOperationStatusChanged(Peripheral peripheral, BriratecOperationStatus status);

    void onBatteryStateChanged(Peripheral peripheral, int batteryPercent);

    /**
     * onConnectFail is called when a peripheral fails to connect to the device
     *
     * @param peripheral the peripheral that failed to connect
     */
    boolean onConnectFail(Peripheral peripheral);

    void onJournalLogged(Peripheral peripheral, BriratecAlarm.BriratecAlarmType type, int length);

    void onJournalingModeChanged(Peripheral peripheral, JournalingState result);

    void receivedMusicCommand(Peripheral peripheral, Intent intent);

    void onNotificationStateChanged(Peripheral peripheral, int type, BriratecBluetoothManager.NotificationState state);

    void onSurveyStateChanged(Peripheral peripheral, int type, BriratecBluetoothManager.NotificationState state);

    void onSaveAlarms(Peripheral peripheral, boolean wasSuccessful);

    /**
     * hasUpdate and justSkipped arrive together with the REST result they were derived from.
     */
    void onUpdateAvailable(Peripheral peripheral, boolean hasUpdate, boolean justSkipped, RestResult result);

    /**
     * This is not an event. It is a query that the implementer answers with current state.
     */
    boolean isMusicPlaying();

    void onPromptBluetoothRestart();
}
