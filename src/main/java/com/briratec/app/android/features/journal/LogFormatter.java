package com.briratec.app.android.features.journal;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;

import com.briratec.app.util.DateUtil;
import com.briratec.rest.User.Units;

import java.text.DecimalFormat;

/**
 * Converts a stored journal value for display and renders it as text; the units are passed so an
 * implementation can depend on the user's profile, though none of these do.
 */
public interface LogFormatter {

	public String format(double value, Context context, Units userProfileUnits);

	/**
	 * Convert from the internal stored value to a value for display.
	 * 
	 * @param value Underlying stored value
	 * @return Converted value
	 */
	public double convert(double value, Units userProfileUnits);

	
	/**
	 * Simple passthrough rendering the value with up to four decimal places.
	 */
	static class BlankFormatter implements LogFormatter {
		@Override
		public double convert(double value, Units units) {
			return value;
		}

		@Override
		public String format(double value, Context context, Units userProfileUnits) {
			// Trailing zeros are dropped and at most four decimals kept, e.g. 2.50 gives "2.5",
			// 3.0 gives "3" and 1.23456 gives "1.2346".
			DecimalFormat formatter = new DecimalFormat("#.####");
			return formatter.format(value);
		}
	}

	/**
	 * Used for discrete values, where the value is an index into a list of state strings.
	 */
	static class Discrete implements LogFormatter {
		/**
		 * String resource ids, where position n holds the label for state n.
		 */
		private final int[] displayIds;

		public Discrete(int[] displayIds) {
			this.displayIds = displayIds;
		}

		/**
		 * Just whatever number comes out of our data.
		 */
		@Override
		public double convert(double value, Units userProfileUnits) {
			return value;
		}

		/**
		 * Format the logged value as though it represented an index of the
		 * provided state list.
		 * 
		 * @param value
		 *            The internally stored double value to format.
		 * @param context
		 *            {@link Context} currently active.
		 * @return The formatted value as a string for display.
		 */
		@Override
		public String format(double value, Context context, Units userProfileUnits) {
			// Values come in as double, but represent discrete states.
			// Round. Pick corresponding state string.
			int x = Math.round((float) value);

			// Treat the value as a state index number.
			if (x >= 0 && x < displayIds.length) {
				return context.getString(displayIds[x]);
			}

			// Entry value did not represent an index of our states.
			String message = "Discrete formatting problem";
			// The exception is only built to carry a stack trace into the log; it is never thrown,
			// so callers always get a string.
			Throwable cause = new IndexOutOfBoundsException("Could not format log value " + value
					+ " with state list of max " + displayIds.length
					+ ".");
			Log.e("LogFormatter", message, cause);

			// In the error case, provide a stringified representation of
			// the raw value.
			return Double.toString(value);
		}
	}

	/**
	 * Specialized case for time-based logs, where the value is a number of minutes to be converted
	 * into a readable string.
	 */
	static class Time implements LogFormatter {
		@Override
		public double convert(double value, Units userProfileUnits) {
			return value;
		}

		@Override
		public String format(double value, Context context, Units userProfileUnits) {
			long rounded = Math.round(value);
			// The stored value is in minutes, e.g. 90.4 rounds to 90, which is 5,400,000 ms.
			long valueInMillis = rounded * DateUtils.MINUTE_IN_MILLIS;
			return DateUtil.elapsedHoursMinsFromMillis(context, valueInMillis);
		}
	}

	/**
	 * Much like {@link Discrete}, but the value is divided by the interval to pick the state.
	 */
	static class TimeInterval implements LogFormatter {
		private final int[] displayIds;
		private final int interval;

		public TimeInterval(int[] displayIds, int interval) {
			this.displayIds = displayIds;
			this.interval = interval;
		}

		@Override
		public double convert(double value, Units units) {
			return value;
		}

		@Override
		public String format(double value, Context context, Units units) {
			// The cast truncates toward zero before the integer division, e.g. interval 30 maps
			// 75.9 to 75 / 30 = 2, and -10 to index 0 rather than the error path; an interval of 0
			// throws ArithmeticException.
			int index = ((int) value) / interval;

			// Treat the value as a state index number.
			if (index >= 0 && index < displayIds.length) {
				return context.getString(displayIds[index]);
			}

			// Entry value did not represent an index of our states.
			String message = "TimeInterval formatting problem";
			Throwable cause = new IndexOutOfBoundsException("Could not format log value " + value
					+ " with state list of max " + displayIds.length
					+ ".");
			Log.e("LogFormatter", message, cause);

			// In the error case, provide a stringified representation of
			// the raw value.
			return Double.toString(value);
		}
	}
}
