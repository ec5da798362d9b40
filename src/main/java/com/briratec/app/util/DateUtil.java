/*
 * Provides static date and time helpers for the app. They convert milliseconds, seconds and
 * minutes; build localized relative and elapsed-time strings from string and plural resources;
 * find day, week and field boundaries; build week-range labels; compute age from a birthday; and
 * convert between Date or Calendar and the SDK's BriratecDateTime and BriratecDate in local or UTC
 * time. The methods are independent of one another. The only shared state is three static
 * SimpleDateFormat instances that several methods reuse.
 */
package com.briratec.app.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.briratec.app.android.R;
import com.briratec.app.android.alarm.Alarm;
import com.briratec.sdk.BriratecAlarm;
import com.briratec.sdk.BriratecDate;
import com.briratec.sdk.BriratecDateTime;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class DateUtil {
    private static final String TAG = "DateUtil";
    /**
     * This is the only public constant; it equals 3,600,000.
     */
    public static final long milliseconds_in_hour = 60 * 60 * 1000;
    private static final long milliseconds_in_minute = 60 * 1000;
    private static final long milliseconds_in_day = 60 * 60 * 1000 * 24;
    /**
     * The product is computed in int arithmetic before widening to long; 604,800,000 stays below
     * the int maximum, so the value is exact.
     */
    private static final long milliseconds_in_week = 60 * 60 * 1000 * 24 * 7;

    /**
     * Shared by getDateFormatter, getFormattedDateString, getDateFromString,
     * getDateFromMillisAsString and getCurrentDateAsString; it works in the default time zone.
     */
    private static final SimpleDateFormat dateWithoutTimeFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    /**
     * Shared by getStringFromEpoch and, through getDateTimeFromString, by
     * getLocalDateTimeFromString; it works in the default time zone.
     */
    private static final SimpleDateFormat dateWithTimeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    /**
     * The default locale is captured once when the class loads, unlike the formatters built per
     * call below.
     */
    private static final SimpleDateFormat oldMonthFormat = new SimpleDateFormat(
            "MMM yyyy", Locale.getDefault());


    /**
     * Returns the shared instance itself, so a pattern or time-zone change made by the caller
     * affects every method that uses it.
     */
    public static SimpleDateFormat getDateFormatter() {
        return dateWithoutTimeFormatter;
    }


    /**
     * Converts milliseconds to minutes.
     */
    public static int millisecondsToMinutes(long milliseconds) {
        // Integer division truncates, so 119,999 ms gives 1 minute.
        return (int) (milliseconds / milliseconds_in_minute);
    }

    /**
     * Returns the epoch second.
     */
    public static long epochSec() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Generates a string like '3 min ago' or '3 days ago'
     */
    public static String timeSinceFromMillis(
            Context context, long milliTimeStamp, long milliCurrentTimeStamp) {
        // Both values are truncated to whole seconds before the gap is taken; for example, 1,500
        // ms and 3,400 ms become 1 and 3, a gap of 2 seconds.
        long timeStamp = milliTimeStamp / 1000;
        long currentTimeStamp = milliCurrentTimeStamp / 1000;
        return timeStringFromTimeStamp(context, timeStamp, currentTimeStamp);
    }

    /**
     * Generates a string like '3 min ago' or '3 days ago'
     */
    public static String timeStringFromTimeStamp(
            Context context, long timeStamp, long currentTimeStamp) {
        String timeStr = "";

        final Resources resources = context.getResources();
        // A timestamp of 0 means no time and yields an empty string instead of a gap measured from
        // the epoch.
        if (timeStamp != 0) {
            // The thresholds are strict. A gap of exactly 86,400 seconds falls to the hours branch
            // as 24 hours, while 90,000 gives 1 day. A gap of zero or less, meaning a future time,
            // gives "now".
            int timeGap = (int) (currentTimeStamp - timeStamp);
            if (timeGap > 86400) {
                int days = timeGap / 86400;
                timeStr = String.format(context.getString(R.string.ago),
                        resources.getQuantityString(R.plurals.days, days, days));
            } else if (timeGap > 3600) {
                int hours = timeGap / 3600;
                timeStr = String.format(context.getString(R.string.ago),
                        resources.getQuantityString(R.plurals.hours, hours, hours));
            } else if (timeGap > 60) {
                // Minutes and seconds use a number-and-unit format instead of plural resources.
                timeStr = String.format(context.getString(R.string.number_unit_ago),
                        timeGap / 60, context.getString(R.string.min));
            } else if (timeGap > 0) {
                timeStr = String.format(context.getString(R.string.number_unit_ago), timeGap,
                        context.getString(R.string.sec));
            } else {
                timeStr = context.getString(R.string.now);
            }
        }
        return timeStr.trim();
    }

    /**
     * Generates a string of elapsed hours and minutes from millis
     */
    public static String elapsedHoursMinsFromMillis(Context context, long milliseconds) {
        String timeStr = "";
        // For 5,400,000 ms, hours is 1 and minutes is 5,400,000 % 3,600,000 / 60,000 = 30.
        long hours = milliseconds / milliseconds_in_hour;
        if (hours > 0) {
            timeStr = context.getResources().getQuantityString(R.plurals.hours, (int) hours, (int) hours);
        }
        long minutes = milliseconds % milliseconds_in_hour / milliseconds_in_minute;
        // Minutes are shown when non-zero, or when there are no hours at all
        if (minutes > 0 || hours == 0) {
            timeStr = timeStr + " " + String.format(context.getString(R.string.number_unit), minutes,
                    context.getString(R.string.min));
        }
        // The trim removes the leading space added when there is no hours text.
        return timeStr.trim();
    }

    // Formats minutes as hours and minutes
    public static String getHoursAndMinutesFromMinutes(Context context, int minutes) {
        // For example, 135 gives 2 hours and 15 minutes.
        int hours = minutes / 60; //since both are ints, you get an int
        int remainingMinutes = minutes % 60;

        return String.format(context.getResources().getString(R.string.hours_minutes_format),
                hours, remainingMinutes);
    }

    /**
     * Generates a string of hours, minutes and seconds from millis
     */
    public static String getElapsedTimeInHoursMinutesSeconds(Context c, long timeMilliseconds) {

        // Each part is the total in that unit minus what the larger unit already covers. For
        // 3,723,000 ms this gives 1 hour, 62 − 60 = 2 minutes and 3,723 − 3,720 = 3 seconds. Hours
        // are not capped at 24.
        return String.format(c.getString(R.string.hours_minutes_seconds_alt),
                TimeUnit.MILLISECONDS.toHours(timeMilliseconds),
                TimeUnit.MILLISECONDS.toMinutes(timeMilliseconds) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(timeMilliseconds)),
                TimeUnit.MILLISECONDS.toSeconds(timeMilliseconds) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timeMilliseconds)));
    }


    /**
     * Converts local milliseconds to UTC milliseconds.
     *
     * @param localMilliseconds for local timezone
     * @return milliseconds time in UTC timeZone
     */
    public static long convertLocalMillisToUTC(long localMilliseconds) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(localMilliseconds);
        TimeZone tz = cal.getTimeZone();

        // Returns offset in milliseconds
        int msFromGMT = tz.getRawOffset();

        // Whether DST savings are added depends on the current moment, not on localMilliseconds.
        if (tz.inDaylightTime(new Date())) {
            msFromGMT += tz.getDSTSavings();
        }

        // Division and remainder both truncate toward zero. For example, +5:30 (19,800,000 ms)
        // gives 5 and 30, and the calendar moves back 5:30; −3:30 gives −3 and −30, and it moves
        // forward 3:30.
        int gmtOffsetHour = (((msFromGMT / 1000) / 60) / 60);
        int gmtOffsetMinute = (((msFromGMT / 1000) / 60) % 60);

        cal.add(Calendar.HOUR_OF_DAY, -gmtOffsetHour);
        cal.add(Calendar.MINUTE, -gmtOffsetMinute);
        return cal.getTimeInMillis();
    }

    /**
     * Parses and then reformats with the same pattern, which pads single-digit fields. Text after
     * the date is ignored, and a ParseException yields an empty string.
     */
    public static String getFormattedDateString(String response) {
        String responseString = "";
        try {
            Date date = dateWithoutTimeFormatter.parse(response);
            responseString = dateWithoutTimeFormatter.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return responseString;
    }

    /**
     * Returns today's start in the default time zone.
     */
    public static Date getMidnight() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /**
     * Milliseconds keep their current value, so the result lies between 23:59:59.000 and
     * 23:59:59.999; setToEndOfDay sets 999 instead.
     */
    public static Date getEndOfDay() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        return c.getTime();
    }

    public static Date getStartOfYesterday() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // The time is zeroed first and a day is subtracted after; Calendar rolls over month and
        // year boundaries.
        c.add(Calendar.DAY_OF_YEAR, -1);
        return c.getTime();
    }

    /**
     * For the current year this returns the full month name only; otherwise it returns a short
     * month plus the year.
     */
    public static String getMonthWithPastYear(Calendar c) {
        // If the given Calendar's year is this year
        if (c.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)) {
            return c.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());

        } else {
            return oldMonthFormat.format(c.getTime());
        }

    }

    /**
     * The week comparisons use the default locale's first day of week, so the week boundary
     * follows the device settings.
     */
    public static String getShortDayName(Calendar c) {

        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d", Locale.getDefault());
        SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
        String date;

        final Calendar thisWeek = Calendar.getInstance();
        final Calendar lastWeek = Calendar.getInstance();
        // A copy of now moved back one week serves as the reference point for last week.
        lastWeek.add(Calendar.WEEK_OF_YEAR, -1);

        // If it's today's week or last week's, just return day
        if (DateUtil.shareSamePeriod(c, thisWeek, Calendar.WEEK_OF_YEAR)
                || DateUtil.shareSamePeriod(c, lastWeek, Calendar.WEEK_OF_YEAR)) {
            date = dayFormat.format(c.getTime());

        } else {
            // Otherwise return the month and day, e.g. Aug 6
            date = dateFormat.format(c.getTime());
        }

        return date;
    }

    /**
     * Compares one field and, unless that field is YEAR, also compares YEAR through a single
     * recursive call. For example, an equal MONTH in different years returns false.
     */
    public static boolean shareSamePeriod(
            final Calendar calendar1, final Calendar calendar2, final int calendarField) {
        boolean samePeriod = calendar1.get(calendarField) == calendar2.get(calendarField);

        if (samePeriod) {
            // Make sure it's the same year, too... don't want to match up with same period next year
            if (calendarField != Calendar.YEAR) {
                samePeriod = shareSamePeriod(calendar1, calendar2, Calendar.YEAR);
            }
        }

        return samePeriod;
    }

    /**
     * Returns the this-week or last-week string for recent weeks; otherwise it returns a range
     * from the week's first to last day. skipRecentLabels only decides whether a year may be
     * appended.
     */
    public static String getWeeklyLabel(Context context, Calendar calendar, boolean skipRecentLabels) {
        String date;

        final Calendar thisWeek = Calendar.getInstance();
        final Calendar lastWeek = Calendar.getInstance();
        lastWeek.add(Calendar.WEEK_OF_YEAR, -1);

        // If it's today's week or last week's, return a relative label
        if (DateUtil.shareSamePeriod(calendar, thisWeek, Calendar.WEEK_OF_YEAR)) {
            return context.getResources().getString(R.string.this_week);

        } else if (DateUtil.shareSamePeriod(calendar, lastWeek, Calendar.WEEK_OF_YEAR)) {
            return context.getResources().getString(R.string.last_week);

        } else {
            // The input is cloned so the caller's calendar is not modified. The end moves to the
            // week's last day at 23:59:59.999 and the start to its first day at 00:00.
            final Calendar weekEnd = (Calendar) calendar.clone();
            setToEndOfPeriod(weekEnd, Calendar.DAY_OF_WEEK);

            final Calendar weekStart = (Calendar) calendar.clone();
            setToStartOfPeriod(weekStart, Calendar.DAY_OF_WEEK);

            // Don't display year until it's not in this year
            String monthFormat = "MMM ";
            String dayFormat = "d";

            // If month is different, add month to endDay formatting
            if (!shareSamePeriod(weekEnd, weekStart, Calendar.MONTH)) {
                dayFormat = monthFormat + dayFormat;
            }

            // If not in this year, add year formatting
            final String yearFormat = " yyyy";

            final boolean weekEndIsInYear = DateUtil.shareSamePeriod(weekEnd, thisWeek, Calendar.YEAR);
            final boolean yearChanged = !DateUtil.shareSamePeriod(weekStart, weekEnd, Calendar.YEAR);
            final boolean weekStartIsInYear = DateUtil.shareSamePeriod(weekStart, thisWeek, Calendar.YEAR);

            final String startFormat;

            // If the week's end is outside the current year, the end gets a year, and so does the
            // start when the week crosses a year boundary. If only the start is outside the
            // current year, only the start gets one. Otherwise neither does. When skipRecentLabels
            // is false, no year is ever shown.
            if (skipRecentLabels) {
                // Don't display year if it's this year or the last week of last year
                // e.g.: MAY 31- JUN 6
                if (!weekEndIsInYear) {
                    dayFormat += yearFormat;

                    if (yearChanged) {
                        startFormat = monthFormat + "d" + yearFormat;
                    } else {
                        startFormat = monthFormat + "d";
                    }
                } else if (!weekStartIsInYear) {
                    startFormat = monthFormat + "d" + yearFormat;
                } else {
                    startFormat = monthFormat + "d";
                }
            } else {
                startFormat = monthFormat + "d";
            }

            final String startDay = new SimpleDateFormat(
                    startFormat, Locale.getDefault()).format(weekStart.getTime());
            final String endDay = new SimpleDateFormat(
                    dayFormat, Locale.getDefault()).format(weekEnd.getTime());
            // The format_range resource receives the start first and then the end.
            date = context.getResources().getString(R.string.format_range, startDay, endDay);
        }

        return date;
    }

    /**
     * The time is set to end of day first; the date changes after that keep those time fields.
     */
    public static void setToEndOfPeriod(Calendar calendar, int period) {
        setToEndOfDay(calendar);

        if (period == Calendar.DAY_OF_WEEK) {
            // For a week, this moves to the first day of the current week, adds one week, and
            // steps back a day to reach the last day.
            calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
            calendar.add(Calendar.WEEK_OF_YEAR, 1);
            calendar.add(Calendar.DAY_OF_WEEK, -1);
        } else {
            // For other fields, this uses the actual maximum; for example, DAY_OF_MONTH in a
            // 30-day month becomes 30.
            calendar.set(period, calendar.getActualMaximum(period));
        }
    }

    public static void setToEndOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
    }

    public static void setToStartOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    public static void setToStartOfPeriod(Calendar calendar, int period) {
        setToStartOfDay(calendar);

        if (period == Calendar.DAY_OF_WEEK) {
            calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
        } else {
            // For other fields, this uses the actual minimum; for example, DAY_OF_MONTH and
            // DAY_OF_YEAR become 1.
            calendar.set(period, calendar.getActualMinimum(period));
        }
    }

    private static Calendar getCalendar(Date date) {
        // The Locale.US calendar still uses the default time zone.
        Calendar cal = Calendar.getInstance(Locale.US);
        cal.setTime(date);
        return cal;
    }

    /**
     * Takes the difference in years and subtracts one if the birthday's month and day have not yet
     * been reached this year. Someone born on the 29th of February is counted a year older on 1
     * March in non-leap years, because on the 28th the day comparison 29 > 28 holds. A future date
     * gives a negative age.
     */
    public static int getAge(Date DOB) {

        Calendar dob = getCalendar(DOB);
        Calendar today = Calendar.getInstance();

        int curYear = today.get(Calendar.YEAR);
        int dobYear = dob.get(Calendar.YEAR);

        int age = curYear - dobYear;

        // If the birthday hasn't occurred yet this year, subtract 1
        int curMonth = today.get(Calendar.MONTH);
        int dobMonth = dob.get(Calendar.MONTH);
        if (dobMonth > curMonth) {
            // this year can't have occurred yet
            age--;
        } else if (dobMonth == curMonth) {
            if (dob.get(Calendar.DAY_OF_MONTH) > today.get(Calendar.DAY_OF_MONTH))
                // this year can't have occurred yet
                age--;
        }
        return age;
    }

    public static String getUTCTimeStringFromMillis(long time) {
        // The literal T is surrounded by spaces in the output, and the fields are in UTC.
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd 'T' HH:mm:ss", Locale.US);
        sf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = new Date(time);

        return sf.format(date);
    }

    public static BriratecDateTime getBriratecDateTimeFromDate(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        // Calendar months are 0-based, while BriratecDateTime months run 1 to 12. The default time
        // zone is used, and seconds are dropped.
        return new BriratecDateTime(cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH) + 1,
                cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE));
    }

    /**
     * Reads the fields in UTC instead of the default zone; seconds are dropped.
     */
    public static BriratecDateTime getBriratecDateTimeFromUTCmillis(long millis) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTimeInMillis(millis);

        return new BriratecDateTime(cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH) + 1,
                cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE));
    }

    public static int getCurrentDayOfWeek() {
        Calendar calendar = Calendar.getInstance();
        // Calendar numbering runs from Sunday = 1 to Saturday = 7.
        return calendar.get(Calendar.DAY_OF_WEEK);
    }

    public static String getCurrentTimeUTC() {
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        sf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = new Date();
        return sf.format(date);
    }

    /**
     * Gives the same UTC fields as getCurrentTimeUTC, separated by commas, which makes six parts
     * when split.
     */
    public static String getCurrentTimeUTCWithCommas() {
        SimpleDateFormat sf = new SimpleDateFormat("yyyy,MM,dd,HH,mm,ss", Locale.getDefault());
        sf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = new Date();
        return sf.format(date);
    }

    public static String getHeartrateLastUpdatedString(Date lastUpdatedDate, Context mContext) {
        String lastUpdatedString = "";
        Date currentDate = new Date();


        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM d, yyyy", Locale.getDefault());

        // if the dates are equal and current day return "Today"
        // if the last updated date is at most a day before the current date it should show "Yesterday"

        long millisecondsApart = currentDate.getTime() - lastUpdatedDate.getTime();
        Log.d(TAG, "millisecondsApart: " + millisecondsApart);

        final Date dateFromMillis = new Date(lastUpdatedDate.getTime());

        // An epoch value of 0 means there is no data yet.
        if (dateFromMillis.getTime() == 0) {
            lastUpdatedString = mContext.getString(R.string.heartrate_tile_collecting_data);
        } else if (simpleDateFormat.format(dateFromMillis).equals(simpleDateFormat.format(currentDate))) {
            lastUpdatedString = mContext.getString(R.string.heartrate_tile_today);

        } else if (dateFromMillis.before(currentDate) && millisecondsApart <= milliseconds_in_day) {
            lastUpdatedString = mContext.getString(R.string.heartrate_tile_yesterday);

        } else if (dateFromMillis.before(currentDate) && millisecondsApart <= milliseconds_in_day * 6) {
            lastUpdatedString = new SimpleDateFormat("EEEE", Locale.getDefault()).format(dateFromMillis);

        } else {
            lastUpdatedString = simpleDateFormat.format(dateFromMillis);
        }

        return lastUpdatedString;
    }

    public static String chatTimeStringFromTimeStamp(long timeStamp) {
        // Over a week gives a date, over a day gives a weekday, and anything less, including a
        // future time, gives a clock time.
        long elapsedMillis = System.currentTimeMillis() - timeStamp;

        SimpleDateFormat mp = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String date = "";

        // The thresholds are strict, so exactly 7 days still shows a weekday.
        if (elapsedMillis > milliseconds_in_week) {
            date = mp.format(new Date(timeStamp));

        } else if (elapsedMillis > milliseconds_in_day) {
            date = new SimpleDateFormat("EEEE", Locale.getDefault()).format(new Date(timeStamp));

        } else {
            date = new SimpleDateFormat("h:mm aa", Locale.getDefault()).format(new Date(timeStamp));
        }

        return date;
    }

    public static String getStringFromEpoch(long epochTimeStamp) {
        Date date = new Date(epochTimeStamp);

        // Formats the time in the default time zone using the shared formatter.
        return dateWithTimeFormatter.format(date);
    }

    public static String getWeekdaysAbbreviations(Resources r, boolean[] days) {
        String weekdayNamesString = null;
        Calendar cal = Calendar.getInstance();
        // The separator is a format resource that receives the names collected so far and the next
        // name.
        String separator = r.getString(R.string.log_chain_alarm_times);

        for (int i = 0; i < days.length; i++) {
            if (days[i]) {
                // Index 0 maps to DAY_OF_WEEK 1 (Sunday). Only this field changes on the reused
                // calendar, which then yields the short name.
                cal.set(Calendar.DAY_OF_WEEK, i + 1);
                String weekdayName = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());

                if (weekdayNamesString == null) {
                    weekdayNamesString = weekdayName;
                } else {
                    weekdayNamesString = String.format(separator, weekdayNamesString, weekdayName);
                }
            }
        }
        // Returns null when no entry is true or the array is empty. For example, true only at
        // indexes 1 and 3 joins the Monday and Wednesday abbreviations.
        return weekdayNamesString;
    }

    public static int getTimeZoneInMinutes() {
        // The offset includes DST at the current moment; for example, +5:30 gives 330.
        return (TimeZone.getDefault().getOffset(new Date().getTime()) / 1000 / 60);
    }

    public static Date getLocalDateTimeFromString(String response) throws ParseException {
        // The string is parsed as default-zone "yyyy-MM-dd HH:mm:ss", and then the current offset
        // is added. At +2:00, a parsed 12:00:00 becomes 14:00:00 local. The offset is taken for
        // now, not for the parsed time.
        Date dateFromResponse = DateUtil.getDateTimeFromString(response);
        TimeZone tz = TimeZone.getDefault();
        long offset = tz.getOffset(System.currentTimeMillis());
        Date localDateTime = new Date(offset + dateFromResponse.getTime());
        return localDateTime;
    }

    public static Date getDateFromString(String dateString) throws ParseException {

        return dateWithoutTimeFormatter.parse(dateString);
    }

    public static String getDateFromMillisAsString(long millis) {
        // Timestamp is a Date, so this formats its day in the default zone.
        return dateWithoutTimeFormatter.format(new Timestamp(millis));
    }

    private static Date getDateTimeFromString(String dateTimeString) throws ParseException {

        return dateWithTimeFormatter.parse(dateTimeString);
    }

    public static BriratecDateTime getUTCBriratecDateTimeFromDate(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        cal.setTime(date);

        // The fields are read in UTC, so near midnight the day can differ from the local day.
        return new BriratecDateTime(cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH) + 1,
                cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE)
        );
    }

    public static String getCurrentDateAsString() {
        return dateWithoutTimeFormatter.format(new Timestamp(System.currentTimeMillis()));
    }

    public static Date getUTCDateFromBriratecDateTime(BriratecDateTime datetime) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Calendar months are 0-based, hence the −1. The calendar starts at the current time, so
        // seconds and milliseconds keep their current values until they are cleared below.
        cal.set(datetime.getYear(), datetime.getMonth() - 1, datetime.getDay(),
                datetime.getHour(), datetime.getMin());

        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTime();
    }

    public static Date getDateFromBriratecDateTime(BriratecDateTime datetime) {
        Calendar cal = Calendar.getInstance();

        // Same as the UTC variant but in the default time zone; seconds and milliseconds are
        // cleared after this.
        cal.set(datetime.getYear(), datetime.getMonth() - 1, datetime.getDay(),
                datetime.getHour(), datetime.getMin());

        cal.set(Calendar.SECOND, 0);

        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTime();
    }

    private static Date getDateFromBriratecDate(BriratecDate date) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        // Setting hours through seconds does not touch milliseconds, so they are cleared
        // separately.
        cal.set(date.getYear(), date.getMonth() - 1, date.getDay(), 0, 0, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTime();
    }

    public static SimpleDateFormat getDayMonthFormatter() {
        final String dayMonthPattern = getDayMonthPattern();
        return new SimpleDateFormat(dayMonthPattern, Locale.getDefault());
    }

    public static SimpleDateFormat getDayWithMonthFormatter() {
        final String dayMonthPattern = "EEEE " + getDayMonthPattern();
        return new SimpleDateFormat(dayMonthPattern, Locale.getDefault());
    }


    private static String getDayMonthPattern() {
        SimpleDateFormat monthDayFormat = (SimpleDateFormat)
                SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT);
        String monthDayPattern = monthDayFormat.toPattern();
        // Strips the year run with at most one adjacent non-word character on each side. For
        // example, "M/d/yy" becomes "M/d" and "dd.MM.yy" becomes "dd.MM".
        String monthDayPatternWithoutYear = monthDayPattern.replaceAll("\\W?[Yy]+\\W?", "");
        return monthDayPatternWithoutYear;
    }

    public static boolean isMillisEpoch(long date) {
        long minDate = 100000000000l;
        // The comparison is strict, so exactly 100,000,000,000 returns false.
        return date > minDate;
    }

    public static String getDayOfWeekInitial(Alarm.DayOfWeek dayOfWeek, Locale locale) {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat format1 = new SimpleDateFormat("EEEEE", locale);
        // Setting DAY_OF_WEEK moves today's calendar within the current week, and only the weekday
        // is formatted.
        cal.set(Calendar.DAY_OF_WEEK, dayOfWeek.getCalendarDay());
        return format1.format(cal.getTime());
    }

    public static String getDayOfWeekInitial(Date date, Locale locale) {
        SimpleDateFormat format1 = new SimpleDateFormat("EEEEE", locale);
        return format1.format(date);
    }

    public static List<BriratecAlarm.DayOfWeek> getListDayOfWeekFromAlarm(Alarm alarm) {
        List<BriratecAlarm.DayOfWeek> repeatingDays = new ArrayList<>();
        for (int i = 0; i < alarm.getRepeatingDays().length; i++) {
            if (alarm.getRepeatingDays()[i]) {
                // Index i maps to the i-th BriratecAlarm.DayOfWeek constant, so the repeating-days
                // array must not be longer than that enum.
                repeatingDays.add(BriratecAlarm.DayOfWeek.values()[i]);
            }
        }
        return repeatingDays;
    }

    public static String getDateAndTimeStringFromBriratecDateTime(BriratecDateTime dateAndTime, Locale locale) {
        // The conversion uses the default zone, so seconds always print as 00.
        Date date = DateUtil.getDateFromBriratecDateTime(dateAndTime);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale);
        return sdf.format(date);
    }

    public static String getDateStringFromBriratecDateTime(BriratecDateTime dateAndTime, Locale locale) {
        Date date = DateUtil.getDateFromBriratecDateTime(dateAndTime);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", locale);
        return sdf.format(date);
    }

    public static String getDateAndTimeStringFromBriratecDate(BriratecDate dateAndTime, Locale locale) {
        // The date is built at UTC midnight while the formatter uses the default time zone, so the
        // printed time is that instant in local time; at UTC−5 it shows 19:00:00 on the previous
        // day.
        Date date = DateUtil.getDateFromBriratecDate(dateAndTime);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale);
        return sdf.format(date);
    }
}
