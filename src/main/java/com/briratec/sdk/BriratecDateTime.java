/*
 * Holds a UTC date and time to the minute as checked year, month, day, hour and minute fields.
 * fromMs reads epoch milliseconds through a UTC Calendar, and toDate writes the fields back the
 * same way. Together they round-trip an instant truncated to its minute. toRestString and toString
 * render the fields as text.
 */
package com.briratec.sdk;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * An object representing a Briratec datetime (year, month, day, hour, min) in UTC.
 */
public class BriratecDateTime implements Serializable {
    private int year;
    private int month;
    private int day;
    private int hour;
    private int min;

    /**
     * Uses the same month and day bounds as BriratecDate, plus hour 0 to 23 and minute 0 to 59.
     * Any value out of range throws IllegalArgumentException.
     */
    public BriratecDateTime(int year, int month, int day, int hour, int min) {
        this.year = year;
        if (month < 1 || month > 12) {
            throw new IllegalArgumentException("Month outside valid range, received " + month);
        } else {
            this.month = month;
        }

        if (day < 1 || day > 31) {
            throw new IllegalArgumentException("Day outside valid range, received " + day);
        } else {
            this.day = day;
        }

        if (hour < 0 || hour > 23) {
            throw new IllegalArgumentException("Hour outside valid range, received " + hour);
        } else {
            this.hour = hour;
        }

        if (min < 0 || min > 59) {
            throw new IllegalArgumentException("Min outside valid range, received " + min);
        } else {
            this.min = min;
        }
    }

    /**
     * Seconds and milliseconds are dropped, and Calendar's 0-based month is shifted up by one, so
     * fromMs(0) gives 1970/1/1|0:0.
     */
    public static BriratecDateTime fromMs(long millis) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(millis);
        return new BriratecDateTime(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    private BriratecDateTime() {
    }

    public int getYear() {
        return this.year;
    }

    public int getMonth() {
        return this.month;
    }

    public int getDay() {
        return this.day;
    }

    public int getHour() {
        return this.hour;
    }

    public int getMin() {
        return this.min;
    }

    public Date toDate() {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Zeroing seconds here and milliseconds below means two objects with equal fields yield
        // equal Date values.
        c.set(this.year, this.month - 1, this.day, this.hour, this.min, 0); // be careful with C & Java month conventions
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    public String toRestString() {
        Date datetime = this.toDate();
        // The formatter is given no time zone, so it prints the UTC instant in the JVM's default
        // zone. Seconds always print as 00.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(datetime);
    }

    @Override
    public String toString() {
        // Fields are not zero-padded, so 9:07 on 2021-03-05 prints as 2021/3/5|9:7.
        return String.valueOf(this.year) + '/' + this.month + '/' + this.day + '|' + this.hour + ':' + this.min;
    }

}
