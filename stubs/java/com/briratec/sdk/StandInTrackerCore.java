/*
 * Stand-in for the native tracker SDK core (the bledebugcommwrapper and c++_shared libraries that
 * PeripheralManagerWrapper loads), part of the tracker stand-in (see TrackerStandIn). It is a
 * Robolectric shadow of PeripheralManagerWrapper: every native method is answered here, from the
 * state of the StandInTracker behind each tracking number, and the callbacks a tracker would
 * cause are made through PeripheralManagerWrapper's own callback methods, as the native code
 * does. It sits in com.briratec.sdk because those callbacks are package-private.
 * Robolectric routes the natives here when robolectric.properties lists
 * shadows=com.briratec.sdk.StandInTrackerCore; System.loadLibrary in the shadowed class is then a
 * no-op.
 */
package com.briratec.sdk;

import android.util.Log;

import com.briratec.sdk.BriratecBluetoothManager.BriratecErrorCode;
import com.briratec.sdk.BriratecBluetoothManager.NotificationState;
import com.briratec.sdk.BriratecBluetoothManager.SleepTrackingState;
import com.briratec.sdk.data.BriratecManufacturer;
import com.briratec.sdk.data.BriratecOperationStatus;
import com.briratec.sdk.data.BriratecOperationStatus.BriratecOperationType;
import com.briratec.sdk.data.JournalingState;
import com.briratec.sdk.data.PairResult;
import com.briratec.sdk.data.PeripheralState;
import com.briratec.sdk.data.UpdateResult;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PeripheralManagerWrapper.class)
public class StandInTrackerCore {

    private static final String TAG = "StandInTrackerCore";

    /**
     * The first packet the core sends on a new link, and the band's answer.
     */
    private static final byte[] LINK_CHECK = {0x01};
    private static final byte[] LINK_CHECK_ANSWER = {(byte) 0x81};

    private static final int OK = BriratecErrorCode.BRIRATEC_OK.ordinal();
    private static final int ERROR = BriratecErrorCode.BRIRATEC_ERROR.ordinal();
    private static final int BUSY = BriratecErrorCode.BRIRATEC_BUSY.ordinal();
    private static final int NOT_CONNECTED = BriratecErrorCode.BRIRATEC_NOT_CONNECTED.ordinal();

    /**
     * The band behind each tracking number.
     */
    private static final Map<Integer, StandInTracker> trackers = new HashMap<>();

    static synchronized void reset() {
        trackers.clear();
    }

    private static synchronized StandInTracker tracker(int deviceID) {
        return trackers.get(deviceID);
    }

    /**
     * The band behind a tracking number that has a live link, or null.
     */
    private static StandInTracker linked(int deviceID) {
        StandInTracker tracker = tracker(deviceID);
        return tracker != null && tracker.connected ? tracker : null;
    }

    private static void operation(int deviceID, StandInTracker tracker, BriratecOperationType type, int progress) {
        tracker.operation = type;
        tracker.operationProgress = progress;
        PeripheralManagerWrapper.operationStatusChanged(deviceID, type.ordinal(), progress);
    }

    // ---- link ----

    /**
     * The SDK tracks a peripheral by the Bluetooth address its manager knows; the band with that
     * address answers for it. A tracker no stand-in band advertises gets a band of its own.
     */
    @Implementation
    protected static boolean createPeripheral(int deviceID) {
        synchronized (StandInTrackerCore.class) {
            if (trackers.containsKey(deviceID)) {
                return false;
            }
            Peripheral peripheral = BriratecBluetoothManager.getInstance(null).getPeripheralMap().getPeripheral(deviceID);
            String address = peripheral == null ? null : peripheral.getAddress();
            StandInTracker tracker = TrackerStandIn.find(address);
            if (tracker == null) {
                tracker = TrackerStandIn.unadvertised(address);
            }
            tracker.trackingNum = deviceID;
            trackers.put(deviceID, tracker);
            return true;
        }
    }

    @Implementation
    protected static boolean removePeripheral(int deviceID) {
        synchronized (StandInTrackerCore.class) {
            StandInTracker tracker = trackers.remove(deviceID);
            if (tracker != null) {
                tracker.connected = false;
                tracker.trackingNum = -1;
            }
            return tracker != null;
        }
    }

    /**
     * Checks the link with one packet each way, then reports the band Ready if it is registered,
     * with its device info, or Searching if it waits to be registered.
     */
    @Implementation
    protected static void didConnect(int deviceID, int maxPacketSize) {
        StandInTracker tracker = tracker(deviceID);
        if (tracker == null) {
            return;
        }
        tracker.connected = true;
        PeripheralManagerWrapper.sendPacket(deviceID, LINK_CHECK, Math.min(LINK_CHECK.length, maxPacketSize));
        tracker.notifyPacket(LINK_CHECK_ANSWER);
        if (tracker.registered) {
            PeripheralManagerWrapper.updateStatus(deviceID, PeripheralState.Ready.ordinal());
            PeripheralManagerWrapper.didRetrieveDeviceInfo(deviceID, tracker.deviceInfo());
        } else {
            PeripheralManagerWrapper.updateStatus(deviceID, PeripheralState.Searching.ordinal());
        }
    }

    /**
     * An update cut off by the link going down has failed.
     */
    @Implementation
    protected static void didDisconnect(int deviceID) {
        StandInTracker tracker = tracker(deviceID);
        if (tracker == null) {
            return;
        }
        tracker.connected = false;
        tracker.registering = false;
        tracker.operation = BriratecOperationType.BRIRATEC_OPERATION_IDLE;
        if (tracker.updating) {
            tracker.updating = false;
            PeripheralManagerWrapper.updateFailed(deviceID, UpdateResult.INTERNAL_ERROR.ordinal());
        }
        PeripheralManagerWrapper.updateStatus(deviceID, PeripheralState.Disconnected.ordinal());
    }

    @Implementation
    protected static void receivedPacket(int deviceID, byte[] packet, int packetLength) {
        StandInTracker tracker = tracker(deviceID);
        if (tracker != null) {
            synchronized (tracker) {
                tracker.packetsReceived++;
            }
            PeripheralManagerWrapper.writeLogs(deviceID, Arrays.toString(Arrays.copyOf(packet, packetLength)), true);
        }
    }

    @Implementation
    protected static String getAdvertisingName(String peripheralName) {
        return StandInTracker.advertisingNameFor(peripheralName);
    }

    @Implementation
    protected static boolean isPowered(int deviceID) {
        return linked(deviceID) != null;
    }

    // ---- registration and user ----

    /**
     * The band hands over the string the server registers it with.
     */
    @Implementation
    protected static int beginRegistration(int deviceID) {
        StandInTracker tracker = linked(deviceID);
        if (tracker == null) {
            return PairResult.NO_DEVICE_FOUND.ordinal();
        }
        tracker.registering = true;
        PeripheralManagerWrapper.updateStatus(deviceID, PeripheralState.Registering.ordinal());
        operation(deviceID, tracker, BriratecOperationType.BRIRATEC_OPERATION_AUTH, 10);
        PeripheralManagerWrapper.sendRegistrationInfo(deviceID, tracker.authString());
        operation(deviceID, tracker, BriratecOperationType.BRIRATEC_OPERATION_AUTH, 50);
        return PairResult.SUCCESS.ordinal();
    }

    /**
     * The server accepted the band: it keeps the registration (the server's answer, which may be
     * empty), carries on the day's totals it was given, and is Ready.
     */
    @Implementation
    protected static int finishRegistration(int deviceID, String registrationString,
                                            BriratecActivityData startObj, BriratecActivityData endObj) {
        StandInTracker tracker = linked(deviceID);
        if (tracker == null) {
            return PairResult.NO_DEVICE_FOUND.ordinal();
        }
        if (!tracker.registering) {
            return PairResult.AUTH_ERROR.ordinal();
        }
        synchronized (tracker) {
            tracker.registering = false;
            tracker.registered = true;
            tracker.registrationString = registrationString;
        }
        if (endObj != null) {
            tracker.carryOnDay(endObj);
        }
        operation(deviceID, tracker, BriratecOperationType.BRIRATEC_OPERATION_AUTH, 100);
        PeripheralManagerWrapper.updateStatus(deviceID, PeripheralState.Ready.ordinal());
        PeripheralManagerWrapper.didRetrieveDeviceInfo(deviceID, tracker.deviceInfo());
        operation(deviceID, tracker, BriratecOperationType.BRIRATEC_OPERATION_IDLE, 100);
        return PairResult.SUCCESS.ordinal();
    }

    /**
     * Registers the band without the server, as a debug build may.
     */
    @Implementation
    protected static void debugAuthDevice(int deviceID) {
        StandInTracker tracker = linked(deviceID);
        if (tracker == null) {
            return;
        }
        synchronized (tracker) {
            tracker.registered = true;
        }
        PeripheralManagerWrapper.updateStatus(deviceID, PeripheralState.Ready.ordinal());
        PeripheralManagerWrapper.didRetrieveDeviceInfo(deviceID, tracker.deviceInfo());
    }

    @Implementation
    protected static void updateUser(int deviceID, long userID, BriratecUserProfile profile) {
        StandInTracker tracker = tracker(deviceID);
        if (tracker == null) {
            return;
        }
        synchronized (tracker) {
            tracker.userId = userID;
            tracker.profile = profile;
        }
    }

    /**
     * The band forgets its user and restarts.
     */
    @Implementation
    protected static void removeUser(int deviceID) {
        StandInTracker tracker = tracker(deviceID);
        if (tracker == null) {
            return;
        }
        tracker.forgetUser();
        tracker.restart();
    }

    @Implementation
    protected static boolean setActivityGoal(int deviceID, BriratecActivityGoal newGoal) {
        StandInTracker tracker = tracker(deviceID);
        if (tracker == null) {
            return false;
        }
        synchronized (tracker) {
            tracker.goal = newGoal;
        }
        return true;
    }

    @Implementation
    protected static boolean setMilestones(int deviceID, BriratecActivityGoal[] milestone, int numSet) {
        StandInTracker tracker = tracker(deviceID);
        if (tracker == null) {
            return false;
        }
        synchronized (tracker) {
            tracker.milestones = Arrays.copyOf(milestone, Math.min(numSet, milestone.length));
        }
        return true;
    }

    // ---- versions and ids ----

    @Implementation
    protected static int getVendorID(int deviceID) {
        StandInTracker tracker = tracker(deviceID);
        return tracker == null ? -1 : tracker.vendorId;
    }

    @Implementation
    protected static int getManufacturerID(int deviceID) {
        return tracker(deviceID) == null ? -1 : BriratecManufacturer.MANUFACTURER_BRIRATEC.getId();
    }

    @Implementation
    protected static String getFirmwareVersion(int deviceID) {
        StandInTracker tracker = tracker(deviceID);
        return tracker == null ? null : tracker.getFirmwareVersion();
    }

    @Implementation
    protected static String getFontVersion(int deviceID) {
        StandInTracker tracker = tracker(deviceID);
        return tracker == null ? null : tracker.fontVersion;
    }

    /**
     * The band has no separate radio firmware.
     */
    @Implementation
    protected static String getCypressVersion(int deviceID) {
        return null;
    }

    @Implementation
    protected static int getDeviceCPVersion(int deviceID) {
        StandInTracker tracker = tracker(deviceID);
        return tracker == null ? -1 : tracker.cpVersion;
    }

    // ---- data ----

    @Implementation
    protected static boolean checkForNewData(int deviceID) {
        StandInTracker tracker = linked(deviceID);
        return tracker != null && tracker.hasNewData();
    }

    /**
     * A sync: the day's totals, the minutes since the last sync as a cumulative period (with any
     * earlier periods not yet deleted), the files the whitelist allows, the battery, then idle.
     */
    @Implementation
    protected static int downloadAll(int deviceID) {
        StandInTracker tracker = linked(deviceID);
        if (tracker == null) {
            return NOT_CONNECTED;
        }
        if (tracker.updating || tracker.registering) {
            return BUSY;
        }
        operation(deviceID, tracker, BriratecOperationType.BRIRATEC_OPERATION_SYNC, 0);
        PeripheralManagerWrapper.onActivityUpdate(deviceID, tracker.dayTotals());
        tracker.closePeriod();
        BriratecCumulativeActivityData[] periods;
        synchronized (tracker) {
            periods = tracker.cumulative.toArray(new BriratecCumulativeActivityData[tracker.cumulative.size()]);
        }
        if (periods.length > 0) {
            PeripheralManagerWrapper.didRetrieveCumulativeData(deviceID, periods);
        }
        operation(deviceID, tracker, BriratecOperationType.BRIRATEC_OPERATION_SYNC, 50);
        getFiles(deviceID);
        PeripheralManagerWrapper.batteryStateChanged(deviceID, tracker.getBattery());
        operation(deviceID, tracker, BriratecOperationType.BRIRATEC_OPERATION_SYNC, 100);
        operation(deviceID, tracker, BriratecOperationType.BRIRATEC_OPERATION_IDLE, 100);
        return OK;
    }

    @Implementation
    protected static void resendData(int deviceID) {
        StandInTracker tracker = linked(deviceID);
        if (tracker != null) {
            PeripheralManagerWrapper.onActivityUpdate(deviceID, tracker.dayTotals());
        }
    }

    @Implementation
    protected static boolean deleteActivityDataList(int deviceID, BriratecDateTime[] startTimes, int listSize) {
        StandInTracker tracker = tracker(deviceID);
        return tracker != null && tracker.deleteCumulative(startTimes, listSize);
    }

    /**
     * Clears the band's stored activity and files.
     */
    @Implementation
    protected static int deleteAll(int deviceID) {
        StandInTracker tracker = tracker(deviceID);
        if (tracker == null) {
            return NOT_CONNECTED;
        }
        synchronized (tracker) {
            tracker.closePeriod();
            tracker.cumulative.clear();
            tracker.files.clear();
        }
        return OK;
    }

    @Implementation
    protected static void getFiles(int deviceID) {
        StandInTracker tracker = linked(deviceID);
        if (tracker == null) {
            return;
        }
        for (BriratecFile file : tracker.offloadableFiles()) {
            PeripheralManagerWrapper.didRetrieveBriratecFile(deviceID, new BriratecFile[]{file});
        }
    }

    @Implementation
    protected static void setFileOffloadWhitelist(int deviceID, String[] fileNames, int listSize) {
        StandInTracker tracker = tracker(deviceID);
        if (tracker != null) {
            synchronized (tracker) {
                tracker.fileWhitelist = Arrays.copyOf(fileNames, Math.min(listSize, fileNames.length));
            }
        }
    }

    @Implementation
    protected static int deleteBriratecFile(int deviceId, BriratecFile theFile) {
        StandInTracker tracker = tracker(deviceId);
        if (tracker == null) {
            return NOT_CONNECTED;
        }
        boolean deleted;
        synchronized (tracker) {
            deleted = tracker.files.remove(theFile.getFilename()) != null;
        }
        PeripheralManagerWrapper.didFinishDeletingFile(deviceId, theFile.getFilename(), deleted);
        return deleted ? OK : ERROR;
    }

    @Implementation
    protected static int setUserFile(int deviceID, String filePath, byte[] fileData, int listSize) {
        StandInTracker tracker = linked(deviceID);
        if (tracker == null) {
            return NOT_CONNECTED;
        }
        synchronized (tracker) {
            tracker.userFiles.put(filePath, Arrays.copyOf(fileData, listSize));
        }
        PeripheralManagerWrapper.userFileStatusUpdated(deviceID, true, filePath);
        return OK;
    }

    /**
     * InternalBle passes the file name, its text, the text's byte count and the tracking number;
     * the band shows the text.
     */
    @Implementation
    protected static boolean sendFile(String filePath, String fileName, int fileNum, int logLevelToUse) {
        StandInTracker tracker = linked(logLevelToUse);
        if (tracker == null) {
            return false;
        }
        synchronized (tracker) {
            tracker.shownFiles.put(filePath, fileName);
        }
        return true;
    }

    // ---- alarms, notifications, surveys ----

    /**
     * The band keeps the alarms and their vibration settings and confirms its alarm file. Journal
     * alarms on a band whose journaling was never set make it work journaling out from them.
     */
    @Implementation
    protected static int setVibratingAlarms(int deviceID, BriratecAlarm[] alarmList, int screenId,
                                            int repeatValue, int maxTrys, int durationSeconds) {
        StandInTracker tracker = linked(deviceID);
        if (tracker == null) {
            return NOT_CONNECTED;
        }
        boolean journalAlarms = false;
        for (BriratecAlarm alarm : alarmList) {
            journalAlarms |= alarm.getType() != BriratecAlarm.BriratecAlarmType.BRIRATEC_ALARM_NORMAL
                    && alarm.getType() != BriratecAlarm.BriratecAlarmType.BRIRATEC_ALARM_REMINDER;
        }
        boolean journalingChanged;
        synchronized (tracker) {
            tracker.alarms.clear();
            tracker.alarms.addAll(Arrays.asList(alarmList));
            tracker.alarmVibrations = repeatValue;
            tracker.alarmSnoozeCycles = maxTrys;
            tracker.alarmSeconds = durationSeconds;
            journalingChanged = journalAlarms && tracker.journalingState == JournalingState.Default;
            if (journalingChanged) {
                tracker.journalingState = JournalingState.ComputedFromAlarms;
            }
        }
        PeripheralManagerWrapper.userFileStatusUpdated(deviceID, true, StandInTracker.ALARM_FILE);
        if (journalingChanged) {
            PeripheralManagerWrapper.journalingStateChanged(deviceID, JournalingState.ComputedFromAlarms.ordinal());
        }
        return OK;
    }

    /**
     * A notification with a start time still to come waits on the band; any other is shown.
     */
    @Implementation
    protected static void addNotification(int deviceID, int notifyID, int notifyType, String notifyText,
                                          String insightTitle, BriratecDateTime startTime, BriratecDateTime endTime) {
        StandInTracker tracker = linked(deviceID);
        if (tracker == null) {
            return;
        }
        NotificationState state = shownNow(startTime);
        synchronized (tracker) {
            tracker.notifications.put(notifyID, new String[]{String.valueOf(notifyType), notifyText, insightTitle});
            if (state == NotificationState.BRIRATEC_NOTIFICATION_STATE_SENT) {
                tracker.screenOnCount++;
            }
        }
        PeripheralManagerWrapper.notificationStateChanged(deviceID, notifyID, state.ordinal());
    }

    @Implementation
    protected static void addSurvey(int deviceID, int surveyID, String surveyString, String notificationText,
                                    BriratecDateTime startTime, BriratecDateTime endTime) {
        StandInTracker tracker = linked(deviceID);
        if (tracker == null) {
            return;
        }
        NotificationState state = shownNow(startTime);
        synchronized (tracker) {
            tracker.surveys.put(surveyID, new String[]{notificationText, surveyString});
            if (state == NotificationState.BRIRATEC_NOTIFICATION_STATE_SENT) {
                tracker.screenOnCount++;
            }
        }
        PeripheralManagerWrapper.surveyStateChanged(deviceID, surveyID, state.ordinal());
    }

    private static NotificationState shownNow(BriratecDateTime startTime) {
        return startTime != null && startTime.toDate().getTime() > System.currentTimeMillis()
                ? NotificationState.BRIRATEC_NOTIFICATION_STATE_QUEUED
                : NotificationState.BRIRATEC_NOTIFICATION_STATE_SENT;
    }

    // ---- modes ----

    @Implementation
    protected static int getJournalingState(int deviceID) {
        StandInTracker tracker = tracker(deviceID);
        return (tracker == null ? JournalingState.Default : tracker.journalingState).ordinal();
    }

    @Implementation
    protected static int getSleepTrackingState(int deviceID) {
        StandInTracker tracker = linked(deviceID);
        return (tracker == null ? SleepTrackingState.BRIRATEC_SLEEP_TRACKING_UNKNOWN : tracker.sleepState).ordinal();
    }

    @Implementation
    protected static void enableSleepTrackingMode(int deviceID) {
        setSleep(deviceID, SleepTrackingState.BRIRATEC_SLEEP_TRACKING_ON);
    }

    @Implementation
    protected static void disableSleepTrackingMode(int deviceID) {
        setSleep(deviceID, SleepTrackingState.BRIRATEC_SLEEP_TRACKING_OFF);
    }

    private static void setSleep(int deviceID, SleepTrackingState state) {
        StandInTracker tracker = linked(deviceID);
        if (tracker == null) {
            return;
        }
        synchronized (tracker) {
            tracker.sleepState = state;
        }
        PeripheralManagerWrapper.sleepTrackingStateChanged(deviceID, state.ordinal());
    }

    @Implementation
    protected static boolean enableInteractiveMode(int deviceID) {
        return setInteractive(deviceID, true);
    }

    @Implementation
    protected static boolean disableInteractiveMode(int deviceID) {
        return setInteractive(deviceID, false);
    }

    private static boolean setInteractive(int deviceID, boolean interactive) {
        StandInTracker tracker = linked(deviceID);
        if (tracker == null) {
            return false;
        }
        synchronized (tracker) {
            tracker.interactive = interactive;
        }
        return true;
    }

    @Implementation
    protected static void setCustomActivity(int deviceID, int activityValueSteps, int minutes) {
        StandInTracker tracker = tracker(deviceID);
        if (tracker != null) {
            synchronized (tracker) {
                tracker.customActivity = activityValueSteps;
                tracker.customActivityProgress = minutes;
            }
        }
    }

    /**
     * The band asks the phone whether music plays, to show the right music control.
     */
    @Implementation
    protected static void musicPlayingStateChanged(int deviceID) {
        StandInTracker tracker = linked(deviceID);
        if (tracker != null) {
            boolean playing = PeripheralManagerWrapper.isMusicPlaying();
            synchronized (tracker) {
                tracker.musicPlaying = playing;
            }
        }
    }

    /**
     * The band's clock follows the phone's, which is the clock this stand-in reads.
     */
    @Implementation
    protected static void resyncTime(int deviceID) {
        Log.d(TAG, "Tracker " + deviceID + " clock set");
    }

    // ---- battery and status ----

    @Implementation
    protected static int getBattery(int deviceID) {
        StandInTracker tracker = linked(deviceID);
        return tracker == null ? -1 : tracker.getBattery();
    }

    @Implementation
    protected static boolean checkBattery(int deviceID) {
        StandInTracker tracker = linked(deviceID);
        if (tracker == null) {
            return false;
        }
        PeripheralManagerWrapper.batteryStateChanged(deviceID, tracker.getBattery());
        return true;
    }

    @Implementation
    protected static BriratecOperationStatus getOperationStatus(int deviceID) {
        StandInTracker tracker = tracker(deviceID);
        if (tracker == null) {
            return new BriratecOperationStatus(BriratecOperationType.BRIRATEC_OPERATION_UNKNOWN, 0);
        }
        return new BriratecOperationStatus(tracker.operation, tracker.operationProgress);
    }

    // ---- firmware ----

    /**
     * Installs the image in the file: refused with NOT_EMPTY while minutes wait for a sync, with
     * LOW_POWER on a low battery and with BUSY during another operation; otherwise progress in
     * tenths, the new version and its device info.
     */
    @Implementation
    protected static int runUpdateWithFileName(int deviceID, String fileName, boolean reset) {
        StandInTracker tracker = linked(deviceID);
        if (tracker == null) {
            return UpdateResult.INTERNAL_ERROR.ordinal();
        }
        byte[] image;
        try {
            image = Files.readAllBytes(new File(fileName).toPath());
        } catch (IOException e) {
            Log.e(TAG, "No firmware image at " + fileName);
            return UpdateResult.INTERNAL_ERROR.ordinal();
        }
        synchronized (tracker) {
            if (tracker.hasUnsyncedMinutes()) {
                return UpdateResult.NOT_EMPTY.ordinal();
            }
            if (tracker.lowOnPowerForUpdate()) {
                return UpdateResult.LOW_POWER.ordinal();
            }
            if (tracker.operation != BriratecOperationType.BRIRATEC_OPERATION_IDLE || tracker.updating) {
                return UpdateResult.BUSY.ordinal();
            }
            tracker.updating = true;
        }
        for (int tenth = 0; tenth <= 10; tenth++) {
            operation(deviceID, tracker, BriratecOperationType.BRIRATEC_OPERATION_UPDATE, tenth * 10);
            PeripheralManagerWrapper.updateProgress(deviceID, tenth / 10.0);
        }
        tracker.install(image);
        synchronized (tracker) {
            tracker.updating = false;
        }
        PeripheralManagerWrapper.updateCompleted(deviceID);
        operation(deviceID, tracker, BriratecOperationType.BRIRATEC_OPERATION_IDLE, 100);
        PeripheralManagerWrapper.didRetrieveDeviceInfo(deviceID, tracker.deviceInfo());
        return UpdateResult.SUCCESS.ordinal();
    }

    // ---- logs and tests ----

    @Implementation
    protected static int flushMessageLog(int deviceID) {
        StandInTracker tracker = tracker(deviceID);
        if (tracker == null) {
            return NOT_CONNECTED;
        }
        PeripheralManagerWrapper.writeLogs(deviceID, "log flushed", false);
        return OK;
    }

    @Implementation
    protected static void setLogWrite(int deviceID, boolean shouldLog) {
        StandInTracker tracker = tracker(deviceID);
        if (tracker != null) {
            tracker.logging = shouldLog;
        }
    }

    /**
     * The band has no file test mode; the test ends at once.
     */
    @Implementation
    protected static void startFileTests(int deviceID) {
        PeripheralManagerWrapper.testUpdateStatus(deviceID, "file tests not supported");
        PeripheralManagerWrapper.testEnded(deviceID);
    }

    @Implementation
    protected static boolean startFileTestsWithParameters(int deviceID, int numFiles, int minFileSize,
                                                          int maxFileSize, int parallelTransfers,
                                                          boolean reportData, int timeoutSec) {
        startFileTests(deviceID);
        return false;
    }

    @Implementation
    protected static void crash() {
        throw new IllegalStateException("Tracker SDK core crash requested");
    }
}
