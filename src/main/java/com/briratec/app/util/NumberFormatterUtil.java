/*
 * Turns raw counts, distances, durations and body measurements into display strings for charts,
 * challenge cards and profile screens. Large step, stair and calorie values are shortened by
 * passing the whole thousands and the hundreds digit through a decimal string resource, then
 * wrapping the result in a thousand-suffix resource. Smaller positive values get commas or plain
 * digits. Unit-aware methods choose metric or imperial from a User.Units value or the user's
 * profile display units, and leave the numeric conversion to WeightsAndMeasuresUtil before
 * formatting. Every method is static and keeps no state, and each method that reads string
 * resources needs a Context.
 */
package com.briratec.app.util;

import android.content.Context;
import android.util.Log;

import com.briratec.app.android.R;
import com.briratec.rest.ActivityData;
import com.briratec.rest.Goal;
import com.briratec.rest.User;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;

/**
 * Utility for formatting raw data (num, etc) into various string formats (ex commas, K's, etc)
 */
public class NumberFormatterUtil {

    private static final String TAG = "NumberFormatterUtil";
    /**
     * Used only by the STEP case of formatForChallengeCard, so step counts below 100000 stay
     * comma-grouped on challenge cards.
     */
    private static final int STEP_CUTOFF = 100000;
    /**
     * Also serves as the thousands divisor in the chart and step branches, not just for stairs.
     */
    private static final int STAIR_CUTOFF = 1000;
    /**
     * Threshold at which chart labels switch from comma-grouped digits to the thousand-suffix
     * form.
     */
    private static final int CHART_STEP_CUTOFF = 10000;
    /**
     * Calories at or above this are shortened to thousands on challenge cards.
     */
    private static final int CALORIE_CUTOFF = 1000;

    /**
     * Formats integers with the correct instances of commas to we can all accurately read them
     *
     * @param number - a large integer
     * @return - a well formatted string (ex 1000000 becomes 1,000,000)
     */
    public static String formatIntWithCommas(int number)
    {
        // The pattern uses the default locale's grouping symbol and prints no fraction digits, so
        // 1234567 becomes "1,234,567" and a negative keeps its minus sign.
        DecimalFormat formatter = new DecimalFormat("###,###");
        return formatter.format(number);
    }

    /**
     * Formats doubles with commas and at most one decimal place
     *
     * @param number - a large double
     * @return - a well formatted string (ex 1000000.25 becomes 1,000,000.2)
     */
    public static String formatDoubleWithCommasAndDecimals(double number)
    {
        // The optional fraction digit drops a zero tenth, so 5.0 prints "5". Default DecimalFormat
        // rounding is HALF_EVEN, which is why 1000000.25 gives ".2" rather than ".3".
        DecimalFormat formatter = new DecimalFormat("###,###.#");
        return formatter.format(number);
    }

    /**
     * Formats integers with the correct instances of commas and 'K' to we can all accurately read them
     *
     * @param context - necessary for accessing the resources, probably a better way to do this
     * @param number - a large integer
     * @return - a well formatted string (ex 10000 becomes 10K)
     */
    public static String formatStepsForChart(Context context, int number)
    {
        // Zero and negative inputs match neither branch and return this empty string.
        String displayText = "";

        if (number >= CHART_STEP_CUTOFF) {
            // Exact thousands skip the decimal resource, so 15000 passes "15" straight to the
            // thousand-suffix resource.
            if (number % STAIR_CUTOFF == 0) {
                displayText = String.format(context.getString(R.string.thousand_symbol_affix), Integer.toString(number / STAIR_CUTOFF));
            } else {
                // The tenth is the hundreds digit from integer division, so it truncates: 12345
                // gives (12, 3) and 12999 gives (12, 9), never 13.
                String formattedString = String.format(context.getString(R.string.decimal_symbol_affix), (number / STAIR_CUTOFF), ((number % STAIR_CUTOFF) / 100));
                displayText = String.format(context.getString(R.string.thousand_symbol_affix), formattedString);
            }
        } else if (number > 0) {
            // Values 1 to 9999 are comma-grouped, so 9500 becomes "9,500".
            displayText = formatIntWithCommas(number);
        }
        return displayText;
    }

    /**
     * An incredibly nasty and hard-coded way to return a string for a challenge
     *
     * Simplifies the ActivityData instance down to individual values that can be dynamically returned
     *
     * @param context - the context of the activity, needed for string resources
     * @param activityData - the activity data instance to break down
     * @param category - the chosen category for the challenge
     * @param user - the user whose display units are used for distances, may be null
     * @return - friendly string to be placed as a challenge or disclosure value
     */
    public static String formatForChallengeCard(Context context, ActivityData activityData, Goal.Category category, User user){
        // Stays empty when the matching case finds a zero or missing value. A null category throws
        // NullPointerException at the switch.
        String displayText = "";

        switch(category) {
            case CALORIE:
                // The int casts below truncate any fraction. For example, 1250 fails the modulo
                // test and passes (1, 2) to the decimal resource.
                if (activityData.getCalories() >= CALORIE_CUTOFF) {
                    if (activityData.getCalories() % CALORIE_CUTOFF == 0) {
                        //example formatted text: 1k
                        displayText = String.format(context.getString(R.string.thousand_symbol_affix), Integer.toString((int) (activityData.getCalories() / CALORIE_CUTOFF)));
                    } else {
                        //example formatted text: 1.2k
                        String formattedString = String.format(context.getString(R.string.decimal_symbol_affix), (int) (activityData.getCalories() / CALORIE_CUTOFF), (int) ((activityData.getCalories() % CALORIE_CUTOFF) / 100));
                        displayText = String.format(context.getString(R.string.thousand_symbol_affix), formattedString);
                    }
                } else if (activityData.getCalories() > 0) {
                    // Values under 1000 are shown truncated to a whole number without grouping.
                    displayText = String.valueOf((int) activityData.getCalories());
                }
                break;

            case DISTANCE:
                // A zero or negative distance leaves the text empty.
                if(activityData.getDistance() > 0.0){
                    Log.i(TAG, "formatting value " + activityData.getDistance());
                    double distance;

                    // The value is converted with convertToMetricKm when the profile prefers
                    // metric, and also when the user or profile is missing. Only a non-metric
                    // profile shows it unconverted.
                    if(user != null && user.getProfile() != null){
                        if (user.getProfile().getDisplayUnits() == User.Units.METRIC) {
                            distance = WeightsAndMeasuresUtil.convertToMetricKm(activityData.getDistance());
                        } else {
                            distance = activityData.getDistance();
                        }
                    }else{
                        distance = WeightsAndMeasuresUtil.convertToMetricKm(activityData.getDistance());
                    }

                    // Up to two fraction digits with no grouping, so 3.456 gives "3.46" and 2.0
                    // gives "2".
                    DecimalFormat decimalFormat = new DecimalFormat("#.##");
                    displayText = decimalFormat.format(distance);
                }
                break;

            case ACTIVITY_MINUTES:
                // The cast binds to the seconds value before the division, so this is integer
                // division and 150 seconds shows "2".
                displayText = String.valueOf((int) activityData.getActivitySeconds() / 60);
                break;

            case SLEEP:
                // For example, 135 minutes gives hours 2 and minutes 15 for the
                // hours_minutes_format resource.
                int hours = activityData.getSleepMinutes() / 60;
                int minutes = activityData.getSleepMinutes() % 60;
                displayText = String.format(context.getResources().getString(R.string.hours_minutes_format), hours, minutes);
                break;

            case STAIR:
                int stairCount = activityData.getStairCount();
                // Same shortening as the chart, but from 1000. For example, 1500 becomes (1, 5)
                // through the decimal resource.
                if (stairCount >= STAIR_CUTOFF) {
                    if (stairCount % STAIR_CUTOFF == 0) {
                        displayText = String.format(context.getString(R.string.thousand_symbol_affix), Integer.toString(stairCount / STAIR_CUTOFF));
                    } else {
                        String formattedString = String.format(context.getString(R.string.decimal_symbol_affix), (stairCount / STAIR_CUTOFF), ((stairCount % STAIR_CUTOFF) / 100));
                        displayText = String.format(context.getString(R.string.thousand_symbol_affix), formattedString);
                    }
                } else if (stairCount > 0) {
                    displayText = String.valueOf(stairCount);
                }
                break;

            case STEP:
                int stepCount = activityData.getStepCount();
                // Steps are shortened only from 100000, dividing by STAIR_CUTOFF. For example,
                // 123456 gives (123, 4), while 45678 stays "45,678".
                if (stepCount >= STEP_CUTOFF) {
                    if (stepCount % STAIR_CUTOFF == 0) {
                        displayText = String.format(context.getString(R.string.thousand_symbol_affix), Integer.toString(stepCount / STAIR_CUTOFF));
                    } else {
                        String formattedString = String.format(context.getString(R.string.decimal_symbol_affix), (stepCount / STAIR_CUTOFF), ((stepCount % STAIR_CUTOFF) / 100));
                        displayText = String.format(context.getString(R.string.thousand_symbol_affix), formattedString);
                    }
                } else if (stepCount > 0) {
                    displayText = formatIntWithCommas(stepCount);
                }
                break;
        }

        return displayText;
    }

    /**
     * At most one fraction digit with default HALF_EVEN rounding, so 7.25 gives "7.2" and 8.0
     * gives "8".
     */
    public static String getOneDecimalPlaceString(double number) {

        DecimalFormat decimalFormat = new DecimalFormat("#.#");
        return decimalFormat.format(number);

    }

    /**
     * Divides minutes by 60 before formatting, so 450 gives "7.5" and 480 gives "8".
     */
    public static String getHoursForSleepGoal(double sleepGoalHoursAsMinutes) {

        double sleepHours = sleepGoalHoursAsMinutes / 60;
        return getOneDecimalPlaceString(sleepHours);

    }

    /**
     * Units must be METRIC or IMPERIAL. Null or any other value throws IllegalArgumentException.
     * In metric, 2500 becomes 2.5.
     */
    public static double getConvertedVolume(double volumeIn, User.Units units)
    {
        double volume;
        if (units == User.Units.METRIC) {
            volume = volumeIn / 1000.0; // convert ml to L
        } else if (units == User.Units.IMPERIAL) {
            volume = WeightsAndMeasuresUtil.convertToFluidOunces(volumeIn); // convert ml to fluid oz
        } else {
            throw new IllegalArgumentException("Invalid 'units' value for volume:" + units + ".");
        }
        return volume;
    }

    /**
     * Only IMPERIAL converts. Any other units, including null, return the input unchanged.
     */
    public static double getConvertedWeight(double weightIn, User.Units units)
    {
        double weight;
        if (units == User.Units.IMPERIAL) {
            try {
                weight = WeightsAndMeasuresUtil.convertToImperialWeight(weightIn); // convert to imperial weight
            } catch (ParseException e) {
                // Wraps the checked ParseException in an unchecked exception so callers such as
                // getWeightString need no try block.
                throw new RuntimeException(e);
            }
        } else {
            weight = weightIn;
        }
        return weight;
    }


    /**
     * For imperial, the cm value is split into int feet (index 0) and inches (index 1) for the
     * feet-and-inches resource. Any other units, null included, show the locale-formatted cm
     * value.
     */
    public static String getHeightString(Context context, User.Units units, double heightCm) {
        String heightString;
        if (units == User.Units.IMPERIAL) {
            int [] heights = WeightsAndMeasuresUtil.getImperialHeightComponents(heightCm);
            heightString = String.format(context.getString(R.string.feet_and_inches_display), heights[0], heights[1]);

        } else {
            heightString = String.format(context.getString(R.string.cm), NumberFormat.getInstance().format(heightCm));
        }
        return heightString;
    }

    /**
     * Uses the same height splitter as getHeightString, so a stride is shown in feet and inches in
     * imperial and in cm otherwise.
     */
    public static String getStrideString(Context context, User.Units units, double strideCm) {
        String strideString;
        if (units == User.Units.IMPERIAL) {
            int [] stride = WeightsAndMeasuresUtil.getImperialHeightComponents(strideCm);
            strideString = String.format(context.getString(R.string.feet_and_inches_display), stride[0], stride[1]);

        } else {
            strideString = String.format(context.getString(R.string.cm), NumberFormat.getInstance().format(strideCm));
        }
        return strideString;
    }

    public static String getWeightString(Context context, User.Units units, double weightIn) {
        double weight = getConvertedWeight(weightIn, units);
        // The lbs label is chosen only for IMPERIAL, matching getConvertedWeight, which converts
        // only in that case.
        int resource = (units == User.Units.IMPERIAL) ? R.string.lbs : R.string.kg;
        String weightString = String.format(context.getString(resource), NumberFormat.getInstance().format(weight));
        return weightString;
    }

    public static String getVolumeJournalString(Context context, User.Units units, double volume)
    {
        // This call throws for any units other than METRIC or IMPERIAL before the branches below
        // run.
        double convertedVolume = getConvertedVolume(volume, units);
        String unitLabel;
        String volumeText;
        if (units == User.Units.METRIC) {
            unitLabel = context.getString(R.string.HYDRATION_UNITS_METRIC_ABBREVIATION);

            // Metric litres keep one optional fraction digit with grouping, so 2.5 stays "2.5".
            volumeText = context.getString(R.string.TILE_HYDRATION_UNITS,
                    new DecimalFormat("###,###,###.#").format(convertedVolume), unitLabel);
        } else if (units == User.Units.IMPERIAL) {
            unitLabel = context.getString(R.string.HYDRATION_UNITS_US_ABBREVIATION);
            // Imperial fluid ounces are rounded to a whole number with Math.round, then
            // locale-formatted.
            volumeText = context.getString(R.string.TILE_HYDRATION_UNITS,
                    NumberFormat.getInstance().format(Math.round(convertedVolume)), unitLabel);
        } else {
            throw new IllegalArgumentException("Invalid 'units' value for volume:" + units + ".");
        }
        return volumeText;
    }

    public static String getStringFromActivityDataDistance(Context context, float meters, User user) {
        // Defaults to banker's rounding for the one fraction digit.
        return getStringFromActivityDataDistance(context, meters, user,  RoundingMode.HALF_EVEN);
    }

    public static String getStringFromActivityDataDistance(Context context, float meters, User user, RoundingMode rounding) {

        // Unlike formatForChallengeCard, there is no metric fallback here: a missing user or
        // profile throws.
        if (user == null || user.getProfile() == null) {
            throw new NullPointerException("User must be non-null and have a non-null profile.");
        }

        // A metric profile formats the passed value as is. Any other display unit goes through
        // convertToImperialMiles.
        double metersFinal = (user.getProfile().getDisplayUnits() == User.Units.METRIC) ?
                meters : WeightsAndMeasuresUtil.convertToImperialMiles(meters);
        DecimalFormat decimalFormat = new DecimalFormat("#.#");
        // With one fraction digit, the mode decides ties: 2.25 gives "2.2" under HALF_EVEN and
        // "2.3" under HALF_UP.
        decimalFormat.setRoundingMode(rounding);
        String distanceString = decimalFormat.format(metersFinal);
        // Only IMPERIAL selects the US template. Every other display unit uses the metric
        // template.
        String template = (user.getProfile().getDisplayUnits() == User.Units.IMPERIAL) ?
                context.getString(R.string.TILE_DISTANCE_UNITS_US) :
                context.getString(R.string.TILE_DISTANCE_UNITS_METRIC);
        return String.format(template, distanceString);
    }
}
