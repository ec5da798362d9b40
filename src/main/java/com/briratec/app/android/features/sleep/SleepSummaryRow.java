/*
 * Holds one day's sleep totals, keyed by a yyyy-MM-dd date string, with awake, light and deep
 * amounts and a timezone offset. Rows come either from the Builder when read from the database or
 * from a SleepSummaryData, and both paths reject a date string the pattern cannot parse. The
 * fields are final; only the id inherited from Row is set afterwards.
 */
package com.briratec.app.android.features.sleep;

import com.briratec.app.model.database.table.row.Row;
import com.briratec.rest.SleepSummaryData;
import com.briratec.rest.SleepType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class SleepSummaryRow extends Row
{

	private final String dateId;
	private final int awake;
	private final int light;
	private final int deep;
	private final double timezoneOffset;
	
	private SleepSummaryRow(Builder builder) {
		this.dateId = builder.dateId;
		checkValidDateId(dateId);
		this.awake = builder.awake;
		this.light = builder.light;
		this.deep = builder.deep;
		this.timezoneOffset = builder.timezoneOffset;
	}
	
	SleepSummaryRow(SleepSummaryData data) {
		Map<SleepType, Integer> durations = data.getDurations();
		this.dateId = data.getId();
		checkValidDateId(dateId);
		// Unboxing throws NullPointerException when the durations map lacks an AWAKE, LIGHT or
		// DEEP entry.
		this.awake = durations.get(SleepType.AWAKE);
		this.light = durations.get(SleepType.LIGHT);
		this.deep = durations.get(SleepType.DEEP);
		this.timezoneOffset = data.getTimezoneOffset();
	}
	
	/**
	 * Checks the format only: the parse result is discarded, and a failure becomes an unchecked
	 * exception.
	 */
	private void checkValidDateId(String dateId) {
		try {
			new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(dateId);
		} catch (ParseException e) {
			throw new RuntimeException("invalid dateId", e);
		}
	}

	int getAwake()
	{
		return awake;
	}

	/**
	 * Returns a fresh UTC calendar set to midnight UTC at the start of the row's day, so callers
	 * may change it freely.
	 */
	Calendar getCalendar() {
		try {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			calendar.setTime(formatter.parse(this.getDateId()));
			return calendar;
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
	}

	String getDateId()
	{
		return dateId;
	}

	public int getDeep()
	{
		return deep;
	}

	public int getLight()
	{
		return light;
	}

	double getTimezoneOffset()
	{
		return timezoneOffset;
	}

	static class Builder
	{
		private String dateId;
		private int awake;
		private int light;
		private int deep;
		private double timezoneOffset;

		Builder() {

		}
		
		public SleepSummaryRow build() {
			return new SleepSummaryRow(this);
		}
		
		Builder setAwake(int awake) {
			this.awake = awake;
			return this;
		}
		
		Builder setDateId(String dateId) {
			this.dateId = dateId;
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
		
		Builder setTimezoneOffset(double timezoneOffset) {
			this.timezoneOffset = timezoneOffset;
			return this;
		}
		
	}
}
