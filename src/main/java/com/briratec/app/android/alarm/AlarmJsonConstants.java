/*
 * Holds string keys and values shared by alarm code; most are package-private, so only classes in
 * this package can use them, while the journal key and the three category values are public.
 */
package com.briratec.app.android.alarm;

public class AlarmJsonConstants {

    static final String ALARMS = "Alarms";

    static final String ALARM_HOUR = "alarmHour";

    static final String ALARM_MINUTE = "alarmMinute";

    static final String ALARM_MESSAGE = "alarmMessage";

    static final String REPEAT_DAYS_OF_WEEK = "repeatDaysOfWeek";

    static final String IS_ALARM_ACTIVE = "isAlarmActive";

    static final String NUMBER_OF_ALARMS = "NumberOfAlarms";

    static final String ALARM_VERSION = "AlarmVersion";

    static final String IS_DELETED = "isDeleted";

    static final String TYPE = "type";

    static final String NEXT_ALARM_EPOCH = "nextAlarmEpoch";

    static final String DISABLED = "Disabled";

    public static final String JOURNAL = "journal";

    public static final String PFIZER_JOURNAL_CATEGORY = "pfizer";

    public static final String BABY_JOURNAL_CATEGORY = "baby";

    public static final String PARENT_JOURNAL_CATEGORY = "parent";

}
