/*
 * Holds one alarm's time, weekday repeats, message and sync state, and converts it to and from the
 * JSON exchanged with the server. getAlarmFromJsonObject and getAlarmFromType build a JournalAlarm
 * when the type is "journal" and a plain Alarm otherwise. copy passes getType and getSubType back
 * into getAlarmFromType, so an overriding type selects the matching class. repeatingDays is
 * indexed by DayOfWeek ordinal, Sunday at 0, and the JSON day array carries those same indexes.
 * Two flags record whether the server and the device hold the current values, and setUnsynced
 * clears both after a local edit.
 */
package com.briratec.app.android.alarm;

import com.briratec.app.android.features.journal.JournalAlarm;
import com.briratec.app.model.database.table.row.Row;
import com.briratec.sdk.BriratecAlarm;

import java.io.Serializable;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Alarm extends Row implements Serializable {

    private static final long serialVersionUID = 11298L;

    private int hour = 0;
    private int minute = 0;
    private boolean on = true;
    /**
     * One flag per DayOfWeek, indexed by ordinal: index 0 is SUNDAY and index 6 is SATURDAY.
     */
    private boolean repeatingDays[] = new boolean [DayOfWeek.values().length];
    private String message = null;
    private boolean syncedToServer = false;
    private boolean syncedToDevice = false;
    private boolean deleted = false;
    /**
     * Neither read from nor written to JSON; the JSON constructor resets it to 0.
     */
    private int index = 0;
    /**
     * Next trigger time in seconds; AlarmAdapter treats 0 as no pending time.
     */
    private long epoch = 0;

    public Alarm () {
    }

    /**
     * Builds an alarm as received from the server, so syncedToServer starts true and
     * syncedToDevice false. A missing required key throws JSONException, and a day number outside
     * 0 to 6 throws ArrayIndexOutOfBoundsException. Example: repeatDaysOfWeek [1,5] sets MONDAY
     * and FRIDAY.
     */
    protected Alarm (JSONObject alarmObject) throws JSONException {

        this.hour = alarmObject.getInt("alarmHour");
        this.minute = alarmObject.getInt("alarmMinute");
        this.on = alarmObject.getBoolean("isAlarmActive");
        this.repeatingDays = new boolean[DayOfWeek.values().length];
        JSONArray daysOfWeek = alarmObject.getJSONArray("repeatDaysOfWeek");
        for (int i = 0; i < daysOfWeek.length(); i++) {
            int day = daysOfWeek.getInt(i);
            this.repeatingDays[day] = true;
        }
        this.message = alarmObject.getString("alarmMessage");
        this.syncedToServer = true;
        this.syncedToDevice = false;
        // isDeleted is optional and defaults to false; every other key this constructor reads is
        // required.
        this.deleted = alarmObject.optBoolean("isDeleted", false);
        this.index = 0;
        this.epoch = alarmObject.getLong("nextAlarmEpoch");
    }

    /**
     * A missing type, or any value other than "journal", yields a plain Alarm.
     */
    static Alarm getAlarmFromJsonObject (JSONObject alarmObject) throws JSONException {


        String type = alarmObject.optString("type", null);

        if(type != null && type.equals("journal")) {
            return new JournalAlarm(alarmObject);
        }

        return new Alarm(alarmObject);
    }



    public static Alarm getAlarmFromType(String alarmType, String journalCategory) {

        if(alarmType != null && alarmType.equals("journal")) {
            return new JournalAlarm(journalCategory);
        }

        return new Alarm();
    }

    /**
     * Copies field by field, including id and sync flags, and gives the copy its own repeatingDays
     * array so later day edits on one alarm do not reach the other.
     */
    public Alarm copy() {

        Alarm alarm = Alarm.getAlarmFromType(this.getType(), this.getSubType());

        alarm.setId(this.getId());
        alarm.hour = this.hour;
        alarm.minute = this.minute;
        alarm.on = this.on;
        alarm.repeatingDays = Arrays.copyOf(this.repeatingDays, this.repeatingDays.length);
        alarm.message = this.message;
        alarm.syncedToServer = this.syncedToServer;
        alarm.syncedToDevice = this.syncedToDevice;
        alarm.deleted = this.deleted;
        alarm.index = this.index;
        alarm.epoch = this.epoch;

        return alarm;
    }

    /**
     * Compares id, every field, type and subtype, and requires the same runtime class, so an Alarm
     * never equals a subclass instance that holds the same values.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Alarm alarm = (Alarm) o;
        if(this.getId() != alarm.getId()) return false;
        if(this.getHour() != alarm.getHour()) return false;
        if(this.getMinute() != alarm.getMinute()) return false;
        if(this.isOn() != alarm.isOn()) return false;
        if(!Arrays.equals(this.getRepeatingDays(), alarm.getRepeatingDays())) return false;
        if(!(this.getMessage() == null ? alarm.getMessage() == null : this.getMessage().equals(alarm.getMessage()))) return false;
        if(this.isSyncedToServer() != alarm.isSyncedToServer()) return false;
        if(this.isSyncedToDevice() != alarm.isSyncedToDevice()) return false;
        if(this.isDeleted() != alarm.isDeleted()) return false;
        if(this.getIndex() != alarm.getIndex()) return false;
        if(this.getEpoch() != alarm.getEpoch()) return false;
        if(!(this.getType() == null ? alarm.getType() == null : this.getType().equals(alarm.getType()))) return false;
        if(!(this.getSubType() == null ? alarm.getSubType() == null : this.getSubType().equals(alarm.getSubType()))) return false;

        return true;
    }

    public long getEpoch() {
        return epoch;
    }

    public int getHour() {
        return hour;
    }

    public int getIndex() {
        return index;
    }

    public String getMessage() {
        return message;
    }

    public int getMinute() {
        return minute;
    }

    /**
     * Returns the live array, so a caller that changes it changes this alarm.
     */
    public boolean[] getRepeatingDays() {
        return repeatingDays;
    }

    public BriratecAlarm.BriratecAlarmType getBriratecAlarmType() {
        return BriratecAlarm.BriratecAlarmType.BRIRATEC_ALARM_NORMAL;
    }

    public String getSubType() {
        return null;
    }

    public String getType() {
        return null;
    }

    @Override
    public int hashCode() {
        long id = getId();
        int result = (int) (id ^ (id >>> 32));
        result = 31 * 31 * result + hour;
        result = 31 * result + minute;
        result = 31* result + (on ? 1 : 0);
        result = 31 * result + ((repeatingDays != null) ? Arrays.hashCode(repeatingDays) : 0);
        result = 31 * result + (message == null ? 0 : message.hashCode());
        result = 31 * result + (syncedToServer ? 1 : 0);
        result = 31 * result + (syncedToDevice ? 1 : 0);
        result = 31 * result + (deleted ? 1 : 0);
        result = 31 * result + index;
        // Restarts from the epoch; the values above do not end up in the hash
        result = (int) (epoch ^ (epoch >>> 32));
        // Only epoch, type and subtype reach the returned value, and equals compares all three, so
        // equal alarms still hash equally.
        result = 31 * 31 * result + (getType() == null ? 0 : getType().hashCode());
        result = 31 * result + (getSubType() == null ? 0 : getSubType().hashCode());

        return result;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean isOn() {
        return on;
    }

    public boolean isSyncedToDevice() {
        return syncedToDevice;
    }

    public boolean isSyncedToServer() {
        return syncedToServer;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public void setEpoch(long epoch) {
        this.epoch = epoch;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public void setOn(boolean on) {
        this.on = on;
    }

    /**
     * Writes at the enum's ordinal, matching the indexing used by the JSON conversions.
     */
    public void setRepeatingDay(DayOfWeek day, boolean repeat) {
        this.repeatingDays[day.ordinal()] = repeat;
    }

    /**
     * Keeps the given array itself, not a copy; code here indexes it up to 6.
     */
    public void setRepeatingDays(boolean[] repeatingDays) {
        this.repeatingDays = repeatingDays;
    }

    public void setSyncedToDevice(boolean syncedToDevice) {
        this.syncedToDevice = syncedToDevice;
    }

    public void setSyncedToServer(boolean syncedToServer) {
        this.syncedToServer = syncedToServer;
    }

    /**
     * Called on every local edit, so the alarm shows as unsaved until the next sync.
     */
    public void setUnsynced() {
        this.syncedToDevice = false;
        this.syncedToServer = false;
    }

    /**
     * Writes an index only for each true entry, so a Monday and Friday alarm gives
     * repeatDaysOfWeek [1,5], which the constructor reads back. With org.json, putting a null
     * value leaves the key out, so a plain Alarm's null type, or a null message, produces no key.
     * Index and the sync flags are not written.
     */
    public JSONObject toJsonObject() throws JSONException {

        JSONObject data = new JSONObject();
        data.put("alarmHour", hour);
        data.put("alarmMinute", minute);
        data.put("isAlarmActive", on);
        JSONArray daysOfWeek = new JSONArray();

        for (int i = 0; i < repeatingDays.length; i++) {

            if (repeatingDays[i]) {
                daysOfWeek.put(i);
            }
        }

        data.put("repeatDaysOfWeek", daysOfWeek)
            .put("alarmMessage", message)
            .put("isDeleted", deleted)
            .put("nextAlarmEpoch", epoch)
            .put("type", getType());

        return data;
    }

    @Override
    public String toString() {
        return "Alarm set to: " + hour + " hours and " + minute + " minutes";
    }


    /**
     * calendarDay runs from 1 for Sunday to 7 for Saturday, one more than the ordinal and equal to
     * java.util.Calendar's day constants; AlarmAdapter subtracts 1 to get the array index.
     */
    public enum DayOfWeek {

        SUNDAY(1),
        MONDAY(2),
        TUESDAY(3),
        WEDNESDAY(4),
        THURSDAY(5),
        FRIDAY(6),
        SATURDAY(7);

        final int calendarDay;

        DayOfWeek (int calendarDay) {
            this.calendarDay = calendarDay;
        }

        public int getCalendarDay() {
            return calendarDay;
        }
    }
}
