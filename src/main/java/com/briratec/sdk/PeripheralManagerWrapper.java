/*
 * Bridges a native library and one Java BriratecBluetoothManager listener. Native code calls the
 * static methods here, and most of them post a Runnable to a shared Handler, so the listener runs
 * on that handler's thread instead of the native caller's. sendPacket, isMusicPlaying and
 * getApplicationID instead run synchronously on the calling thread. The static listener is the
 * only shared state: setListener must supply a non-null receiver before native callbacks start,
 * because several posted runnables call it without checking for null. The native declarations at
 * the end carry calls the other way, from Java into the libraries loaded when the class is
 * initialized.
 */
package com.briratec.sdk;

import android.os.Handler;
import android.util.Log;

import com.briratec.sdk.data.PeripheralState;
import com.briratec.sdk.data.BriratecOperationStatus;

import java.util.Map;

/**
 * Wrapper calls to native side, needed as a layer of indirection.
 */
@SuppressWarnings("unused")
class PeripheralManagerWrapper {

    static {
        // Both libraries load in the static initializer, before any native method below can be
        // called; if either is missing, class initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("bledebugcommwrapper");
        System.loadLibrary("c++_shared");
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that first initializes this class,
     * so that thread must already have a Looper; every posted callback below then runs on it, in
     * posting order.
     */
    private final static Handler handler = new Handler();

    private static final String TAG = "PeripheralManagerWrap";

    /**
     * Single receiver for every callback; setListener replaces it, so the last registered manager
     * gets all later events, and setting null turns the guarded callbacks into no-ops.
     */
    private static BriratecBluetoothManager listener;

    static void setListener(BriratecBluetoothManager receiver) {
        listener = receiver;
    }

    /**
     * Native code will use this to send byte packets out to the peripheral
     */
    static void sendPacket(int deviceID, byte[] packet, int packetLength) {
        // Packets go out synchronously on the native caller's thread, not through the handler;
        // with no listener the packet is dropped after logging.
        if (listener == null) {
            Log.e(TAG, "PeripheralManagerWrapperListener is NULL");
            return;
        }
        listener.queuePacket(deviceID, packet);
    }

    /**
     * Guarded by a null check at run time, so device info arriving before or after a listener is
     * set is dropped instead of throwing.
     */
    static void didRetrieveDeviceInfo(final int deviceID, final DeviceInfo info) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.updateDeviceInfo(deviceID, info);
                }
            }
        });
    }

    /**
     * Native SDK signaling that new device info is available.
     * @deprecated
     */
    @Deprecated
    static void infoAvailable(int deviceID) {
        // Kept as a native entry point, but it does nothing.
        return;
    }

    static void updateCompleted(final int deviceID) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Unlike the device-info callback, this runnable has no null check, so it requires
                // a registered listener when it runs on the handler thread.
                listener.OTAUpdateCompleted(deviceID);
            }
        });
    }

    static void updateFailed(final int deviceID, final int errCode) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.updateFailed(deviceID, errCode);
            }
        });
    }

    static void updateProgress(final int deviceID, final double d) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.OTAUpdateProgress(deviceID, d);
            }
        });
    }

    /**
     * Called by native code to check whether music is playing
     */
    static boolean isMusicPlaying() {
        if (listener == null) {
            Log.e(TAG, "cannot determine music state, handler not set");
            // With no listener, native code is told that music is not playing.
            return false;
        }
        return listener.isMusicPlaying();
    }

    /**
     * Calls back with an update to the current activity and SDK version intervals since that event
     * last occurred. This method has been deprecated in favor of #onActivityUpdate(int, Map)
     * which uses the stable interface.
     */
    @Deprecated
    static void onLegacyActivityUpdate(final int deviceID, final BriratecActivityData data) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The legacy path passes an already built BriratecActivityData straight through
                // without conversion.
                listener.activityUpdated(deviceID, data);
            }
        });
    }

    static void onActivityUpdate(final int deviceID, final Map<String, Integer> data) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Conversion happens inside the runnable, on the handler thread: fromSdk maps SDK
                // keys to framework keys and logs any unknown ones. For example, a "distance
                // inches" value of 63360 becomes 63360 / 63360 / 0.621371, about 1.609 km under
                // DISTANCE.
                listener.activityUpdated(
                        deviceID,
                        BriratecActivityData.fromSdk(data)
                );
            }
        });
    }

    static void sendRegistrationInfo(final int deviceID, final String deviceAuthString) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Hands the device's auth string to the listener, which performs the server
                // registration step.
                listener.authDeviceWithServer(deviceID, deviceAuthString);
            }
        });
    }

    /* Test callbacks from the native SDK; they do nothing.
     */

    static void testUpdateElapsed(final int d, final double v) {
        // These test hooks post empty runnables; their names and parameter types still form the
        // signatures that native code looks up, so changing them would break those calls.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // do nothing
            }
        });
    }

    static void testUpdateProgress(final int d, final int v, final int z, final int h, final int l, final int n) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // do nothing
            }
        });
    }

    static void testUpdateDuration(final int d, final double v) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // do nothing
            }
        });
    }

    static void testUpdateStatus(final int d, final String v) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // do nothing
            }
        });
    }

    static void testUpdatePass(final int d, final int v) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // do nothing
            }
        });
    }

    static void testUpdateFail(final int deviceID, final int testStep) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // do nothing
            }
        });
    }

    static void testEnded(final int d) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // do nothing
            }
        });
    }

    static void didRetrieveCumulativeData(final int deviceID, final BriratecCumulativeActivityData[] data) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Cumulative data is delivered only if a listener is present when the runnable
                // runs.
                if(listener != null) {
                    listener.updateCumulativeData(deviceID, data);
                }
            }
        });
    }

    static void didReceiveMusicCommand(final int deviceId, final int cmd) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Music commands reach the listener unguarded, so a listener must be registered
                // before the device sends one.
                listener.receivedMusicCommand(deviceId, cmd);
            }
        });
    }

    static void sleepTrackingStateChanged(final int deviceID, final int state) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(listener != null) {
                    listener.deviceSleepModeChanged(deviceID, state);
                }
            }
        });
    }

    static void batteryStateChanged(final int deviceID, final int state) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(listener != null) {
                    listener.onBatteryStateChanged(deviceID, state);
                }
            }
        });
    }

    static void journalingStateChanged(final int deviceID, final int state) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.deviceJournalingModeChanged(deviceID, state);
                }
            }
        });
    }

    static void journalLogged(final int deviceID, final int state, final int epochS) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.journalLogged(deviceID, state, epochS);
                }
            }
        });
    }

    // This function is called via native code to report state of peripheral
    static void updateStatus(final int deviceID, final int state) {
        // The raw int is converted to a PeripheralState on the native caller's thread, before
        // posting, so the runnable captures the converted value.
        final PeripheralState peripheralState = PeripheralState.fromInt(state);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.deviceStateUpdated(deviceID, peripheralState);
            }
        });
    }

    // This method is called from native code to notify Briratec software of current state of a notification
    static void notificationStateChanged(final int deviceID, final int id, final int state) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.notificationStateChanged(deviceID, id, state);
            }
        });
    }

    static void surveyStateChanged(final int deviceID, final int id, final int state) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.surveyStateChanged(deviceID, id, state);
            }
        });
    }

    /**
     * Log writes from native code are accepted and ignored.
     */
    static void writeLogs(final int deviceID, String toString, boolean receivedPacket) {
        // does nothing
    }

    /**
     * Called by the SDK to get the application ID used to identify the application.
     * @return application id
     */
    protected static String getApplicationID() {
        // Runs synchronously and dereferences the listener without a check, so the native SDK must
        // not ask for the ID before setListener has been called.
        return listener.getApplicationID();
    }

    static void operationStatusChanged(final int deviceID, final int opId, final int status) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // opId and status are wrapped in a BriratecOperationStatus on the handler thread
                // before delivery.
                listener.operationStatusChanged(deviceID, new BriratecOperationStatus(opId, status));
            }
        });
    }

    // Called to report the busy status of a device
    static void busyStatusChanged(final int deviceID, final int cpValue, final int sensorValue, final long seconds) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // seconds is a long while the two version values are ints, and all three are
                // forwarded unchanged.
                listener.busyStatusChanged(deviceID, cpValue, sensorValue, seconds);
            }
        });
    }

    // Notify Briratec software that a user file was operated on
    static void userFileStatusUpdated(final int deviceID, final boolean success, final String fileName) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.userFileStatusUpdated(deviceID, success, fileName);
            }
        });
    }

    // Called from the native SDK with the files retrieved from the device
    static void didRetrieveBriratecFile(final int deviceID, final BriratecFile[] files) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The files array is passed by reference to the listener as received from native
                // code.
                listener.didRetrieveBriratecFile(deviceID, files);
            }
        });
    }

    // Called from the native SDK when deleting a file has finished
    static void didFinishDeletingFile(final int deviceID, final String fileName, final boolean success) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.didFinishDeletingFile(deviceID, fileName, success);
            }
        });
    }

    /**
     * Native error reports end here with no logging or listener call.
     */
    static private void reportSdkError(int deviceID, String errorMessage) {
        // does nothing
    }

    // native calls
    static  native boolean createPeripheral(int deviceID);
    /**
     * Implemented in the libraries loaded above; the deviceID passed in is the same kind of int
     * identifier that the callbacks above report.
     */
    static  native void    receivedPacket(int deviceID, byte[] packet, int packetLength);
    static  native void    didConnect(int deviceID, int maxPacketSize);
    static  native void    didDisconnect(int deviceID);
    static  native String  getAdvertisingName(String peripheralName);
    static  native boolean removePeripheral(int deviceID);
    static  native boolean checkForNewData(int deviceID);
    /**
     * Returns an int result code from the native update start; progress, completion and failure
     * then arrive through updateProgress, updateCompleted and updateFailed.
     */
    static  native int     runUpdateWithFileName(int deviceID, String fileName, boolean reset);
    static  native int     getVendorID(int deviceID);
    static  native int     getManufacturerID(int deviceID);
    static  native int     beginRegistration(int deviceID);
    /**
     * Registration runs in two steps: beginRegistration first, then finishRegistration with the
     * registration string plus start and end activity snapshots.
     */
    static  native int     finishRegistration(int deviceID, String registrationString,
                                              BriratecActivityData startObj, BriratecActivityData endObj);
    static  native void    resendData(int deviceID);
    static  native void    addSurvey(int deviceID, int surveyID, String surveyString, String notificationText,
                                     BriratecDateTime startTime, BriratecDateTime endTime);
    static  native void    addNotification(int deviceID, int notifyID, int notifyType,
                                           String notifyText, String insightTitle,
                                           BriratecDateTime startTime, BriratecDateTime endTime);
    static  native void    updateUser(int deviceID, long userID, BriratecUserProfile profile);
    static  native void    removeUser(int deviceID);
    static  native int     getJournalingState(int deviceID);
    static  native int     getSleepTrackingState(int deviceID);
    /**
     * The goal object exposes its type as an enum ordinal through getTypeIndex, so reordering
     * GoalType changes the value native code sees.
     */
    static  native boolean setActivityGoal(int deviceID, BriratecActivityGoal newGoal);
    /**
     * numSet is passed separately from the array, so callers must keep it no larger than the array
     * length.
     */
    static  native boolean setMilestones(int deviceID, BriratecActivityGoal[] milestone, int numSet);
    static  native String  getCypressVersion(int deviceID);
    static  native String  getFontVersion(int deviceID);
    static  native String  getFirmwareVersion(int deviceID);
    static  native int     getDeviceCPVersion(int deviceID);
    static  native void    resyncTime(int deviceID);
    static  native void    musicPlayingStateChanged(int deviceID);
    static  native boolean checkBattery(int deviceID);
    static  native int     deleteAll(int deviceID);
    static  native int     downloadAll(int deviceID);
    static  native void    enableSleepTrackingMode(int deviceID);
    static  native void    disableSleepTrackingMode(int deviceID);
    static  native boolean enableInteractiveMode(int deviceID);
    static  native boolean disableInteractiveMode(int deviceID);
    static  native void    crash();
    static  native BriratecOperationStatus getOperationStatus(int deviceID);
    static  native void    debugAuthDevice(int deviceID);
    static  native int     flushMessageLog(int deviceID);
    static  native int     getBattery(int deviceID);
    /**
     * listSize travels alongside the array, as in the other list-taking calls below, and should
     * match the number of entries supplied.
     */
    static  native boolean deleteActivityDataList(int deviceID, BriratecDateTime[] startTimes, int listSize);
    static  native void    getFiles(int deviceID);
    static  native void    setFileOffloadWhitelist(int deviceID, String[] fileNames, int listSize);
    static  native int     setUserFile(int deviceID, String filePath, byte[] fileData, int listSize);
    static  native void    setCustomActivity(int deviceID, int activityValueSteps, int minutes);
    /**
     * Besides the alarm list, the caller supplies the screen, repeat value, number of tries and
     * vibration duration in seconds.
     */
    static  native int     setVibratingAlarms(int deviceID, BriratecAlarm[] alarmList, int screenId,
                                              int repeatValue, int maxTrys, int durationSeconds);
    static  native int     deleteBriratecFile(int deviceId, BriratecFile theFile);
    static  native void    setLogWrite(int deviceID, boolean shouldLog);
    static  native void    startFileTests(int deviceID);
    static  native boolean startFileTestsWithParameters(int deviceID, int numFiles, int minFileSize,
                                                        int maxFileSize, int parallelTransfers,
                                                        boolean reportData, int timeoutSec);
    static  native boolean isPowered(int deviceID);
    /**
     * Unlike every other native call here, sendFile takes no deviceID.
     */
    static  native boolean sendFile(String filePath, String fileName, int fileNum,
                                    int logLevelToUse);
}
