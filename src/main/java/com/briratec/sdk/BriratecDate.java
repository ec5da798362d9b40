/*
 * Holds a calendar date as plain year, month and day numbers, checked on construction, and
 * converts it to and from text and java.util.Date. fromDateString parses a yyyy-MM-dd string and
 * sends the fields through the same constructor checks. toDate builds a Date from the fields.
 * Equality and hashing use all three fields, so equal dates can serve as map keys.
 */
package com.briratec.sdk;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * An object representing a Briratec date (month, day, year).
 */
public class BriratecDate implements Serializable {
    private static final long serialVersionUID = -6115987080410316465L;
    
    private int year;
    private int month;
    private int day;

    /**
     * Month must lie in 1 to 12 and day in 1 to 31, and the year is stored unchecked. Any value
     * out of range throws IllegalArgumentException, so no object is produced.
     */
    public BriratecDate(int year, int month, int day) {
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
    }

    /**
     * The parser and Calendar.getInstance both use the default time zone, so the fields read back
     * match the text. For example, "2021-03-05" gives Calendar MONTH 2, stored as 3, and day 5.
     * Text that cannot be parsed throws ParseException.
     */
    public static BriratecDate fromDateString(final String yyyyMMdd) throws ParseException {
        final Date newBirthday = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(yyyyMMdd);
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(newBirthday.getTime());
        return new BriratecDate(calendar.get(Calendar.YEAR),
                // Note that the first month of the year in JAVA calendar is 0, not 1
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH));
    }

    private BriratecDate() {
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

    public Date toDate() {
        Calendar c = Calendar.getInstance();
        // Midnight in the device's default time zone, not UTC as in BriratecDateTime.
        c.set(this.year, this.month - 1, this.day, 0, 0, 0); // be careful with C & Java month conventions
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    @Override
    public String toString() {
        // Fields are not zero-padded, so 2021, 3, 5 prints as 2021-3-5.
        return String.valueOf(this.year) + '-' + this.month + '-' + this.day;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        BriratecDate that = (BriratecDate) o;

        if (year != that.year) {
            return false;
        }
        if (month != that.month) {
            return false;
        }
        return day == that.day;
    }

    @Override
    public int hashCode() {
        // For 2021-3-5 the result starts at 2021, becomes 31*2021+3 = 62654, then 31*62654+5 =
        // 1942279.
        int result = year;
        result = 31 * result + month;
        result = 31 * result + day;
        return result;
    }
}
