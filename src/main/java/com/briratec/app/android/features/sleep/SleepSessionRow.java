/*
 * Holds one sleep session as stored in the sleep session table: its id, start and end date
 * strings, per-type durations, awakenings count and timezone offset. A row is built either from
 * REST SleepSessionData, formatting its dates with the table's parser format, or field by field
 * through Builder. All fields are final afterwards. getCalendarForField turns a stored date string
 * back into a Calendar in the session's offset zone, and the edit screen uses it for the id, start
 * and end.
 */
package com.briratec.app.android.features.sleep;

import com.briratec.app.model.database.table.row.Row;
import com.briratec.rest.SleepSessionData;
import com.briratec.rest.SleepType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

/**
 * An object containing information about the session of sleep for storage in the sleep session table.
 */
class SleepSessionRow extends Row {

	/**
	 * Fields that are never set keep zero or null. Each build call copies the builder's current
	 * values into a separate row.
	 */
	static class Builder {
		private int awake;
		private int awakenings;
		private String datetimeEnd;
		private String datetimeId;
		private String datetimeStart;
		private int deep;
		private int light;
		private int other;
		private double timezoneOffset;

		Builder setAwake(int awake) {
			this.awake = awake;
			return this;
		}

		Builder setAwakenings(int awakenings) {
			this.awakenings = awakenings;
			return this;
		}

		Builder setDatetimeEnd(String datetimeEnd) {
			this.datetimeEnd = datetimeEnd;
			return this;
		}

		Builder setDatetimeId(String datetimeId) {
			this.datetimeId = datetimeId;
			return this;
		}

		Builder setDatetimeStart(String datetimeStart) {
			this.datetimeStart = datetimeStart;
			return this;
		}

		Builder setDeep(int deep) {
			this.deep = deep;
			return this;
		}

		Builder setLight(int light) {
			this.light = light;
			return this;
		}

		Builder setOther(int other) {
			this.other = other;
			return this;
		}

		Builder setTimezoneOffset(double timezoneOffset) {
			this.timezoneOffset = timezoneOffset;
			return this;
		}

		public SleepSessionRow build() {
			return new SleepSessionRow(this);
		}
	}

	private final String datetimeId;
	private final String datetimeStart;
	private final String datetimeEnd;
	private final int awake;
	private final int light;
	private final int deep;
	private final int other;
	private final int awakenings;
	private final double timezoneOffset;

	/**
	 * Duration types missing from the map count as 0, and SleepType.DEFAULT is stored as other.
	 */
	SleepSessionRow(SleepSessionData sleepSessionData) {
		Map<SleepType, Integer> durationsMap = sleepSessionData.getDurations();

		SimpleDateFormat simpleDateFormat = SleepSessionTable.getSimpleDateFormatParser();

		// The id is kept as received; the edit screen parses it with the same parser, as a date.
		datetimeId = sleepSessionData.getId();
		// Start and end are stored in the table's parser format, the same format
		// getCalendarForField reads back.
		datetimeStart = simpleDateFormat.format(sleepSessionData.getStart());
		datetimeEnd = simpleDateFormat.format(sleepSessionData.getEnd());
		awake = durationsMap.containsKey(SleepType.AWAKE) ? durationsMap.get(SleepType.AWAKE) : 0;
		light = durationsMap.containsKey(SleepType.LIGHT) ? durationsMap.get(SleepType.LIGHT) : 0;
		deep = durationsMap.containsKey(SleepType.DEEP) ? durationsMap.get(SleepType.DEEP) : 0;
		other = durationsMap.containsKey(SleepType.DEFAULT) ? durationsMap.get(SleepType.DEFAULT) : 0;
		awakenings = sleepSessionData.getAwakenings();
		timezoneOffset = sleepSessionData.getTimezoneOffset();
	}

	private SleepSessionRow(Builder builder) {
		datetimeId = builder.datetimeId;
		datetimeStart = builder.datetimeStart;
		datetimeEnd = builder.datetimeEnd;
		awake = builder.awake;
		light = builder.light;
		deep = builder.deep;
		other = builder.other;
		awakenings = builder.awakenings;
		timezoneOffset = builder.timezoneOffset;
	}

	int getAwake() {
		return awake;
	}

	int getAwakenings() {
		return awakenings;
	}

	/**
	 * Parsing fixes the instant. Setting the zone afterwards keeps that instant but makes fields
	 * such as HOUR_OF_DAY read in the session's offset, which the edit pickers rely on. Throws
	 * ParseException when the string does not match the parser's format.
	 */
	Calendar getCalendarForField(String field) throws ParseException {
		Calendar calendar = Calendar.getInstance();
		TimeZone timeZone = SleepSessionTable.timeZoneFromOffset(timezoneOffset);
		calendar.setTime(SleepSessionTable.getSimpleDateFormatParser().parse(field));
		calendar.setTimeZone(timeZone);
		return calendar;
	}

	String getDatetimeEnd() {
		return datetimeEnd;
	}

	String getDatetimeId() {
		return datetimeId;
	}

	String getDatetimeStart() {
		return datetimeStart;
	}

	int getDeep() {
		return deep;
	}

	int getLight() {
		return light;
	}

	int getOther() {
		return other;
	}

	double getTimezoneOffset() {
		return timezoneOffset;
	}

	@Override
	public String toString() {
		// Puts each field on its own line with the label and value joined directly, for example
		// "awake30".
		return "_id" + getId() + ",\n" +
				"datetimeId" + datetimeId + ",\n" +
				"datetimeStart" + datetimeStart + ",\n" +
				"datetimeEnd" + datetimeEnd + ",\n" +
				"awake" + awake + ",\n" +
				"light" + light + ",\n" +
				"deep" + deep + ",\n" +
				"awakenings" + awakenings + ",\n" +
				"other" + other + ",\n" +
				"timezoneOffset" + timezoneOffset;
	}
}
